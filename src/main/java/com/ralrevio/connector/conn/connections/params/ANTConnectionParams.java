/*
 * Identifies an ANT+ sensor for connecting, saving and display. It carries no scan data, so RSSI,
 * manufacturer and product capabilities have fixed empty answers. Equality adds the device number
 * to the base class's network and sensor type.
 */
package com.ralrevio.connector.conn.connections.params;

import android.os.Bundle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ANT+ connection parameters: an ANT+ sensor is known by its device number.
 */
public class ANTConnectionParams extends ConnectionParams {

    private final static Logger LOG = new Logger(ANTConnectionParams.class);

    /**
     * Part of equals and hashCode, so two params differ whenever their numbers do.
     */
    private final int deviceNumber;

    public ANTConnectionParams(SensorType sensorType, int deviceNumber) {
        super(NetworkType.ANT, sensorType);
        this.deviceNumber = deviceNumber;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    @Override
    public Bundle bundleState() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("networkType", getNetworkType());
        bundle.putSerializable("sensorType", getSensorType());
        bundle.putInt("deviceNumber", deviceNumber);
        return bundle;
    }

    @Override
    public String serialize() {
        try {
            JSONObject json = new JSONObject();
            json.put("networkType", getNetworkType().toString());
            json.put("sensorType", getSensorType().toString());
            json.put("deviceNumber", deviceNumber);
            return json.toString();
        } catch (JSONException e) {
            LOG.e("serialize", e.getMessage());
            // A JSON failure gives null, which callers must handle.
            return null;
        }
    }

    @Override
    public int getRssi() {
        // Always 0: no signal strength is kept for ANT.
        return 0;
    }

    @Override
    public String getName() {
        // Gives the sensor type's text, a space, then the decimal device number.
        return getSensorType() + " " + deviceNumber;
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    @Override
    public Collection<CapabilityType> getCapabilities() {
        // Returns a new empty set on each call, so hasCapability is true here only through the
        // heart rate rule of ConnectionParams.
        return new HashSet<>();
    }

    @Override
    public int hashCode() {
        // Mixes the number into the base hash the same way the base mixes its own fields, so equal
        // params keep equal hashes.
        return 31 * super.hashCode() + deviceNumber;
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals is false unless obj has exactly this class, and && stops there, so the cast
        // is reached only for an ANTConnectionParams.
        return super.equals(obj) && ((ANTConnectionParams) obj).deviceNumber == deviceNumber;
    }

    @Override
    public String toString() {
        return "ANTConnectionParams [name=" + getName() + "]";
    }
}
