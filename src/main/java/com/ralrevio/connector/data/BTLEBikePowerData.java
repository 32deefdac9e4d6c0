/*
 * Holds one decoded cycling power reading: the power, accumulated power and torque, and the crank
 * and wheel revolution counts with their event time stamps and overflow flags. Only the reading's
 * time stamp and the two revolution times are fixed at construction.
 */
package com.ralrevio.connector.data;

import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * Power, cadence and wheel fields are filled by the device; time stamps in ms.
 */
public class BTLEBikePowerData extends SensorData {

    /**
     * Set once in the constructor, unlike the public mutable fields below.
     */
    public final long wheelRevsTimeMs;
    public final long crankRevsTimeMs;

    public HardwareConnectorTypes.BikePowerType sensorType;
    public int instantPower;
    public double accumulatedPower;
    public double accumulatedTorque;

    public boolean crankRevolutionSupported;
    public int instantCadence;
    public long crankRevolutions;
    public long crankTimestamp;
    public long crankTime;
    public boolean crankTimestampOverflow;

    public boolean wheelRevolutionSupported;
    public int instantWheelRPM;
    public long wheelRevolutions;
    public long wheelTimestamp;
    public long wheelTime;
    public boolean wheelTimestampOverflow;

    public long accumulatedEventCount;
    public long accumulatedTimestamp;
    public boolean accumulatedTimestampOverflow;
    public long accumulatedTime;

    public BTLEBikePowerData(long timestamp, long wheelRevsTimeMs, long crankRevsTimeMs) {
        super(timestamp);
        this.wheelRevsTimeMs = wheelRevsTimeMs;
        this.crankRevsTimeMs = crankRevsTimeMs;
    }
}
