/*
 * Builds the concrete device for a set of connection parameters. BTLE parameters pick a device
 * class by sensor type, while ANT parameters always produce an ANTDevice. Any other network type,
 * or a BTLE sensor type with no case here, ends in an AssertionError rather than a null result.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEBikePowerDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEBikeSpeedCadenceDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDisplayDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEHeartrateDevice;

public abstract class GenericDeviceFactory {

    public static GenericDevice create(Context context, ConnectionParams connectionParams, GenericDevice.Observer observer) {
        final GenericDevice rv;

        final HardwareConnectorTypes.NetworkType networkType = connectionParams.getNetworkType();

        if (networkType == HardwareConnectorTypes.NetworkType.BTLE) {
            // The cast relies on parameters reporting BTLE being BTLEConnectionParams; any other
            // subclass reporting BTLE throws ClassCastException here.
            final BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams)connectionParams;
            final HardwareConnectorTypes.SensorType sensorType = btleConnectionParams.getSensorType();

            // A null sensor type throws NullPointerException at the switch, before any case or the
            // default is reached.
            switch (sensorType) {
                case HEARTRATE:
                    rv = new BTLEHeartrateDevice(context , btleConnectionParams, observer);
                    break;

                case BIKE_SPEED_CADENCE:
                    rv = new BTLEBikeSpeedCadenceDevice(context , btleConnectionParams, observer);
                    break;

                case BIKE_POWER:
                    rv = new BTLEBikePowerDevice(context , btleConnectionParams, observer);
                    break;

                case DISPLAY:
                    rv = new BTLEDisplayDevice(context , btleConnectionParams, observer);
                    break;

                default:
                    throw new AssertionError("Unrecognized sensor type " + sensorType.toString());
            }
        } else if (networkType == HardwareConnectorTypes.NetworkType.ANT) {
            // ANT parameters go to the single ANTDevice class whatever sensor they describe, so no
            // sensor type check is made on this branch.
            final ANTConnectionParams antConnectionParams = (ANTConnectionParams)connectionParams;

            rv = new ANTDevice(context, antConnectionParams, observer);
        } else {
            throw new AssertionError("Unexpected NetworkType " + networkType.toString());
        }

        return rv;
    }


}
