/*
 * Wraps a value in watts unchanged; toString prints it with one decimal and a dot, so 212.34 shows
 * as 212.3 W.
 */
package com.ralrevio.common.datatypes;

import java.util.Locale;

/**
 * A power, held in watts.
 */
public final class Power {

    private final double watts;

    private Power(double watts) {
        this.watts = watts;
    }

    public static Power fromWatts(double watts) {
        return new Power(watts);
    }

    public double asWatts() {
        return watts;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%.1f W", watts);
    }
}
