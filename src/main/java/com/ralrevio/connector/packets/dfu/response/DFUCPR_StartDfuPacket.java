/*
 * Response packet for the start DFU command, with status from DFUCPR_Packet; it also builds the
 * matching request.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

public class DFUCPR_StartDfuPacket extends DFUCPR_Packet {

	public DFUCPR_StartDfuPacket(byte[] pData) {
		super(Packet.Type.DFUCPR_StartDfuPacket, pData);
	}
	
	@Override
	public String toString() {
		return "DFUCPR_StartDfuPacket [successfull()=" + successfull() + "]";
	}
	
	/**
	 * The request is only the START_DFU op code byte, 0x01, with no parameters.
	 */
	public static byte[] encodeRequest() {
		return new byte[] {DFUCP_Packet.DFUCP_OpCode.START_DFU.getCode()};
	}
	

}
