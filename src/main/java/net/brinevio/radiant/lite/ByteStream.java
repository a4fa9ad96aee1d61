/*
 * Abstract named byte source: toBytes allocates exactly size() bytes and fills them through the
 * subclass's putAt, starting at index 0.
 */
package net.brinevio.radiant.lite;

public abstract class ByteStream {
	public abstract String getName();

	public abstract int size();
	public abstract void reset();

	public final byte[] toBytes() {
		byte[] bytes = new byte[size()];
		putAt(bytes, 0);
		return bytes;
	}

	public final void put(byte[] bytes) {
		putRange(bytes, 0, bytes.length);
	}

	public abstract void putAt(byte[] dst, int index);
	public abstract void putRange(byte[] bytes, int index, int length);
}
