/*
 * Reads big-endian primitives, length-prefixed strings and arrays from a byte array, advancing one
 * shared cursor, position, on every read. Strings and arrays carry an unsigned 16-bit count before
 * their data; readString decodes modified UTF-8 while readAscii maps each byte to one char. A
 * separate bit stream, loaded by resetBits or readObjects, feeds readBit and readBits from packed
 * int words. readObjects creates all objects first and then lets each one read itself, and
 * readObject resolves references to any of them by index.
 */
package mojo;

public final class DataReader extends Task {
    /**
     * Index of the next byte to read; each read advances it by the number of bytes it consumed.
     */
    private int position;
    protected int limit;
    private int bitPosition;
    protected byte[] buffer;
    /**
     * Set only while the read loop of readObjects runs, so readObject works only from inside an
     * object's read.
     */
    private ObjectTable[] objectTable;
    /**
     * Packed flag bits, with bit i stored in word i >> 5 at bit i & 31.
     */
    private int[] bitWords;

    /**
     * Reading starts at index 0 of bytes, and limit is set to length.
     */
    protected DataReader(byte[] bytes, int offset, int length) {
        buffer = bytes;
        position = 0;
        limit = length;
    }

    /**
     * Drops the buffer; any later read throws NullPointerException.
     */
    public final void release() {
        buffer = null;
    }

    public final int remaining() {
        return limit - position;
    }

    /**
     * A negative count moves the cursor back.
     */
    public final void skip(int count) {
        position += count;
    }

    public final boolean readBoolean() { return readByte() != 0; }

    public final int readByte() {
        return buffer[position++];
    }

    public final int readUnsignedByte() {
        return buffer[position++] & 0xFF;
    }

    public final int readShort() {
        int pos = position;
        position += 2;
        byte[] b = buffer;

        // The high byte is not masked, so its sign carries into the result: bytes 0xFF 0xFE give
        // -2, and results range from -32768 to 32767.
        return (b[pos]) << 8 | (b[pos + 1] & 0xFF);
    }

    private int readUnsignedShort() {
        int i = position;
        position += 2;
        byte[] bytes = buffer;

        // Both bytes are masked, giving 0..65535; bytes 0xFF 0xFE give 65534. Every length prefix
        // is read this way.
        return (bytes[i]&0xFF) << 8 | (bytes[i + 1]&0xFF);
    }

    public final int readInt() {
        int pos = position;
        position += 4;
        byte[] b = buffer;

        // Big-endian: bytes 0x00 0x00 0x01 0x02 give 258, and the unmasked top byte supplies the
        // sign.
        return b[pos + 0] << 0x18 | (b[pos + 1] & 0xFF) << 0x10
                | (b[pos + 2] & 0xFF) << 8 | b[pos + 3] & 0xFF;
    }

    public final String readString() {
        // The prefix counts encoded bytes, not chars.
        int length = readUnsignedShort();
        String str;

        if (length == 0)
            str = "";
        else {
            int pos = position;
            byte[] bytes = buffer;
            // The cursor moves past the whole encoded length up front, so decoding below cannot
            // leave it in the middle of the string.
            position += length;

            int charCount = 0;
            int end = pos + length;
            // Each char takes at least one byte, so length is an upper bound; charCount tracks how
            // many chars were actually produced.
            char[] chars = new char[length];

            // modified UTF-8: one, two or three bytes per char; other lead bytes are skipped
            while (pos < end) {
                int b = bytes[pos++] & 0xFF;

                switch (b >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        chars[charCount++] = (char)b;
                        //noinspection UnnecessaryContinue
                        continue;
                    case 12:
                    case 13:
                        // Two-byte form: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                        chars[charCount++] = (char)((b & 0x1F) << 6 | (bytes[pos++] & 0x3F));
                        //noinspection UnnecessaryContinue
                        continue;
                    case 14: {
                        byte b2 = bytes[pos++];
                        byte b3 = bytes[pos++];
                        // The three-byte form keeps 4 bits of the lead byte and 6 bits of each
                        // continuation byte, 16 bits in all.
                        chars[charCount++] = (char)((b & 0xF) << 12 | (b2 & 0x3F) << 6 | (b3 & 0x3F) << 0);
                        //noinspection UnnecessaryContinue
                        continue;
                    }
                    default:
                        break;
                }
            }

            str = Platform.newString(chars, 0, charCount);
        }

        return str;
    }

    public final String readAscii() {
        int length = readUnsignedShort();
        String result;

        if (length == 0) {
            result = "";
        } else {
            int i = position;
            byte[] bytes = buffer;
            position += length;
            
            char[] chars = new char[length];
            for (int k = 0; k < chars.length; ++k) {
                // Masking with 0xFF maps byte values 128..255 to chars 128..255 instead of to
                // negative values.
                chars[k] = (char) ((bytes[i + k]) & 0xFF);
            }

            result = Platform.newString(chars, 0, chars.length);
        }

        return result;
    }

