/*
 * Keeps a copy of unsolicited device information from the firmware control point, which toString
 * prints.
 */
package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Device information sent by the device on its own, kept as the raw bytes (the reply to a
 * request is FCPR_ReadDeviceInfoPacket).
 */
public class FCP_ReadDeviceInfoPacket extends FCP_Packet {

	private final byte[] data;

	public FCP_ReadDeviceInfoPacket(byte[] pData) {
		super(Packet.Type.FCP_ReadDeviceInfoPacket);
		// The whole array is copied, so changes to the caller's array after construction do not
		// show up here.
		data = Arrays.copyOf(pData, pData.length);
	}

	@Override
	public String toString() {
		return "FCP_ReadDeviceInfoPacket [data=" + Arrays.toString(data) + "]";
	}
}
