/*
 * Reads a whole file into memory in 4096-byte chunks.
 */
package com.ralrevio.connector.util.io;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileReader {

	private static final Logger logger = new Logger(FileReader.class);

	/**
	 * @return the whole file, or null when it cannot be read
	 */
	public static byte[] readBytes(File file) {
		// try-with-resources closes the stream on every path. FileNotFoundException is an
		// IOException, so a missing file also gives null.
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// An empty file gives an empty array, not null.
			return out.toByteArray();
		} catch (IOException e) {
			logger.e("readBytes", file, e.getMessage());
			return null;
		}
	}
}
