package mojo;

import net.brinevio.radiant.lite.FixedTransform;

/**
 * Wraps a layout's rendered bitmap in a single quad sprite.
 */
public final class TextDrawer extends TextWriter
{
    private TextLayout layout;
    private int width, height;
    private QuadSprite batch;

    public TextDrawer()
    {
        this.batch = new QuadSprite();
    }

    //
    // Sets the text layout.
    //
    @Override
    protected final void onLayoutSet(final TextWrapper wrapper)
    {
        this.layout = (TextLayout)wrapper;
        super.onLayoutSet(wrapper);
    }

    //
    // Returns the text layout width.
    //
    @Override
    public final int getWidth()
    {
        return this.width;
    }

    //
    // Returns the text layout height.
    //
    @Override
    public final int getHeight()
    {
        return this.height;
    }

    @Override
    public final void setColor(final int color)
    {
        this.batch.setColor(color);
    }

    @Override
    public final void translate(final int x, final int y, final int anchor)
    {
        // A width of 0 means nothing was laid out, so no quad exists to move.
        if (this.width > 0) {
            this.batch.translate(x, y, anchor);
        }
    }

    @Override
    public final void transform(final int x, final int y, final int anchor, final FixedTransform transform)
    {
        if (this.width > 0) {
            this.batch.transform(x, y, anchor, transform);
        }
    }

    @Override
    public final void applyMatrix(FixedTransform mat)
    {
        if (this.width > 0) {
            this.batch.applyMatrix(mat);
        }
    }

    // Sets a character sequence for the text layout engine.
    //
    // [PARAM]  chars    char[] The sequence of characters to layout.
    //          start    int Unused; layout always begins at index 0.
    //          count    int The number of characters to process.
    //          brkMode  int Breaking and alignment flags.
    //
    // [RETURN] TextWriter Returns the instance, for fluent
    //                     method calls.
    @Override
    public final TextWriter layoutChars(final char[] chars, final int start, final int count, final int brkMode)
    {
        // Cleared first so empty text leaves width 0 and the quad calls above are skipped.
        this.width = 0;
        this.height = 0;
        this.batch.dispose();

        if (count != 0) {
            // drawLayout sets width and height through setBitmap only when a line has width.
            layout.drawLayout(this, chars, 0, count, brkMode);
        }
        return this;
    }

    /**
     * Called by TextLabel after the texture upload; width and height are the text size.
     */
    public final void setBitmap(final Texture tex, final int width, final int height)
    {
        this.width = width;
        this.height = height;

        this.batch.setRegion(0, 0, width, height, tex);
    }
}
