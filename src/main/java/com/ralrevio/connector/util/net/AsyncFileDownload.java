/*
 * Specialises AsyncDownload to write into a .part file beside the destination and forwards the
 * base callbacks to an Observer. The part file is removed on failure, and every Observer call
 * arrives on the thread that created the download.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads into a file. The body is written beside it first and moved into place once complete,
 * so the file exists only when whole.
 */
public class AsyncFileDownload extends AsyncDownload {

	public interface Observer {
		public void onDownloadComplete(AsyncFileDownload download, File file);

		public void onDownloadFailed(AsyncFileDownload download, AsyncDownload.AsyncDownloadError error);

		public void onDownloadProgressChanged(AsyncFileDownload download, int progressPercent);
	}

	private final File destination;

	private final File partFile;

	private final Observer observer;

	public AsyncFileDownload(String url, File destination, Context context, Observer observer) {
		super(url);
		this.destination = destination;
		// The part file sits in the destination's directory (fw.zip becomes fw.zip.part), so the
		// final rename stays within one directory.
		this.partFile = new File(destination.getPath() + ".part");
		this.observer = observer;
	}

	@Override
	protected OutputStream openOutput() throws IOException {
		return new FileOutputStream(partFile);
	}

	@Override
	protected void onComplete() {
		// If the rename fails, the part file is deleted and the failure is reported as
		// CONNECTION_ERROR, so the observer sees a failure and no leftover file remains.
		if (partFile.renameTo(destination)) {
			observer.onDownloadComplete(this, destination);
		} else {
			partFile.delete();
			observer.onDownloadFailed(this, AsyncDownloadError.CONNECTION_ERROR);
		}
	}

	@Override
	protected void onFailed(AsyncDownloadError error) {
		// Deleted before the observer hears of the failure, so no partial body is left beside the
		// destination.
		partFile.delete();
		observer.onDownloadFailed(this, error);
	}

	@Override
	protected void onProgressChanged(int percent) {
		observer.onDownloadProgressChanged(this, percent);
	}
}
