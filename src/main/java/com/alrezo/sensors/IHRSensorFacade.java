/*
 * Defines the single receiver to which the four sensor adapter classes forward connector events.
 * Those events are device discovery and loss, connector state, capability detection and errors for
 * each connection, and heart-rate samples. One object implementing this interface can be handed to
 * every adapter, so it sees all of these events in one place.
 */
package com.alrezo.sensors;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

public interface IHRSensorFacade {
    void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType);

    void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError sensorConnectionError);

    /**
     * Called when a device is discovered, with the same parameters the discovery listener
     * received.
     */
    void onDeviceDiscovered(ConnectionParams cp);

    void onDiscoveredDeviceLost(ConnectionParams connectionParams);

    void connectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState state);

    void onHeartrateData(Heartrate.Data data);
}
