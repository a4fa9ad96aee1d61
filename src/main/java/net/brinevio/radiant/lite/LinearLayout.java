/*
 * Arranges children in a single row or column. layout and measure both first call measureWidth or
 * measureHeight, which fill the sizes array with each child's main-axis extent in three steps:
 * fixed and percent sizes first, then content-sized flexible children sharing the leftover space,
 * then weighted flexible children splitting what remains by weight. layout then walks the children
 * along the axis and gives each its slot and the full cross-axis size through layoutChild. measure
 * adds the spacing and takes the largest cross-axis size. sizes is rewritten on every call, so its
 * contents belong to the most recent measure or layout.
 */
package net.brinevio.radiant.lite;

import mojo.Rect;

public final class LinearLayout extends BaseLayout
{
    public static final int VERTICAL = 2;
    public static final int HORIZONTAL = 1;
    
    /**
     * Shared by all instances and reused by the measureChild calls inside measureWidth and
     * measureHeight; it holds only temporary results.
     */
    private static final Rect scratch = new Rect();
    
    private int spacing;
    private int orientation = HORIZONTAL;
    
    /**
     * Main-axis size per child index from the last measuring pass; it is replaced by a larger
     * array when a container has more children and is never shrunk.
     */
    private int[] sizes = new int[0];
    
    public LinearLayout(int spacing, int orientation)
    {
        this.spacing = spacing;
        this.orientation = orientation;
    }
    
    @Override
    public final void layout(ContainerNode node)
    {
        if (node.isEmpty())
            return;
        
        if (orientation == HORIZONTAL)
        {
            int count = node.getChildCount();
            // Spacing goes only between children: 4 children with spacing 5 reserve 15.
            int xSpacing = spacing * (count - 1);
            
            LayoutParams s = node.style;
            
            int ox = node.posX + s.paddingLeft;
            int oy = node.posY + s.paddingTop;
            int hh = node.height - s.paddingTop - s.paddingBottom;
            
            int availW = node.width - s.paddingLeft - s.paddingRight;
            // Fills sizes for the loop below; the spacing is subtracted first so that the slots
            // plus the gaps fit the content width.
            measureWidth(node, availW - xSpacing, hh);
            
            int x = ox;
            int y = oy;

            for (int i=0; i<count; ++i)
            {
                Widget child = node.getChild(i);
                // Each child gets its main-axis slot and the full content height; placement within
                // the slot is left to layoutChild.
                int w = sizes[i];
                int h = hh;
                layoutChild(child, x, y, w, h);
                // Advances past the slot and one gap.
                x += w + spacing;
            }
        }
        else
        {
            int count = node.getChildCount();
            int ySpacing = spacing * (count - 1);
            
            LayoutParams s = node.style;
            
            int ox = s.paddingLeft + node.posX;
            int oy = node.posY + s.paddingTop;
            int ww = node.width - s.paddingLeft - s.paddingRight;
            
            int availH = node.height - s.paddingTop - s.paddingBottom;
            measureHeight(node, ww, availH - ySpacing);
            
            int x = ox;
            int y = oy;

            for (int i=0; i<count; ++i)
            {
                Widget child = node.getChild(i);
                int w = ww;
                int h = sizes[i];
                layoutChild(child, x, y, w, h);
                y += h + spacing;
            }
        }
    }
    
    @Override
    public final void measure(ContainerNode node, Rect out, int hWidth, int hHeight)
    {
        if (node.isEmpty())    
        {
            // An empty container measures as zero by zero.
            out.left = out.top = 0;
            return;
        }
        
        if (orientation == HORIZONTAL)
        {
            int count = node.getChildCount();
            int xSpacing = spacing * (count - 1);
            
            // The hint minus the spacing is what the slots may share; the spacing is added back to
            // the result below.
            int w = measureWidth(node, hWidth - xSpacing, hHeight);
	            
            int h = 0;
	        Rect sub = scratch;
	        for (int i=0; i<count; ++i)
	        {
	        	Widget child = node.getChild(i);
	        	// Each child is measured again in its slot width to find the tallest, and the row
	        	// height is that maximum.
	        	measureChild(child, sub, sizes[i], hHeight);
	        	h = Math.max(h, sub.top);
	        }
	        
	        out.left = w + xSpacing;
	        out.top = h;
        }
        else
        {
            int count = node.getChildCount();
            int ySpacing = spacing * (count - 1);
            
            int h = measureHeight(node, hWidth, hHeight - ySpacing);
            
            int w = 0;
	        Rect sub = scratch;
	        for (int i=0; i<count; ++i)
	        {
	        	Widget child = node.getChild(i);
	        	// The column width is the widest child measured at its slot height.
	        	measureChild(child, sub, hWidth, sizes[i]);
	        	w = Math.max(w, sub.left);
	        }
	        
	        out.left = w;
	        out.top = h + ySpacing;
        }
    }
    
