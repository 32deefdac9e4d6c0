/*
 * Creates a horse for the active user by POSTing its JSON form to users/{id}/horses. The horse is
 * kept until Volley asks for the body, so it is serialised at send time, and getHeaders returns
 * the stored request headers.
 */
package com.alrezo.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.model.Horse;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddHorseRequest extends JsonObjectRequest {
	private Map<String, String> headers;
	private Horse horse;
	
	public AddHorseRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Horse horse) {
		super(Method.POST, AddHorseRequest.getCustomUrl(context), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
		this.horse = horse;
	}
	
	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }

	@Override
	public byte[] getBody() {
		JSONObject obj = new JSONObject();
		try {
			// If toJSONObject throws, obj keeps its empty value and the body sent is "{}".
			obj = this.horse.toJSONObject();
		} catch (JSONException e) {
			Log.e("AddHorseRequest", e.getMessage());
		}
		 return obj.toString().getBytes();
	}
    @Override
    public String getBodyContentType() {
    	// This content type replaces JsonObjectRequest's default and is sent with the bytes from
    	// getBody.
    	return "application/json; charset=UTF-8";
    }
	
	private static String getCustomUrl(Context context) {
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/horses";
		return url;
	}
}
