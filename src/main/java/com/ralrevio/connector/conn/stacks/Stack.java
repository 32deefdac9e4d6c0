/*
 * Declares the operations the connector uses on every radio network, plus the Observer through
 * which a network reports connection progress, hardware state and firmware needs. Discovery is
 * started per sensor type with a listener but stopped as a whole, since stopDiscovery takes no
 * type. The params that discovery yields are passed to requestSensorConnection. The returned
 * SensorConnection is what lookup, disconnection and hasNewData then work on. Connections are
 * found by their ConnectionParams, so equal params name a single connection.
 */
package com.ralrevio.connector.conn.stacks;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.Collection;

/**
 * One radio network: discovery of its sensors and the connections to them.
 */
public abstract class Stack {

    /**
     * Each callback carries the reporting stack, so one observer can serve several networks and
     * tell them apart.
     */
    public interface Observer {

        public void onDeviceConnecting(Stack stack, SensorConnection sensorConnection);

        public void onDeviceConnected(Stack stack, SensorConnection sensorConnection);

        public void onDeviceDisconnecting(Stack stack, SensorConnection sensorConnection);

        public void onDeviceDisconnected(Stack stack, SensorConnection sensorConnection);

        public void onHardwareStateChanged(Stack stack, HardwareConnectorState hardwareState);

        public void onFirmwareUpdateRequired(Stack stack, SensorConnection sensorConnection, String currentFirmwareVersion,
                String recommendedFirmwareVersion);
    }

    public abstract NetworkType getNetworkType();

    public abstract HardwareConnectorState getHardwareState();

    /**
     * Problems come back as a result code rather than an exception, so the caller reads it to tell
     * missing hardware, disabled hardware and other failures apart.
     */
    public abstract DiscoveryResultCode startDiscovery(SensorType sensorType, DiscoveryListener listener);

    public abstract void stopDiscovery();

    public abstract boolean isDiscovering();

    /**
     * Filtered to one sensor type; the implementations return a new or empty collection rather
     * than null.
     */
    public abstract Collection<? extends ConnectionParams> getDiscoveredConnectionParams(SensorType sensorType);

    /**
     * @return the connection to the sensor, the existing one if the parameters are already
     *         connected
     */
    public abstract SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener listener);

    public abstract void requestSensorDisconnection(SensorConnection sensorConnection);

    public abstract void disconnectAll();

    public abstract SensorConnection getSensorConnection(ConnectionParams connectionParams);

    /**
     * Returns only connections whose params have the given sensor type.
     */
    public abstract Collection<? extends SensorConnection> getSensorConnections(SensorType sensorType);

    /** @return true when any connection has data not yet read */
    public abstract boolean hasNewData();

    public abstract void shutdown();
}
