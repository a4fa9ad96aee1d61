/*
 * Shows a string through a font wrapper, caching its measured size and deferring text layout.
 * measure wraps the text to the width hint when truncated and records the font's bounds. The
 * setters reset measuredWidth to Integer.MAX_VALUE so that any smaller hint fails the cache test,
 * and they set needsLayout. refresh lays out the string in a renderer created from the font on
 * first use. When layout is still pending, draw posts the label so that run performs the refresh;
 * otherwise it positions the renderer by the alignment bits.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;
import mojo.Rect;
import mojo.TextWrapper;
import mojo.TextWriter;

public final class Label extends Widget
{
    private String text;
    private TextWrapper font;
    private TextWriter renderer;
    private int color = -1;
    
    private int measuredWidth;
    private int measuredHeight;
    private int alignment;
    private boolean truncated;
    private boolean needsLayout = true;
    
    public final void setText(String text)
    {
        // Unchanged text returns early so the cached size and layout stay valid.
        if (Platform.equalsNullSafe(this.text, text))
			return;
	    this.text = text;
	    measuredWidth = Integer.MAX_VALUE;
	    needsLayout = true;
    }
    
    public final void setTextAndFont(String text, TextWrapper font)
    {
    	if (this.font != font)
	    {
	        this.font = font;
	        // Dropping the renderer makes refresh build a new one from the new font.
	        renderer = null;
	        measuredWidth = Integer.MAX_VALUE;
	        needsLayout = true;
	    }
    
	    setText(text);
    }
    
    public final void setColor(int color)
    {
        this.color = color;
    }
    
    public final void setAlignment(int alignment)
    {
        this.alignment = alignment;
    }
    
    public final void setTruncated(boolean flag)
    {
        if (truncated)
            return;
            
        truncated = true;
        measuredWidth = Integer.MAX_VALUE;
        needsLayout = true;
    }
    
    @Override
    public final void onLayout()
    {
        // Lays out the text at the assigned width, then invalidates the cached measure so the next
        // measure call recomputes it.
        refresh(width);
        measuredWidth = Integer.MAX_VALUE;
    }
    
    @Override
    public final void measure(Rect out, int hWidth, int hHeight)
    {
        // The cached size is reused when the hint is at least the last measured width: with 80
        // measured, a hint of 120 returns 80 without measuring again.
        if (hWidth >= this.measuredWidth)
        {
            out.left = this.measuredWidth;
            out.top = this.measuredHeight;
            return;
        }
        
        String text = this.text;
        if (truncated)
            text = font.wrapText(hWidth, text);
            
        Rect view = font.measureBounds(text);
        measuredWidth = view.right;
        measuredHeight = view.bottom;
        // Measuring marks layout as pending because the wrap width may have changed.
        needsLayout = true;
        
        out.left = measuredWidth;
        out.top = measuredHeight;
    }
    
    /**
     * Returns true only when it actually laid out the text again.
     */
    private boolean refresh(int w)
    {
        if (needsLayout)
        {
            needsLayout = false;
            if (renderer == null)
                renderer = font.createFont();
                
            if (truncated)
            {
            	final String text = font.wrapText(w, this.text);
	            renderer.layoutString(text, alignment);
            }
            else
            {
	            renderer.layoutString(this.text, alignment);
            }
            return true;
        }
        
        return false;
    }
    
    @Override
    public final void run()
    {
        refresh(width);
    }
    
    @Override
    public final void draw()
    {
        if (needsLayout)
        {
            // Posts this label, whose run performs the pending refresh, and skips drawing for this
            // frame.
            Platform.post(this);            
            return;
        }
        
        int x = 0 + posX;
        int y = originY + posY;
        
        int w = width;
        int h = height;
        
        int textX = x + style.paddingLeft;
        int textY = y + style.paddingTop;
        
        int flags = 0;
        
        // horizontal center
        if ((alignment & 0x10) != 0)
        {
            textX = x + (w >> 1);
            flags |= 0x10;
        }
        // right
        else if ((alignment & 2) != 0)
        {
            textX = x + w - style.paddingRight;
            flags |= 2;
        }
        
        // vertical center
        if ((alignment & 0x20) != 0)
        {
            textY = (h >> 1) + y;
            flags |= 0x20;
        }
        // bottom
        else if ((alignment & 8) != 0)
        {
            textY = y + h - style.paddingBottom;
            flags |= 8;
        }
        
        renderer.setColor(color);
        renderer.translate(textX, textY, flags);
    }
}
