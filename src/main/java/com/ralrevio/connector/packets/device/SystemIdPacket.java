/*
 * Keeps the raw system ID bytes of a Bluetooth LE characteristic, copying them on the way in and
 * on the way out.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {
		
	private final byte[] systemId;
	
	public SystemIdPacket(BTLECharacteristic bleChar) {
		super(Packet.Type.SystemIdPacket);
		
		byte[] temp = bleChar.getRawCharacteristic().getValue();
		// Copying detaches the stored bytes from the characteristic's array; a null value would
		// throw NullPointerException at temp.length.
		systemId = Arrays.copyOf(temp, temp.length);
	}
	
	/**
	 * @return a defensive copy of systemId
	 */
	public byte[] getSystemId() {
		return Arrays.copyOf(systemId, systemId.length);
	}

	@Override
	public String toString() {
		return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
	}

}
