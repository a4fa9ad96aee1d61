/*
 * Parses and formats integers without building intermediate strings. parseLongRadix reads signed
 * text in a given base or, for radix 0, takes the base from a prefix. appendInt, appendLong and
 * appendHex write digits straight into a StrBuilder. The decimal writers share power-of-ten tables
 * built once in the static initializer, and all writers use the lowercase DIGITS table.
 */
package mojo;

public final class NumberUtils
{
    public static final char[] DIGITS;
    private static int[] POWERS10;
    private static long[] LONG_POWERS10;

    static {
        DIGITS="0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

        final int[] table = new int[10];

        int value = 1;
        // Fills 10^0 through 10^9, the largest powers of ten an int holds; the long table likewise
        // runs from 10^0 through 10^18.
        for (int i = 0; i < 10; i++) {
            table[i] = value;
            value *= 10;
        }

        POWERS10 = table;

        final long[] longs = new long[19];

        long longValue = 1L;

        for (int i = 0; i < 19; i++) {
            longs[i] = longValue;
            longValue *= 10L;
        }

        LONG_POWERS10 = longs;
    }

    public static long parseLong(final String s)
    {
        return parseLongRadix(s, 10);
    }

    public static long parseLongRadix(final String token, final int radix)
    {
        long result = 0L;
        final int len = token.length();
        if (len == 0) {
            throw new NumberFormatException();
        }
        char ch = token.charAt(0);

        final boolean isNegative = ch == '-';

        int index = 0;

        if (ch == '-' || ch == '+') {
            if (len == 1) {
                throw new NumberFormatException();
            }
            ch = token.charAt(1);
            index = 1;
        }

        int base = radix;

        // Radix 0 chooses the base from what follows any sign: "0x" or "0X" is hex, another
        // leading 0 is octal ("010" gives 8), "#" is hex, and anything else is decimal. A lone "0"
        // returns 0 at once.
        if (radix == 0) {
            base = 10;
            if (ch == '0') {
                if (++index == len) {
                    return 0L;
                }

                // Clearing bit 0x20 folds 'x' onto 'X', so both cases match.
                if ((token.charAt(index) & -33) == 88) {
                    base = 16;
                    index++;
                }
                else {
                    base = 8;
                }
            }
            else if (ch == '#') {
                base = 16;
                index++;
            }
        }

        // A sign or prefix with no digits after it, such as "0x" or "#", is rejected.
        if (index >= len) {
            throw new NumberFormatException();
        }
        ch = token.charAt(index);

        long digit;
        while (true) {
            // Characters below '0' give a negative digit and fail the range check below, and so
            // does any letter at or above the base.
            if (ch <= '9') {
                digit = ch - '0';
            }
            else if (ch <= 'Z' && ch >= 'A') {
                digit = ch - 'A' + 10;
            }
            else if (ch <= 'z' && ch >= 'a') {
                digit = ch - 'a' + 10;
            }
            else {
                digit = -1L;
            }

            if (digit < 0L || digit >= base) {
                throw new NumberFormatException();
            }

            // Accumulates as a negative number so Long.MIN_VALUE fits; a result below
            // Long.MIN_VALUE / radix, or moving upward, means overflow.
            final long next = base * result - digit;
            if (result < Long.MIN_VALUE / base || next > result) {
                throw new NumberFormatException();
            }

            result = next;

            // Increment and break if at end of string
            if (++index >= len) {
                break;
            }
            ch = token.charAt(index);
        }

        // A magnitude of 2^63 can only be returned negated, so the unsigned or '+' form overflows.
        if (result == Long.MIN_VALUE && !isNegative) {
            throw new NumberFormatException();
        }

        // result holds minus the magnitude, so it is negated back for a positive number.
        return isNegative ? result : -result;
    }

    public static void appendInt(final StrBuilder dst, int value)
    {
        // The int minimum has no positive counterpart, so it is written from a literal before any
        // negation.
        if (value <= 0) {
            if (value == 0x80000000) {
                dst.appendObject("-2147483648");
                return;
            }
            else if (value == 0) {
                dst.appendUnchecked('0');
                return;
            }
            value = -value;
            dst.appendUnchecked('-');
        }
        int k;
        // Finds the digit count k as the first power of ten above value, at most 10: 345 stops at
        // k 3 because 345 < 1000.
        for (k = 1; k < 10; k++) {
            if (value >= POWERS10[k]) {
                continue;
            }
            break;
        }
        // Emits digits from the most significant one, subtracting each digit times its power: 345
        // gives 3, then 4, then 5.
        while (--k >= 0) {
            final int power = POWERS10[k];
            final int unit = value / power;
            value -= power * unit;
            dst.appendUnchecked(DIGITS[unit]);
        }
    }

    static void appendHex(final StrBuilder dst, int value, final int width)
    {
        // Uses 32 free chars past the current end of dst's own buffer as scratch, filled from the
        // back with the least significant nibble first.
        int capacity = 32;
        dst.ensureCapacity(dst.length + capacity);
        final char[] buffer = dst.chars;
        capacity = dst.length + capacity;
        int index = capacity;
        do {
            buffer[--index] = DIGITS[value & 0xF];
            // The unsigned shift ends the loop for negative values as well: -1 writes eight 'f'
            // digits.
            value >>>= 4;
        } while (value != 0);
        final int len = capacity - index;
        // Copies the collected digits down to the end of dst in reading order.
        dst.appendChars(buffer, index, len);
    }

    public static void appendLong(final StrBuilder dst, long value)
    {
        if (value <= 0L) {
            if (value == 0x8000000000000000L) {
                dst.appendObject("-9223372036854775808");
                return;
            }
            else if (value == 0L) {
                dst.appendUnchecked('0');
                return;
            }
            value = -value;
            dst.appendUnchecked('-');
        }

        int k;
        // Same digit-count search as appendInt; 19 is the most digits a positive long can have.
        for (k = 1; k < 19; k++) {
            if (value >= LONG_POWERS10[k]) {
                continue;
            }
            break;
        }
        while (--k >= 0) {
            final long power = LONG_POWERS10[k];
            final int unit = (int)(value / power);
            value -= power * unit;
            dst.appendUnchecked(DIGITS[unit]);
        }
    }
}
