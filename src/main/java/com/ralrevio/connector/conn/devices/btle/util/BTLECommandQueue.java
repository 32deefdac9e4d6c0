/*
 * Runs the GATT operations of one link one at a time. Callers add elements with queue, queueRead
 * or queueWrite, then call executeCurrentCommandAndCheckNext. The head stays in the list while it
 * runs, marked as inFlight, until the matching completion callback removes it and starts the next.
 * The list, inFlight and started share the list's lock, while calls into Android and into the
 * callback happen outside it. A command that Android refuses is removed and reported as a device
 * error, and the loop moves on to the next.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.devices.btle.util.BTLECommandQueueElement.CommandType;

import java.util.LinkedList;

/**
 * Android allows one outstanding GATT operation per connection, so the operations of a link wait
 * here and run one at a time: the head is executed, and its completion callback removes it and
 * starts the next. Nothing runs before {@link #start()}; {@link #clear()} drops everything.
 */
@SuppressWarnings("deprecation")
public class BTLECommandQueue {

    /**
     * Supplied by the link: the current BluetoothGatt, which may be null, and the place where
     * command failures are reported.
     */
    public interface Callback {
        BluetoothGatt getBluetoothGatt();

        void onDeviceError(SensorConnectionError error);
    }

    private static final Logger logger = new Logger(BTLECommandQueue.class);

    private final Callback callback;

    /** Guarded by the queue's own lock. */
    private final LinkedList<BTLECommandQueueElement> queue = new LinkedList<>();

    /**
     * The element being executed. It is also the list's head, since elements are only appended and
     * inFlight is always taken by peek.
     */
    private BTLECommandQueueElement inFlight = null;

    /**
     * False until start() and again after clear(). While false nothing executes, though queueing
     * still works.
     */
    private boolean started = false;

    public BTLECommandQueue(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        synchronized (queue) {
            started = true;
        }
    }

    public void clear() {
        synchronized (queue) {
            queue.clear();
            // Once inFlight is dropped, a late completion for it no longer matches and is ignored.
            inFlight = null;
            started = false;
        }
    }

    public void queue(BTLECommandQueueElement element) {
        synchronized (queue) {
            // Only appends; nothing runs until executeCurrentCommandAndCheckNext is called.
            queue.add(element);
        }
    }

    public void queueRead(BTLECharacteristic characteristic) {
        queue(new BTLECommandQueueElement(characteristic, null, CommandType.CHARACTERISTIC_CMD_READ, null, "READ " + characteristic.getType()));
    }

    public void queueWrite(BTLECharacteristic characteristic, byte[] payload, String description) {
        queue(new BTLECommandQueueElement(characteristic, null, CommandType.CHARACTERISTIC_CMD_WRITE, payload, description));
    }

    public void onCharacteristicCommandComplete(BTLECharacteristic characteristic, CommandType commandType) {
        synchronized (queue) {
            // A completion must match the in-flight command's type and characteristic.
            // BTLECharacteristic equality compares types only, so any wrapper of the same
            // characteristic matches.
            if (inFlight == null || inFlight.getCommandType() != commandType || !inFlight.getCharacteristic().equals(characteristic)) {
                logger.w("onCharacteristicCommandComplete not the command in flight", commandType, characteristic, inFlight);
                return;
            }
            completeInFlight();
        }
        // Started outside the lock, so the next GATT call is not made while the lock is held.
        executeCurrentCommandAndCheckNext();
    }

    public void onDescriptorCommandComplete(BTLEDescriptor descriptor) {
        synchronized (queue) {
            // Descriptor completions carry no command type, so only the descriptor is compared; an
            // in-flight characteristic command has no descriptor and never matches.
            if (inFlight == null || inFlight.getDescriptor() == null || !inFlight.getDescriptor().equals(descriptor)) {
                logger.w("onDescriptorCommandComplete not the command in flight", descriptor, inFlight);
                return;
            }
            completeInFlight();
        }
        executeCurrentCommandAndCheckNext();
    }

    private void completeInFlight() {
        // inFlight is the head, so this removes the head; callers hold the lock.
        queue.remove(inFlight);
        inFlight = null;
    }

