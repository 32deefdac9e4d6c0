/*
 * Reuses BTLEDevice for a display; only the sensor type and the data read differ.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.SensorData;

/**
 * Manages a bluetooth display connection. The display is driven through its Rflkt capability; it
 * has no sensor data to poll.
 */
public class BTLEDisplayDevice extends BTLEDevice {

    public BTLEDisplayDevice(Context context, BTLEConnectionParams connectionParams, GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        return HardwareConnectorTypes.SensorType.DISPLAY;
    }

    @Override
    public SensorData getData() {
        // The data flag is cleared on each read, and null follows because a display produces no
        // SensorData.
        clearHasData();
        return null;
    }
}
