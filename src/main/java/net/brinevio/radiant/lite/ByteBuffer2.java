/*
 * Abstract byte container: subclasses supply size, reads and ranged writes, and the final helpers
 * build on them to write a whole array or copy the full contents out.
 */
package net.brinevio.radiant.lite;

public abstract class ByteBuffer2 {
	
	public abstract int size();

	public abstract boolean tryRead(byte[] buf);

	public abstract void readInto(byte[] buf, int offset);

	public abstract void writeRange(byte[] buf, int offset, int length);

	public final void writeAll(byte[] bs) {
		writeRange(bs, 0, bs.length);
	}

	/**
	 * Sizes the array from size() and fills it from offset 0, so an empty buffer gives a
	 * zero-length array.
	 */
	public final byte[] toByteArray() {
		byte[] bs = new byte[size()];
		readInto(bs, 0);
		return bs;
	}
}
