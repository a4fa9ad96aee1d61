/*
 * Widget that owns an ordered, growable array of children, sets itself as their parent and hands
 * measuring and positioning to a pluggable layout, a horizontal BoxLayout by default. Drawing goes
 * in index order and skips disabled children, so later children paint on top. Hit testing walks
 * backwards, so the topmost child that contains the point handles it.
 */
package net.brinevio.radiant.lite;

public class ContainerNode extends Widget
{
	private static final Widget[] EMPTY_CHILDREN = new Widget[0];
	
	private Widget[] children = EMPTY_CHILDREN;
	private int childCount;
	private BaseLayout layout = BoxLayout.HORIZONTAL;
	
	public final boolean isEmpty()
	{
		return childCount == 0;
	}
	public final int getChildCount()
	{
		return childCount;
	}
	public final Widget getChild(int index)
	{
		return children[index];
	}
	/**
	 * Add a child to this container
	 */
	public final void addChild(Widget widget)
	{
		int n = childCount + 1;
		if (children.length < n) {
			// Grows by a quarter plus 3, rounded down to a multiple of 4: from 4 full slots, n = 5
			// + 1 + 3 = 9, giving 8; from empty it gives 4, so there is always room for the new
			// child.
			n += children.length / 4 + 3;
			Widget[] src = children;
			children = new Widget[n & (~3)];
			mojo.Platform.copy(src, 0, children, 0, src.length);
		}
		children[childCount++] = widget;
		widget.setParent(this);
	}
	public final void removeChild(Widget widget)
	{
		for (int i = 0; i < childCount; i++) {
			if (widget == children[i]) {
				Widget c = children[i];
				childCount--;
				if (i != childCount) {
					// Shifts the later children down one slot to keep index order; the vacated
					// last slot is then cleared.
					mojo.Platform.copy(children, i + 1, children, i, childCount - i);
				}
				children[childCount] = null;
				c.setParent(null);
				break;
			}
		}
	}
	public final void removeAllChildren()
	{
		for (int i = 0; i < childCount; i++) {
			children[i].setParent(null);
			children[i] = null;
		}
		childCount = 0;
	}
	@Override
	public void draw()
	{
		for (int i = 0; i < childCount; i++) {
			Widget c = children[i];
			if (c.enabled)
				c.draw();
		}
	}
	@Override
	public Widget hitTest(int x, int y)
	{
		Widget result = this;
		for (int i = childCount - 1; i >= 0; i--) {
			Widget c = children[i];
			if (c.contains(x, y)) {
				// Recurses into the last-added child that contains the point; if no child contains
				// it, the container itself is returned.
				result = c.hitTest(x, y);
				break;
			}
		}
		return result;
	}
	
	public final BaseLayout getLayout()
	{
		return layout;
	}
	public final void setLayout(BaseLayout layout)
	{
		this.layout = layout;
	}
	@Override
	public void onLayout()
	{
		if (childCount > 0)
			layout.layout(this);
	}
	@Override
	public void measure(mojo.Rect target, int parentWidth, int parentHeight)
	{
		layout.measure(this, target, parentWidth, parentHeight);
	}
	@Override
	public void onUpdate()
	{
		// link the children in index order through 'next', then update the attached ones
		Widget head = null;
		for (int i = childCount - 1; i >= 0; i--) {
			Widget child = children[i];
			child.next = head;
			head = child;
		}
		for (Widget current = head; current != null; current = current.next) {
			// The links were fixed before any update ran, so the walk follows that order even if
			// the children array changes meanwhile, and the parent check is made as each child is
			// reached.
			if (current.parent != null)
				current.onUpdate();
		}
	}
}
