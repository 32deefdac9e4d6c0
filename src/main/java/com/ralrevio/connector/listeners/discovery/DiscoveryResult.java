/*
 * Pairs the outcome codes of one discovery request for the Bluetooth LE and ANT networks. Both are
 * fixed at construction, and in this code only toString reads them.
 */
package com.ralrevio.connector.listeners.discovery;

/**
 * The outcome of a discovery request, one code per network.
 */
public class DiscoveryResult {

    public enum DiscoveryResultCode {
        /** The network was not asked to discover. */
        NOT_REQUESTED,
        /** Discovery runs (or already ran) for the request. */
        SUCCESS,
        HARDWARE_NOT_SUPPORTED,
        HARDWARE_NOT_ENABLED,
        /** The radio refused to scan. */
        FAILED,
    }

    private final DiscoveryResultCode btleResultCode;

    private final DiscoveryResultCode antResultCode;

    public DiscoveryResult(DiscoveryResultCode btleResultCode, DiscoveryResultCode antResultCode) {
        this.btleResultCode = btleResultCode;
        this.antResultCode = antResultCode;
    }

    @Override
    public String toString() {
        return "DiscoveryResult [btle=" + btleResultCode + ", ant=" + antResultCode + "]";
    }
}
