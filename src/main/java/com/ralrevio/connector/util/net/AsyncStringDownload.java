/*
 * Specialises AsyncDownload to collect the body in memory and hand it to an Observer as a UTF-8
 * string. Every Observer call arrives on the creating thread.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Downloads a text (UTF-8).
 */
public class AsyncStringDownload extends AsyncDownload {

	public interface Observer {
		public void onDownloadComplete(AsyncStringDownload download, String string);

		public void onDownloadFailed(AsyncStringDownload download, AsyncDownload.AsyncDownloadError error);

		public void onDownloadProgressChanged(AsyncStringDownload download, int progressPercent);
	}

	private final Observer observer;

	/**
	 * Written on the download thread and read in onComplete on the creating thread. The read comes
	 * only after the output was closed and the completion posted.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public AsyncStringDownload(String url, Context context, Observer observer) {
		super(url);
		this.observer = observer;
	}

	@Override
	protected OutputStream openOutput() {
		// Clears any earlier content, so the string holds only this download's body.
		body.reset();
		return body;
	}

	@Override
	protected void onComplete() {
		// new String replaces malformed UTF-8 sequences with the replacement character rather than
		// failing.
		observer.onDownloadComplete(this, new String(body.toByteArray(), Charset.forName("UTF-8")));
	}

	@Override
	protected void onFailed(AsyncDownloadError error) {
		observer.onDownloadFailed(this, error);
	}

	@Override
	protected void onProgressChanged(int percent) {
		observer.onDownloadProgressChanged(this, percent);
	}
}
