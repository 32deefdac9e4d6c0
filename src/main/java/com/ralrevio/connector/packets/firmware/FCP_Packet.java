package com.ralrevio.connector.packets.firmware;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

/**
 * Base for firmware control point packets; create() maps an incoming characteristic to one of the
 * concrete packet classes.
 */
public abstract class FCP_Packet extends Packet {

	private static final Logger logger = new Logger(FCP_Packet.class);

	/**
	 * The maximum # of bytes supported by the control point.
	 */
	protected static final int WF_CONTROL_POINT_MAX_PACKET_SIZE = 20;

	/**
	 * Because a 2 byte preamble precedes all packets, the total allowed available is the total # less 2.
	 */
	public static final int WF_WFCP_MAX_PACKET_PAYLOAD = WF_CONTROL_POINT_MAX_PACKET_SIZE - 2;

	/**
	 * The maximum allowed number of bytes that can be sent to the control point, which includes the 2 byte op packet header.
	 */
	protected static final int WF_WFCP_MAX_PACKET_SIZE = WF_CONTROL_POINT_MAX_PACKET_SIZE;

	/**
	 *	Supported operation codes
	 */
	public enum FCP_OpCode {
		/**
		 * Each constant's byte is the wire op code; fromCode looks these up, so values must stay
		 * unique, as a duplicate would replace the earlier entry.
		 */
		NULL((byte) (0x00)),
		RESPONSE((byte) (0x01)),
		PACKET_RESPONSE((byte) (0x02)),
		INIT_DATA_TRANSFER((byte) (0x03)),
		DATA_BLOCK_START((byte) (0x04)),
		DATA_PACKET((byte) (0x05)),
		DATA_BLOCK_END((byte) (0x06)),
		END_TRANSFER((byte) (0x07)),
		REBOOT((byte) (0x08)),
		ABORT_PROCEDURE((byte) (0x09)),
		ENABLE_DEBUG((byte) (0x0a)),
		GET_BOOTLOAD_VERSION((byte) (0x0b)),
		DISABLE_DEBUG((byte) (0x0c)),

		ENABLE_JTAG((byte) 0x10),
		DISABLE_JTAG((byte) 0x11),

		READ_DEVICE_INFO((byte) 0x20),

		SELF_TEST_COMMAND((byte) (0x30)),
		SELF_TEST_INFO((byte) (0x31)),

		/**
		 * (byte) 0x80 is -128; fromCode also takes a signed byte, so the SparseArray key still
		 * matches.
		 */
		GOTO_NORDIC_DFU_MODE((byte) (0x80));

		private static final SparseArray<FCP_OpCode> codesByValue = new SparseArray<FCP_OpCode>();

		private final byte code;

		FCP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Returns NULL for a byte that matches no constant.
		 */
		public static FCP_OpCode fromCode(byte code) {
			return codesByValue.get(code, NULL);
		}

		static {
			for (FCP_OpCode fcpOpCode : values()) {
				codesByValue.put(fcpOpCode.getCode(), fcpOpCode);
			}
		}
	}

	// ***************************************************************************
	// Construction

	/**
	 * Construction.
	 * @param type
	 */
	protected FCP_Packet(Type type) {
		super(type);
	}

	/**
	 * Parse the FirmwareControlPoint packet.
	 * @param characteristic
	 * @return a FCP_Packet or null
	 */
	public static FCP_Packet create(BTLECharacteristic characteristic) {
		FCP_Packet packet = null;

		// The payload and the op code are read separately; only the op code chooses the packet
		// class.
		byte[] data = characteristic.getCommandResponseBytes();
		FCP_OpCode fcpOpCode = FCP_OpCode.fromCode(characteristic.getOpCode());

		// Only these four op codes yield a packet; any other code is logged and null is returned.
		switch (fcpOpCode) {
		case RESPONSE:								packet = FCPR_Packet.create(data);						break;
		case PACKET_RESPONSE:						packet = new FCP_PacketResponsePacket(data);			break;
		case SELF_TEST_INFO:						packet = new FCP_SelfTestInfoPacket(data);				break;
			
		case READ_DEVICE_INFO:						packet = new FCP_ReadDeviceInfoPacket(data);			break;

		default:
			logger.e("create unexpected FCP op code", fcpOpCode);
			break;
		}

		return packet;
	}

}
