/*
 * Holds one power measurement. The first constructor decodes it from raw bytes, the second starts
 * from a timestamp and a power value with every optional field absent, and the setters add fields.
 * A 16-bit flags word says which optional fields are present; the fields follow in a fixed order,
 * each read only when its bit is set and otherwise left at 0 or null. Getters and setters lock the
 * shared PacketValues so each has-flag changes together with its values, while the final power
 * value is read without the lock. Tick rates and rollovers are constants, independent of the data.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTorque;

public class CPMMS_Packet extends CPMM_Packet {

    /**
     * When a has-flag is false, its value fields are 0, 0.0 or null. No method clears a flag once
     * it is set, so a field added by a setter stays present.
     */
    private static class PacketValues {

        boolean hasAccumulatedEnergy;
        int accumulatedEnergyKilojoules;
        
        boolean hasAccumulatedTorque;
        /**
         * Kept in raw 1/32 Nm units, unlike the extreme torque fields, which are converted to Nm
         * when decoded. For example, 64 here means 2 Nm.
         */
        int accumulatedTorque_1_32Nm;
        BikeTorque.TorqueSource accumulatedTorqueSource;
        
        boolean hasDeadSpotAngleBottom;
        int deadSpotAngleBottomDegrees;

        boolean hasDeadSpotAngleTop;
        int deadSpotAngleTopDegrees;
        
        boolean hasExtremeAngles;
        int extremeAngleMinDegrees;
        int extremeAngleMaxDegrees;
        
        boolean hasExtremeTorqueMagnitudes;
        double extremeTorqueMagnitudeMinNm;
        double extremeTorqueMagnitudeMaxNm;
        
        boolean hasExtremeForceMagnitudes;
        int extremeForceMagnitudeMinNewtons;
        int extremeForceMagnitudeMaxNewtons;

        boolean hasCrankRevs;
        int crankRevs;
        int crankRevsTicks;
        
        boolean hasWheelRevs;
        long wheelRevs;
        int wheelRevsTicks;
        
        boolean hasPedalPowerBalance;
        boolean powerBalanceKnownLeft;
        float pedalPowerBalancePercent;

    }
    
    /**
     * Also serves as the lock for every getter and setter that touches the optional fields.
     */
    private final PacketValues values = new PacketValues();

    /**
     * Final and set in both constructors, so its getter reads it without locking.
     */
    private final int instantaneousPowerWatts;

    /**
     * Reads at most 34 bytes: 2 for flags, 2 for power, then the optional fields in the order
     * below. An array shorter than the flags require throws ArrayIndexOutOfBoundsException, and
     * bytes after the last flagged field are ignored.
     */
    public CPMMS_Packet(byte[] pData) {
        super(Packet.Type.CPMM_StandardPacket);
        
        int flags = Decode.uint16(pData[0], pData[1]);
        
        // Bits above 0x800 are ignored, and 0x8 has an effect only together with 0x4. For example,
        // flags 0x0021 set only hasPedalPowerBalance and hasCrankRevs, so the data is 2 flag
        // bytes, 2 power bytes, 1 balance byte and 4 crank bytes, 9 in all.
        values.hasPedalPowerBalance         = (flags & 1) > 0;
        values.powerBalanceKnownLeft        = (flags & 2) > 0;
        values.hasAccumulatedTorque         = (flags & 4) > 0;
        boolean accumulatedTorqueIsCrank    = (flags & 8) > 0;
        values.hasWheelRevs                 = (flags & 0x10) > 0;
        values.hasCrankRevs                 = (flags & 0x20) > 0;
        values.hasExtremeForceMagnitudes    = (flags & 0x40) > 0;
        values.hasExtremeTorqueMagnitudes   = (flags & 0x80) > 0;
        values.hasExtremeAngles             = (flags & 0x100) > 0;
        values.hasDeadSpotAngleTop          = (flags & 0x200) > 0;
        values.hasDeadSpotAngleBottom       = (flags & 0x400) > 0;
        values.hasAccumulatedEnergy         = (flags & 0x800) > 0;

        int curByte = 2;
        
        // Java evaluates arguments left to right, so each pair of curByte++ reads consecutive
        // bytes in order. The same holds for every multi-byte read below.
        instantaneousPowerWatts             =  Decode.sint16(pData[curByte++], pData[curByte++]);

        if (values.hasPedalPowerBalance) {
            // The raw byte counts half percents, so a raw 101 gives 50.5.
            values.pedalPowerBalancePercent     = Decode.uint8(pData[curByte++]) / 2f;
        }
        else {
          values.pedalPowerBalancePercent = 0;
        }
        
        if (values.hasAccumulatedTorque) {
            values.accumulatedTorque_1_32Nm      = Decode.uint16(pData[curByte++], pData[curByte++]);
            // Bit 0x8 is read only here, so without 0x4 it has no effect and the source stays
            // null.
            values.accumulatedTorqueSource = accumulatedTorqueIsCrank ? BikeTorque.TorqueSource.CRANK : BikeTorque.TorqueSource.WHEEL;
        }
        else {
            values.accumulatedTorque_1_32Nm = 0;
            values.accumulatedTorqueSource = null;
        }
        
        if (values.hasWheelRevs) {
            // The wheel count takes four bytes and its tick time two, so this block advances
            // curByte by 6.
            values.wheelRevs                    = Decode.uint32(pData[curByte++], pData[curByte++], pData[curByte++], pData[curByte++]);
            values.wheelRevsTicks               = Decode.uint16(pData[curByte++], pData[curByte++]);
        }
        else {
            values.wheelRevs        = 0;
            values.wheelRevsTicks   = 0;
        }
        
        if (values.hasCrankRevs) {
            // Crank count and tick time take two bytes each; the tick time is in 1/1024 s,
            // matching getCrankRevsTicksPerSecond.
            values.crankRevs                    = Decode.uint16(pData[curByte++], pData[curByte++]);
            values.crankRevsTicks               = Decode.uint16(pData[curByte++], pData[curByte++]);
        }
        else {
            values.crankRevs        = 0;
            values.crankRevsTicks   = 0;
        }
        
        if (values.hasExtremeForceMagnitudes) {
            // The maximum is read before the minimum, here and for torque. Swapping the two reads
            // would swap the fields.
            values.extremeForceMagnitudeMaxNewtons  = Decode.sint16(pData[curByte++], pData[curByte++]);
            values.extremeForceMagnitudeMinNewtons  = Decode.sint16(pData[curByte++], pData[curByte++]);
        }
        else {
            values.extremeForceMagnitudeMaxNewtons  = 0;
            values.extremeForceMagnitudeMinNewtons  = 0;
        }
        
        if (values.hasExtremeTorqueMagnitudes) {
            double maxRaw, minRaw;
            maxRaw = Decode.sint16(pData[curByte++], pData[curByte++]);
            minRaw = Decode.sint16(pData[curByte++], pData[curByte++]);
            // Dividing by 32 converts 1/32 Nm to Nm, so a raw 320 gives 10.0 and a raw -16 gives
            // -0.5.
            values.extremeTorqueMagnitudeMaxNm = maxRaw/32;
            values.extremeTorqueMagnitudeMinNm = minRaw/32;
        }
        else {
            values.extremeTorqueMagnitudeMaxNm = 0.0;
            values.extremeTorqueMagnitudeMinNm = 0.0;
        }

        if (values.hasExtremeAngles) {
            // The two angles share three bytes: the low 12 bits are the maximum and the bits above
            // them the minimum. For example, 0x05A0B4 gives a maximum of 0x0B4 = 180 and a minimum
            // of 0x05A = 90.
            long both = Decode.uint24(pData[curByte++], pData[curByte++], pData[curByte++]);
            values.extremeAngleMaxDegrees    = (int)(both & 0xFFF);
            values.extremeAngleMinDegrees    = (int)(both >> 12);
        }
        else {
            values.extremeAngleMaxDegrees = 0;
            values.extremeAngleMinDegrees = 0;
        }
        
        if (values.hasDeadSpotAngleTop) {
            values.deadSpotAngleTopDegrees    = Decode.uint16(pData[curByte++], pData[curByte++]);
        }
        else {
            values.deadSpotAngleTopDegrees = 0;
        }
        
        if (values.hasDeadSpotAngleBottom) {
            values.deadSpotAngleBottomDegrees    = Decode.uint16(pData[curByte++], pData[curByte++]);
        }
        else {
            values.deadSpotAngleBottomDegrees = 0;
        }
    
        if (values.hasAccumulatedEnergy) {
            // Energy is the last field, so curByte is not used after this read.
            values.accumulatedEnergyKilojoules    = Decode.uint16(pData[curByte++], pData[curByte++]);
        }
        else {
            values.accumulatedEnergyKilojoules = 0;
        }
    }
    
    /**
     * Only the power is given here. Every has-flag keeps its default of false until a setter sets
     * it, and the value fields start at Java's defaults of 0, 0.0 and null.
     */
    public CPMMS_Packet(long timeMs, final int instantaniousPowerWatts) {
        super(Packet.Type.CPMM_StandardPacket, timeMs);
        this.instantaneousPowerWatts = instantaniousPowerWatts;
    }

    
    @Override
    public int getInstantaneousPowerWatts() {
        return instantaneousPowerWatts;
    }

    /**
     * Like every has and value getter below, this reads under the values lock. Value getters
     * return 0, 0.0 or null while their flag is false, so check the flag first.
     */
    public boolean hasAccumulatedEnergy() {
        synchronized (values) {
            return values.hasAccumulatedEnergy;
        }
    }

    /**
     * @return the accumulatedEnergyKilojoules
     */
    public int getAccumulatedEnergyKilojoules() {
        synchronized (values) {
            return values.accumulatedEnergyKilojoules;
        }
    }

    @Override
    public boolean hasAccumulatedTorque() {
        synchronized (values) {
            return values.hasAccumulatedTorque;
        }
    }

    /**
     * @return the accumulatedTorque_1_32Nm
     */
    @Override
    public int getAccumulatedTorque_1_32Nm() {
        synchronized (values) {
            return values.accumulatedTorque_1_32Nm;
        }
    }

    /**
     * @return the accumulatedTorqueSource
     */
    @Override
    public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
        // Null when the torque flag is false. After setAccumulatedTorque it holds whatever was
        // passed, which may also be null.
        synchronized (values) {
            return values.accumulatedTorqueSource;
        }
    }

    public boolean hasDeadSpotAngleBottom() {
        synchronized (values) {
            return values.hasDeadSpotAngleBottom;
        }
    }

    /**
     * @return the deadSpotAngleBottomDegrees
     */
    public int getDeadSpotAngleBottomDegrees() {
        synchronized (values) {
            return values.deadSpotAngleBottomDegrees;
        }
    }

    public boolean hasDeadSpotAngleTop() {
        synchronized (values) {
            return values.hasDeadSpotAngleTop;
        }
    }

    /**
     * @return the deadSpotAngleTopDegrees
     */
    public int getDeadSpotAngleTopDegrees() {
        synchronized (values) {
            return values.deadSpotAngleTopDegrees;
        }
    }

    public boolean hasExtremeAngles() {
        synchronized (values) {
            return values.hasExtremeAngles;
        }
    }

    /**
     * @return the extremeAngleMaxDegrees
     */
    public int getExtremeAngleMaxDegrees() {
        synchronized (values) {
            return values.extremeAngleMaxDegrees;
        }
    }

    /**
     * @return the extremeAngleMinDegrees
     */
    public int getExtremeAngleMinDegrees() {
        synchronized (values) {
            return values.extremeAngleMinDegrees;
        }
    }

    public boolean hasExtremeTorqueMagnitudes() {
        synchronized (values) {
            return values.hasExtremeTorqueMagnitudes;
        }
    }

    /**
     * @return the extremeTorqueMagnitudeMaxNm
     */
    public double getExtremeTorqueMagnitudeMaxNm() {
        synchronized (values) {
            return values.extremeTorqueMagnitudeMaxNm;
        }
    }

    /**
     * @return the extremeTorqueMagnitudeMinNm
     */
    public double getExtremeTorqueMagnitudeMinNm() {
        synchronized (values) {
            return values.extremeTorqueMagnitudeMinNm;
        }
    }

    public boolean hasExtremeForceMagnitudes() {
        synchronized (values) {
            return values.hasExtremeForceMagnitudes;
        }
    }

    /**
     * @return the extremeForceMagnitudeMaxNewtons
     */
    public int getExtremeForceMagnitudeMaxNewtons() {
        synchronized (values) {
            return values.extremeForceMagnitudeMaxNewtons;
        }
    }

    /**
     * @return the extremeForceMagnitudeMinNewtons
     */
    public int getExtremeForceMagnitudeMinNewtons() {
        synchronized (values) {
            return values.extremeForceMagnitudeMinNewtons;
        }
    }

    @Override
    public boolean hasCrankRevs() {
        synchronized (values) {
            return values.hasCrankRevs;
        }
    }

    /**
     * @return the crankRevs
     */
    @Override
    public int getCrankRevs() {
        synchronized (values) {
            return values.crankRevs;
        }
    }

    /**
     * @return the crankRevsTicks
     */
    @Override
    public int getCrankRevsTicks() {
        synchronized (values) {
            return values.crankRevsTicks;
        }
    }

    /**
     * @return the rollover value, in milliseconds that is used by CrankRevsTicks
     */
    @Override
    public int getCrankRevsTickRolloverMs() {
        // A two-byte tick count at 1024 per second wraps after 65536 / 1024 = 64 s, which is this
        // 64000 ms. The value is fixed, whatever was decoded or set.
        return 64000;
    }

    /**
     * @return the number of ticks per second that the value GetCrankRevsTicks uses
     */
    @Override
    public int getCrankRevsTicksPerSecond() {
        return 1024;
    }

    @Override
    public boolean hasWheelRevs() {
        synchronized (values) {
            return values.hasWheelRevs;
        }
    }

    /**
     * @return the wheelRevs
     */
    @Override
    public long getWheelRevs() {
        synchronized (values) {
            return values.wheelRevs;
        }
    }

    /**
     * @return the wheelRevsTicks
     */
    @Override
    public int getWheelRevsTicks() {
        synchronized (values) {
            return values.wheelRevsTicks;
        }
    }

    /**
     * @return the rollover value, in milliseconds that is used by WheelRevsTicks
     */
    @Override
    public int getWheelRevsTickRolloverMs() {
        // Likewise, 65536 / 2048 = 32 s for the wheel ticks at 2048 per second.
        return 32000;
    }

    /**
     * @return the number of ticks per second that the value GetWheelRevsTicks uses
     */
    @Override
    public int getWheelRevsTicksPerSecond() {
        return 2048;
    }

    @Override
    public boolean hasPedalPowerBalance() {
        synchronized (values) {
            return values.hasPedalPowerBalance;
        }
    }

    @Override
    public boolean isPowerBalanceKnownLeft() {
        synchronized (values) {
            return values.powerBalanceKnownLeft;
        }
    }

    /**
     * @return the pedalPowerBalancePercent
     */
    @Override
    public float getPedalPowerBalancePercent() {
        // Returns 0 when the balance flag is false. Decoded values are multiples of 0.5, while
        // setPedalPowerBalance stores any float unchanged.
        synchronized (values) {
            return values.pedalPowerBalancePercent;
        }
    }
    
    /**
     * Each setter sets its has-flag to true and stores its values in one locked step, then returns
     * this for chaining. No value is range-checked, and calling a setter again overwrites the
     * previous values.
     */
    public CPMMS_Packet setAccumulatedEnergy(int accumulatedEnergyKilojoules) {
        synchronized (values) {
            values.hasAccumulatedEnergy = true;
            values.accumulatedEnergyKilojoules = accumulatedEnergyKilojoules;
            return this;
        }
    }
    
    public CPMMS_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm, BikeTorque.TorqueSource accumulatedTorqueSource) {
        synchronized (values) {
            values.hasAccumulatedTorque = true;
            values.accumulatedTorque_1_32Nm = accumulatedTorque_1_32Nm;
            values.accumulatedTorqueSource = accumulatedTorqueSource;
            return this;
        }
    }

    public CPMMS_Packet setDeadSpotAngleBottom(int deadSpotAngleBottomDegrees) {
        synchronized (values) {
            values.hasDeadSpotAngleBottom = true;
            values.deadSpotAngleBottomDegrees = deadSpotAngleBottomDegrees;
            return this;
        }
    }

    public CPMMS_Packet setDeadSpotAngleTop(int deadSpotAngleTopDegrees) {
        synchronized (values) {
            values.hasDeadSpotAngleTop = true;
            values.deadSpotAngleTopDegrees = deadSpotAngleTopDegrees;
            return this;
        }
    }

    /**
     * Takes the maximum first, then the minimum, matching the decode order. The values are stored
     * as given, with no 12-bit limit.
     */
    public CPMMS_Packet setExtremeAngles(int extremeAngleMaxDegrees, int extremeAngleMinDegrees) {
        synchronized (values) {
            values.hasExtremeAngles = true;
            values.extremeAngleMaxDegrees = extremeAngleMaxDegrees;
            values.extremeAngleMinDegrees = extremeAngleMinDegrees;
            return this;
        }
    }

    /**
     * Takes values already in Nm, not the raw 1/32 Nm units used by setAccumulatedTorque.
     */
    public CPMMS_Packet setExtremeTorqueMagnitudes(double extremeTorqueMagnitudeMaxNm, double extremeTorqueMagnitudeMinNm) {
        synchronized (values) {
            values.hasExtremeTorqueMagnitudes = true;
            values.extremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMaxNm;
            values.extremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMinNm;
            return this;
        }
    }
    
    public CPMMS_Packet setExtremeForceMagnitudes(int extremeForceMagnitudeMaxNewtons, int extremeForceMagnitudeMinNewtons) {
        synchronized (values) {
            values.hasExtremeForceMagnitudes = true;
            values.extremeForceMagnitudeMaxNewtons = extremeForceMagnitudeMaxNewtons;
            values.extremeForceMagnitudeMinNewtons = extremeForceMagnitudeMinNewtons;
            return this;
        }
    }
    
    /**
     * The tick argument is in 1/1024 s, matching getCrankRevsTicksPerSecond. It is not reduced
     * modulo the 64000 ms rollover.
     */
    public CPMMS_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
        synchronized (values) {
            values.hasCrankRevs = true;
            values.crankRevs = crankRevs;
            values.crankRevsTicks = crankRevsTicks_1_1024Sec;
            return this;
        }
    }
    
    /**
     * The tick argument is in 1/2048 s, matching getWheelRevsTicksPerSecond, and is likewise
     * stored without reduction.
     */
    public CPMMS_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_2048Sec) {
        synchronized (values) {
            values.hasWheelRevs = true;
            values.wheelRevs = wheelRevs;
            values.wheelRevsTicks = wheelRevsTicks_1_2048Sec;
            return this;
        }
    }
    
    /**
     * The percentage is stored exactly as given; nothing checks that it lies between 0 and 100.
     */
    public CPMMS_Packet setPedalPowerBalance(boolean powerBalanceKnownLeft, float pedalPowerBalancePercent) {
        synchronized (values) {
            values.hasPedalPowerBalance = true;
            values.powerBalanceKnownLeft = powerBalanceKnownLeft;
            values.pedalPowerBalancePercent = pedalPowerBalancePercent;
            return this;
        }
    }

}
