/*
 * An immutable accelerometer sample that serializes to a flat JSON object.
 */
package com.alrezo.service;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One accelerometer reading. timestamp is the sensor event's time in nanoseconds since boot.
 */
public class AccelerometerData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final float x;
	private final float y;
	private final float z;
	private final long timestamp;

	public AccelerometerData(float x, float y, float z, long timestamp) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.timestamp = timestamp;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		// The floats are widened to double, so 0.1f is written as 0.10000000149011612.
		obj.put("x", x);
		obj.put("y", y);
		obj.put("z", z);
		obj.put("timestamp", timestamp);
		return obj;
	}
}
