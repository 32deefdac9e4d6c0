/*
 * Round-trips BTLEConnectionParams through serialize and ConnectionParams.fromString. The test
 * checks the result's equality, hash, network type, name and capabilities. It also checks that
 * text fromString cannot read gives null rather than an exception.
 */
package com.ralrevio.connector.conn.connections.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionParamsTest {

    @Test
    public void serializedParamsReadBackEqual() {
        BTLEConnectionParams saved = new BTLEConnectionParams("Strap 7",
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), SensorType.HEARTRATE);

        ConnectionParams read = ConnectionParams.fromString(saved.serialize());

        assertEquals(saved, read);
        // Equal params must hash equally so that read-back params behave in hash-based
        // collections.
        assertEquals(saved.hashCode(), read.hashCode());
        assertEquals(NetworkType.BTLE, read.getNetworkType());
        assertEquals("Strap 7", read.getName());
        // A heart rate strap of no known product still offers heart rate.
        assertTrue(read.hasCapability(CapabilityType.Heartrate));
    }

    @Test
    public void unreadableTextGivesNull() {
        assertNull(ConnectionParams.fromString("not json"));
        // Well-formed JSON is not enough: this network type and set of fields also give null.
        assertNull(ConnectionParams.fromString("{\"networkType\":\"ANT\",\"sensorType\":\"HEARTRATE\"}"));
    }
}
