/*
 * Frames save data with an 8-byte header: a magic short, the total length, and a CRC-32 of every
 * byte after the header. A format byte follows the header. Callers fill the stream that getWriter
 * returns and then call save. load checks the header and returns the same shared stream,
 * positioned after it.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.Platform;

/*
 * class covering generic save file operations
 */
public final class SaveFile {
	
	public int lastStatus;
	private DataStream stream = new DataStream(1024);
	private byte[] buffer = stream.getBuffer();
	
	public SaveFile(int windowCount) { }
	
	public final DataStream getWriter() {
		stream.setBuffer(buffer, 0, buffer.length);
		// The 8 header bytes are reserved here and filled in by save once the length is known.
		stream.skip(8);
		stream.writeByte(4);
		return stream;
	}
	
	public final void save(int fileOffset) {
		int dataLength = stream.getPosition();
		int crc = CacheUtils.crc32(buffer, 8, dataLength - 8);
		stream.reset();
		stream.writeShort(0xfaCE); // magic value
		stream.writeShort(dataLength); // file length w/ header
		stream.writeInt(crc);
		Platform.saveBytes(fileOffset, buffer, 0, buffer.length);
	}
	
	public final DataStream load(int fileOffset) {
		// lastStatus is -1 when nothing is stored and 0 for a rejected or version 2 slot.
		// Otherwise it holds the format byte.
		lastStatus = -1;
		byte[] data = Platform.readSavedBytes(fileOffset);
		if (data == null) return null;
		lastStatus = 0;
		// file 0 is also accepted with a plain version 2 header
		if (fileOffset == 0) {
			boolean useSettings = false;
			if (data.length >= 2) {
				stream.setBuffer(data, 0, data.length);
				useSettings = stream.readShort() == 2;
			}
			if (useSettings) return stream;
		}
		if (data.length < 8) return null;
		stream.setBuffer(data, 0, data.length);
		if ((stream.readShort() & 0xffff) != 0xfaCE) return null;
		int totalLength = stream.readShort() & 0xffff;
		if (data.length < totalLength) return null;
		// data length w/o header
		int dataLength = totalLength - 8;
		if (CacheUtils.crc32(data, 8, dataLength) != stream.readInt()) return null;
		lastStatus = stream.readByte() & 0xff;
		return stream;
	}
}
