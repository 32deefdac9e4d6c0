/*
 * Ties one Bluetooth device's GATT link state machine to a serialized command queue and passes
 * link events on to a single Observer. The state machine reports through linkStateObserver, whose
 * callbacks start or clear the queue, complete its pending element, and turn characteristic values
 * into Packets for the observer. After service discovery the link queues notification or
 * indication enables for the device-specific services first and for the standard ones second. Five
 * seconds into the connected poll it queues reads of device information, name and battery data.
 * The services list is shared state that each discovery replaces, and a broadcast receiver for
 * injected test packets is registered only while connected.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This class manages the connection between the Android BTLE stack and a BTLEDevice's GATT services.
 */
public class BTLEDeviceGattLink {

    /**
     * Poll interval for RSSI requests: onConnectedPoll asks for a reading when connectTimeSec % 20
     * == 1, which is at 1, 21, 41 seconds and so on.
     */
    protected static final long READ_RSSI_PERIOD_SEC = 20;

    /**
     * Receives every link event; state, error and RSSI callbacks are forwarded as they arrive, and
     * onPacketReceived carries both parsed characteristic values and injected test packets.
     */
    public interface Observer {
        public void onDeviceConnecting();

        public void onDeviceConnected();

        public void onDeviceDisconnecting();

        public void onDeviceDisconnected();

        public void onDeviceServicesDiscovered(List<BTLEService> services);

        public void onDeviceError(HardwareConnectorEnums.SensorConnectionError error);

        public void onReadRemoteRssi(int rssi);

        public void onPacketReceived(Packet packet);
    }

    /**
     * Selects which services queueServiceCharacteristics walks: DEVICE_SPECIFIC skips services
     * whose code is in serviceCodes, COMMON_DATA keeps only those services, and ALL takes every
     * service.
     */
    private enum ServiceScope {
        DEVICE_SPECIFIC, COMMON_DATA, ALL
    }

    // Standard services:
    // Generic Access Profile
    // Generic Attribute Profile
    // Immediate Alert
    // Link Loss
    // Tx Power
    // Battery Profile
    // Device Information
    private static final String[] serviceCodes = { "1800", "1801", "1802", "1803", "1804", "180F", "180A" };

    /**
     * Characteristic types that get indications enabled; queueCharacteristic checks this list
     * before notifiableTypes, so a type listed in both would be indicated.
     */
    private static final List<BTLECharacteristic.Type> indicatableTypes = Arrays.asList(BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
            BTLECharacteristic.Type.CYC_POWER_METER_CONTROL_POINT);

    /**
     * Characteristic types that get notifications enabled; a characteristic in neither list is
     * left alone and counts as a queuing failure in queueServiceCharacteristics.
     */
    private static final List<BTLECharacteristic.Type> notifiableTypes = Arrays.asList(BTLECharacteristic.Type.BATTERY_POWER_STATE,
            BTLECharacteristic.Type.BATTERY_LEVEL, BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT,
            BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT, BTLECharacteristic.Type.NORDIC_DFU_PACKET, BTLECharacteristic.Type.HEARTRATE_MEASUREMENT,
            BTLECharacteristic.Type.DISPLAY_CONTROL_POINT, BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT,
            BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT_DEPRECATED, BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT,
            BTLECharacteristic.Type.FIRMWARE_DEBUG);

    private final Logger logger;

    private final Observer observer;

    private final BTLEDeviceGattLinkStateMachine stateMachine;

    /**
     * Serializes GATT operations; it is cleared on connecting, disconnecting, disconnected,
     * disconnect() and both interupt calls, so commands queued for one connection are dropped
     * before the next, and it is started when connected and again after service discovery.
     */
    private final com.ralrevio.connector.conn.devices.btle.util.BTLECommandQueue commandQueue;

    /**
     * Services from the latest discovery; replaced as a whole in onServicesDiscovered and read by
     * queueCommonData and copyServices.
     */
    private final List<BTLEService> services = new ArrayList<>();

    // If testing this is the CSV list of packet classes that should be blocked
    private String blockedPackets;