    /**
     * Fills shorts[offset .. offset + length - 1] from length big-endian values and advances the
     * cursor by 2 * length bytes.
     */
    public final void readShorts(short[] shorts, int offset, int length) {
        int pos = position;
        byte[] b = buffer;
        position += (length * 2);

        for (int i = 0; i < length; i++) {
            shorts[offset + i] = (short) ((b[pos + i * 2]) << 8 | (b[pos + i * 2 + 1] & 0xFF));
        }
    }

    public final short[] readShortArray() {
        int length = readUnsignedShort();
        short[] shorts;

        if (length == 0)
            shorts = EMPTY_SHORTS;
        else {
            int pos = position;
            byte[] b = buffer;
            position += (length * 2);

            shorts = new short[length];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = (short) ((b[pos + i * 2]) << 8 | (b[pos + i * 2 + 1] & 0xFF));
            }
        }

        return shorts;
    }

    public final int[] readIntArray() {
        int length = readUnsignedShort();
        int[] ints;

        if (length == 0)
            ints = EMPTY_INTS;
        else {
            int pos = position;
            byte[] b = buffer;
            position += length * 4;

            ints = new int[length];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = (b[pos + i * 4 + 0] << 0x18 | (b[pos + i * 4 + 1] & 0xFF) << 0x10
                        | (b[pos + i * 4 + 2] & 0xFF) << 8 | b[pos + i * 4 + 3] & 0xFF);
            }
        }

        return ints;
    }

    public final String[] readStringArray() {
        int arrayLength = readUnsignedShort();
        String[] strings;

        if (arrayLength == 0)
            strings = EMPTY_STRINGS;
        else {
            strings = new String[arrayLength];
            for (int i = 0; i < arrayLength; ++i)
                strings[i] = readString();
        }

        return strings;
    }

    public final String[] readAsciiArray() {
        int arrayLength = readUnsignedShort();
        String[] strings;

        if (arrayLength == 0)
            strings = EMPTY_STRINGS;
        else {
            strings = new String[arrayLength];
            for (int i = 0; i < arrayLength; ++i)
                strings[i] = readAscii();
        }

        return strings;
    }

    /**
     * Reads a count, then one signed short per object, which is passed to
     * GameView.instance.createScreen, then the bit words, and only then calls read on each object
     * in order. Because every object exists before any read runs, readObject inside a read can
     * refer to later entries as well as earlier ones.
     */
    public final ObjectTable[] readObjects(Sprite2 sprite2) {
        int length = readUnsignedShort();
        ObjectTable[] objects = new ObjectTable[length];
        for (int i = 0; i < length; ++i) {
            int index = readShort();
            objects[i] = GameView.instance.createScreen(index);
        }

        bitPosition = 0;
        bitWords = readIntArray();
        objectTable = objects;

        for (int i = 0; i < length; ++i)
            objects[i].read(this);

        // Clearing both fields ends the window; a later readObject throws NullPointerException.
        objectTable = null;
        bitWords = null;

        return objects;
    }

    public final ObjectTable readObject() {
        // Reads a signed short and uses it as an index into the table that readObjects is filling.
        return objectTable[readShort()];
    }

    /**
     * Starts a new bit stream at bit 0 from an int array read at the cursor.
     */
    public final void resetBits() {
        bitPosition = 0;
        bitWords = readIntArray();
    }

    public final boolean readBit() {
        int i = bitPosition++;

        // Bits are read least significant first: bit 37 is bit 5 of word 1.
        return ((bitWords[i >> 5] >> (i & 0x1F)) & 1) != 0;
    }

    /**
     * Consumes five bits starting at bitPosition and returns them as a value from 0 to 31.
     */
    public final int readBits(int length) {
        int i = bitPosition;
        bitPosition += 5;

        int start = i & 0x1F;
        int index = i >> 5;
        int result = (bitWords[index] >>> start) & 0x1F;

        int remaining = 32 - start;
        // When fewer than five bits are left in the word, the rest come from the low bits of the
        // next word: at bit 30, two bits come from word 0 and three from word 1, shifted left by
        // 2.
        if (remaining < 5)
            result |= (bitWords[index + 1] & ((1 << (5 - remaining)) - 1)) << remaining;

        return result;
    }

    private final static short[] EMPTY_SHORTS = new short[0];
    private final static int[] EMPTY_INTS = new int[0];
    private final static String[] EMPTY_STRINGS = new String[0];
}
