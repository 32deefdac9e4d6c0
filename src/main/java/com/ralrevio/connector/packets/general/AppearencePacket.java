/*
 * Reads the appearance value as an unsigned 16-bit little-endian integer at offset 0 of the
 * characteristic and keeps it as a short.
 */
package com.ralrevio.connector.packets.general;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class AppearencePacket extends Packet {

	private final short appearance;

	public AppearencePacket(BTLECharacteristic characteristic) {
		super(Packet.Type.AppearencePacket);
		BluetoothGattCharacteristic rawCharacteristic = characteristic.getRawCharacteristic();
		// shortValue() narrows the 0 to 65535 result, so values above 32767 turn negative, e.g.
		// 0xFFFF gives -1; with under two bytes getIntValue returns null and unboxing throws.
		this.appearance =  rawCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).shortValue();
	}

	public short getAppearance() {
		return appearance;
	}

	@Override
	public String toString() {
		return "AppearencePacket [appearance=" + appearance + "]";
	}
}
