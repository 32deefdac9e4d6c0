/*
 * Heartrate sensor device built on BTLEDevice. It reports its type as HEARTRATE, and getData
 * packages the latest reading from the registered HRM_Helper as HeartrateData.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.HeartrateData;
import com.ralrevio.connector.data.SensorData;

/**
 * Manages a bluetooth heartrate sensor connection.
 */
public class BTLEHeartrateDevice extends BTLEDevice {

    private static final Logger log = new Logger(BTLEHeartrateDevice.class);

    public BTLEHeartrateDevice(Context context, BTLEConnectionParams connectionParams, GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    /**
     * HRM_Helper serves as the Heartrate capability. This returns null until service discovery has
     * registered one.
     */
    private Heartrate getHeartrateCapability() {
        return getCharacteristicHelper(HRM_Helper.class);
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        return HardwareConnectorTypes.SensorType.HEARTRATE;
    }

    @Override
    public SensorData getData() {
        // The has-data flag is cleared on every call, including calls that return null.
        clearHasData();

        final SensorData result;

        // Null comes back while either the helper or its first reading is missing. Otherwise a
        // reading of 72 bpm with 1500 accumulated beats becomes HeartrateData(timeStampMillis, 72,
        // 1500.0f), with the time given in milliseconds since the reference.
        final Heartrate heartrate = getHeartrateCapability();

        if (heartrate == null) {
            log.w("getData heartrate capability not yet known");
            result = null;
        } else {
            Heartrate.Data data = heartrate.getHeartrateData();
            if (data == null) {
                log.w("getData heartrate data not yet known");
                result = null;
            } else {

                final int heartrate_bpm = data.getHeartrate();
                final float accumBeatCount = data.getAccumBeatCount();
                final long timeStampMillis = data.getTime().asMillisecondsSinceRef();

                result = new HeartrateData(timeStampMillis, heartrate_bpm, accumBeatCount);
            }

        }

        return result;
    }
}
