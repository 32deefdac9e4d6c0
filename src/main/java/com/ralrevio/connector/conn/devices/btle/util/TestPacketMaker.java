/*
 * Turns debug broadcasts into sensor packets stamped with the current time. A receiver registers
 * for the three actions through populateFilter and passes each received intent to
 * createPacketFromIntent. The action picks the packet kind and the extras fill in its values, with
 * any absent value read as zero, so a bare heart rate intent gives a 0 bpm packet rather than no
 * packet.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.connector.packets.CSCM_Packet;
import com.ralrevio.connector.packets.CPMMS_Packet;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

/**
 * Debugging: builds computed packets from broadcast intents, so a connected device can be fed test
 * data. Each intent also names the device in the extra "btAddress".
 */
public class TestPacketMaker {

    /** Extra "heartrate" (int, bpm). */
    public static final String ACTION_HRM_PACKET = "BTLE_TEST_HRM_PACKET";

    /** Extras "wheelRevs" (long) + "wheelRevsTicks" and/or "crankRevs" + "crankRevsTicks" (int, 1/1024 s). */
    public static final String ACTION_CSCM_PACKET = "BTLE_TEST_CSCM_PACKET";

    /** Extra "power" (int, watts). */
    public static final String ACTION_CPMM_PACKET = "BTLE_TEST_CPMM_PACKET";

    public static void populateFilter(IntentFilter filter) {
        filter.addAction(ACTION_HRM_PACKET);
        filter.addAction(ACTION_CSCM_PACKET);
        filter.addAction(ACTION_CPMM_PACKET);
    }

    /**
     * @return the packet the intent describes, or null when it is not a test packet intent
     */
    public static Packet createPacketFromIntent(Intent intent) {
        final String action = intent.getAction();
        final long now = System.currentTimeMillis();

        if (ACTION_HRM_PACKET.equals(action)) {
            return new HRM_Packet(intent.getIntExtra("heartrate", 0), now);
        } else if (ACTION_CSCM_PACKET.equals(action)) {
            CSCM_Packet packet = new CSCM_Packet(now);
            // Wheel and crank data are set only when their count extra is present, so an intent
            // with only crankRevs yields a packet without wheel data. A count sent without its
            // ticks extra is paired with 0 ticks.
            if (intent.hasExtra("wheelRevs")) {
                packet.setWheelRevs(intent.getLongExtra("wheelRevs", 0L), intent.getIntExtra("wheelRevsTicks", 0));
            }
            if (intent.hasExtra("crankRevs")) {
                packet.setCrankRevs(intent.getIntExtra("crankRevs", 0), intent.getIntExtra("crankRevsTicks", 0));
            }
            return packet;
        } else if (ACTION_CPMM_PACKET.equals(action)) {
            return new CPMMS_Packet(now, intent.getIntExtra("power", 0));
        }
        // Any other action, a null one included, ends here; equals on the constant never throws on
        // null.
        return null;
    }
}
