/*
 * Uploads a track for the active user by POSTing its JSON form to users/{id}/tracks. The body is
 * built at send time from the track and a user id read back from the stored header map. The URL
 * and the body therefore take the user id from different preference reads.
 */
package com.alrezo.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.model.track.Track;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTrackRequest extends JsonObjectRequest {
	private Map<String, String> headers;
	private Track track;
	
	public AddTrackRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Track track) {
		super(Method.POST, AddTrackRequest.getCustomUrl(context), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
		this.track = track;
	}
    @Override
    public String getBodyContentType() {
    	return "application/json; charset=UTF-8";
    }	
    
	@Override
	public byte[] getBody() {
		JSONObject obj = new JSONObject();
		// The X-ClockitUserId entry comes from the headers map the constructor stored; if that key
		// is absent, the track is serialised with a null user id.
		String userId = this.headers.get("X-ClockitUserId");
		try {
			obj = this.track.toJSONObject(userId);
		} catch (JSONException e) {
			Log.e("AddTrackRequest", e.getMessage());
		}
		 return obj.toString().getBytes();
	}
	
	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }
	
	private static String getCustomUrl(Context context) {
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/tracks";
		return url;
	}
}
