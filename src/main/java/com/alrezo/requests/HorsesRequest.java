/*
 * Lists horses with a JSON GET on users/{id}/horses, either for the active user or for a user id
 * the caller supplies. Both constructors take the stored request headers. parseNetworkResponse
 * logs every reply and, for status 200 only, turns a literal "null" body into an empty JSONObject,
 * leaving other replies to the standard parser.
 */
package com.alrezo.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class HorsesRequest extends JsonObjectRequest {
	private static final String TAG = "HorsesRequest";
	private Map<String, String> headers;
	
	/**
	 * values[0] is used as the user id in the path instead of the id stored in preferences, while
	 * the headers still come from preferences.
	 */
	public HorsesRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String[] values) {
		super(Method.GET, HorsesRequest.getCustomUrl(context, values), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
	}
	/**
	 * Without values, the path uses the active user's id, index 1 of getSessionTokenAndUserId.
	 */
	public HorsesRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, HorsesRequest.getCustomUrl(context), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
	}
    
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Log.d(TAG, "Response: " + response.statusCode + " : "+new String(response.data));
		if (response.statusCode == 200) {
			String json = new String(response.data);
		    if (json != null && !json.equals("null")) {
				return super.parseNetworkResponse(response);
		    } else {
		        // The empty object keeps listeners on the success path for a "null" list, and
		        // cache metadata comes from the response headers.
		        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
		    }
		} else {
			return super.parseNetworkResponse(response);
		}
	}  
	
	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }
    
	private static String getCustomUrl(Context context) {
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/horses";
		return url;
	}
	private static String getCustomUrl(Context context, String[] values) {
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + values[0] +
				"/horses";
		return url;
	}
}
