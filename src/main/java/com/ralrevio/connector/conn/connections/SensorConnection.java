/*
 * Joins one client request to one device. The constructor builds the device through
 * GenericDeviceFactory with a private observer, and everything the device reports comes back
 * through that observer. State changes go first to the stack's observer and then to the client
 * listener; capability notices go only to the listener, and firmware notices only to the stack.
 * The getters read straight through to the device. disconnect marks the connection, so later
 * device errors are logged rather than reported.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.GenericDeviceFactory;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.util.log.GoogleAnalytics;

/**
 * A client's connection to one sensor. It owns the device, passes the device's state changes to
 * its stack and to the client's listener, and the device's capabilities to the client. Callbacks
 * run on the thread that requested the connection.
 */
public class SensorConnection {

    private static final Logger log = new Logger(SensorConnection.class);

    /**
     * What the client sees; every call passes this connection, so one listener can serve several
     * connections.
     */
    public interface Listener {

        public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType);

        public void onSensorConnectionError(SensorConnection sensorConnection, SensorConnectionError error);

        public void onSensorConnectionStateChanged(SensorConnection sensorConnection, SensorConnectionState state);
    }

    private final Context context;

    private final Stack stack;

    /**
     * Receives the stack as an argument on every call, together with this connection.
     */
    private final Stack.Observer stackObserver;

    private final Listener listener;

    private final GenericDevice device;

    /** Set once the client disconnects; errors are not reported after that. */
    private volatile boolean disconnectRequested = false;

    /**
     * Each state callback reads device.getConnectionState() at call time rather than passing a
     * fixed value, so the listener gets whatever state the device holds then.
     */
    private final GenericDevice.Observer deviceObserver = new GenericDevice.Observer() {

        @Override
        public void onDeviceConnecting(GenericDevice device) {
            stackObserver.onDeviceConnecting(stack, SensorConnection.this);
            listener.onSensorConnectionStateChanged(SensorConnection.this, device.getConnectionState());
        }

        @Override
        public void onDeviceConnected(GenericDevice device) {
            stackObserver.onDeviceConnected(stack, SensorConnection.this);
            listener.onSensorConnectionStateChanged(SensorConnection.this, device.getConnectionState());
        }

        @Override
        public void onDeviceDisconnecting(GenericDevice device) {
            stackObserver.onDeviceDisconnecting(stack, SensorConnection.this);
            listener.onSensorConnectionStateChanged(SensorConnection.this, device.getConnectionState());
        }

        @Override
        public void onDeviceDisconnected(GenericDevice device) {
            stackObserver.onDeviceDisconnected(stack, SensorConnection.this);
            listener.onSensorConnectionStateChanged(SensorConnection.this, device.getConnectionState());
        }

        @Override
        public void onDeviceError(GenericDevice device, SensorConnectionError sensorError) {
            // Once disconnect() has set the flag, errors go only to the log: neither analytics nor
            // the listener hears of them.
            if (disconnectRequested) {
                log.w("onDeviceError after disconnect", sensorError);
                return;
            }
            // Recorded for analytics before the listener is told, so a listener that throws still
            // leaves the record.
            GoogleAnalytics.deviceError(context, SensorConnection.this, sensorError);
            listener.onSensorConnectionError(SensorConnection.this, sensorError);
        }

        @Override
        public void onFirmwareUpdateRequired(GenericDevice device, String currentFirmwareVersion, String recommendedFirmwareVersion) {
            // Only the stack observer hears of this; the client Listener has no firmware callback.
            stackObserver.onFirmwareUpdateRequired(stack, SensorConnection.this, currentFirmwareVersion, recommendedFirmwareVersion);
        }

        @Override
        public void onNewCapabilityDetected(GenericDevice device, Capability.CapabilityType capabilityType) {
            // Passed straight through; the capability object itself is fetched later through
            // getCurrentCapability.
            listener.onNewCapabilityDetected(SensorConnection.this, capabilityType);
        }
    };

    public SensorConnection(Context context, Stack stack, Stack.Observer stackObserver, ConnectionParams connectionParams,
            Listener listener) {
        this.context = context;
        this.stack = stack;
        this.stackObserver = stackObserver;
        this.listener = listener;
        // The observer is a field initializer, so it is set before the device is made.
        this.device = GenericDeviceFactory.create(context, connectionParams, deviceObserver);
    }

    public ConnectionParams getConnectionParams() {
        return device.getConnectionParams();
    }

    public NetworkType getNetworkType() {
        return device.getConnectionParams().getNetworkType();
    }

    public String getDeviceName() {
        return device.getName();
    }

    /**
     * @return the capability object (the helper offering it), or null while it is not known
     */
    public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
        // The device decides. The answer can change as capabilities are found, so ask again after
        // onNewCapabilityDetected.
        return device.getCurrentCapability(capabilityType);
    }

    public boolean hasData() {
        return device.hasData();
    }

    public void disconnect() {
        // The flag is set before device.disconnect(), so an error raised while disconnecting is
        // already suppressed; volatile makes the write visible to the thread that delivers device
        // errors.
        disconnectRequested = true;
        device.disconnect();
    }

    @Override
    public String toString() {
        return "SensorConnection [" + device + "]";
    }
}
