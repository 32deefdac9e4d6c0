/*
 * Subscribes the active user to an active session on one of their horses with a bodiless JSON
 * POST. The URL nests the user id from preferences, the horse id and the session id. The stored
 * headers plus a JSON content type are sent, and a literal "null" reply is delivered as an empty
 * object.
 */
package com.alrezo.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class ActiveSessionSubscribeRequest extends JsonObjectRequest {
	private Map<String, String> headers;

	public ActiveSessionSubscribeRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String[] values) {
		// values[0] is the horse id and values[1] the active session id, giving
		// HOST_ADDRESS/users/u1/horses/h1/activeSessions/s1/subscribe for user u1, horse h1 and
		// session s1.
		super(Method.POST, ActiveSessionSubscribeRequest.getCustomUrl(context, values[0], values[1]), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
		this.headers.put("Content-Type", "application/json");
		// The context tag lets the queue cancel this request together with others started from the
		// same context.
		setTag(context);
	}
	
	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (headers != null) ? headers : super.getHeaders();
    }
	
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		String json = new String(response.data);
	    if (json != null && !json.equals("null")) {
			return super.parseNetworkResponse(response);
	    } else {
	        return Response.success(new JSONObject(), getCacheEntry());
	    }
	}	
	
	private static String getCustomUrl(Context context, String horseId, String activeSessionId) {
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/horses/" + horseId +
				"/activeSessions/"+ activeSessionId +
				"/subscribe";
		return url;
	}
}
