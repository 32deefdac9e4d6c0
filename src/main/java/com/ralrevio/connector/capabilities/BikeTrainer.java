/*
 * Defines the control contract for a bike trainer. Every send method returns void, so outcomes
 * reach callers only through the Listener callbacks or the getters. A Listener registered with
 * addListener is the only channel for the boolean success flags, and removeListener unregisters
 * it. Reads, mode and resistance setters, calibration and spindown share this pattern of a void
 * request followed by a callback.
 */
package com.ralrevio.connector.capabilities;

public interface BikeTrainer {

    /**
     * Every callback except the three spindown ones passes a success flag. The get responses also
     * carry the value read, and onSetBikeTrainerModeResponse passes the mode.
     */
    public interface Listener {

        public void onGetTemperatureResponse(boolean success, int temperature);

        public void onGetAccelerometerInfoResponse(boolean success, AccelerometerInfo accelInfo);

        public void onGetBikeTrainerModeResponse(boolean success, BikeTrainerMode mode);

        public void onGetDeviceCapabilitiesResponse(boolean success, int capabilities);

        public void onGetDeviceInfoResponse(boolean success, DeviceInfo deviceInfo);

        public void onGetCalibrationInfoResponse(boolean success, CalibrationInfo calibration);

        /**
         * Spindown reports through these three callbacks instead of a success flag, and only the
         * completion callback carries a SpinDownResult.
         */
        public void onSpindownStarted();

        public void onSpindownFailed();

        public void onSpindownComplete(SpinDownResult result);

        public void onTestOpticalResponse(boolean success);

        public void onSetBikeTrainerModeResponse(boolean success, BikeTrainerMode mode);

        public void onSetWindResistanceResponse(boolean success);

        public void onSetRollingResistanceResponse(boolean success);

        public void onSetWindSpeedResponse(boolean success);

        public void onSetWheelCircumferenceResponse(boolean success);

        public void onSetSlopeResponse(boolean success);

        public void onSetTempSlopeResponse(boolean success);

        public void onSetGradeResponse(boolean success);
    }

    /**
     * The BikeTrainer modes
     * 
     */
    public enum BikeTrainerMode {
        ERG, FTP, NONE, RESISTANCE, SIM, STANDARD
    }

    /**
     * Spin Down Results
     * 
     */
    public interface SpinDownResult {

        public int getOffset();

        public float getTemp();

        public float getTime();
    }

    public interface CalibrationInfo {

        public int getDpot();

        public int getSlope();

        public double getStrainGaugeSlope();

        public double getTemperatureSlope();
    }

    public interface AccelerometerInfo {

        public int getXAxis();

        public int getYAxis();

        public int getZAxis();
    }

    public interface DeviceInfo {

        public int getAntId();

        public long getSerialNumber();
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public void sendGetAccelerometerInfo();

    public void sendGetBikeTrainerMode();

    public void sendGetDeviceCapabilities();

    public void sendGetDeviceInfo();

    public void sendGetTemperature();

    public void sendStartSpindown();

    /**
     * Each mode setter takes that mode's own parameters: an int wattage, a float resistance, an
     * int level, or for SIM the same three floats that the separate wind resistance, rolling
     * resistance and wind speed setters take one at a time.
     */
    public void sendSetErgMode(int ergWatts);

    public void sendSetResistanceMode(float resistance);

    public void sendSetSimMode(float windResistance, float crr, float windSpeed);

    public void sendSetStandardMode(int level);

    public void sendSetWindResistance(float windResistance);

    public void sendSetRollingResistance(float crr);

    public void sendSetWindSpeed(float windSpeed);

    /**
     * The circumference is given in inches.
     */
    public void sendSetWheelCircumference(float inches);

    public void sendSetSlope(float slope);

    public void sendSetGrade(float grade);

    public void sendGetCalibrationInfo();

    /**
     * getTemperature and getDeviceCapabilities return int, the same type their response callbacks
     * pass.
     */
    public int getTemperature();

    public AccelerometerInfo getAccelerometerInfo();

    public BikeTrainerMode getBikeTrainerMode();

    public int getDeviceCapabilities();

    public DeviceInfo getDeviceInfo();

    public SpinDownResult getLastSpinDownResult();

    /**
     * Together with getLastSpinDownResult, this lets callers poll spindown state without a
     * Listener.
     */
    public boolean isSpindownInProgress();

    public int getFactoryCalibrateStrainTicks();

    public CalibrationInfo getCalibrationInfo();

    public int getStandardModeLevel();
}
