/*
 * Response packet for the receive firmware image command; DFUCPR_Packet does all decoding of
 * pData, and toString reports only whether it succeeded.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.Packet;

public class DFUCPR_RecieveFirmwareImagePacket extends DFUCPR_Packet {

	public DFUCPR_RecieveFirmwareImagePacket(byte[] pData) {
		super(Packet.Type.DFUCPR_RecieveFirmwareImagePacket, pData);
	}
	
	@Override
	public String toString() {
		return "DFUCPR_RecieveFirmwareImagePacket [successfull()="
				+ super.successfull() + "]";
	}
}
