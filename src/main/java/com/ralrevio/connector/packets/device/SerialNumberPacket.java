/*
 * Holds the serial number text that the constructor reads from a Bluetooth LE characteristic's
 * string value at offset 0, trimmed and fixed from then on.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class SerialNumberPacket extends Packet {
		
	private final String serialNumber;
	
	public SerialNumberPacket(BTLECharacteristic bleChar) {
		super(Packet.Type.SerialNumberPacket);
		
		serialNumber = bleChar.getRawCharacteristic().getStringValue(0).trim();
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String toString() {
		return "SerialNumberPacket [serialNumber=" + serialNumber + "]";
	}
	
}
