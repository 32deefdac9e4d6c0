/*
 * Converts users between JSON and objects. The full form adds names, email and the settings
 * exactly as they were received, while the minimal form carries only userId.
 */
package com.alrezo.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the app. Only userId is required in JSON, since users are often sent as
 * {"userId": id} alone. Missing settings give a ClockitSettings without units.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String firstName;
	private String lastName;
	private String email;
	private String settingsJson;
	private ClockitSettings settings = new ClockitSettings();

	public User() {

	}

	public User(JSONObject obj) throws JSONException {
		id = obj.getString("userId");
		firstName = obj.optString("firstName");
		lastName = obj.optString("lastName");
		email = obj.optString("email");
		// Null both when settings are missing and when they are not an object, which leaves the
		// default ClockitSettings.
		JSONObject settingsObj = obj.optJSONObject("settings");
		if (settingsObj != null) {
			try {
				settings = new ClockitSettings(settingsObj);
				// The raw text is kept so toJSONObject sends the settings back as received;
				// changes made to the parsed settings object are not written out.
				settingsJson = settingsObj.toString();
			} catch (JSONException e) {
				// Settings that fail to parse fall back to defaults, and settingsJson stays null,
				// so toJSONObject then leaves settings out.
				settings = new ClockitSettings();
			}
		}
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = toJSONObjectMinimal();
		obj.put("firstName", firstName);
		obj.put("lastName", lastName);
		obj.put("email", email);
		if (settingsJson != null) {
			obj.put("settings", new JSONObject(settingsJson));
		}
		return obj;
	}

	public JSONObject toJSONObjectMinimal() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("userId", id);
		return obj;
	}

	// Getters and setters

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFullName() {
		// trim removes the space when one name is empty, e.g. "" and "Smith" give "Smith".
		return (firstName + " " + lastName).trim();
	}

	public String getEmail() {
		return email;
	}

	public ClockitSettings getSettings() {
		return settings;
	}
}
