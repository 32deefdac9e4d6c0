/*
 * Base class for Bluetooth LE sensor devices. It owns one BTLEDeviceGattLink and turns the link's
 * callbacks into work for characteristic helpers and for the device's GenericDevice observer.
 * Lifecycle events go to the registered helpers first and then to the observer. Service discovery
 * rebuilds the helper set by disabling every helper, then enabling or creating one helper per
 * group of discovered characteristics. Helpers reach back into the device only through the
 * HelperObserver bridge. Incoming packets pass through processPacket, which raises a synchronized
 * has-data flag that subclasses clear when they read data.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPS_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DFR_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic.Type;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDeviceGattLink;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDeviceGattLinkStateMachine;
import com.ralrevio.connector.conn.devices.btle.util.BTLEService;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device which maintains a BTLE connection
 */
public abstract class BTLEDevice extends GenericDevice {

    /**
     * Holds the has-data bit and also serves as the monitor for it. hasData, clearHasData and
     * setHasData all synchronize on the same instance, so the packet path and readers never
     * interleave their updates.
     */
    private static class DataFlag {
        boolean hasData = false;
    }

    /**
     * Instance logger whose tag joins the class name and the connection name, so messages from
     * several devices can be told apart.
     */
    private final Logger log;

    private final DataFlag dataFlag = new DataFlag();

    /**
     * One bridge object, handed to every helper built in onDeviceServicesDiscovered.
     */
    private final HelperObserver helperObserver = new HelperObserver();

