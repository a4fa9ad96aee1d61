package mojo;

import net.brinevio.radiant.lite.Box;
import net.brinevio.radiant.lite.FixedMatrix4;
import net.brinevio.radiant.lite.FixedTransform;

// A sprite base with size, colour and anchored placement.

public abstract class AnchoredSprite extends Task {
	// Scratch transform reused by transform().
	private static final FixedTransform scratchMatrix = new FixedTransform();


    /**
     * Size in pixels; the anchor offsets in translate() and transform() are computed from these
     * values.
     */
    public int width;
    public int height;

    static {
        new Box();
    }

    
    /** 
    Returns the height of the image 
    @return The height of the image in pixels
    */
    public int getHeight() {
        return height;
    }

    /** Returns the width of the image */
    public int getWidth() {
        return width;
    }

    /**
     * Moves the sprite to (x, y), offset by the anchor flags
     * (0x10 horizontal center, 2 right, 0x20 vertical center, 8 bottom).
     */
    public void translate(int x, int y, int anchor) {
        // Centre takes precedence over right when both bits are set. The shift rounds down, so
        // width 33 moves x by 16.
        if ((anchor & 0x10) != 0) {
            x -= width >> 1;
        }
        else if ((anchor & 2) != 0) {
            x -= width;
        }
        // Vertical centre likewise takes precedence over bottom.
        if ((anchor & 0x20) != 0) {
            y -= height >> 1;
        }
        else if ((anchor & 8) != 0) {
            y -= height;
        }
        GlState.setTranslation((float) x, (float) y);
        draw();
    }
	
    /**
     * Places the sprite at (x, y) by the anchor flags, transformed by the
     * given affine transform.
     */
    public void transform(
        int x, int y, int anchor, final FixedTransform transform)
    {
        int sx = 0;
        int sy = 0;
        if ((anchor & 0x10) != 0) {
            sx = -(width >> 1);
        }
        else if ((anchor & 2) != 0) {
            sx = -width;
        }
        if ((anchor & 0x20) != 0) {
            sy = -(height >> 1);
        }
        else if ((anchor & 8) != 0) {
            sy = -height;
        }

        // All instances share this one static matrix, so transform() must be called from only one
        // thread at a time.
        FixedTransform t = scratchMatrix;
        t.set(transform);
        // Anchor offsets are converted to 16.16 fixed point first, so -16 pixels becomes -16 <<
        // 16.
        t.transformPoint(sx << FIXED_SHIFT, sy << FIXED_SHIFT);
        // The target position uses the same fixed-point scale as the offsets.
        t.translate(x << FIXED_SHIFT, y << FIXED_SHIFT);
        GlState.setAffineFixed(t);
        draw();
    }

    /**
     * Transform the sprites by transformation matrix.
     */
    public final void applyTransform(FixedMatrix4 transform)
    {
        GlState.setMatrixFixed(transform);
        draw();
    }

    /**
     * Transform the sprites by affine transformation matrix.
     */
    public void applyMatrix(
        final FixedTransform transform)
    {
        GlState.setAffineFixed(transform);
        draw();
    }
    
    /**
     * Sixteen fractional bits, so one pixel is 65536 in fixed point.
     */
    private static final int FIXED_SHIFT = 16;

	// Specifies the current colour, as GlState.setColor takes it.
	public int color = -1;


    public void setColor(int color) {
        this.color = color;
    }
    
    

    /*
     * Passes the current colour to GlState.
     */
    protected void draw() {
        GlState.setColor(color);
    }

}
