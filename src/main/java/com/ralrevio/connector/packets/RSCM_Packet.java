/*
 * Decodes a running speed and cadence notification into speed in 1/256 m/s, cadence, and optional
 * stride length and total distance. An optional field that is absent is stored as -1.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.util.Convert;

public class RSCM_Packet extends Packet {

    private final int instantaneousSpeed_1_256mps;
    private final int instantaneousCadenceRpm;
    private final int instantaneousStrideLength_1_100m;
    /**
     * Stored as a long; -1 means the distance was absent.
     */
    private final long totalDistance_1_10m;
    private final boolean walkingOrRunningStatusBits;

    public RSCM_Packet(byte[] pData) {
        super(Type.RSCM_Packet);

        int idx = 0;

        // Flag bits 0 and 1 select the optional fields, and bit 2 is kept only as a boolean. Speed
        // and cadence always follow the flag byte, so at least 4 bytes are read.
        int flags = Convert.decode1Byte(pData[idx++]);

        boolean instantaneousStrideLengthPresent = ((flags & 0x01) > 0);
        boolean totalDistancePresent = ((flags & 0x02) > 0);
        walkingOrRunningStatusBits = ((flags & 0x04) > 0);

        // Example: a raw speed of 512 means 512 / 256 = 2 m/s.
        instantaneousSpeed_1_256mps = Convert.decode2Bytes(pData[idx++], pData[idx++]);
        instantaneousCadenceRpm = Convert.decode1Byte(pData[idx++]);

        if (instantaneousStrideLengthPresent) {
            instantaneousStrideLength_1_100m = Convert.decode2Bytes(pData[idx++], pData[idx++]);
        } else {
            instantaneousStrideLength_1_100m = -1;
        }

        // Total distance starts at index 4 when stride length is absent and at index 6 when it is
        // present.
        if (totalDistancePresent) {
            totalDistance_1_10m = Convert.decode4Bytes(pData[idx++], pData[idx++], pData[idx++], pData[idx++]);
        } else {
            totalDistance_1_10m = -1;
        }
    }

    public int getInstantaneousSpeed_1_256mps() {
        return instantaneousSpeed_1_256mps;
    }

    public int getInstantaneousCadenceRpm() {
        return instantaneousCadenceRpm;
    }

    public int getInstantaneousStrideLength_1_100m() {
        return instantaneousStrideLength_1_100m;
    }

    public long getTotalDistance_1_10m() {
        return totalDistance_1_10m;
    }

    public boolean isWalkingoOrRunningStatusBits() {
        return walkingOrRunningStatusBits;
    }

    // Object

    @Override
    public String toString() {
        return "RSCM_Packet [instantaneousSpeed_1_256mps=" + instantaneousSpeed_1_256mps + ", instantaneousCadenceRpm=" + instantaneousCadenceRpm + ", instantaneousStrideLength_1_100m=" + instantaneousStrideLength_1_100m + ", totalDistance_1_10m=" + totalDistance_1_10m
                + ", walkingoOrRunningStatusBits=" + walkingOrRunningStatusBits + "]";
    }


}
