/*
 * Names the flash side an image runs from. opposite() picks the side to upgrade, and UNKNOWN maps
 * to UNKNOWN.
 */
package com.ralrevio.connector.firmware;

/**
 * The flash side a firmware image runs from. Devices with two sides are upgraded on the side they
 * are not running from.
 */
public enum FirmwareLocation {
    A_SIDE,
    B_SIDE,
    UNKNOWN;

    public FirmwareLocation opposite() {
        switch (this) {
        case A_SIDE:
            return B_SIDE;
        case B_SIDE:
            return A_SIDE;
        default:
            return UNKNOWN;
        }
    }
}
