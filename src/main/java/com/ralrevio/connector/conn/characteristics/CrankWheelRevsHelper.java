/*
 * Turns crank and wheel revolution packets into cumulative counts, instantaneous RPM and
 * device-time timestamps, and notifies crank and wheel listeners. processPacket routes each packet
 * to the crank or wheel path, or both if it is both kinds. Each path keeps a CodedValueAccumulator
 * for the 16-bit revolution counter and a WFTimestamp3 for the 16-bit tick clock. The first packet
 * on a path only seeds these. Later packets with a new tick value yield deltas, pass a
 * plausibility check, then update state and post new data. One lock on the shared state guards all
 * fields, listener sets, getters and processing.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.CrankRevsPacket;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.WheelRevsPacket;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract only in name here: every CrankRevs and WheelRevs method is implemented below, so
 * subclasses supply whatever CharacteristicHelper still requires.
 */
public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements CrankRevs, WheelRevs {

	private static final Logger logger = new Logger(CrankWheelRevsHelper.class);

	/**
	 * Used as the single monitor for this helper. Crank and wheel fields stay null or zero until
	 * the first packet of that kind arrives.
	 */
	private static class CrankWheelRevsState {
		final Set<CrankRevs.Listener> crankListeners = new HashSet<CrankRevs.Listener>();
		final Set<WheelRevs.Listener> wheelListeners = new HashSet<WheelRevs.Listener>();

		CodedValueAccumulator crankRevsAccumulator;
		CrankRevs.Data crankRevsData;
		int instantCrankRpm;
		WFTimestamp3 crankTimestamp;

		CodedValueAccumulator wheelRevsAccumulator;
		WheelRevs.Data wheelRevsData;
		int instantWheelRpm;
		WFTimestamp3 wheelTimestamp;
	}

	private final CrankWheelRevsState state = new CrankWheelRevsState();

	/**
	 * Resolved once from the observer's name. It is consulted only to choose the crank RPM
	 * correction.
	 */
	private final ProductType productType;

	public CrankWheelRevsHelper(Observer observer) {
		super(observer);
		this.productType = ProductType.fromName(observer.getName());
	}

	@Override
	public void addListener(CrankRevs.Listener listener) {
		synchronized (state) {
			state.crankListeners.add(listener);
		}
	}

	@Override
	public void addListener(WheelRevs.Listener listener) {
		synchronized (state) {
			state.wheelListeners.add(listener);
		}
	}

	/**
	 * Returns 0 until the first crank packet has created the accumulator. The same null-means-none
	 * rule applies to the other accumulator and timestamp getters.
	 */
	public long getAccumCrankRevs() {
		synchronized (state) {
			return state.crankRevsAccumulator != null ? state.crankRevsAccumulator.getAccumulatedValue() : 0L;
		}
	}

	/**
	 * Returns the device-time span covered by the accumulated crank count, as tracked by the crank
	 * timestamp.
	 */
	public long getAccumCrankRevsPeriodMs() {
		synchronized (state) {
			return state.crankTimestamp != null ? state.crankTimestamp.getCurrentDeviceTimePeriodMs() : 0L;
		}
	}

	public long getAccumWheelRevs() {
		synchronized (state) {
			return state.wheelRevsAccumulator != null ? state.wheelRevsAccumulator.getAccumulatedValue() : 0L;
		}
	}

	public long getAccumWheelRevsPeriodMs() {
		synchronized (state) {
			return state.wheelTimestamp != null ? state.wheelTimestamp.getCurrentDeviceTimePeriodMs() : 0L;
		}
	}

	public int getCrankRevs() {
		synchronized (state) {
			return state.crankRevsAccumulator != null ? (int) state.crankRevsAccumulator.getLastValue() : 0;
		}
	}

	@Override
	public CrankRevs.Data getCrankRevsData() {
		synchronized (state) {
			return state.crankRevsData;
		}
	}

	public long getCrankRevsTimeMs() {
		synchronized (state) {
			return state.crankTimestamp != null ? state.crankTimestamp.getCurrentDeviceTimeMs() : 0L;
		}
	}

	public int getInstantCrankRpm() {
		synchronized (state) {
			return state.instantCrankRpm;
		}
	}

	public int getInstantWheelRPM() {
		synchronized (state) {
			return state.instantWheelRpm;
		}
	}

	public long getWheelRevs() {
		synchronized (state) {
			return state.wheelRevsAccumulator != null ? (int) state.wheelRevsAccumulator.getLastValue() : 0;
		}
	}

	@Override
	public WheelRevs.Data getWheelRevsData() {
		synchronized (state) {
			return state.wheelRevsData;
		}
	}

	public long getWheelRevsTimeMs() {
		synchronized (state) {
			return state.wheelTimestamp != null ? state.wheelTimestamp.getCurrentDeviceTimeMs() : 0L;
		}
	}

	/**
	 * Becomes true on the first crank packet that carries revs, even though that packet produces
	 * no RPM yet.
	 */
	public boolean hasCrankRevs() {
		synchronized (state) {
			return state.crankRevsAccumulator != null;
		}
	}

	public boolean hasWheelRevs() {
		synchronized (state) {
			return state.wheelRevsAccumulator != null;
		}
	}

	/**
	 * Both checks run independently, so a packet implementing both interfaces updates both paths.
	 */
	@Override
	public void processPacket(final Packet packet) {
		if (packet instanceof CrankRevsPacket) {
			processCrankRevsPacket((CrankRevsPacket) packet);
		}

		if (packet instanceof WheelRevsPacket) {
			processWheelRevsPacket((WheelRevsPacket) packet);
		}
	}

	@Override
	public void removeListener(CrankRevs.Listener listener) {
		synchronized (state) {
			state.crankListeners.remove(listener);
		}
	}

	@Override
	public void removeListener(WheelRevs.Listener listener) {
		synchronized (state) {
			state.wheelListeners.remove(listener);
		}
	}

	/**
	 * Called when new Crank Revolutions data is now available.
	 */
	private void notifyCrankRevsData(final CrankRevs.Data data) {
		logger.d("notifyCrankRevsData", data);

		final Set<CrankRevs.Listener> listeners;
		// The listener set is copied under the lock and iterated later on the callback handler.
		// Listeners therefore run outside the lock and may add or remove listeners without
		// disturbing this iteration. An empty set skips posting altogether.
		synchronized (state) {
			if (state.crankListeners.isEmpty()) return;
			listeners = new HashSet<CrankRevs.Listener>(state.crankListeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (CrankRevs.Listener listener : listeners) {
					listener.onCrankRevsData(data);
				}
			}
		});
	}

	/**
	 * Called when new Wheel Revolutions data is now available.
	 */
	private void notifyWheelRevsData(final WheelRevs.Data data) {
		logger.d("notifyWheelRevsData", data);

		final Set<WheelRevs.Listener> listeners;
		synchronized (state) {
			if (state.wheelListeners.isEmpty()) return;
			listeners = new HashSet<WheelRevs.Listener>(state.wheelListeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (WheelRevs.Listener listener : listeners) {
					listener.onWheelRevsData(data);
				}
			}
		});
	}

	/**
	 * Updates the crank revolution state from a crank revs packet and notifies listeners.
	 */
	private void processCrankRevsPacket(CrankRevsPacket packet) {
		Packet receivedPacket = (Packet) packet;
		synchronized (state) {
			// Do processing of packet.
			long now = receivedPacket.getReceptionTimeMsSinceRef();

			// Packets without crank data are ignored entirely, and no state changes.
			if (packet.hasCrankRevs()) {
				final int revs = packet.getCrankRevs();
				final int ticks = packet.getCrankRevsTicks();

				// The first crank sample only seeds the counter and the clock, because a rate
				// needs two samples. The data posted carries zero speed, zero accumulated revs and
				// a zero period.
				if (state.crankTimestamp == null) {
					state.crankRevsAccumulator = new CodedValueAccumulator(revs, now, 0xFFFF);
					state.crankTimestamp = new WFTimestamp3(packet.getCrankRevsTickRolloverMs(), packet
							.getCrankRevsTicksPerSecond(), "crankRevs");
					state.crankTimestamp.updateTimestampMurraySpecialEdition(ticks, now);

					state.crankRevsData = new CrankRevs.Data(TimeInstant.fromMillisecondsSinceRef(state.crankTimestamp
							.getCurrentDeviceTimeMs()), 
							revs, AngularSpeed.ZERO, 0, TimePeriod.ZERO);

					registerCapability(Capability.CapabilityType.CrankRevs);

					notifyCrankRevsData(state.crankRevsData);
					
				} else {
					// A repeated tick value means the device has no new event, so the packet is
					// dropped. This also keeps deltaTicks from being zero in the division below.
					if (state.crankTimestamp.getLastDeviceTimeTicks() != ticks) {
						// The mask makes the difference wrap like the 16-bit counter. For example,
						// last 65534 and now 2 gives (2 - 65534) & 0xFFFF = 4 revs.
						int deltaRevs = (revs - (int) state.crankRevsAccumulator.getLastValue()) & 0xFFFF;
						int deltaTicks = (packet.getCrankRevsTicks() - state.crankTimestamp.getLastDeviceTimeTicks()) & 0xFFFF;
						// Revs per second is deltaRevs divided by elapsed seconds, which is
						// deltaTicks / ticksPerSecond.
						float crankRevsPerSec = ((float) deltaRevs) / ((float) deltaTicks / packet.getCrankRevsTicksPerSecond());
						// Written as a negated less-than so that NaN and infinity are rejected
						// too. The return happens before registerValue and the timestamp update,
						// so the next delta is measured from the last accepted sample. Anything at
						// or above 10 revs/s (600 RPM) is discarded.
						if (!(crankRevsPerSec < 10.0f)) {
							logger.e("processPacket_CPMM_Packet invalid crankRevsPerSec", crankRevsPerSec);
							return;
						}

						// The accumulator and timestamp advance only after the sample passes the
						// check, in this order, so the next packet's deltas use these values.
						state.crankRevsAccumulator.registerValue(revs);
						state.crankTimestamp.updateTimestampMurraySpecialEdition(ticks, now);

						// Integer RPM is 60 * deltaRevs * ticksPerSecond / deltaTicks, truncated.
						// With 1024 ticks per second, 1 rev over 1024 ticks gives 60.
						state.instantCrankRpm = (int) (60L * deltaRevs * packet.getCrankRevsTicksPerSecond() / deltaTicks);
						
						// A linear correction is applied for this product type only. Raw 60
						// becomes 60 * 0.8652 + 5.2617 = 57.17, and adding 0.5 then truncating
						// gives 57.
						if ( productType.equals(ProductType.KINETIC_IN_RIDE) ) {
							// y = 0.8652x + 5.2617   [x=RawRPM, y=CorrectedRPM]
							float instantCrankRpm = state.instantCrankRpm * 0.8652f + 5.2617f; // corrected
							state.instantCrankRpm = (int) (instantCrankRpm + 0.5) ;
						}

						AngularSpeed angularSpeed = AngularSpeed.fromRevolutionsPerMinute(state.instantCrankRpm);
						// The accumulated count spans counter wraps, unlike revs, which is the raw
						// 16-bit value placed in the data.
						long accumulatedValue = state.crankRevsAccumulator.getAccumulatedValue();
						TimePeriod accumulatedTimePeriod = TimePeriod.fromMilliseconds(state.crankTimestamp.getCurrentDeviceTimePeriodMs());
						
						state.crankRevsData = new CrankRevs.Data(TimeInstant.fromMillisecondsSinceRef(state.crankTimestamp
								.getCurrentDeviceTimeMs()), revs, 
								angularSpeed, accumulatedValue, accumulatedTimePeriod);

						// Registered on every accepted sample, not only on the first.
						registerCapability(Capability.CapabilityType.CrankRevs);

						notifyCrankRevsData(state.crankRevsData);
					}
				}
			}
		}
	}

	/**
	 * Updates the wheel revolution state from a wheel revs packet and notifies listeners.
	 */
	private void processWheelRevsPacket(WheelRevsPacket packet) {
		Packet receivedPacket = (Packet) packet;
		synchronized (state) {
			// Do processing of packet.
			long now = receivedPacket.getReceptionTimeMsSinceRef();

			if (packet.hasWheelRevs()) {
				final long revs = packet.getWheelRevs();
				final int ticks = packet.getWheelRevsTicks();

				// The wheel path mirrors the crank path, except that revs is a long, no product
				// correction is applied and the rate limit is higher.
				if (state.wheelTimestamp == null) {
					state.wheelRevsAccumulator = new CodedValueAccumulator(revs, now, 0xFFFF);
					state.wheelTimestamp = new WFTimestamp3(packet.getWheelRevsTickRolloverMs(), packet
							.getWheelRevsTicksPerSecond(), "wheelRevs");
					state.wheelTimestamp.updateTimestampMurraySpecialEdition(ticks, now);
					
					state.wheelRevsData = new WheelRevs.Data(TimeInstant.fromMillisecondsSinceRef(state.wheelTimestamp
							.getCurrentDeviceTimeMs()), revs, 
							AngularSpeed.ZERO, 0, TimePeriod.ZERO);

					registerCapability(Capability.CapabilityType.WheelRevs);

					notifyWheelRevsData(state.wheelRevsData);

				} else {
					if (state.wheelTimestamp.getLastDeviceTimeTicks() != ticks) {
						// The same 16-bit wrap applies. Last 65535 and now 3 gives 4 revs.
						long deltaRevs = (revs - state.wheelRevsAccumulator.getLastValue()) & 0xFFFF;
						int deltaTicks = (packet.getWheelRevsTicks() - state.wheelTimestamp.getLastDeviceTimeTicks()) & 0xFFFF;
						float wheelRevsPerSec = ((float) deltaRevs) / ((float) deltaTicks / packet.getWheelRevsTicksPerSecond());
						// Samples at or above 50 wheel revs per second (3000 RPM), or NaN, are
						// discarded before any state changes.
						if (!(wheelRevsPerSec < 50.0F)) {
							logger.e("processPacket_CPMM_Packet invalid wheelRevsPerSec", wheelRevsPerSec);
							return;
						}

						state.wheelRevsAccumulator.registerValue(revs);
						state.wheelTimestamp.updateTimestampMurraySpecialEdition(ticks, now);

						// With 1024 ticks per second, 2 revs over 512 ticks gives 60 * 2 * 1024 /
						// 512 = 240 RPM.
						state.instantWheelRpm = (int) (60L * deltaRevs * packet.getWheelRevsTicksPerSecond() / deltaTicks);

						AngularSpeed angularSpeed = AngularSpeed.fromRevolutionsPerMinute(state.instantWheelRpm);
						long accumulatedValue = state.wheelRevsAccumulator.getAccumulatedValue();
						TimePeriod accumulatedTimePeriod = TimePeriod.fromMilliseconds(state.wheelTimestamp.getCurrentDeviceTimePeriodMs());
						
						state.wheelRevsData = new WheelRevs.Data(TimeInstant.fromMillisecondsSinceRef(state.wheelTimestamp
								.getCurrentDeviceTimeMs()), revs, 
								angularSpeed, accumulatedValue, accumulatedTimePeriod);

						registerCapability(Capability.CapabilityType.WheelRevs);

						notifyWheelRevsData(state.wheelRevsData);
					}
				}
			}
		}
	}

	/**
	 * Clears both listener sets. The cached data, accumulators and timestamps are left intact.
	 */
	@Override
	protected void clearListeners() {
		synchronized (state) {
			state.crankListeners.clear();
			state.wheelListeners.clear();
		}
	}
}
