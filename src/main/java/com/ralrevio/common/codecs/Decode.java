/*
 * Static helpers that turn little-endian bytes into unsigned or signed integers; each byte is
 * masked with 0xFF first, so a negative byte adds no sign bits.
 */
package com.ralrevio.common.codecs;

/**
 * Little-endian decoding of GATT fields: the first argument is the least significant byte.
 */
public final class Decode {

    private Decode() {
    }

    public static int uint8(byte b0) {
        return b0 & 0xFF;
    }

    public static int uint16(byte b0, byte b1) {
        // Example: uint16(0x34, 0x12) gives 0x1234, which is 4660.
        return (b0 & 0xFF) | ((b1 & 0xFF) << 8);
    }

    public static int sint16(byte b0, byte b1) {
        // The cast to short reads the low 16 bits as two's complement, so bytes 0xFF, 0xFF give
        // -1.
        return (short) uint16(b0, b1);
    }

    public static long uint24(byte b0, byte b1, byte b2) {
        // Results of 24 and 32 bits come back as long, so uint32(0, 0, 0, 0x80) gives 2147483648
        // rather than a negative number.
        return uint16(b0, b1) | ((long) (b2 & 0xFF) << 16);
    }

    public static long uint32(byte b0, byte b1, byte b2, byte b3) {
        return uint24(b0, b1, b2) | ((long) (b3 & 0xFF) << 24);
    }
}
