package net.brinevio.radiant.lite;

import mojo.Task;

/**
 * An object holding various sizing and positional constraints for
 * an UI object.
 */
public final class LayoutParams extends Task
{
    /**
     * Use the given size, but no larger than the available space
     * when the view is measured.
     */
    public static final int SIZE_MODE_FIXED = 0;

    /**
     * Size is determined as a percent of the constraint's
     * width or height.
     */
    public static final int SIZE_MODE_PERCENT = 1;
    
    /**
     * Size the view by its content. Inside a LinearLayout such views
     * share the remaining space; a non-zero width or height is used
     * as a weight.
     */
    public static final int SIZE_MODE_FLEXIBLE = 2;
	
    
	/**
	 * Horizontal and vertical constants share the values 0 (center) and 5 (fill) but are otherwise
	 * distinct, so values from one axis are not valid for the other.
	 */
	public static final int HALIGN_LEFT = 1;
	public static final int HALIGN_RIGHT = 2;
	public static final int HALIGN_CENTER = 0;
	public static final int HALIGN_FILL = 5;
    
    public static final int VALIGN_TOP = 3;
    public static final int VALIGN_BOTTOM = 4;
    public static final int VALIGN_CENTER = 0;
    public static final int VALIGN_FILL = 5;
    
    
    /**
     * Default (empty) parameters.
     */
    public static final LayoutParams DEFAULT = new LayoutParams();
    
    /**
     * LayoutParams that center a UI object horizontally and vertically.
     */
    public static final LayoutParams CENTER = LayoutParams.createAligned(
    				HALIGN_CENTER, VALIGN_CENTER);

    /**
     * LayoutParams to make a UI object fill the whole space available.
     */
    public static final LayoutParams FILL = LayoutParams.createAligned(
    				HALIGN_FILL, VALIGN_FILL);
    
    /**
     * Both axes default to flexible, so a new instance sizes by content.
     */
    public int widthMode = SIZE_MODE_FLEXIBLE;
    
    public int width;
    
    public int heightMode = SIZE_MODE_FLEXIBLE;
    
    public int height;
    
    /**
     * Center is 0 for both axes, so an instance with default fields is centered.
     */
    public int horizontalAlign = HALIGN_CENTER;
    
    public int verticalAlign = VALIGN_CENTER;
    
    public int marginTop;
    
    public int marginRight;
    
    public int marginBottom;
    
    public int marginLeft;

    public int paddingTop;
    
    public int paddingRight;
    
    public int paddingBottom;
    
    public int paddingLeft;
    
    /**
     * Returns a new instance with only the alignments set; all sizes stay flexible and margins and
     * padding stay 0.
     */
    public static LayoutParams createAligned(int horizontalAlgn, int verticalAlign)
    {
    	LayoutParams s = new LayoutParams();
		s.horizontalAlign = horizontalAlgn;
		s.verticalAlign = verticalAlign;
		return s;
    }
    
    /**
     * The arguments are not read: the result is centered with fixed 8-pixel margins on every side
     * and flexible size.
     */
    public static LayoutParams createWithMargins(int fixedW, int fixedH, int margins)
    {
    	LayoutParams s = new LayoutParams();
		s.horizontalAlign = HALIGN_CENTER;
		s.verticalAlign = VALIGN_CENTER;
		s.marginTop = 8;
		s.marginRight = 8;
		s.marginBottom = 8;
		s.marginLeft = 8;
		
		return s;
    }
    
    /**
     * A width of 0 in fixed or percent mode is treated by measureChild as content-sized.
     */
    public final void setWidth(int w, int mode)
    {
    	width = w;
    	widthMode = mode;
    }

    /**
     * The mode argument is not read; heightMode is always set to fixed.
     */
    public final void setHeight(int h, int mode)
    {
    	height = h;
    	heightMode = SIZE_MODE_FIXED;
    }
    
    public final void setMargins(int top, int right, int bottom, int left)
    {
    	marginTop = top;
    	marginRight = right;
    	marginBottom = bottom;
    	marginLeft = left;
    }
    
    /**
     * Sets the same padding on all four sides.
     */
    public final void setPadding(int padding)
    {
    	paddingTop = padding;
    	paddingBottom = padding;
    	paddingLeft = padding;
    	paddingRight = padding;
    }
    
    public LayoutParams()
    {
    }
}
