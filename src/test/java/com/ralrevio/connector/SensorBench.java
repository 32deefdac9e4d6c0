package com.ralrevio.connector;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.testing.BtleSensorStandIn;
import com.ralrevio.connector.testing.UpdateServerStandIn;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Connects a sensor stand-in through HardwareConnector as a client does (discovery, connection,
 * capabilities); what the connector, the connection and the tests' listeners report goes to
 * events.
 */
public abstract class SensorBench {

    /**
     * Aliases of Android's GATT property bits, so sensor definitions can combine them, e.g. READ |
     * NOTIFY.
     */
    public static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    public static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    public static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    public static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    public static final int WRITE_NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    /**
     * Every recorder proxy appends here in call order; tests may clear it so they assert only on
     * later calls.
     */
    protected final List<String> events = new ArrayList<>();
    protected HardwareConnector connector;
    protected SensorConnection connection;
    protected UpdateServerStandIn server;

    /**
     * Puts a 16-bit code into the Bluetooth base UUID, so 0x1816 gives
     * 00001816-0000-1000-8000-00805f9b34fb.
     */
    public static UUID service(int code) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
    }

    public static UUID uuid(BTLECharacteristic.Type type) {
        return type.getUuid();
    }

    public static void idle(double seconds) {
        // Advances the paused main looper's clock and runs whatever falls due; fractions of a
        // millisecond are truncated, so 0.01 gives 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Waits for the update server's replies, as the main looper runs. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 1500 rounds, about 15 s of real time and 15 s of looper time,
        // and the caller's assertions then fail; the sleep gives the server's own thread time to
        // reply, and the idle delivers what was posted to the main looper.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0.01);
        }
    }

    /**
     * A listener of any interface that adds each call to events, e.g. "onLoadComplete[]"; the
     * connector's periodic hasData() is left out.
     */
    protected <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            switch (method.getName()) {
            // Identity-based hashCode and equals let the connector keep the proxies in sets and
            // remove them as listeners; recording these calls would also flood events.
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "hasData":
                return null;
            default:
                // Arguments appear through their toString, so tests match strings such as
                // onDeviceInfo[SERIAL_NUMBER, 456].
                events.add(method.getName() + (args != null ? Arrays.toString(args) : "[]"));
                return null;
            }
        }));
    }

    /** Finds the sensor, which advertises the given 16-bit service, and connects to it. */
    protected void connect(BtleSensorStandIn sensor, SensorType type, int advertisedService) {
        BtleSensorStandIn.radioOn();
        connector = new HardwareConnector(RuntimeEnvironment.getApplication(), recorder(HardwareConnector.Callback.class));
        connector.startDiscovery(type, NetworkType.BTLE, recorder(DiscoveryListener.class));
        // One advertising structure: length 3, type 0x03 (complete list of 16-bit service UUIDs),
        // then the UUID with its low byte first, so 0x1816 goes out as 0x16, 0x18.
        sensor.advertise(-50, new byte[] { 3, 0x03, (byte) advertisedService, (byte) (advertisedService >> 8) });
        // Lets discovery process the advertisement before it is stopped.
        idle(0.1);
        connector.stopDiscovery(NetworkType.BTLE);
        // Takes the first discovered params; if the sensor was not found, next() throws
        // NoSuchElementException.
        connection = connector.requestSensorConnection(connector.getDiscoveredConnectionParams(NetworkType.BTLE, type).iterator().next(),
                recorder(SensorConnection.Listener.class));
        // Two seconds of looper time for the connection and its service discovery to settle.
        idle(2);
    }

    @SuppressWarnings("unchecked")
    protected <T> T capability(Capability.CapabilityType type) {
        Capability capability = connection.getCurrentCapability(type);
        // The failure message carries the recorded events, which show how far the connection got.
        assertNotNull(type + " not offered; events " + events, capability);
        // The cast is unchecked, so a wrong T fails with ClassCastException only where the caller
        // uses the result.
        return (T) capability;
    }

    @After
    public void shutdown() {
        if (connector != null) {
            connector.shutdown();
            // Idles for a second after shutdown so the connector's posted teardown runs before the
            // next test.
            idle(1);
        }
        if (server != null) {
            server.stop();
        }
    }
}
