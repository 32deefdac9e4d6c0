/*
 * Captures the device name decoded from the characteristic's raw value, trimmed, and exposes it
 * through a getter and toString.
 */
package com.ralrevio.connector.packets.general;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class DeviceNamePacket extends Packet {

	private final String deviceName;

	public DeviceNamePacket(BTLECharacteristic characteristic) {
		super(Packet.Type.DeviceNamePacket);
		BluetoothGattCharacteristic rawCharacteristic = characteristic.getRawCharacteristic();
		// getStringValue decodes from offset 0 to the end; trim() then strips leading and trailing
		// characters up to U+0020, including NUL padding.
		this.deviceName = rawCharacteristic.getStringValue(0).trim();
	}

	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public String toString() {
		return "DeviceNamePacket [deviceName=" + deviceName + "]";
	}
}
