/*
 * Holds one immutable heart rate reading, made of the computed rate and the accumulated beat
 * count, with its time stamp kept by SensorData.
 */
package com.ralrevio.connector.data;

public class HeartrateData extends SensorData {

    public final int computedHeartrate; // In BPM

    public final float accumBeatCount; // In beats

    public HeartrateData(long timestamp, int computedHeartrate, float accumBeatCount) {
        super(timestamp);
        this.computedHeartrate = computedHeartrate;
        this.accumBeatCount = accumBeatCount;
    }

    @Override
    public String toString() {
        return "HeartrateData [computedHeartrate=" + computedHeartrate + ", accumBeatCount=" + accumBeatCount + ", timestamp=" + timestamp + "]";
    }
}
