/*
 * Decodes a trainer spindown result made of three two-byte words: time scaled by 1000 into
 * seconds, temperature scaled by 100 with a 300 bias, and an offset kept as it is.
 */
package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.util.Convert;

public class CPMCPW_SpindownResultPacket extends CPMCPW_Packet implements BikeTrainer.SpinDownResult {

    private final int offset; // offset (word)
    private final float temp; // temp (word, x100 with +300 bias)
    private final float time; // time (seconds)

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public float getTemp() {
        return temp;
    }

    @Override
    public float getTime() {
        return time;
    }

    public CPMCPW_SpindownResultPacket(byte[] bytes) {
        super(Type.CPMCPW_SpindownResultPacket);

        // The words are read in the order time, temperature, offset, starting at index 0, so the
        // frame needs at least six bytes.
        int index = 0;
        final int time_x1000 = Convert.decode2Bytes(bytes[index++], bytes[index++]);
        final int temp_x100 = Convert.decode2Bytes(bytes[index++], bytes[index++]);
        final int offset = Convert.decode2Bytes(bytes[index++], bytes[index++]);

        // For example, a raw time of 12345 gives 12.345 seconds.
        this.time = time_x1000 / 1000f;
        // For example, a raw value of 32500 gives 325.0 - 300 = 25.0.
        this.temp = (temp_x100 / 100f) - 300;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "CPMCPW_SpindownResultPacket [offset=" + offset + ", temp=" + temp + ", time=" + time + "]";
    }
}
