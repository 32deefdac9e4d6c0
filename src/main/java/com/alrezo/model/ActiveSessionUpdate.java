/*
 * Wraps one session update, either a Record or a Crossing, tagged by updateType. Both constructors
 * set the tag and only the matching payload field, leaving the other null. toJSONObject and
 * getTime switch on the tag to decide which field to read.
 */
package com.alrezo.model;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveSessionUpdate {

	public enum UpdateType {
		RECORD, CROSSING
	};
	
	public UpdateType updateType;
	public Record record;
	public Crossing crossing;
	
	public ActiveSessionUpdate(JSONObject obj) throws JSONException {
		
		// valueOf throws IllegalArgumentException for any type name other than RECORD or CROSSING.
		updateType = UpdateType.valueOf(obj.getString("updateType"));
		
		switch (updateType) {
			case RECORD:
				record = new Record(obj.getJSONObject("record"));
				break;
			case CROSSING:
				crossing = new Crossing(obj.getJSONObject("crossing"));
				break;
			default:
				break;
		}
	}
	
	public ActiveSessionUpdate (Object update) {
		
		// Any other argument, including null, falls through to the InvalidParameterException
		// below.
		if (update instanceof Record) {
			record = (Record)update;
			updateType = UpdateType.RECORD;
		} else if (update instanceof Crossing) {
			crossing = (Crossing)update;
			updateType = UpdateType.CROSSING;
		} else {
			throw new InvalidParameterException("Update must be the instance of either com.clockit.model.Record or com.clockit.model.Crossing.");
		}
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		
		obj.put("updateType", updateType);
		
		switch (updateType) {
			case RECORD:
				obj.put("record", record.toJSONObject());
				// The unused kind is written as an empty object so both keys are present in the
				// output.
				obj.put("crossing", new JSONObject());
				break;
			case CROSSING:
				obj.put("crossing", crossing.toJSONObject());
				obj.put("record", new JSONObject());
				break;
		}
		
		return obj;
	}
	
	/**
	 * Returns the time of whichever payload the tag selects, truncated to a whole number; for a
	 * crossing this is in milliseconds.
	 */
	public long getTime() {
		long time = -1;
		
		switch (updateType) {
			case RECORD:
				time = record.getTs().longValue();
				break;
			case CROSSING:
				time = crossing.crossingTime.longValue();
				break;
		}
		
		return time;
	}
}
