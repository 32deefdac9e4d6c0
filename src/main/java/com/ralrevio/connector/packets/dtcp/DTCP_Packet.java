/*
 * Decodes data-transfer control-point notifications. The characteristic's op code byte is looked
 * up in a SparseArray of DTCP_OpCode constants, filled once when the enum loads. create turns the
 * command-response bytes into a response packet for RESPONSE or PACKET_RESPONSE. For any other
 * code it logs the code and returns null.
 */
package com.ralrevio.connector.packets.dtcp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

public abstract class DTCP_Packet extends Packet {
	private static final Logger logger = new Logger(DTCP_Packet.class);
	
	public enum DTCP_OpCode {
		// @formatter:off
		NULL(                   0x00),
		RESPONSE(               0x01),
		PACKET_RESPONSE(  	    0x02),
		INIT_DATA_TRANSFER(		0x03),
		DATA_PACKET(			0x05),
		END_TRANSFER(			0x07),
		CONFIG_HASH(			0x0A),
		CONFIG_DELETE(			0x0C),
		ELEMENTS_UPDATE(		0x0B),
		UNKNOWN(				0xFF)
		//@formatter:on
		;
		
		/**
		 * Keys are the byte codes widened to int, so UNKNOWN's 0xFF is stored under -1; fromCode's
		 * byte argument widens the same way, so its lookups match.
		 */
		private static final SparseArray<DTCP_OpCode> 		codesByValue 	= new SparseArray<DTCP_OpCode>();
		
		static {
			for (DTCP_OpCode code : DTCP_OpCode.values()) {
				codesByValue.put(code.getCode(), code);
			}
		}
		
		
		private final byte code;
		
		/**
		 * Constants are written as int literals and narrowed here, so 0xFF becomes the byte -1.
		 */
		private DTCP_OpCode(int code) { this.code = (byte) code; }
		
		public byte getCode() { return code; }
		
		/**
		 * Any code not listed gives NULL, so create's switch logs it.
		 */
		public static DTCP_OpCode fromCode(byte code) { return codesByValue.get(code, NULL); }
	}
	
	protected DTCP_Packet(Packet.Type type) {
		super(type);
	}
	
	/**
	 * Only RESPONSE and PACKET_RESPONSE produce a packet; NULL, UNKNOWN and all other op codes
	 * reach the default branch, get logged, and yield null.
	 */
	public static DTCP_Packet create(BTLECharacteristic bleChar) {
		final byte[] 	bytes			= bleChar.getCommandResponseBytes();
		final DTCP_OpCode dtcpOpCode = DTCP_OpCode.fromCode(bleChar.getOpCode());
		
		switch(dtcpOpCode) {
		case RESPONSE:
			return DTCPR_Packet.create(bytes);
		case PACKET_RESPONSE:
			return new DTCP_PacketResponsePacket(bytes);
		default:
			logger.e("create unexpected DCP op code", dtcpOpCode);
			break;
		}
		
		return null;
	}
}
