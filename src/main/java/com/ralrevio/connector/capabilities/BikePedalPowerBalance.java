package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * A capability that provides pedal power contribution/balance information.
 */
public interface BikePedalPowerBalance extends Capability {

    interface Listener {

        /**
         * Called when new sensor data is received.
         * 
         * @param data
         */
        public void onBikePedalPowerBalanceData(Data data);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * @return Data most recently received from the sensor pedal power
     *         contribution/balance data or null.
     */
    public Data getBikePedalPowerBalanceData();

    /**
     * A data class that represents pedal power contribution/balance information.
     * 
     */
    public static class Data extends BikePower.Data {

        /**
         * Stored exactly as passed, with no range check, so values below 0 or above 100 reach
         * every reader unchanged.
         */
        private final float pedalPowerBalancePercent; // In %

        /**
         * Time and power go to BikePower.Data unchecked; only the balance percent is held here.
         */
        public Data(TimeInstant time, Power instantaneousPower, float pedalPowerBalancePercent) {
            super(time, instantaneousPower);
            this.pedalPowerBalancePercent = pedalPowerBalancePercent;
        }

        /**
         * @return The instantaneous pedal power balance (percent)
         */
        public float getPedalPowerBalancePercent() {
            return pedalPowerBalancePercent;
        }

        /**
         * Prints the balance and the power but not the time held by Capability.Data.
         */
        @Override
        public String toString() {
            return "Data [pedalPowerBalancePercent=" + pedalPowerBalancePercent + ", " +
                    "getInstantaneousPower()=" + getInstantaneousPower() + "]";
        }

    }
}
