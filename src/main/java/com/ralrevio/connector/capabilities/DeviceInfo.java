/*
 * Device information is handled per Type: sendReadDeviceInfo asks for one value, the answer
 * reaches the listeners together with its Type, and getDeviceInfo then returns the latest string
 * kept for that Type.
 */
package com.ralrevio.connector.capabilities;

/**
 * A capability that provides the device information strings (Device Information service and
 * device name).
 */
public interface DeviceInfo extends Capability {

    public enum Type {
        DEVICE_NAME,
        FIRMWARE_REVISION,
        HARDWARE_REVISION,
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        SERIAL_NUMBER,
        SOFTWARE_REVISION,
        /**
         * The listeners and getDeviceInfo both key their values by these constants, so each is
         * requested and cached separately.
         */
        SYSTEM_ID,
    }

    /**
     * Listener notified when a device information value is received.
     */
    public interface Listener {

        public void onDeviceInfo(Type type, String value);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * Requests the value from the device; it arrives through the listeners.
     *
     * @return false when the device does not provide this type
     */
    public boolean sendReadDeviceInfo(Type type);

    /**
     * @return the last value received for the type, or null.
     */
    public String getDeviceInfo(Type type);
}
