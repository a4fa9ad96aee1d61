/*
 * One remote list item: display text, an optional link and image cache key, the loaded image, and
 * a flag recording that its shown notification has already gone out.
 */
package net.brinevio.radiant.lite;

public final class RemoteEntry
    extends mojo.Notifier
{
    public String label;
    public String details;
    public String url;
    public String cacheKey;
    public boolean sent;
    public mojo.QuadSprite image;
}
