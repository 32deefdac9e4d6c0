/*
 * Converts a horse to and from JSON: parsing requires only externalId, and serializing writes the
 * gender by its value string.
 */
package com.alrezo.model;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A horse of a user. A horse made on the device gets its externalId here, so the server can
 * store it under that id.
 */
public class Horse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String externalId;
	private String name;
	private HorseGender gender;
	private String rfid;

	public Horse() {
		// Every horse built here gets a new random id, while a horse read from JSON keeps the id
		// it was sent with.
		externalId = UUID.randomUUID().toString();
	}

	public Horse(JSONObject obj) throws JSONException {
		// Required: a missing externalId throws JSONException, while a missing name or rfid
		// becomes "".
		externalId = obj.getString("externalId");
		name = obj.optString("name");
		gender = HorseGender.getByValue(obj.optString("gender"));
		rfid = obj.optString("rfid");
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("externalId", externalId);
		obj.put("name", name);
		// org.json's put drops the key for a null value, so a horse without a gender, name or rfid
		// is sent without those keys.
		obj.put("gender", gender != null ? gender.getValue() : null);
		obj.put("rfid", rfid);
		return obj;
	}

	// Getters and setters

	public String getExternalId() {
		return externalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public HorseGender getGender() {
		return gender;
	}

	public void setGender(HorseGender gender) {
		this.gender = gender;
	}

	public String getRfid() {
		return rfid;
	}

	public void setRfid(String rfid) {
		this.rfid = rfid;
	}
}
