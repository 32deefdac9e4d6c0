/*
 * Keeps a copy of the bootloader's product id reply, which toString prints as a byte list.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Product id reported by the bootloader; kept as the raw bytes.
 */
public class DFUCP_RequestProductIdPacket extends DFUCP_Packet {

	private final byte[] productId;

	public DFUCP_RequestProductIdPacket(byte[] pData) {
		super(Packet.Type.DFUCP_RequestProductIdPacket);
		// The whole input is copied, so later changes to the caller's buffer do not alter what
		// toString reports.
		productId = Arrays.copyOf(pData, pData.length);
	}

	@Override
	public String toString() {
		return "DFUCP_RequestProductIdPacket [productId=" + Arrays.toString(productId) + "]";
	}
}
