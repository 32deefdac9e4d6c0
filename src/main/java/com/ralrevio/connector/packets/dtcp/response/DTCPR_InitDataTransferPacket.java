/*
 * Wraps a DTCP init-data-transfer response as a packet whose only state is the response code,
 * which toString reports.
 */
package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.packets.Packet;

public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

	// ***************************************************************************
	// Construction

	public DTCPR_InitDataTransferPacket(byte[] pData, RspCode rspCode) {
		// The superclass receives just the fixed packet type and the response code supplied by the
		// caller.
		super(Packet.Type.DTCPR_InitDataTransferPacket, rspCode);
	}

	// ***************************************************************************
	// toString()

	@Override
	public String toString() {
		return "DTCPR_InitDataTransferPacket [getRspCode()=" + getRspCode() + "]";
	}

}
