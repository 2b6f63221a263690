package com.my.ttsyyhc.base.net;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads one URL into a local file on its own thread. A paused or failed download resumes from
 * the bytes already in the file (HTTP Range). Callbacks come on the download thread and carry the
 * URL given to the constructor; progress is in bytes, like the total.
 */
public class DownloadWorker {
	public interface DownloadCallback {
		void onProgress(String url, float progress);

		void onFailed(String url);

		void onPaused(String url);

		void onFinished(String url);

		void onResolved(String url, int totalLength, String extension);
	}

	private final String url;
	private final String localPath;
	private final DownloadCallback callback;
	/** The running download's go-on flag, cleared by pause(); each start() makes a new one. */
	private AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * The most recently started thread. The next start() waits for it to finish.
	 */
	private Thread thread;

	public DownloadWorker(String url, String localPath, Context context, DownloadCallback callback) {
		this.url = url;
		this.localPath = localPath;
		this.callback = callback;
	}

	public synchronized void start() {
		// Each run has its own flag. Pausing an old run cannot stop a newer one, and a new start
		// cannot revive an old one.
		final AtomicBoolean go = new AtomicBoolean(true);
		final Thread previous = thread;
		running = go;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// a paused run may still be writing its last bytes
					if (previous != null) previous.join();
				} catch (InterruptedException e) {
					// If interrupted while waiting, this run is abandoned without any callback.
					return;
				}
				download(go);
			}
		});
		thread.start();
	}

	public synchronized void pause() {
		running.set(false);
	}

	private void download(AtomicBoolean go) {
		File file = new File(localPath);
		// Bytes already on disk decide whether to resume. If there is no file, 0 asks for
		// everything.
		long done = file.length();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20 * 1000);
			if (done > 0) {
				// For example, bytes=1000- asks for byte 1000 through the end.
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			// Any other status is reported as failed. This includes HTTP 416 for a range starting
			// past the end.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				conn.disconnect();
				callback.onFailed(url);
				return;
			}
			if (code == HttpURLConnection.HTTP_OK) {
				// the server sent the whole file
				done = 0;
			}
			// Total = bytes kept + bytes to come. For example, 1000 on disk + 4000 content length
			// = 5000. An unknown length (-1) gives 999. The extension is the text after the URL's
			// last dot.
			callback.onResolved(url, (int) (done + conn.getContentLength()), url.substring(url.lastIndexOf('.') + 1));
			InputStream in = conn.getInputStream();
			// Appends when resuming. Otherwise a stale partial file is truncated.
			FileOutputStream out = new FileOutputStream(file, done > 0);
			byte[] buffer = new byte[8192];
			int read = 0;
			try {
				// go is checked before each read, so a pause takes effect after at most one more 8
				// KB chunk.
				while (go.get() && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					// Progress is a byte count, not a fraction. A float holds it exactly only up
					// to 2^24 bytes (16 MB).
					callback.onProgress(url, done);
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
			// read is -1 only at end of stream. A paused loop leaves it at the last chunk size, or
			// 0 if paused before any read.
			if (read != -1) {
				callback.onPaused(url);
			} else {
				callback.onFinished(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Bytes written so far stay in the file, so the next start() resumes from them.
			callback.onFailed(url);
		}
	}
}
