/*
 * Gives every raw sensor reading a fixed time stamp, set once through the subclass constructor.
 */
package com.ralrevio.connector.data;

/**
 * Base of the polled raw sensor data objects: a time stamp in ms since the java reference.
 */
public abstract class SensorRawData {

    public final long timestamp;

    protected SensorRawData(long timestamp) {
        this.timestamp = timestamp;
    }
}
