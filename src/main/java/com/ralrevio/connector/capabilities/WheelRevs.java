package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface WheelRevs extends Capability {

    /**
     * Interface members are implicitly public and nested types implicitly static, so the missing
     * modifiers here change nothing compared with the other capabilities.
     */
    interface Listener {

        /**
         * Called when new sensor data is received.
         *
         * @param data
         */
        void onWheelRevsData(Data data);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * @return Data most recently received from the sensor or null.
     */
    Data getWheelRevsData();

    /**
     * A data class that represents wheel revolution information.
     */
    class Data extends Capability.Data {

        /**
         * Both the instantaneous and accumulated counts are long here, where CrankRevs.Data uses
         * an int for the instantaneous count.
         */
        private final long wheelRevs; // In revs
        private final AngularSpeed wheelSpeed; // In revs/s
        private final long accumWheelRevs; // In revs
        private final TimePeriod accumWheelRevsPeriod; //In s

        /**
         * All values are stored as passed, with no null or range checks.
         */
        public Data(TimeInstant time,
                    long wheelRevs,
                    AngularSpeed wheelSpeed,
                    long accumWheelRevs,
                    TimePeriod accumWheelRevsPeriod) {
            super(time);
            this.wheelRevs = wheelRevs;
            this.wheelSpeed = wheelSpeed;
            this.accumWheelRevs = accumWheelRevs;
            this.accumWheelRevsPeriod = accumWheelRevsPeriod;
        }

        /**
         * @return The accumulated number of wheel revolutions
         */
        public long getAccumWheelRevs() {
            return accumWheelRevs;
        }

        /**
         * @return The period of getAccumWheelRevs
         */
        public TimePeriod getAccumWheelRevsPeriod() {
            return accumWheelRevsPeriod;
        }

        /**
         * @return The instantaneous number of wheel revolutions
         */
        public long getWheelRevs() {
            return wheelRevs;
        }

        /**
         * @return The instantaneous speed
         */
        public AngularSpeed getWheelSpeed() {
            return wheelSpeed;
        }

        /**
         * Fields are printed in a different order than the constructor takes them, with m-prefixed
         * labels and without the time.
         */
        @Override
        public String toString() {
            return
                "Data [mAccumWheelRevs=" + accumWheelRevs +
                    ", mAccumWheelRevsPeriod=" + accumWheelRevsPeriod +
                    ", mWheelRevs=" + wheelRevs +
                    ", mWheelSpeed=" + wheelSpeed +
                    "]";
        }
    }
}
