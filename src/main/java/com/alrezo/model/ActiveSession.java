/*
 * Holds a session linking a horse, a rider and a track, with a start time and an id. It can be
 * built from JSON, where the start is multiplied by 1000 on the way in and a zero start is
 * rejected. It can also be built locally, in which case a random UUID becomes the id. toJSONObject
 * divides the start by 1000 again and writes the rider as only its id.
 */
package com.alrezo.model;

import com.alrezo.model.track.Track;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveSession implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String activeSessionId;
	private Horse horse;
	private User rider;
	private Track track;
	/**
	 * Held in milliseconds, since getFormattedStartDate feeds it to Date; the JSON value is 1000
	 * times smaller, so 1500 there becomes 1500000 here.
	 */
	private BigDecimal sessionStart;
	
	public ActiveSession(JSONObject obj) throws JSONException {
		activeSessionId = obj.getString("activeSessionId");
		horse = new Horse(obj.getJSONObject("horse"));
		rider = new User(obj.getJSONObject("rider"));
		track = new Track(obj.getJSONObject("track"));
		
		// A zero start throws JSONException, so a session parsed from JSON never has a zero start;
		// getLong itself throws when the key is missing.
		if (obj.getLong("sessionStart") != 0) {
			sessionStart = new BigDecimal(obj.getLong("sessionStart")).movePointRight(3);
		} else {
			throw new JSONException("Invalid session start value: 0.");
		}
	}
	
	/**
	 * The caller supplies the start already in milliseconds, and the rider is a bare User carrying
	 * only the given id.
	 */
	public ActiveSession(Horse horse, String userId, Track track, BigDecimal sessionStart) {
		this.horse = horse;
		rider = new User();
		rider.setId(userId);
		this.track = track;
		this.sessionStart = sessionStart;
		this.activeSessionId = UUID.randomUUID().toString();
	}
	
	public String getFormattedStartDate(SimpleDateFormat sdf) {
		double start = sessionStart.doubleValue();
		// The cast drops any fraction of a millisecond before the Date is built.
		long startLong = (long)start;
		Date startDate = new Date(startLong);
		return sdf.format(startDate);
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("activeSessionId", activeSessionId);
		obj.put("horse", horse.toJSONObject());
		// Only userId is written for the rider, and the same id is handed to the track's own
		// serializer.
		obj.put("rider", new JSONObject().put("userId", rider.getId()));
		obj.put("track", track.toJSONObject(rider.getId()));
		obj.put("sessionStart", sessionStart.movePointLeft(3));
		return obj;
	}

	public String getActiveSessionId() {
		return activeSessionId;
	}

	public void setActiveSessionId(String activeSessionId) {
		this.activeSessionId = activeSessionId;
	}

	public Horse getHorse() {
		return horse;
	}

	public void setHorse(Horse horse) {
		this.horse = horse;
	}

	public User getRider() {
		return rider;
	}

	public void setRider(User rider) {
		this.rider = rider;
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	public BigDecimal getSessionStart() {
		return sessionStart;
	}

	public void setSessionStart(BigDecimal sessionStart) {
		this.sessionStart = sessionStart;
	}
}