    /**
     * Returns the sum of all slot widths and stores each slot in sizes. The first pass sets fixed
     * and percent slots and counts the weights and the zero-weight flexible children. The second
     * pass measures zero-weight children within a growing budget, and the third splits whatever
     * width is left by weight.
     */
    private int measureWidth(ContainerNode node, int hWidth, int hHeight)
    {
        int count = node.getChildCount();
        int w = 0;
        
        if (sizes.length < count)
            sizes = new int[count];
        
        int flexSpaces = 0;
        int totalWeight = 0;
        
        for (int i=0; i<count; ++i)
        {
            Widget child = node.getChild(i);
            LayoutParams s = child.style;
            int mode = s.widthMode;
            int size = s.width;
            
            switch (mode) {
            case LayoutParams.SIZE_MODE_FIXED:
            	// Fixed widths are taken as given, without capping to hWidth.
            	sizes[i] = size;
            	w += sizes[i];
            	break;
            case LayoutParams.SIZE_MODE_PERCENT:
            	// Percent of the hint: 30 percent of 300 gives 90.
            	sizes[i] = hWidth * size / 100;
            	w += sizes[i];
            	break;
            case LayoutParams.SIZE_MODE_FLEXIBLE:
            	totalWeight += size;
            	// A flexible width of 0 means sizing by content; a non-zero value is a weight
            	// handled in the last pass.
            	flexSpaces += size == 0 ? 1 : 0;
            	break;
            }
        }
        
        if (flexSpaces > 0)
        {
            // The leftover after fixed and percent slots is split into equal budgets; for example,
            // hWidth 300, a fixed 100 and two content children give flexSize 100.
            int flexSize = (hWidth - w) / flexSpaces;
            int rightEdge = flexSize;
            
            int flexWidth = 0;
            
            for (int i=0; i<count; ++i)
            {
                Widget child = node.getChild(i);
                LayoutParams s = child.style;
	            int mode = s.widthMode;
	            int size = s.width;
                
	            if (mode != LayoutParams.SIZE_MODE_FLEXIBLE)
                            continue;
                        
                if (size != 0)
                    continue;
                
                // The budget is cumulative, so space an earlier content child leaves unused passes
                // to the next one: in the example above, if the first child takes 60, the second
                // may take up to 140.
                measureChild(child, scratch, rightEdge - flexWidth, hHeight);
                sizes[i] = scratch.left;
                flexWidth += sizes[i];
                
                rightEdge += flexSize;
            }
            
            w += flexWidth;            
        }
        
        if (totalWeight > 0)
        {
            // Weighted children share what remains after all other slots: with 120 left and
            // weights 1 and 2 they get 40 and 80, and integer division drops any remainder.
            int available = hWidth - w;

            for (int i=0; i<count; ++i)
            {
                Widget child = node.getChild(i);
                LayoutParams s = child.style;
	            int mode = s.widthMode;
	            int size = s.width;
                
                if (mode != LayoutParams.SIZE_MODE_FLEXIBLE)
                    continue;                        
                if (size != 0)
                {
                    sizes[i] = available * size / totalWeight;
                    w += sizes[i];
                }
            }
        }
        
	    return w;
    }
    
    /**
     * Performs the same three passes as measureWidth along the vertical axis, passing the
     * cross-axis hint hWidth to each content-measured child.
     */
    private int measureHeight(ContainerNode node, int hWidth, int hHeight)
    {
        int count = node.getChildCount();
        int h = 0;
        
        if (sizes.length < count)
            sizes = new int[count];
        
        int flexSpaces = 0;
        int totalWeight = 0;
        
        for (int i=0; i<count; ++i)
        {
            Widget child = node.getChild(i);
            LayoutParams s = child.style;
            int mode = s.heightMode;
            int size = s.height;
            
            switch (mode) {
        	    case LayoutParams.SIZE_MODE_FIXED:
	            	sizes[i] = size;
	            	h += sizes[i];
	            	break;

	    	    case LayoutParams.SIZE_MODE_PERCENT:
	            	sizes[i] = hHeight * size / 100;
	            	h += sizes[i];
	            	break;
            
	            case LayoutParams.SIZE_MODE_FLEXIBLE:
	            	totalWeight += size;
	            	flexSpaces += size == 0 ? 1 : 0;
	            	break;
            }
        }
        
        if (flexSpaces > 0)
        {
            // Each content-height child gets a cumulative budget of sideEnd minus flexHeight, as
            // in measureWidth.
            int flexSize = (hHeight - h) / flexSpaces;
            int sideEnd = flexSize;
            
            int flexHeight = 0;
            
            for (int i=0; i<count; ++i)
            {
                Widget child = node.getChild(i);
                LayoutParams s = child.style;
	            int mode = s.heightMode;
	            int size = s.height;
                
	            if (mode != LayoutParams.SIZE_MODE_FLEXIBLE)
                            continue;
                        
                if (size == 0)
                {
                    measureChild(child, scratch, hWidth, sideEnd - flexHeight);
                    sizes[i] = scratch.top;
                    flexHeight += sizes[i];
                    
                    sideEnd += flexSize;
                }
            }
            
            h += flexHeight;
        }
        
        if (totalWeight > 0)
        {
            int available = hHeight - h;

            for (int i=0; i<count; ++i)
            {
                Widget child = node.getChild(i);
                LayoutParams s = child.style;
                int mode = s.heightMode;
                int size = s.height;
                
                if (mode != LayoutParams.SIZE_MODE_FLEXIBLE)
                    continue;                        
                if (size != 0)
                {
                    sizes[i] = available * size / totalWeight;
                    h += sizes[i];
                }
            }
        }
        
        return h;
    }
}
