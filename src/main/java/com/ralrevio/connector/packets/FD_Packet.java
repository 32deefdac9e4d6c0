/*
 * Wraps the raw value of the firmware debug characteristic, copying the bytes both when storing
 * and when returning them, so no caller's array shares storage with the packet.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;

import java.util.Arrays;

public class FD_Packet extends Packet {

    private final byte[] data;

    public FD_Packet(BTLECharacteristic characteristic) {
        super(Type.FD_Packet);

        byte[] pData = characteristic.getRawCharacteristic().getValue();
        this.data = Arrays.copyOf(pData, pData.length);
    }

    public byte[] getData() {
        return Arrays.copyOf(data, data.length);
    }

    // Object

    @Override
    public String toString() {
        return "FD_Packet [data=" + Arrays.toString(data) + "]";
    }
}
