/*
 * Growable char buffer for text formatting: chars holds the content and length marks the used
 * part. NumberUtils writes these package-private fields directly and TextWriter reads them. Every
 * append grows the buffer through ensureCapacity before writing. The numeric appends hand off to
 * NumberUtils and then left-pad what was just written. toUtf8 encodes the used part in two passes,
 * first counting and then filling.
 */
package mojo;

public final class StrBuilder extends Task
{
    char[]  chars;
    int     length;

    public StrBuilder()
    {
        this(16);
    }

    public StrBuilder(int capacity)
    {
        this.chars = new char[capacity];
    }

    public StrBuilder(String s)
    {
        this.length = s.length();
        // Leaves 16 spare chars after the copied text.
        this.chars = new char[this.length + 16];
        s.getChars(0, this.length , this.chars, 0);
    }

    @Override
    public final String toString()
    {
        return new String(this.chars, 0, this.length);
    }

    final void ensureCapacity(final int minCap)
    {
        if(minCap > this.chars.length) {
            final char[] old = this.chars;
            // Grows to at least double plus two, so repeated single appends rarely reallocate:
            // from 16 the next size is 34.
            final int len = Math.max(minCap, old.length * 2 + 2);
            this.chars = new char[len];
            Platform.copy(old, 0, this.chars, 0, this.length);
        }
    }

    /**
     * Growing exposes whatever the buffer already holds past the old length: zeros in a fresh
     * array, or earlier content.
     */
    public final void setLength(final int newLength)
    {
        ensureCapacity(newLength);
        this.length = newLength;
    }

    public final void clear()
    {
        this.length = 0;
    }

    public final int length()
    {
        return this.length;
    }

    /**
     * Reads the buffer directly, so an index between length and capacity returns leftover content
     * without error.
     */
    public final char charAt(final int index)
    {
        return this.chars[index];
    }

    public final StrBuilder append(final char ch)
    {
        ensureCapacity(this.length + 1);
        this.chars[this.length++] = ch;
        return this;
    }

    public final StrBuilder appendObject(final Object obj)
    {
        final String str = Platform.stringOf(obj);
        return appendRange(str, 0, str.length());
    }

    public final StrBuilder appendRange(final String str, final int start, final int end)
    {
        final int len = end - start;
        ensureCapacity(this.length + len);
        str.getChars(start, end, this.chars, this.length);
        this.length += len;
        return this;
    }

    public final StrBuilder appendChars(final char[] chars, final int start, final int len)
    {
        ensureCapacity(this.length + len);
        final char[] dst = this.chars;
        Platform.copy(chars, start, dst, this.length, len);
        this.length += len;
        return this;
    }

    public final StrBuilder appendBoolean(final boolean value)
    {
        appendObject(value ? "true" : "false");
        return this;
    }

    public final StrBuilder appendUnchecked(final char ch)
    {
        ensureCapacity(this.length + 1);
        this.chars[this.length++] = ch;
        return this;
    }

    /**
     * Writes value in lowercase hex, left-padded with '0' to at least 4 digits: 0xAB gives "00ab".
     */
    public final StrBuilder appendHex(final int value, final char pad, final int minLength)
    {
        int newLength = this.length;
        NumberUtils.appendHex(this, value, 4);
        final int len = this.length - newLength;
        appendRepeated(len, '0', 4);
        return this;
    }

    /**
     * Writes value in decimal, left-padded with '-' to at least 7 chars: 42 gives "-----42".
     */
    public final StrBuilder appendDecimal(final int value, final char ch, final int minLength)
    {
        final int lenRemaining = this.length;
        NumberUtils.appendInt(this, value);
        final int digits = this.length - lenRemaining;
        appendRepeated(digits, '-', 7);
        return this;
    }

    private void appendRepeated(final int digits, final char ch, final int minLength)
    {
        final int padding = minLength - digits;
        if(padding > 0) {
            ensureCapacity(this.length + padding);
            final char[] buffer = this.chars;
            // Shifts the last digits chars right by padding and fills the gap with ch. For "x42"
            // with padding 5, "42" moves from 1..2 to 6..7 and positions 1..5 become ch.
            int index = this.length - digits;
            Platform.copy(buffer, index, buffer, index + padding, digits);
            this.length += padding;
            for(int remaining = padding; remaining-- > 0;) {
                buffer[index++] = ch;
            }
        }
    }

    public final byte[] toUtf8()
    {
        return encodeUtf8(this.chars, 0, this.length);
    }

    public static byte[] encodeUtf8(final char[] chars, final int start, final int count)
    {
        final int arrayEnd = start + count;
        int byteCount = 0;

        // The first pass sizes the output: 1 byte for chars 1 to 0x7F, 3 for chars above 0x7FF,
        // and 2 otherwise. Char 0 falls into the 2-byte case, so no zero byte is written.
        for(int i = start; i < arrayEnd; i++) {
            final char c = chars[i];
            if(c > 0 && c <= 0x007f) {
                byteCount++;
            }
            else if(c != 0 && (c < 0x0080 || c > 0x07ff)) {
                byteCount += 3;
            }
            else byteCount += 2;
        }

        final byte[] buffer = new byte[byteCount];

        byteCount = 0;
        // byteCount is the write position: multi-byte branches advance it inside, and the loop
        // increment covers the final byte. 'é' (0xE9) becomes 0xC3 0xA9.
        for(int i = start; i < arrayEnd; i++, byteCount++) {
            final char c = chars[i];
            if(c > 0 && c <= 0x007f) {
                buffer[byteCount] = (byte)c;
            }
            else if(c != 0 && (c < 0x0080 || c > 0x07ff)) {
                buffer[byteCount++] = (byte)(0xe0 | (c >> 12) & 0x0f);
                buffer[byteCount++] = (byte)(0x80 | (c >> 6) & 0x3f);
                buffer[byteCount] = (byte)(0x80 | c & 0x3f);
            }
            else {
                buffer[byteCount++] = (byte)(0xc0 | (c >> 6) & 0x1f);
                buffer[byteCount] = (byte)(0x80 | c & 0x3f);
            }
        }
        return buffer;
    }
}
