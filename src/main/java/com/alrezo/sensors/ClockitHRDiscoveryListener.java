/*
 * Forwards device discovery and device loss to the facade, handing over the same ConnectionParams
 * it received. Signal-strength changes are only logged and never reach the facade.
 */
package com.alrezo.sensors;

import android.util.Log;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

public class ClockitHRDiscoveryListener implements DiscoveryListener {

    /**
     * Shared target for both forwarded events; it must be non-null.
     */
    private IHRSensorFacade facade;

    public ClockitHRDiscoveryListener(IHRSensorFacade facade){
        this.facade = facade;
    }

    @Override
    public void onDeviceDiscovered(ConnectionParams cp) {
        this.facade.onDeviceDiscovered(cp);
    }

    @Override
    public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
        this.facade.onDiscoveredDeviceLost(connectionParams);
    }

    @Override
    public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {
        // The rssi value is not logged; only the connection parameters are printed.
        Log.d("WahooClockit", "onDiscoveredDeviceRssiChanged "+connectionParams.toString());
    }
}
