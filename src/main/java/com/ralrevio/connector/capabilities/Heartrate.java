package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * A capability that provides heartrate information.
 */
public interface Heartrate extends Capability {

	/**
	 * Listener notified when new Heartrate data is available.
	 */
	public interface Listener {

		/**
		 * Called when new data is received.
		 * @param data
		 */
		public void onHeartrateData(Data data);

	}
	
	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	
	/**
	 * @return Data most recently received from the sensor or null.
	 */
	public Data getHeartrateData();
	
	/**
	 * A data class that represents heartrate information.
	 *
	 */
	public static class Data extends Capability.Data {
		
		/**
		 * The rate is a whole number while the accumulated beat count is a float, so the count can
		 * carry fractional beats.
		 */
		private final int heartrate; // In BPM
		private final float accumBeatCount; // In beats
		private final TimePeriod accumBeatCountPeriod; // In s
		
		/**
		 * All values are stored as passed, with no null or range checks.
		 */
		public Data(TimeInstant time, 
				int heartrate, 
				float accumBeatCount, 
				TimePeriod accumBeatCountPeriod) {
			super(time);
			this.heartrate = heartrate;
			this.accumBeatCount = accumBeatCount;
			this.accumBeatCountPeriod = accumBeatCountPeriod;
		}

		/**
		 * @return The accumulated beat count of the sensor
		 */
		public float getAccumBeatCount() {
			return this.accumBeatCount;
		}
		
		/**
		 * @return The accumulated beat count period
		 */
		public TimePeriod getAccumBeatCountPeriod() {
			return this.accumBeatCountPeriod;
		}
		
		/**
		 * @return The heartrate of the sensor
		 */
		public int getHeartrate() {
			return heartrate;
		}

		/**
		 * Prefixed "Heartrate.Data", unlike the plain "Data" prefix of the other capability types,
		 * and the time is not printed.
		 */
		@Override
		public String toString() {
			return "Heartrate.Data [mHeartrate=" + heartrate + ", mAccumBeatCount=" +
					accumBeatCount + ", mAccumBeatCountPeriod=" + accumBeatCountPeriod + "]";
		}
	}

}
