package com.ralrevio.connector;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.testing.BtleSensorStandIn;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects a sensor stand-in through HardwareConnector as a client does: discovery, connection,
 * capabilities. Records what the connector and connection report in events.
 */
public abstract class SensorBench {

    public static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    public static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    public static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    public static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    protected final List<String> events = new ArrayList<>();

    protected HardwareConnector connector;

    protected SensorConnection connection;

    public static UUID service(int code) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
    }

    public static UUID uuid(BTLECharacteristic.Type type) {
        return type.getUuid();
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    public static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Finds the sensor, advertising the given 16-bit service, and connects to it. */
    protected SensorConnection connect(BtleSensorStandIn sensor, SensorType type, int advertisedService) {
        BtleSensorStandIn.radioOn();
        connector = new HardwareConnector(RuntimeEnvironment.getApplication(), new HardwareConnector.Callback() {
            public void hasData() {
            }

            public void connectedSensor(SensorConnection sc) {
                events.add("connected");
            }

            public void disconnectedSensor(SensorConnection sc) {
                events.add("disconnected");
            }

            public void connectorStateChanged(NetworkType networkType, HardwareConnectorState state) {
            }

            public void onFirmwareUpdateRequired(SensorConnection sc, String current, String recommended) {
                events.add("update " + current + " > " + recommended);
            }
        });
        final List<ConnectionParams> found = new ArrayList<>();
        connector.startDiscovery(type, NetworkType.BTLE, new DiscoveryListener() {
            public void onDeviceDiscovered(ConnectionParams params) {
                found.add(params);
            }

            public void onDiscoveredDeviceLost(ConnectionParams params) {
            }

            public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) {
            }
        });
        sensor.advertise(-50, bytes(3, 0x03, advertisedService, advertisedService >> 8));
        idle(0.1);
        connector.stopDiscovery(NetworkType.BTLE);
        connection = connector.requestSensorConnection(found.get(0), new SensorConnection.Listener() {
            public void onNewCapabilityDetected(SensorConnection sc, Capability.CapabilityType type) {
                events.add("capability " + type);
            }

            public void onSensorConnectionError(SensorConnection sc, SensorConnectionError error) {
                events.add("error " + error);
            }

            public void onSensorConnectionStateChanged(SensorConnection sc, SensorConnectionState state) {
            }
        });
        idle(2);
        return connection;
    }

    @SuppressWarnings("unchecked")
    protected <T> T capability(Capability.CapabilityType type) {
        Capability capability = connection.getCurrentCapability(type);
        assertNotNull(type + " not offered; events " + events, capability);
        return (T) capability;
    }

    @After
    public void shutdown() {
        if (connector != null) {
            connector.shutdown();
            idle(12);
        }
    }
}
