/*
 * Links a trainer and a jockey under an external id, with a type naming which of the two is the
 * other party for the current user. The JSON constructor reads only the id and the two users, so
 * type stays null until it is set, as Connections does. getUser reads the type to pick the jockey
 * or the trainer.
 */
package com.alrezo.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public enum ConnectionType { JOCKEY, TRAINER }
	
	protected String externalId;
	protected User trainer;
	protected User jockey;
	
	/**
	 * Public and also settable through setType; getUser switches on it, which throws
	 * NullPointerException while it is null.
	 */
	public ConnectionType type;
	
	public Connection(JSONObject obj) throws JSONException {
		externalId = obj.getString("externalId");
		trainer = new User(obj.getJSONObject("trainer"));
		jockey = new User(obj.getJSONObject("jockey"));
	}
	
	public Connection() {
		
	}
	
	// Getters and setters
	
	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public User getTrainer() {
		return trainer;
	}

	public void setTrainer(User trainer) {
		this.trainer = trainer;
	}

	public User getJockey() {
		return jockey;
	}

	public void setJockey(User jockey) {
		this.jockey = jockey;
	}
	
	public ConnectionType getType() {
		return type;
	}

	public void setType(ConnectionType type) {
		this.type = type;
	}
	
	public User getUser() {
		
		User user = null;
		
		switch (type) {
			case JOCKEY:
				user = jockey;
				break;
			case TRAINER:
				user = trainer;
				break;
		}
		
		return user;
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		
		obj.put("externalId", getExternalId());
		// Both users are written in their minimal JSON form, and type is not serialized.
		obj.put("jockey", getJockey().toJSONObjectMinimal());
		obj.put("trainer", getTrainer().toJSONObjectMinimal());
		
		return obj;
	}
}
