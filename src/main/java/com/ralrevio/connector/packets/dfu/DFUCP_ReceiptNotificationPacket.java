/*
 * Decodes a DFU packet receipt notification into the count of image bytes the device reports as
 * received.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Convert;

/**
 * Packet receipt notification: the number of image bytes the device has received, 32 bits.
 */
public class DFUCP_ReceiptNotificationPacket extends DFUCP_Packet {

	private final long receivedBytes;

	public DFUCP_ReceiptNotificationPacket(byte[] pData) {
		super(Packet.Type.DFUCP_ReceiptNotificationPacket);
		final int i = DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET;
		// decode4Bytes returns a signed int, and the mask turns it back into the unsigned count.
		// Bytes 0x00, 0x00, 0x00, 0x80 give -2147483648 before the mask and 2147483648 after it.
		receivedBytes = Convert.decode4Bytes(pData[i], pData[i + 1], pData[i + 2], pData[i + 3]) & 0xFFFFFFFFL;
	}

	@Override
	public String toString() {
		return "DFUCP_ReceiptNotificationPacket [receivedBytes=" + receivedBytes + "]";
	}
}
