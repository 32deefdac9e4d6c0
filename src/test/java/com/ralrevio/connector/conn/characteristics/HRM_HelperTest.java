/*
 * Feeds HRM_Packet values straight into an HRM_Helper whose observer records each announced
 * capability and offers none back. It then checks the Heartrate data delivered to a listener and
 * the data the helper keeps. The accumulated beat count grows by rate times the time elapsed
 * between accepted packets. The reported period is the gap since the previous accepted packet.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.packets.HRM_Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Heart rate packets become Heartrate data: beat count and period from the packets' times.
 */
@RunWith(RobolectricTestRunner.class)
public class HRM_HelperTest {

    private final List<Capability.CapabilityType> detected = new ArrayList<>();

    /**
     * Records each announced capability type in detected and returns no current capability.
     */
    private final CharacteristicHelper.Observer observer = new CharacteristicHelper.Observer() {
        @Override
        public String getName() {
            return "strap";
        }

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
            detected.add(capabilityType);
        }

        @Override
        public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
            return null;
        }
    };

    @Test
    public void beatsAccumulateOverTheTimeBetweenPackets() {
        HRM_Helper helper = new HRM_Helper(observer);
        final List<Heartrate.Data> received = new ArrayList<>();
        helper.addListener(new Heartrate.Listener() {
            @Override
            public void onHeartrateData(Heartrate.Data data) {
                received.add(data);
            }
        });

        helper.processPacket(new HRM_Packet(60, 10000L));
        helper.processPacket(new HRM_Packet(250, 11000L)); // out of range, dropped
        helper.processPacket(new HRM_Packet(120, 12000L));
        // The test runs the main looper before counting received, so listener calls posted there
        // have been delivered.
        shadowOf(Looper.getMainLooper()).idle();

        // Only two deliveries, because the 250 bpm packet produced none.
        assertEquals(2, received.size());
        Heartrate.Data last = received.get(1);
        assertEquals(120, last.getHeartrate());
        // 2000 ms at 120 bpm is 4 beats, counted from the first packet.
        assertEquals(4.0f, last.getAccumBeatCount(), 0.001f);
        // The period runs from 10000 to 12000 ms; the dropped packet at 11000 does not shorten it.
        assertEquals("2.000 s", last.getAccumBeatCountPeriod().toString());
        assertEquals(12000L, last.getTime().asMillisecondsSinceRef());

        // The capability is announced once, and the helper is the capability.
        assertEquals(1, detected.size());
        assertSame(helper, helper.getCapability(Capability.CapabilityType.Heartrate));
    }

    @Test
    public void theBeatPeriodRunsFromTheLatestPacket() {
        HRM_Helper helper = new HRM_Helper(observer);
        helper.processPacket(new HRM_Packet(60, 10000L));
        helper.processPacket(new HRM_Packet(60, 11000L));
        helper.processPacket(new HRM_Packet(60, 11500L));

        // 11500 − 11000 = 500 ms, not the 1500 ms since the first packet.
        assertEquals("0.500 s", helper.getHeartrateData().getAccumBeatCountPeriod().toString());
    }
}
