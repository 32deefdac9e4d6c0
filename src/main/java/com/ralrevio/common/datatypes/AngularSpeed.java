/*
 * Stores a rotational speed as revolutions per second: a rate in revolutions per minute is divided
 * by 60 on the way in, and toString prints three decimals.
 */
package com.ralrevio.common.datatypes;

import java.util.Locale;

/**
 * A rotational speed, held in revolutions per second.
 */
public final class AngularSpeed {

    public static final AngularSpeed ZERO = new AngularSpeed(0.0);

    private final double revsPerSecond;

    private AngularSpeed(double revsPerSecond) {
        this.revsPerSecond = revsPerSecond;
    }

    public static AngularSpeed fromRevolutionsPerMinute(double rpm) {
        // Example: 90 rpm gives 1.5, printed as 1.500 rev/s; Locale.US keeps the decimal point a
        // dot.
        return new AngularSpeed(rpm / 60.0);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%.3f rev/s", revsPerSecond);
    }
}
