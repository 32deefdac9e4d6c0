package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.packets.CPMM_Packet;
import com.ralrevio.connector.packets.Packet;

/**
 * Understands the Cycling Power Measurement characteristic: the crank and wheel revolutions it
 * carries (CrankWheelRevsHelper), the instantaneous power and the accumulated torque.
 */
public class CPMM_Helper extends CrankWheelRevsHelper {

    private static class PowerState {
        int instantaneousPowerWatts;
        CodedValueAccumulator torqueAccumulator;
    }

    private final PowerState state = new PowerState();

    public CPMM_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        super.processPacket(packet);

        if (packet instanceof CPMM_Packet) {
            final CPMM_Packet p = (CPMM_Packet) packet;
            synchronized (state) {
                state.instantaneousPowerWatts = p.getInstantaneousPowerWatts();
                // The torque field is a 16-bit rolling sum.
                if (p.hasAccumulatedTorque()) {
                    if (state.torqueAccumulator == null) {
                        state.torqueAccumulator = new CodedValueAccumulator(p.getAccumulatedTorque_1_32Nm(),
                                packet.getReceptionTimeMsSinceRef(), 0xFFFF);
                    } else {
                        state.torqueAccumulator.registerValue(p.getAccumulatedTorque_1_32Nm());
                    }
                }
            }
        }
    }

    public int getInstantaneousPowerWatts() {
        synchronized (state) {
            return state.instantaneousPowerWatts;
        }
    }

    /**
     * Torque accumulated since the first packet, in 1/32 Nm.
     */
    public long getAccumTorque_1_32Nm() {
        synchronized (state) {
            return state.torqueAccumulator != null ? state.torqueAccumulator.getAccumulatedValue() : 0L;
        }
    }
}