    /**
     * Create a BTLEDeviceGattLink for the supplied BTDevice
     * 
     * @param btDevice
     */
    public BTLEDeviceGattLink(Context context, BluetoothDevice btDevice, Observer observer) {
        logger = new Logger(BTLEDeviceGattLink.class.getSimpleName() + " " + btDevice.getName());
        this.observer = observer;
        // The state machine reports back through linkStateObserver, and the queue through
        // commandQueueCallback; field initializers run before the constructor body, so both
        // anonymous objects already exist here.
        this.stateMachine = new BTLEDeviceGattLinkStateMachine(context, btDevice, linkStateObserver);
        this.commandQueue = new BTLECommandQueue(commandQueueCallback);
    }

    /**
     * Pending commands are dropped before the state machine is asked to disconnect, so nothing
     * queued is sent during teardown; the test receiver is then unregistered.
     */
    public void disconnect() {
        logger.d("disconnect");
        commandQueue.clear();
        stateMachine.disconnect();
        connectTestBroadcastListener(false);
    }

    // //////////////////////////////////////////////////////////////
    // BTLECommandQueue.Callback
    // //////////////////////////////////////////////////////////////

    private final BTLECommandQueue.Callback commandQueueCallback = new BTLECommandQueue.Callback() {

        // The queue holds no GATT handle of its own and fetches the state machine's current one on
        // every call.
        @Override
        public BluetoothGatt getBluetoothGatt() {
            return BTLEDeviceGattLink.this.getBluetoothGatt();
        }

        @Override
        public void onDeviceError(HardwareConnectorEnums.SensorConnectionError error) {
            logger.d("onDeviceError", error);
            observer.onDeviceError(error);
        }

    };

    // //////////////////////////////////////////////////////////////
    // Observer
    // //////////////////////////////////////////////////////////////

