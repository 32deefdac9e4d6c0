/*
 * Reads each packet in two steps: the parent handles the revolution data, then this class stores
 * the instantaneous power, feeds the 16-bit torque field into a CodedValueAccumulator, and builds
 * power, balance and contribution data. All state lives in one PowerState object, and its monitor
 * guards every read and write. Listener sets are copied under that lock and called later on
 * mCallbackHandler, outside it. Capabilities are also registered outside the lock, after their
 * data is stored.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.CPMM_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.HashSet;
import java.util.Set;

/**
 * Understands the Cycling Power Measurement characteristic: the crank and wheel revolutions it
 * carries (CrankWheelRevsHelper), the instantaneous power and the accumulated torque. Each
 * capability is registered with the first packet that carries its field; the pedal power balance
 * is a contribution (left/right) when the packet says the percentage is the left pedal's.
 */
public class CPMM_Helper extends CrankWheelRevsHelper
        implements BikePower, BikeTorque, BikePedalPowerBalance, BikePedalPowerContribution {

    /**
     * Fields here are only touched while holding this object's monitor; the three Data fields keep
     * the last value of each kind.
     */
    private static class PowerState {
        int instantaneousPowerWatts;
        CodedValueAccumulator torqueAccumulator;
        final Set<BikePower.Listener> powerListeners = new HashSet<BikePower.Listener>();
        final Set<BikePedalPowerBalance.Listener> balanceListeners = new HashSet<BikePedalPowerBalance.Listener>();
        final Set<BikePedalPowerContribution.Listener> contributionListeners = new HashSet<BikePedalPowerContribution.Listener>();
        BikePower.Data powerData;
        BikePedalPowerBalance.Data balanceData;
        BikePedalPowerContribution.Data contributionData;
    }

    private final PowerState state = new PowerState();

    public CPMM_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        // The parent sees the packet first, whatever its type.
        super.processPacket(packet);

        if (packet instanceof CPMM_Packet) {
            final CPMM_Packet p = (CPMM_Packet) packet;
            synchronized (state) {
                state.instantaneousPowerWatts = p.getInstantaneousPowerWatts();
                // The torque field is a 16-bit rolling sum.
                if (p.hasAccumulatedTorque()) {
                    // The first torque value only seeds the accumulator, with the reception time
                    // and 0xFFFF as the field's top value; later packets pass their raw value to
                    // registerValue.
                    if (state.torqueAccumulator == null) {
                        state.torqueAccumulator = new CodedValueAccumulator(p.getAccumulatedTorque_1_32Nm(),
                                packet.getReceptionTimeMsSinceRef(), 0xFFFF);
                    } else {
                        state.torqueAccumulator.registerValue(p.getAccumulatedTorque_1_32Nm());
                    }
                }
            }
            // Tested again outside the lock, so registerCapability is never called while holding
            // state.
            if (p.hasAccumulatedTorque()) {
                registerCapability(Capability.CapabilityType.BikeTorque);
            }
            updatePower(p);
        }
    }

    private void updatePower(CPMM_Packet p) {
        final TimeInstant time = TimeInstant.fromMillisecondsSinceRef(p.getReceptionTimeMsSinceRef());
        final Power power = Power.fromWatts(p.getInstantaneousPowerWatts());
        final BikePower.Data powerData = new BikePower.Data(time, power);
        // Stays null for a packet without a balance field, so neither the balance data nor its
        // capability is touched.
        BikePedalPowerBalance.Data balanceData = null;
        BikePedalPowerContribution.Data contributionData = null;
        final Set<BikePower.Listener> powerListeners;
        final Set<BikePedalPowerBalance.Listener> balanceListeners;
        final Set<BikePedalPowerContribution.Listener> contributionListeners;
        synchronized (state) {
            state.powerData = powerData;
            // A stored balance or contribution is only replaced, never cleared, so the getters
            // keep the last known value when later packets lack the field.
            if (p.hasPedalPowerBalance()) {
                balanceData = new BikePedalPowerBalance.Data(time, power, p.getPedalPowerBalancePercent());
                state.balanceData = balanceData;
                // The same percent feeds both: every packet with a balance gives balance data, and
                // only a packet that marks the percentage as the left pedal's also gives
                // contribution data.
                if (p.isPowerBalanceKnownLeft()) {
                    contributionData = new BikePedalPowerContribution.Data(time, power, p.getPedalPowerBalancePercent());
                    state.contributionData = contributionData;
                }
            }
            powerListeners = new HashSet<BikePower.Listener>(state.powerListeners);
            balanceListeners = new HashSet<BikePedalPowerBalance.Listener>(state.balanceListeners);
            contributionListeners = new HashSet<BikePedalPowerContribution.Listener>(state.contributionListeners);
        }

        // BikePower is registered on every packet; balance and contribution are registered only on
        // packets that produced them.
        registerCapability(Capability.CapabilityType.BikePower);
        if (balanceData != null) {
            registerCapability(Capability.CapabilityType.BikePedalPowerBalance);
        }
        if (contributionData != null) {
            registerCapability(Capability.CapabilityType.BikePedalPowerContribution);
        }

        // Final copies are needed because balanceData and contributionData are reassigned above,
        // and the Runnable can only capture effectively final locals.
        final BikePedalPowerBalance.Data balance = balanceData;
        final BikePedalPowerContribution.Data contribution = contributionData;
        // Posted on every packet, even when no listener is registered.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikePower.Listener listener : powerListeners) {
                    listener.onBikePowerData(powerData);
                }
                for (BikePedalPowerBalance.Listener listener : balanceListeners) {
                    // Balance and contribution listeners are skipped for packets that did not
                    // carry the field, so they only ever see new values.
                    if (balance != null) {
                        listener.onBikePedalPowerBalanceData(balance);
                    }
                }
                for (BikePedalPowerContribution.Listener listener : contributionListeners) {
                    if (contribution != null) {
                        listener.onBikePedalPowerContributionData(contribution);
                    }
                }
            }
        });
    }

    @Override
    public void addListener(BikePower.Listener listener) {
        synchronized (state) {
            state.powerListeners.add(listener);
        }
    }

    @Override
    public void removeListener(BikePower.Listener listener) {
        synchronized (state) {
            state.powerListeners.remove(listener);
        }
    }

    @Override
    public void addListener(BikePedalPowerBalance.Listener listener) {
        synchronized (state) {
            state.balanceListeners.add(listener);
        }
    }

    @Override
    public void removeListener(BikePedalPowerBalance.Listener listener) {
        synchronized (state) {
            state.balanceListeners.remove(listener);
        }
    }

    @Override
    public void addListener(BikePedalPowerContribution.Listener listener) {
        synchronized (state) {
            state.contributionListeners.add(listener);
        }
    }

    @Override
    public void removeListener(BikePedalPowerContribution.Listener listener) {
        synchronized (state) {
            state.contributionListeners.remove(listener);
        }
    }

    @Override
    public BikePower.Data getBikePowerData() {
        synchronized (state) {
            return state.powerData;
        }
    }

    @Override
    public BikePedalPowerBalance.Data getBikePedalPowerBalanceData() {
        synchronized (state) {
            return state.balanceData;
        }
    }

    @Override
    public BikePedalPowerContribution.Data getBikePedalPowerContributionData() {
        synchronized (state) {
            return state.contributionData;
        }
    }

    @Override
    protected void clearListeners() {
        // The parent's clearListeners runs first, then the three sets here are emptied; the stored
        // data and the torque total stay.
        super.clearListeners();
        synchronized (state) {
            state.powerListeners.clear();
            state.balanceListeners.clear();
            state.contributionListeners.clear();
        }
    }

    /**
     * Returns the value of the latest CPMM_Packet, or 0 before any has arrived.
     */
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
            // Before any packet with torque the accumulator is null, and this returns 0.
            return state.torqueAccumulator != null ? state.torqueAccumulator.getAccumulatedValue() : 0L;
        }
    }
}
