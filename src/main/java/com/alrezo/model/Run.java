/*
 * Groups an ordered list of Crossing objects under an externalId and converts the group to and
 * from org.json. A new Run gets a random UUID, while one read from JSON takes the stored id and
 * rebuilds each crossing in array order. getCrossings hands out the live list, so changes made
 * through it, add and clear all act on the same data that toJSONObject writes.
 */
package com.alrezo.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Run implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<Crossing> crossings = new ArrayList<Crossing>();
	private String externalId;

	public Run() {
		super();
		externalId = UUID.randomUUID().toString();
	}

	/**
	 * externalId is required and throws JSONException if absent; a missing crossings key leaves
	 * the list empty.
	 */
	public Run(JSONObject obj) throws JSONException {
		externalId = obj.getString("externalId");
		populateCrossings(obj);
	}

	private void populateCrossings(JSONObject obj) throws JSONException {
		if (obj.has("crossings")) {
			JSONArray arr = obj.getJSONArray("crossings");
			for (int i = 0; i < arr.length(); i++) {
				crossings.add(new Crossing(arr.getJSONObject(i)));
			}
		}
	}

	/**
	 * A JSONException is logged and swallowed, so the caller may get an object with only some keys
	 * set instead of an exception.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("externalId", externalId);
			JSONArray arrCrossings = new JSONArray();
			for (Crossing c : crossings) {
				arrCrossings.put(c.toJSONObject());
			}
			obj.put("crossings", arrCrossings);
		} catch (JSONException e) {
			Log.e("Run", "Exception");
		}
		return obj;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public List<Crossing> getCrossings() {
		return crossings;
	}

	public void setCrossings(List<Crossing> crossings) {
		this.crossings = crossings;
	}

	public void add(Crossing crossing) {
		crossings.add(crossing);
	}

	public void clear() {
		crossings.clear();
	}
}
