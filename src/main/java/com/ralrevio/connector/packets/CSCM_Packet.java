/*
 * Decodes a cycling speed and cadence notification that holds optional cumulative wheel and crank
 * revolution counts, each paired with a tick timestamp. It can also build an empty packet from a
 * reception time, which setters then fill. A one-byte flag field selects which groups follow,
 * wheel before crank. Both groups use the same field widths and tick constants as the power
 * packet's revolution fields, and all of them sit in one CscmData object that serves as the lock.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;

/**
 * Cycle Speed Cadence Measurement (CSC)
 */
public class CSCM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

    // all packet data is synchronized via data
    private static class CscmData {
        boolean wheelRevsPresent;
        /**
         * A long holds the unsigned 32-bit wheel count beyond int range.
         */
        long wheelRevs;
        int wheelRevsTicks;

        boolean crankRevsPresent;
        int crankRevs;
        int crankRevsTicks;
    }

    private final CscmData data = new CscmData();

    public CSCM_Packet(byte[] pData) {
        super(Type.CSCM_Packet);
        int idx = 0;
        // The flags take only one byte, so the first group starts at index 1. Example: flags 0x03
        // reads 1 + 6 + 4 = 11 bytes, while flags 0x02 reads the crank group from index 1.
        int flags = Decode.uint8(pData[idx++]);

        data.wheelRevsPresent = ((flags & 0x01) > 0);
        data.crankRevsPresent = ((flags & 0x02) > 0);

        if (data.wheelRevsPresent) {
            data.wheelRevs = Decode.uint32(pData[idx++], pData[idx++], pData[idx++], pData[idx++]);
            data.wheelRevsTicks = Decode.uint16(pData[idx++], pData[idx++]);
        } else {
            data.wheelRevs = 0;
            data.wheelRevsTicks = 0;
        }

        if (data.crankRevsPresent) {
            data.crankRevs = Decode.uint16(pData[idx++], pData[idx++]);
            data.crankRevsTicks = Decode.uint16(pData[idx++], pData[idx++]);
        } else {
            data.crankRevs = 0;
            data.crankRevsTicks = 0;
        }

    }

    /**
     * Nothing is parsed here: both groups stay absent and 0 until setWheelRevs or setCrankRevs is
     * called.
     */
    public CSCM_Packet(long receptionTimeMsSinceRef) {
        super(Type.CSCM_Packet, receptionTimeMsSinceRef);
    }

    @Override
    public boolean hasWheelRevs() {
        synchronized (data) {
            return data.wheelRevsPresent;
        }
    }

    @Override
    public boolean hasCrankRevs() {
        synchronized (data) {
            return data.crankRevsPresent;
        }
    }

    @Override
    public int getWheelRevsTicksPerSecond() {
        return 1024;
    }

    /**
     * 65536 ticks at 1024 per second wrap after 64 s.
     */
    @Override
    public int getWheelRevsTickRolloverMs() {
        return 64000;
    }

    @Override
    public int getCrankRevsTicksPerSecond() {
        return 1024;
    }

    @Override
    public int getCrankRevsTickRolloverMs() {
        return 64000;
    }

    // CYCLE_SPEED_WHEEL_REVS

    public CSCM_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_1024Sec) {
        // Marks wheel data present, sets the count and ticks in one locked step, and returns this
        // for chaining.
        synchronized (data) {
            data.wheelRevsPresent = true;
            data.wheelRevs = wheelRevs;
            data.wheelRevsTicks = wheelRevsTicks_1_1024Sec;
            return this;
        }
    }

    @Override
    public long getWheelRevs() {
        synchronized (data) {
            return data.wheelRevs;
        }
    }

    @Override
    public int getWheelRevsTicks() {
        synchronized (data) {
            return data.wheelRevsTicks;
        }
    }

    // CYCLE_SPEED_CRANK_REVS

    public CSCM_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
        // Marks crank data present and returns this, so it can be chained with setWheelRevs.
        synchronized (data) {
            data.crankRevsPresent = true;
            data.crankRevs = crankRevs;
            data.crankRevsTicks = crankRevsTicks_1_1024Sec;
            return this;
        }
    }

    @Override
    public int getCrankRevs() {
        synchronized (data) {
            return data.crankRevs;
        }
    }

    @Override
    public int getCrankRevsTicks() {
        synchronized (data) {
            return data.crankRevsTicks;
        }
    }

}
