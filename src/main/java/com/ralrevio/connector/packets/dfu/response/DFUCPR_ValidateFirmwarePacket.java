/*
 * Response packet for the validate firmware command; DFUCPR_Packet does all decoding of pData, and
 * toString reports only success.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.Packet;

public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet {

	public DFUCPR_ValidateFirmwarePacket(byte[] pData) {
		super(Packet.Type.DFUCPR_ValidateFirmwarePacket, pData);
	}
	
	@Override
	public String toString() {
		return "DFUCPR_ValidateFirmwarePacket [successfull()="
				+ super.successfull() + "]";
	}
}
