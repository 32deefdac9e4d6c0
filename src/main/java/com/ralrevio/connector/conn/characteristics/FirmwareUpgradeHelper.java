/*
 * Runs a firmware upgrade for a device reached through a firmware control point characteristic, as
 * a state machine that moves through READY, DOWNLOADING, RESTARTING, INITIALIZING_FLASH and
 * FLASHING. User calls, download callbacks, device packets, connection changes and a one-second
 * poller all become UpgradeEvent values passed to handleEvent, which is synchronized so events are
 * handled one at a time. Each handleX method decides what an event means in its own state, sends
 * control point commands, tells the listener through a Notifier and calls setState or
 * gotoReadyState. Fields shared with the plain getters live in SharedState and are read and
 * written only while holding its lock. A normal run is: upgradeFirmware, an optional download,
 * interupt, device_connected, init transfer, a data packet per response, then end transfer and
 * reboot.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;
import com.ralrevio.connector.util.threading.Poller;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Both the FCP_Helper methods and upgradeFirmware drive the same state machine; any packet or
 * callback that matters to the upgrade must arrive as an event rather than change state directly.
 */
class FirmwareUpgradeHelper extends ControlPointHelper implements FCP_Helper {

    private final Logger log = new Logger(FirmwareUpgradeHelper.class);

    /**
     * The current value lives in SharedState.upgradeState; the poller runs whenever it is anything
     * other than READY.
     */
    private enum UpgradeState {
        READY,
        DOWNLOADING,
        RESTARTING,
        INITIALIZING_FLASH,
        FLASHING
    }

    /**
     * Sources: user_* come from the public methods, download_* from the AsyncFileDownload
     * observer, *_req_rsp from processPacket, device_* from connection callbacks, and timer_tick
     * from pollTimer.
     */
    private enum UpgradeEvent {
        user_upgrade,
        user_cancel,
        download_progress,
        download_complete,
        download_failed,
        init_transfer_req_rsp,
        data_packet_req_rsp,
        end_transfer_req_rsp,
        device_connected,
        device_disconnected,
        timer_tick,
    }

    private final Context context;

    /**
     * Used by synchronized methods.
     */
    private static class SharedState {

        /**
         * Starts as null until the constructor calls setState(READY); after that it only changes
         * through setState.
         */
        UpgradeState upgradeState;

        /**
         * Reset to 0 by setState on every real state change, so tick counts measure seconds spent
         * in the current state.
         */
        long tickCount;

        /**
         * Non-null only while a download is claimed; startDownload fails with
         * UPGRADE_ALREADY_IN_PROGRESS if it is already set.
         */
        AsyncFileDownload download;

        /**
         * Non-null while an upgrade holds the flasher; beginFirmwareUpgrade claims it only when it
         * is null and gotoReadyState clears it.
         */
        WBFirmware firmware;

        /**
         * Set by beginFirmwareUpgrade() and startDownload(), cleared by gotoReadyState()
         */
        FCP_Helper.Notifier notifier;

        /**
         * Set whenever an FCPR_ReadDeviceInfoPacket is processed
         */
        FCPR_ReadDeviceInfoPacket deviceInfo;

        /**
         * Set whenever an FirmwareRevisionPacket is processed
         */
        FirmwareRevisionPacket revisionPacket;

        /**
         * Set whenever an FirmwareUpgradeResult is determine.
         */
        FirmwareUpgrade.FirmwareUpgradeResult lastResult;

    }

    /**
     * Its monitor guards every SharedState field; it is a different lock from the helper's own
     * monitor taken by handleEvent, so the getters can read state without waiting for an event to
     * finish.
     */
    private final SharedState state = new SharedState();

    // Ticks once a second while the state is not READY
    private final Poller pollTimer = new Poller(1000) {
        // Runs on the poller's thread and joins the queue for handleEvent like any other event.
        protected void onPoll() {
            handleEvent(UpgradeEvent.timer_tick);
        }
    };

    /**
     * deviceInfo may be null; in that case the init transfer request is sent without the device
     * info bytes until an FCPR_ReadDeviceInfoPacket arrives through processPacket.
     */
    public FirmwareUpgradeHelper(FCP_Helper.Observer observer, BTLECharacteristic fcp, Context context, FCPR_ReadDeviceInfoPacket deviceInfo) {
        super(observer, fcp);

        this.context = context;

        // Only a firmware control point characteristic is accepted; any other type fails
        // construction at once.
        if (!fcp.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + fcp.getType().toString());
        }

        state.deviceInfo = deviceInfo;

