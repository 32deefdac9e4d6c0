/*
 * Deletes one of the active user's horses with a JSON DELETE on users/{id}/horses/{horseId} and
 * the stored request headers. The reply uses JsonObjectRequest's standard parsing, so a body that
 * is not a JSON object, such as an empty one, reaches the error listener.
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

public class DeleteHorseRequest extends JsonObjectRequest {
	private Map<String, String> headers;
	
	public DeleteHorseRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String horseId) {
		super(Method.DELETE, DeleteHorseRequest.getCustomUrl(context, horseId), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
	}
	
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }   
    
	private static String getCustomUrl(Context context, String horseId) {
		// The user id is read once, when the URL is built in the constructor.
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/horses/" + horseId;
		return url;
	}
}
