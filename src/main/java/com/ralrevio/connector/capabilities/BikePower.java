package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

public interface BikePower extends Capability {

    interface Listener {

        /**
         * Called when new sensor data is received.
         * 
         * @param data
         */
        public void onBikePowerData(Data data);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * @return Data most recently received from the sensor or null.
     */
    public Data getBikePowerData();

    /**
     * A data class that represents instantaneous power.
     * 
     */
    public static class Data extends Capability.Data {

        /**
         * Not null-checked; BikePedalPowerContribution.Data dereferences it when splitting power
         * between the pedals.
         */
        private final Power instantaneousPower;

        public Data(TimeInstant time, Power instantaneousPower) {
            super(time);
            this.instantaneousPower = instantaneousPower;
        }

        /**
         * @return The instantaneous power
         */
        public Power getInstantaneousPower() {
            return instantaneousPower;
        }

        @Override
        public String toString() {
            // Omits the time from Capability.Data; the pedal subclasses replace this text rather
            // than extend it.
            return "Data [instantaneousPower=" + instantaneousPower + "]";
        }

    }

}
