/*
 * Turns one Battery Power State byte into a readable line for logging: the byte is kept unsigned,
 * and each 2-bit field indexes its own four-name table.
 */
package com.ralrevio.connector.data;

/**
 * The Bluetooth SIG Battery Power State bit field: four 2-bit fields, from bit 0 up: present,
 * discharging, charging, level. Each field is 0 when unknown.
 */
public class BTLEBatteryPowerState {

    private static final String[] PRESENT = { "UNKNOWN", "NOT_SUPPORTED", "NOT_PRESENT", "PRESENT" };
    private static final String[] DISCHARGING = { "UNKNOWN", "NOT_SUPPORTED", "NOT_DISCHARGING", "DISCHARGING" };
    private static final String[] CHARGING = { "UNKNOWN", "NOT_CHARGEABLE", "NOT_CHARGING", "CHARGING" };
    private static final String[] LEVEL = { "UNKNOWN", "NOT_SUPPORTED", "GOOD_LEVEL", "CRITICALLY_LOW_LEVEL" };

    private final int state;

    public BTLEBatteryPowerState(byte state) {
        this.state = state & 0xFF;
    }

    /** All fields unknown. */
    public BTLEBatteryPowerState() {
        this((byte) 0);
    }

    @Override
    public String toString() {
        // For example, 0xAE (1010 1110) reads, from bit 0 up, 2, 3, 2 and 2, which prints as
        // NOT_PRESENT, DISCHARGING, NOT_CHARGING and GOOD_LEVEL.
        return "BTLEBatteryPowerState [present=" + PRESENT[state & 3] + ", discharging=" + DISCHARGING[(state >> 2) & 3]
                + ", charging=" + CHARGING[(state >> 4) & 3] + ", level=" + LEVEL[(state >> 6) & 3] + "]";
    }
}
