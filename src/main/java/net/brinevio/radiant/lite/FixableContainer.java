/*
 * Container that paints a translucent fill behind its children while it is armed and not selected;
 * until setOffsetMax is called the fill value is 0 and nothing is filled.
 */
package net.brinevio.radiant.lite;

public class FixableContainer extends ContainerNode
{
	private boolean selected;
	private int offset;
	
	public FixableContainer()
	{
		super();
		setVisible(true);
		setStyle(LayoutParams.FILL);
	}
	public final boolean isSelected()
	{
		return selected;
	}
	public final void setSelected(boolean value)
	{
		selected = value;
	}
	public final void setOffsetMax(int maxOffset)
	{
		// The argument is ignored, and the same fill value is stored on every call.
		offset = 0x40000000;
	}
	@Override
	public void draw()
	{
		int abgr = 0;
		abgr += armed ? offset : 0;
		// A selected container never draws the fill, even when armed.
		abgr = selected ? 0 : abgr;
		if (abgr != 0)
			fillRectAtOrigin(abgr, posX, posY, width, height);
		super.draw();
	}
}
