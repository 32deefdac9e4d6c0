/*
 * Holds one decoded speed and cadence reading: cumulative crank and wheel revolutions, their
 * accumulated times and instant RPM, with event time stamps and overflow flags. Only the reading's
 * time stamp and the two revolution times are fixed at construction.
 */
package com.ralrevio.connector.data;

/**
 * Speed and cadence fields are filled by the device; the times in s, the time stamps in ms.
 */
public class BikeSpeedCadenceData extends SensorData {

    public final long wheelRevsTimeMs;
    public final long crankRevsTimeMs;

    public long accumCrankRevolutions;
    public float accumCadenceTime;
    public int instantCrankRPM;
    public long cadenceTimestamp;
    public boolean cadenceTimestampOverflow;

    public boolean speedSupported;
    public long accumWheelRevolutions;
    public float accumSpeedTime;
    public int instantWheelRPM;
    public long speedTimestamp;
    public boolean speedTimestampOverflow;

    public BikeSpeedCadenceData(long timestamp, long wheelRevsTimeMs, long crankRevsTimeMs) {
        super(timestamp);
        this.wheelRevsTimeMs = wheelRevsTimeMs;
        this.crankRevsTimeMs = crankRevsTimeMs;
    }
}
