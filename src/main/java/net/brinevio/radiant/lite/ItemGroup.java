package net.brinevio.radiant.lite;

final class ItemGroup {

    LayerItem[] items;

    /**
     * Despite the name, this draws every item at the given gray level.
     */
    public final void setAlpha(int i) {
        for (int j = 0; j < items.length; j++) {
            items[j].draw(i);
        }
    }
}
