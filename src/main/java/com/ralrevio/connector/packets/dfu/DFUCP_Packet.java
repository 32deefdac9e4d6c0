/*
 * Decodes DFU control-point notifications by mapping the characteristic's op code byte to a
 * DFUCP_OpCode and turning the command-response bytes into a typed packet. Response codes are
 * passed on to DFUCPR_Packet.create. The enum also supplies op code bytes for building requests,
 * as DFUCPR_StartDfuPacket.encodeRequest does.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;

public abstract class DFUCP_Packet extends Packet {
	
	protected static final int DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0;
	
	public enum DFUCP_OpCode {
		ACTIVATE_AND_RESET((byte) 0x05),   
		EXIT_DFU((byte) 0x31),
		HARD_RESET((byte) 0x32),
		INIT_DFU_PARAMS((byte) 0x02),
		NULL((byte) 0x00),
		RECEIPT_NOTIFICATION((byte) 0x11),
		RECEIPT_NOTIFICATION_REQUEST((byte) 0x08),
		RECEIVE_FIRMWARE_IMAGE((byte) 0x03),
		REPORT_RECEIVED_SIZE((byte) 0x07),   
		REQUEST_PRODUCT_ID((byte) 0x30),
		RESET_SYSTEM((byte) 0x06),               
		RESPONSE_CODE((byte) 0x10),
		START_DFU((byte) 0x01),
		VALIDATE_FIRMWARE((byte) 0x04);
		

		private static final DFUCP_OpCode[] allValues = values(); // avoids allocation on other calls to values().

		private final byte code;

		DFUCP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Linear scan over the cached array; a byte that matches no constant, such as 0x09, gives
		 * NULL rather than null, so the switch in create never gets null.
		 */
		public static DFUCP_OpCode fromCode(byte code) {
			for (DFUCP_OpCode opcode : allValues) {
				if (opcode.getCode() == code) {
					return opcode;
				}
			}
			return NULL;
		}
	}
	
	public DFUCP_Packet(Packet.Type type) {
		super(type);
	}
	
	public static DFUCP_Packet create(BTLECharacteristic bleChar) {
		
		byte[] bytes = bleChar.getCommandResponseBytes();
		
		// Stays null for every op code that has no case body and for NULL, so create returns a
		// packet only for RESPONSE_CODE, RECEIPT_NOTIFICATION and REQUEST_PRODUCT_ID.
		DFUCP_Packet packet = null;
		
		final DFUCP_OpCode dfucpOpCode = DFUCP_OpCode.fromCode(bleChar.getOpCode());
		
		switch(dfucpOpCode) {
		case RESPONSE_CODE:
			packet = DFUCPR_Packet.create(bytes);
			break;
		case RECEIPT_NOTIFICATION:
			packet = new DFUCP_ReceiptNotificationPacket(bytes);
			break;
		case REQUEST_PRODUCT_ID:
			packet = new DFUCP_RequestProductIdPacket(bytes);
			break;
		case EXIT_DFU:
		case HARD_RESET:
		case INIT_DFU_PARAMS:
		case RECEIVE_FIRMWARE_IMAGE:
		case REPORT_RECEIVED_SIZE:
		case RECEIPT_NOTIFICATION_REQUEST:
		case ACTIVATE_AND_RESET:
		case RESET_SYSTEM:
		case VALIDATE_FIRMWARE:
		case START_DFU:
		default:
			break;
		}

		return packet;
		
	}
	
}
