package com.ralrevio.connector.capabilities;

/**
 * A capability that provides an API to get the installed firmware version from Bluetooth devices.
 */
public interface FirmwareRevision {

    /**
     * Get the current firmware revision from the Bluetooth device.
     * 
     * @return The firmware revision or null.
     */
    public String getCurrentFirwareRevision();
}
