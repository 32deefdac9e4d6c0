/*
 * Holds one heart rate value, either decoded from a measurement notification or supplied already
 * computed together with its reception time.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.util.Convert;

/**
 * Packet containing heartrate data.
 */
public class HRM_Packet extends Packet {

    private final int heartrate;

    public HRM_Packet(byte[] pData) {
        super(Type.HRM_Packet);

        int idx = 0;
        byte flags = pData[idx++];

        // Bit 0 of the flag byte selects a two-byte value instead of a one-byte value; in either
        // case the value starts at index 1, and any later bytes are ignored.
        final boolean b16bit = ((flags & 0x01) > 0);

        if (b16bit) {
            heartrate = Convert.decode2Bytes(pData[idx++], pData[idx++]);
        } else {
            heartrate = Convert.decode1Byte(pData[idx++]);
        }
    }

    public HRM_Packet(int computedHeartrate, long receptionTimeMsSinceRef) {
        super(Type.HRM_Packet, receptionTimeMsSinceRef);

        this.heartrate = computedHeartrate;
    }

    /**
     * Returns the heartrate contained in the packet
     */
    public int getHeartrate() {
        return heartrate;
    }

    @Override
    public String toString() {
        return "HRM_Packet [heartrate=" + heartrate + "]";
    }

}
