/*
 * Holds a duration in milliseconds, built either from a count or from the gap between two
 * instants, and prints it as seconds with three decimals.
 */
package com.ralrevio.common.datatypes;

import java.util.Locale;

/**
 * A duration, held in milliseconds and printed in seconds.
 */
public final class TimePeriod {

    public static final TimePeriod ZERO = new TimePeriod(0L);

    private final long ms;

    private TimePeriod(long ms) {
        this.ms = ms;
    }

    public static TimePeriod fromMilliseconds(long ms) {
        return new TimePeriod(ms);
    }

    /**
     * The duration between two instants given in ms, whichever comes first.
     */
    public static TimePeriod betweenMilliseconds(long ms1, long ms2) {
        // Example: betweenMilliseconds(1500, 250) and betweenMilliseconds(250, 1500) both give
        // 1250 ms, printed as 1.250 s.
        return new TimePeriod(Math.abs(ms1 - ms2));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%.3f s", ms / 1000.0);
    }
}
