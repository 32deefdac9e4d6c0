/*
 * Holds the manufacturer name that the constructor reads from a Bluetooth LE characteristic's
 * string value at offset 0, trimmed of surrounding whitespace and fixed from then on.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class ManufacturerNamePacket extends Packet {
		
	private final String manufacturerName;
	
	public ManufacturerNamePacket(BTLECharacteristic bleChar) {
		super(Packet.Type.ManufacturerNamePacket);
		
		manufacturerName = bleChar.getRawCharacteristic().getStringValue(0).trim();
	}
	
	public String getManufacturerName() {
		return manufacturerName;
	}

	@Override
	public String toString() {
		return "ManufacturerNamePacket [manufacturerName=" + manufacturerName + "]";
	}
	
}
