package com.ralrevio.connector;

import static com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic.Type.*;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.testing.BtleSensorStandIn;
import com.ralrevio.connector.testing.UpdateServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

/**
 * The firmware check against the update server, and the upgrade: the image downloaded from the
 * server and written to the sensor, over its firmware control point or through its Nordic DFU
 * bootloader.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends SensorBench {

    private static final UUID FIRMWARE = UUID.fromString("a026ee01-0a7d-4ab3-97fa-f1500f9feb8b");
    private static final UUID FCP = uuid(FIRMWARE_CONTROL_POINT);
    private static final UUID DFU_CONTROL = uuid(NORDIC_DFU_CONTROL_POINT);
    private static final UUID DFU_PACKET = uuid(NORDIC_DFU_PACKET);
    /** The device info answer's parameters: product 1,2, vendor 3, hardware 4, model 5,6, capabilities 7,8, platform 3. */
    private static final String PRODUCT = "020103040405060708";

    /**
     * The sensor offers power measurement to connect as a power sensor, a readable revision
     * string, and the firmware service with its control point and debug characteristic.
     */
    private final BtleSensorStandIn sensor = new BtleSensorStandIn("00:11:22:33:44:07", "KICKR")
            .add(service(0x1818), uuid(CYC_POWER_METER_MEASUREMENT), NOTIFY)
            .add(service(0x180A), uuid(DEVICE_FIRMWARE_REV), READ, '1', '.', '0', '.', 'a')
            .add(FIRMWARE, FCP, WRITE | NOTIFY).add(FIRMWARE, uuid(FIRMWARE_DEBUG), NOTIFY);

    /** The image bytes the sensor received (through its bootloader: size and CRC first). */
    private final ByteArrayOutputStream flashed = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        // Assigns a fresh server to the inherited server field before each test, so releases added
        // in one test never appear in another.
        server = new UpdateServerStandIn();
    }

    /** Connects; the check runs once the firmware revision has been read. */
    private FirmwareUpgrade connectAndCheck() throws InterruptedException {
        connect(sensor, SensorType.BIKE_POWER, 0x1818);
        // Gives five simulated seconds for discovery and the revision read. The check's server
        // round trip is then awaited in real time.
        idle(5);
        await(() -> events.toString().contains("onFirmwareUpdateRequired[SensorConnection"));
        // The event names the current and offered versions, so this pins both at once.
        assertTrue(events.toString(), events.toString().contains(", 1.0, 1.1]"));
        return capability(CapabilityType.FirmwareUpgrade);
    }

    private void upgradeToRecommended(FirmwareUpgrade upgrade) throws InterruptedException {
        events.clear();
        // SUCCESS here means the upgrade started. Download and flash progress are reported through
        // the listener.
        assertEquals(SUCCESS, upgrade.upgradeFirmware(recorder(FirmwareUpgrade.Listener.class), "job"));
        await(() -> events.contains("onFirmwareDownloadProgressChanged[job, 100, true]"));
        // Allows up to forty simulated seconds of flashing, stopping as soon as no upgrade is in
        // progress.
        for (int i = 0; i < 40 && upgrade.isFirmwareUpgradeInProgress(); i++) {
            idle(1);
        }
        assertEquals(events.toString(), SUCCESS, upgrade.getLastFirmwareResult());
        assertTrue(events.toString(), events.contains("onFirmwareFlashProgressChanged[job, 100, true]"));
    }

    @Test
    public void withoutDeviceInfoTheCheckGoesByNameAndTheImageGoesOverTheControlPoint() throws Exception {
        // A package with a plain image for side B at 0x10000.
        byte[] pack = Arrays.copyOf(new byte[] { 'B', 0, 0, 0, 1, 0, 30, 0, 0, 0 }, 40);
        // The 30 bytes after the 10-byte header are 10 to 39, so the flashed bytes can be compared
        // one for one.
        for (int i = 10; i < 40; i++) {
            pack[i] = (byte) i;
        }
        // Without device info the check goes by the advertised name, so the release is filed under
        // it.
        server.addRelease("KICKR", "1.1", true, false, "wffirmware", pack);
        sensor.onWrite((s, ch, v) -> {
            if (v[0] == 0x20) {
                s.send(FCP, 0x01, 0x20, 0x02); // no device info
            } else if (v[0] == 0x03 || v[0] == 0x07 || v[0] == 0x0A) {
                s.send(FCP, 0x01, v[0], 0x01, 0x01, 0x00); // encryption supported, command version 0
            } else if (v[0] == 0x05) {
                // Keeps everything after the first two bytes of each data packet and echoes the
                // packet's second byte in the reply.
                flashed.write(v, 2, v.length - 2);
                s.send(FCP, 0x02, v[1]);
            }
        });
        FirmwareUpgrade upgrade = connectAndCheck();

        FirmwareDebug debug = capability(CapabilityType.FirmwareDebug);
        // Records each debug payload as text, so the notification below shows up as "debug [4,
        // 2]".
        debug.addListener(data -> events.add("debug " + Arrays.toString(data)));
        upgrade.enableDebug();
        sensor.send(uuid(FIRMWARE_DEBUG), 4, 2);
        idle(0.1);
        assertTrue(events.toString(), events.contains("debug [4, 2]"));

        // A stored image that can't be read fails once, and is downloaded again on the next try.
        FirmwareVersion recommended = ((FCP_HelperManager) upgrade).getFirmwareChecker().getRecommendedFirmwareVersion();
        // Writes two bytes over the stored download so parsing fails with FIRMWARE_PARSE_ERROR.
        // The next upgrade then downloads the image again instead of reusing the bad file.
        Files.write(recommended.getDownloadFile(RuntimeEnvironment.getApplication(), FirmwareFileType.WFFIRMWARE).toPath(), new byte[] { 'B', 0 });
        assertEquals(FIRMWARE_PARSE_ERROR, upgrade.upgradeFirmware(recorder(FirmwareUpgrade.Listener.class), "job"));
        upgradeToRecommended(upgrade);
        // Debug enabled; the transfer announced for base address 0x10000, plain.
        assertTrue(sensor.getWrites().contains("e002 0a"));
        assertTrue(sensor.getWrites().stream().anyMatch(w -> w.startsWith("e002 03 00 00 01 00 00")));
        // Only the payload after the package header reaches the sensor.
        assertArrayEquals(Arrays.copyOfRange(pack, 10, 40), flashed.toByteArray());
    }

    @Test
    public void aPlatform3SensorIsFlashedThroughItsBootloader() throws Exception {
        byte[] image = new byte[50];
        for (int i = 0; i < image.length; i++) {
            // Each image byte is i × 7, truncated to a byte, so every position is distinct enough
            // to catch reordering.
            image[i] = (byte) (i * 7);
        }
        byte[] file = Arrays.copyOf(image, 52);
        file[50] = 0x34;
        file[51] = 0x12; // the image's CRC
        // The product key is built from the device info parameters. An older release is listed
        // too, but 1.1 is the one the check must recommend.
        server.addRelease(PRODUCT, "1.0", false, false, "bin", new byte[] { 1, 2, 3 });
        server.addRelease(PRODUCT, "1.1", true, false, "bin", file);

        sensor.onWrite((s, ch, v) -> {
            if (ch.equals(FCP) && v[0] == 0x20) {
                // Answers the device info request with the parameters PRODUCT encodes, ending in
                // platform 3.
                s.send(FCP, 0x01, 0x20, 0x01, 1, 2, 3, 4, 5, 6, 7, 8, 3);
            } else if (ch.equals(FCP) && v[0] == (byte) 0x80) {
                // Its bootloader's service is there from the next restart on.
                s.add(service(0x1530), DFU_CONTROL, WRITE | NOTIFY).add(service(0x1530), DFU_PACKET, WRITE_NO_RESPONSE);
                s.send(FCP, 0x01, 0x80, 0x01);
            } else if (ch.equals(FCP) && v[0] == 0x08) {
                // Dropping the connection stands in for the restart. The bootloader service added
                // earlier is found when the sensor reconnects.
                s.drop(); // restarts
            } else if (ch.equals(DFU_PACKET)) {
                flashed.write(v, 0, v.length);
                // The size (4 bytes), the CRC (2 bytes) and the 50-byte image add up to 56. Once
                // all of it has arrived, the bootloader reports the transfer as finished.
                if (flashed.size() == 4 + 2 + 50) {
                    s.send(DFU_CONTROL, 0x10, 0x03, 0x01);
                }
            } else if (ch.equals(DFU_CONTROL) && v[0] != 0x03 && v[0] != 0x05) {
                // Every other bootloader command apart from those two is answered with a reply
                // carrying its own opcode.
                s.send(DFU_CONTROL, 0x10, v[0], 0x01);
            }
        });
        FirmwareUpgrade upgrade = connectAndCheck();
        assertEquals("1.1", upgrade.getRecommendedFirmwareRevision());

        upgradeToRecommended(upgrade);
        byte[] received = flashed.toByteArray();
        // The size 50 comes first as four little-endian bytes, then the CRC taken from the file's
        // last two bytes, then the image without them.
        assertArrayEquals(new byte[] { 50, 0, 0, 0, 0x34, 0x12 }, Arrays.copyOf(received, 6));
        assertArrayEquals(image, Arrays.copyOfRange(received, 6, received.length));
    }

    @Test
    public void cancellingWhileThePlatform3SensorRestartsTurnsBluetoothBackOn() throws Exception {
        // The image content does not matter here, since the restart is cancelled before any bytes
        // are flashed.
        server.addRelease(PRODUCT, "1.1", true, false, "bin", new byte[] { 1, 2, 3 });
        sensor.onWrite((s, ch, v) -> {
            if (v[0] == 0x20) {
                s.send(FCP, 0x01, 0x20, 0x01, 1, 2, 3, 4, 5, 6, 7, 8, 3);
            } else if (v[0] == (byte) 0x80) {
                s.send(FCP, 0x01, 0x80, 0x01);
            } else if (v[0] == 0x08) {
                s.drop();
            }
        });
        FirmwareUpgrade upgrade = connectAndCheck();
        assertEquals(SUCCESS, upgrade.upgradeFirmware(recorder(FirmwareUpgrade.Listener.class), "job"));
        await(() -> events.contains("onFirmwareDownloadProgressChanged[job, 100, true]"));
        idle(3.5); // restarting: the sensor is told to reboot at 1 s, Bluetooth goes off at 3 s

        upgrade.cancelFirmwareUpgrade();
        // Cancelling during the restart must leave the adapter enabled again.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
