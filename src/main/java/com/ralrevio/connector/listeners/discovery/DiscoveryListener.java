package com.ralrevio.connector.listeners.discovery;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Receives the devices a discovery finds. Called on the thread that created the HardwareConnector.
 */
public interface DiscoveryListener {

    /** A device is seen for the first time in this discovery. */
    public void onDeviceDiscovered(ConnectionParams connectionParams);

    /** A discovered device has not been seen for a while. */
    public void onDiscoveredDeviceLost(ConnectionParams connectionParams);

    /** A discovered device was seen again with another signal strength. */
    public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi);
}
