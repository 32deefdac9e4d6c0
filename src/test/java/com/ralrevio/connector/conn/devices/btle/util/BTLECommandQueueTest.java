/*
 * Runs BTLECommandQueue against a Robolectric shadow GATT whose callback logs each descriptor
 * write and characteristic read and reports it back to the queue as complete. Because of that, a
 * single call to executeCurrentCommandAndCheckNext drives the whole queue once it has started.
 * setUp must run first: it builds the queue around the shared gatt, records device errors in log,
 * and allows local notifications only for the heart rate characteristic. Tests assert the order of
 * the log entries, the descriptor value written and how many commands remain in getSummary.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.devices.btle.util.BTLECommandQueueElement.CommandType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT operations run one at a time, each after the previous one completed; enabling
 * notifications also enables them locally.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class BTLECommandQueueTest {

    /**
     * Device errors and completed GATT operations, in the order they happened.
     */
    private final List<String> log = new ArrayList<>();

    private BTLECommandQueue queue;

    private final BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));

    private final BTLECharacteristic hrm = characteristic(BTLECharacteristic.Type.HEARTRATE_MEASUREMENT);

    private final BTLECharacteristic battery = characteristic(BTLECharacteristic.Type.BATTERY_LEVEL);

    /**
     * Builds a characteristic that can notify and be read; it carries the client configuration
     * descriptor that enabling notifications writes, and the value {0, 60} that a read returns.
     */
    private static BTLECharacteristic characteristic(BTLECharacteristic.Type type) {
        BluetoothGattCharacteristic raw = new BluetoothGattCharacteristic(type.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        raw.addDescriptor(new BluetoothGattDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION.getUuid(),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        raw.setValue(new byte[] { 0, 60 });
        // Adds the characteristic to a throwaway service with a random UUID, so it has a parent
        // service.
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(raw);
        return BTLECharacteristic.create(raw);
    }

    private void setUp() {
        queue = new BTLECommandQueue(new BTLECommandQueue.Callback() {
            @Override
            public BluetoothGatt getBluetoothGatt() {
                return gatt;
            }

            @Override
            public void onDeviceError(SensorConnectionError error) {
                log.add("error " + error);
            }
        });
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                log.add("descriptor " + BTLECharacteristic.create(descriptor.getCharacteristic()).getType());
                // Reporting completion lets the queue issue the next command, which is why both
                // commands run after a single execute call.
                queue.onDescriptorCommandComplete(BTLEDescriptor.create(descriptor));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                log.add("read " + BTLECharacteristic.create(characteristic).getType());
                queue.onCharacteristicCommandComplete(BTLECharacteristic.create(characteristic), CommandType.CHARACTERISTIC_CMD_READ);
            }
        });
        // Only the heart rate characteristic is allowed, so setting notification on the battery
        // level fails locally.
        shadowOf(gatt).allowCharacteristicNotification(hrm.getRawCharacteristic());
    }

    private void enableNotification(BTLECharacteristic ch) {
        // Queues a write of ENABLE_NOTIFICATION_VALUE to the client configuration descriptor; the
        // last argument labels the command.
        queue.queue(new BTLECommandQueueElement(ch, ch.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION),
                CommandType.DESCRIPTOR_SET_NOTIFICATION, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, "ENABLE_NOTIFICATION"));
    }

    @Test
    public void commandsRunInOrderOnlyAfterStart() {
        setUp();
        enableNotification(hrm);
        queue.queueRead(hrm);

        queue.executeCurrentCommandAndCheckNext();
        // Nothing is issued before start: the log stays empty and both commands remain queued.
        assertEquals(0, log.size());
        assertEquals(2, queue.getSummary().length);

        queue.start();
        // One call runs both commands, because completing the descriptor write issues the read.
        queue.executeCurrentCommandAndCheckNext();

        assertEquals("[descriptor HEARTRATE_MEASUREMENT, read HEARTRATE_MEASUREMENT]", log.toString());
        // The descriptor now holds the enable value that was written.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                hrm.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION).getRawDescriptor().getValue());
        assertEquals(0, queue.getSummary().length);
    }

    @Test
    public void aCommandThatCannotBeIssuedIsReportedAndSkipped() {
        setUp();
        // Notifications for the battery level are refused locally.
        enableNotification(battery);
        enableNotification(hrm);
        queue.start();
        // The battery command fails at the local step and is reported through onDeviceError and
        // dropped; the queue then goes on to the heart rate command.
        queue.executeCurrentCommandAndCheckNext();

        assertEquals("[error BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR, descriptor HEARTRATE_MEASUREMENT]", log.toString());
    }
}
