/*
 * Holds the model number text that the constructor reads from a Bluetooth LE characteristic's
 * string value at offset 0, trimmed and fixed from then on.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class ModelNumberPacket extends Packet {
		
	private final String modelNumber;
	
	public ModelNumberPacket(BTLECharacteristic bleChar) {
		super(Packet.Type.ModelNumberPacket);
		
		modelNumber = bleChar.getRawCharacteristic().getStringValue(0).trim();
	}
	
	public String getModelNumber() {
		return modelNumber;
	}

	@Override
	public String toString() {
		return "ModelNumberPacket [modelNumber=" + modelNumber + "]";
	}
	
}
