/*
 * Parses firmware control point replies. create reads the answered op code at byte 0 and builds
 * the reply class for it, and each reply's constructor passes the same bytes to this base, which
 * keeps the response code at byte 1 for successfull(). Subclasses read their own parameters from
 * RESPONSE_PARAMS_OFFSET on.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

/**
 * Base for replies to firmware control point requests. pData is the value after the RESPONSE op
 * code: byte 0 is the op code answered, byte 1 the response code (1 = success).
 */
public class FCPR_Packet extends FCP_Packet {

	private static final Logger logger = new Logger(FCPR_Packet.class);

	protected static final int RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final int RESPONSE_CODE_OFFSET = 1;
	protected static final int RESPONSE_PARAMS_OFFSET = 2;

	private static final byte RESPONSE_SUCCESS = 0x01;

	private final byte responseCode;

	protected FCPR_Packet(Packet.Type type, byte[] pData) {
		super(type);
		// pData needs at least two bytes, or this index throws. Only the code is kept, and it is
		// compared as a signed byte against 0x01.
		this.responseCode = pData[RESPONSE_CODE_OFFSET];
	}

	public boolean successfull() {
		return responseCode == RESPONSE_SUCCESS;
	}

	/**
	 * @return the reply to the answered op code, or null for op codes without a reply class
	 */
	public static FCPR_Packet create(byte[] data) {
		// A null op code skips the switch and, like an op code without a case, ends in the log and
		// a null return.
		final FCP_OpCode opcode = FCP_OpCode.fromCode(data[RESPONSE_TO_OPCODE_OFFSET]);

		if (opcode != null) {
			switch (opcode) {
			case INIT_DATA_TRANSFER:	return new FCPR_InitDataTansferPacket(data);
			case END_TRANSFER:			return new FCPR_EndTransferPacket(data);
			case ENABLE_DEBUG:			return new FCPR_EnableDebugPacket(data);
			case DISABLE_DEBUG:			return new FCPR_DisableDebugPacket(data);
			case READ_DEVICE_INFO:		return new FCPR_ReadDeviceInfoPacket(data);
			case GOTO_NORDIC_DFU_MODE:	return new FCPR_GoToNordicDfuModePacket(data);
			default:					break;
			}
		}
		logger.e("create unexpected FCPR op code", opcode, data[RESPONSE_TO_OPCODE_OFFSET]);
		return null;
	}
}