    private final BTLEDeviceGattLinkStateMachine.Observer linkStateObserver = new BTLEDeviceGattLinkStateMachine.Observer() {

        @Override
        public void onDeviceConnecting() {
            // Leftover commands from a previous connection are cleared before a new one begins,
            // and the test receiver is removed.
            logger.d("<< onDeviceConnecting");
            commandQueue.clear();
            observer.onDeviceConnecting();
            connectTestBroadcastListener(false);
        }

        @Override
        public void onDeviceConnected() {
            logger.d("<< onDeviceConnected");
            // Starting the queue lets queued commands execute; onServicesDiscovered starts it
            // again.
            commandQueue.start();
            observer.onDeviceConnected();
            // The test receiver is registered only here; every other state callback unregisters
            // it.
            connectTestBroadcastListener(true);
        }

        @Override
        public void onDeviceDisconnecting() {
            logger.d("<< onDeviceDisconnecting");
            commandQueue.clear();
            observer.onDeviceDisconnecting();
            connectTestBroadcastListener(false);
        }

        @Override
        public void onDeviceDisconnected() {
            logger.d("<< onDeviceDisconnected");
            commandQueue.clear();
            observer.onDeviceDisconnected();
            connectTestBroadcastListener(false);
        }

        @Override
        public void onCharacteristicWrite(BTLECharacteristic btleCharacteristic, boolean success) {
            // Completion is reported on failure as well as success, so the pending write element
            // is always handed back to the queue.
            logger.ve(success, "<< onCharacteristicWrite", success ? "SUCCESS" : "FAILED", btleCharacteristic);
            commandQueue.onCharacteristicCommandComplete(btleCharacteristic, BTLECommandQueueElement.CommandType.CHARACTERISTIC_CMD_WRITE);
        }

        @Override
        public void onCharacteristicRead(BTLECharacteristic btleCharacteristic, boolean success) {
            logger.de(success, "<< onCharacteristicRead", success ? "SUCCESS" : "FAILED", btleCharacteristic);
            // Completion is reported first and for failures too; only a successful read is parsed
            // into a Packet.
            commandQueue.onCharacteristicCommandComplete(btleCharacteristic, BTLECommandQueueElement.CommandType.CHARACTERISTIC_CMD_READ);

            if (success) {
                // Packet.create returns null when the characteristic's value can't be turned into
                // a packet; that case is only logged and nothing reaches the observer.
                Packet packet = Packet.create(btleCharacteristic);

                if (packet != null) {
                    // Packets whose class simple name appears in the test block list are logged
                    // but not delivered.
                    if (!packetIsTestBlocked(packet)) {
                        logger.v("Packet.create", packet, btleCharacteristic.getValueHumanReadable());
                        observer.onPacketReceived(packet);
                    } else {
                        logger.w("Packet.create BLOCKED", packet, btleCharacteristic.getValueHumanReadable());
                    }

                } else {
                    logger.e("Packet.create FAILED", btleCharacteristic);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BTLECharacteristic btleCharacteristic) {
            logger.v("<< onCharacteristicChanged", btleCharacteristic);

            // Notifications and indications take the same parse, block-check and deliver path as
            // reads, but have no queue element to complete.
            Packet packet = Packet.create(btleCharacteristic);

            if (packet != null) {
                if (!packetIsTestBlocked(packet)) {
                    logger.v("Packet.create", packet, btleCharacteristic.getValueHumanReadable());
                    observer.onPacketReceived(packet);
                } else {
                    logger.w("Packet.create BLOCKED", packet, btleCharacteristic.getValueHumanReadable());
                }
            } else {
                logger.e("Packet.create FAILED", btleCharacteristic);
            }

        }

        @Override
        public void onDescriptorWrite(BTLEDescriptor descriptor, boolean success) {
            logger.de(success, "<< onDescriptorWrite", success ? "SUCCESS" : "FAILED", descriptor);
            // Descriptor writes include the notification and indication enables queued by
            // setNotification and setIndication; each completion is handed to the queue regardless
            // of success.
            commandQueue.onDescriptorCommandComplete(descriptor);
        }

        @Override
        public void onDescriptorRead(BTLEDescriptor descriptor, boolean success) {
            logger.de(success, "<< onDescriptorRead", success ? "SUCCESS" : "FAILED", descriptor);
            commandQueue.onDescriptorCommandComplete(descriptor);
        }

        @Override
        public void onReadRemoteRssi(int rssi) {
            logger.d("<< onReadRemoteRssi", rssi);
            observer.onReadRemoteRssi(rssi);
        }

        @Override
        public void onServicesDiscovered(List<BTLEService> services, boolean success) {
            logger.de(success, "<< onServicesDiscovered", success ? "SUCCESS" : "FAILED", services.size());

            // The queue is started again, and the previous service list is replaced rather than
            // merged, even when discovery reports failure.
            commandQueue.start();
            BTLEDeviceGattLink.this.services.clear();
            BTLEDeviceGattLink.this.services.addAll(services);

            // Device-specific services are queued before standard ones, so their enables and reads
            // sit ahead in the queue; each call ends by executing the current command.
            queueServiceCharacteristics(BTLEDeviceGattLink.this.services, ServiceScope.DEVICE_SPECIFIC);
            queueServiceCharacteristics(BTLEDeviceGattLink.this.services, ServiceScope.COMMON_DATA);

            // The observer receives the link's own list rather than a copy; copyServices is the
            // copying accessor.
            observer.onDeviceServicesDiscovered(BTLEDeviceGattLink.this.services);
        }

        @Override
        public void onConnectedPoll(long connectTimeSec) {

            // Only the exact value 5 matches, so common-data reads are queued once, when that tick
            // is delivered.
            if (connectTimeSec == 5) {
                // Queue the common data items when the connection is stable
                queueCommonData();
            }

            // With a 20 second period this requests RSSI at 1, 21, 41 seconds; the reading arrives
            // through onReadRemoteRssi.
            if (connectTimeSec % READ_RSSI_PERIOD_SEC == 1)
                stateMachine.requestRssiMeasurement();
        }

        @Override
        public void onDeviceError(HardwareConnectorEnums.SensorConnectionError error) {
            logger.e("<< onDeviceError", error);
            observer.onDeviceError(error);
        }

    };

    /**
     * A plain substring test on the CSV text, not a split: a class named Rate would match a list
     * containing HeartRate. A null list blocks nothing.
     */
    protected boolean packetIsTestBlocked(Packet packet) {
        return blockedPackets != null ? blockedPackets.contains(packet.getClass().getSimpleName()) : false;
    }

    /**
     * Queue the characteristics of the services in the given scope. DEVICE_SPECIFIC covers the non-standard services,
     * COMMON_DATA the standard ones.
     * 
     * @param allServices
     * @return true if all queuing was successful, false if queuing of any characteristic failed
     */
    private boolean queueServiceCharacteristics(List<BTLEService> allServices, ServiceScope scope) {
        // Starts true and is ANDed with each result, so one characteristic outside both type lists
        // makes the whole call return false, though queuing of the rest still goes on.
        boolean allSuccess = true;
        for (BTLEService service : allServices) {
            boolean isStandard = isStandardService(service);
            // A standard service is skipped under DEVICE_SPECIFIC and a non-standard one under
            // COMMON_DATA; e.g. a service with code 180F passes only COMMON_DATA or ALL.
            if (scope == ServiceScope.ALL || !((isStandard && scope == ServiceScope.DEVICE_SPECIFIC) || (!isStandard && scope == ServiceScope.COMMON_DATA))) {
                for (BTLECharacteristic characteristic : service.getCharacteristics()) {
                    boolean charSuccess = queueCharacteristic(characteristic);
                    allSuccess = allSuccess && charSuccess;
                }
            }
        }
        // Executes the head of the queue once all elements are added, on top of the executes
        // inside setNotification and setIndication.
        executeCurrentCommandAndCheckNext();
        return allSuccess;
    }

    /**
     * Takes characters 4 to 7 of the UUID string; e.g. 0000180f-0000-1000-8000-00805f9b34fb gives
     * 180f, matched case-insensitively against serviceCodes. A null service returns false.
     */
    private static boolean isStandardService(BTLEService service) {
        if (service != null) {
            String serviceCode = service.getUuid().toString().substring(4, 8);
            for (String stdCode : serviceCodes)
                if (stdCode.equalsIgnoreCase(serviceCode))
                    return true;
        }
        return false;
    }

    private boolean queueCharacteristic(BTLECharacteristic btleCharacteristic) {
        // Indication takes precedence when a type is in both lists; a type in neither returns
        // false and queues nothing.
        if (indicatableTypes.contains(btleCharacteristic.getType()))
            return setIndication(btleCharacteristic, true);
        else if (notifiableTypes.contains(btleCharacteristic.getType()))
            return setNotification(btleCharacteristic, true);
        return false;
    }

    /**
     * Queues a write of the client characteristic configuration descriptor, followed by a read of the characteristic
     * if it is readable.
     * 
     * @param btleCharacteristic
     * @param enabled
     * @return always true
     */
    private boolean setNotification(BTLECharacteristic btleCharacteristic, boolean enabled) {
        logger.v("setNotificationForCharacteristic", btleCharacteristic, enabled);

        BTLEDescriptor descriptor = btleCharacteristic.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);

        // Without the client configuration descriptor no enable is queued and only an error is
        // logged, but the read below is still queued and true is still returned.
        if (descriptor != null) {
            byte[] rawValue;
            String description;
            if (enabled) {
                rawValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                description = "ENABLE_NOTIFICATION";
            } else {
                rawValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                description = "DISABLE_NOTIFICATION";
            }

            BTLECommandQueueElement element = new BTLECommandQueueElement(btleCharacteristic, descriptor,
                    BTLECommandQueueElement.CommandType.DESCRIPTOR_SET_NOTIFICATION, rawValue, description);
            commandQueue.queue(element);

        } else {
            logger.e("setNotificationForCharacteristic client config descriptor nor found for", btleCharacteristic);
        }

        // Read the characteristic right after enabling notifications
        int properties = btleCharacteristic.getRawCharacteristic().getProperties();
        // The read is queued behind the descriptor write; characteristics lacking the read
        // property get no initial read.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            commandQueue.queueRead(btleCharacteristic);
        }

        // Executes whatever is at the head of the queue now, so commands start without waiting for
        // the caller's own execute.
        executeCurrentCommandAndCheckNext();
        return true;
    }

