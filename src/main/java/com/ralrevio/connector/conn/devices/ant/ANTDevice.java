/*
 * Exposes an ANT+ sensor through the GenericDevice interface using only its connection params.
 * Name, RSSI and manufacturer come from the params, while connection state, data and disconnect
 * have fixed answers.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.SensorData;

/**
 * An ANT+ sensor. This build has no ANT radio service, so the device never connects and holds no
 * data.
 */
public class ANTDevice extends GenericDevice {

    private static final Logger log = new Logger(ANTDevice.class);

    public ANTDevice(Context context, ANTConnectionParams connectionParams, GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public String getName() {
        return getConnectionParams().getName();
    }

    @Override
    public String getAddress() {
        // The address is the ANT device number written in decimal.
        return Integer.toString(((ANTConnectionParams) getConnectionParams()).getDeviceNumber());
    }

    @Override
    public HardwareConnectorTypes.SensorSubType getSensorSubType() {
        return HardwareConnectorTypes.SensorSubType.UNSPECIFIED;
    }

    @Override
    public boolean hasData() {
        // Always false, matching getData, which always returns null.
        return false;
    }

    @Override
    public SensorData getData() {
        return null;
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Always DISCONNECTED, and this class sends no state changes.
        return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

    @Override
    public int getRssi() {
        // Comes from the params, which for ANT always give 0.
        return getConnectionParams().getRssi();
    }

    @Override
    public String getDeviceManufacturer() {
        return getConnectionParams().getManufacturer();
    }

    @Override
    public void disconnect() {
        // Only logs: no link is closed and no observer callback follows.
        log.i("disconnect");
    }
}
