/*
 * Reads font settings and splits text into lines and styled runs for a subclass that draws them.
 * read picks one font format from a list. layoutLines breaks text at newlines and measures it
 * through the subclass's measureChars and metric methods. It records one box per line in
 * segmentBoxes and one record per run in glyphRuns. drawLayout implementations read these arrays,
 * along with lineCount, maxLineWidth and totalHeight, after calling layoutLines.
 */
package mojo;

public abstract class TextLayout extends TextWrapper
{
    protected int fontSize;
    protected int fontStyle;
    protected int descentPercent;
    protected int extraLeading;
    protected int spacingPercent;
    protected int lineCount;
    protected int maxLineWidth;
    protected int totalHeight;
    private int runCount;
    /**
     * Four ints per line: start, end, width and run count. glyphRuns likewise holds start, end,
     * width and style for each run. Both arrays double when full.
     */
    protected int[] segmentBoxes = new int[16 * 4];
    protected int[] glyphRuns = new int[16 * 4];

    protected abstract void drawLayout(TextDrawer dst, char[] chars, int start, int len, int brkMode);

    @Override
    public final void read(final DataReader reader)
    {
        final String language = Platform.getLanguage();
        final int formatCount = reader.readShort();

        for (int i = 0; i < formatCount; i++) {
            // Attribute mask bits:
            // 0x1  = a language name follows
            // 0x2  = a font style byte follows
            // 0x4  = a descent value byte follows
            // 0x8  = an extraLeading byte follows
            // 0x10 = a spacing value byte follows
            // The font size byte is always present.

            final int attribs = reader.readBits(5);
            String lang = null;
            if ((attribs & 1) != 0) {
                lang = reader.readAscii();
            }
            // Every field is read even for formats that are not kept, so the reader stays aligned
            // for the next entry.
            final int fontSize = reader.readByte();
            int fontStyle = 0;

            if ((attribs & 2) != 0) {
                fontStyle = reader.readByte();
            }
            // Defaults when a bit is clear: descent 100 percent, no extra leading and spacing 100
            // percent; style defaults to 0.
            int descent = 100;
            if ((attribs & 4) != 0) {
                descent = reader.readByte();
            }
            int extraLeading = 0;
            if ((attribs & 8) != 0) {
                extraLeading = reader.readByte();
            }
            int spacing = 100;
            if ((attribs & 16) != 0) {
                spacing = reader.readUnsignedByte();
            }
            // Keeps the first format that has no language, matches the device language or is the
            // last one, but only while no positive font size is set. Once one is kept, later
            // formats are skipped.
            if (this.fontSize <= 0 &&
                (lang == null ||
                 Platform.equalsNullSafe(language, lang) || i + 1 == formatCount)) {
                this.fontSize = fontSize;
                this.fontStyle = fontStyle;
                this.descentPercent = descent;
                this.extraLeading = extraLeading;
                this.spacingPercent = spacing;
            }
        }

        // Lift the width limit for Korean and Russian.
        if ("ko".equals(language) || "ru".equals(language)) {
            this.maxWidth = Integer.MAX_VALUE; // max signed int
        }
    }

    @Override
    public final TextWriter createFont()
    {
        final TextDrawer writer = new TextDrawer();
        writer.onLayoutSet(this);
        return writer;
    }

    protected final void layoutLines(final TextDrawer writer, final char[] chars, int start, final int count)
    {
        final int height = getLineHeight();
        final int extra = getLastLineTrim();
        final int spacing = getLeading();

        int maxWidth = 0;
        int totalHeight = 0;

        // Both counters are reset, so each call overwrites the previous layout.
        this.lineCount = 0;
        this.runCount = 0;

        int style = 0;

        final int end = start + count;

        for (int i = start; i < end; i++) {
            final char ch = chars[i];
            if (ch != '\n') {
                continue;
            }

            int lineWidth = 0;
            // A non-empty line is measured and adds a full line height, and the style it returns
            // carries over to the next line.
            if (i > start) {
                final int info = layoutRun(false, chars, start, i, style);
                style = info >> 16 & 255;
                lineWidth = info & 0xFFFF;
                maxWidth = Math.max(maxWidth, lineWidth);
                totalHeight += height;
            } else {
                addBox(start, i, 0, 0);
                totalHeight += spacing;
            }
            start = i + 1;
        }

        // Text after the last newline forms the final line, and a trailing newline adds no empty
        // line. Example: "ab\n\ncd" gives three boxes and a height of height + spacing + height,
        // minus extra.
        if (end > start) {
            final int info = layoutRun(false, chars, start, end, style);
            maxWidth = Math.max(maxWidth, info & 0xFFFF);
            totalHeight += height;
        }
        totalHeight -= extra;

        this.maxLineWidth = maxWidth;
        this.totalHeight = totalHeight;
    }

    private int layoutRun(final boolean isFirst, final char[] chars, final int start, final int end, int style)
    {
        int width = 0;
        int runCount = 0;
        int pos = start;

        // When not first, the whole range is measured as one run, and the marker loop is skipped
        // because pos already equals end.
        if (!isFirst) {
            width = measureChars(chars, start, end - start);
            addRun(start, end, width, style);
            runCount++;
            pos = end;
        }

        // Otherwise the range is split at '\f' markers. The char after a marker, minus '0',
        // becomes the style of the following runs, so "a\f2b" gives run "a" with the incoming
        // style and run "b" with style 2.
        while (pos < end) {
            int i;
            for (i = pos; i < end; i++) {
                if ('\f' == chars[i]) {
                    break;
                }
            }

            if (i < end) {
                if (i > pos) {
                    int runWidth = measureChars(chars, pos, i - pos);
                    addRun(pos, i, runWidth, style);
                    runCount++;
                    width += runWidth;
                }
                style = chars[i + 1] - 48;
                pos = i + 2;
            } else {
                int runWidth = measureChars(chars, pos, end - pos);
                addRun(pos, end, runWidth, style);
                runCount++;
                width += runWidth;
                break;
            }
        }

        addBox(start, end, width, runCount);
        // Packs the width into the low 16 bits and the style above them. Callers unpack with &
        // 0xFFFF and >> 16 & 255, so widths must stay below 65536.
        return width | style << 16;
    }

    private void addBox(int start, int end, int width, int runCount)
    {
        // lineCount counts every box, empty lines included.
        int index = this.lineCount++ * 4;

        // Sizes stay multiples of four, so a single doubling always makes room for the next
        // record.
        if (index >= this.segmentBoxes.length) {
            final int[] buffer = new int[this.segmentBoxes.length * 2];
            Platform.copy(this.segmentBoxes, 0, buffer, 0, this.segmentBoxes.length);
            this.segmentBoxes = buffer;
        }

        this.segmentBoxes[index++] = start;
        this.segmentBoxes[index++] = end;
        this.segmentBoxes[index++] = width;
        this.segmentBoxes[index] = runCount;
    }

    private void addRun(int start, int end, int width, int style)
    {
        int index = this.runCount++ * 4;

        if (index >= this.glyphRuns.length) {
            final int[] buffer = new int[this.glyphRuns.length * 2];
            Platform.copy(this.glyphRuns, 0, buffer, 0, this.glyphRuns.length);
            this.glyphRuns = buffer;
        }

        this.glyphRuns[index++] = start;
        this.glyphRuns[index++] = end;
        this.glyphRuns[index++] = width;
        this.glyphRuns[index] = style;
    }
}
