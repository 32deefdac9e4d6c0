/*
 * Keeps a copy of a data transfer flow control acknowledgement, which toString prints as a byte
 * list.
 */
package com.ralrevio.connector.packets.dtcp;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Flow control: the device acknowledges a data packet. The payload is kept as the raw bytes.
 */
public class DTCP_PacketResponsePacket extends DTCP_Packet {

	private final byte[] data;

	public DTCP_PacketResponsePacket(byte[] pData) {
		super(Packet.Type.DTCP_PacketResponsePacket);
		// A copy, so the caller may reuse its receive buffer after construction.
		data = Arrays.copyOf(pData, pData.length);
	}

	@Override
	public String toString() {
		return "DTCP_PacketResponsePacket [data=" + Arrays.toString(data) + "]";
	}
}
