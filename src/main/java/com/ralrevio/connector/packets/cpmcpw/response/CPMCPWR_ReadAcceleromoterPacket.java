/*
 * Decodes the three accelerometer axes from a successful trainer reply and exposes them through
 * BikeTrainer.AccelerometerInfo. A failed reply has no parameters read from it.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

/**
 * Parameters: x, y and z axis, signed 16 bits each. All zero when the request failed.
 */
public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {

    private final int xAxis;
    private final int yAxis;
    private final int zAxis;

    public CPMCPWR_ReadAcceleromoterPacket(byte[] bytes) {
        super(Type.CPMCPWR_ReadAccelerometerPacket, bytes);
        if (success()) {
            int i = RESPONSE_PARAMS_OFFSET;
            // Java evaluates arguments left to right, so each call reads bytes i and i+1 in order,
            // and the axes come from bytes 2–3, 4–5 and 6–7.
            xAxis = Decode.sint16(bytes[i++], bytes[i++]);
            yAxis = Decode.sint16(bytes[i++], bytes[i++]);
            zAxis = Decode.sint16(bytes[i++], bytes[i++]);
        } else {
            xAxis = 0;
            yAxis = 0;
            zAxis = 0;
        }
    }

    @Override
    public int getXAxis() {
        return xAxis;
    }

    @Override
    public int getYAxis() {
        return yAxis;
    }

    @Override
    public int getZAxis() {
        return zAxis;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadAcceleromoterPacket [x=" + xAxis + ", y=" + yAxis + ", z=" + zAxis + ", rspCode=" + getRspCode() + "]";
    }
}
