/*
 * Arranges a container's children in a single row or column and gives each child an equal share of
 * the space. measure divides the parent's size among the children, measures each child into a
 * shared scratch rect and multiplies the largest child by the count plus the gaps. layout splits
 * the padded content area into equal cells and places the children one after another.
 */
package net.brinevio.radiant.lite;

public final class BoxLayout extends BaseLayout
{
	/**
	 * Reused for every child measurement across all instances; as in target, left carries a width
	 * and top carries a height.
	 */
	private static final mojo.Rect scratch = new mojo.Rect();
	
	/**
	 * Vertical orientation.
	 */
	public static final BoxLayout VERTICAL = new BoxLayout(0, 2);
	/**
	 * Horizontal orientation (default).
	 */
	public static final BoxLayout HORIZONTAL = new BoxLayout(0, 1);
	
	private int spacing;
	/**
	 * 1 places children left to right; any other value places them top to bottom.
	 */
	private int orientation = 1;
	
	public BoxLayout()
	{
	}
	private BoxLayout(int spacing, int orientation)
	{
		this.spacing = spacing;
		this.orientation = orientation;
	}
	@Override
	public final void measure(ContainerNode container, mojo.Rect target, int parentWidth, int parentHeight)
	{
		int n = container.getChildCount();
		if (n == 0) {
			target.left = 0;
			target.top = 0;
		} else {
			// Each child is offered an equal share along the main axis, e.g. width 300 with 3
			// children offers 100 to each.
			if (orientation == 1)
				parentWidth /= n;
			else
				parentHeight /= n;
			int width = 0;
			int height = 0;
			mojo.Rect s = scratch;
			for (int i = 0; i < n; i++) {
				measureChild(container.getChild(i), s, parentWidth, parentHeight);
				width = Math.max(width, s.left);
				height = Math.max(height, s.top);
			}
			// Example: widest child 80, n = 3, spacing 4 gives 80 * 3 + 2 * 4 = 248; the cross
			// axis keeps the largest child's size.
			if (orientation == 1)
				width = width * n + (n - 1) * spacing;
			else
				height = height * n + (n - 1) * spacing;
			target.left = width;
			target.top = height;
		}
	}
	@Override
	public final void layout(ContainerNode container)
	{
		if (!container.isEmpty()) {
			int x, y, w, h;
			if (orientation == 1) {
				LayoutParams s = container.style;
				x = container.posX + s.paddingLeft;
				y = container.posY + s.paddingTop;
				w = container.width - s.paddingLeft - s.paddingRight;
				h = container.height - s.paddingTop - s.paddingBottom;
				int N = container.getChildCount();
				// Cell size after removing the gaps: width 300, 3 children and spacing 6 give (300
				// - 12) / 3 = 96, and any remainder is dropped.
				w = (w - (N - 1) * spacing) / N;
				for (int i = 0; i < N; i++) {
					Widget child = container.getChild(i);
					layoutChild(child, x, y, w, h);
					x += w + spacing;
				}
			} else {
				LayoutParams s = container.style;
				x = container.posX + s.paddingLeft;
				y = container.posY + s.paddingTop;
				w = container.width - s.paddingLeft - s.paddingRight;
				h = container.height - s.paddingTop - s.paddingBottom;
				int N = container.getChildCount();
				h = (h - (N - 1) * spacing) / N;
				for (int i = 0; i < N; i++) {
					Widget child = container.getChild(i);
					layoutChild(child, x, y, w, h);
					y += h + spacing;
				}
			}
		}
	}
}
