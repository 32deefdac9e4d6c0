/*
 * Turns heart-rate measurement packets into Heartrate.Data, keeps the latest result and pushes it
 * to listeners. updateHeartrate rejects readings outside 1..229 bpm and builds each sample under
 * the state lock. It accumulates an estimated beat count from the time between samples and the
 * current rate. The first valid sample also registers the Heartrate capability, and listeners get
 * a copy of each result through mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashSet;

/**
 * Understands the Heart Rate Measurement Characteristic.
 */
public class HRM_Helper extends CharacteristicHelper implements Heartrate {

    private final static Logger logger = new Logger(HRM_Helper.class);

    private final HeartrateState state = new HeartrateState();

    private static class HeartrateState {

        /**
         * Null until the first valid packet, which is how updateHeartrate tells the first sample
         * from later ones.
         */
        Heartrate.Data lastData = null;

        long lastBeatTimeMs;

        /**
         * A HashSet, so duplicate listeners are ignored.
         */
        final Collection<Listener> listeners = new HashSet<Listener>();

        public HeartrateState() {
        }

    }

    @Override
    public void addListener(Listener listener) {
        synchronized (state) {
            state.listeners.add(listener);
        }
    }

    @Override
    public Heartrate.Data getHeartrateData() {
        synchronized (state) {
            // Null before any valid heart-rate packet.
            return state.lastData;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.HRM_Packet)) {
            updateHeartrate((HRM_Packet) packet);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (state) {
            state.listeners.remove(listener);
        }
    }

    public HRM_Helper(CharacteristicHelper.Observer observer) {
        super(observer);
    }

    private void notifyHeartrateData(final Heartrate.Data data) {
        logger.d("notifyHeartrateData", data);

        final HashSet<Listener> listenersCopy;
        synchronized (state) {
            // With no listeners nothing is posted.
            if (state.listeners.isEmpty()) return;
            // Callbacks run on the handler from this copy without the state lock, so listeners can
            // be added or removed during delivery.
            listenersCopy = new HashSet<Listener>(state.listeners);
        }

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : listenersCopy) {
                    listener.onHeartrateData(data);
                }
            }
        });
    }

    private void updateHeartrate(HRM_Packet packet) {
        synchronized (state) {
            final int heartrate = packet.getHeartrate();

            // Zero, negative and values of 230 or more are dropped without changing state or
            // notifying listeners.
            if ((heartrate <= 0) || (heartrate >= 230)) {
                logger.w("updateCalculatedValues invalid heartrate", heartrate);
                return;
            }

            final TimeInstant time = TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef());

            if (state.lastData == null) {
                state.lastBeatTimeMs = packet.getReceptionTimeMsSinceRef();
                // The first sample starts with a beat count of 0 and a zero period, and only this
                // branch registers the capability.
                state.lastData = new Heartrate.Data(time, packet.getHeartrate(), 0.0f, TimePeriod.fromMilliseconds(0L));
                registerCapability(Capability.CapabilityType.Heartrate);
            } else {
                long timeDiffMs = packet.getReceptionTimeMsSinceRef() - state.lastData.getTime().asMillisecondsSinceRef();
                // Beats are estimated from elapsed time divided by the beat interval: 1000 ms
                // since the last sample at 120 bpm gives 1000 / (60000 / 120) = 2.0 beats added to
                // the running count.
                float beatDiff = timeDiffMs / (60000.0f / heartrate);
                float beatCount = state.lastData.getAccumBeatCount() + beatDiff;

                // lastBeatTimeMs is advanced on every valid packet, so this period runs from the
                // previous one.
                final TimePeriod timeSinceLastBeat = TimePeriod.betweenMilliseconds(packet.getReceptionTimeMsSinceRef(), state.lastBeatTimeMs);
                state.lastBeatTimeMs = packet.getReceptionTimeMsSinceRef();

                state.lastData = new Heartrate.Data(time, packet.getHeartrate(), beatCount, timeSinceLastBeat);
            }

            // Still inside the lock; notifyHeartrateData takes the same monitor again, which Java
            // allows because monitors are reentrant.
            notifyHeartrateData(state.lastData);
        }
    }

    @Override
    protected void clearListeners() {
        synchronized (state) {
            state.listeners.clear();
        }
    }

}
