/*
 * Represents the firmware response to an enable-debug command, and shows its inherited
 * successfull() status in toString.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

public class FCPR_EnableDebugPacket extends FCPR_Packet {

	public FCPR_EnableDebugPacket(byte[] pData) {
		// Decoding of the raw bytes is left entirely to FCPR_Packet.
		super(Packet.Type.FCPR_EnableDebugPacket, pData);
	}
	@Override
	public String toString() {
		return "FCPR_EnableDebugPacket [successfull()=" + successfull() + "]";
	}
}
