/*
 * Represents the firmware response to a disable-debug command, and reports whether it succeeded
 * through the inherited successfull() check.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

public class FCPR_DisableDebugPacket extends FCPR_Packet {

	public FCPR_DisableDebugPacket(byte[] pData) {
		// The raw bytes go to FCPR_Packet, which provides the successfull() used by toString.
		super(Packet.Type.FCPR_DisableDebugPacket, pData);
	}
	@Override
	public String toString() {
		return "FCPR_DisableDebugPacket [successfull()=" + successfull() + "]";
	}
}
