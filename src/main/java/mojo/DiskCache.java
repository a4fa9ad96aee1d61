/*
 * Keeps successful HTTP responses as files in the platform cache directory so a later request for
 * the same URL can be answered without the network. store writes an entry only when the reply
 * carries a positive max-age, and load reads it back into a response while it is still fresh. Each
 * entry's expiry time is kept as the file's modification time, so freshness needs no extra data
 * and an expired file is deleted on its next lookup.
 */
package mojo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.brinevio.radiant.lite.HttpRequest;
import net.brinevio.radiant.lite.HttpResponse;
import net.brinevio.radiant.lite.TextUtil;

final class DiskCache {
	private File directory;

	public DiskCache() {
		directory = Platform.activity.getCacheDir();
	}

	public final boolean store(HttpURLConnection con, HttpRequest request, HttpResponse response) {
		if (directory == null) return false;

		// Only requests for which getMethod returns 0 are cached or looked up.
		if (request.getMethod() != 0) return false;
		if (response.getStatusCode() != 200) return false;

		String header = "Cache-Control";
		String value = con.getHeaderField(header);
		String field = "max-age=";

		int pos, start, end;
		int maxAge;

		if (value == null) {
			maxAge = -1;
		}
		else {
			// Only the digits right after max-age= are taken: for "public, max-age=600, x" the
			// loop stops at the comma and maxAge is 600, while "max-age=abc" leaves an empty
			// string that fails to parse and gives -1.
			pos = value.indexOf(field);
			if (pos != -1) {
				start = pos + field.length();
				int i = start, l = value.length();
				for (; i < l; i ++) {
					if (!Character.isDigit(value.charAt(i))) {
						break;
					}
				}

				end = i;
				maxAge = parseIntOrDefault(value.substring(start, end), -1);
				if (maxAge < 0) maxAge = -1;
			}
			else {
				maxAge = -1;
			}
		}

		// A missing header, a missing max-age or a value of zero all end here, so such responses
		// are not cached.
		if (maxAge <= 0) return false;

		File f = fileFor(request.getUrl());
		if (f == null) return false;

		File dir = f.getParentFile();
		if (dir == null) return false;

		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}

		return writeEntry(f, response, maxAge);
	}

	private static boolean writeEntry(File f, HttpResponse response, int maxAge) {
		if (f.exists() && !f.delete()) return false;

		// the expiry time is kept as the file's modification time
		long maxAgeMillis = System.currentTimeMillis() + maxAge * 1000L;

		// The entry is written to a sibling .tmp file and renamed to its real name only once
		// complete, so load cannot pick up a half-written entry.
		File tmp = new File(f.getAbsolutePath() + ".tmp");
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(tmp);
			DataOutputStream data = new DataOutputStream(out);

			byte[] body = response.getBody();
			String mimeType = response.getContentType();
			String encoding = response.getEncoding();

			// Entry layout, read back in the same order by readEntry: content type and encoding as
			// modified-UTF strings, a null encoding stored as empty, then the body length as an
			// int and the body bytes. A null content type makes writeUTF throw, which is caught
			// and stores nothing.
			data.writeUTF(mimeType);
			data.writeUTF(encoding == null ? "" : encoding);

			if (body == null) {
				data.writeInt(0);
			}
			else {
				data.writeInt(body.length);
				data.write(body);
			}

			out.close();

			if (!tmp.renameTo(f)) return false;
			if (!f.setLastModified(maxAgeMillis)) return false;

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {
				}
			}
		}

		return false;
	}

	/**
	 * An entry whose modification time, the expiry set by writeEntry, is already past is deleted
	 * and false is returned, so the caller goes to the network.
	 */
	public final boolean load(HttpRequest request, HttpResponse response) {
		if (directory == null) return false;

		if (request.getMethod() != 0) return false;

		File f = fileFor(request.getUrl());
		if (f == null || !f.isFile() || !f.canRead()) return false;

		long now = System.currentTimeMillis();
		if (now > f.lastModified()) {
			f.delete();
		}
		else {
			return readEntry(f, response);
		}

		return false;
	}

	/**
	 * The response is changed only after every field has been read, so a truncated entry returns
	 * false without touching it. A stored length of zero gives a null body, and an encoding saved
	 * as empty comes back as an empty string.
	 */
	private static boolean readEntry(File f, HttpResponse response) {
		FileInputStream in = null;

		try {
			byte[] body = null;

			in = new FileInputStream(f);
			DataInputStream data = new DataInputStream(in);

			String contentType = data.readUTF();
			String charset = data.readUTF();
			int length = data.readInt();

			if (length > 0) {
				body = new byte[length];
				readFully(in, body, length);
			}

			response.setStatusCode(200);
			response.setContentType(contentType);
			response.setEncoding(charset);
			response.setBody(body);

			try {
				in.close();
			}
			catch (Exception e) {
			}

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {
				}
			}
		}

		return false;
	}

	/**
	 * Keeps reading until exactly length bytes arrive and throws EOFException if the stream ends
	 * first.
	 */
	private static void readFully(InputStream in, byte[] data, int length) throws IOException {
		int offset = 0;

		while (length > 0) {
			int l = in.read(data, offset, length);
			if (l == -1) throw new EOFException();

			length -= l;
			offset += l;
		}
	}

	private static int parseIntOrDefault(String value, int def) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {}
		return def;
	}

	/**
	 * The URL's UTF-8 bytes are hashed and hex-encoded; the first two hex characters name a
	 * subdirectory and the rest the file, spreading entries over many directories.
	 */
	private File fileFor(String url) {
		char[] in = url.toCharArray();
		byte[] bytes = StrBuilder.encodeUtf8(in, 0, in.length);

		byte[] digest = Platform.md5(bytes, 0, bytes.length);
		String name = TextUtil.toHex(digest);

		String a = name.substring(0, 2);
		String b = name.substring(2);

		return new File(directory, a + File.separator + b);
	}
}