    /**
     * Receives every callback from gattLink and turns each one into helper notifications, observer
     * notifications or packet processing.
     */
    private final BTLEDeviceGattLink.Observer gattObserver = new BTLEDeviceGattLink.Observer() {

        @Override
        public void onDeviceConnecting() {
            log.d("<< onDeviceConnecting");

            // The loop walks the list returned by copyHelpersAsList, not the registry itself.
            // Helpers are notified before the device observer, so each helper has already reacted
            // by the time the observer hears of the change.
            List<CharacteristicHelper> helpers = copyHelpersAsList();
            for (CharacteristicHelper helper : helpers) {
                helper.onDeviceConnecting();
            }

            getObserver().onDeviceConnecting(BTLEDevice.this);
        }

        @Override
        public void onDeviceConnected() {
            log.d("<< onDeviceConnected");

            List<CharacteristicHelper> helpers = copyHelpersAsList();
            for (CharacteristicHelper helper : helpers) {
                helper.onDeviceConnected();
            }

            // Sends an analytics event with the device name after the helpers have run and before
            // the observer is told.
            GoogleAnalytics.btConnected(getContext(), getName());

            getObserver().onDeviceConnected(BTLEDevice.this);
        }

        @Override
        public void onDeviceDisconnecting() {
            log.d("<< onDeviceDisconnecting");

            List<CharacteristicHelper> helpers = copyHelpersAsList();
            for (CharacteristicHelper helper : helpers) {
                helper.onDeviceDisconnecting();
            }

            getObserver().onDeviceDisconnecting(BTLEDevice.this);
        }

        @Override
        public void onDeviceDisconnected() {
            log.d("<< onDeviceDisconnected");

            List<CharacteristicHelper> helpers = copyHelpersAsList();
            for (CharacteristicHelper helper : helpers) {
                helper.onDeviceDisconnected();
            }

            getObserver().onDeviceDisconnected(BTLEDevice.this);
        }

        @Override
        public void onDeviceServicesDiscovered(List<BTLEService> services) {
            log.d("<< onDeviceServicesDiscovered", services.size());

            // This snapshot is taken before any helper is registered below. The containsKey and
            // get checks in this method therefore see only helpers from earlier discoveries, never
            // the ones registered during this call.
            Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = copyHelpers();

            // Every existing helper is disabled first; each helper below is enabled again when its
            // characteristics are still present.
            for (CharacteristicHelper helper : helpers.values()) {
                helper.disable();
            }

            // Indexes the characteristics of all services by type, keeping one entry per type. A
            // later characteristic of the same type replaces the earlier one, and the replacement
            // is logged as an error. Entries claimed by a special helper are removed so that the
            // generic loop at the end skips them.
            Map<Type, BTLECharacteristic> characteristics = new HashMap<Type, BTLECharacteristic>();

            for (BTLEService service : services) {
                log.i("onDeviceServicesDiscovered processing", service);

                for (BTLECharacteristic characteristic : service.getCharacteristics()) {
                    BTLECharacteristic oldMapping = characteristics.put(characteristic.getType(), characteristic);
                    if (oldMapping != null) {
                        log.e("onDeviceServicesDiscovered duplicate characteristic found", characteristic);
                    }
                }
            }

            // Create special RFLKT helper
            {
                BTLECharacteristic dcp = characteristics.get(Type.DISPLAY_CONTROL_POINT);
                BTLECharacteristic dtcp = characteristics.get(Type.DATA_TRANSFER_CONTROL_POINT);

                // RFLKT needs both control points. With only one present, nothing is removed, and
                // that characteristic reaches the generic loop, where the switch has no case for
                // it.
                if (dcp != null && dtcp != null) {
                    characteristics.remove(Type.DISPLAY_CONTROL_POINT);
                    characteristics.remove(Type.DATA_TRANSFER_CONTROL_POINT);

                    // An existing helper is only re-enabled and keeps the characteristics it was
                    // built with. dcp and dtcp are handed over only when the helper is first
                    // constructed.
                    CharacteristicHelper helper = helpers.get(RFLKT_Helper.class);
                    if (helper != null) {
                        log.i("onDeviceServicesDiscovered special RFLKT helper already exists");
                        helper.enable();
                    } else {
                        log.i("onDeviceServicesDiscovered special RFLKT helper created");
                        helper = new RFLKT_Helper(helperObserver, dcp, dtcp);
                        registerHelper(helper);
                    }
                } else if (dcp != null || dtcp != null) {
                    log.w("onDeviceServicesDiscovered insufficient characteristics for RFLKT");
                }
            }

            // Create special battery helper
            {
                BTLECharacteristic bl = characteristics.get(Type.BATTERY_LEVEL);
                BTLECharacteristic bls = characteristics.get(Type.BATTERY_LEVEL_STATE);
                BTLECharacteristic bps = characteristics.get(Type.BATTERY_POWER_STATE);

                // Any one of the three battery characteristics is enough. All three types are
                // removed, and the absent ones reach the helper as null. For example, a device
                // exposing only BATTERY_LEVEL gets Batt_Helper(helperObserver, bl, null, null,
                // gattLink).
                if (bl != null || bls != null || bps != null) {
                    characteristics.remove(Type.BATTERY_LEVEL);
                    characteristics.remove(Type.BATTERY_LEVEL_STATE);
                    characteristics.remove(Type.BATTERY_POWER_STATE);

                    CharacteristicHelper helper = helpers.get(Batt_Helper.class);
                    if (helper != null) {
                        log.i("onDeviceServicesDiscovered special battery helper already exists");
                        helper.enable();
                    } else {
                        log.i("onDeviceServicesDiscovered special battery helper created");
                        helper = new Batt_Helper(helperObserver, bl, bls, bps, gattLink);
                        registerHelper(helper);
                    }
                }
            }

            // Create special device info helper
            {
                // Created or re-enabled on every discovery, whatever characteristics exist. The
                // helper receives the same map object, which by now has lost its RFLKT and battery
                // entries. The DFU removals below act on that same map afterwards.
                CharacteristicHelper helper = helpers.get(DeviceInfo_Helper.class);

                if (helper != null) {
                    log.i("onDeviceServicesDiscovered special device info helper already exists");
                    helper.enable();
                } else {
                    log.i("onDeviceServicesDiscovered special device info helper created");

                    helper = new DeviceInfo_Helper(helperObserver, characteristics, gattLink);
                    registerHelper(helper);
                }
            }

            // Hand the NORDIC_DFU characteristics to the firmware helper
            {
                BTLECharacteristic nrfCtrlCharacteristic = characteristics.get(Type.NORDIC_DFU_CONTROL_POINT);
                BTLECharacteristic nrfPacketCharacteristic = characteristics.get(Type.NORDIC_DFU_PACKET);

                // Both DFU characteristics are required. They are removed from the map even when
                // no firmware helper is found, so in that case they are dropped without reaching
                // the generic loop.
                if (nrfCtrlCharacteristic != null && nrfPacketCharacteristic != null) {
                    characteristics.remove(Type.NORDIC_DFU_CONTROL_POINT);
                    characteristics.remove(Type.NORDIC_DFU_PACKET);

                    // Looked up through getFirmwareControlPointHelper among the device's
                    // registered helpers, not in the snapshot. Only the two characteristic
                    // references are passed on; no helper is created at this point.
                    FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
                    if (fcpHelper != null) {
                        fcpHelper.setNordicDfuCharacteristic(nrfCtrlCharacteristic, nrfPacketCharacteristic);
                    } else {
                        log.e("onDeviceServicesDiscovered nordic dfu characteristics recieved, but no firmware helper found");
                    }
                } else if (nrfCtrlCharacteristic != null || nrfPacketCharacteristic != null) {
                    log.e("onDeviceServicesDiscovered only one nordic dfu characteristic received",
                            nrfCtrlCharacteristic, nrfPacketCharacteristic);
                }
            }

            // See if we have other helpers for this characteristic
            for (BTLECharacteristic characteristic : characteristics.values()) {

                Type type = characteristic.getType();

                CharacteristicHelper helper = null;

                switch (type) {
                case HEARTRATE_MEASUREMENT:
                    if (!helpers.containsKey(HRM_Helper.class)) {
                        helper = new HRM_Helper(helperObserver);
                    } else {
                        helpers.get(HRM_Helper.class).enable();
                    }
                    break;
                case CYC_POWER_METER_MEASUREMENT:
                    if (!helpers.containsKey(CPMM_Helper.class)) {
                        helper = new CPMM_Helper(helperObserver);
                    } else {
                        helpers.get(CPMM_Helper.class).enable();
                    }
                    break;
                case CYC_POWER_METER_CONTROL_POINT:
                    if (!helpers.containsKey(CPMCPS_Helper.class)) {
                        helper = new CPMCPS_Helper(helperObserver, characteristic);
                    } else {
                        helpers.get(CPMCPS_Helper.class).enable();
                    }
                    break;
                case CYC_SPEED_CADENCE_MEASUREMENT:
                    if (!helpers.containsKey(CSCM_Helper.class)) {
                        helper = new CSCM_Helper(helperObserver);
                    } else {
                        helpers.get(CSCM_Helper.class).enable();
                    }
                    break;
                case FIRMWARE_CONTROL_POINT:
                    if (!helpers.containsKey(FCP_HelperManager.class)) {
                        // Only the firmware control point helper and CPMCPW_Helper receive the
                        // Android context. The control point characteristic itself is passed in
                        // only at creation.
                        helper = new FCP_HelperManager(helperObserver, characteristic, getContext());
                    } else {
                        helpers.get(FCP_HelperManager.class).enable();
                    }
                    break;
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                    if (!helpers.containsKey(CPMCPW_Helper.class)) {
                        helper = new CPMCPW_Helper(helperObserver, characteristic, getContext());
                    } else {
                        helpers.get(CPMCPW_Helper.class).enable();
                    }
                    break;
                case DEVICE_FIRMWARE_REV:
                    if (!helpers.containsKey(DFR_Helper.class)) {
                        helper = new DFR_Helper(helperObserver);
                    } else {
                        helpers.get(DFR_Helper.class).enable();
                    }
                    break;
                case FIRMWARE_DEBUG:
                    if (!helpers.containsKey(FD_Helper.class)) {
                        helper = new FD_Helper(helperObserver, characteristic);
                    } else {
                        helpers.get(FD_Helper.class).enable();
                    }
                    break;
                // Types without a case get no helper. This includes a lone half of the RFLKT or
                // DFU pair left in the map.
                default:
                    break;
                }

                if (helper != null) {
                    log.i("onDeviceServicesDiscovered helper created for", type);
                    registerHelper(helper);
                } else {
                    log.i("onDeviceServicesDiscovered helper not creates for", type, "not required or already exists");
                }
            }
        }

        @Override
        public void onDeviceError(HardwareConnectorEnums.SensorConnectionError errorType) {
            // Errors go straight to the device observer; helpers receive no error callback.
            log.e("<< onDeviceError", errorType);
            getObserver().onDeviceError(BTLEDevice.this, errorType);
        }

        @Override
        public void onPacketReceived(Packet packet) {
            // Every packet from the link goes through processPacket, which also sets the has-data
            // flag.
            BTLEDevice.this.processPacket(packet);
        }

        @Override
        public void onReadRemoteRssi(int rssi) {
            // Caches the reading in the connection params, where getRssi reads it back.
            log.d("<< onReadRemoteRssi", rssi);
            ((BTLEConnectionParams) BTLEDevice.this.getConnectionParams()).setRssi(rssi);
        }
    };

