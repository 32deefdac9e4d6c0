/*
 * Manages the firmware control point: on connect it writes a read-device-info request, and the
 * first response picks and stores an upgrade worker (FirmwareUpgradeHelper or
 * FirmwareUpgradeHelper2) and registers the FirmwareUpgrade capability. After that, packets,
 * connection events and upgrade, progress and cancel calls are forwarded to that worker, and
 * upgrade calls made before it exists return NOT_READY. Revision and device-info packets are kept
 * in a shared state object guarded by its own lock. Once both are held, firmwareChecker is asked
 * whether an upgrade is needed, and its callback is relayed to the observer.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;

/**
 * Understands the GATT:FCP characteristic and can be used to receive the device's Current Firmware Revision Number from an active DeviceConnection as well as a
 * way to get the Recommended Firmware Revision Number by using a FirmwareChecker
 */
public class FCP_HelperManager extends ControlPointHelper implements FirmwareUpgrade, FCP_Helper {

    private final static Logger logger = new Logger(FCP_HelperManager.class);

    private final Context context;

    private final FirmwareChecker2 firmwareChecker;

    /**
     * Relays the checker's update-required callback to this manager's observer; the cast matches
     * the FCP_Helper.Observer type the constructor accepts.
     */
    private final FirmwareChecker2.Observer firmwareObserver = new FirmwareChecker2.Observer() {

        @Override
        public void onFirmwareUpdateRequired(String current, String recommended) {
            logger.d("<< onFirmwareUpdateRequired", current, recommended);

            ((FCP_Helper.Observer) getObserver()).onFirmwareUpdateRequired(current, recommended);
        }
    };

    /**
     * Lock and holder for the worker and the last two packets; every read and write of its fields
     * goes through synchronized(state).
     */
    private final FirmwareState state = new FirmwareState();

    private static class FirmwareState {

        /**
         * Null until the first device-info response arrives; it is assigned only once in this
         * class, so later responses and disconnects keep the same worker.
         */
        FCP_Helper helper;

        /**
         * Latest device-info response, overwritten on each one; whether it succeeded decides how
         * checkFirmware asks the checker.
         */
        public FCPR_ReadDeviceInfoPacket deviceInfoPacket;

        /**
         * Cleared on disconnect and after an upgrade starts successfully, so a stale revision is
         * neither reported nor checked.
         */
        FirmwareRevisionPacket revisionPacket;

        public FirmwareState() {
        }
    }

    @Override
    public void cancelFirmwareUpgrade() {
        logger.i("cancelFirmwareUpgrade");

        FCP_Helper helper = getHelper();
        if (helper != null) {
            helper.cancelFirmwareUpgrade();
        }
    }

    @Override
    public void disableDebug() {
        logger.i("disableDebug");
        // Debug commands go straight to the control point rather than through the worker, so they
        // work before the worker is chosen.
        executeWriteCommand(FCP_Packet.FCP_OpCode.DISABLE_DEBUG.getCode(), "DISABLE_DEBUG");
    }

    @Override
    public void enableDebug() {
        logger.i("enableDebug");
        executeWriteCommand(FCP_Packet.FCP_OpCode.ENABLE_DEBUG.getCode(), "ENABLE_DEBUG");
    }

    @Override
    public String getCurrentFirwareRevision() {
        synchronized (state) {
            // Null until a FirmwareRevisionPacket arrives, and again after clearFirmwareRevision.
            return state.revisionPacket != null ? state.revisionPacket.getFirmwareRevisionNumber() : null;
        }
    }

    public FirmwareChecker2 getFirmwareChecker() {
        return firmwareChecker;
    }

    @Override
    public int getFirmwareDownloadProgess() {
        FCP_Helper helper = getHelper();
        // -1 signals that no worker exists yet.
        return helper != null ? helper.getFirmwareDownloadProgess() : -1;
    }

    @Override
    public int getFirmwareFlashProgess() {
        FCP_Helper helper = getHelper();
        return helper != null ? helper.getFirmwareFlashProgess() : -1;
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        FCP_Helper helper = getHelper();
        return helper != null ? helper.getLastFirmwareResult() : null;
    }

    @Override
    public String getRecommendedFirmwareRevision() {
        // Comes only from the checker, so it needs no data from the connected device.
        return firmwareChecker.getRecommendedFirmwareVersionNumber();
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        FCP_Helper helper = getHelper();
        return helper != null ? helper.isFirmwareUpgradeInProgress() : false;
    }

