/*
 * Listens to one sensor connection and forwards newly detected capabilities and connection errors
 * to the facade, along with the connection they came from. Connection state changes are only
 * logged, so the facade does not see state transitions through this listener.
 */
package com.alrezo.sensors;

import android.util.Log;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.SensorConnection;

public class ClockitHRSensorListener implements SensorConnection.Listener {

    /**
     * Receives capability and error events; it must be non-null.
     */
    private IHRSensorFacade facade;

    public ClockitHRSensorListener(IHRSensorFacade facade){
        this.facade = facade;
    }

    @Override
    public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {
        this.facade.onNewCapabilityDetected(sensorConnection, capabilityType);
    }

    @Override
    public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {
        this.facade.onSensorConnectionError(sensorConnection,sensorConnectionError);
    }

    @Override
    public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
        // Neither the connection nor the new state is logged or forwarded.
        Log.d("WahooClockit", "onSensorConnectionStateChanged");
    }
}
