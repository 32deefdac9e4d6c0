/*
 * Posts a support message with a title and body to users/support as JSON. The text is held in
 * fields and turned into a messageTitle/messageBody object only when Volley calls getBody. The
 * stored headers go with it, and the URL carries no user id.
 */
package com.alrezo.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTopicRequest extends JsonObjectRequest {
	private static final String TAG = AddTopicRequest.class.getSimpleName();
	private Map<String, String> headers;
	private String title, message;
	
	public AddTopicRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String title, String message) {
		super(Method.POST, AddTopicRequest.getCustomUrl(context), null, listener, errorListener);
		this.title = title;
		this.message = message;
		this.headers = ClockitPreferences.getRequestHeaders(context);
	}
	
	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }

	@Override
	public byte[] getBody() {
		JSONObject obj = new JSONObject();
		try {
			// JSONObject.put with a null value stores no key, so a null title or message is simply
			// absent, e.g. {"messageBody":"Hi"}.
			obj.put("messageTitle", this.title);
			obj.put("messageBody", this.message);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		 return obj.toString().getBytes();
	}
    @Override
    public String getBodyContentType() {
    	return "application/json; charset=UTF-8";
    }
    
	private static String getCustomUrl(Context context) {
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/support";
		return url;
	}
}
