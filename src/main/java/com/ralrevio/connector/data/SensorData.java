/*
 * Gives every sensor reading a fixed time stamp, set once through the subclass constructor.
 */
package com.ralrevio.connector.data;

/**
 * Base of the polled sensor data objects: a time stamp in ms since the java reference.
 */
public abstract class SensorData {

    public final long timestamp;

    protected SensorData(long timestamp) {
        this.timestamp = timestamp;
    }
}