    /**
     * Lets helpers use the device without holding a reference to it. State queries delegate to the
     * outer device. Events go to the device observer with this device as the source.
     */
    private class HelperObserver implements CharacteristicHelper.Observer, FCP_Helper.Observer {

        @Override
        public String getName() {
            return BTLEDevice.this.getName();
        }

        @Override
        public boolean isConnected() {
            return BTLEDevice.this.isConnected();
        }

        @Override
        public BTLEDeviceGattLink getGattLink() {
            return BTLEDevice.this.getGattLink();
        }

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType capability) {
            BTLEDevice.this.getObserver().onNewCapabilityDetected(BTLEDevice.this, capability);
        }

        @Override
        public void interupt() {
            // Lets a helper interrupt the GATT link through the device's own interupt().
            BTLEDevice.this.interupt();
        }

        @Override
        public Capability getCurrentCapability(Capability.CapabilityType type) {
            return BTLEDevice.this.getCurrentCapability(type);
        }

        @Override
        public void onFirmwareUpdateRequired(String currentVersion, String recommendedVersion) {
            BTLEDevice.this.getObserver().onFirmwareUpdateRequired(BTLEDevice.this, currentVersion, recommendedVersion);
        }
    }

    /**
     * The device's single GATT link, fixed at construction. isConnected, getConnectionState,
     * disconnect and the interupt methods all go through it.
     */
    private final BTLEDeviceGattLink gattLink;

    public BTLEDevice(Context context, BTLEConnectionParams connectionParams, GenericDevice.Observer observer) {
        super(context, connectionParams, observer);

        this.log = new Logger(BTLEDevice.class.getSimpleName() + " " + connectionParams.getName());

        // Instance field initializers run after super() returns and before this body. gattObserver
        // therefore already exists when it is handed to the new link.
        this.gattLink = new BTLEDeviceGattLink(context, connectionParams.getBluetoothDevice(), gattObserver);
    }

    @Override
    public String getAddress() {
        // The address comes from the Android BluetoothDevice in the connection params. The cast
        // relies on those params being the BTLEConnectionParams given to the constructor.
        return ((BTLEConnectionParams) getConnectionParams()).getBluetoothDevice().getAddress();
    }

    @Override
    public String getName() {
        return getConnectionParams().getName();
    }

    @Override
    @Deprecated
    public boolean hasData() {
        synchronized (dataFlag) {
            return dataFlag.hasData;
        }
    }

    /**
     * Subclasses call this when data is read, so hasData reports only packets that arrive after
     * the last read.
     */
    protected final void clearHasData() {
        synchronized (dataFlag) {
            dataFlag.hasData = false;
        }
    }

    private void setHasData(boolean hasData) {
        synchronized (dataFlag) {
            dataFlag.hasData = hasData;
        }
    }

    @Override
    public void disconnect() {
        log.i("disconnect");
        // A firmware upgrade in progress is cancelled before the link is disconnected. With no
        // firmware helper registered, only the link is disconnected.
        FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
        if (fcpHelper != null) {
            fcpHelper.cancelFirmwareUpgrade();
        }

        gattLink.disconnect();
    }

    @Override
    protected void processPacket(Packet packet) {
        // The flag is raised only after the base class has handled the packet; if
        // super.processPacket throws, the flag keeps its previous value.
        super.processPacket(packet);
        setHasData(true);
    }

    public BTLEDeviceGattLink getGattLink() {
        return gattLink;
    }

    @Override
    public int getRssi() {
        // Returns the value last stored by onReadRemoteRssi in the connection params.
        return getConnectionParams().getRssi();
    }

    @Override
    public String toString() {
        return "BTLEDevice [name=" + getName() + ", addr=" + getAddress() + "]";
    }

    public abstract HardwareConnectorTypes.SensorType getSensorType();

    /** Interrupts the GATT link. */
    public void interupt() {
        log.i("interupt");
        gattLink.interupt();
    }

    /** Interrupts the GATT link, passing on sleepTimeSec. */
    public void interupt(int sleepTimeSec) {
        log.i("interupt");
        gattLink.interupt(sleepTimeSec);
    }

    public FCP_HelperManager getFirmwareControlPointHelper() {
        return getCharacteristicHelper(FCP_HelperManager.class);
    }

    @Override
    public HardwareConnectorTypes.SensorSubType getSensorSubType() {
        // Use Device Name to determine sensor sub type
        DeviceNamePacket namePacket = (DeviceNamePacket) getPacket(Packet.Type.DeviceNamePacket);

        // Derived from the stored DeviceNamePacket. Until such a packet arrives, the result is
        // UNSPECIFIED.
        return (namePacket != null) ? HardwareConnectorTypes.SensorSubType.fromDeviceName(namePacket.getDeviceName())
                : HardwareConnectorTypes.SensorSubType.UNSPECIFIED;
    }

    public FirmwareChecker2 getFirmwareChecker() {
        FCP_HelperManager fwHelper = getFirmwareControlPointHelper();
        // Null while no firmware control point helper is registered.
        return (fwHelper != null) ? fwHelper.getFirmwareChecker() : null;
    }

    public boolean isConnected() {
        return gattLink.isConnected();
    }

    @Override
    @Deprecated
    public String getDeviceManufacturer() {
        String manufacturer = null;
        // Stays null, with a debug log entry, until a ManufacturerNamePacket has been received.
        ManufacturerNamePacket namePacket = (ManufacturerNamePacket) getPacket(Packet.Type.ManufacturerNamePacket);
        if (namePacket != null) {
            manufacturer = namePacket.getManufacturerName();
        } else {
            log.d("getDeviceManufacturer ManufacturerNamePacket not found");
        }
        return manufacturer;
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Maps the link's finer states onto four public states. Every transitional state,
        // including NULL and RECOVERING, counts as CONNECTING, and only CONNECTED_DISCOVERED
        // counts as CONNECTED, so a link that is still discovering reports CONNECTING.
        BTLEDeviceGattLinkStateMachine.State state = gattLink.getState();

        switch (state) {
        case CONNECTING:
        case DISCOVERING:
        case WAIT_CONNECT:
        case NULL:
        case RECOVERING:
            return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
        case CONNECTED_DISCOVERED:
            return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
        case USER_DISCONNECTED:
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        case USER_DISCONNECTING:
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTING;
        }

        // Reached only for a state constant the switch does not list, because there is no default
        // branch. A new state added without a case here makes this method throw.
        throw new AssertionError("Unexpected enum constant " + state);
    }
}
