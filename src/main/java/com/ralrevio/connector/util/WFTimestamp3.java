/*
 * Keeps per-sensor state between calls. Each updateTimestampMurraySpecialEdition call compares the
 * new tick count and reception time with the previous ones, then either extends the tick-based
 * time or rebases. The getters report the result of the latest call.
 */
package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * Turns a 16-bit rolling event timer of a sensor into wall-clock ms, like
 * WFTimestamp.updateTimestampMurraySpecialEdition, but with the packet's reception time passed in.
 * The first sample, and any sample after a gap the ticks cannot account for, takes the reception
 * time as the new base; other samples advance by the ticks elapsed.
 */
public class WFTimestamp3 {

	private static final Logger logger = new Logger(WFTimestamp3.class);

	private final int rolloverMs;
	private final int ticksPerSecond;
	private final String name;

	/**
	 * Makes the first call rebase regardless of the zero-initialised last values.
	 */
	private boolean first = true;
	/**
	 * Set only on the very first sample and kept across rebases, so the period getter spans every
	 * rebase.
	 */
	private long firstTimeMs;
	private long baseTimeMs;
	private long accumulatedTicks;
	private long dataTimeMs;
	private long lastUpdateTimeMs;
	private int lastTicks;

	public WFTimestamp3(int rolloverMs, int ticksPerSecond, String name) {
		this.rolloverMs = rolloverMs;
		this.ticksPerSecond = ticksPerSecond;
		this.name = name;
	}

	public void updateTimestampMurraySpecialEdition(int ticks, long nowMs) {
		final long timeDiffMs = nowMs - lastUpdateTimeMs;
		// The mask absorbs one 16-bit rollover: a last count of 65000 and a new count of 500 give
		// 1036 ticks.
		final int tickDiff = (ticks - lastTicks) & 0xFFFF;
		// Whole seconds the ticks cover, plus 3 s of slack for reception delays.
		final long tickCheckMs = 1000L * (long) ((tickDiff / (double) ticksPerSecond) + 3);

		// Ticks are trusted only when the gap fits within one rollover period and the ticks can
		// cover it. At 1024 ticks per second, 1036 ticks give (long)(1.01 + 3) = 4 s, so up to
		// 4000 ms since the last packet passes, and a longer gap rebases.
		if (!first && timeDiffMs <= rolloverMs && tickCheckMs >= timeDiffMs) {
			accumulatedTicks += tickDiff;
			// Scaled from the whole sum rather than per step, so no rounding error builds up. 1036
			// ticks at 1024 per second put the event 1011 ms after the base.
			dataTimeMs = baseTimeMs + accumulatedTicks * 1000L / ticksPerSecond;
		} else {
			if (!first) {
				logger.d(name, "rebase, timeDiffMs", timeDiffMs, "tickCheckMs", tickCheckMs);
			} else {
				firstTimeMs = nowMs;
			}
			first = false;
			// Rebasing drops the tick history. The reception time becomes the event time, and
			// later ticks count from it.
			accumulatedTicks = 0;
			baseTimeMs = nowMs;
			dataTimeMs = nowMs;
		}

		lastUpdateTimeMs = nowMs;
		lastTicks = ticks;
	}

	/** The time of the last event, in ms since the java reference. */
	public long getCurrentDeviceTimeMs() {
		return dataTimeMs;
	}

	/** The time from the first sample to the last event, in ms. */
	public long getCurrentDeviceTimePeriodMs() {
		return dataTimeMs - firstTimeMs;
	}

	public int getLastDeviceTimeTicks() {
		return lastTicks;
	}
}
