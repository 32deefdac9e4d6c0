/*
 * Turns a battery-level characteristic into a packet by reading its first byte as an unsigned
 * 8-bit value, keeping it only when it lies in 1..100 and storing -1 otherwise.
 */
package com.ralrevio.connector.packets.batt;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class BatteryLevelPacket extends Packet {

    private final int batteryLevel;

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public BatteryLevelPacket(BTLECharacteristic btleCharacteristic) {
        super(Packet.Type.BatteryLevelPacket);

        Integer batteryLevel = btleCharacteristic.getRawCharacteristic().getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        // A reading of 0 fails the check, so it is reported as -1, the same as any value above
        // 100.
        if ((batteryLevel > 0) && (batteryLevel <= 100)) {
            this.batteryLevel = batteryLevel; 
        } else {
            this.batteryLevel = -1;
        }
    }

    @Override
    public String toString() {
        return "BatteryLevelPacket [batteryLevel=" + batteryLevel + "]";
    }
}
