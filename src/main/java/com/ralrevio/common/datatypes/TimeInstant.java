/*
 * Wraps a millisecond count with no conversion or checks: asMillisecondsSinceRef returns exactly
 * what fromMillisecondsSinceRef was given, and toString prints it raw.
 */
package com.ralrevio.common.datatypes;

/**
 * An instant, held as milliseconds since the java reference (January 1, 1970 UTC).
 */
public final class TimeInstant {

    private final long msSinceRef;

    private TimeInstant(long msSinceRef) {
        this.msSinceRef = msSinceRef;
    }

    public static TimeInstant fromMillisecondsSinceRef(long msSinceRef) {
        return new TimeInstant(msSinceRef);
    }

    public long asMillisecondsSinceRef() {
        return msSinceRef;
    }

    @Override
    public String toString() {
        return "TimeInstant [" + msSinceRef + " ms]";
    }
}
