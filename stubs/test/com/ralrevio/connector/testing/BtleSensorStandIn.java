/*
 * Stands in for a Bluetooth LE sensor (strap, power meter, trainer, display...) on Robolectric's
 * Bluetooth shadows: it advertises to LE scans, accepts GATT connections, serves the
 * characteristics a test adds, answers reads with their values, notifies only once the client
 * enabled it in the configuration descriptor, records writes and hands them to the test to answer.
 */
package com.ralrevio.connector.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class BtleSensorStandIn {

    public interface WriteHandler {
        void onWrite(BtleSensorStandIn sensor, UUID characteristic, byte[] value);
    }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /** The phone's Bluetooth LE radio: present, allowed and on. */
    public static void radioOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<String> writes = new ArrayList<>();
    private WriteHandler writeHandler;
    private int discoveryStatus = BluetoothGatt.GATT_SUCCESS;
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;

    public BtleSensorStandIn(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Adds a characteristic (and its service), served from the next connection on. */
    public BtleSensorStandIn add(UUID serviceUuid, UUID uuid, int properties, int... value) {
        BluetoothGattService service = null;
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(serviceUuid)) {
                service = s;
            }
        }
        if (service == null) {
            service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(service);
        }
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value.length > 0) {
            ch.setValue(bytes(value));
        }
        service.addCharacteristic(ch);
        return this;
    }

    /** Gives a characteristic its user description descriptor (0x2901) with this text. */
    public BtleSensorStandIn describe(UUID uuid, String text) {
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ);
        description.setValue(text.getBytes(StandardCharsets.UTF_8));
        find(uuid).addDescriptor(description);
        return this;
    }

    public void onWrite(WriteHandler writeHandler) {
        this.writeHandler = writeHandler;
    }

    /** The GATT status that service discoveries report from now on, e.g. 129 for one that failed. */
    public void discoveryStatus(int status) {
        discoveryStatus = status;
    }

    /** Reports this sensor, with the given advertising data, to every running LE scan. */
    public void advertise(int rssi, byte[] scanRecord) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, rssi, scanRecord);
        }
    }

    /** Sets the value; notifies or indicates it when the connected client has enabled that. */
    public void send(UUID uuid, int... value) {
        BluetoothGattCharacteristic ch = find(uuid);
        ch.setValue(bytes(value));
        BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
        byte[] config = cccd != null ? cccd.getValue() : null;
        // Any nonzero first byte of the configuration descriptor counts as enabled, so
        // notification and indication are handled alike. Both go straight to
        // onCharacteristicChanged. Over the air, an indication also has to be confirmed by the
        // client before the sensor may send the next one, and nothing here waits for that.
        if (gatt != null && shadowOf(gatt).isConnected() && config != null && config[0] != 0) {
            client.onCharacteristicChanged(gatt, ch);
        }
    }

    /** The writes so far, each as "uuid-prefix hex bytes", e.g. "e006 42 c8 00". */
    public List<String> getWrites() {
        return writes;
    }

    /** Drops the connection, as a sensor that restarts; the client reconnects on its own. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private static byte[] bytes(int[] values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(uuid) != null) {
                return s.getCharacteristic(uuid);
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(ch);
            }
        }
        // connectGatt() returns first, as on a phone.
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Passes the GATT events to the client, and each write to the sensor. */
    private class Link extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Robolectric's discovery status is dropped, and the value set through discoveryStatus
            // is passed on instead. On a phone, the client sees the status the Bluetooth stack
            // reported.
            client.onServicesDiscovered(g, discoveryStatus);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            client.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            client.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            client.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            final UUID uuid = ch.getUuid();
            final byte[] value = ch.getValue().clone();
            StringBuilder text = new StringBuilder(uuid.toString().substring(4, 8));
            for (byte b : value) {
                text.append(String.format(" %02x", b));
            }
            writes.add(text.toString());
            client.onCharacteristicWrite(g, ch, status);
            if (writeHandler != null) {
                handler.post(() -> writeHandler.onWrite(BtleSensorStandIn.this, uuid, value));
            }
        }
    }
}
