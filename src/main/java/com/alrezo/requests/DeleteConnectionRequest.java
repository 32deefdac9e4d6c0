/*
 * Deletes one of the active user's connections with a JSON DELETE on
 * users/{id}/connections/{connectionId}, sending the stored request headers. No body or custom
 * parsing is added, so the reply goes through JsonObjectRequest's standard parsing.
 */
package com.alrezo.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class DeleteConnectionRequest extends JsonObjectRequest {
	private Map<String, String> headers;

	public DeleteConnectionRequest(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String connectionId) {
		// The connection id is appended to the path as given, and the user id comes from
		// preferences when the URL is built.
		super(Method.DELETE, DeleteConnectionRequest.getCustomUrl(context, connectionId), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
	}
	
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }   
    
	private static String getCustomUrl(Context context, String connectionId) {
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/connections/"+ connectionId;
		return url;
	}
}
