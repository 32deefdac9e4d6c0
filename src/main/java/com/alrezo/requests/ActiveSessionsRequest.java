/*
 * Lists the active sessions of the active user with a JSON GET on users/{id}/activeSessions, where
 * the id is index 1 of the stored session token and user id array. The stored headers are sent
 * without an added content type. A literal "null" reply comes back as an empty JSONObject, so the
 * listener gets an object either way.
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

public class ActiveSessionsRequest extends JsonObjectRequest {
	private Map<String, String> headers;
	
	public ActiveSessionsRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, ActiveSessionsRequest.getCustomUrl(context), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
	}
	
	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }
	
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		String json = new String(response.data);
	    // Any body other than exactly "null" is parsed by JsonObjectRequest, which reports
	    // malformed JSON as an error.
	    if (json != null && !json.equals("null")) {
			return super.parseNetworkResponse(response);
	    } else {
	        return Response.success(new JSONObject(), getCacheEntry());
	    }
	}	
	private static String getCustomUrl(Context context) {
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/activeSessions";
		return url;
	}
}
