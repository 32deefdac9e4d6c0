/*
 * Wraps the first byte of a characteristic value as a battery power state and ignores the rest of
 * the value.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Power State
 * 
 * byte[0] -  Battery Power State
 */
public class PowerStatePacket extends Packet {

    private final BTLEBatteryPowerState batteryPowerState;

    public BTLEBatteryPowerState getBatteryPowerState() {
        return batteryPowerState;
    }

    public PowerStatePacket(BTLECharacteristic btleCharacteristic) {
        super(Packet.Type.PowerStatePacket);

        byte[] bytes = btleCharacteristic.getRawCharacteristic().getValue();
        // Only byte 0 is passed on, and BTLEBatteryPowerState decides how its bits are read. An
        // empty value makes bytes[0] throw ArrayIndexOutOfBoundsException.
        this.batteryPowerState = new BTLEBatteryPowerState(bytes[0]);
    }

    @Override
    public String toString() {
        return "PowerStatePacket [batteryPowerState=" + batteryPowerState + "]";
    }
}
