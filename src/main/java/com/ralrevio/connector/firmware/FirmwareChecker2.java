/*
 * Decides whether a device's firmware should be updated by fetching a version list from the update
 * server and comparing it with the version the device reports. The two public check methods build
 * a query url, one from a recognised device name and one from a hex string of device info bytes,
 * and both pass it to checkFirmware. That method either reuses the cached list or starts a single
 * download, whose callback parses the JSON, caches it and calls the Observer when the recommended
 * version differs. Every access to the shared DownloadState holds its lock.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;
import com.ralrevio.connector.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class FirmwareChecker2 {
    
    private static final Logger log = new Logger(FirmwareChecker2.class);

    /**
     * One builder is shared by every check. Each check resets its query before adding parameters
     * and builds its url while holding the lock on the builder, so parameters from another check do
     * not carry over. The server is the ralrevio.update.server setting.
     */
    private final UrlBuilder urlBuilder = new UrlBuilder().setUrl(
            System.getProperty("ralrevio.update.server", "https://update.firmware.example") + "/firmware.php");

    /**
     * Receives the current and the recommended version numbers when they differ. It runs on the
     * thread calling checkFirmware when the list is already cached, and otherwise inside the
     * download's completion callback.
     */
    public static interface Observer {

        public void onFirmwareUpdateRequired(String currentVersionNumber, String updateVersionNumber);
    }

    /**
     * Both fields are read and written only while holding the lock on this object. A non-null
     * download is the claim that stops a second download from starting.
     */
    private static class DownloadState {

        AsyncStringDownload download; // The download if one is active, null otherwise

        /**
         * Assigned only after a successful parse and never reset in this class. Once it is filled,
         * every later check and getter uses this list, whatever url the later check would have
         * requested.
         */
        Collection<FirmwareVersion> versions; // The downloaded versions, null if not downloaded yet
    }

    /**
     * Used only to construct the AsyncStringDownload.
     */
    private final Context context;

    private final Observer observer;

    private final DownloadState state = new DownloadState();

    public FirmwareChecker2(Context context, Observer observer) {
        this.context = context;
        this.observer = observer;
    }

    /**
     * Returns false without downloading when the name maps to no firmware name, and also returns
     * false when checkFirmware reports failure. For example, a name containing "KICKR" gives the
     * query legacy=1 with device_name=KICKR.
     */
    public boolean checkFirmwareUsingName(String deviceName, String currentFirmwareVersionNumber) {
        log.i("checkFirmwareUsingName", deviceName, currentFirmwareVersionNumber);

        boolean success = true;

        String firmwareName = toFirmwareName(deviceName);
        if (firmwareName != null) {
            String url;
            // Reset, add and build happen under one lock, so a concurrent call from either check
            // method cannot mix its parameters into this url.
            synchronized (urlBuilder) {
                url = urlBuilder.resetQuery().addQuery("legacy", "1")
                        .addQuery("device_name", firmwareName).buildUrl();
            }
            success = checkFirmware(url, currentFirmwareVersionNumber);
        }
        else {
            log.e("checkFirmwareUsingName failed to find firmware name for device name", deviceName);
            success = false;
        }

        return success;
    }

    /**
     * Sends the device identity as one hex string with legacy=0. The packet must be non-null,
     * since its getters are called before any check.
     */
    public boolean checkFirmwareUsingDeviceInfo(FCPR_ReadDeviceInfoPacket deviceInfoPacket, String currentFirmwareVersionNumber) {
        log.i("checkFirmwareUsingDeviceInfo", deviceInfoPacket, currentFirmwareVersionNumber);

        String productId1 = Convert.byteToHexString(deviceInfoPacket.getProductId(1));
        String productId0 = Convert.byteToHexString(deviceInfoPacket.getProductId(0));
        String vendorId = Convert.byteToHexString(deviceInfoPacket.getVendorId());
        String hardwareVersion1 = Convert.byteToHexString(deviceInfoPacket.getHardwareVersion());
        String hardwareVersion2 = Convert.byteToHexString(deviceInfoPacket.getHardwareVersion());
        String modelNumber0 = Convert.byteToHexString(deviceInfoPacket.getModelNumber(0));
        String modelNumber1 = Convert.byteToHexString(deviceInfoPacket.getModelNumber(1));
        String capabilities0 = Convert.byteToHexString(deviceInfoPacket.getDeviceCapabilities(0));
        String capabilities1 = Convert.byteToHexString(deviceInfoPacket.getDeviceCapabilities(1));

        // The pieces are joined in a fixed order: product id index 1 comes before index 0, model
        // number and capabilities take index 0 before 1, and the hardware version appears twice.
        // The joined string is the device_info query value, so reordering changes what the server
        // is asked for.
        String deviceInfoHexString = productId1 + productId0 + vendorId + hardwareVersion1 + hardwareVersion2
                + modelNumber0 + modelNumber1 + capabilities0 + capabilities1;

        String url;
        synchronized (urlBuilder) {
            url = urlBuilder.resetQuery().addQuery("legacy", "0").addQuery("device_info", deviceInfoHexString)
                    .buildUrl();
        }
        return checkFirmware(url, currentFirmwareVersionNumber);
    }

    /**
     * Tests the patterns in order and returns the first match, or logs and returns null when the
     * name is null or matches none. "RFLKT+" must be tested before "RFLKT" because every name
     * containing the first also contains the second. Only "stages" and "echo" are matched ignoring
     * case, by lowercasing with Locale.US, so "Stages Power" gives "stages" while "kickr" gives
     * null.
     */
    private static String toFirmwareName(String deviceName) {
        String firmwareName = null;

        if (deviceName != null) {
            if (deviceName.contains("RFLKT+")) {
                firmwareName = "RFLKTPlus";
            }
            else if (deviceName.contains("RFLKT")) {
                firmwareName = "RFLKT";
            }
            else if (deviceName.contains("KICKR")) {
                firmwareName = "KICKR";
            }
            else if (deviceName.toLowerCase(Locale.US).contains("stages")) {
                firmwareName = "stages";
            }
            else if (deviceName.contains("Cadence Pod")) {
                firmwareName = "CadencePod";
            }
            else if (deviceName.toLowerCase(Locale.US).contains("echo")) {
                firmwareName = "Echo";
            }
            else {
                log.e("getFirmwareNameFromDeviceName unrecognized deviceName", deviceName);
            }
        }
        else {
            log.e("getFirmwareNameFromDeviceName deviceName argument was null");
        }

        return firmwareName;
    }

    /**
     * Checks whether an update is required.<br>
     * If so, the Observer will be called and an update should be performed.
     * 
     * @param url
     * @param currentFirmwareVersionNumber
     * @return true if the task was started or the versions have been downloaded, false if an error occurred.
     */
    private boolean checkFirmware(String url, final String currentFirmwareVersionNumber) {
        log.i("checkFirmware", url, currentFirmwareVersionNumber);

        boolean success = true;

        // Rejects a null or empty version before touching the cache or the network, so nothing is
        // downloaded and false is returned.
        if (currentFirmwareVersionNumber == null || currentFirmwareVersionNumber.isEmpty()) {
            log.e("checkFirmware invalid arg currentFirmwareVersionNumber '", currentFirmwareVersionNumber, "'");
            success = false;
        }
        else {
            final Collection<FirmwareVersion> cachedVersions;

            // Only the reference is copied under the lock, so the comparison and the observer call
            // below run without holding it.
            synchronized (state) {
                cachedVersions = state.versions;
            }

            // With a cached list no download happens, and the result is true whether or not an
            // update is needed. The observer is called synchronously, before this method returns.
            if (cachedVersions != null) {
                log.w("checkFirmware versions have already been downloaded");
                String updatedFirmwareVersionNumber = getUpdateVersionNumber(currentFirmwareVersionNumber, cachedVersions);
                if (updatedFirmwareVersionNumber != null) {
                    observer.onFirmwareUpdateRequired(currentFirmwareVersionNumber, updatedFirmwareVersionNumber);
                }
            }
            else {
                // The download is created before the claim is tried. If the claim fails, the
                // download is dropped without begin being called.
                AsyncStringDownload asyncDownload = new AsyncStringDownload(url, context,
                        new AsyncStringDownload.Observer() {

                            @Override
                            public void onDownloadComplete(AsyncStringDownload download, String string) {
                                log.i("checkFirmware onDownloadComplete", string);

                                // A null result is treated as a parse failure. A copy of the
                                // parsed list is cached, while the comparison below uses the
                                // parsed list itself.
                                Collection<FirmwareVersion> versions = FirmwareVersion.fromJson(string);
                                if (versions != null) {
                                    synchronized (state) {
                                        state.versions = new ArrayList<FirmwareVersion>((versions));
                                    }

                                    // currentFirmwareVersionNumber is the value captured from the
                                    // call that started this download. A later call that was
                                    // refused as already in progress does not get its own version
                                    // compared here.
                                    String updatedFirmwareVersionNumber = getUpdateVersionNumber(
                                            currentFirmwareVersionNumber, versions);
                                    if (updatedFirmwareVersionNumber != null) {
                                        observer.onFirmwareUpdateRequired(currentFirmwareVersionNumber,
                                                updatedFirmwareVersionNumber);
                                    }
                                }
                                else {
                                    log.e("checkFirmware onDownloadComplete failed to parse JSON '", string, "'");
                                }

                                // The claim is released after both success and parse failure, once
                                // the observer has returned. After a failed parse the next check
                                // downloads again; after a success, later checks take the cached
                                // path.
                                synchronized (state) {
                                    state.download = null;
                                }
                            }

                            @Override
                            public void onDownloadFailed(AsyncStringDownload download, AsyncDownload.AsyncDownloadError error) {
                                log.e("checkFirmware onDownloadFailed", error);
                                // Allow retry by removing lock
                                synchronized (state) {
                                    state.download = null;
                                }
                            }

                            @Override
                            public void onDownloadProgressChanged(AsyncStringDownload download, int progressPercent) {
                                log.d("checkFirmware onDownloadProgressChanged", progressPercent);
                            }
                        });

                // Claim the field only if no other download is active, then begin download
                boolean startOK = false;
                // Checking and setting the field under one lock means two concurrent calls cannot
                // both start a download.
                synchronized (state) {
                    if (state.download == null) {
                        state.download = asyncDownload;
                        startOK = true;
                    }
                }

                if (startOK) {
                    log.i("checkFirmware starting download of versions", url);
                    // If begin does not report success, the claim is released here. Otherwise
                    // every later check would be refused as already in progress until a callback
                    // cleared it.
                    if (asyncDownload.begin().success()) {
                        log.i("checkFirmware download started OK");
                    }
                    else {
                        log.i("checkFirmware download start FAILED");
                        // Release the claim so a later call can try again
                        synchronized (state) {
                            state.download = null;
                        }
                        success = false;
                    }
                }
                else {
                    // The running download carries on and will report against the version of the
                    // call that started it. This call returns false.
                    log.e("checkFirmware download already in progress");
                    success = false;
                }
            }
        }

        return success;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Versions
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    public Collection<FirmwareVersion> getAvailableVersions() {
        synchronized (state) {
            if (state.versions != null) {
                return new ArrayList<FirmwareVersion>(state.versions);
            }
            else {
                return new ArrayList<FirmwareVersion>(); // Empty collection
            }
        }
    }

    /**
     * Matches version numbers by exact string equality and returns the first match. Returns null
     * when nothing matches, when nothing has been downloaded yet, or when the argument is null.
     */
    public FirmwareVersion getFirmware(String firmwareVersionNumber) {
        for (FirmwareVersion version : getAvailableVersions()) {
            if (version.getVersion().equals(firmwareVersionNumber)) {
                return version;
            }
        }
        return null;
    }

    public String getRecommendedFirmwareVersionNumber() {
        FirmwareVersion version = getRecommendedFirmwareVersion();
        return version != null ? version.getVersion() : null;
    }

    /**
     * Picks the first version flagged by isCurrentVersion in the copy's iteration order, rather
     * than calling FirmwareVersion.findRecommendedVersion as the update check does. Returns null
     * if no version is flagged or nothing has been downloaded.
     */
    public FirmwareVersion getRecommendedFirmwareVersion() {
        for (FirmwareVersion version : getAvailableVersions()) {
            if (version.isCurrentVersion()) {
                return version;
            }
        }
        return null;
    }

    /**
     * In the event that upgrade is required, the version number to upgrade to is returned.
     * 
     * @return null if no upgrade is required
     */
    private static String getUpdateVersionNumber(String currentFirmwareVersionNumber,
            Collection<FirmwareVersion> versions) {
        String updatedFirmwareVersionNumber = null;

        FirmwareVersion currentVersion = FirmwareVersion.findVersion(currentFirmwareVersionNumber, versions);
        // The beta exemption applies only when the current number is found in the list. An unknown
        // number goes on to the comparison and is reported as needing the recommended version.
        if (currentVersion != null && currentVersion.isBetaVersion()) {
            // Don't upgrade beta version
            log.i("isFirmwareUpgradeRequired current version is BETA, no need to upgrade");

        }
        else {

            FirmwareVersion recommendedVersion = FirmwareVersion.findRecommendedVersion(versions);
            if (recommendedVersion != null) {
                // The test is string inequality, not ordering. With current "1.2.0" and
                // recommended "1.1.9" the result is "1.1.9", so any device not on exactly the
                // recommended number is told to change to it.
                if (!recommendedVersion.getVersion().equals(currentFirmwareVersionNumber)) {
                    // Upgrade needed
                    log.i("isFirmwareUpgradeRequired device firmware needs updating from", currentFirmwareVersionNumber,
                            "to", recommendedVersion.getVersion());
                    updatedFirmwareVersionNumber = recommendedVersion.getVersion();
                }
                else {
                    log.i("isFirmwareUpgradeRequired device firmware is up to date", currentFirmwareVersionNumber);
                }
            }
            else {
                log.e("isFirmwareUpgradeRequired no versions are marked as current/recommended");
            }
        }

        return updatedFirmwareVersionNumber;
    }

    /**
     * Uses only the cached list and never downloads or calls the observer. Before any successful
     * download it returns false.
     */
    public boolean isFirmwareUpgradeRequired(String currentFirmwareVersionNumber) {
        Collection<FirmwareVersion> versions = getAvailableVersions();
        return !versions.isEmpty() && getUpdateVersionNumber(currentFirmwareVersionNumber, versions) != null;
    }

}
