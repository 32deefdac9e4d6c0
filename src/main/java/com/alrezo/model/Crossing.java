/*
 * Records when a timing point was crossed, with crossingTime held in milliseconds. The JSON value
 * is multiplied by 1000 on parse and divided by 1000 on output, so 1.5 becomes 1500 and is written
 * back as 1.500.
 */
package com.alrezo.model;

import com.alrezo.model.track.TrackTimingPoint;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Crossing implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public BigDecimal crossingTime;
	public TrackTimingPoint timingPoint;
	public String externalId;
	
	/**
	 * The caller passes milliseconds, and a fresh random UUID becomes externalId, whereas the JSON
	 * constructor keeps the id it receives.
	 */
	public Crossing(BigDecimal crossingTime, TrackTimingPoint timingPoint) {
		this.crossingTime = crossingTime;
		this.timingPoint = timingPoint;
		this.externalId = UUID.randomUUID().toString();
	}
	
	public Crossing(JSONObject obj) throws JSONException {
		timingPoint = new TrackTimingPoint(obj.getJSONObject("timingPoint"));
		crossingTime = new BigDecimal(obj.getDouble("crossingTime")).movePointRight(3);
		externalId = obj.getString("externalId");
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("crossingTime", crossingTime.movePointLeft(3));
		obj.put("timingPoint", timingPoint.toJSONObject());
		obj.put("externalId", externalId);
		return obj;
	}
}
