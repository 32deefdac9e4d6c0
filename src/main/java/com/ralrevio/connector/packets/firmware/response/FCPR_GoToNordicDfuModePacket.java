/*
 * Reply to the request to enter Nordic DFU mode. Only success or failure is kept, through the base
 * class's response code.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

public class FCPR_GoToNordicDfuModePacket extends FCPR_Packet {

	public FCPR_GoToNordicDfuModePacket(byte[] pData) {
		super(Packet.Type.FCPR_GoToNordicDfuModePacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_GoToNordicDfuModePacket [successfull()=" + successfull() + "]";
	}
}
