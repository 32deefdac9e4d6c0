/*
 * Receives hardware connector callbacks and forwards only connector state changes to the facade.
 * Sensor connect, disconnect, data-available and firmware-update events are only logged under a
 * shared debug tag, so the facade is not told about them here. The facade passed in is used
 * without a null check.
 */
package com.alrezo.sensors;

import android.util.Log;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;

public class ClockitHRConnectorCallback implements HardwareConnector.Callback {

    /**
     * Receives connector state changes; it must be non-null before any callback arrives.
     */
    private IHRSensorFacade facade;

    public ClockitHRConnectorCallback(IHRSensorFacade facade){
        this.facade = facade;
    }

    @Override
    public void connectedSensor(SensorConnection connection) {
        // Only logged, so the facade learns of a connection only through the separate sensor
        // listener's capability events.
        Log.d("WahooClockit", "connectedSensor"+connection + "");
    }

    @Override
    public void connectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState state) {
        // Passes the network type and state unchanged.
        this.facade.connectorStateChanged(networkType,state);
    }

    @Override
    public void disconnectedSensor(SensorConnection connection) {
        Log.d("WahooClockit", "disconnectedSensor");
    }

    @Override
    public void hasData() {
        Log.d("WahooClockit", "hasData");
    }

    @Override
    public void onFirmwareUpdateRequired(SensorConnection connection, String currentFirmwareVersion, String recommendedFirmwareVersion) {
        Log.d("WahooClockit", "onFirmwareUpdateRequired");
    }
}
