/*
 * Runs raw characteristic values through the packet factories and checks both the packet class
 * chosen and the fields decoded. characteristic() builds a framework BluetoothGattCharacteristic
 * under the type's UUID, may add a user description descriptor, narrows each int to a byte and
 * wraps the result with BTLECharacteristic.create. packet() is the plain case, handed to
 * Packet.create. Robolectric's runner supplies working Android framework classes, so the tests run
 * on the JVM. Multi-byte fields in the expected values are read low byte first. The date test
 * changes the JVM's default time zone and restores it in a finally block.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDescriptor;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_StartSensorOffsetPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/**
 * Packet.create from characteristic values, as GATT notifications and reads deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketParsingTest {

    private static Packet packet(BTLECharacteristic.Type type, int... value) {
        return Packet.create(characteristic(type, false, value));
    }

    /**
     * Notify is the only property set and the permissions are 0. The descriptor, when asked for,
     * is what the power test expects to select the standard layout.
     */
    private static BTLECharacteristic characteristic(BTLECharacteristic.Type type, boolean userDescription, int... value) {
        BluetoothGattCharacteristic raw = new BluetoothGattCharacteristic(type.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        if (userDescription) {
            raw.addDescriptor(new BluetoothGattDescriptor(BTLEDescriptor.Type.CHARACTERISTIC_USER_DESCRIPTION.getUuid(), 0));
        }
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            // Narrowing keeps only the low 8 bits, so callers can write 0xFB for the byte -5
            // without a cast.
            bytes[i] = (byte) value[i];
        }
        raw.setValue(bytes);
        return BTLECharacteristic.create(raw);
    }

    @Test
    public void powerLayoutIsChosenByTheUserDescriptionDescriptor() {
        // Standard layout: flags (crank revs), power -5 W, crank revs 7, ticks 512.
        CPMM_Packet standard = CPMM_Packet.create(characteristic(BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT, true,
                0x20, 0x00, 0xFB, 0xFF, 0x07, 0x00, 0x00, 0x02));
        assertTrue(standard instanceof CPMMS_Packet);
        // In the standard Cycling Power Measurement, flag bit 5 (0x20) marks crank revolution
        // data. Power 0xFB 0xFF is 0xFFFB as a signed 16-bit value, which is -5, and the event
        // time 0x00 0x02 is 0x0200 = 512.
        assertEquals(-5, standard.getInstantaneousPowerWatts());
        assertEquals(7, standard.getCrankRevs());
        assertEquals(512, standard.getCrankRevsTicks());

        // Same bytes without the descriptor: the vendor layout, where 0x20 sets no field.
        CPMM_Packet vendor = (CPMM_Packet) packet(BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT,
                0x20, 0x00, 0xFB, 0xFF, 0x07, 0x00, 0x00, 0x02);
        // The same bytes decode to CPMMW_Packet instead, so the descriptor alone selects the
        // layout.
        assertTrue(vendor instanceof CPMMW_Packet);
        assertFalse(vendor.hasCrankRevs());
    }

    @Test
    public void batteryLevelZeroIsUnknownAndPowerState() {
        // Level 0 is reported as -1, not as an empty battery.
        assertEquals(-1, ((BatteryLevelPacket) packet(BTLECharacteristic.Type.BATTERY_LEVEL, 0)).getBatteryLevel());

        PowerStatePacket state = (PowerStatePacket) packet(BTLECharacteristic.Type.BATTERY_POWER_STATE, 0xBB);
        // Following the GATT Battery Power State layout, 0xBB taken two bits at a time from the
        // low end gives 3, 2, 3 and 2, which are the values named in the expected string.
        assertEquals("BTLEBatteryPowerState [present=PRESENT, discharging=NOT_DISCHARGING, charging=CHARGING, level=GOOD_LEVEL]",
                state.getBatteryPowerState().toString());
    }

    @Test
    public void firmwareRevisionTellsTheSideItRunsFrom() {
        FirmwareRevisionPacket revision = (FirmwareRevisionPacket) packet(BTLECharacteristic.Type.DEVICE_FIRMWARE_REV,
                '0', '1', '.', '2', '.', 'b');
        // The characters spell 01.2.b, and B_SIDE is expected for that revision.
        assertEquals(FirmwareLocation.B_SIDE, revision.getCurrentFirmwareLocation());
        assertEquals(FirmwareLocation.A_SIDE, revision.getCurrentFirmwareLocation().opposite());
    }

    @Test
    public void controlPointResponsesOfEachFamily() {
        // Cycling power control point: offset compensation answered with strain ticks 0x0102, 21 C.
        CPMCPSR_StartSensorOffsetPacket offset = (CPMCPSR_StartSensorOffsetPacket) packet(
                BTLECharacteristic.Type.CYC_POWER_METER_CONTROL_POINT, 0x20, 0x0C, 0x01, 0x00, 0x02, 0x01, 21);
        // Strain ticks come from 0x02 0x01 read low byte first, giving 0x0102; the last byte, 21,
        // is the temperature.
        assertEquals(0x0102, offset.getStrainTicks());
        assertEquals(21, offset.getTemperatureDegC());

        // Trainer control point: device info in the assign request's layout; failure leaves -1.
        CPMCPWR_ReadDeviceInfoPacket info = (CPMCPWR_ReadDeviceInfoPacket) packet(
                BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, 0x01, 10, 0x01, 0x34, 0x12, 0x04, 0x03, 0x02, 0x01);
        assertTrue(info.success());
        // 0x34 0x12 gives ANT id 0x1234, and 0x04 0x03 0x02 0x01 gives serial 0x01020304, both
        // read low byte first.
        assertEquals(0x1234, info.getAntId());
        assertEquals(0x01020304L, info.getSerialNumber());
        // With 0x04 in the third byte instead of 0x01, the response is a failure and the id stays
        // -1.
        assertEquals(-1, ((CPMCPWR_ReadDeviceInfoPacket) packet(BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
                0x01, 10, 0x04)).getAntId());

        // Display control point.
        DCPR_ConfigVersionsPacket versions = (DCPR_ConfigVersionsPacket) packet(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
                0x09, 0x0C, 0x01, 2, 5, 7);
        // The byte 2 before 5 and 7 matches the number of versions returned.
        assertArrayEquals(new int[] { 5, 7 }, versions.getVersions());

        // Nordic DFU control point.
        DFUCPR_ReportReceivedSizePacket size = (DFUCPR_ReportReceivedSizePacket) packet(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT,
                0x10, 0x07, 0x01, 0x00, 0x10, 0x00, 0x00);
        assertTrue(size.successfull());
        // 0x00 0x10 0x00 0x00 read low byte first is 0x1000, which is 4096.
        assertEquals(4096L, size.getReportedImageSize());
        // Status 0x06 instead of 0x01 makes the start response unsuccessful.
        assertFalse(((DFUCPR_StartDfuPacket) packet(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT, 0x10, 0x01, 0x06)).successfull());

        // Data transfer control point.
        assertTrue(((DTCPR_ConfigHashPacket) packet(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, 0x01, 0x0A, 0x01)).successful());

        // Firmware control point: device info with the platform byte last; an unknown answered op
        // code gives no packet.
        FCPR_ReadDeviceInfoPacket fw = (FCPR_ReadDeviceInfoPacket) packet(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT,
                0x01, 0x20, 0x01, 11, 12, 13, 14, 15, 16, 17, 18, 3);
        assertTrue(fw.successfull());
        // Bytes 11 to 18 follow the 0x01 0x20 0x01 header, and the trailing 3 is the platform. The
        // getters taking 1 read 12, 16 and 18 from that run.
        assertEquals(12, fw.getProductId(1));
        assertEquals(13, fw.getVendorId());
        assertEquals(16, fw.getModelNumber(1));
        assertEquals(18, fw.getDeviceCapabilities(1));
        assertEquals(3, fw.getWahooBluePlatform());
        assertNull(packet(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, 0x01, 0x7E, 0x01));
    }

    @Test
    public void unlistedControlPointOpCodesGiveNoPacket() {
        // Calling the family factories directly shows that the null comes from them, not only from
        // Packet.create.
        assertNull(DTCP_Packet.create(characteristic(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, false, 0x04, 0x01)));
        assertNull(FCP_Packet.create(characteristic(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, false, 0x7F, 0x01)));
    }

    @Test
    public void displayDatesCountFrom2001InUtc() {
        // The default zone is JVM-wide, so it is saved here and the finally block puts it back for
        // later tests.
        TimeZone zone = TimeZone.getDefault();
        // London kept UTC+1 through the winter of 1970 but not of 2001.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            // 60 s after the device epoch, 2001-01-01 00:00 UTC.
            DCPR_DatePacket date = (DCPR_DatePacket) packet(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
                    0x09, 0x08, 0x01, 0x00, 60, 0, 0, 0, 0, 0, 0, 0);
            // 2001-01-01 00:00 UTC is 978307200 s after the Unix epoch. Adding 60 s and
            // multiplying by 1000 gives 978307260000 ms, which holds only if no local offset is
            // applied.
            assertEquals(978307260000L, date.getDate().getTimeInMillis());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
