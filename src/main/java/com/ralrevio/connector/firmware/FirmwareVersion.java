/*
 * Parses the update server's release list into FirmwareVersion objects and answers lookups on that
 * list: by exact version string, by the release marked current, and by image type, which gives a
 * download address and a cache file. Each object keeps the whole JSON object it came from, so
 * image addresses are read from it on demand and not copied into fields. The constructor is
 * private, so fromJson is the only way to make one, and it rejects the whole list when any element
 * is bad.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One firmware release from the update server's list. The list is a JSON array of objects:
 * {"version": "1.2.3", "current": true, "beta": false, "wffirmware": "&lt;url&gt;", "bin": "&lt;url&gt;"};
 * "current" marks the recommended release, and each image key is present when the release has that
 * image.
 */
public class FirmwareVersion {

    private static final Logger log = new Logger(FirmwareVersion.class);

    public enum FirmwareFileType {
        /** The image for devices upgraded over the firmware control point. */
        WFFIRMWARE("wffirmware"),
        /** The image for devices upgraded through the Nordic DFU bootloader. */
        BIN("bin");

        /**
         * The JSON key for this image type, which also becomes the extension of the downloaded
         * file.
         */
        private final String key;

        FirmwareFileType(String key) {
            this.key = key;
        }
    }

    private final String version;

    private final boolean current;

    private final boolean beta;

    private final JSONObject json;

    private FirmwareVersion(JSONObject json) throws JSONException {
        // getString throws when "version" is missing, and that throw fails the whole list in
        // fromJson. "current" and "beta" default to false when they are absent.
        this.version = json.getString("version");
        this.current = json.optBoolean("current", false);
        this.beta = json.optBoolean("beta", false);
        this.json = json;
    }

    /**
     * @return the releases in the text, or null when it is not such a list
     */
    public static Collection<FirmwareVersion> fromJson(String text) {
        try {
            JSONArray array = new JSONArray(text);
            Collection<FirmwareVersion> versions = new ArrayList<FirmwareVersion>();
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object, or that has no version, throws JSONException,
                // and the catch below then drops every release parsed so far.
                versions.add(new FirmwareVersion(array.getJSONObject(i)));
            }
            return versions;
        } catch (JSONException e) {
            log.e("fromJson", e.getMessage());
            // Text that cannot be parsed gives null, not an empty list, while an empty JSON array
            // gives an empty collection.
            return null;
        }
    }

    public static FirmwareVersion findVersion(String version, Collection<FirmwareVersion> versions) {
        for (FirmwareVersion firmwareVersion : versions) {
            // The match is exact and case-sensitive. If the list repeats a version, the first
            // release with it wins.
            if (firmwareVersion.version.equals(version)) {
                return firmwareVersion;
            }
        }
        return null;
    }

    /** The first release marked current, or null. */
    public static FirmwareVersion findRecommendedVersion(Collection<FirmwareVersion> versions) {
        for (FirmwareVersion firmwareVersion : versions) {
            if (firmwareVersion.current) {
                return firmwareVersion;
            }
        }
        return null;
    }

    public String getVersion() {
        return version;
    }

    public boolean isCurrentVersion() {
        return current;
    }

    public boolean isBetaVersion() {
        return beta;
    }

    /**
     * @return the image's address, or null when the release has no image of this type
     */
    public String getDownloadUrl(FirmwareFileType type) {
        // Returns null when this image type's key is absent from the release's object.
        return json.optString(type.key, null);
    }

    /**
     * Where the image is kept once downloaded, in the app's cache. The name includes the image's
     * address, so releases of different products with the same version number do not clash.
     */
    public File getDownloadFile(Context context, FirmwareFileType type) {
        String url = getDownloadUrl(type);
        // When there is no address the hash part is 0. For example, version 1.2.3 with an address
        // whose hashCode is 0x1A2B gives the name 1.2.3-1a2b.wffirmware.
        String name = version + "-" + Integer.toHexString(url != null ? url.hashCode() : 0) + "." + type.key;
        File dir = new File(context.getCacheDir(), "firmware");
        // Creates the firmware directory on first use; when the directory already exists, mkdirs
        // leaves it as it is.
        dir.mkdirs();
        return new File(dir, name);
    }

    @Override
    public String toString() {
        return "FirmwareVersion [version=" + version + ", current=" + current + ", beta=" + beta + "]";
    }
}
