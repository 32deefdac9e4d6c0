package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * A capability that provides crank revolution information.
 */
public interface CrankRevs {
	
	/**
	 * Listener notified when new CrankRevs data is available.
	 */
	public interface Listener {

		/**
		 * Called when new data is received.
		 * @param data
		 */
		public void onCrankRevsData(Data data);

	}
	
	/**
	 * This interface does not extend Capability, though its Data does extend Capability.Data.
	 */
	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	
	/**
	 * @return Data most recently received from the sensor or null.
	 */
	public Data getCrankRevsData();
	
	/**
	 * A data class that represents crank revolution information.
	 *
	 */
    public static class Data extends Capability.Data {
    	
    	/**
    	 * crankRevs is an int while accumCrankRevs is a long; WheelRevs.Data uses long for both,
    	 * so shared code narrowing to int can lose wheel counts.
    	 */
    	private final int crankRevs; // In revs
    	private final AngularSpeed crankSpeed; // In revs/s
    	private final long accumCrankRevs; // In revs
    	private final TimePeriod accumCrankRevsPeriod; // In s
    	
        /**
         * All values are stored as passed, with no null or range checks on speed or period.
         */
        public Data(TimeInstant time, 
        		int crankRevs, 
        		AngularSpeed crankSpeed, 
        		long accumCrankRevs, 
        		TimePeriod accumCrankRevsPeriod) {
        	super(time);
            this.crankRevs = crankRevs;
            this.crankSpeed = crankSpeed;
        	this.accumCrankRevs = accumCrankRevs;
        	this.accumCrankRevsPeriod = accumCrankRevsPeriod;
        }
        
    	/**
    	 * @return The accumulated number of crank revolutions
    	 */
    	public long getAccumCrankRevs() {
    		return accumCrankRevs;
    	}
    	
    	/**
    	 * @return The period of getAccumCrankRevs
    	 */
    	public TimePeriod getAccumCrankRevsPeriod() {
    		return accumCrankRevsPeriod;
    	}
    	
    	/**
    	 * @return The instantaneous number of crank revolutions
    	 */
    	public int getCrankRevs() {
    		return crankRevs;
    	}
    	
    	/**
    	 * @return The instantaneous speed
    	 */
    	public AngularSpeed getCrankSpeed() {
    		return crankSpeed;
    	}

		/**
		 * Labels use an m prefix that matches no field name, and the time is not printed.
		 */
		@Override
		public String toString() {
			return "Data [mCrankRevs=" + crankRevs + ", mCrankSpeed="
					+ crankSpeed + ", mAccumCrankRevs="
					+ accumCrankRevs + ", mAccumCrankRevsPeriod="
					+ accumCrankRevsPeriod + "]";
		}
    	
    }
}
