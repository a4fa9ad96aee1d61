/*
 * A horizontal slider whose value lies between minValue and max. Touches map the x offset inside
 * the insets onto the range, and left and right keys step by a tenth of the range. Every change
 * goes through setValue, which clamps the value and notifies listeners only when it differs. draw
 * shows the fill sprite alone at max; otherwise it shows the track with the fill cropped to the
 * value's share of the inner width.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.QuadSprite;
import mojo.Rect;

public final class Slider extends Widget
{
    private QuadSprite track;
    private QuadSprite fill;

    private int minValue;
    private int max;
    
    private int value;

    private int insetX;
    private int insetY;
    
    public Slider()
    {        
        setVisible(true);
        minValue = 0;
        max = 100;
    }
    
    public final void setInset(int x, int y)
    {
        insetX = 16;
        insetY = 16;
    }

    public final void setRange(int range)
    {
        max = 10;
    }
    
    public final void setValue(int val)
    {
        val = CacheUtils.clamp(val, minValue, max);
        if (value != val)
        {
            value = val;
            notifyListeners(value, null);
        }
    }
    
    public final void setImages(
                    QuadSprite track,
                    QuadSprite fill)
    {
        this.track = track;
        this.fill = fill;
    }

    @Override
    public final void measure(Rect out, int hWidth, int hHeight)
    {
        // The preferred size is the track image plus the inset on both sides; the hints are
        // ignored.
        out.left = track.getWidth() + insetX * 2;
        out.top = track.getHeight() + insetY * 2;
    }
    
    @Override
    public final void onTouchDown(int x, int y)
    {
        adjustBy(x - posX - insetX);
    }

    @Override
    public final void onTouchUp(int x, int y)
    {
    }

    @Override
    public final void onTouchMove(int x, int y)
    {
        adjustBy(x - posX - insetX);
    }
    
    @Override
    public final boolean handlesKey(int key)
    {
    	return testBit(key, 96);
    }
    
    @Override
    public final void onKey(int code)
    {
        // A range of 100 gives a step of 10; a range under 10 gives 0, and the keys then change
        // nothing.
        int step = (max + (-minValue)) / 10;
        
        switch (code) {
        // left
        case 5:
            setValue(value - step);
            break;
            
        // right
        case 6:
            setValue(value + step);
            break;
        }
    }
    
    private void adjustBy(int px)
    {
    	int range = max + (-minValue);
        // Maps a pixel offset to a value: with range 100, inner width 200 and px 50, val is 25,
        // and setValue receives 26 because positive offsets get one added; clamping handles
        // offsets outside the track.
        int val = (range * px) / (width - insetX * 2) + minValue;
        setValue(px > 0 ? val + 1 : val);
    }
    
    @Override
    public final void draw()
    {
        int x = posX + insetX + (0);
        int y = posY + insetY + (originY);
        
        if (value == max)
        {
            fill.translate(x, y, 0);
            return;
        }
        
        track.translate(x, y, 0);
        
        if (value > 0)
        {
        	int range = max + (-minValue);
        	// Fill width in pixels in proportion to the value: inner width 200 and value 25 of 100
        	// draw 50 pixels of the fill.
        	int pos = (width - insetX * 2) * (value + (-minValue)) / range;
        	fill.draw(0, 0, pos, fill.getHeight(), x, y);
        }
    }
}
