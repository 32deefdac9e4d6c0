/*
 * Implements the ANT+ network with no radio behind it. Every query answers as if there were no
 * hardware, no discovery and no connections, and the calls that would change state do nothing. The
 * constructor keeps neither its context nor its observer, so no callback ever comes from this
 * stack. Callers can treat it like any other Stack and learn from the HARDWARE_NOT_SUPPORTED
 * results that nothing will happen.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.Collection;
import java.util.Collections;

/**
 * The ANT+ network. This build has no ANT radio service to talk to, so the stack reports the
 * hardware as not supported: nothing is discovered and nothing connects.
 */
public class ANTStack extends Stack {

    private static final Logger log = new Logger(ANTStack.class);

    /**
     * Context and observer are dropped here, so the observer is never told of a hardware state or
     * connection.
     */
    public ANTStack(Context context, Stack.Observer observer) {
        log.i("construct: ANT hardware not supported");
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.ANT;
    }

    @Override
    public HardwareConnectorState getHardwareState() {
        return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public DiscoveryResultCode startDiscovery(SensorType sensorType, DiscoveryListener listener) {
        log.w("startDiscovery: ANT hardware not supported");
        // The listener is not kept, so it never receives a discovered device.
        return DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public void stopDiscovery() {
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    @Override
    public Collection<? extends ConnectionParams> getDiscoveredConnectionParams(SensorType sensorType) {
        // An empty list instead of null lets callers loop over the result without a check.
        return Collections.emptyList();
    }

    /**
     * @return null: without ANT hardware there is no connection
     */
    @Override
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener listener) {
        log.e("requestSensorConnection: ANT hardware not supported", connectionParams);
        // Callers must handle null, since no SensorConnection is ever created here.
        return null;
    }

    @Override
    public void requestSensorDisconnection(SensorConnection sensorConnection) {
    }

    @Override
    public void disconnectAll() {
    }

    @Override
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        // Null is the same "no connection" answer that requestSensorConnection gives.
        return null;
    }

    @Override
    public Collection<? extends SensorConnection> getSensorConnections(SensorType sensorType) {
        return Collections.emptyList();
    }

    @Override
    public boolean hasNewData() {
        // With no connections there is never unread data.
        return false;
    }

    @Override
    public void shutdown() {
    }
}
