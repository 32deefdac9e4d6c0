/*
 * Builds a BikeSpeedCadenceData snapshot from the registered CSCM_Helper for a BTLE speed and
 * cadence sensor. It copies the crank (cadence) values and the wheel (speed) values only for the
 * groups the helper reports. Without a registered helper it logs an error and returns null.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.BikeSpeedCadenceData;
import com.ralrevio.connector.data.SensorData;

public class BTLEBikeSpeedCadenceDevice extends BTLEDevice {

    private final static Logger log = new Logger(BTLEBikeSpeedCadenceDevice.class);

    public BTLEBikeSpeedCadenceDevice(Context context, BTLEConnectionParams connectionParams, GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public SensorData getData() {
        clearHasData();

        BikeSpeedCadenceData btleBSCData = null;

        CSCM_Helper btleHelper = getCharacteristicHelper(CSCM_Helper.class);
        if (btleHelper == null) {
            log.e("getData CYC_SPEED_CADENCE_MEASUREMENT not found");
        } else {
            long wheelRevsTimeMs = btleHelper.getWheelRevsTimeMs();
            long crankRevsTimeMs = btleHelper.getCrankRevsTimeMs();
            // The snapshot time is the later of the wheel and crank times; for example, 800 ms and
            // 950 ms give 950 ms.
            long timestampAsMillis = Math.max(wheelRevsTimeMs,crankRevsTimeMs);
            btleBSCData = new BikeSpeedCadenceData(timestampAsMillis,wheelRevsTimeMs,crankRevsTimeMs);

            // Unlike the wheel group, no supported flag is written for cadence here; when crank
            // data is absent the cadence fields keep their constructor values.
            if (btleHelper.hasCrankRevs()) {
                btleBSCData.accumCrankRevolutions = btleHelper.getAccumCrankRevs();
                // Converts the accumulated crank period from milliseconds to seconds, so 2500 ms
                // becomes 2.5.
                btleBSCData.accumCadenceTime = btleHelper.getAccumCrankRevsPeriodMs() / 1000f;
                btleBSCData.instantCrankRPM = btleHelper.getInstantCrankRpm();
                btleBSCData.cadenceTimestamp = btleHelper.getCrankRevsTimeMs();
                btleBSCData.cadenceTimestampOverflow = false;
            }

            btleBSCData.speedSupported = btleHelper.hasWheelRevs();
            if (btleBSCData.speedSupported) {
                btleBSCData.speedSupported = btleHelper.hasWheelRevs();
                btleBSCData.accumWheelRevolutions = btleHelper.getAccumWheelRevs();
                // The same millisecond-to-second conversion as for the crank period; for example,
                // 4000 ms becomes 4.0.
                btleBSCData.accumSpeedTime = btleHelper.getAccumWheelRevsPeriodMs() / 1000f;
                btleBSCData.instantWheelRPM = btleHelper.getInstantWheelRPM();
                btleBSCData.speedTimestamp = btleHelper.getWheelRevsTimeMs();
                btleBSCData.speedTimestampOverflow = false;
            }
        }

        return btleBSCData;
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
    }
}
