/*
 * Response packet for the init DFU params command; DFUCPR_Packet does all decoding of pData, and
 * toString reports only success.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.Packet;

public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet {

	public DFUCPR_InitDfuParamsPacket(byte[] pData) {
		super(Packet.Type.DFUCPR_InitDfuParamsPacket, pData);
	}
	
	@Override
	public String toString() {
		return "DFUCPR_InitDfuParamsPacket [successfull()=" + successfull()
				+ "]";
	}
}