    private boolean setIndication(BTLECharacteristic btleCharacteristic, boolean enabled) {
        logger.v("setIndicateForCharacteristic", btleCharacteristic, enabled);
        // Indications need a GATT handle because the local enable below is made directly rather
        // than through the queue; with no handle nothing is queued and false is returned.
        BluetoothGatt bluetoothGatt = getBluetoothGatt();
        if (bluetoothGatt == null) {
            logger.e("setIndicateForCharacteristic BluetoothGatt is null");
            return false;
        }

        // The local enable is done at once, while the descriptor write that informs the device is
        // queued below; if it fails, false is returned before anything is queued.
        if (!bluetoothGatt.setCharacteristicNotification(btleCharacteristic.getRawCharacteristic(), true)) {
            logger.e("setIndicateForCharacteristic setCharacteristicNotification FAILED");
            return false;
        }

        BTLEDescriptor descriptor = btleCharacteristic.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (descriptor != null) {
            byte[] rawValue;
            String description;
            if (enabled) {
                rawValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                description = "ENABLE_INDICATION";
            } else {
                rawValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                description = "ENABLE_INDICATION_NOTIFICATION";
            }

            BTLECommandQueueElement element = new BTLECommandQueueElement(btleCharacteristic, descriptor,
                    BTLECommandQueueElement.CommandType.DESCRIPTOR_SET_INDICATION, rawValue, description);
            commandQueue.queue(element);

        } else {
            logger.e("setIndicateForCharacteristic client config descriptor nor found for", btleCharacteristic);
        }

        // Read the characteristic right after enabling indications
        int properties = btleCharacteristic.getRawCharacteristic().getProperties();
        // Same follow-up read as in setNotification, queued behind the descriptor write.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            commandQueue.queueRead(btleCharacteristic);
        }

