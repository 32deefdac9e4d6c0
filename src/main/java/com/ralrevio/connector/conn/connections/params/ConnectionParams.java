/*
 * Holds the network and sensor type that every connection target has, and leaves the network's own
 * identity and descriptive data to subclasses. Subclasses extend hashCode and equals with their
 * own fields on top of these two. fromString reads the networkType key of a saved JSON text and
 * hands the whole text to the matching subclass reader.
 */
package com.ralrevio.connector.conn.connections.params;

import android.os.Bundle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import org.json.JSONObject;

/**
 * What is needed to connect to one sensor: its network and sensor type, plus the network's own
 * identity of the device (subclasses). Equal parameters mean the same sensor.
 */
public abstract class ConnectionParams {

    private final static Logger LOG = new Logger(ConnectionParams.class);

    private final NetworkType networkType;

    private final SensorType sensorType;

    protected ConnectionParams(NetworkType networkType, SensorType sensorType) {
        this.networkType = networkType;
        this.sensorType = sensorType;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public abstract Bundle bundleState();

    /**
     * @return a JSON text that {@link #fromString(String)} turns back into equal parameters
     */
    public abstract String serialize();

    public abstract int getRssi();

    public abstract String getName();

    public abstract String getManufacturer();

    /**
     * @return the capabilities known from the product, before connecting
     */
    public abstract Collection<CapabilityType> getCapabilities();

    /**
     * A heart rate sensor has the Heartrate capability whatever its product; other capabilities
     * come from the product.
     */
    public boolean hasCapability(CapabilityType capabilityType) {
        // Example: a product set that is empty, with sensor type HEARTRATE, still answers true for
        // Heartrate, and false for anything else.
        return getCapabilities().contains(capabilityType)
                || (capabilityType == CapabilityType.Heartrate && sensorType == SensorType.HEARTRATE);
    }

    /**
     * Reads parameters written by {@link #serialize()}.
     *
     * @return the parameters, or null when the text cannot be read
     */
    public static ConnectionParams fromString(String params) {
        try {
            // The whole text is parsed once just to read networkType; the subclass reader then
            // parses it again.
            final NetworkType networkType = NetworkType.valueOf(new JSONObject(params).getString("networkType"));
            // Only BTLE texts are read back; any other network type logs an error and returns
            // null.
            if (networkType == NetworkType.BTLE) {
                return BTLEConnectionParams.fromString(params);
            }
            LOG.e("fromString unsupported network type", networkType);
        } catch (Exception e) {
            LOG.e("fromString", e.getMessage());
        }
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field counts as 0 instead of throwing.
        result = prime * result + ((networkType == null) ? 0 : networkType.hashCode());
        result = prime * result + ((sensorType == null) ? 0 : sensorType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Compares exact classes, so params of different subclasses are never equal, even with the
        // same types.
        if (obj == null || getClass() != obj.getClass())
            return false;
        ConnectionParams other = (ConnectionParams) obj;
        // Enum constants are singletons, so == compares them fully.
        return networkType == other.networkType && sensorType == other.sensorType;
    }

    @Override
    public String toString() {
        return "ConnectionParams [networkType=" + networkType + ", sensorType=" + sensorType + "]";
    }
}
