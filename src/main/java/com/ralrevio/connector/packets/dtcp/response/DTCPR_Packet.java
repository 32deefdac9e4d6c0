/*
 * Parses data transfer control point replies. create reads the answered op code and the response
 * code from the first two bytes, maps the code through RspCode, and builds the subclass for that
 * op code. That subclass then reports success through successful(), and unknown op codes are
 * logged and give null.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

/**
 * Base for replies to data transfer requests. Byte 0 is the op code being answered, byte 1 the
 * response code.
 */
public class DTCPR_Packet extends DTCP_Packet {

	private static final Logger logger = new Logger(DTCPR_Packet.class);

	protected static final int RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final int RESPONSE_CODE_OFFSET = 1;

	public enum RspCode {
		// @formatter:off
		RESERVED(0x00),
		SUCCESS(0x01),
		UNKNOWN_OPCODE(0x02),
		NOT_SUPPORTED(0x03),
		UNSPECIFIED_ERROR(0x04),
		// @formatter:on
		;

		/**
		 * Built once in the static block from values(), keyed by the code widened to int. fromCode
		 * widens its byte the same way, so lookups match for these positive codes.
		 */
		private static final SparseArray<RspCode> codesByValue = new SparseArray<RspCode>();

		static {
			for (RspCode code : RspCode.values()) {
				codesByValue.put(code.getCode(), code);
			}
		}

		private final byte code;

		private RspCode(int code) { this.code = (byte) code; }

		public byte getCode() { return code; }

		/**
		 * An unlisted code maps to UNSPECIFIED_ERROR.
		 */
		public static RspCode fromCode(byte code) {
			// Never returns null. A byte 0x07 is absent from the map and becomes
			// UNSPECIFIED_ERROR, while 0x00 maps to RESERVED, so neither counts as success.
			RspCode value = codesByValue.get(code);
			return value != null ? value : UNSPECIFIED_ERROR;
		}
	}

	private final RspCode rspCode;

	protected DTCPR_Packet(Packet.Type type, RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}

	public RspCode getRspCode() {
		return rspCode;
	}

	public boolean successful() {
		return rspCode == RspCode.SUCCESS;
	}

	/**
	 * @return the reply to the answered op code, or null for op codes without a reply class
	 */
	public static DTCPR_Packet create(byte[] bytes) {
		// fromCode may give null, which the check below handles. The response code is decoded
		// before the dispatch, so each subclass receives it ready-made.
		final DTCP_OpCode opcode = DTCP_OpCode.fromCode(bytes[RESPONSE_TO_OPCODE_OFFSET]);
		final RspCode rspCode = RspCode.fromCode(bytes[RESPONSE_CODE_OFFSET]);

		if (opcode != null) {
			switch (opcode) {
			case INIT_DATA_TRANSFER:
				return new DTCPR_InitDataTransferPacket(bytes, rspCode);
			case END_TRANSFER:
				return new DTCPR_EndTransferPacket(bytes, rspCode);
			case CONFIG_HASH:
				return new DTCPR_ConfigHashPacket(bytes, rspCode);
			default:
				break;
			}
		}
		// Reached both for a null op code and for listed op codes without a reply class. The raw
		// byte is logged beside the decoded op code, so a null op code can still be traced.
		logger.e("create unexpected DTCPR op code", opcode, bytes[RESPONSE_TO_OPCODE_OFFSET]);
		return null;
	}
}
