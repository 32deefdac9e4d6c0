/*
 * A Connection parsed the same way, kept as its own type for requests, with no added fields or
 * behavior.
 */
package com.alrezo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionRequest extends Connection {
	
	private static final long serialVersionUID = 1L;

	public ConnectionRequest() {
		
	}
	
	public ConnectionRequest(JSONObject obj) throws JSONException {
		super(obj);
	}
}
