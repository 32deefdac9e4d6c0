package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

public interface Capability {

    /**
     * Ordinals follow declaration order, so inserting a constant shifts every later one.
     */
    public enum CapabilityType {

        CrankRevs,
        Heartrate,
        WheelRevs,

        FirmwareUpgrade,
        FirmwareRevision,

        Battery,

        Rflkt,
        FirmwareDebug,

        BikeTrainer,
        CyclePowerMeterControl,
        BikeTorque,

        BikePower,
        BikeDeadSpotAngles,
        BikeEnergy,
        BikeExtremeMagnitudes,
        BikePedalPowerBalance,
        BikePedalPowerContribution,

        DeviceInfo,
    }

    /**
     * Base of every sensor data class; the time is stored as given, with no null check, and each
     * subclass passes it through super.
     */
    public abstract static class Data {

        private final TimeInstant time; // The time of the message

        public Data(TimeInstant time) {
            this.time = time;
        }

        /**
         * @return The time of the message that was used to create this data object.
         */
        public TimeInstant getTime() {
            return time;
        }
    }
}
