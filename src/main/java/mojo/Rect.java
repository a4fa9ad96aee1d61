/*
 * Holds an integer rectangle as four edges; set overwrites all four, and equals treats two rects
 * as equal when every edge matches.
 */
package mojo;

public final class Rect extends Task {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public final void set(int iLeft, int iTop, int iRight, int iBottom) {
        left = iLeft;
        top = iTop;
        right = iRight;
        bottom = iBottom;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean same;
        // Any object that is not a Rect, including null, compares unequal.
        if (obj instanceof Rect) {
            Rect otherRect = (Rect)obj;
            if ((this == otherRect)
             || ((left == otherRect.left)
              && (top == otherRect.top)
              && (right == otherRect.right)
              && (bottom == otherRect.bottom))) {
                same = true;
            }
            else same = false;
        }
        else same = false;

        return same;
    }
}
