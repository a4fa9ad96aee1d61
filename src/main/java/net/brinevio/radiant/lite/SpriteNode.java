/*
 * Leaf widget that draws one sprite centred in its bounds, tinted with a colour that defaults to
 * -1, and measures as the sprite's own size.
 */
package net.brinevio.radiant.lite;

public final class SpriteNode extends Widget
{
	private mojo.QuadSprite image;
	private int color = -1;
	
	public final void setColor(int value)
	{
		color = value;
	}
	public final void setImage(mojo.QuadSprite object)
	{
		image = object;
	}
	@Override
	public final void measure(mojo.Rect target, int parentWidth, int parentHeight)
	{
		// An image must be set first; width goes into left and height into top.
		target.left = image.getWidth();
		target.top = image.getHeight();
	}
	@Override
	public final void draw()
	{
		int dx = 0;
		int dy = 0;
		dx += posX;
		// The vertical position adds originY.
		dy += posY + originY;
		int w = width;
		int h = height;
		image.setColor(color);
		// Passes the centre point, e.g. posX 10 and width 40 give x = 30.
		image.translate(dx + w / 2, dy + h / 2, 0x30);
	}
}
