/*
 * Response to the report-received-size command. Besides the status handled by DFUCPR_Packet, it
 * decodes a four-byte image size starting at offset 2 of pData.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Convert;

public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {

	private static final int REPORT_ACK_SIZE_OFFSET = 2;
	private final long reportedImageSize;

	public DFUCPR_ReportReceivedSizePacket(byte[] pData) {
		super(Packet.Type.DFUCPR_ReportReceivedSizePacket, pData);
		// pData must hold at least six bytes, or indexing throws ArrayIndexOutOfBoundsException;
		// bytes 2 to 5 go to Convert.decode4Bytes in that order, and the result is kept as a long.
		reportedImageSize = Convert.decode4Bytes(pData[REPORT_ACK_SIZE_OFFSET + 0],
				pData[REPORT_ACK_SIZE_OFFSET + 1],
				pData[REPORT_ACK_SIZE_OFFSET + 2],
				pData[REPORT_ACK_SIZE_OFFSET + 3]);
	}

	/**
	 * @return the reportedImageSize
	 */
	public long getReportedImageSize() {
		return reportedImageSize;
	}

	@Override
	public String toString() {
		return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize="
				+ reportedImageSize + ", successfull()=" + successfull() + "]";
	}
	
}
