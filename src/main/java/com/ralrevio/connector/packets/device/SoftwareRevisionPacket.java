/*
 * Holds the software revision text that the constructor reads from a Bluetooth LE characteristic's
 * string value at offset 0, trimmed and fixed from then on.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class SoftwareRevisionPacket extends Packet {
		
	private final String softwareRevision;
	
	public SoftwareRevisionPacket(BTLECharacteristic bleChar) {
		super(Packet.Type.SoftwareRevisionPacket);
		
		softwareRevision = bleChar.getRawCharacteristic().getStringValue(0).trim();
	}
	
	public String getSoftwareRevision() {
		return softwareRevision;
	}

	@Override
	public String toString() {
		return "SoftwareRevisionPacket [softwareRevision=" + softwareRevision + "]";
	}
	
}
