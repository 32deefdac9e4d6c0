/*
 * Feeds hand-built BLE advertising payloads to BTLEScanRecord.getSensorTypeFromScanRecord and
 * checks the SensorType it finds among the advertised service UUIDs.
 */
package com.ralrevio.connector.util.btle;

import static org.junit.Assert.assertEquals;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTLEScanRecordTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Each record starts with a length that counts the type byte and the data, then the type: 0x01
     * for flags, 0x03 for 16-bit UUIDs and 0x07 for 128-bit UUIDs, all low byte first. A zero
     * length ends the data.
     */
    @Test
    public void sensorTypeComesFromEveryAdvertisedService() {
        // Flags, then one list of 16-bit UUIDs: battery before heart rate.
        assertEquals(SensorType.HEARTRATE, BTLEScanRecord.getSensorTypeFromScanRecord(
                bytes(2, 0x01, 0x06, 5, 0x03, 0x0F, 0x18, 0x0D, 0x18, 0, 0)));
        // A 128-bit UUID of the vendor template with the display service code 0xEE02.
        assertEquals(SensorType.DISPLAY, BTLEScanRecord.getSensorTypeFromScanRecord(
                bytes(17, 0x07, 0x8B, 0xEB, 0x9F, 0x0F, 0x50, 0xF1, 0xFA, 0x97, 0xB3, 0x4A, 0x7D, 0x0A, 0x02, 0xEE, 0x26, 0xA0)));
        // Battery 0x180F alone gives NONE.
        assertEquals(SensorType.NONE, BTLEScanRecord.getSensorTypeFromScanRecord(bytes(3, 0x03, 0x0F, 0x18)));
    }
}
