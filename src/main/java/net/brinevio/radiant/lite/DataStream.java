/*
 * Reads and writes big-endian values at a cursor inside a byte array. Any read or write that would
 * pass limit throws RuntimeException instead. Strings use a 2-byte byte-count prefix followed by a
 * modified UTF-8 form, in which NUL takes two bytes and no char takes more than three. Int arrays
 * use a short count followed by the ints. A buffer must come from the sized constructor or from
 * setBuffer before any I/O, because the no-argument constructor leaves it null.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;

public final class DataStream
{
    /**
     * Returned for every zero-length array read, so all callers share this one instance.
     */
    private static final int[] EMPTY = new int[ 0 ];
	private int position;
	private byte[] buffer;
	private int limit;

	public DataStream()
	{
	}

	public DataStream(int capacity)
	{
		buffer = new byte[ capacity ];
		limit = capacity;
	}

	public final void setBuffer(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		position = offset;
		// limit is an absolute index: offset 10 with length 5 gives position 10 and limit 15.
		limit = length + offset;
	}

	public final byte[] getBuffer()
	{
		return buffer;
	}

	public final int getPosition()
	{
		return position;
	}

	public final void setPosition(int position)
	{
		this.position = position;
	}

	public final void reset()
	{
		position = 0;
		// Drops any narrower limit set by setBuffer and exposes the whole array again.
		limit = buffer.length;
	}

	public final void skip(int count)
	{
		if (position + count > limit) {
			throw new RuntimeException();
		}
		position += count;
	}

	public final int readByte()
	{
		if (position + 1 > limit) {
			throw new RuntimeException();
		}

		// Sign-extended, so 0xFF reads as -1 here but as 255 from readUnsignedByte.
		return buffer[ position++ ];
	}

	public final int readUnsignedByte()
	{
		if (position + 1 > limit) {
			throw new RuntimeException();
		}

		return buffer[ position++ ] & 255;
	}

	public final int readShort()
	{
		if (position + 2 > limit) {
			throw new RuntimeException();
		}

		int offset = position;
		position += 2;
		byte[] buffer = this.buffer;
		// The high byte is not masked, so the result is signed: 0xFF 0xFE gives -2.
		return (buffer[ offset + 0 ] << 8) | (buffer[ offset + 1 ] & 255);
	}

	public final int readInt()
	{
		if (position + 4 > limit) {
			throw new RuntimeException();
		}

		int offset = position;
		position += 4;
		byte[] buffer = this.buffer;
		return (buffer[ offset + 0 ] << 24) |
			((buffer[ offset + 1 ] & 255) << 16) |
			((buffer[ offset + 2 ] & 255) << 8) |
			((buffer[ offset + 3 ] & 255) << 0);
	}

	public final long readLong()
	{
		if (position + 8 > limit) {
			throw new RuntimeException();
		}

		int offset = position;
		position += 8;
		byte[] buffer = this.buffer;
		return ((long) (buffer[offset + 0 ] & 255) << 56) |
			((long) (buffer[offset + 1 ] & 255) << 48) |
			((long) (buffer[offset + 2 ] & 255) << 40) |
			((long) (buffer[offset + 3 ] & 255) << 32) |
			((long) (buffer[offset + 4 ] & 255) << 24) |
			((long) (buffer[offset + 5 ] & 255) << 16) |
			((long) (buffer[offset + 6 ] & 255) << 8) |
			((long) (buffer[offset + 7 ] & 255) << 0);
	}

	public final String readUTF()
	{
		if (position + 2 > limit) {
			throw new RuntimeException();
		}

		int offset = position;
		position += 2;
		byte[] buffer = this.buffer;
		// The prefix counts encoded bytes, not chars. The cursor has already moved past it, so a
		// decoding failure leaves position just after the prefix.
		int length = ((buffer[offset] & 255) << 8) | (buffer[offset + 1] & 255);

		String result;
		if (length == 0) {
			result = "";
		}
		else {
			byte buf[] = this.buffer;
			int index = this.position;
			int end = index + length;
			if (end > limit) {
				throw new RuntimeException();
			}
			// A first pass sizes the char array from each lead byte's high nibble: 12 or 13 means
			// two bytes and 14 means three. Validation happens only in the second pass.
			int count = 0;
			int i = index;
			while (i < end) {
				count += 1;
				int charCode = (buf[i++] & 255) >> 4;
				switch (charCode) {
				case 12:
				case 13:
					i++;
					break;
				case 14:
					i += 2;
					break;
				}
			}

			char[] chars = new char[count];
			int j = 0;
			while (index < end) {
				int c = buf[index++] & 255;
				switch (c >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					chars[j++] = (char) c;
					break;
				case 12:
				case 13:
					if (index + 1 > end) {
						throw new RuntimeException();
					}
					int c2 = buf[index++];
					// Each continuation byte must have the form 10xxxxxx.
					if ((c2 & 192) != 128) {
						throw new RuntimeException();
					}
					// Example: 0xC3 0xA9 gives (3 << 6) | 41 = 233, which is 'é'.
					chars[j++] = (char) (((c & 31) << 6) | (c2 & 63));
					break;
				case 14:
					if (index + 2 > end) {
						throw new RuntimeException();
					}
					c2 = buf[index++];
					int c3 = buf[index++];
					if (((c2 & 192) != 128) || ((c3 & 192) != 128)) {
						throw new RuntimeException();
					}
					chars[j++] = (char) (((c & 15) << 12) |
					                     ((c2 & 63) << 6) |
					                     ((c3 & 63) << 0));
					break;
				// Lead bytes with high nibble 8 to 11, or 15, are rejected.
				default:
					throw new RuntimeException();
				}
			}
			// position is committed only after every byte up to end has decoded.
			this.position = index;
			result = Platform.newString(chars, 0, chars.length);
		}

		return result;
	}

	public final void transferFrom(DataStream in, int byteCount)
	{
		// Checks byteCount against the other stream's limit and its array bounds, and against this
		// stream's limit, before copying. Both cursors then advance by byteCount.
		in.checkLimit(byteCount);

		byte[] dataIn = in.buffer;

		int inOffset = in.position;

		checkRange(inOffset, byteCount, dataIn.length);

		checkLimit(byteCount);
		Platform.copy(this.buffer, this.position, dataIn, inOffset, byteCount);
		this.position += byteCount;
		in.position += byteCount;
	}

	public final void readInts(int[] dst, int dstOffset, int count)
	{
		for (int i = 0; i < count; i++) {
			dst[dstOffset] = readInt();
			dstOffset++;
		}
	}

	public final int[] readIntArray()
	{
		// The count comes from a signed short.
		int count = readShort();
		int[] result;
		if (count == 0) {
			result = EMPTY;
		}
		else {
			result = new int[count];
			for (int i = 0; i < count; i++) {
				result[i] = readInt();
			}
		}
		return result;
	}

	public final void writeByte(int value)
	{
		if (position >= limit) {
			throw new RuntimeException();
		}

		buffer[position++] = (byte) value;
	}

	public final void writeShort(int value)
	{
		if (position + 2 > limit) {
			throw new RuntimeException();
		}

		int offset = position;
		position += 2;
		byte[] buffer = this.buffer;
		// Only the low 16 bits are written, high byte first.
		buffer[offset + 0] = (byte) ((value >> 8) & 255);
		buffer[offset + 1] = (byte) ((value >> 0) & 255);
	}

	public final void writeInt(int value)
	{
		if (position + 4 > limit) {
			throw new RuntimeException();
		}

		int offset = position;
		position += 4;
		byte[] buffer = this.buffer;
		buffer[offset + 0] = (byte) ((value >> 24) & 255);
		buffer[offset + 1] = (byte) ((value >> 16) & 255);
		buffer[offset + 2] = (byte) ((value >> 8) & 255);
		buffer[offset + 3] = (byte) ((value >> 0) & 255);
	}

	public final void writeLong(long value)
	{
		if (position + 8 > limit) {
			throw new RuntimeException();
		}

		int offset = position;
		position += 8;
		byte[] buffer = this.buffer;
		buffer[offset + 0] = (byte) ((value >> 56) & 255);
		buffer[offset + 1] = (byte) ((value >> 48) & 255);
		buffer[offset + 2] = (byte) ((value >> 40) & 255);
		buffer[offset + 3] = (byte) ((value >> 32) & 255);
		buffer[offset + 4] = (byte) ((value >> 24) & 255);
		buffer[offset + 5] = (byte) ((value >> 16) & 255);
		buffer[offset + 6] = (byte) ((value >> 8) & 255);
		buffer[offset + 7] = (byte) ((value >> 0) & 255);
	}

	public final void writeUTF(String string)
	{
		if (string == null) {
			// A null string is written the same way as an empty one, so readUTF returns "" for it.
			writeShort(0);
		}
		else {
			int utflen = 0;
			int length = string.length();
			for (int i = 0; i < length; i++) {
				int charCode = string.charAt(i);
				if ((charCode > 0x00) && (charCode <= 0x7F)) {
					utflen++;
				} else if ((charCode == 0x00) || (charCode >= 0x80 && charCode <= 0x7FF)) {
					utflen += 2;
				} else {
					utflen += 3;
				}

				// The 16-bit prefix caps the encoding at 65535 bytes. The check sits inside the
				// loop so it fails as soon as that cap is passed.
				if (utflen > 0xFFFF) {
					throw new RuntimeException();
				}
			}

			// The whole string is checked up front, so on overflow nothing is written and position
			// does not move.
			if (position + 2 + utflen > limit) {
				throw new RuntimeException();
			}

			writeShort(utflen);

			int pos = position;
			byte[] bytes = buffer;
			for (int i = 0; i < length; i++) {
				int charCode = string.charAt(i);
				if ((charCode > 0x00) && (charCode <= 0x7F)) {
					bytes[pos++] = (byte) charCode;
				} else if ((charCode == 0x00) || (charCode >= 0x80 && charCode <= 0x7FF)) {
					// Example: 'é' (0xE9) becomes 0xC3 0xA9.
					bytes[pos++] = (byte) (0xC0 | ((charCode >> 6) & 0x1F));
					bytes[pos++] = (byte) (0x80 | ((charCode >> 0) & 0x3F));
				} else {
					bytes[pos++] = (byte) (0xE0 | ((charCode >> 12) & 0x0F));
					bytes[pos++] = (byte) (0x80 | ((charCode >> 6) & 0x3F));
					bytes[pos++] = (byte) (0x80 | ((charCode >> 0) & 0x3F));
				}
			}
			position = pos;
		}
	}

	public final void writeBytes(byte[] bytes, int offset, int length)
	{
		checkRange(offset, length, bytes.length);

		checkLimit(length);
		Platform.copy(bytes, offset, buffer, position, length);
		position += length;
	}

	public final void writeIntArray(int[] array)
	{
		writeShort(array.length);
		for (int i = 0; i < array.length; i++) {
			writeInt(array[i]);
		}
	}

	private void checkLimit(int byteCount)
	{
		if (position + byteCount > limit) {
			throw new RuntimeException();
		}
	}

	private static void checkRange(int start, int count, int length)
	{
		// OR-ing the terms gives a negative result if any term is negative. That catches a
		// negative start or count, int overflow of start + count, and an end past length: start 5,
		// count 10, length 12 gives -3 and throws.
		if ((start | count | ((start + count)) | (length - (start + count))) < 0) {
			throw new RuntimeException();
		}
	}
}
