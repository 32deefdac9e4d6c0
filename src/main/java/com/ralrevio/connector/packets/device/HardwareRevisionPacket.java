/*
 * Holds the hardware revision text that the constructor reads from a Bluetooth LE characteristic's
 * string value at offset 0, trimmed of surrounding whitespace and fixed from then on.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class HardwareRevisionPacket extends Packet {
		
	private final String hardwareRevision;
	
	public HardwareRevisionPacket(BTLECharacteristic bleChar) {
		super(Packet.Type.HardwareRevisionPacket);
		
		hardwareRevision = bleChar.getRawCharacteristic().getStringValue(0).trim();
	}
	
	public String getHardwareRevision() {
		return hardwareRevision;
	}

	@Override
	public String toString() {
		return "HardwareRevisionPacket [hardwareRevision=" + hardwareRevision + "]";
	}
	
}
