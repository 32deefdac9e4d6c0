/*
 * Reply to a configuration hash chunk, built by DTCPR_Packet.create.
 */
package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.packets.Packet;

/**
 * Reply to a configuration hash chunk: success means the device accepted the chunk.
 */
public class DTCPR_ConfigHashPacket extends DTCPR_Packet {

	public DTCPR_ConfigHashPacket(byte[] pData, RspCode rspCode) {
		// The payload is not read; the response code was already decoded by create, and it is all
		// this reply keeps.
		super(Packet.Type.DTCPR_ConfigHashPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DTCPR_ConfigHashPacket [getRspCode()=" + getRspCode() + "]";
	}
}
