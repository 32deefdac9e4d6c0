/*
 * Computes the two checks for a streamed block of data, an SHA-256 digest and a CRC-16, as
 * stateless static calls.
 */
package com.ralrevio.connector.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks for a block of data streamed to a device: a 32-byte hash (SHA-256), sent in 16-byte
 * chunks, and a CRC-16 (CCITT: polynomial 0x1021, initial value 0xFFFF).
 */
public class BTLEDataStream {

    public static byte[] computeHash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new AssertionError(e);
        }
    }

    public static int computeCRC16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // The left shifts push bits above bit 15, so masking after each byte keeps crc within
            // 16 bits.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
