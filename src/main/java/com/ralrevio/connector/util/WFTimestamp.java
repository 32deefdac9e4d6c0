package com.ralrevio.connector.util;

import static com.ralrevio.connector.util.WFUtility.UCHAR;
import static com.ralrevio.connector.util.WFUtility.USHORT;

import com.ralrevio.common.log.Logger;

/**
 * A sensor timestamp class to generate data times. 
 * Contains functions to convert incoming sensor time data to a long timestamp, taking into account the rollover of the sensor timer. 
 */
public class WFTimestamp {
	
	private static final Logger logger = new Logger(WFTimestamp.class);

	private long dataTime;                                 
	private long baseTime;                                 
	private final int rolloverTime;                               
	private int lastSensorTime;
	private final double unitFactor;
	private boolean rolloverOverflow;
	private int  accumulatedTicks;
	private long lastUpdateTime;
	private long firstTime;
	
	public WFTimestamp(int rolloverTime, double unitFactor) {
	    this.dataTime = 0;
	    this.baseTime = 0;
	    this.lastUpdateTime = 0;
	    this.rolloverTime = rolloverTime;
	    this.unitFactor = unitFactor;
	    this.rolloverOverflow = true;
	    
	    this.lastSensorTime = 0;
	    this.accumulatedTicks = 0;
	}

	public long getDataTime() {
		return dataTime;
	}

	/**
	 * When the timestamp rollover has occurred. 
	 * @return 
	 */
	public boolean hasRolloverOverflow() {
		return rolloverOverflow;
	}
		
	public long timeSinceFirst() {
		return getDataTime() - firstTime;
	}

	/**   
	 * Updates the data time from a 16bit rolling sensor time.
	 */
	public boolean updateTimestamp(final int sensorTime) {

		long now = System.currentTimeMillis();
		
		// Set to base time to 0 at start up
		if (now - dataTime < rolloverTime) {
			// The 16-bit difference absorbs one counter wrap: last 0xFFF0, new 0x0010 adds 0x20
			// (32) ticks.
			accumulatedTicks+= USHORT(USHORT(sensorTime) - USHORT(lastSensorTime)) & 0xFFFF; 
			// Ticks / unitFactor is seconds; with unitFactor 1024, 2048 ticks put dataTime 2000 ms
			// after baseTime.
			dataTime = (int)((accumulatedTicks / unitFactor) * 1000.0) + baseTime;     // in ms, roundup fix
			rolloverOverflow = false;
		}
		else {
			baseTime = now;
			dataTime = now;
			accumulatedTicks = 0;
			lastSensorTime = 0;
			rolloverOverflow = true;
		}

		// A repeated raw time marks a duplicate reading; after a reset lastSensorTime is 0, so any
		// nonzero time counts as new.
		boolean isNotDuplicated = sensorTime != lastSensorTime;		
		lastSensorTime = sensorTime;
		return isNotDuplicated; 
	}
	
	/**
	 * Like updateTimestamp(int), but it also resets when the wall-clock gap since the last call is
	 * over the sensor gap plus 3 s. With unitFactor 1024 and 1024 ticks, that allows up to 4000
	 * ms.
	 */
	public boolean updateTimestampMurraySpecialEdition(final int sensorTime) {
		long now = System.currentTimeMillis();

		final long  timeDiff = now - lastUpdateTime;//ms
		int usSensorTimeDiff = USHORT(sensorTime - lastSensorTime);
		final long  usSensorTimeCheck = (long)((usSensorTimeDiff / unitFactor) + 3);//s, 3 seconds since we are doing // update and roll over.
	
		final boolean useSensorTimeToCompute = timeDiff <= rolloverTime && 1000* usSensorTimeCheck >=  timeDiff;
		boolean shouldRollover = !useSensorTimeToCompute;
		if (shouldRollover) {
			logger.d("------  shouldRollover  ------" + "   timeDiff= " + timeDiff + " usSensorTimeCheck= " + usSensorTimeCheck);
			accumulatedTicks = 0;
			baseTime = now;
			dataTime = baseTime;
			lastSensorTime = 0;
			rolloverOverflow = true;
			// firstTime takes the first base only, so timeSinceFirst counts from the first sample.
			if(firstTime == 0) {
				firstTime = baseTime;
			}
		}
		else {
		      accumulatedTicks+= usSensorTimeDiff; 
		      dataTime = (long)((accumulatedTicks / unitFactor) * 1000.0 + baseTime);     // in ms, roundup fix
		      rolloverOverflow = false;
		}
		    
		// duplicated condition
		boolean isNotDuplicated = sensorTime != lastSensorTime;
		
		lastUpdateTime = now;
		lastSensorTime = sensorTime;
		return isNotDuplicated;
	}
	
	/**
	 * 8bit timer with an integer part and a fractional part of a second.
	 * 
	 * @param compactTimeInt
	 * @param compactTimerUnit
	 * @return
	 */
	public boolean updateTimestamp(byte compactTimeInt, byte compactTimerUnit) {             
	    int oldTimer = lastSensorTime;
	    int deltaTimer;
	    short fraction = UCHAR(compactTimerUnit);
	    int clock = UCHAR(compactTimeInt) * (int)(unitFactor) + fraction;

	    // take care of wrap logic
	    if (USHORT(clock) >= USHORT(oldTimer)) {
	        deltaTimer = USHORT(clock) - USHORT(oldTimer);
	    }
	    else {
	        //using 199 to compensate rollover delay
	        deltaTimer = 255 * (int)(unitFactor) + 199 - ((USHORT(oldTimer))) + (USHORT(clock)) + 1;   //  roundup fix
	    }
	     
	    // Set to base time to 0 at start up
	    long now = System.currentTimeMillis();
	    // Same reset rule as updateTimestamp(int): the first call, or a gap of rolloverTime ms or
	    // more, rebases on the wall clock.
	    if (now - dataTime < rolloverTime) {
	        accumulatedTicks += (USHORT(deltaTimer));
	        dataTime = (int)((accumulatedTicks / unitFactor) * 1000) + baseTime;     // in ms, roundup fix
	        rolloverOverflow = false;
	    }
	    else {
	        baseTime = now;
	        dataTime = now;
	        accumulatedTicks = 0;
	        lastSensorTime = 0;
	        rolloverOverflow = true;
	    }

	    // A reset has already zeroed lastSensorTime, so any nonzero clock counts as new.
	    boolean isNotDuplicated = clock != lastSensorTime;		
	    lastSensorTime = clock;

	    return isNotDuplicated;
	}
}
