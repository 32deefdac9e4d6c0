package com.alrezo.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Bluetooth LE heart-rate strap, played through Robolectric's Bluetooth shadows.
 * It advertises the Heart Rate service, answers a GATT connection while in range, offers the
 * Heart Rate (measurement, notify), Battery (level, read and notify) and Generic Access (device
 * name, read) services, and sends Heart Rate Measurement notifications with the bytes a test gives
 * it, once the central has enabled them.
 */
public class HeartRateStrap {

    private static final UUID CCCD = sig(0x2902);

    private final BluetoothDevice device;
    private final byte[] advertisement;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattCharacteristic batteryLevel;

    /** The central's current link, null while none is open. */
    private BluetoothGatt gatt;
    private boolean inRange = true;

    public HeartRateStrap(String address, String name, int batteryPercent) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The name the phone learnt from the advertisement.
        shadowOf(device).setName(name);

        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        advertisement = new byte[9 + nameBytes.length];
        byte[] head = { 2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, (byte) (nameBytes.length + 1), 0x09 };
        System.arraycopy(head, 0, advertisement, 0, head.length);
        System.arraycopy(nameBytes, 0, advertisement, head.length, nameBytes.length);

        measurement = characteristic(0x2A37, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        batteryLevel = characteristic(0x2A19, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        batteryLevel.setValue(new byte[] { (byte) batteryPercent });
        BluetoothGattCharacteristic deviceName = characteristic(0x2A00, BluetoothGattCharacteristic.PROPERTY_READ);
        deviceName.setValue(name);
        services.add(service(0x180D, measurement));
        services.add(service(0x180F, batteryLevel));
        services.add(service(0x1800, deviceName));

        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** One advertisement, heard by every LE scan running on the phone while the strap is in range. */
    public void advertise(int rssi) {
        if (!inRange) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, advertisement);
        }
    }

    /**
     * Sends one Heart Rate Measurement notification.
     *
     * @return false when no link is open or the central has not enabled notifications
     */
    public boolean sendMeasurement(byte... value) {
        if (gatt == null || !Arrays.equals(measurement.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        measurement.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        return true;
    }

    /** The strap goes out of range: the open link drops and connection attempts go unanswered. */
    public void leave() {
        inRange = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            gatt = null;
        }
    }

    public void comeBack() {
        inRange = true;
    }

    private void onConnectGatt(final BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        for (BluetoothGattService service : services) {
            shadowOf(newGatt).addDiscoverableService(service);
        }
        shadowOf(newGatt).allowCharacteristicNotification(measurement);
        shadowOf(newGatt).allowCharacteristicNotification(batteryLevel);
        // A new link starts with notifications off.
        measurement.getDescriptor(CCCD).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        batteryLevel.getDescriptor(CCCD).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt = newGatt;
        // The link comes up after connectGatt has returned, as over the air.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(int code, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(sig(code), properties, BluetoothGattCharacteristic.PERMISSION_READ);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private static BluetoothGattService service(int code, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(sig(code), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    private static UUID sig(int code) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
    }
}
