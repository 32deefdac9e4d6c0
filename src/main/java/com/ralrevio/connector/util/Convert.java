/*
 * Static helpers that turn little-endian packet bytes into ints, plus a hex formatter. Each byte
 * is masked to strip Java's sign extension.
 */
package com.ralrevio.connector.util;

/**
 * Byte decoding for packets. Multi-byte values are little-endian: the first argument is the least
 * significant byte.
 */
public final class Convert {

	private Convert() {
	}

	/** Unsigned, 0..255. */
	public static int decode1Byte(byte b0) {
		return b0 & 0xFF;
	}

	/** Unsigned, 0..65535. */
	public static int decode2Bytes(byte b0, byte b1) {
		// For example, 0x34, 0x12 give 0x1234 = 4660.
		return (b0 & 0xFF) | ((b1 & 0xFF) << 8);
	}

	/**
	 * Signed 32-bit: negative values (a time zone offset) stay negative when widened to long.
	 */
	public static int decode4Bytes(byte b0, byte b1, byte b2, byte b3) {
		return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
	}

	/** Two upper-case hex digits. */
	public static String byteToHexString(byte b) {
		// The mask makes a negative byte print as two digits, so -1 gives FF, not FFFFFFFF.
		return String.format("%02X", b & 0xFF);
	}
}
