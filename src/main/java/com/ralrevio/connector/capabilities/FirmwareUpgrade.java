package com.ralrevio.connector.capabilities;

/**
 * A capability that provides an API to upgrade the firmware of Bluetooth devices.
 */
public interface FirmwareUpgrade extends Capability {

    /**
     * Listener notified when firmware download and flash progress has changed.
     */
    public interface Listener {

        /**
         * Called when the firmware download progress has changed.
         * 
         * @param reqId
         * @param percent
         * @param permit
         */
        public void onFirmwareDownloadProgressChanged(Object reqId, int percent, boolean permit);

        /**
         * Called when the firmware flash progress has changed.
         * 
         * @param reqId
         * @param percent
         * @param permit
         */
        public void onFirmwareFlashProgressChanged(Object reqId, int percent, boolean permit);

        /**
         * A failure arrives with the FirmwareUpgradeResult that caused it, the same type
         * upgradeFirmware returns for the request itself.
         */
        public void onFirmwareUpgradeFailed(Object reqId, FirmwareUpgradeResult result);
    }

    /**
     * One type describes both the immediate answer from upgradeFirmware and a later failure;
     * getLastFirmwareResult returns null until an upgrade has been started.
     */
    public enum FirmwareUpgradeResult {
        /** Device connection error */
        DEVICE_CONNECTION_ERROR,
        /** Device error */
        DEVICE_ERROR,
        /** Device not in DFU mode */
        DEVICE_NO_DFU_MODE,
        /** Device error - timeout waiting for some event from the device */
        DEVICE_TIMEOUT,
        /** Download connection error */
        DOWNLOAD_CONNECTION_ERROR,
        /** Download server error */
        DOWNLOAD_SERVER_ERROR,
        /** Encrypted firmware upgrade not supported */
        ENCRYPTED_NOT_SUPPORTED,
        /** Firmware missing error */
        FIRMWARE_MISSING_ERROR,
        /** Firmware parse error */
        FIRMWARE_PARSE_ERROR,
        /** Firmware upgrade not supported */
        FIRMWARE_UPGRADE_NOT_SUPPORTED,
        INVALID_TARGET_LOCATION_AB,
        /** Upgrade not currently possible */
        NOT_READY,
        /** Firmware upgrade complete */
        SUCCESS,
        /** Device was not recognized during the upgrade process */
        UNRECOGNIZED_DEVICE,
        /** Upgrade already in progress */
        UPGRADE_ALREADY_IN_PROGRESS,
        /** Firmware upgrade aborted by user */
        USER_CANCELLED;

        /**
         * True only for SUCCESS; every other constant, including USER_CANCELLED, NOT_READY and
         * UPGRADE_ALREADY_IN_PROGRESS, counts as a failure.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Same signature as the method in FirmwareRevision, so a class implementing both interfaces
     * satisfies them with one method.
     */
    public String getCurrentFirwareRevision();

    public String getRecommendedFirmwareRevision();

    /**
     * @return true if the firmware upgrade required due to other functionality being blocked by the current firmware.
     */
    public boolean isFirmwareUpgradeRequired();

    /**
     * Upgrade the firmware to the recommended firmware.
     * 
     * @param listener
     * @param reqId
     * @return The result of the upgrade request.
     */
    public FirmwareUpgradeResult upgradeFirmware(Listener listener, Object reqId);

    /**
     * Upgrade the firmware to the passed in firmware.
     * 
     * @param firmwareRevision
     * @param listener
     * @param reqId
     * @return The result of the upgrade request.
     */
    public FirmwareUpgradeResult upgradeFirmware(String firmwareRevision, Listener listener, Object reqId);

    /**
     * @return The firmware download progress.
     */
    public int getFirmwareDownloadProgess();

    /**
     * @return The firmware flash progress.
     */
    public int getFirmwareFlashProgess();

    /**
     * @return true if there is a firmware upgrade in progress.
     */
    public boolean isFirmwareUpgradeInProgress();

    /**
     * @return The last firmware upgrade result or null if a firmware upgrade has not been initiated.
     */
    public FirmwareUpgradeResult getLastFirmwareResult();

    /**
     * Cancel a firmware upgrade if in progress.
     */
    public void cancelFirmwareUpgrade();

    /**
     * Enable firmware upgrade debugging.
     */
    public void enableDebug();

    /**
     * Disable firmware upgrade debugging.
     */
    public void disableDebug();
}
