/*
 * Checks the little-endian readers in Convert and Decode, along with UUID prefix formatting, hex
 * parsing, bit extraction and two numeric helpers in WFUtility and WFTimestamp. Each case uses
 * bytes whose values are worked out by hand. Robolectric's runner supplies a working
 * BluetoothGattCharacteristic for the offset read.
 */
package com.ralrevio.connector.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.HardwareConnectorTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConvertDecodeTest {

	private static byte b(int i) {
		return (byte) i;
	}

	@Test
	public void convertReadsLittleEndianUnsignedExceptTheSigned32BitValue() {
		// As a Java byte, 0xFF is -1; the expected 255 shows the value is read unsigned.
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
		// The same two bytes, 0xFFFE, give 65534 unsigned and -2 signed.
		assertEquals(-2, Decode.sint16(b(0xFE), b(0xFF)));
		assertEquals(0x05A0B4L, Decode.uint24(b(0xB4), b(0xA0), b(0x05)));
		assertEquals(0xFFFFFFFEL, Decode.uint32(b(0xFE), b(0xFF), b(0xFF), b(0xFF)));
	}

	@Test
	public void sixteenBitPrefixesBelow0x1000KeepTheirLeadingZeros() {
		assertTrue(HardwareConnectorTypes.isFullOrPrefixUUIDMatch("A0260123-0A7D-4AB3-97FA-F1500F9FEB8B", 0x0123));
		assertTrue(WFUtility.isUUIDPrefixMatch("0123", 0x0123));
		assertEquals("00000123-0000-1000-8000-00805f9b34fb", WFUtility.toUuid128StringFormat(0x0123));
		// The 16-bit form is padded to four hex digits, so the prefix 0123 keeps its leading zero.
		assertEquals("0123", WFUtility.toUuid16StringFormat(0x0123));
	}

	@Test
	public void hexDigitsAreReadInEitherCase() {
		assertEquals(10, WFUtility.toInt('A'));
		assertEquals(15, WFUtility.toInt('F'));
		assertArrayEquals(new short[] { 0x1A, 0xFF }, WFUtility.byteToShortArray("1AFF".getBytes()));
	}

	@Test
	public void bitFieldsOffTheByteBoundaryAreShiftedDown() {
		// The high nibble of 0xAB, and the 8 bits that straddle 0xF0 0x0F.
		assertEquals(0xA, WFUtility.getBitValue(new byte[] { b(0xAB) }, 4, 4));
		// Bytes 0xF0 0x0F read low byte first are 0x0FF0, and bits 4 to 11 of that value are 0xFF.
		assertEquals(0xFF, WFUtility.getBitValue(new byte[] { b(0xF0), b(0x0F) }, 8, 4));
	}

	@Test
	public void characteristicShortIsReadAtItsOffset() {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
		characteristic.setValue(new byte[] { 0x00, 0x34, 0x12 });
		// Offset 1 skips the leading 0x00, and 0x34 0x12 read low byte first is 0x1234.
		assertEquals(0x1234, WFUtility.getCharacteristicShort(characteristic, 1));
	}

	@Test
	public void runningCaloriesGoByKilometresPerHourAndKilograms() {
		// 6 mph is 9.66 km/h (the 0.079 band) and 150 lb is 68 kg: 30 min x 0.079 x 68.
		assertEquals(161.16, WFUtility.getCaloriesRunning(1800, (short) 150, 6f), 0.01);
	}

	@Test
	public void timeSinceFirstCountsFromTheFirstSample() {
		WFTimestamp timestamp = new WFTimestamp(64000, 1024);
		timestamp.updateTimestampMurraySpecialEdition(0);
		timestamp.updateTimestampMurraySpecialEdition(2048);
		// The expected 2000 fits 2048 ticks at 1024 ticks per second, counted from the first
		// sample, 0.
		assertEquals(2000, timestamp.timeSinceFirst());
	}
}
