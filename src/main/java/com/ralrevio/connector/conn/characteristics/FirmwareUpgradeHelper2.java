/*
 * Runs a device firmware upgrade as a state machine. Every input becomes an UpgradeEvent handed to
 * handleEvent: user calls, download callbacks, control point response packets, newly found DFU
 * characteristics and a poller tick. handleEvent then dispatches on the current UpgradeState to
 * one handler per state. The normal path is READY, then DOWNLOADING if needed, then
 * WAIT_COMMAND_RSP, RESTARTING, WAIT_NORDIC_CHAR, a chain of WAIT_COMMAND_RSP steps, FLASHING in
 * 20-byte chunks, WAIT_COMMAND_RSP for validation, RECOVERING and back to READY. All mutable data
 * sits in one SharedState guarded by its own monitor, and handleEvent is synchronized on the
 * helper, so events are processed one at a time. Each state change restarts the poller, so the
 * tick-driven timeouts and scripted reboot steps count seconds from entry into a state.
 */
package com.ralrevio.connector.conn.characteristics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet.DFUCP_OpCode;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToNordicDfuModePacket;
import com.ralrevio.connector.util.io.FileReader;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncFileDownload;
import com.ralrevio.connector.util.threading.Poller;

import java.io.File;
import java.util.Arrays;

/**
 * The FCP_Helper methods and setNordicDfuCharacteristics are the entry points, and each of them
 * only turns its call into an event for handleEvent. Writes go through the inherited
 * executeWriteCommand, and notifiers are built on the inherited mCallbackHandler.
 */
class FirmwareUpgradeHelper2 extends ControlPointHelper implements FCP_Helper {

    private static final Logger LOG = new Logger(FirmwareUpgradeHelper2.class);

    /**
     * Also serves as the lock for every field it holds. Getters called from other threads, such as
     * the progress and last-result queries, therefore see values written by the event handlers.
     */
    private final SharedState sharedState = new SharedState();

    /**
     * Ticks every 1000 ms by default. Entering FLASHING switches it to 75 ms so data chunks go out
     * faster, and it is set back to 1000 ms once the last chunk is sent.
     */
    private final Poller poller = new Poller(1000) {

        @Override
        protected void onPoll() {
            handleEvent(UpgradeEvent.timer_tick);
        }

    };

    /**
     * Used to find the local firmware file, to reach the Bluetooth system service, to run
     * downloads and to report results to analytics.
     */
    private final Context context;

    /**
     * Throws AssertionError unless the given characteristic has type FIRMWARE_CONTROL_POINT. The
     * go-to-DFU-mode and reboot writes use the overload without a characteristic, which presumably
     * targets this one.
     */
    public FirmwareUpgradeHelper2(FCP_Helper.Observer observer, BTLECharacteristic firmwareControlPointCh, Context context) {
        super(observer, firmwareControlPointCh);

        this.context = context;

        if (!firmwareControlPointCh.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + firmwareControlPointCh.getType().toString());
        }