        executeCurrentCommandAndCheckNext();
        return true;
    }

    /**
     * Queue up commands to retrieve commonly desired device information i.e.:
     * <li>Device information (firmware version, serial number, ...)</li>
     * <li>Battery level</li>
     * <li>Device name and appearance</li>
     */
    private void queueCommonData() {
        logger.v("queueCommonData");

        // Walks the services from the latest discovery; before any discovery the list is empty and
        // only the final execute runs.
        for (BTLEService service : services) {
            // Service types other than DEVICE, GENERAL and BATTERY contribute no reads.
            switch (service.getType()) {
            case DEVICE:
                for (BTLECharacteristic btleCharacteristic : service.getCharacteristics()) {
                    BTLECharacteristic.Type type = btleCharacteristic.getType();
                    if (type == BTLECharacteristic.Type.DEVICE_FIRMWARE_REV || type == BTLECharacteristic.Type.DEVICE_HARDWARE_REV
                            || type == BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME || type == BTLECharacteristic.Type.DEVICE_MODEL_NUMBER
                            || type == BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER || type == BTLECharacteristic.Type.DEVICE_SOFTWARE_REV) {
                        commandQueue.queueRead(btleCharacteristic);
                    }
                }
                break;

            case GENERAL:
                for (BTLECharacteristic btleCharacteristic : service.getCharacteristics()) {
                    BTLECharacteristic.Type type = btleCharacteristic.getType();
                    if (type == BTLECharacteristic.Type.GENERAL_DEVICE_NAME || type == BTLECharacteristic.Type.GENERAL_APPEARANCE) {
                        commandQueue.queueRead(btleCharacteristic);
                    }
                }
                break;

            // Battery level and power state are also read after their notification enable when
            // readable, so they may be read twice.
            case BATTERY:
                for (BTLECharacteristic btleCharacteristic : service.getCharacteristics()) {
                    BTLECharacteristic.Type type = btleCharacteristic.getType();
                    if (type == BTLECharacteristic.Type.BATTERY_LEVEL || type == BTLECharacteristic.Type.BATTERY_POWER_STATE
                            || type == BTLECharacteristic.Type.BATTERY_LEVEL_STATE) {
                        commandQueue.queueRead(btleCharacteristic);
                    }
                }
                break;
            default:
                break;
            }
        }
        // Starts the queued reads right away rather than waiting for another command to trigger
        // execution.
        executeCurrentCommandAndCheckNext();
    }

    // Access

    private BluetoothGatt getBluetoothGatt() {
        return stateMachine.getBluetoothGatt();
    }

    /**
     * Clears the queue before interrupting the state machine, so no queued command runs against an
     * interrupted link.
     */
    public void interupt() {
        logger.i("interupt");
        commandQueue.clear();
        stateMachine.interupt();
    }

    /**
     * Same as interupt() but hands a sleep time in seconds to the state machine.
     */
    public void interupt(int sleepTimeSec) {
        logger.i("interupt");
        commandQueue.clear();
        stateMachine.interupt(sleepTimeSec);
    }

    /**
     * Public so callers that queue through queueReadCommand or queueWriteCommand can also start
     * execution.
     */
    public void executeCurrentCommandAndCheckNext() {
        commandQueue.executeCurrentCommandAndCheckNext();
    }

    public void queueReadCommand(BTLECharacteristic btleCharacteristic) {
        commandQueue.queueRead(btleCharacteristic);
    }

    public void queueWriteCommand(BTLECharacteristic btleCharacteristic, byte[] payload, String desc) {
        commandQueue.queueWrite(btleCharacteristic, payload, desc);
    }

    /**
     * Returns a snapshot: callers can't change the link's list, and later discoveries don't show
     * in it.
     */
    public Collection<BTLEService> copyServices() {
        return new ArrayList<>(services);
    }

    public boolean isConnected() {
        return stateMachine.isConnected();
    }

    public BluetoothDevice getBluetoothDevice() {
        return stateMachine.getBluetoothDevice();
    }

    public BTLEDeviceGattLinkStateMachine.State getState() {
        return stateMachine.getState();
    }

    private Context getContext() {
        return stateMachine.getContext();
    }

    // //////////////////////////////////////////////////////////////
    // DEBUGGING - test packets via broadcast intents
    // //////////////////////////////////////////////////////////////
    private void connectTestBroadcastListener(boolean connect) {
        logger.d("connectTestBroadcastListener", connect);

        if (connect) {
            // The action set is TestPacketMaker's actions plus the block-list action handled in
            // testBroadcastReceiver.
            IntentFilter filter = new IntentFilter();
            TestPacketMaker.populateFilter(filter);
            filter.addAction("BTLE_TEST_BLOCK_DEVICE_PACKETS");
            // From API 33 a receiver must say whether other apps may reach it; test broadcasts
            // come from outside the app, from the shell (adb), so only senders holding DUMP, which
            // the shell has and other apps don't, reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                getContext().registerReceiver(testBroadcastReceiver, filter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(testBroadcastReceiver, filter, Manifest.permission.DUMP, null);
            }
        } else {
            // Runs on connecting and on every disconnect path, often when no receiver is
            // registered, hence the caught exception.
            try {
                getContext().unregisterReceiver(testBroadcastReceiver);
            } catch (Exception e) {
                // Receiver not registered
            }
        }
    }

    private final BroadcastReceiver testBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Each broadcast names one device by Bluetooth address; links for other devices ignore
            // it.
            String btAddress = intent.getStringExtra("btAddress");

            logger.i("onReceive", action, btAddress);

            if (getBluetoothGatt().getDevice().getAddress().equals(btAddress)) {

                // A test packet that TestPacketMaker builds is delivered directly, without the
                // block-list check; the block-list action is only examined when no packet is
                // built.
                Packet packet = TestPacketMaker.createPacketFromIntent(intent);

                if (packet != null) {
                    observer.onPacketReceived(packet);
                } else if (action.equals("BTLE_TEST_BLOCK_DEVICE_PACKETS")) {
                    blockedPackets = intent.getStringExtra("blockedPackets");

                    // A blank or whitespace-only list resets to null, which turns blocking off; a
                    // missing extra also yields null.
                    if (blockedPackets != null && blockedPackets.trim().isEmpty()) {
                        blockedPackets = null;
                    }

                    logger.i("onReceive blocked packets", blockedPackets);
                }
            }
        }
    };

    /**
     * Delegates to the command queue's own summary of its contents.
     */
    public String[] getQueueSummary() {
        return commandQueue.getSummary();
    }
}
