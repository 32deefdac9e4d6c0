package com.ralrevio.connector;

import static com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic.Type.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.FirmwareRevision;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.CSCM_Packet;
import com.ralrevio.connector.testing.BtleSensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Capabilities of a connected sensor, computed from the bytes the sensor stand-in sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorCapabilitiesTest extends SensorBench {

    @Test
    public void batteryDeviceInformationAndName() {
        // The device name ends in a 0 byte that the test expects to be gone, since it reads back
        // as "Pod 7"; there is no model number characteristic, which is why that read request is
        // refused further down.
        BtleSensorStandIn sensor = new BtleSensorStandIn("00:11:22:33:44:01", "Cadence Pod")
                .add(service(0x1816), uuid(CYC_SPEED_CADENCE_MEASUREMENT), NOTIFY)
                .add(service(0x180F), uuid(BATTERY_LEVEL), READ | NOTIFY, 85)
                .add(service(0x1800), uuid(GENERAL_DEVICE_NAME), READ, 'P', 'o', 'd', ' ', '7', 0)
                .add(service(0x180A), uuid(DEVICE_MANUFACTURER_NAME), READ, 'A', 'c', 'm', 'e')
                .add(service(0x180A), uuid(DEVICE_SERIAL_NUMBER), READ, '1', '2', '3')
                .add(service(0x180A), uuid(DEVICE_FIRMWARE_REV), READ, '0', '2', '.', '1', '.', 'a')
                .add(service(0x180A), uuid(DEVICE_SYSTEM_ID), READ, 'I', 'D', '4', '2');
        connect(sensor, SensorType.BIKE_SPEED_CADENCE, 0x1816);

        // The battery level is read with its notifications enabled, then notified.
        Battery battery = capability(CapabilityType.Battery);
        assertEquals("85%", battery.getBatteryData().getBatteryLevel().toString());
        // The listener is added after the initial read of 85, so only the notified 40 is expected
        // among its calls.
        battery.addListener(recorder(Battery.Listener.class));
        sensor.send(uuid(BATTERY_LEVEL), 40);
        idle(0.1);
        assertTrue(events.toString(), events.contains("onBatteryData[Battery.Data [batteryLevel=40%]]"));

        // Device information and name are read once the link is steady, or on request.
        DeviceInfo info = capability(CapabilityType.DeviceInfo);
        info.addListener(recorder(DeviceInfo.Listener.class));
        // Five seconds of looper time for the deferred device information reads to run.
        idle(5);
        assertEquals("Pod 7", info.getDeviceInfo(DeviceInfo.Type.DEVICE_NAME));
        assertEquals("Acme", info.getDeviceInfo(DeviceInfo.Type.MANUFACTURER_NAME));
        // The firmware characteristic holds "02.1.a", and the capability is expected to report
        // "2.1".
        assertEquals("2.1", ((FirmwareRevision) capability(CapabilityType.FirmwareRevision)).getCurrentFirwareRevision());
        // Changes the serial number on the sensor before the read, so the read must fetch 456
        // rather than the 123 read earlier.
        sensor.send(uuid(DEVICE_SERIAL_NUMBER), '4', '5', '6');
        assertTrue(info.sendReadDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER));
        // Refused because the sensor offers no model number characteristic.
        assertFalse(info.sendReadDeviceInfo(DeviceInfo.Type.MODEL_NUMBER));
        assertTrue(info.sendReadDeviceInfo(DeviceInfo.Type.SYSTEM_ID));
        idle(0.1);
        assertTrue(events.toString(), events.contains("onDeviceInfo[SERIAL_NUMBER, 456]"));
        assertEquals("ID42", info.getDeviceInfo(DeviceInfo.Type.SYSTEM_ID));
    }

    @Test
    public void powerTorqueAndPedalShareFromPowerMeasurements() {
        BtleSensorStandIn sensor = new BtleSensorStandIn("00:11:22:33:44:03", "Power 1")
                .add(service(0x1818), uuid(CYC_POWER_METER_MEASUREMENT), NOTIFY)
                .describe(uuid(CYC_POWER_METER_MEASUREMENT), "Power");
        connect(sensor, SensorType.BIKE_POWER, 0x1818);
        // Flags: balance of the left pedal, crank torque, crank revolutions.
        sensor.send(uuid(CYC_POWER_METER_MEASUREMENT), 0x2F, 0, 250, 0, 104, 64, 0, 10, 0, 0x00, 0x04);
        idle(0.5);
        // In the second packet, power 0x0104 is 260 W; a left balance of 104 in half percent is
        // 52%, giving 135.2 W left and 124.8 W right; crank revolutions go from 10 to 12 while the
        // event time goes from 0x0400 to 0x0800.
        sensor.send(uuid(CYC_POWER_METER_MEASUREMENT), 0x2F, 0, 4, 1, 104, 128, 0, 12, 0, 0x00, 0x08);
        idle(0.5);

        BikePower power = capability(CapabilityType.BikePower);
        assertEquals("260.0 W", power.getBikePowerData().getInstantaneousPower().toString());
        BikePedalPowerContribution.Data share = ((BikePedalPowerContribution) capability(
                CapabilityType.BikePedalPowerContribution)).getBikePedalPowerContributionData();
        assertEquals("135.2 W", share.getLeftPedalPowerContribution().toString());
        assertEquals("124.8 W", share.getRightPedalPowerContribution().toString());
        // Only checks that torque is offered; capability fails the test otherwise.
        capability(CapabilityType.BikeTorque);
        // 2 revolutions in 1024 ticks of 1/1024 s.
        assertEquals("2.000 rev/s", ((CrankRevs) capability(CapabilityType.CrankRevs)).getCrankRevsData().getCrankSpeed().toString());
    }

    @Test
    public void speedAndCadenceFromCscMeasurements() {
        BtleSensorStandIn sensor = new BtleSensorStandIn("00:11:22:33:44:04", "Cadence Pod")
                .add(service(0x1816), uuid(CYC_SPEED_CADENCE_MEASUREMENT), NOTIFY);
        connect(sensor, SensorType.BIKE_SPEED_CADENCE, 0x1816);
        // Wheel revolutions 100, then 103 two seconds later; crank 20, then 22.
        sensor.send(uuid(CYC_SPEED_CADENCE_MEASUREMENT), 0x03, 100, 0, 0, 0, 0x00, 0x04, 20, 0, 0x00, 0x04);
        idle(0.5);
        // Flags 0x03 mark wheel and crank data as present, with a four-byte wheel count and a
        // two-byte crank count; event times 0x0400 to 0x0C00 are 1024 to 3072 ticks of 1/1024 s,
        // i.e. 2 s, so 3 wheel revolutions give 1.5 rev/s and 2 crank revolutions give 1.0 rev/s.
        sensor.send(uuid(CYC_SPEED_CADENCE_MEASUREMENT), 0x03, 103, 0, 0, 0, 0x00, 0x0C, 22, 0, 0x00, 0x0C);
        idle(0.5);

        WheelRevs.Data wheel = ((WheelRevs) capability(CapabilityType.WheelRevs)).getWheelRevsData();
        // Accumulated revolutions count from the first packet: 103 − 100 = 3.
        assertEquals(3, wheel.getAccumWheelRevs());
        assertEquals("1.500 rev/s", wheel.getWheelSpeed().toString());
        assertEquals("1.000 rev/s", ((CrankRevs) capability(CapabilityType.CrankRevs)).getCrankRevsData().getCrankSpeed().toString());
    }

    @Test
    public void aFailedServiceDiscoveryRecoversInsteadOfConnecting() {
        BtleSensorStandIn sensor = new BtleSensorStandIn("00:11:22:33:44:06", "Cadence Pod")
                .add(service(0x1816), uuid(CYC_SPEED_CADENCE_MEASUREMENT), NOTIFY);
        sensor.discoveryStatus(129);
        connect(sensor, SensorType.BIKE_SPEED_CADENCE, 0x1816);
        // Connection state events carry the state as their last argument, hence the suffix match.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.endsWith(", BTLE_DISCOVER_SERVICES_FAILURE]")));
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.endsWith(", CONNECTED]")));

        sensor.discoveryStatus(0);
        // With discovery now succeeding, twelve seconds of looper time give the connection time to
        // try again and connect.
        idle(12);
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.endsWith(", CONNECTED]")));
    }

    @Test
    public void revolutionCountersCountOnAcrossTheirRollOver() {
        // The helper gets a recording observer and no connection; the test feeds it packets
        // directly.
        CSCM_Helper helper = new CSCM_Helper(recorder(CharacteristicHelper.Observer.class));
        // Counters sit just before rollover: crank at 0xFFFE with event time 0xFC00, wheel at the
        // 32-bit maximum.
        helper.processPacket(new CSCM_Packet(10000L).setCrankRevs(0xFFFE, 0xFC00).setWheelRevs(0xFFFFFFFFL, 0xFC00));
        // Differences wrap: crank (2 − 0xFFFE) mod 65536 = 4, time (0x0400 − 0xFC00) mod 65536 =
        // 0x0800 = 2048 ticks, wheel (3 − 0xFFFFFFFF) mod 2^32 = 4.
        helper.processPacket(new CSCM_Packet(12000L).setCrankRevs(2, 0x0400).setWheelRevs(3, 0x0400));

        // 4 revolutions in 2048 ticks of 1/1024 s.
        assertEquals(4, helper.getAccumCrankRevs());
        // 4 revolutions over 2 s is 2 rev/s, i.e. 120 rpm.
        assertEquals(120, helper.getInstantCrankRpm());
        // 2048 ticks of 1/1024 s are 2000 ms.
        assertEquals(2000, helper.getAccumCrankRevsPeriodMs());
        assertEquals(4, helper.getAccumWheelRevs());
    }
}
