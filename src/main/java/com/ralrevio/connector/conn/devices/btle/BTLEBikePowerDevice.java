/*
 * Turns the values held by the registered CPMM_Helper into a BTLEBikePowerData snapshot for a BTLE
 * bike power sensor. getData copies power and torque, then fills the crank and wheel groups only
 * when the helper reports them. It then fills the accumulated fields from wheel data if present,
 * else from crank data. Without a registered helper it logs an error and returns null.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.BTLEBikePowerData;
import com.ralrevio.connector.data.BTLEBikePowerRawData;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.data.SensorRawData;

public class BTLEBikePowerDevice extends BTLEDevice {

    private final static Logger log = new Logger(BTLEBikePowerDevice.class);

    public BTLEBikePowerDevice(Context context, BTLEConnectionParams connectionParams, GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public SensorData getData() {
        // Called before anything is read, so the has-data state is reset even when no helper is
        // found and null is returned.
        clearHasData();

        BTLEBikePowerData btleCyclePowerData = null;

        CPMM_Helper cpmmHelper = getCharacteristicHelper(CPMM_Helper.class);
        if (cpmmHelper == null) {
            log.e("getData CYC_POWER_METER_MEASUREMENT not found");
        } else {
            long wheelRevsTimeMs = cpmmHelper.getWheelRevsTimeMs();
            long crankRevsTimeMs = cpmmHelper.getCrankRevsTimeMs();
            // The snapshot time is the later of the two revolution times; for example, wheel 1200
            // ms and crank 1500 ms give 1500 ms.
            long timestampAsMillis = Math.max(wheelRevsTimeMs,crankRevsTimeMs);
            btleCyclePowerData = new BTLEBikePowerData(timestampAsMillis,wheelRevsTimeMs,crankRevsTimeMs);

            // Common sensor data information
            btleCyclePowerData.sensorType = HardwareConnectorTypes.BikePowerType.BIKE_POWER_TYPE_BTLE;
            btleCyclePowerData.instantPower = cpmmHelper.getInstantaneousPowerWatts();
            // Accumulated power is always set to zero; nothing from the helper feeds it.
            btleCyclePowerData.accumulatedPower = 0d;
            // Divides the helper's raw count by 32, so a count of 64 gives an accumulated torque
            // of 2.0.
            btleCyclePowerData.accumulatedTorque = ((float)cpmmHelper.getAccumTorque_1_32Nm()) / 32.0;

            // Crank Revolutions
            btleCyclePowerData.crankRevolutionSupported = cpmmHelper.hasCrankRevs();
            // When crank data is absent, the crank fields keep whatever the BTLEBikePowerData
            // constructor left in them.
            if (btleCyclePowerData.crankRevolutionSupported) {
                // Update the cadence information
                btleCyclePowerData.instantCadence = cpmmHelper.getInstantCrankRpm();
                btleCyclePowerData.crankRevolutions = cpmmHelper.getAccumCrankRevs();
                btleCyclePowerData.crankTimestamp = cpmmHelper.getCrankRevsTimeMs();
                btleCyclePowerData.crankTime = cpmmHelper.getCrankRevsTimeMs();
                // Times are copied unchanged from the helper, and overflow is always reported as
                // false.
                btleCyclePowerData.crankTimestampOverflow = false;
            }

            // Wheel Revs
            btleCyclePowerData.wheelRevolutionSupported = cpmmHelper.hasWheelRevs();
            if (btleCyclePowerData.wheelRevolutionSupported) {
                // Update the speed information
                btleCyclePowerData.instantWheelRPM = cpmmHelper.getInstantWheelRPM();
                btleCyclePowerData.wheelRevolutions = cpmmHelper.getAccumWheelRevs();
                btleCyclePowerData.wheelTimestamp = cpmmHelper.getWheelRevsTimeMs();
                btleCyclePowerData.wheelTime = cpmmHelper.getWheelRevsTimeMs();
                btleCyclePowerData.wheelTimestampOverflow = false;
            }

            // Accumulated Stats
            if (btleCyclePowerData.wheelRevolutionSupported) {
                btleCyclePowerData.accumulatedEventCount = btleCyclePowerData.wheelRevolutions;
                btleCyclePowerData.accumulatedTimestamp = btleCyclePowerData.wheelTimestamp;
                btleCyclePowerData.accumulatedTimestampOverflow = btleCyclePowerData.wheelTimestampOverflow;
                btleCyclePowerData.accumulatedTime = btleCyclePowerData.wheelTime;
            } else if (btleCyclePowerData.crankRevolutionSupported) {
                btleCyclePowerData.accumulatedEventCount = btleCyclePowerData.crankRevolutions;
                btleCyclePowerData.accumulatedTimestamp = btleCyclePowerData.crankTimestamp;
                btleCyclePowerData.accumulatedTimestampOverflow = btleCyclePowerData.crankTimestampOverflow;
                btleCyclePowerData.accumulatedTime = btleCyclePowerData.crankTime;
            }
        }

        return btleCyclePowerData;
    }

    /**
     * Resets the has-data state like getData, but the result carries only the current system time
     * and nothing from the helper.
     */
    public SensorRawData getRawData() {
        clearHasData();

        return new BTLEBikePowerRawData(System.currentTimeMillis());
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        return HardwareConnectorTypes.SensorType.BIKE_POWER;
    }
}
