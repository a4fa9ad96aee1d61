/*
 * Base element holding short-sized bounds, a parent link, a style, a visibility flag and an
 * enabled flag, together with overridable event hooks. A touch press arms the widget only while it
 * is visible. A release inside the bounds then notifies listeners once with the widget's tag, and
 * key 7 does the same. The drawing helpers and subclasses offset y by the static originY, which
 * all widgets share.
 */
package net.brinevio.radiant.lite;

public class Widget extends mojo.Notifier
{
	protected boolean armed;
	private int tag;

	protected short posX;
	protected short posY;
	protected short width;
	protected short height;
	protected boolean enabled = true;
	protected ContainerNode parent;
	protected LayoutParams style = LayoutParams.CENTER;
	Widget next;
	private boolean visible;
	protected static int originY;

	/**
	 * getBounds returns this one shared rect, overwriting it on every call, so callers must copy
	 * it before calling again.
	 */
	private static final mojo.Rect tempRect = new mojo.Rect();

	public final int getTag() {
		return tag;
	}

	public final void setTag(int tag) {
		this.tag = tag;
	}

	public final boolean hasParent()
	{
		return parent != null;
	}

	public final ContainerNode getParent() {
		return parent;
	}

	public final void setParent(ContainerNode parent)
	{
		this.parent = parent;
	}

	public final LayoutParams getStyle() {
		return style;
	}

	public final void setStyle(LayoutParams style) {
		this.style = style;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final void attachToScreen()
	{
		// Walks up to the root. Only a FocusContainer root gives this widget focus; any other root
		// leaves focus unchanged.
		Widget widget = this;
		while (widget.parent != null) {
			widget = widget.parent;
		}
		if (widget instanceof FocusContainer) {
			((FocusContainer) widget).setFocused(this);
		}
	}

	public final int getWidth() {
		return width;
	}

	public final mojo.Rect getBounds() {
		tempRect.set(posX, posY, width, height);
		return tempRect;
	}

	public void setBounds(int x, int y, int w, int h)
	{
		// Values are truncated to short: 40000 is stored as -25536. onLayout runs after all four
		// fields are set.
		posX = (short) x;
		posY = (short) y;
		width = (short) w;
		height = (short) h;
		onLayout();
	}

	public final boolean contains(int x, int y)
	{
		// The bounds are half-open: with posX 10 and width 5, x 14 is inside and x 15 is not.
		return x >= posX && y >= posY && x - posX < width && y - posY < height;
	}

	@SuppressWarnings("unused")
	public void onLayout()
	{
	}

	@SuppressWarnings("unused")
	public void measure(mojo.Rect rect, int widthLimit, int heightLimit)
	{
	}

	protected Widget hitTest(int x, int y) {
		return this;
	}

	public boolean handlesKey(int key)
	{
		// Mask 128 has only bit 7 set, so only key 7 counts as handled, matching onKey.
		return testBit(key, 128);
	}

	public static boolean testBit(int bit, int mask)
	{
		// The guard keeps shifts below 31; Java masks shift counts to five bits, so 1 << 33 would
		// test bit 1.
		return bit < 31 && 1 << bit == (1 << bit & mask);
	}

	@SuppressWarnings("unused")
	public void onKey(int keyCode)
	{
		if (keyCode == 7) {
			notifyListeners(tag, null);
		}
	}

	@SuppressWarnings("unused")
	public void onKeyReleased(int keyCode)
	{
	}

	public void onTouchDown(int x, int y) {
		// An invisible widget is never armed, so its release sends no notification.
		armed = visible;
	}

	public void onTouchUp(int x, int y) {
		if (armed) {
			armed = false;
			if (contains(x, y)) {
				notifyListeners(tag, null);
			}
		}
	}

	@SuppressWarnings("unused")
	public void onTouchMove(int x, int y)
	{
	}

	@SuppressWarnings("unused")
	public void onChar(char chr)
	{
	}

	@SuppressWarnings("unused")
	public void draw()
	{
	}

	@SuppressWarnings("unused")
	public void onUpdate()
	{
	}

	@SuppressWarnings("unused")
	protected static void fillRectAtOrigin(int color, int x, int y, int w, int h)
	{
		// x is passed through unchanged while y is moved by originY.
		mojo.ShapeDraw.drawQuad(color, x + 0, y + originY, w, h);
	}

	@SuppressWarnings("unused")
	protected static void drawRectAtOrigin(int color, int x, int y, int w, int h)
	{
		mojo.ShapeDraw.drawLine(color, x + 0, y + originY, w + 0, h + originY);
	}
}
