package com.ralrevio.connector.util;

import static org.junit.Assert.assertEquals;

import com.ralrevio.common.codecs.Decode;

import org.junit.Test;

public class ConvertDecodeTest {

	private static byte b(int i) {
		return (byte) i;
	}

	@Test
	public void convertReadsLittleEndianUnsignedExceptTheSigned32BitValue() {
		assertEquals(255, Convert.decode1Byte(b(0xFF)));
		// 0xEE02 must stay positive to find the display service in a scan record.
		assertEquals(0xEE02, Convert.decode2Bytes(b(0x02), b(0xEE)));
		assertEquals(0x12345678, Convert.decode4Bytes(b(0x78), b(0x56), b(0x34), b(0x12)));
		// A time zone offset of -18000 s (bytes as DCPR_DatePacket documents).
		assertEquals(-18000L, 1L * Convert.decode4Bytes(b(0xB0), b(0xB9), b(0xFF), b(0xFF)));
		assertEquals("0A", Convert.byteToHexString(b(0x0A)));
	}

	@Test
	public void decodeReadsGattFieldsLittleEndian() {
		assertEquals(200, Decode.uint8(b(200)));
		assertEquals(0xFFFE, Decode.uint16(b(0xFE), b(0xFF)));
		assertEquals(-2, Decode.sint16(b(0xFE), b(0xFF)));
		assertEquals(0x05A0B4L, Decode.uint24(b(0xB4), b(0xA0), b(0x05)));
		assertEquals(0xFFFFFFFEL, Decode.uint32(b(0xFE), b(0xFF), b(0xFF), b(0xFF)));
	}
}
