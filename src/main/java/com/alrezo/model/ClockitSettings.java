package com.alrezo.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockitSettings implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Unit distanceUnit;		// Measurement unit for showing distance to user
	private Unit velocityUnit;		// Measurement unit for showing speed to user
	
	public ClockitSettings() { };

	/**
	 * Both unit objects are required when building from JSON. The no-argument constructor leaves
	 * them null.
	 */
	public ClockitSettings(JSONObject object) throws JSONException {
		distanceUnit = new Unit(object.getJSONObject("distanceUnit"));
		velocityUnit = new Unit(object.getJSONObject("velocityUnit"));
	}
	
	/*
	 * Converts the given distance to the user specific units
	 * @param distance Metres
	 * @return Converted distance
	 */
	public Double convertDistanceToUserSettings(Double distance) {
		// With no unit set, the value passes through in metres.
		return (distanceUnit != null ? distanceUnit.convertToUnit(distance) : distance);
	}
	
	/*
	 * Converts the given speed to the user specific units
	 * @param speed Kilometres per hour
	 * @return Converted speed
	 */
	public Double convertSpeedToUserSettings(Double speed) {
		// With no unit set, the value passes through in km/h.
		return (velocityUnit != null ? velocityUnit.convertToUnit(speed) : speed);
	}
	
	// Getters
	
	public String getDistanceDisplayCode() {
		// These defaults match the unconverted metres and km/h values.
		return (distanceUnit == null ? "M" : distanceUnit.getCode());
	}
	
	public String getVelocityDisplayCode() {
		return (velocityUnit == null ? "KPH" : velocityUnit.getCode());
	}
}
