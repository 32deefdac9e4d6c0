/*
 * Runs a GET on a new thread started by begin() and writes the body to the stream a subclass
 * supplies through openOutput(). Progress and the outcome go back through a Handler to the
 * subclass's callbacks. Callers create the download on a Looper thread, call begin() once, and may
 * call cancel() at any time.
 */
package com.ralrevio.connector.util.net;

import android.os.Handler;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET run on its own thread. Progress, completion and failure are reported on the thread
 * that created the download (it needs a Looper); nothing is reported after cancel().
 */
public abstract class AsyncDownload {

	private static final Logger logger = new Logger(AsyncDownload.class);

	private static final int TIMEOUT_MS = 15000;

	public enum AsyncDownloadError {
		/** The server could not be reached or the transfer broke off. */
		CONNECTION_ERROR,
		/** The server answered with an error status. */
		SERVER_ERROR,
	}

	public enum BeginResult {
		SUCCESS,
		ALREADY_BEGUN;

		public boolean success() {
			return this == SUCCESS;
		}
	}

	private final String url;

	/**
	 * Created with the instance, so it binds to the Looper of the constructing thread, and every
	 * callback runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Guarded by begin()'s lock. Once set it stays set, so an instance runs at most one download.
	 */
	private boolean begun = false;

	/**
	 * volatile, because cancel() writes it on the caller's thread while the download thread and
	 * the posted runnables read it.
	 */
	private volatile boolean cancelled = false;

	protected AsyncDownload(String url) {
		this.url = url;
	}

	public synchronized BeginResult begin() {
		if (begun) {
			return BeginResult.ALREADY_BEGUN;
		}
		begun = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}, "AsyncDownload").start();
		return BeginResult.SUCCESS;
	}

	public void cancel() {
		cancelled = true;
	}

	/** Where the body goes; opened on the download thread. */
	protected abstract OutputStream openOutput() throws IOException;

	/** The body was written and the output closed. Called on the creating thread. */
	protected abstract void onComplete();

	/** Called on the creating thread. */
	protected abstract void onFailed(AsyncDownloadError error);

	/** Called on the creating thread. */
	protected abstract void onProgressChanged(int percent);

	private void download() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);

			// Any status other than 200 counts as a server error, including the other 2xx codes.
			final int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.e("download", url, "status", status);
				post(AsyncDownloadError.SERVER_ERROR);
				return;
			}

			// getContentLength gives -1 when the length is unknown, and then no progress is
			// posted.
			final long total = connection.getContentLength();
			long received = 0;
			int lastPercent = -1;
			try (InputStream in = connection.getInputStream(); OutputStream out = openOutput()) {
				final byte[] buffer = new byte[4096];
				int n;
				// cancelled is checked before each read, so a cancel stops the transfer within one
				// buffer. The streams still close, and the completion post still runs but is
				// dropped.
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					received += n;
					if (total > 0) {
						// Uses long arithmetic: 512000 of 2048000 bytes gives 25. Posting only on
						// change keeps the posts to about a hundred.
						final int percent = (int) (100 * received / total);
						if (percent != lastPercent) {
							lastPercent = percent;
							postProgress(percent);
						}
					}
				}
			}
			// Posted only after try-with-resources has closed the output, so onComplete sees the
			// whole body.
			post(null);
		} catch (IOException e) {
			logger.e("download", url, e.getMessage());
			post(AsyncDownloadError.CONNECTION_ERROR);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Posts the outcome: completion when error is null. */
	private void post(final AsyncDownloadError error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the creating thread when the runnable runs, so a cancel after the
				// post but before delivery still suppresses the callback.
				if (cancelled) {
					return;
				}
				if (error == null) {
					onComplete();
				} else {
					onFailed(error);
				}
			}
		});
	}

	private void postProgress(final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					onProgressChanged(percent);
				}
			}
		});
	}
}