        // upgradeState is still null here, so this counts as a change and stops the poller.
        setState(UpgradeState.READY);
    }

    /**
     * Safe to call in any state: READY ignores it, the other states fail the upgrade with
     * USER_CANCELLED.
     */
    public void cancelFirmwareUpgrade() {
        log.i("cancelFirmwareUpgrade");
        handleEvent(UpgradeEvent.user_cancel);
    }

    //
    // FCP_Helper
    //

    @Override
    public int getFirmwareDownloadProgess() {
        // Reports -1 whenever no upgrade or download holds a notifier, which includes every time
        // the state is READY after gotoReadyState.
        FCP_Helper.Notifier notifier = getNotifier();
        return notifier != null ? notifier.getDownloadProgress() : -1;
    }

    @Override
    public int getFirmwareFlashProgess() {
        FCP_Helper.Notifier notifier = getNotifier();
        return notifier != null ? notifier.getFlashProgress() : -1;
    }

    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (state) {
            return state.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        // Reads the state under the state lock only, so it may report a state that an event being
        // handled is about to change.
        return getState() != UpgradeState.READY;
    }

    @Override
    public void onDeviceConnected() {
        log.i("onDeviceConnected");
        // The base class is told about the connection before the event runs, so commands sent
        // while handling device_connected go through an already updated helper.
        super.onDeviceConnected();
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    public void onDeviceNotConnected() {
        log.i("onDeviceNotConnected");
        // In RESTARTING a disconnect is ignored, while in DOWNLOADING, INITIALIZING_FLASH and
        // FLASHING it ends the upgrade with DEVICE_CONNECTION_ERROR.
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    public void processPacket(Packet packet) {
        // Response packets become events with the packet as args[0]; the handlers cast it back to
        // the concrete type they expect.
        switch (packet.getType()) {
            case FCPR_InitDataTansferPacket:
                log.v("processPacket", packet);
                handleEvent(UpgradeEvent.init_transfer_req_rsp, packet);
                break;
            case FCPR_EndTransferPacket:
                log.v("processPacket", packet);
                handleEvent(UpgradeEvent.end_transfer_req_rsp, packet);
                break;
            case FCP_PacketResponsePacket:
                log.v("processPacket", packet);
                handleEvent(UpgradeEvent.data_packet_req_rsp, packet);
                break;
            // Revision and device info packets are only stored: they feed getCurrentLocation and
            // sendInitTransferRequest but never move the state machine.
            case FirmwareRevisionPacket:
                synchronized (state) {
                    state.revisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
            case FCPR_ReadDeviceInfoPacket:
                synchronized (state) {
                    state.deviceInfo = (FCPR_ReadDeviceInfoPacket) packet;
                }
                break;
            // Other packet types are dropped silently.
            default:
                break;
        }
    }

    @Override
    protected void clearListeners() {
        // NA
    }

    /**
     * Asynchronously attempts to upgrade the device firmware from the given firmware version.
     */
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion version, FirmwareUpgrade.Listener listener, Object handle) {
        // Every handler returns a non-null result for user_upgrade, so success() can be called on
        // it without a null check.
        FirmwareUpgrade.FirmwareUpgradeResult result = handleEvent(UpgradeEvent.user_upgrade, version, listener, handle);
        // A started upgrade clears lastResult so getLastFirmwareResult reports null until the run
        // ends; a refused start records why at once.
        if (result.success()) {
            setLastResult(null); // starting a new upgrade
        } else {
            setLastResult(result);
        }
        return result;
    }

    /**
     * Claims the flasher by setting state.firmware and replaces the notifier with one for the
     * given listener and handle; a second concurrent claim is refused.
     */
    private FirmwareUpgrade.FirmwareUpgradeResult beginFirmwareUpgrade(WBFirmware firmware, FirmwareUpgrade.Listener listener, Object handle) {
        FirmwareUpgrade.FirmwareUpgradeResult result;

        boolean claimed;

        synchronized (state) {
            // The check and the set happen under one lock so two callers cannot both see null and
            // both claim.
            claimed = state.firmware == null;
            if (claimed) {
                state.firmware = firmware;
                state.notifier = new FCP_Helper.Notifier(mCallbackHandler, listener, handle);
            }
        }

        if (claimed) {
            // The code pointer is reset only after the claim, so a refused call never rewinds
            // firmware that another run is sending.
            firmware.resetCodePointer();
            result = FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
        } else {
            log.e("prepareRestart firmware procedure already in progress");
            result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        return result;
    }

    private void logUnexpectedEvent(UpgradeEvent event) {
        log.e("Unexpected event", event, "in state", getState());
    }

    /**
     * Returns null outside an upgrade; the handlers call methods on it directly, relying on the
     * state machine only reaching them while a claim holds a notifier.
     */
    private FCP_Helper.Notifier getNotifier() {
        synchronized (state) {
            return state.notifier;
        }
    }

    /**
     * The observer given to the constructor is an FCP_Helper.Observer, so this cast holds for
     * objects made by that constructor.
     */
    private FCP_Helper.Observer getFcpObserver() {
        return (FCP_Helper.Observer) getObserver();
    }

    private UpgradeState getState() {
        synchronized (state) {
            return state.upgradeState;
        }
    }

    /**
     * @param result new result, from {@link FirmwareUpgrade.FirmwareUpgradeResult}, to set
     */
    private void gotoReadyState(final FirmwareUpgrade.FirmwareUpgradeResult result) {
        // Logs at info level for a successful result and at error level otherwise.
        log.ie(result.success(), "gotoReadyState", result);

        AsyncFileDownload download;

        // All claims are released together, so a new upgrade can claim both firmware and download
        // once this block ends; lastResult is set here for every ending path.
        synchronized (state) {
            state.firmware = null;
            download = state.download;
            state.download = null;
            state.notifier = null;
            state.lastResult = result;
        }

        // The download is cancelled after leaving the lock so the lock is held only for the field
        // updates.
        if (download != null) {
            download.cancel(); //  may already be cancelled
        }

        // The state becomes READY only after the claims are cleared; a user_upgrade handled right
        // after therefore finds nothing claimed.
        setState(UpgradeState.READY);

        // Every finished run is reported with the observer's name and its result, including
        // successes and cancellations.
        GoogleAnalytics.firmwareUpgradeResult(context, getObserver().getName(), result);
    }

    /**
     * Sequentially handles the specified given event, valid events are dependent on current state.
     *
     * @param args  user defined arguments
     * @return a {@link FirmwareUpgrade.FirmwareUpgradeResult} if an upgrade command was processed or null
     */
    private synchronized FirmwareUpgrade.FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object... args) {
        // The state is read once and that value picks the handler, even if the handler then
        // changes the state.
        final UpgradeState upgradeState = getState();

        // Ticks arrive once a second while an upgrade runs, so they are left out of the verbose
        // log.
        if (event != UpgradeEvent.timer_tick) { // don't spam the log with timer events
            log.v("handleEvent", event, "in", upgradeState);
        }

        switch (upgradeState) {
            case READY:
                return handleReady(event, args);
            case DOWNLOADING:
                return handleDownloading(event, args);
            case RESTARTING:
                return handleRestarting(event, args);
            case INITIALIZING_FLASH:
                return handleInitializingFlash(event, args);
            case FLASHING:
                return handleFlashing(event, args);
        }

        // Reached only if a new UpgradeState constant is added without a case in the switch above.
        throw new AssertionError("Unexpected enum constant " + upgradeState);
    }

    /**
     * Handle an {@link UpgradeEvent} in state {@link UpgradeState#DOWNLOADING}
     *
     * @param args  user defined arguments
     * @return FirmwareUpgradeResult if an upgrade command was processed or null
     */
    private FirmwareUpgrade.FirmwareUpgradeResult handleDownloading(UpgradeEvent event, Object... args) {
        // Stays null for every event except user_upgrade and user_cancel.
        FirmwareUpgrade.FirmwareUpgradeResult result = null;
        switch (event) {
            case user_upgrade:
                result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;
            case user_cancel:
                // The download is read under the state lock and cancelled outside it;
                // gotoReadyState then finds the same download and cancels it again, which it
                // allows for.
                final AsyncFileDownload download;
                synchronized (state) {
                    download = state.download;
                }
                download.cancel();
                // The listener is told about the failure before gotoReadyState clears the
                // notifier; this order is needed because getNotifier returns null afterwards.
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                result = FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED;
                break;
            case download_progress: {
                // args[0] is the percent passed by onDownloadProgressChanged, auto-boxed to
                // Integer.
                final Integer progress = (Integer) args[0];
                getNotifier().notifyFirmwareDownloadProgressChanged(progress, false);
            }
            break;
            case download_complete: {
                final File downloadFile = (File) args[0];
                // The finished download is released first, so a failed restart below leaves
                // gotoReadyState nothing to cancel and a later upgrade can claim a new download.
                synchronized (state) {
                    state.download = null;
                }

                final FCP_Helper.Notifier notifier = getNotifier();
                // The listener and handle are taken from the download's notifier;
                // beginFirmwareUpgrade inside prepareRestart then replaces that notifier with a
                // new one for the same listener and handle.
                final FirmwareUpgrade.FirmwareUpgradeResult restartResult = prepareRestart(downloadFile, notifier.getListener(), notifier.getHandle());
                if (restartResult.success()) {
                    getNotifier().notifyFirmwareDownloadProgressChanged(100, true);
                    // Download progress is marked complete and flash progress set to 0 before
                    // entering RESTARTING, where the next expected step is a device_connected
                    // event.
                    getFcpObserver().interupt();
                    getNotifier().notifyFirmwareFlashProgressChanged(0, false);
                    setState(UpgradeState.RESTARTING);
                } else {
                    log.e("prepareRestart FAILED", restartResult);
                    getNotifier().notifyFirmwareUpgradeFailed(restartResult);
                    gotoReadyState(restartResult);
                }
            }
            break;
            case download_failed:
                // args[0] is the result chosen in onDownloadFailed, either
                // DOWNLOAD_CONNECTION_ERROR or DOWNLOAD_SERVER_ERROR.
                FirmwareUpgrade.FirmwareUpgradeResult downloadResult = (FirmwareUpgrade.FirmwareUpgradeResult) args[0];
                getNotifier().notifyFirmwareUpgradeFailed(downloadResult);
                gotoReadyState(downloadResult);
                break;
            case init_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;
            case data_packet_req_rsp:
                logUnexpectedEvent(event);
                break;
            case end_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;
            case device_connected:
                logIgnoredEvent(event);
                break;
            case device_disconnected:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            case timer_tick:
                // tickCount restarts at 0 on entry to the state, so with one tick a second this
                // logs on ticks 5, 10, 15 and so on.
                final long tickCount = incrementTickCount();
                if (tickCount % 5 == 0) {
                    log.i("Still DOWNLOADING...");
                }
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return result;
    }

    /**
     * Handle an {@link UpgradeEvent} in state {@link UpgradeState#FLASHING}
     *
     * @param args  user defined arguments
     * @return FirmwareUpgradeResult if an upgrade command was processed or null
     */
    private FirmwareUpgrade.FirmwareUpgradeResult handleFlashing(UpgradeEvent event, Object... args) {
        // Returns UPGRADE_ALREADY_IN_PROGRESS only for user_upgrade and null for every other
        // event.
        switch (event) {
            case user_upgrade:
                return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel:
                // A REBOOT command goes to the device before the upgrade is marked cancelled.
                sendRebootRequest();
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                break;
            case device_disconnected:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            case data_packet_req_rsp:
                // The data packet response is not inspected; each response only triggers the next
                // packet, so exactly one command is outstanding at a time.
                final WBFirmware firmware;
                synchronized (state) {
                    firmware = state.firmware;
                }
                if (firmware.hasDataToSend()) {
                    // sendDataPacket returns a percent only for DATA_PACKET opcodes, so block
                    // start, block end and end transfer commands send no progress update.
                    final Integer flashProgress = sendDataPacket(firmware);
                    if (flashProgress != null) {
                        getNotifier().notifyFirmwareFlashProgressChanged(flashProgress, false);
                    }
                } else {
                    // With no data left, nothing is sent here and the state stays FLASHING until
                    // end_transfer_req_rsp or a cancel or disconnect arrives.
                    log.i("firmware has no more data");
                }
                break;
            case end_transfer_req_rsp:
                // args[0] is the FCPR_EndTransferPacket from processPacket; a REBOOT is sent
                // whether the device reports success or not.
                FCPR_EndTransferPacket endTransferPacket = (FCPR_EndTransferPacket) args[0];
                sendRebootRequest();
                if (endTransferPacket.successfull()) {
                    // The time reported is the poller's getPollCountMs value at this point.
                    GoogleAnalytics.firmwareUpgradeTime(context, getObserver().getName(), pollTimer.getPollCountMs());
                    getNotifier().notifyFirmwareFlashProgressChanged(100, true);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS);
                } else {
                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                }
                break;
            case download_progress:
                logUnexpectedEvent(event);
                break;
            case download_complete:
                logUnexpectedEvent(event);
                break;
            case download_failed:
                logUnexpectedEvent(event);
                break;
            case init_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;
            case device_connected:
                logUnexpectedEvent(event);
                break;
            // Flashing has no timeout; the tick count only paces the progress log.
            case timer_tick:
                final long tickCount = incrementTickCount();
                if (tickCount % 5 == 0) {
                    log.i("Still FLASHING...");
                }
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return null;
    }

    /**
     * Handle an {@link UpgradeEvent} in state {@link UpgradeState#INITIALIZING_FLASH}
     *
     * @param args  user defined arguments
     * @return FirmwareUpgradeResult if an upgrade command was processed or null
     */
    private FirmwareUpgrade.FirmwareUpgradeResult handleInitializingFlash(UpgradeEvent event, Object... args) {
        // Stays null except for user_upgrade, which is refused while flashing is being set up.
        FirmwareUpgrade.FirmwareUpgradeResult result = null;
        switch (event) {
            case user_upgrade:
                result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;
            case user_cancel:
                sendRebootRequest();
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                break;
            case device_disconnected:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            case init_transfer_req_rsp:
                // args[0] is the init transfer response; the firmware claimed by
                // beginFirmwareUpgrade is read under the state lock.
                FCPR_InitDataTansferPacket packet = (FCPR_InitDataTansferPacket) args[0];
                final WBFirmware firmware;
                synchronized (state) {
                    firmware = state.firmware;
                }
                if (packet.successfull()) {
                    // The bootloader command version is passed to the firmware only when the
                    // device reports one, before any data packet is encoded.
                    if (packet.isBootloaderCommandVersionKnown()) {
                        log.i("setBootloadCommandVersion", packet.getBootloaderCommandVersion());
                        firmware.setBootloadCommandVersion(packet.getBootloaderCommandVersion());
                    }

                    // Only an explicit report that encryption is unsupported stops the upgrade; if
                    // the device says nothing about it, flashing goes ahead.
                    if (packet.isSupportsEncryptionKnown() && !packet.isSupportsEncryption()) {
                        log.e("device does not support encrypted firmware");
                        getFcpObserver().interupt();
                        getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                    } else {
                        // The first packet is sent here and each later one is sent in response to
                        // data_packet_req_rsp in FLASHING.
                        sendDataPacket(firmware);
                        setState(UpgradeState.FLASHING);
                    }
                } else {
                    // An unsuccessful init response ends the upgrade with DEVICE_ERROR without
                    // sending REBOOT.
                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                }
                break;
            case download_progress:
                logUnexpectedEvent(event);
                break;
            case download_complete:
                logUnexpectedEvent(event);
                break;
            case download_failed:
                logUnexpectedEvent(event);
                break;
            case data_packet_req_rsp:
                logUnexpectedEvent(event);
                break;
            case end_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;
            case device_connected:
                logUnexpectedEvent(event);
                break;
            case timer_tick:
                final long tickCount = incrementTickCount();
                if (tickCount % 5 == 0) {
                    log.i("Still INITIALIZING FLASH...");
                }
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return result;
    }

    /**
     * Handle an {@link UpgradeEvent} in state {@link UpgradeState#READY}
     *
     * @param args  user defined arguments
     * @return a FirmwareUpgradeResult if an upgrade command was processed
     */
    private FirmwareUpgrade.FirmwareUpgradeResult handleReady(UpgradeEvent event, Object... args) {
        // Only user_upgrade changes anything here; every other event is logged and dropped.
        FirmwareUpgrade.FirmwareUpgradeResult result = null;
        switch (event) {
            case user_upgrade: {
                // args are (FirmwareVersion, Listener, handle) in that order, as passed by
                // upgradeFirmware.
                final FirmwareVersion version = (FirmwareVersion) args[0];
                final File downloadFile = version.getDownloadFile(context, FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                // The file path comes from the version, so a file left by an earlier download of
                // the same version is reused.
                if (downloadFile.isFile()) {
                    // Skip the download if the file already exists
                    FirmwareUpgrade.Listener listener = (FirmwareUpgrade.Listener) args[1];
                    Object handle = args[2];
                    result = prepareRestart(downloadFile, listener, handle);
                    if (result.success()) {
                        // This takes the same steps as the download_complete path in DOWNLOADING,
                        // with download progress reported as 100 at once.
                        getNotifier().notifyFirmwareDownloadProgressChanged(100, true);
                        getFcpObserver().interupt();
                        getNotifier().notifyFirmwareFlashProgressChanged(0, false);
                        setState(UpgradeState.RESTARTING);
                    } else {
                        log.e("prepareRestart FAILED", result);
                        // gotoReadyState is called even though the state is already READY;
                        // setState then sees no change, while lastResult and analytics are still
                        // updated.
                        gotoReadyState(result);
                    }
                } else {
                    // A missing file means a fresh download to downloadFile, and DOWNLOADING is
                    // entered only if the download started.
                    final String downloadUrl = version.getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                    FirmwareUpgrade.Listener listener = (FirmwareUpgrade.Listener) args[1];
                    Object handle = args[2];
                    result = startDownload(downloadUrl, downloadFile, listener, handle);
                    if (result.success()) {
                        setState(UpgradeState.DOWNLOADING);
                    } else {
                        log.e("startDownload FAILED", result);
                        gotoReadyState(result);
                    }
                }
            }
            break;
            case user_cancel:
                logIgnoredEvent(event);
                break;
            case download_progress:
                logUnexpectedEvent(event);
                break;
            case download_complete:
                logUnexpectedEvent(event);
                break;
            case download_failed:
                logUnexpectedEvent(event);
                break;
            case data_packet_req_rsp:
                logUnexpectedEvent(event);
                break;
            case end_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;
            case init_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;
            case device_connected:
                logIgnoredEvent(event);
                break;
            case device_disconnected:
                logIgnoredEvent(event);
                break;
            case timer_tick:
                // The poller is stopped in READY, so a tick here is a leftover and only bumps the
                // tick count.
                logUnexpectedEvent(event);
                incrementTickCount();
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return result;
    }

    /**
     * Handle an {@link UpgradeEvent} in state {@link UpgradeState#RESTARTING}
     *
     * @param args  user defined arguments
     * @return FirmwareUpgradeResult if an upgrade command was processed or null
     */
    private FirmwareUpgrade.FirmwareUpgradeResult handleRestarting(UpgradeEvent event, Object... args) {
        // Waits for the device to reconnect after the observer's interupt call made in READY or
        // DOWNLOADING.
        FirmwareUpgrade.FirmwareUpgradeResult result = null;
        switch (event) {
            case user_upgrade:
                result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;
            case user_cancel:
                // Unlike the flashing states, cancel here sends no REBOOT command.
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                break;
            case device_disconnected:
                // Only device_connected, user_cancel or the timeout leave this state; disconnects
                // are ignored here.
                logIgnoredEvent(event);
                break;
            case device_connected:
                // The init request goes out first and INITIALIZING_FLASH then waits for its
                // response as init_transfer_req_rsp.
                sendInitTransferRequest();
                setState(UpgradeState.INITIALIZING_FLASH);
                break;
            case download_progress:
                logUnexpectedEvent(event);
                break;
            case download_complete:
                logUnexpectedEvent(event);
                break;
            case download_failed:
                logUnexpectedEvent(event);
                break;
            case init_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;
            case data_packet_req_rsp:
                logUnexpectedEvent(event);
                break;
            case end_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;
            case timer_tick:
                final long tickCount = incrementTickCount();
                if (tickCount % 5 == 0) {
                    log.i("Still RESTARTING...");
                }
                // Counts from entry to RESTARTING, so with one tick a second the upgrade fails on
                // the 30th tick without a reconnect.
                if (tickCount >= 30) { // 30 seconds
                    log.e("TIMEOUT");
                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                }
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return result;
    }

    private void logIgnoredEvent(UpgradeEvent event) {
        log.d("Ignoring event", event, "in state", getState());
    }

    /**
     * Pre-increments under the lock, so the first tick after a state change returns 1.
     */
    private long incrementTickCount() {
        synchronized (state) {
            return ++state.tickCount;
        }
    }

    /**
     * Attempt to load the firmware image into WBFirmware object and begin the
     * restart/overwrite firmware procedure.
     *
     * @see #beginFirmwareUpgrade(WBFirmware firmware, FirmwareUpgrade.Listener listener, Object handle)
     */
    private FirmwareUpgrade.FirmwareUpgradeResult prepareRestart(File downloadFile, FirmwareUpgrade.Listener listener, Object handle) {
        log.i("prepareRestart", downloadFile);

        FirmwareUpgrade.FirmwareUpgradeResult result;

        // A disconnected device fails with DEVICE_CONNECTION_ERROR before the file is read or
        // anything is claimed.
        if (getFcpObserver().isConnected()) {
            // The image is written to the side opposite the one currently running, as read from
            // the last FirmwareRevisionPacket.
            final FirmwareLocation targetLocation = getCurrentLocation().opposite();

            // With no revision packet the current location is UNKNOWN, and whatever opposite()
            // gives for it is refused unless it is A_SIDE or B_SIDE.
            if (targetLocation != FirmwareLocation.A_SIDE && targetLocation != FirmwareLocation.B_SIDE) {
                log.e("prepareRestart invalid target firmware location", targetLocation);
                result = FirmwareUpgrade.FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
            } else {
                // The second argument tells the package loader whether the image targets the A
                // side.
                final WBFirmwarePackage pack = WBFirmwarePackage.fromFile(downloadFile, targetLocation == FirmwareLocation.A_SIDE);

                if (pack != null) {
                    log.i("upgradeFirmware package creation from file OK", targetLocation);
                    // The encrypted image is preferred and the plain one is used only when no
                    // encrypted image is found.
                    WBFirmware target = pack.getFirmwareEncrypted();
                    if (target == null) {
                        log.e("prepareRestart encrypted not found, using plain");
                        target = pack.getFirmwarePlain();
                    }

                    if (target != null) {
                        // The claim happens only after a target image exists, so parse or lookup
                        // failures never leave firmware claimed.
                        result = beginFirmwareUpgrade(target, listener, handle);
                    } else {
                        log.e("prepareRestart neither encrytped not plain firmware found");
                        result = FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
                    }
                } else {
                    log.e("prepareRestart package creation from file FAILED", downloadFile);
                    downloadFile.delete(); // so the next attempt downloads it again
                    result = FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
                }
            }
        } else {
            log.e("prepareRestart device is not connected");
            result = FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }

        return result;
    }

    /**
     * Encodes one command from the firmware's current position and writes it; returns the
     * firmware's block percent for DATA_PACKET and null for the others.
     */
    private Integer sendDataPacket(WBFirmware firmware) {
        Integer firmwarePercent = null;
        // A fixed 20-byte buffer; encodeDataPacket fills it from position 0 and leaves the
        // position at the number of bytes written.
        final ByteBuffer buffer = ByteBuffer.allocate(20);
        // The firmware chooses the next opcode, so block start, data, block end and end transfer
        // all go out through this one call.
        final byte opcode = firmware.encodeDataPacket(buffer);

        final FCP_Packet.FCP_OpCode fcpOpCode = FCP_Packet.FCP_OpCode.fromCode(opcode);

        switch (fcpOpCode) {
            // DATA_PACKET records the percent and then falls through to the shared write code
            // below.
            case DATA_PACKET:
                firmwarePercent = firmware.blockPercent();
            case END_TRANSFER:
            case DATA_BLOCK_START:
            case DATA_BLOCK_END:
                // Only the bytes written are sent: if encodeDataPacket leaves the position at 12,
                // data has length 12 and holds buffer bytes 0 to 11.
                final byte[] data = new byte[buffer.position()];
                buffer.position(0);
                int i = 0;
                while (i < data.length) {
                    data[i++] = buffer.get();
                }
                executeWriteCommand(data, fcpOpCode.toString());
                break;
            default:
                // Any other opcode is logged and nothing is written, so no response arrives to
                // trigger a further packet.
                log.e("sendDataPacket unexpected opcode", fcpOpCode, opcode);
                break;
        }

        return firmwarePercent;
    }

    /**
     * Builds the INIT_DATA_TRANSFER command from the claimed firmware and the last known device
     * info, then writes it to the control point.
     */
    private void sendInitTransferRequest() {
        log.i("sendInitTransferRequest");

        // Both values are read under the state lock; firmware must be non-null here, which holds
        // while an upgrade is in RESTARTING.
        final FCPR_ReadDeviceInfoPacket deviceInfo;
        synchronized (state) {
            deviceInfo = state.deviceInfo;
        }
        final WBFirmware firmware;
        synchronized (state) {
            firmware = state.firmware;
        }

        log.i("sendInitTransferRequest isDeviceInfoAvailable", deviceInfo != null);

        // Built in a 20-byte array and trimmed to the used length before sending.
        final byte[] command = new byte[20];

        final long ulBaseAddress = firmware.ulBaseAddress();

        command[0] = FCP_Packet.FCP_OpCode.INIT_DATA_TRANSFER.getCode();
        // The base address goes out low byte first: for 0x00012000, bytes 1 to 4 are 0x00, 0x20,
        // 0x01, 0x00.
        command[1] = (byte) ulBaseAddress;
        command[2] = (byte) (ulBaseAddress >> 8);
        command[3] = (byte) (ulBaseAddress >> 16);
        command[4] = (byte) (ulBaseAddress >> 24);
        // Byte 5 carries the firmware's encrypted flag byte, giving a 6-byte command when no
        // device info is known.
        command[5] = firmware.getEncryptedByte();

        int iLength = 6;

        // With device info, bytes 6 to 13 carry product id, vendor id, hardware version, model
        // number and capabilities, for a 14-byte command.
        if (deviceInfo != null) {
            log.i("sendInitTransferRequest", deviceInfo);
            command[6] = deviceInfo.getProductId(0);
            command[7] = deviceInfo.getProductId(1);
            command[8] = deviceInfo.getVendorId();
            command[9] = deviceInfo.getHardwareVersion();
            command[10] = deviceInfo.getModelNumber(0);
            command[11] = deviceInfo.getModelNumber(1);
            command[12] = deviceInfo.getDeviceCapabilities(0);
            command[13] = deviceInfo.getDeviceCapabilities(1);
            iLength = 14;
        }

        executeWriteCommand(Arrays.copyOfRange(command, 0, iLength), "INIT_DATA_TRANSFER");
    }

    /**
     * A one-byte command holding only the REBOOT opcode; no response to it is handled as an event.
     */
    private void sendRebootRequest() {
        log.i("sendRebootRequest");
        final byte[] command = new byte[1];
        command[0] = FCP_Packet.FCP_OpCode.REBOOT.getCode();
        executeWriteCommand(command, "REBOOT");
    }

    /**
     * Returns UNKNOWN until a FirmwareRevisionPacket has been seen through processPacket.
     */
    private FirmwareLocation getCurrentLocation() {
        synchronized (state) {
            if (state.revisionPacket != null) {
                return state.revisionPacket.getCurrentFirmwareLocation();
            } else {
                log.d("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
            }
            return FirmwareLocation.UNKNOWN;
        }
    }

    private void setLastResult(FirmwareUpgrade.FirmwareUpgradeResult result) {
        synchronized (state) {
            state.lastResult = result;
        }
    }

    /**
     * Changes the state, resets the tick count and starts or stops the poller; calling it with the
     * current state does nothing.
     */
    private void setState(final UpgradeState upgradeState) {
        final UpgradeState prevState;
        boolean stateChanged = false;

        synchronized (state) {
            prevState = state.upgradeState;
            // The compare and set happen in one locked block, so tickCount is reset only on a real
            // change.
            if (state.upgradeState != upgradeState) {
                state.upgradeState = upgradeState;
                state.tickCount = 0;
                stateChanged = true;
            }
        }

        if (stateChanged) {
            log.i("setState", prevState, ">>", upgradeState);
            // The log prefix follows the state, so later log lines show which state wrote them.
            log.setPrefix(upgradeState.toString());

            // The poller runs only outside READY; restart is called on each change between busy
            // states as well.
            if (upgradeState == UpgradeState.READY) {
                pollTimer.stop();
            } else {
                pollTimer.restart();
            }
        }
    }

    /**
     * Creates the download, claims state.download and the notifier, then starts it; download
     * events reach handleEvent through the observer.
     */
    private FirmwareUpgrade.FirmwareUpgradeResult startDownload(final String downloadUrl, File downloadFile, FirmwareUpgrade.Listener listener, Object handle) {
        log.i("startDownload", downloadUrl, downloadFile);

        FirmwareUpgrade.FirmwareUpgradeResult result;

        // The download is built before the claim, so a refused claim leaves an unstarted
        // AsyncFileDownload that is simply dropped.
        final AsyncFileDownload download = new AsyncFileDownload(downloadUrl, downloadFile, this.context, new AsyncFileDownload.Observer() {

            @Override
            public void onDownloadComplete(AsyncFileDownload _download, File downloadFile) {
                log.i("onDownloadComplete", downloadFile);
                handleEvent(UpgradeEvent.download_complete, downloadFile);
            }

            @Override
            public void onDownloadFailed(AsyncFileDownload _download, AsyncDownload.AsyncDownloadError error) {
                log.i("onDownloadFailed", error);
                // Only connection and server errors map to results; any other error constant
                // throws on the calling thread.
                switch (error) {
                    case CONNECTION_ERROR:
                        handleEvent(UpgradeEvent.download_failed, FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                        break;
                    case SERVER_ERROR:
                        handleEvent(UpgradeEvent.download_failed, FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }

            @Override
            public void onDownloadProgressChanged(AsyncFileDownload download, final int percent) {
                log.i("onDownloadProgressChanged", percent);
                handleEvent(UpgradeEvent.download_progress, percent);
            }

        });

        // The claim also installs the notifier that the DOWNLOADING handlers use for progress and
        // failure.
        boolean claimed;

        // Claim or fail fast if already upgrading
        synchronized (state) {
            claimed = state.download == null;
            if (claimed) {
                state.download = download;
                state.notifier = new FCP_Helper.Notifier(mCallbackHandler, listener, handle);
            }
        }

        if (claimed) {
            // A failed begin returns DOWNLOAD_SERVER_ERROR while state.download and the notifier
            // are still set; handleReady then calls gotoReadyState, which clears and cancels them.
            if (download.begin().success()) {
                result = FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
            } else {
                log.e("startDownloadthe request to start download FAILED");
                result = FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            log.e("startDownload download already in progress");
            result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        return result;
    }

}
