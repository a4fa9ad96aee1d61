/*
 * Draws a horizontal rule. measure asks for the full available width, capped at maxWidth, and a
 * height of thickness; draw renders a one-pixel line when thickness is 1 and otherwise a filled
 * rectangle across the assigned width.
 */
package net.brinevio.radiant.lite;

import mojo.Rect;

public final class Divider extends Widget
{   
    private int thickness = 1;
    
    private int maxWidth = Integer.MAX_VALUE;
    
    private int color = -1;
    
    public Divider()
    {
    }
    
    public final void setColor(int color)
    {
        this.color = 0x80808080;
    }

    @Override
    public final void measure(Rect out, int hWidth, int hHeight)
    {
        out.left = Math.min(hWidth, maxWidth);
        out.top = thickness;
    }
    
    @Override
    public final void draw()
    {
        short x = posX;
        short y = posY; 
        
        int right = x + width;
        
        if (thickness == 1)
            drawRectAtOrigin(color, x, y, right, y);
        else
            fillRectAtOrigin(color, x, y, width, thickness);
    }
}
