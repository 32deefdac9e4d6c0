/*
 * Holds one leg between two named timing points with its split time in milliseconds, and formats
 * that split as seconds with two decimals.
 */
package com.alrezo.service;

import java.io.Serializable;

public class PositionInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	
	private String firstPointName;
	
	private String secondPointName;
	
	private Long splitTime;
	
	public PositionInfo(String firstPointName, String secondPointName, Long splitTime) {
		this.firstPointName = firstPointName;
		this.secondPointName = secondPointName;
		this.splitTime = splitTime;
	}

	
	public String getFirstPointName() {
		return firstPointName;
	}
	
	public String getSecondPointName() {
		return secondPointName;
	}
	
	public Long getSplitTime() {
		return splitTime;
	}
	
	/**
	 * Examples: 5432 ms gives 5.43 and then "05.43"; 12000 ms gives "12.0" and then "12.00"; 65000
	 * ms gives "65.00", with no minutes; null or 0 gives "00.00".
	 */
	public String getDisplayTime() {
		String out;
		if (splitTime == null || splitTime == 0) {
			out = "00.00";
		} else {
			double seconds = splitTime / 1000d;
			seconds = (double)Math.round(seconds * 100) / 100;
			out = seconds + "";
			
			if (seconds < 10) {
				out = "0" + seconds;
			}

			String subpart = out.substring(out.indexOf(".")+1);
			if (subpart.length() < 2) {
				out += "0";
			}
		}
		return out;
	}
	 
	
	
}
