/*
 * Defines the battery capability: listeners receive Data objects, a read request queues reads, and
 * getBatteryData returns the latest value. Data pairs a reception time with a BatteryLevel, which
 * stores a percent or marks it unknown.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * A capability that provides battery information.
 */
public interface Battery extends Capability {

    /**
     * Listener notified when new Battery data is available.
     */
    public interface Listener {

        public void onBatteryData(Data data);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * Queues reads of the battery characteristics; the answers arrive through the listeners.
     */
    public void sendReadBatteryData();

    /**
     * @return Data most recently received from the sensor or null.
     */
    public Data getBatteryData();

    /**
     * A battery charge in percent, or unknown.
     */
    public static class BatteryLevel {

        private final int percent; // 1..100, -1 when unknown

        public BatteryLevel(int percent) {
            // Only 1 to 100 is kept; 0, negatives and anything above 100 become -1. So 55 prints
            // 55%, while 0 or 101 prints unknown.
            this.percent = (percent > 0 && percent <= 100) ? percent : -1;
        }

        @Override
        public String toString() {
            return percent > 0 ? percent + "%" : "unknown";
        }
    }

    public static class Data extends Capability.Data {

        private final BatteryLevel batteryLevel;

        public Data(TimeInstant time, BatteryLevel batteryLevel) {
            super(time);
            this.batteryLevel = batteryLevel;
        }

        public BatteryLevel getBatteryLevel() {
            return batteryLevel;
        }

        @Override
        public String toString() {
            return "Battery.Data [batteryLevel=" + batteryLevel + "]";
        }
    }
}