    @Override
    public boolean isFirmwareUpgradeRequired() {
        String firmwareRevision = getCurrentFirwareRevision();
        // With no revision known yet this returns false without asking the checker.
        return firmwareRevision != null ? firmwareChecker.isFirmwareUpgradeRequired(firmwareRevision) : false;
    }

    @Override
    public void onDeviceConnected() {
        logger.i("onDeviceConnected");

        super.onDeviceConnected();

        // The response to this request is what creates the worker. On the first connection the
        // helper below is still null, so only a reconnect reaches the worker here.
        sendDeviceInfoRequest();

        FCP_Helper helper = getHelper();
        if (helper != null) {
            helper.onDeviceConnected();
        }
    }

    @Override
    public void onDeviceNotConnected() {
        logger.i("onDeviceNotConnected");

        // Until a new revision packet arrives, isFirmwareUpgradeRequired returns false.
        clearFirmwareRevision();

        FCP_Helper helper = getHelper();
        if (helper != null) {
            helper.onDeviceNotConnected();
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Set for revision and device-info packets so checkFirmware runs after the packet has also
        // been forwarded to the worker.
        boolean check = false;
        switch (packet.getType()) {
        case FirmwareRevisionPacket:
            synchronized (state) {
                state.revisionPacket = (FirmwareRevisionPacket) packet;
                check = true;
            }
            break;
        case FCPR_ReadDeviceInfoPacket:
            synchronized (state) {
                state.deviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;

                // Later device-info responses only replace deviceInfoPacket; the worker chosen
                // first stays.
                if (state.helper == null) {
                    FCP_Helper helper;
                    final FCPR_ReadDeviceInfoPacket resp = (FCPR_ReadDeviceInfoPacket) packet;
                    // A failed response gives FirmwareUpgradeHelper with a null response object.
                    if (!resp.successfull()) {
                        logger.i("processPacket FCPR_ReadDeviceInfoPacket failed using Gen2 worker");
                        helper = new FirmwareUpgradeHelper(getHelperObserver(), getCharacteristic(), context, null);
                        registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                    } else {
                        final byte bluePlatform = resp.getWahooBluePlatform();
                        // Platform value 3 selects FirmwareUpgradeHelper2; any other value, e.g.
                        // 2, selects FirmwareUpgradeHelper and passes it the response.
                        if (bluePlatform == 3) {
                            logger.i("processPacket WahooBluePlatform 3 using Gen3 worker");
                            helper = new FirmwareUpgradeHelper2(getHelperObserver(), getCharacteristic(), context);
                            registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                        } else {
                            logger.i("processPacket WahooBluePlatform", (int) bluePlatform, "using Gen2 worker");
                            helper = new FirmwareUpgradeHelper(getHelperObserver(), getCharacteristic(), context, resp);
                            registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                        }
                    }
                    state.helper = helper;
                }

                check = true;
            }
            break;
        default:
            break;
        }

        // Runs after the worker is created, so the device-info packet that created it is also
        // delivered to it.
        FCP_Helper helper = getHelper();
        if (helper != null) {
            helper.processPacket(packet);
        }

        if (check) {
            // Called outside the state lock; its boolean result is not used here.
            checkFirmware();
        }
    }

    /**
     * Sets the Nordic DFU characteristics on the Gen3 worker.
     * 
     * @param dfuControlPointCh
     *            control point characteristic
     * @param dfuPacketCh
     *            packet characteristic
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic dfuControlPointCh, BTLECharacteristic dfuPacketCh) {
        logger.i("setNordicDfuCharacteristic", dfuControlPointCh, dfuPacketCh);

        FCP_Helper helper = getHelper();

        if (helper != null) {
            // Only FirmwareUpgradeHelper2 accepts these characteristics, and this only works after
            // the device-info response has created the worker.
            if (helper instanceof FirmwareUpgradeHelper2) {
                ((FirmwareUpgradeHelper2) helper).setNordicDfuCharacteristics(dfuControlPointCh, dfuPacketCh);
            } else {
                logger.e("setNordicDfuCharacteristic nordic characteristic cannot be set for Gen2 devices");
            }
        } else {
            logger.e("setNordicDfuCharacteristic not ready. Gen2/Gen3 unknown");
        }
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareUpgrade.Listener listener, Object cookie) {
        logger.i("upgradeFirmware recommended");

        FirmwareUpgradeResult result;

        // A null from the checker ends in FIRMWARE_MISSING_ERROR without touching the worker.
        FirmwareVersion firmwareVersion = firmwareChecker.getRecommendedFirmwareVersion();

        if (firmwareVersion != null) {
            result = upgradeFirmware(firmwareVersion, listener, cookie);
        } else {
            logger.e("upgradeFirmware recommended firmware version not found");
            result = FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }

        return result;
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion, FirmwareUpgrade.Listener listener, Object cookie) {
        logger.i("upgradeFirmware", firmwareVersion);

        FirmwareUpgradeResult result;

        FCP_Helper helper = getHelper();

        if (helper != null) {
            result = helper.upgradeFirmware(firmwareVersion, listener, cookie);
            // After a successful start the old revision is dropped, so the next revision packet
            // triggers a fresh check.
            if (result.success()) {
                clearFirmwareRevision();
            }
        } else {
            logger.e("upgradeFirmware not ready. Gen2/Gen3 unknown");
            result = FirmwareUpgradeResult.NOT_READY;
        }

        return result;
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(String firmwareVersionNumber, FirmwareUpgrade.Listener listener, Object cookie) {
        logger.i("upgradeFirmware", firmwareVersionNumber);

        FirmwareUpgradeResult result;

        // Looks the version number up in the checker; an unknown number gives
        // FIRMWARE_MISSING_ERROR.
        FirmwareVersion firmwareVersion = firmwareChecker.getFirmware(firmwareVersionNumber);

        if (firmwareVersion != null) {
            result = upgradeFirmware(firmwareVersion, listener, cookie);
        } else {
            logger.e("upgradeFirmware FirmwareVersion not found", firmwareVersionNumber);
            result = FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }

        return result;
    }

    public FCP_HelperManager(FCP_Helper.Observer observer, BTLECharacteristic characteristic, Context context) {
        super(observer, characteristic);

        this.context = context;
        // firmwareObserver is a field initializer and is already set when the checker is built
        // here.
        firmwareChecker = new FirmwareChecker2(context, firmwareObserver);
    }

    /**
     * The manager keeps no listener collection of its own; upgrade listeners are handed to the
     * worker with each call.
     */
    @Override
    protected void clearListeners() {
    }

    private void clearFirmwareRevision() {
        synchronized (state) {
            state.revisionPacket = null;
        }
    }

    private FCP_Helper getHelper() {
        synchronized (state) {
            return state.helper;
        }
    }

    private FCP_Helper.Observer getHelperObserver() {
        return (FCP_Helper.Observer) getObserver();
    }

    private void sendDeviceInfoRequest() {
        logger.i("sendDeviceInfoRequest FCPR_ReadDeviceInfoPacket");
        // The reply comes back through processPacket as an FCPR_ReadDeviceInfoPacket.
        final byte[] writeValue = FCPR_ReadDeviceInfoPacket.encodeRequest();
        executeWriteCommand(writeValue, "READ_DEVICE_INFO");
    }

    /**
     * Returns false while an upgrade runs or while either packet is missing. It reads both packets
     * under the lock, then calls the checker outside it: with a successful device-info response it
     * checks using that response, otherwise using the observer's name.
     */
    private boolean checkFirmware() {
        logger.d("checkFirmware");

        boolean upgradeRequired = false;

        if (isFirmwareUpgradeInProgress()) {
            logger.e("checkFirmware firmware in progress, cannot check");
        } else {
            FirmwareRevisionPacket fcpRevision;
            FCPR_ReadDeviceInfoPacket deviceInfoPacket;
            synchronized (state) {
                fcpRevision = state.revisionPacket;
                deviceInfoPacket = state.deviceInfoPacket;
            }

            if (fcpRevision != null && deviceInfoPacket != null) {
                String revision = fcpRevision.getFirmwareRevisionNumber();

                if (deviceInfoPacket.successfull()) {
                    upgradeRequired = firmwareChecker.checkFirmwareUsingDeviceInfo(deviceInfoPacket, revision);
                } else {
                    upgradeRequired = firmwareChecker.checkFirmwareUsingName(getObserver().getName(), revision);
                }
            } else {
                logger.i("checkFirmware cannot check firmware. Not enough data", fcpRevision, deviceInfoPacket);
            }
        }

        return upgradeRequired;
    }

}
