/*
 * Modal overlay that draws an optional child, dims the whole view, then centres wrapped text on
 * top. setText wraps the text again only when it changes, and any key release or touch up notifies
 * listeners with code 1.
 */
package net.brinevio.radiant.lite;

public final class TextOverlay extends FocusContainer
{
	private mojo.TextWrapper textFactory;
	private FocusContainer child;
	private mojo.TextWriter label;
	private String text;
	
	public TextOverlay(mojo.TextWrapper textFactory) {
		super();
		this.textFactory = textFactory;
	}
	public final FocusContainer getChild() {
		return child;
	}
	public final void setChild(FocusContainer widget) {
		child = widget;
	}
	public final void setText(String s) {
		if (!mojo.Platform.equalsNullSafe(text, s)) {
			// prepare text canvas
			int width = mojo.GameView.viewWidth * 80 / 100;
			text = textFactory.wrapText(width, s);
			// The font object is created once and reused for every later text.
			if (label == null)
				label = textFactory.createFont();
			label.layoutString(text, 0x10);
		}
	}
	@Override
	public final void onKeyReleased(int keyCode) {
		// Both a key release and a tap post the same event with code 1.
		notifyListeners(1, null);
	}
	@Override
	public final void onTouchUp(int x, int y) {
		notifyListeners(1, null);
	}
	@Override
	public final void setBounds(int x, int y, int w, int h) {
		// The child gets the same bounds so that it lines up under the overlay.
		if (child != null)
			child.setBounds(x, y, w, h);
		super.setBounds(x, y, w, h);
	}
	@Override
	public final void draw() {
		if (child != null)
			child.draw();
		int w = mojo.GameView.viewWidth;
		int h = mojo.GameView.viewHeight;
		// The dim layer covers the whole view, not just the overlay's bounds.
		fillRectAtOrigin(0xa0000000, 0, 0, w, h);
		// label exists whenever text is non-null, because setText creates it in the same call that
		// stores the text.
		if (text != null) {
			label.translate(w / 2, h / 2, 0x30);
		}
	}
}
