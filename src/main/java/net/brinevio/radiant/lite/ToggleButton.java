package net.brinevio.radiant.lite;

/**
 * Two-state widget drawn with one of two sprites. A touch released inside the widget, key 7, or
 * any callback flips the state. setChecked notifies listeners with code 1 or 0, and only when the
 * value actually changes.
 */
public final class ToggleButton extends Widget
{
	private mojo.QuadSprite onImage;
	private mojo.QuadSprite offImage;
	private boolean checked;

	public ToggleButton()
	{
		setVisible(true);
	}

	public final void setChecked(boolean checked)
	{
		// Setting the same value again sends no notification.
		if (this.checked != checked) {
			this.checked = checked;
			notifyListeners(checked ? 1 : 0, null);
		}
	}

	public final void setImages(mojo.QuadSprite onImage, mojo.QuadSprite offImage)
	{
		this.onImage = onImage;
		this.offImage = offImage;
	}

	@Override
	public final void measure(mojo.Rect rect, int widthLimit, int heightLimit)
	{
		// The size goes into the rect's left and top fields, and both come from onImage, so
		// setImages must be called before measure.
		rect.left = onImage.getWidth();
		rect.top = onImage.getHeight();
	}

	@Override
	public final void onTouchUp(int x, int y) {
		// The armed flag lets one press toggle at most once, until onTouchDown sets the flag again.
		if (armed) {
			armed = false;

			if (contains(x, y))
			{
				setChecked(checked ? false : true);
			}
		}
	}

	@Override
	public final void onKey(int key)
	{
		if (key == 7) {
			setChecked(!checked);
		}
	}

	@Override
	public final void onCallback(int id, Object source, Object param) {
		// Every callback toggles, whatever its id, source or parameter.
		setChecked(!checked);
	}

	@Override
	public final void draw() {
		// Only y is shifted by the shared originY.
		int posX = this.posX, posY = Widget.originY + this.posY;

		mojo.QuadSprite img = checked ? onImage : offImage;
		img.translate(posX, posY, 0);
	}
}
