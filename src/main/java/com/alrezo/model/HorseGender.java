/*
 * Horse genders with display strings, plus two lookups that return null when nothing matches.
 */
package com.alrezo.model;

public enum HorseGender {
	
	COLT("Colt"),
	FILLY("Filly"),
	GELDING("Gelding");
	
	private String value;
	
	private HorseGender (String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Positions are 1-based: 1 is COLT, 2 FILLY, 3 GELDING, and any other value, including 0,
	 * gives null.
	 */
	public static HorseGender getByPosition(int position) {
		HorseGender gender = null;
		
		switch (position) {
		case 1:
			gender = COLT;
			break;
		case 2:
			gender = FILLY;
			break;
		case 3:
			gender = GELDING;
			break;
		}
		
		return gender;
	}
	
	/**
	 * An exact, case-sensitive match on the display string, so "colt" or null finds nothing.
	 */
	public static HorseGender getByValue(String value) {
		HorseGender gen = null;
		
		for (HorseGender g : values()) {
			if (g.getValue().equals(value)) {
				gen = g;
				break;
			}
		}
		
		return gen;
	}
}
