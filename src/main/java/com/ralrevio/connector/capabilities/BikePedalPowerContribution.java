package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * A capability that provides pedal power contribution/balance information.
 */
public interface BikePedalPowerContribution extends Capability {

    interface Listener {

        /**
         * Called when new sensor data is received.
         * 
         * @param data
         */
        public void onBikePedalPowerContributionData(Data data);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * @return Data most recently received from the sensor pedal power
     *         contribution/balance data or null.
     */
    public Data getBikePedalPowerContributionData();

    /**
     * A data class that represents pedal power contribution/balance information.
     * 
     */
    public static class Data extends BikePedalPowerBalance.Data {
        /**
         * Construct a Data object
         * 
         * @param time of data received
         * @param instantaneousPower
         * @param leftPedalPowerBalancePercent
         */
        public Data(TimeInstant time, Power instantaneousPower, float leftPedalPowerBalancePercent) {
            // The single balance percent is taken as the left pedal's share; the right share is
            // always derived from it, never stored.
            super(time, instantaneousPower, leftPedalPowerBalancePercent);
        }

        public Power getLeftPedalPowerContribution() {
            // Left watts = total x percent / 100, e.g. 250 W at 52% gives 130 W. A null
            // instantaneous power throws NullPointerException here.
            return Power.fromWatts(getInstantaneousPower().asWatts() * getPedalPowerBalancePercent()/100.0d);
        }
        
        /**
         * @return The instantaneous pedal power balance (percent)
         */
        public float getLeftPedalPowerContributionPercent() {
            return getPedalPowerBalancePercent();
        }
        
        public Power getRightPedalPowerContribution() {
            // Right watts use the complement, so 250 W at 52% gives 120 W, and left plus right
            // always equals the total.
            return Power.fromWatts(getInstantaneousPower().asWatts() * (100.0d - getPedalPowerBalancePercent())/100.0d);
        }
        
        public float getRightPedalPowerContributionPercent() {
            return (100.0f - getPedalPowerBalancePercent());
        }

        @Override
        public String toString() {
            // Only the left percent is printed; the right values follow from it.
            return "Data [getPedalPowerBalancePercent()=" + getPedalPowerBalancePercent() + ", " +
                    "getInstantaneousPower()=" + getInstantaneousPower() + "]";
        }

    }
}
