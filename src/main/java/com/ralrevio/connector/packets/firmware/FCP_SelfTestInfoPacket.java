/*
 * Keeps a copy of self test information from the firmware control point; toString prints the
 * bytes.
 */
package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Self test information from the device, kept as the raw bytes.
 */
public class FCP_SelfTestInfoPacket extends FCP_Packet {

	private final byte[] data;

	public FCP_SelfTestInfoPacket(byte[] pData) {
		super(Packet.Type.FCP_SelfTestInfoPacket);
		// Copied, so the caller's buffer may be reused.
		data = Arrays.copyOf(pData, pData.length);
	}

	@Override
	public String toString() {
		return "FCP_SelfTestInfoPacket [data=" + Arrays.toString(data) + "]";
	}
}
