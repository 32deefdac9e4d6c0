/*
 * Tags a weight scale control point notification by type only; the characteristic passed in is
 * ignored, and no bytes are decoded.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;

public class WeightScaleControlPointPacket extends Packet {

    public WeightScaleControlPointPacket(BTLECharacteristic characteristic) {
        super(Type.WeightScaleControlPointPacket);
    }

}
