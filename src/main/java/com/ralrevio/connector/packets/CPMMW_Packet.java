/*
 * Decodes a cycling power measurement notification into power, pedal balance, accumulated torque,
 * and wheel and crank revolution counters. It can also be built by hand from a reception time and
 * a power value, followed by chained setters. The byte constructor reads a 16-bit flag word, then
 * the signed power, which is always present. After that it reads only the optional fields whose
 * flag bit is set, in a fixed order. All optional fields live in one CpmmwData object, which is
 * also the lock for each getter and setter of those fields; the power value is final and is read
 * without it.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * Wahoo Cycle Power Meter Measurement (CP) Packet.
 */
public class CPMMW_Packet extends CPMM_Packet {

    // all packet data is synchronized via data
    private static class CpmmwData {
        /**
         * Each present flag records whether its value came from the packet or from a setter; while
         * the flag is false the value stays 0.
         */
        boolean pedalPowerBalancePresent;
        float pedalPowerBalancePercent;

        boolean accumulatedTorquePresent;
        int accumulatedTorque;

        boolean wheelRevsPresent;
        /**
         * This is a long because it holds an unsigned 32-bit count that can exceed int range.
         */
        long wheelRevs;
        int wheelRevsTicks;

        boolean crankRevsPresent;
        int crankRevs;
        int crankRevsTicks;
    }

    private final CpmmwData data = new CpmmwData();
    private final int instantaneousPowerWatts;

    public CPMMW_Packet(byte[] pData) {
        super(Type.CPMM_WahooPacket);
        int idx = 0;
        // The flag word takes bytes 0 and 1, and idx then moves only past fields that are actually
        // read, so an absent field shifts every later field forward. Example: flags 0x0005 sets
        // the balance and wheel bits, which reads 2 flag + 2 power + 1 balance + 6 wheel bytes =
        // 11 bytes.
        int flags = Decode.uint16(pData[idx++], pData[idx++]);

        data.pedalPowerBalancePresent = ((flags & 0x0001) > 0);
        data.accumulatedTorquePresent = ((flags & 0x0002) > 0);
        data.wheelRevsPresent = ((flags & 0x0004) > 0);
        data.crankRevsPresent = ((flags & 0x0008) > 0);

        // Power is decoded as signed, so it can be negative.
        instantaneousPowerWatts = Decode.sint16(pData[idx++], pData[idx++]);

        // An array shorter than the flags require throws ArrayIndexOutOfBoundsException at this
        // read or a later one, and Packet.create turns that into a null packet.
        if (data.pedalPowerBalancePresent) {
            int rawBalance = Decode.uint8(pData[idx++]);
            // The raw byte counts half-percent steps: raw 101 gives 101 / 2 = 50.5 percent.
            data.pedalPowerBalancePercent = ((float) rawBalance) / 2;
        } else {
            data.pedalPowerBalancePercent = 0;
        }

        if (data.accumulatedTorquePresent) {
            data.accumulatedTorque = Decode.uint16(pData[idx++], pData[idx++]);
        } else {
            data.accumulatedTorque = 0;
        }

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
     * No bytes are parsed here: every optional field starts absent and 0 until a setter marks it
     * present.
     */
    public CPMMW_Packet(long receptionTimeMsSinceRef, int instantaneousPowerWatts) {
        super(Type.CPMM_WahooPacket, receptionTimeMsSinceRef);
        this.instantaneousPowerWatts = instantaneousPowerWatts;
    }

    /**
     * The flag word carries no torque source, so this always reports UNKNOWN.
     */
    @Override
    public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
        return BikeTorque.TorqueSource.UNKNOWN;
    }

    /**
     * The getters lock data so they see values written by setters on other threads.
     */
    @Override
    public boolean hasAccumulatedTorque() {
        synchronized (data) {
            return data.accumulatedTorquePresent;
        }
    }

    @Override
    public boolean hasPedalPowerBalance() {
        synchronized (data) {
            return data.pedalPowerBalancePresent;
        }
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

    /**
     * The balance is reported as the left pedal's share whenever one is present; with no balance
     * this returns false.
     */
    @Override
    public boolean isPowerBalanceKnownLeft() {
        synchronized (data) {
            return data.pedalPowerBalancePresent;
        }
    }

    @Override
    public int getWheelRevsTicksPerSecond() {
        return 1024;
    }

    /**
     * A 16-bit tick count at 1024 ticks per second wraps after 65536 / 1024 = 64 s, which is 64000
     * ms.
     */
    @Override
    public int getWheelRevsTickRolloverMs() {
        return 64000;
    }

    @Override
    public int getCrankRevsTicksPerSecond() {
        return 1024;
    }

    /**
     * Crank ticks are also 16-bit at 1024 per second, so they wrap after the same 64000 ms.
     */
    @Override
    public int getCrankRevsTickRolloverMs() {
        return 64000;
    }

    // CRANK_POWER_ACCUMULATED_CRANK_TORQUE

    public CPMMW_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm) {
        // Marks torque present, stores it in 1/32 Nm units and returns this, so setters can be
        // chained after the reception-time constructor.
        synchronized (data) {
            data.accumulatedTorquePresent = true;
            data.accumulatedTorque = accumulatedTorque_1_32Nm;
            return this;
        }
    }

    @Override
    public int getAccumulatedTorque_1_32Nm() {
        synchronized (data) {
            return data.accumulatedTorque;
        }
    }

    // CRANK_POWER_PEDAL_POWER_BALANCE

    public CPMMW_Packet setPedalPowerBalance(float pedalPowerBalancePercent) {
        // The percent is stored as given, without the halving that the decoding constructor
        // applies to the raw byte.
        synchronized (data) {
            data.pedalPowerBalancePresent = true;
            data.pedalPowerBalancePercent = pedalPowerBalancePercent;
            return this;
        }
    }

    @Override
    public float getPedalPowerBalancePercent() {
        synchronized (data) {
            return data.pedalPowerBalancePercent;
        }
    }

    // CRANK_POWER_INSTANTANEOUS_POWER

    @Override
    public int getInstantaneousPowerWatts() {
        // The field is final, so no lock is taken.
        return instantaneousPowerWatts;
    }

    // CRANK_POWER_WHEEL_REVS

    public CPMMW_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_1024Sec) {
        // The flag, count and ticks change in one locked step.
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

    // CRANK_POWER_CRANK_REVS

    public CPMMW_Packet setCrankRevs(
            int crankRevs,
            int crankRevsTicks_1_1024Sec) {
        // The count is an int, matching the unsigned 16-bit crank field that the decoder reads.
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
