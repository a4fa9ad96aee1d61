/*
 * Runs one HTTP request per task, answering from DiskCache when it can and otherwise fetching on a
 * new worker thread. start checks the cache on the calling thread and notifies listeners at once
 * on a hit; on a miss run fetches, sets state and posts an event chosen by the status code. fetch
 * is static and synchronized, so requests from all tasks go out one at a time, and it fills the
 * response and offers it to the cache.
 */
package mojo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

import net.brinevio.radiant.lite.HttpRequest;
import net.brinevio.radiant.lite.HttpResponse;
import net.brinevio.radiant.lite.HttpTransfer;
import net.brinevio.radiant.lite.ObjectArrayList;
import net.brinevio.radiant.lite.PostedEvent;

final class HttpTask extends HttpTransfer implements Runnable {
	/**
	 * Shared by all tasks and created by the first constructor, which also turns on redirect
	 * following for every HttpURLConnection.
	 */
	private static DiskCache responseCache;

	private int state;
	private Thread worker;

	public HttpTask(HttpRequest request, HttpResponse response) {
		super(request, response);

		if (responseCache == null) {
			responseCache = new DiskCache();
			HttpURLConnection.setFollowRedirects(true);
		}
	}

	@Override
	public final void start() {
		// Starting is allowed only from state 0, so a second start after a miss throws; a cache
		// hit leaves state at 0 and creates no worker.
		if (state != 0) throw new IllegalStateException();

		if (responseCache.load(request, response)) {
			notifyListeners(3, null);
			return;
		}

		state = 1;
		worker = new Thread(this);
		worker.start();
	}

	@Override
	public final void run() {
		try {
			fetch(request, response);
			worker = null;
		}
		catch (CancellationException e) {
			// Any other throwable is swallowed and falls through to the status check below.
			state = 3;
			PostedEvent.post(this, 2, null);
			return;
		}
		catch (Throwable e) {
		}

		state = 2;

		// Status 200 posts event 3, the same event start sends on a cache hit; any other code,
		// including the 400 left by a failed fetch, posts event 1.
		int code = response.getStatusCode();
		if (code == 200) {
			state = 2;
			PostedEvent.post(this, 3, null);
		}
		else {
			state = 2;
			PostedEvent.post(this, 1, null);
		}
	}

	private static synchronized void fetch(HttpRequest request, HttpResponse response) {
		HttpURLConnection conn = null;
		OutputStream out;
		InputStream in;

		// These defaults mean that a failure before the reply leaves status 400, with no body and
		// no content type; a later failure sets status 400 again below.
		response.setContentType(null);
		response.setBody((byte[])null);
		response.setStatusCode(400);

		try {
			URL url = new URL(request.getUrl());
			conn = (HttpURLConnection)url.openConnection();

			byte[] reqBody = request.getBody();

			conn.setDoInput(true);
			// The platform's own HTTP cache is off, leaving DiskCache as the only cache.
			conn.setUseCaches(false);
			conn.setRequestMethod(request.getMethodName());

			String userAgent = request.getUserAgent();
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}

			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);

			// Request headers must be set before connect, since HttpURLConnection rejects them
			// once connected.
			if (reqBody != null) {
				conn.setDoOutput(true);

				conn.setRequestProperty("Content-Type", request.getContentType());
				conn.setRequestProperty("Content-Length", Integer.toString(reqBody.length));
			}

			conn.connect();

			if (reqBody != null) {
				out = conn.getOutputStream();
				out.write(reqBody);
				out.close();
			}

			int code = conn.getResponseCode();
			response.setStatusCode(code);

			String contentType = conn.getContentType();
			String encoding = conn.getContentEncoding();

			// With no Content-Encoding, the charset comes from the content type: "text/html;
			// charset=utf-8" gives encoding "utf-8" and, cut at the semicolon, content type
			// "text/html".
			charset: if (encoding == null && contentType != null) {
				String name = "charset=";
				int start = contentType.indexOf(name), end;
				if (start == -1) break charset;
				encoding = contentType.substring(start + name.length());
				end = contentType.indexOf(";");
				contentType = contentType.substring(0, end != -1 ? end : start);
			}

			response.setContentType(contentType);
			response.setEncoding(encoding);

			// Non-200 replies are read from the error stream so their body is kept too; if it is
			// null the body stays null.
			if (code == 200) {
				in = conn.getInputStream();
			}
			else {
				in = conn.getErrorStream();
			}

			if (in != null) {
				byte[] body = readBody(in, conn.getContentLength());
				response.setBody(body);

				in.close();
			}

			// Called for every status; store itself keeps only 200 replies with a positive
			// max-age.
			responseCache.store(conn, request, response);
		}
		catch (Exception e) {
			response.setStatusCode(400);
		}
		finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * With a known length, reads at most that many bytes and returns what arrived if the stream
	 * ends early. Otherwise collects 4096-byte blocks until one comes back short: exactly 8192
	 * bytes need a third, empty block to stop.
	 */
	private static byte[] readBody(InputStream in, int contentLength) throws IOException {
		byte[] src, dst;
		int totalLength;

		if (contentLength >= 0) {
			// known length: read up to that many bytes, growing with the data received
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(contentLength, 4096));
			byte[] block = new byte[4096];
			int remaining = contentLength;

			while (remaining > 0) {
				int l = in.read(block, 0, Math.min(remaining, block.length));
				if (l == -1) break;

				buffer.write(block, 0, l);
				remaining -= l;
			}

			dst = buffer.toByteArray();
		}
		else {
			// unknown length: read 4 KB blocks until a short one
			ObjectArrayList dsts = new ObjectArrayList();

			totalLength = 0;

			int size, blockSize;
			do {
				blockSize = 4096;

				dst = new byte[blockSize];
				dsts.add(dst);

				size = readFully(in, dst, blockSize);
				totalLength += size;
			}
			while (size >= blockSize);

			dst = new byte[totalLength];
			totalLength = dst.length;

			for (int i = 0, l = dsts.size(); i < l; i ++) {
				src = (byte[])dsts.get(i);

				// Copies full blocks, then the tail: for 10000 bytes the sizes are 4096, 4096 and
				// 1808.
				size = Math.min(totalLength, 4096);
				System.arraycopy(src, 0, dst, i * 4096, size);

				totalLength -= size;
			}
		}

		return dst;
	}

	/**
	 * Returns the count read, below length only when the stream ended.
	 */
	private static int readFully(InputStream in, byte[] dst, int length) throws IOException {
		int offset = 0;

		while (length > 0) {
			int l = in.read(dst, offset, length);
			if (l == -1) break;

			length -= l;
			offset += l;
		}

		return offset;
	}
}
