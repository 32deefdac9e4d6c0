/*
 * Keeps a copy of the firmware control point acknowledgement that lets the next data packet go
 * out; toString prints it as a byte list.
 */
package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * The device acknowledges a data packet; the next one may be sent. The payload is kept raw.
 */
public class FCP_PacketResponsePacket extends FCP_Packet {

	private final byte[] data;

	public FCP_PacketResponsePacket(byte[] pData) {
		super(Packet.Type.FCP_PacketResponsePacket);
		// Copied, so the caller's receive buffer can be reused.
		data = Arrays.copyOf(pData, pData.length);
	}

	@Override
	public String toString() {
		return "FCP_PacketResponsePacket [data=" + Arrays.toString(data) + "]";
	}
}
