/*
 * Wraps a DTCP end-transfer response as a packet whose only state is the response code, which
 * toString reports.
 */
package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.packets.Packet;

public class DTCPR_EndTransferPacket extends DTCPR_Packet {

	// ***************************************************************************
	// Construction

	public DTCPR_EndTransferPacket(byte[] pData, RspCode rspCode) {
		// Only the fixed packet type and the caller's response code reach the superclass.
		super(Packet.Type.DTCPR_EndTransferPacket, rspCode);
		
		
	}
	
	// ***************************************************************************
	// toString()

	@Override
	public String toString() {
		return "DTCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
	}

}
