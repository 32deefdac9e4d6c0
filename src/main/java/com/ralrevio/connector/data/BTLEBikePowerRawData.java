/*
 * Carries only the time stamp of a raw cycling power reading.
 */
package com.ralrevio.connector.data;

public class BTLEBikePowerRawData extends SensorRawData {

    public BTLEBikePowerRawData(long timestamp) {
        super(timestamp);
    }
}
