/*
 * Sends a spindown measurement as a URL-encoded form POST on a new background thread, so the
 * caller never waits and gets no result back. The body is built from UrlBuilder's query encoding.
 * The target address is read from a system property only when the thread runs. Success is logged
 * as the HTTP status, and an IOException is logged only as its message.
 */
package com.ralrevio.connector.util.net;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Reports a trainer's spindown result to the update server's form, in the background. The
 * outcome is only logged.
 */
public class KICKRSpindownFormSubmitter {

	private static final Logger logger = new Logger(KICKRSpindownFormSubmitter.class);

	/** The same server as FirmwareChecker2's (the ralrevio.update.server setting). */
	private static String formUrl() {
		return System.getProperty("ralrevio.update.server", "https://update.firmware.example") + "/spindown.php";
	}

	public static void submitSpindownForm(String deviceName, String serialNumber, float timeSec, float temperature, int offset,
			String firmwareRevision) {
		// No base URL is set, so buildUrl returns just the query, such as
		// "?device_name=a&serial_number=b…". substring(1) drops the leading '?' so the rest can
		// serve as the form body. Floats go through Float.toString, so a time of 12.5 s is sent as
		// "12.5".
		final String body = new UrlBuilder().addQuery("device_name", deviceName).addQuery("serial_number", serialNumber)
				.addQuery("time", Float.toString(timeSec)).addQuery("temperature", Float.toString(temperature))
				.addQuery("offset", Integer.toString(offset)).addQuery("firmware_revision", firmwareRevision).buildUrl()
				.substring(1);

		// Each call gets its own unpooled, named thread that nothing joins, so several submissions
		// can be in flight at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					// If the URL or openConnection fails, connection stays null, which the finally
					// block checks.
					connection = (HttpURLConnection) new URL(formUrl()).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// Closing the stream before asking for the status ends the body, and
					// getResponseCode then completes the exchange.
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body.getBytes(Charset.forName("UTF-8")));
					}
					logger.i("submitSpindownForm status", connection.getResponseCode());
				} catch (IOException e) {
					// The failure ends here: the thread stops and nothing reaches the caller.
					logger.e("submitSpindownForm", e.getMessage());
				} finally {
					// disconnect runs on success and failure alike.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}, "KICKRSpindownFormSubmitter").start();
	}
}
