package com.ralrevio.connector.capabilities;

/**
 * Debug data is exchanged only as raw bytes; neither the callback nor getDebugData offers a parsed
 * form.
 */
public interface FirmwareDebug extends Capability {

    public interface Listener {

        /**
         * Debug data has been received.
         * 
         * @param data
         */
        public void onDebugDataReceived(byte[] data);
    }

    /**
     * Add a Listener.
     * 
     * @param listener
     */
    public void addListener(Listener listener);

    /**
     * Remove a Listener.
     * 
     * @param listener
     */
    public void removeListener(Listener listener);

    /**
     * @return The raw debug data.
     */
    public byte[] getDebugData();

}
