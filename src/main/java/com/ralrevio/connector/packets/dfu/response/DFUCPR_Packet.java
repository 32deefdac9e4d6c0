/*
 * Base for DFU control point responses. The constructor keeps the response value byte and
 * successfull() compares it with the success code, while create reads the answered op code and
 * dispatches to the matching subclass.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * Base for the DFU control point responses (Nordic legacy DFU). pData is the value after the
 * response op code: byte 0 is the op code answered, byte 1 the response value (1 = success).
 */
public abstract class DFUCPR_Packet extends DFUCP_Packet {

	protected static final int RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final int RESPONSE_VALUE_OFFSET = 1;

	private static final byte RESPONSE_SUCCESS = 0x01;

	private final byte responseValue;

	/**
	 * pData needs at least two bytes, or this read throws ArrayIndexOutOfBoundsException. The
	 * answered op code is not stored; only create uses it.
	 */
	protected DFUCPR_Packet(Packet.Type type, byte[] pData) {
		super(type);
		this.responseValue = pData[RESPONSE_VALUE_OFFSET];
	}

	public boolean successfull() {
		return responseValue == RESPONSE_SUCCESS;
	}

	/**
	 * @return the response to the answered op code, or null for an op code without a response
	 *         class
	 */
	public static DFUCPR_Packet create(byte[] pData) {
		// Any op code without a case falls to default and yields null, so callers must check the
		// result before use.
		switch (DFUCP_OpCode.fromCode(pData[RESPONSE_TO_OPCODE_OFFSET])) {
		case START_DFU:
			return new DFUCPR_StartDfuPacket(pData);
		case INIT_DFU_PARAMS:
			return new DFUCPR_InitDfuParamsPacket(pData);
		case RECEIVE_FIRMWARE_IMAGE:
			return new DFUCPR_RecieveFirmwareImagePacket(pData);
		case VALIDATE_FIRMWARE:
			return new DFUCPR_ValidateFirmwarePacket(pData);
		case REPORT_RECEIVED_SIZE:
			return new DFUCPR_ReportReceivedSizePacket(pData);
		default:
			return null;
		}
	}
}