        // sharedState.state starts null, so this counts as a change: the poller is stopped and no
        // tick events arrive until an upgrade starts.
        setState(UpgradeState.READY);
    }

    //
    // Implements FCP_Helper
    //

    @Override
    public void cancelFirmwareUpgrade() {
        LOG.i("cancelFirmwareUpgrade");
        // What a cancel does depends on the state. It is ignored in READY and RECOVERING, ends at
        // once in DOWNLOADING and before DFU mode is entered, and goes through the recovery
        // sequence once the device is in DFU mode.
        handleEvent(UpgradeEvent.user_cancel);
    }

    @Override
    public int getFirmwareDownloadProgess() {
        // Returns -1 when no notifier exists, which is the case in READY because gotoReadyState
        // clears it.
        final FCP_Helper.Notifier notifier = getNotifier();
        return notifier != null ? notifier.getDownloadProgress() : -1;
    }

    @Override
    public int getFirmwareFlashProgess() {
        final FCP_Helper.Notifier notifier = getNotifier();
        return notifier != null ? notifier.getFlashProgress() : -1;
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        // Holds null while an accepted upgrade runs, the rejection from the most recent failed
        // upgradeFirmware call, or the final result stored by gotoReadyState.
        synchronized (sharedState) {
            return sharedState.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        // RECOVERING and RESTARTING count as in progress, because the device may still be
        // rebooting or in DFU mode there.
        return getState() != UpgradeState.READY;
    }

    @Override
    public void onDeviceNotConnected() {
        LOG.i("onDeviceNotConnected");
        // Ignored in READY, RESTARTING, RECOVERING and WAIT_NORDIC_CHAR, where the adapter power
        // cycle or a reboot drops the link anyway. In DOWNLOADING and WAIT_COMMAND_RSP it ends the
        // upgrade with DEVICE_CONNECTION_ERROR, and in FLASHING it starts recovery.
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    protected void clearListeners() {
        // Intentionally do nothing
    }

    @Override
    public void processPacket(Packet packet) {
        // Only response types of the upgrade sequence become events, and all other packets are
        // dropped without logging. Whether a response is the awaited one is decided later against
        // sharedState.packetType.
        switch (packet.getType()) {
        case FCPR_GoToNordicDfuModePacket:
        case DFUCPR_StartDfuPacket:
        case DFUCPR_InitDfuParamsPacket:
        case DFUCPR_RecieveFirmwareImagePacket:
        case DFUCPR_ReportReceivedSizePacket:
        case DFUCPR_ValidateFirmwarePacket:
            LOG.i("processPacket", packet);
            handleEvent(UpgradeEvent.command_response_received, packet);
            break;
        default:
            break;
        }
    }

    public void setNordicDfuCharacteristics(BTLECharacteristic dfuControlPoint, BTLECharacteristic dfuPacketCharacteristic) {
        LOG.i("setNordicDfuCharacteristic", dfuControlPoint, dfuPacketCharacteristic);
        // Both types are checked before the event is raised, so a wrong characteristic throws
        // IllegalArgumentException in every state. The event itself is acted on only in
        // WAIT_NORDIC_CHAR and is logged as unexpected elsewhere.
        if (!dfuControlPoint.isType(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT)) {
            throw new IllegalArgumentException("NORDIC_DFU_CONTROL_POINT characteristic expected");
        }
        if (!dfuPacketCharacteristic.isType(BTLECharacteristic.Type.NORDIC_DFU_PACKET)) {
            throw new IllegalArgumentException("NORDIC_DFU_PACKET characteristic expected");
        }
        handleEvent(UpgradeEvent.nordic_characteristic_received, dfuControlPoint, dfuPacketCharacteristic);
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion,
            FirmwareUpgrade.Listener listener, Object handle) {
        LOG.i("upgradeFirmware", firmwareVersion);
        // The arguments are packed in the order handleReady unpacks them: version, listener,
        // handle. Every state returns a non-null result for user_upgrade, so result.success()
        // cannot hit null.
        final FirmwareUpgradeResult result = handleEvent(UpgradeEvent.user_upgrade, firmwareVersion, listener, handle);
        // An accepted start clears lastResult. A rejected call, including
        // UPGRADE_ALREADY_IN_PROGRESS during a running upgrade, stores its rejection there.
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }
        return result;
    }

    //
    // Internal logic
    //

    private final void enableBluetooth(boolean enable) {
        // Power-cycles the local adapter in the RESTARTING and RECOVERING tick scripts: off at
        // second 3, on again at second 5.
        LOG.i("enableBluetooth", enable);
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (enable) {
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.disable();
        }
    }

    private void logUnexpectedEvent(UpgradeEvent event) {
        LOG.e("Unexpected event", event, "in state", getState());
    }

    private void logUnexpectedPacket(Packet packet) {
        // Includes the awaited response type, which tells which step of the WAIT_COMMAND_RSP chain
        // was active.
        LOG.e("Unexpected packet", packet, "in state", getState(), getPacketType());
    }

    //
    // SharedState getters
    //

    private BTLECharacteristic getDfuControlPoint() {
        // Each getter holds the monitor for one read only, so the value may be replaced by another
        // thread as soon as it returns.
        synchronized (sharedState) {
            return sharedState.dfuControlPoint;
        }
    }

    private BTLECharacteristic getDfuPacketCharacteristic() {
        synchronized (sharedState) {
            return sharedState.dfuPacketCharacteristic;
        }
    }

    private Packet.Type getPacketType() {
        synchronized (sharedState) {
            return sharedState.packetType;
        }
    }

    private FCP_Helper.Notifier getNotifier() {
        synchronized (sharedState) {
            return sharedState.notifier;
        }
    }

    private UpgradeState getState() {
        synchronized (sharedState) {
            return sharedState.state;
        }
    }

    //
    // goto_
    //

    private void gotoReadyState(FirmwareUpgradeResult result) {
        // Ends an upgrade. Every caller that must report a failure calls
        // notifyFirmwareUpgradeFailed before this, because the notifier is cleared here and
        // getNotifier() would then return null.
        LOG.ie(result.success(), "gotoReadyState", result);

        final AsyncFileDownload download;
        // The pending download is taken out under the lock and cancelled after the lock is
        // released, so the cancel call never runs while the monitor is held.
        synchronized (sharedState) {
            download = sharedState.download;
            sharedState.download = null;
            sharedState.notifier = null;
            // lastResult is the only per-upgrade value kept, so getLastFirmwareResult reports how
            // the upgrade ended.
            sharedState.lastResult = result;
            sharedState.firmwareImage = null;
            sharedState.dfuControlPoint = null;
            sharedState.dfuPacketCharacteristic = null;
            sharedState.recoveryResult = null;
            sharedState.packetType = null;
        }
        if (download != null) {
            download.cancel();
        }
        // Entering READY stops the poller, so no tick events follow; the existing comment in
        // handleRestarting relies on this.
        setState(UpgradeState.READY);
        // Reports the final result together with the observer's name.
        GoogleAnalytics.firmwareUpgradeResult(context, getObserver().getName(), result);
    }

    /**
     * Entered for every outcome once the device is in DFU mode, including success after
     * ACTIVATE_AND_RESET. The RECOVERING tick script then reboots, power-cycles the adapter and
     * reports recoveryResult at second 5.
     */
    private void gotoRecovering(FirmwareUpgradeResult result) {
        LOG.i("gotoRecovering", result);

        // EXIT_DFU goes only to a device that failed or was cancelled; on success
        // ACTIVATE_AND_RESET has already been sent. Without a stored DFU control point, as after a
        // cancel in WAIT_NORDIC_CHAR, it is skipped and only logged.
        if (!result.success()) {
            if (getDfuControlPoint() != null) {
                LOG.i("sendExitDfu");
                executeWriteCommand(getDfuControlPoint(), DFUCP_OpCode.EXIT_DFU.getCode(), "EXIT_DFU");
            } else {
                LOG.e("goto_RECOVERING dfuControlPointCh not found");
            }
        }

        synchronized (sharedState) {
            sharedState.recoveryResult = result;
        }

        setState(UpgradeState.RECOVERING);
    }

    /**
     * The awaited type is stored before the state is set, so the first event handled in
     * WAIT_COMMAND_RSP already sees it.
     */
    private void gotoWaitCommandRsp(Packet.Type packetType) {
        LOG.i("goto_WAIT_COMMAND_RSP", packetType);

        synchronized (sharedState) {
            sharedState.packetType = packetType;
        }
        // When called while already in WAIT_COMMAND_RSP, setState sees no change, so elapsed time
        // is not reset and the 60 second timeout spans the whole chain of waits. This happens from
        // StartDfu to InitDfuParams, from RecieveFirmwareImage to ValidateFirmware, and from
        // ReportReceivedSize to ValidateFirmware.
        setState(UpgradeState.WAIT_COMMAND_RSP);
    }

    //
    // Main logic
    //

    private synchronized FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object... args) {
        final UpgradeState state = getState();
        // Ticks come every second, or every 75 ms while flashing, so they are left out of the
        // verbose log.
        if (event != UpgradeEvent.timer_tick) {
            LOG.v("handleEvent", event, "in", state);
        }

        final FirmwareUpgradeResult result;
        switch (state) {
        case READY:
            result = handleReady(event, args);
            break;
        case DOWNLOADING:
            result = handleDownloading(event, args);
            break;
        case WAIT_NORDIC_CHAR:
            result = handleWaitNordicChar(event, args);
            break;
        case FLASHING:
            result = handleFlashing(event, args);
            break;
        case WAIT_COMMAND_RSP:
            result = handleWaitCommandRsp(event, args);
            break;
        case RESTARTING:
            result = handleRestarting(event, args);
            break;
        case RECOVERING:
            result = handleRecovering(event, args);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + state);
        }
        return result;
    }

    /**
     * Starts an upgrade from a cached firmware file if one exists, and otherwise downloads it
     * first.
     */
    private FirmwareUpgradeResult handleReady(UpgradeEvent event, Object[] args) {
        FirmwareUpgradeResult result = null;

        switch (event) {
        case user_upgrade:
            final FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];
            final FirmwareUpgrade.Listener listener = (FirmwareUpgrade.Listener) args[1];
            final Object handle = args[2];

            // A cached BIN file skips the download: progress is reported as download 100 and done,
            // flash 0, exactly as after a finished download.
            final File firmwareFile = firmwareVersion.getDownloadFile(context, FirmwareFileType.BIN);

            if (firmwareFile.isFile()) {
                final FirmwareImage firmwareImage = readFirmwareImage(firmwareFile);
                if (firmwareImage != null) {
                    final FCP_Helper.Notifier notifier = new FCP_Helper.Notifier(mCallbackHandler, listener, handle);
                    synchronized (sharedState) {
                        sharedState.notifier = notifier;
                        sharedState.firmwareImage = firmwareImage;
                    }
                    notifier.notifyFirmwareDownloadProgressChanged(100, true);
                    notifier.notifyFirmwareFlashProgressChanged(0, false);
                    // The request goes out before the wait state is set. A response delivered on
                    // another thread blocks on handleEvent's lock until gotoWaitCommandRsp has
                    // stored the awaited type.
                    sendGotoNordicDfuModeRequest();
                    gotoWaitCommandRsp(Packet.Type.FCPR_GoToNordicDfuModePacket);
                    result = FirmwareUpgradeResult.SUCCESS;
                } else {
                    LOG.e("failed to read bytes from", firmwareFile);
                    // No notifier exists yet in READY state
                    final FCP_Helper.Notifier failedNotifier = getNotifier();
                    if (failedNotifier != null) {
                        failedNotifier.notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                    }
                    // The unreadable file has already been deleted by readFirmwareImage, and
                    // gotoReadyState in READY changes no state and only resets the shared fields.
                    gotoReadyState(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                    logIgnoredEvent(event);
                    result = FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
                }
            } else {
                final String url = firmwareVersion.getDownloadUrl(FirmwareFileType.BIN);
                // DOWNLOADING is entered only after begin() succeeded. Download callbacks arriving
                // earlier wait on handleEvent's lock and are therefore handled in DOWNLOADING.
                result = startDownload(url, firmwareFile, listener, handle);
                if (result.success()) {
                    setState(UpgradeState.DOWNLOADING);
                } else {
                    LOG.e("startDownload FAILED", result);
                    gotoReadyState(result);
                }
            }
            break;
        // Nothing is running in READY, so cancels and disconnects are expected and logged at debug
        // level rather than as errors.
        case user_cancel:
            logIgnoredEvent(event);
            break;
        case device_disconnected:
            logIgnoredEvent(event);
            break;
        case download_progress:
        case download_complete:
        case download_failed:
            logUnexpectedEvent(event);
            break;
        case command_response_received:
        case nordic_characteristic_received:
        case timer_tick:
            logUnexpectedEvent(event);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + event);
        }
        return result;
    }

    /**
     * There is no download timeout in this state; the upgrade ends only on completion, failure,
     * cancel or disconnect.
     */
    private FirmwareUpgradeResult handleDownloading(UpgradeEvent event, Object[] args) {
        FirmwareUpgradeResult result = null;

        switch (event) {
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
        case user_cancel:
            getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
            gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
            break;
        case device_disconnected:
            getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
            gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
            break;
        case download_progress:
            // The argument layout follows startDownload's observer: an Integer percentage for
            // progress, a File for completion, a mapped FirmwareUpgradeResult for failure.
            final Integer progressPercent = (Integer)args[0];

            getNotifier().notifyFirmwareDownloadProgressChanged(progressPercent, false);
            break;
        case download_complete:
            final File completedFile = (File)args[0];

            final FirmwareImage firmwareImage = readFirmwareImage(completedFile);

            if (firmwareImage != null) {
                synchronized (sharedState) {
                    // The finished download is dropped from shared state, so a later
                    // gotoReadyState does not cancel it.
                    sharedState.download = null;
                    sharedState.firmwareImage = firmwareImage;
                }

                final FCP_Helper.Notifier notifier = getNotifier();
                notifier.notifyFirmwareDownloadProgressChanged(100, true);
                notifier.notifyFirmwareFlashProgressChanged(0, false);
                sendGotoNordicDfuModeRequest();
                gotoWaitCommandRsp(Packet.Type.FCPR_GoToNordicDfuModePacket);
            } else {
                LOG.e("failed to read bytes from", completedFile);
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                gotoReadyState(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
            }
            break;
        case download_failed:
            FirmwareUpgradeResult downloadFailedResult = (FirmwareUpgradeResult)args[0];

            getNotifier().notifyFirmwareUpgradeFailed(downloadFailedResult);
            gotoReadyState(downloadFailedResult);
            break;
        case timer_tick:
            final long elapsedSeconds = getElapsedSeconds();
            // With one tick per second each whole second is seen once, so this logs at seconds 0,
            // 5, 10 and so on.
            if (elapsedSeconds % 5 == 0) LOG.i("Still DOWNLOADING...");
            break;
        case command_response_received:
        case nordic_characteristic_received:
            logUnexpectedEvent(event);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + event);
        }

        return result;
    }

    /**
     * Sends the image one chunk per tick and ends when every byte has been written. The device
     * answers with a RecieveFirmwareImage response, which is awaited in WAIT_COMMAND_RSP.
     */
    private FirmwareUpgradeResult handleFlashing(UpgradeEvent event, Object[] args) {
        FirmwareUpgradeResult result = null;

        switch (event) {
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
        case user_cancel:
            gotoRecovering(FirmwareUpgradeResult.USER_CANCELLED);
            break;
        case device_disconnected:
            gotoRecovering(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
            break;
        case download_progress:
        case download_complete:
        case download_failed:
            logUnexpectedEvent(event);
            break;
        case timer_tick:
            final long elapsedSeconds = getElapsedSeconds();
            if (elapsedSeconds % 5 == 0) LOG.i("Still FLASHING...");

            final FirmwareImage firmwareImage;
            final FCP_Helper.Notifier notifier;
            synchronized (sharedState) {
                firmwareImage = sharedState.firmwareImage;
                notifier = sharedState.notifier;
            }

            // Worked example for a 50-byte image: three ticks send 20, 20 and 10 bytes, offset
            // moves to 20, 40 and 50, and progress is reported as 40, 80 and 100.
            if (firmwareImage.remaining > 0) {
                final int chunkSize = firmwareImage.remaining > 20 ? 20 : firmwareImage.remaining;
                final byte[] chunk = Arrays.copyOfRange(firmwareImage.data, firmwareImage.offset,
                        firmwareImage.offset + chunkSize);

                firmwareImage.offset += chunkSize;
                firmwareImage.remaining -= chunkSize;

                // Each chunk is written to the DFU packet characteristic. At 75 ms per tick a
                // 102400-byte image needs 5120 chunks, about 384 seconds.
                sendDfuDataPacket(chunk);

                // Integer percentage of bytes sent, rounded down; a 1000-byte image at offset 20
                // reports 2.
                int progressPercent = firmwareImage.offset * 100 / firmwareImage.data.length;

                notifier.notifyFirmwareFlashProgressChanged(progressPercent, false);
            }

            // A separate check, not an else, so the tick that sends the last chunk also leaves
            // FLASHING without waiting for another tick.
            if (firmwareImage.remaining == 0) {
                // Restores the one-second tick that the 5-second retry and the 60 second timeout
                // in WAIT_COMMAND_RSP are counted with.
                poller.setPollTimeMs(1000);
                gotoWaitCommandRsp(Packet.Type.DFUCPR_RecieveFirmwareImagePacket);
            }
            break;
        case command_response_received:
            final Packet packet = (Packet) args[0];
            final Packet.Type type = packet.getType();

            // Only failure responses matter while chunks are streaming: a failed StartDfu or
            // RecieveFirmwareImage aborts with DEVICE_ERROR, and a success is merely logged.
            switch (type) {
            case DFUCPR_StartDfuPacket:
                DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                if (startDfuPacket.successfull()) {
                    logUnexpectedPacket(packet);
                } else {
                    gotoRecovering(FirmwareUpgradeResult.DEVICE_ERROR);
                }
                break;
            case DFUCPR_RecieveFirmwareImagePacket:
                DFUCPR_RecieveFirmwareImagePacket recieveFWImgPacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                if (recieveFWImgPacket.successfull()) {
                    logUnexpectedPacket(packet);
                } else {
                    gotoRecovering(FirmwareUpgradeResult.DEVICE_ERROR);
                }
                break;
            default:
                logUnexpectedPacket(packet);
                break;
            }
            break;
        case nordic_characteristic_received:
            logUnexpectedEvent(event);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + event);
        }

        return result;
    }

    /**
     * Entered after the device accepted the go-to-DFU-mode request. Its tick script sends a reboot
     * at second 1, turns the adapter off at second 3, and turns it on and waits for the DFU
     * characteristics at second 5. Each step is an exact equality, so it relies on one tick
     * landing in each whole second.
     */
    private FirmwareUpgradeResult handleRestarting(UpgradeEvent event, Object[] args) {
        FirmwareUpgradeResult result = null;

        switch (event) {
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
        case user_cancel:
            if (getElapsedSeconds() >= 3) {
                enableBluetooth(true); // switched off by the tick below, and no tick comes after READY
            }
            // A cancel here skips recovery: it sends a reboot and finishes with USER_CANCELLED
            // right away.
            sendRebootRequest();
            getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
            gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
            break;
        case device_disconnected:
            logIgnoredEvent(event);
            break;
        case download_progress:
        case download_complete:
        case download_failed:
            logUnexpectedEvent(event);
            break;
        case timer_tick:
            final long elapsedSeconds = getElapsedSeconds();

            if (elapsedSeconds == 1) {
                sendRebootRequest();
            } else if (elapsedSeconds == 3) {
                enableBluetooth(false);
            } else if (elapsedSeconds == 5) {
                enableBluetooth(true);
                setState(UpgradeState.WAIT_NORDIC_CHAR);
            }
            break;
        case command_response_received:
        case nordic_characteristic_received:
            logUnexpectedEvent(event);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + event);
        }
        return result;
    }

    /**
     * Runs the same reboot and adapter power-cycle script as RESTARTING, then reports
     * recoveryResult. Cancels and disconnects are ignored, so recovery always runs to its end.
     */
    private FirmwareUpgradeResult handleRecovering(UpgradeEvent event, Object[] args) {
        FirmwareUpgradeResult result = null;

        switch (event) {
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
        case user_cancel:
            logIgnoredEvent(event);
            break;
        case device_disconnected:
            logIgnoredEvent(event);
            break;
        case download_progress:
        case download_complete:
        case download_failed:
            logUnexpectedEvent(event);
            break;
        case timer_tick:
            final long elapsedSeconds = getElapsedSeconds();

            if (elapsedSeconds == 1) {
                sendRebootRequest();
            } else if (elapsedSeconds == 3) {
                enableBluetooth(false);
            } else if (elapsedSeconds == 5) {
                enableBluetooth(true);
                FirmwareUpgradeResult recoveryResult;
                synchronized (sharedState) {
                    // Never null here, because gotoRecovering stores it before entering
                    // RECOVERING.
                    recoveryResult = sharedState.recoveryResult;
                }
                // Success reports flashing as 100 and done; any other result goes to the failure
                // callback before READY clears the notifier.
                if (recoveryResult.success()) {
                    getNotifier().notifyFirmwareFlashProgressChanged(100, true);

                } else {
                    getNotifier().notifyFirmwareUpgradeFailed(recoveryResult);
                }
                gotoReadyState(recoveryResult);
            }
            break;
        case command_response_received:
        case nordic_characteristic_received:
            logUnexpectedEvent(event);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + event);
        }
        return result;
    }

    /**
     * sharedState.packetType names the awaited response and decides how cancel, disconnect and
     * timeout end the upgrade. Before DFU mode, that is while awaiting the go-to-DFU-mode
     * response, they end directly in READY; after it they go through recovery, except disconnect,
     * which always ends directly with DEVICE_CONNECTION_ERROR.
     */
    private FirmwareUpgradeResult handleWaitCommandRsp(UpgradeEvent event, Object[] args) {
        FirmwareUpgradeResult result;

        final Packet.Type packetType = getPacketType();

        switch (event) {
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
        case user_cancel:
            switch (packetType) {
            case FCPR_GoToNordicDfuModePacket:
                // The device has not entered DFU mode yet, so a reboot is enough and no EXIT_DFU
                // or recovery script is needed.
                sendRebootRequest();
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;
            case DFUCPR_StartDfuPacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_ValidateFirmwarePacket:
                gotoRecovering(FirmwareUpgradeResult.USER_CANCELLED);
                break;
            default:
                throw new AssertionError("Unexpected command response");
            }
            result = null;
            break;
        case device_disconnected:
            switch (packetType) {
            case FCPR_GoToNordicDfuModePacket:
            case DFUCPR_StartDfuPacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_ValidateFirmwarePacket:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            default:
                throw new AssertionError("Unexpected command response");
            }
            result = null;
            break;
        case download_progress:
        case download_complete:
        case download_failed:
            logUnexpectedEvent(event);
            result = null;
            break;
        case command_response_received:
            final Packet packet = (Packet) args[0];

            // A response of another type, such as a late one from an earlier step, is only logged
            // and the wait continues.
            if (packet.isType(packetType)) {
                switch (packetType) {
                case FCPR_GoToNordicDfuModePacket:
                    if (((FCPR_GoToNordicDfuModePacket)args[0]).successfull()) {
                        result = null;
                        // RESTARTING's tick script now reboots the device into DFU mode and waits
                        // for its characteristics.
                        setState(UpgradeState.RESTARTING);
                    } else {
                        getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                        gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                        result = null;
                    }
                    break;
                case DFUCPR_StartDfuPacket:
                    if (((DFUCPR_StartDfuPacket)args[0]).successfull()) {
                        // The INIT_DFU_PARAMS command on the control point goes before its data,
                        // the two crc bytes on the packet characteristic.
                        sendInitDfuParams();

                        byte[] crc = null;
                        synchronized (sharedState) {
                            crc = sharedState.firmwareImage.crc;
                        }
                        sendDfuDataPacket(crc);
                        gotoWaitCommandRsp(Packet.Type.DFUCPR_InitDfuParamsPacket);
                    } else {
                        gotoRecovering(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    result = null;
                    break;
                case DFUCPR_InitDfuParamsPacket:
                    if (((DFUCPR_InitDfuParamsPacket)packet).successfull()) {
                        sendReceiveFirmwareImage();
                        // The faster tick takes effect before FLASHING starts, so chunking begins
                        // about 75 ms later.
                        poller.setPollTimeMs(75);
                        setState(UpgradeState.FLASHING);
                    } else {
                        gotoRecovering(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    break;
                case DFUCPR_RecieveFirmwareImagePacket:
                    if (((DFUCPR_RecieveFirmwareImagePacket)packet).successfull()) {
                        sendValidateFirmware();
                        gotoWaitCommandRsp(Packet.Type.DFUCPR_ValidateFirmwarePacket);
                    } else {
                        gotoRecovering(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    break;
                case DFUCPR_ReportReceivedSizePacket:
                    final DFUCPR_ReportReceivedSizePacket reportPacket = (DFUCPR_ReportReceivedSizePacket)packet;
                    if (reportPacket.successfull()) {
                        // The reported size is compared with the data length, which excludes the
                        // two crc bytes. For example, 1000 sent and 1000 reported proceeds to
                        // validation, while 1000 and 998 aborts with DEVICE_ERROR.
                        final long reportedImageSize = reportPacket.getReportedImageSize();
                        final int firmwareImageSize;
                        synchronized (sharedState) {
                            firmwareImageSize = sharedState.firmwareImage.data.length;
                        }
                        if (firmwareImageSize == reportedImageSize) {
                            LOG.i("Firmware size match", firmwareImageSize);
                            sendValidateFirmware();
                            gotoWaitCommandRsp(Packet.Type.DFUCPR_ValidateFirmwarePacket);
                        } else {
                            LOG.e("Firmware size mismatch. sent", firmwareImageSize, "received", reportedImageSize);
                            gotoRecovering(FirmwareUpgradeResult.DEVICE_ERROR);
                        }
                    } else {
                        gotoRecovering(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    break;
                case DFUCPR_ValidateFirmwarePacket:
                    if (((DFUCPR_ValidateFirmwarePacket)packet).successfull()) {
                        // ACTIVATE_AND_RESET goes first; RECOVERING with SUCCESS then skips
                        // EXIT_DFU and reports completion after its reboot script.
                        sendActivateAndReset();
                        gotoRecovering(FirmwareUpgradeResult.SUCCESS);
                    } else {
                        gotoRecovering(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    break;
                default:
                    throw new AssertionError("Unexpected command response");
                }
            } else {
                logUnexpectedPacket(packet);
            }
            result = null;
            break;
        case nordic_characteristic_received:
            logUnexpectedEvent(event);
            result = null;
            break;
        case timer_tick:
            final long elapsedSeconds = getElapsedSeconds();
            if (elapsedSeconds % 5 == 0) {
                LOG.i("Still WAIT_COMMAND_RSP", packetType, "...");
                // Every 5 seconds while the image response is pending, RECEIVE_FIRMWARE_IMAGE is
                // sent again.
                if (packetType == Packet.Type.DFUCPR_RecieveFirmwareImagePacket) {
                    sendReceiveFirmwareImage();
                }
            }

            // Once 60 seconds have passed without the awaited response, the upgrade ends with
            // DEVICE_TIMEOUT. It goes directly to READY before DFU mode and through recovery after
            // it.
            if (elapsedSeconds >= 60) {
                LOG.e("TIMEOUT");
                switch (packetType) {
                case FCPR_GoToNordicDfuModePacket:
                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_TIMEOUT);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_TIMEOUT);
                    break;
                case DFUCPR_StartDfuPacket:
                case DFUCPR_InitDfuParamsPacket:
                case DFUCPR_RecieveFirmwareImagePacket:
                case DFUCPR_ReportReceivedSizePacket:
                case DFUCPR_ValidateFirmwarePacket:
                    gotoRecovering(FirmwareUpgradeResult.DEVICE_TIMEOUT);
                    break;
                default:
                    throw new AssertionError("Unexpected command response");
                }
            }

            result = null;
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + event);
        }
        return result;
    }

    /**
     * Waits, after the adapter power cycle, for the DFU control point and packet characteristics,
     * then starts the transfer.
     */
    private FirmwareUpgradeResult handleWaitNordicChar(UpgradeEvent event, Object[] args) {
        FirmwareUpgradeResult result = null;

        switch (event) {
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
        case user_cancel:
            gotoRecovering(FirmwareUpgradeResult.USER_CANCELLED);
            break;
        case device_disconnected:
            logIgnoredEvent(event);
            break;
        case download_progress:
        case download_complete:
        case download_failed:
            logUnexpectedEvent(event);
            break;
        case command_response_received:
            logUnexpectedEvent(event);
            break;
        case nordic_characteristic_received:
            final BTLECharacteristic dfuControlPointCh = (BTLECharacteristic) args[0];
            final BTLECharacteristic dfuPacketCh = (BTLECharacteristic) args[1];

            synchronized (sharedState) {
                sharedState.dfuControlPoint = dfuControlPointCh;
                sharedState.dfuPacketCharacteristic = dfuPacketCh;
            }
            final long imageSize;
            synchronized (sharedState) {
                // The size sent is the data length without the two crc bytes, matching what
                // FLASHING transmits.
                imageSize = sharedState.firmwareImage.data.length;
            }
            // START_DFU on the control point is followed by the 4-byte image size on the packet
            // characteristic, and then the start response is awaited.
            sendStartDfu();
            sendImageSize(imageSize);
            gotoWaitCommandRsp(Packet.Type.DFUCPR_StartDfuPacket);
            break;
        case timer_tick:
            final long elapsedSeconds = getElapsedSeconds();
            if (elapsedSeconds % 5 == 0) LOG.i("Still WAIT_NORDIC_CHAR...");
            // The 60 seconds count from entering this state, since setState restarted the poller
            // when RESTARTING ended.
            if (elapsedSeconds >= 60) {
                LOG.e("TIMEOUT");
                gotoRecovering(FirmwareUpgradeResult.DEVICE_TIMEOUT);
            }
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + event);
        }
        return result;
    }

    private void logIgnoredEvent(UpgradeEvent event) {
        LOG.d("Ignoring event", event, "in state", getState());
    }

    /**
     * Whole seconds since the poller was last restarted, recomputed on every call and cached in
     * sharedState; for example 4999 ms gives 4.
     */
    private long getElapsedSeconds() {
        synchronized (sharedState) {
            sharedState.elapsedSeconds = poller.getPollCountMs() / 1000;
            return sharedState.elapsedSeconds;
        }
    }

    //
    // send
    //

    private void sendActivateAndReset() {
        // Sent only after a successful ValidateFirmware response, on the stored DFU control point.
        LOG.i("sendValidateFirmware");
        executeWriteCommand(getDfuControlPoint(),
                DFUCP_OpCode.ACTIVATE_AND_RESET.getCode(), "ACTIVATE_AND_RESET");
    }

    /**
     * Raw bytes for the DFU packet characteristic; it carries the crc bytes and every image chunk.
     * data must not be null, since its length is logged.
     */
    private void sendDfuDataPacket(byte[] data) {
        LOG.v("sendDfuDataPacket", data.length);
        executeWriteCommand(getDfuPacketCharacteristic(), data, "DFU_DATA_PACKET");
    }

    private void sendGotoNordicDfuModeRequest() {
        LOG.i("sendGoToNordicDfuModeRequest");
        executeWriteCommand(FCP_OpCode.GOTO_NORDIC_DFU_MODE.getCode(), "GOTO_NORDIC_DFU_MODE");
    }

    private void sendImageSize(long imageSize) {
        LOG.i("sendImageSize", imageSize);

        // Little-endian 32-bit size: 1000 (0x3E8) becomes bytes E8 03 00 00. Only the low 32 bits
        // of a larger value are kept.
        final byte[] data = new byte[] {
                (byte) ((imageSize >> 0) & 0xFF),
                (byte) ((imageSize >> 8) & 0xFF),
                (byte) ((imageSize >> 16) & 0xFF),
                (byte) ((imageSize >> 24) & 0xFF)
        };

        executeWriteCommand(getDfuPacketCharacteristic(), data, String.format("IMAGE_SIZE %d", imageSize));
    }

    private void sendInitDfuParams() {
        LOG.i("sendInitDfuParams");
        executeWriteCommand(getDfuControlPoint(), DFUCP_OpCode.INIT_DFU_PARAMS.getCode(),
                "INIT_DFU_PARAMS");
    }

    private void sendRebootRequest() {
        LOG.i("sendRebootRequest");
        // Goes to the firmware control point. It is used by the RESTARTING and RECOVERING scripts
        // and by cancels that happen before DFU data transfer.
        executeWriteCommand(FCP_OpCode.REBOOT.getCode(), "REBOOT");
    }

    private void sendReceiveFirmwareImage() {
        LOG.i("sendReceiveFirmwareImage");
        // Sent once after init params are accepted, and again every 5 seconds while the image
        // response is awaited.
        executeWriteCommand(getDfuControlPoint(), DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode(),
                "RECEIVE_FIRMWARE_IMAGE");
    }

    private void sendStartDfu() {
        LOG.i("sendStartDFU");
        executeWriteCommand(getDfuControlPoint(),
                DFUCP_OpCode.START_DFU.getCode(), "START_DFU");
    }

    private void sendValidateFirmware() {
        LOG.i("sendValidateFirmware");
        executeWriteCommand(getDfuControlPoint(),
                DFUCP_OpCode.VALIDATE_FIRMWARE.getCode(), "VALIDATE_FIRMWARE");
    }

    /**
     * Only switch statements use these constants, so their declaration order carries no meaning.
     */
    private enum UpgradeState {
        WAIT_NORDIC_CHAR, DOWNLOADING, FLASHING, RESTARTING, READY, RECOVERING, WAIT_COMMAND_RSP
    }

    /**
     * Argument layout per event: user_upgrade takes version, listener and handle;
     * download_progress an Integer; download_complete a File; download_failed a
     * FirmwareUpgradeResult; nordic_characteristic_received the control point and packet
     * characteristics; command_response_received a Packet; the rest take none.
     */
    private enum UpgradeEvent {
        user_upgrade,
        user_cancel,
        download_progress,
        download_complete,
        download_failed,
        timer_tick,
        nordic_characteristic_received,
        command_response_received,
        device_disconnected
    }

    //
    // setState
    //

    private void setLastResult(FirmwareUpgradeResult lastResult) {
        synchronized (sharedState) {
            sharedState.lastResult = lastResult;
        }
    }

    /**
     * Setting the state it already holds does nothing, so the elapsed time and poll rate are kept.
     * A real change resets the cached seconds, then stops the poller for READY or restarts it
     * otherwise, with the poller calls made outside the lock.
     */
    private void setState(UpgradeState state) {
        boolean stateChanged = false;
        UpgradeState oldState;

        synchronized (sharedState) {
            oldState = sharedState.state;
            if (sharedState.state != state) {
                stateChanged = true;
                sharedState.state = state;
                sharedState.elapsedSeconds = 0;
            }
        }

        if (stateChanged) {
            LOG.i("setState", oldState, ">>", state);
            // The log prefix names the state, so later log lines show which state produced them.
            LOG.setPrefix(state.toString());
            if (state == UpgradeState.READY) {
                poller.stop();
            } else {
                poller.restart();
            }
        }
    }

    //
    // startDownload
    //

    private FirmwareUpgradeResult startDownload(String firmwareUrl, File firmwareFile,
            FirmwareUpgrade.Listener listener, Object handle) {
        LOG.i("startDownload", firmwareUrl, firmwareFile);
        // The observer callbacks only raise events. They go through handleEvent and are handled in
        // whatever state the upgrade is in when they arrive.
        AsyncFileDownload download = new AsyncFileDownload(firmwareUrl, firmwareFile, context,
                new AsyncFileDownload.Observer() {
                    @Override
                    public void onDownloadFailed(AsyncFileDownload sender, AsyncDownloadError error) {
                        LOG.i("onDownloadFailed", error);
                        switch (error) {
                        case CONNECTION_ERROR:
                            handleEvent(UpgradeEvent.download_failed, FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                            break;
                        case SERVER_ERROR:
                            handleEvent(UpgradeEvent.download_failed, FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                            break;
                        default:
                            // Any other download error throws AssertionError on the thread that
                            // delivers the callback.
                            throw new AssertionError("Unexpected enum constant " + error);
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(AsyncFileDownload sender,
                            int progressPercent) {
                        LOG.i("onDownloadProgressChanged", progressPercent);
                        handleEvent(UpgradeEvent.download_progress, Integer.valueOf(progressPercent));
                    }

                    @Override
                    public void onDownloadComplete(AsyncFileDownload sender, File downloadedFile) {
                        LOG.i("onDownloadComplete", downloadedFile);
                        handleEvent(UpgradeEvent.download_complete, downloadedFile);
                    }
                });

        final FirmwareUpgradeResult result;

        boolean proceed;
        synchronized (sharedState) {
            // A download is registered only if none is pending. The notifier is created here
            // because handleDownloading reports through it on every progress callback.
            proceed = sharedState.download == null;
            if (proceed) {
                sharedState.download = download;
                sharedState.notifier = new FCP_Helper.Notifier(mCallbackHandler, listener, handle);
            }
        }

        if (proceed) {
            if (download.begin().success()) {
                result = FirmwareUpgradeResult.SUCCESS;
            } else {
                LOG.e("startDownload the request to start download FAILED");
                // A failed begin() is reported as DOWNLOAD_SERVER_ERROR; handleReady then calls
                // gotoReadyState, which cancels the registered download and clears the notifier.
                result = FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            LOG.e("startDownload download already in progress");
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        return result;
    }

    //
    // FirmwareImage
    //

    private static class FirmwareImage {

        public int offset = 0;
        public byte[] data;
        public int remaining;
        public byte[] crc;

        public FirmwareImage(byte[] data, byte[] crc) {
            this.data = data;
            this.remaining = data.length;
            this.crc = crc;
        }

    }

    //
    // SharedState
    //

    private static class SharedState {
        public long elapsedSeconds;
        public UpgradeState state;
        public FirmwareUpgradeResult recoveryResult;
        public FirmwareUpgradeResult lastResult;
        public Packet.Type packetType;

        public FCP_Helper.Notifier notifier;
        public AsyncFileDownload download;
        public FirmwareImage firmwareImage;

        BTLECharacteristic dfuControlPoint;
        BTLECharacteristic dfuPacketCharacteristic;
    }

    /**
     * Splits the file into data and its last two bytes, which are kept as crc. For example, a
     * 1002-byte file gives 1000 data bytes and a crc made of bytes 1000 and 1001.
     */
    private static FirmwareImage readFirmwareImage(File file) {
        LOG.i("readFirmwareData", file);
        final byte[] fileBytes = FileReader.readBytes(file);
        final FirmwareImage firmwareImage;
        // Requiring more than two bytes leaves at least one data byte; null, empty or two-byte
        // files are treated as unreadable.
        if ((fileBytes != null) && (fileBytes.length > 2)) {
            final int dataLength = fileBytes.length;
            final byte[] crc = new byte[] {
                    fileBytes[dataLength - 2], fileBytes[dataLength - 2 + 1]
            };
            LOG.i("readFirmwareData CRC", crc);
            final byte[] data = Arrays.copyOfRange(fileBytes, 0, fileBytes.length - 2);
            firmwareImage = new FirmwareImage(data, crc);
        } else {
            LOG.e("readFirmwareData file read failed or file empty");
            file.delete(); // so the next attempt downloads it again
            firmwareImage = null;
        }
        return firmwareImage;
    }

}
