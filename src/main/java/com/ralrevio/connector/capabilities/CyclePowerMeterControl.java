/*
 * Declares no methods of its own; it nests the result type of a manual zero calibration, which
 * reports strain ticks and a temperature as ints.
 */
package com.ralrevio.connector.capabilities;

/**
 * A capability for the cycling power control point.
 */
public interface CyclePowerMeterControl extends Capability {

    /**
     * The result of an offset compensation (manual zero calibration).
     */
    public interface ManualZeroCalibrationResult {

        public int getStrainTicks();

        public int getTemperatureDegC();
    }
}
