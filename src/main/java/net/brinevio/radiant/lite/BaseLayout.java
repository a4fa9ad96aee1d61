/*
 * Provides the base for layout strategies. Subclasses override the empty measure and layout hooks,
 * and the static helpers size and place one child from its LayoutParams. layoutChild calls
 * measureChild, which resolves fixed or percent sizes through resolveSize and otherwise asks the
 * widget to measure itself, writing the outer size including margins into out.left and out.top.
 * layoutChild then clamps that size to the cell, aligns it and calls setBounds with the size minus
 * margins.
 */
package net.brinevio.radiant.lite;

import mojo.Rect;
import mojo.Task;

public abstract class BaseLayout extends Task
{
    /**
     * Holds measureChild's result inside layoutChild; left and top carry width and height, not
     * coordinates, and are overwritten by the next call.
     */
    private static final Rect scratch = new Rect();   
    
    /**
     * Measures the extents of the container using the given size hints.
     * 
     * <p>The result is written to {@code out}.</p>
     */
    public void measure(ContainerNode node, Rect out, int hWidth, int hHeight)
    {
    }
    
    /**
     * Layouts the container.
     */
    public void layout(ContainerNode node)
    {
    }
    
    public static void layoutChild(Widget child, 
                    int ox, int oy,
                    int w, int h)
    {
        LayoutParams s = child.style;
        // After this call scratch.left and scratch.top are the child's outer width and height,
        // margins included.
        measureChild(child, scratch, w, h);
        
        int x = ox;
        int y = oy;
        
        int childW = scratch.left;
        int childH = scratch.top;
        
        // Only the size used for right, bottom and center alignment is clamped to the cell; realW
        // and realH below start from the unclamped measure.
        if ((childW > w) || (childH > h))
        {
            childW = Math.min(w, childW);
            childH = Math.min(h, childH);
        }
        
        // The size given to setBounds excludes margins: a measured outer width of 120 with margins
        // 10 and 10 gives realW 100.
        int realW = scratch.left - s.marginLeft - s.marginRight;
        int realH = scratch.top - s.marginBottom - s.marginTop;

        switch (s.horizontalAlign) {
        case LayoutParams.HALIGN_LEFT:
            break;
        case LayoutParams.HALIGN_RIGHT:
            x = ox + w - childW;
            break;
        case LayoutParams.HALIGN_CENTER:
            // With the cell at ox 0 and width 200, a child of outer width 120 gets x 40, and the
            // left margin is added below.
            x = ox + (w - childW) / 2;
            break;
        case LayoutParams.HALIGN_FILL:
            // Fill ignores the measured width and stretches to the cell width minus margins.
            realW = w - s.marginLeft - s.marginRight;
            break;
        default:
            // An alignment value outside the known constants leaves the child's bounds unchanged.
            return;
        }
        // The margin is added after alignment, so right alignment ends the child's box at the cell
        // edge minus marginRight.
        x += s.marginLeft;

        switch (s.verticalAlign) {
        case LayoutParams.VALIGN_TOP:
            break;
        case LayoutParams.VALIGN_BOTTOM:
            y = oy + h - childH;
            break;
        case LayoutParams.VALIGN_CENTER:
            y = oy + (h - childH) / 2;
            break;
        case LayoutParams.VALIGN_FILL:
            realH = h - s.marginBottom - s.marginTop;
            break;
        default:
            return;
        }
        y += s.marginTop;

        child.setBounds(x, y, realW, realH);
    }
    
    /**
     * Writes the child's outer size (content, padding and margins) into out.left and out.top;
     * hWidth and hHeight are the space available to the margin box.
     */
    public static void measureChild(Widget child, Rect out, int hWidth, int hHeight)
     {
        LayoutParams s = child.style;
	
    	int hMarginW = s.marginLeft + s.marginRight;
    	int hMarginH = s.marginTop + s.marginBottom;
    	
    	int vPaddingH = s.paddingTop + s.paddingBottom;
    	int hPaddingW = s.paddingLeft + s.paddingRight;
    
    	int w = resolveSize(s.widthMode, s.width, hWidth - hMarginW);
    	int h = resolveSize(s.heightMode, s.height, hHeight - hMarginH);
    
    	// A resolved size of 0 comes from flexible mode or a zero size, so the widget measures its
    	// content in the hint minus margins and padding, and the padding is added back.
    	if ((w == 0) || (h == 0))
    	{
	    	child.measure(out, hWidth - hMarginW - hPaddingW,
	    								hHeight - hMarginH - vPaddingH);
	    	out.left += hPaddingW;
	    	out.top += vPaddingH;
    	}
    	
    	// A resolved fixed or percent size replaces the measured value for that axis and counts as
    	// the full padded size, so no padding is added to it.
    	if (w != 0)
    		out.left = w;
    	if (h != 0)
    		out.top = h;
    	
	    // A fixed width of 100 with margins 5 and 5 yields out.left 110.
	    out.left += hMarginW;
	    out.top += hMarginH;
    }
    
    /**
     * Fixed sizes are capped at the container size and percent is an integer share of it (25 of
     * 300 gives 75); flexible and any other mode give 0, which measureChild treats as sizing by
     * content.
     */
    private static int resolveSize(int mode, int size, int containerSize)
    {
    	switch (mode) {
    	case LayoutParams.SIZE_MODE_FIXED:
    		size = Math.min(size, containerSize);
    		break;
    		
    	case LayoutParams.SIZE_MODE_PERCENT:
    		size = containerSize * size / 100;
    		break;
    		
    	default:
    		size = 0;
    		break;
    	}
        
    	return size;
    }
}
