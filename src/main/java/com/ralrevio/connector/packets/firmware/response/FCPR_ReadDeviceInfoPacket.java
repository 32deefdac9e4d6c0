/*
 * Decodes the reply to READ_DEVICE_INFO into nine single-byte fields and builds the bare request.
 * The getters index one shared zero-filled array, so a failed or short reply reads as zeros rather
 * than throwing.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

/**
 * Reply to READ_DEVICE_INFO. Parameters, one byte each, in the order they are forwarded in the
 * INIT_DATA_TRANSFER request: product id 0 and 1, vendor id, hardware version, model number 0 and
 * 1, capabilities 0 and 1; then the platform generation, which older devices leave out (read as
 * 0). Missing bytes read as 0.
 */
public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {

	private static final int PARAMS_COUNT = 9;

	/**
	 * Java zero-fills the array, and it is written only on success, which is why missing bytes
	 * read as 0.
	 */
	private final byte[] params = new byte[PARAMS_COUNT];

	public FCPR_ReadDeviceInfoPacket(byte[] pData) {
		super(Packet.Type.FCPR_ReadDeviceInfoPacket, pData);
		if (successfull()) {
			// Copies at most nine bytes after the two-byte header. A 10-byte reply holds eight
			// parameters, so the platform byte at index 8 stays 0, and a 2-byte reply copies
			// nothing.
			System.arraycopy(pData, RESPONSE_PARAMS_OFFSET, params, 0, Math.min(PARAMS_COUNT, pData.length - RESPONSE_PARAMS_OFFSET));
		}
	}

	/**
	 * i must be 0 or 1; other values read a different field or throw.
	 */
	public byte getProductId(int i) {
		return params[i];
	}

	public byte getVendorId() {
		return params[2];
	}

	public byte getHardwareVersion() {
		return params[3];
	}

	public byte getModelNumber(int i) {
		// i must be 0 or 1, mapping to indexes 4 and 5.
		return params[4 + i];
	}

	public byte getDeviceCapabilities(int i) {
		// i must be 0 or 1, mapping to indexes 6 and 7.
		return params[6 + i];
	}

	public byte getWahooBluePlatform() {
		return params[8];
	}

	/**
	 * The request is the bare READ_DEVICE_INFO op code.
	 */
	public static byte[] encodeRequest() {
		return new byte[] { FCP_Packet.FCP_OpCode.READ_DEVICE_INFO.getCode() };
	}

	@Override
	public String toString() {
		return "FCPR_ReadDeviceInfoPacket [productId=" + params[0] + "," + params[1] + ", vendorId=" + params[2]
				+ ", hardwareVersion=" + params[3] + ", modelNumber=" + params[4] + "," + params[5]
				+ ", capabilities=" + params[6] + "," + params[7] + ", platform=" + params[8]
				+ ", successfull()=" + successfull() + "]";
	}
}
