/*
 * Turns a counter that wraps at a fixed width into a total that keeps growing. The owner builds it
 * with the first reading and then calls registerValue with each later one.
 */
package com.ralrevio.connector.conn.characteristics;

/**
 * Totals a rolling counter: each new value adds its forward difference from the last one, masked
 * to the counter's width, so a rollover counts on. The first value starts the total at 0.
 */
class CodedValueAccumulator {

    private final long rolloverMask;

    private long lastValue;

    private long accumulatedValue = 0;

    /**
     * @param firstTimeMs the time of the first value; the total does not depend on it
     */
    CodedValueAccumulator(long firstValue, long firstTimeMs, long rolloverMask) {
        this.rolloverMask = rolloverMask;
        this.lastValue = firstValue;
    }

    void registerValue(long value) {
        // Example with mask 0xFFFF: last value 65530, new value 4 gives (4 - 65530) & 0xFFFF = 10,
        // so the total grows by 10 across the wrap. A repeated value adds 0.
        accumulatedValue += (value - lastValue) & rolloverMask;
        lastValue = value;
    }

    long getLastValue() {
        return lastValue;
    }

    long getAccumulatedValue() {
        return accumulatedValue;
    }
}
