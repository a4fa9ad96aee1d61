/*
 * Renders laid-out text into an OpenGL texture using Android's Paint and Canvas. initPaint builds
 * the Paint on first use from the font settings TextLayout read, and derives the baseline, line
 * height and empty-line spacing. Every metric query and drawLayout call it first. drawLayout runs
 * layoutLines and draws each line's runs into a bitmap. It then uploads the bitmap into a new
 * texture and hands the texture and text size to the TextDrawer.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES11;
import android.opengl.GLUtils;

public final class TextLabel extends TextLayout
{
    private Paint paint;
    private int baseline, height, spacing;

    @Override
    public final int getLineHeight()
    {
        initPaint();
        return this.height;
    }

    /**
     * This is the amount layoutLines subtracts once from the total height.
     */
    @Override
    public final int getLastLineTrim()
    {
        initPaint();
        return this.extraLeading;
    }

    @Override
    public final int getLeading()
    {
        initPaint();
        return this.spacing;
    }

    private void initPaint()
    {
        if (this.paint == null) {
            int style = 0;
            Typeface base = Typeface.SANS_SERIF;
            // Style 1 maps to Typeface.BOLD and 2 to Typeface.ITALIC; any other value stays
            // normal.
            switch (this.fontStyle) {
                case 1:
                    style = 1;
                    break;
                case 2:
                    style = 2;
                    break;
            }

            base = Typeface.create(base, style);

            final int flags = Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG;
            final Paint paint = new Paint(flags);
            paint.setTypeface(base);
            paint.setTextSize(this.fontSize);
            // -1 is opaque white, so text pixels carry full coverage in every channel.
            paint.setColor(-1);

            this.paint = paint;

            // ascent is negative, so the baseline is the ascent height rounded. Example: ascent
            // -11.6, descent 3.2, descentPercent 100, extraLeading 2 and spacingPercent 50 give
            // baseline 12, height ceil(17.3) = 18 and spacing 9.
            this.baseline = (int)Math.floor(0.5F - this.paint.ascent());
            this.height = (int)Math.ceil(-this.paint.ascent() + this.paint.descent() * this.descentPercent / 100.0F + 0.5F + this.extraLeading);
            this.spacing = this.height * this.spacingPercent / 100;
        }
    }

    //
    // Helper function to measure a sequence of characters.
    //
    @Override
    public final int measureChars(final char[] s, final int index, final int count)
    {
        initPaint();

        return (int)Math.ceil(this.paint.measureText(s, index, count));
    }

    @Override
    protected final void drawLayout(final TextDrawer dst, final char[] s, final int start, final int len, int align)
    {
        initPaint();
        layoutLines(dst, s, start, len);

        final int lineCount = this.lineCount;
        final int w = this.maxLineWidth;
        final int h = this.totalHeight;

        // With zero width nothing is drawn, and the drawer keeps the zero size that layoutChars
        // set.
        if (w != 0) {

            int tw, th, bmpW, bmpH;

            // Without flag 1, the texture takes CacheUtils.nextPowerOfTwo sizes. The bitmap is the
            // text size plus one pixel, capped at the texture size.
            if (!GlState.isFlagSet(1)) {
                tw = CacheUtils.nextPowerOfTwo(w);
                th = CacheUtils.nextPowerOfTwo(h);

                bmpW = Math.min(w + 1, tw);
                bmpH = Math.min(h + 1, th);
            } else {
                bmpW = w;
                bmpH = h;

                tw = w;
                th = h;
            }

            final Bitmap bmp;
            bmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);

            // Canvas.drawText places text by its baseline, so the first line starts at the
            // baseline offset.
            int yPos = this.baseline;

            final Canvas canvas = new Canvas(bmp);

            int[] boxes = this.segmentBoxes;
            int[] runs = this.glyphRuns;

            int i = 0, j = 0;

            final Paint ps = this.paint;

            for (int line = 0; line < lineCount; line++) {
                // Skips each box's start and end; its width and run count follow.
                i++; i++;
                int segWidth = boxes[i++];
                int segRunCount = boxes[i++];

                // Empty lines only advance by spacing and draw nothing.
                if (segWidth == 0) {
                    yPos += this.spacing;
                } else {
                    int xPos = 0;
                    // Bit 0x02 right-aligns and 0x10 centres by halving the gap: with w 200 and a
                    // 120-wide line, x is 80 or 40.
                    if ((align & 0x12) != 0) {
                        xPos = w - segWidth;

                        if ((align & 0x10) != 0) {
                            xPos >>= 1;
                        }
                    }

                    for (int run = 0; run < segRunCount; run++) {
                        // Runs are read in the order layoutLines recorded them, four ints each, so
                        // j stays in step with the lines.
                        final int runIndex = runs[j++];
                        final int runEnd = runs[j++];
                        final int runWidth = runs[j++];
                        j++; // skip the run style

                        ps.setColor(-1);

                        canvas.drawText(s, runIndex, runEnd - runIndex, xPos, yPos, ps);
                        xPos += runWidth;
                    }
                    yPos += this.height;
                }
            }

            final Texture tex = GlState.createTexture(tw, th, 4);

            {
                tex.bind();
                // The bitmap is uploaded at offset 0,0 into a texture at least as large.
                GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, bmp);
                Texture.unbind();
            }

            // The drawer gets the text size rather than the texture size.
            dst.setBitmap(tex, w, h);
        }
    }
}
