/*
 * Sends a PUT to the stored user's connection offer with the given id. The body is JSON built from
 * a ConnectionOperation set to OFFER_ACCEPT. The constructor fixes the URL, captures the headers,
 * then builds the body once. Volley later reads that body through getBody and labels it as JSON,
 * and the reply is parsed by the inherited JSON handling.
 */
package com.alrezo.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.model.ConnectionOperation;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingOfferAcceptRequest extends JsonObjectRequest {

	private Map<String, String> headers;
	/**
	 * Built once in the constructor, and reread each time getBody is called.
	 */
	private JSONObject entity;
	
	public PendingOfferAcceptRequest(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String offer_id) {
        super(Request.Method.PUT, getUrl(context, offer_id), null, listener, errorListener);
        headers = ClockitPreferences.getRequestHeaders(context);
        
        // Runs after super, so the body exists before Volley can ask for it.
        buildEntity();

    }
	
	private void buildEntity() {
		ConnectionOperation o = new ConnectionOperation();
		o.setOperation(ConnectionOperation.OperationType.OFFER_ACCEPT);

		// Starting from an empty object means that when toJSONObject throws, the failure is logged
		// and the body sent is {} rather than a null entity that getBody would dereference.
		entity = new JSONObject();
		try {
			entity = o.toJSONObject();
		} catch (JSONException e) {
			Log.e("buildEntity", "JSONException "+e.getMessage());
		}
	}
	
	@Override
	public byte[] getBody() {
		return (entity.toString()).getBytes();
	}
	
	@Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }
	
	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
		
    	return headers != null ? headers : super.getHeaders();
    }

	/**
	 * Static so that it can run inside the super call. offer_id is appended unencoded as the last
	 * path segment.
	 */
	private static String getUrl(Context context, String offer_id) {
		String user_id = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/users/" + user_id + "/connectionOffers/"+offer_id;
		
		return url;
	}

}
