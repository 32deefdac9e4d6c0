/*
 * Serializes the chosen answer as the name of its enum constant.
 */
package com.alrezo.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a pending connection offer or request, sent as {"operation": type}.
 */
public class ConnectionOperation {

	public enum OperationType { OFFER_ACCEPT, OFFER_DECLINE, REQUEST_APPROVE, REQUEST_REJECT }

	private OperationType operation;

	public void setOperation(OperationType operation) {
		this.operation = operation;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		// The value is the constant's name, e.g. {"operation": "REQUEST_APPROVE"}; setOperation
		// must be called first, or toString throws a NullPointerException.
		obj.put("operation", operation.toString());
		return obj;
	}
}
