/*
 * Decodes a characteristic that holds a battery level and, optionally, a power state. The first
 * byte is always read as an unsigned level. A power state is built from the second byte only when
 * the value is exactly two bytes long; otherwise the default power state is used.
 */
package com.ralrevio.connector.packets.batt;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Level State Packet
 * 
 * byte[0] - 	Battery Level value.
 * byte[1] -  Battery Power State (only read when the value is 2 bytes long).
 */
public class LevelStatePacket extends Packet {

    private final BTLEBatteryPowerState batteryPowerState;

    public BTLEBatteryPowerState getBatteryPowerState() {
        return batteryPowerState;
    }
    
    private final short batteryLevel;
    
    public short getBatteryLevel() {
        return batteryLevel;
    }

    public LevelStatePacket(BTLECharacteristic btleCharacteristic) {
        super(Packet.Type.LevelStatePacket);

        byte[] bytes = btleCharacteristic.getRawCharacteristic().getValue();
        // Any length other than two, including one and longer values, gets the no-argument
        // BTLEBatteryPowerState, so byte 1 is ignored in those cases.
        if (bytes.length == 2)
            this.batteryPowerState = new BTLEBatteryPowerState(bytes[1]);
        else
            this.batteryPowerState = new BTLEBatteryPowerState();
        // No range check is applied here, unlike BatteryLevelPacket, so a raw 0xFF is kept as 255,
        // which fits in a short.
        this.batteryLevel = btleCharacteristic.getRawCharacteristic().getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).shortValue();
    }

    @Override
    public String toString() {
        return "LevelStatePacket [batteryPowerState=" + batteryPowerState + ", batteryLevel=" + batteryLevel + "]";
    }
}
