package com.ralrevio.connector.util.threading;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Poller {

	/**
	 * Handler() binds to the Looper of the constructing thread, so that thread needs one, and
	 * onPoll runs there.
	 */
	private final Handler handler = new Handler();

	private final AtomicBoolean polling = new AtomicBoolean(false);

	private final AtomicLong pollCount = new AtomicLong(0L);

	private final AtomicInteger pollDelayMs;

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// If onPoll calls stop(), schedulePoll still reposts. The next run sees polling false
			// and ends the chain.
			if (polling.get()) {
				// The count is incremented before onPoll, so it reads 1 during the first poll.
				pollCount.incrementAndGet();
				onPoll();
				schedulePoll();
			}
		}
	};

	/**
	 * Called within task run to perform the poll.
	 */
	protected abstract void onPoll();

	public Poller(int pollPeriodMs) {
		pollDelayMs = new AtomicInteger(pollPeriodMs);
	}

	public void start() {
		start(false);
	}

	public void start(boolean pollNow) {
		polling.set(true);
		pollCount.set(0L);
		if (pollNow) {
			handler.post(pollTask);
		} else {
			schedulePoll();
		}
	}

	private void schedulePoll() {
		// Removing first keeps at most one task pending, so repeated starts don't stack timers.
		handler.removeCallbacks(pollTask);
		handler.postDelayed(pollTask, pollDelayMs.get());
	}

	public void stop() {
		polling.set(false);
		handler.removeCallbacks(pollTask);
	}

	/**
	 * Resets the poll count. Note that if this is called within the
	 * {@link #onPoll()} callback, then the poll count will increment to 1 !!
	 */
	public void resetPollCount() {
		pollCount.set(0L);
	}

	public long getPollCount() {
		return pollCount.get();
	}

	/**
	 * 
	 * @return the number ms spent polling
	 */
	public long getPollCountMs() {
		// The delay counts from the end of each onPoll, so real time exceeds this figure. For
		// example, 5 polls at 1000 ms give 5000.
		return pollCount.get() * pollDelayMs.get();
	}

	public void restart() {
		restart(false);
	}

	public void setPollTimeMs(int pollPeriodMs) {
		// restart() zeroes the count and always starts polling, even if the poller was stopped.
		pollDelayMs.set(pollPeriodMs);
		restart();
	}

	public void restart(boolean pollNow) {
		stop();
		start(pollNow);
	}

	public boolean isPolling() {
		return polling.get();
	}
}
