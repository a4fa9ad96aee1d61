/*
 * Lays each child over the container's whole padded content area, so children share one rectangle
 * and are placed only by their own alignment and margins; measure claims the full hint size.
 */
package net.brinevio.radiant.lite;

import mojo.Rect;

public final class FillLayout extends BaseLayout
{
    public FillLayout()
    {
    }
    
    @Override
    public final void layout(ContainerNode node)
    {
        LayoutParams s = node.style;

        int ox = node.posX + s.paddingLeft; 
        int oy = node.posY + s.paddingTop;
        int w = node.width - s.paddingLeft - s.paddingRight;
        int h = node.height - s.paddingTop - s.paddingBottom;
        
        int count = node.getChildCount();
        
        for (int i=0; i<count; ++i)
        {
            Widget child = node.getChild(i);
            LayoutParams childStyle = child.style;
            // Children still using the shared DEFAULT params object are skipped and keep their
            // current bounds.
            if (childStyle == LayoutParams.DEFAULT)
                continue;
            
            layoutChild(child, ox, oy, w, h);
        }
    }
    
    @Override
    public final void measure(ContainerNode node, Rect out, int hWidth, int hHeight)
    {
        out.left = hWidth;
        out.top = hHeight;
    }
}
