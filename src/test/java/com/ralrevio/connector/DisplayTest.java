package com.ralrevio.connector;

import static com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic.Type.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayFrame;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.testing.BtleSensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The display: its configuration loaded over the data-transfer control point, element values
 * updated on its pages, its state (page, buttons) reported.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest extends SensorBench {

    private static final UUID DCP = uuid(DISPLAY_CONTROL_POINT);
    private static final UUID DTCP = uuid(DATA_TRANSFER_CONTROL_POINT);

    /**
     * Both control points live in the same service, which is the one connect looks for, and each
     * supports write and notify.
     */
    private final BtleSensorStandIn display = new BtleSensorStandIn("00:11:22:33:44:06", "RFLKT 9")
            .add(service(0xEE02), DCP, WRITE | NOTIFY).add(service(0xEE02), DTCP, WRITE | NOTIFY);

    /**
     * One page with a fixed title element and a speed element whose value the test later changes.
     */
    private final DisplayConfiguration config = new DisplayConfiguration(new DisplayPage(
            new DisplayElementString("title", new DisplayFrame(0, 0, 128, 16), "Speed", true),
            new DisplayElementString("speed", new DisplayFrame(0, 16, 128, 32), "0", false)));

    /** The data packets' payloads, in order. */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** What the display answers an init transfer request with. */
    private int initResponse = 1;

    private Rflkt connectDisplay() {
        // Any write to the display control point is answered with the version list. On the
        // data-transfer control point, the first byte of the write picks the reply.
        display.onWrite((d, ch, v) -> {
            if (ch.equals(DCP)) {
                d.send(DCP, 0x09, v[0], 1, 1, 3); // one configuration version: 3
            } else if (v[0] == 0x0A) {
                d.send(DTCP, 0x01, 0x0A, 0x04); // holds another configuration
            } else if (v[0] == 0x03) {
                d.send(DTCP, 0x01, 0x03, initResponse);
            } else if (v[0] == 0x05) {
                // Keeps 18 payload bytes from offset 2 of each data packet and echoes the packet's
                // second byte in the reply. This requires every data packet to be 20 bytes long.
                received.write(v, 2, 18);
                d.send(DTCP, 0x02, v[1]);
            } else if (v[0] == 0x07) {
                d.send(DTCP, 0x01, 0x07, 0x01);
            }
        });
        connect(display, SensorType.DISPLAY, 0xEE02);
        // The capability exists only once connect has finished, so it is fetched afterwards.
        Rflkt rflkt = capability(CapabilityType.Rflkt);
        // The recorder writes each listener call into events as text, such as onLoadComplete[].
        rflkt.addListener(recorder(Rflkt.Listener.class));
        return rflkt;
    }

    @Test
    public void configurationIsLoadedThenAValueIsUpdatedOnItsPage() {
        Rflkt rflkt = connectDisplay();
        // SUCCESS here only means the load started. Completion is reported later through
        // onLoadComplete, once the stream has run.
        assertEquals(Rflkt.LoadConfigResult.SUCCESS, rflkt.loadConfig(config));
        idle(1);

        assertTrue(events.toString(), events.contains("onLoadComplete[]"));
        // Version 3 matches the one the display control point reported, so the expected bytes are
        // for the same format.
        byte[] configBytes = config.binaryRepresentationForVersion(3);
        byte[] stream = received.toByteArray();
        assertArrayEquals(BTLEDataStream.computeHash(configBytes), Arrays.copyOf(stream, 32));
        assertArrayEquals(configBytes, Arrays.copyOfRange(stream, 32, 32 + configBytes.length));
        int crc = BTLEDataStream.computeCRC16(configBytes);
        String end = String.format("e005 07 %02x %02x ", crc & 0xFF, crc >> 8);
        assertTrue(display.getWrites().stream().anyMatch(w -> w.startsWith(end)));

        // Updates are batched between beginUpdates and endUpdates, and sent after half a simulated
        // second.
        rflkt.beginUpdates();
        assertTrue(rflkt.setValue("speed", "27.5"));
        rflkt.endUpdates();
        idle(0.5);
        // Page 0, one item: element 1, VALUE, 4 bytes of text.
        assertEquals("e005 0b 00 01 01 02 04 32 37 2e 35", display.getWrites().get(display.getWrites().size() - 1));

        // The display reports page 1 shown and its top left button pressed (bit cleared).
        display.send(DCP, 0x01, 0x10, 0x00, 1, 0x0E, 0x00);
        // A notification sent by the display itself needs simulated time before the capability's
        // state reflects it.
        idle(0.1);
        assertEquals(1, rflkt.getPageIndex());
        assertTrue(events.contains("onButtonStateChanged[TOP_LEFT, true]"));
    }

    @Test
    public void aRefusedTransferFailsTheLoad() {
        // A different answer to the init request makes the display refuse the transfer.
        initResponse = 0x03;
        Rflkt rflkt = connectDisplay();
        rflkt.loadConfig(config);
        idle(0.5);

        assertTrue(events.toString(), events.contains("onLoadFailed[DEVICE_ERROR]"));
        assertEquals(Rflkt.LoadConfigResult.DEVICE_ERROR, rflkt.getLastLoadConfigResult());
        // The refusal stops the load before any data packet is sent.
        assertEquals(0, received.size());
    }
}
