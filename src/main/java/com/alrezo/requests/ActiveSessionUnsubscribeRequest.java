/*
 * Removes one subscription from a horse's active session through a JSON DELETE to a URL built from
 * the user id in preferences and three caller ids. It sends the stored headers with a JSON content
 * type and maps a literal "null" reply to an empty object. Unlike the subscribe request it sets no
 * tag, so cancelling by context does not reach it.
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

public class ActiveSessionUnsubscribeRequest extends JsonObjectRequest {
	private Map<String, String> headers;
	
	public ActiveSessionUnsubscribeRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String[] values) {
		// values must hold three entries in this order: horse id, active session id, subscription
		// id.
		super(Method.DELETE, ActiveSessionUnsubscribeRequest.getCustomUrl(context, values[0], values[1], values[2]), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
		this.headers.put("Content-Type", "application/json");
	}
	
	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }
	
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		String json = new String(response.data);
	    // Only the exact text "null" takes the empty-object branch; an empty body still goes to
	    // the standard parser.
	    if (json != null && !json.equals("null")) {
			return super.parseNetworkResponse(response);
	    } else {
	        return Response.success(new JSONObject(), getCacheEntry());
	    }
	}	
	private static String getCustomUrl(Context context, String horseId, String activeSessionId, String subscriptionId) {
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/horses/" + horseId +
				"/activeSessions/" + activeSessionId +
				"/subscriptions/"+ subscriptionId;
		return url;
	}
}