    /**
     * Starts the head command unless one is in flight or the queue is not started. A command that
     * cannot be issued is dropped, reported through the callback, and the next one is tried.
     */
    public void executeCurrentCommandAndCheckNext() {
        // Loops only after a failed command, to try the next one; a command that Android accepted
        // ends the call, which then waits for its completion.
        while (true) {
            final BTLECommandQueueElement element;
            synchronized (queue) {
                // Returns at once if the queue is not started, a command is still waiting for
                // completion, or the list is empty, so extra calls are harmless.
                if (!started || inFlight != null || queue.isEmpty()) {
                    return;
                }
                // peek, not poll: the element stays in the list until it completes, so getSummary
                // can show it.
                element = queue.peek();
                inFlight = element;
            }

            // Android is called without the lock, so other threads can queue in the meantime.
            final SensorConnectionError error = execute(element);
            if (error == null) {
                return;
            }

            logger.e("executeCurrentCommandAndCheckNext FAILED", element, error);
            synchronized (queue) {
                // clear() may have run while execute() was outside the lock; inFlight is then null
                // or another command, and must be left alone.
                if (inFlight == element) {
                    completeInFlight();
                }
            }
            // Reported outside the lock and after the failed command is gone, so the callback may
            // queue or clear.
            callback.onDeviceError(error);
        }
    }

    /**
     * @return null when the command was issued, else the error to report
     */
    private SensorConnectionError execute(BTLECommandQueueElement element) {
        logger.v("execute", element);

        // May be null when the link has no connection; every branch checks it before using it.
        final BluetoothGatt gatt = callback.getBluetoothGatt();
        final BluetoothGattCharacteristic raw = element.getCharacteristic().getRawCharacteristic();

        switch (element.getCommandType()) {
        case CHARACTERISTIC_CMD_READ:
            if (gatt == null || !gatt.readCharacteristic(raw)) {
                return SensorConnectionError.BTLE_READ_CHARACTERISTICS_ERROR;
            }
            return null;

        case CHARACTERISTIC_CMD_WRITE:
            // The payload goes into the Android object first, because writeCharacteristic sends
            // the value that object holds.
            if (!raw.setValue(element.getRawValue())) {
                return SensorConnectionError.BTLE_CHARACTERISTIC_SET_VALUE_ERROR;
            }
            // The DFU image goes to a write-without-response characteristic.
            if (element.getCharacteristic().isType(BTLECharacteristic.Type.NORDIC_DFU_PACKET)) {
                // Only the DFU packet type changes its write type; other writes keep the type the
                // characteristic already has.
                raw.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            if (gatt == null || !gatt.writeCharacteristic(raw)) {
                return SensorConnectionError.BTLE_CONFIGURE_CHARACTERISTICS_ERROR;
            }
            return null;

        case DESCRIPTOR_SET_NOTIFICATION:
        case DESCRIPTOR_SET_INDICATION:
            // Android delivers notifications and indications only after this local call; the
            // descriptor write then enables them on the device.
            if (gatt == null || !gatt.setCharacteristicNotification(raw, true)) {
                return SensorConnectionError.BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR;
            }
            // The element's payload becomes the descriptor's value, and writeDescriptor sends it.
            final BluetoothGattDescriptor descriptor = element.getDescriptor().getRawDescriptor();
            if (!descriptor.setValue(element.getRawValue())) {
                return SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR;
            }
            if (!gatt.writeDescriptor(descriptor)) {
                return SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR;
            }
            return null;
        }

        // Reached only by a command type that has no case above.
        throw new AssertionError("Unexpected enum constant " + element.getCommandType());
    }

    public String[] getSummary() {
        synchronized (queue) {
            String[] summary = new String[queue.size()];
            int i = 0;
            for (BTLECommandQueueElement element : queue) {
                // Example: with the head running, the summary reads "* " before the head's
                // description and two spaces before each waiting one.
                summary[i++] = (element == inFlight ? "* " : "  ") + element.getDescription();
            }
            return summary;
        }
    }
}
