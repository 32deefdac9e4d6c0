/*
 * Fetches one active session by topic and id from the servlet address as a Volley JSON GET. The
 * constructor builds the URL, takes the stored request headers and adds a JSON content type.
 * getHeaders hands that map to Volley at send time, and parseNetworkResponse maps a literal "null"
 * body to an empty object.
 */
package com.alrezo.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class ActiveSessionGet extends JsonObjectRequest {
	private Map<String, String> headers;
	private static final String TAG = "ActiveSessionGet";
	
	public ActiveSessionGet(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String[] values) {
		// values[0] is the topic and values[1] the id, and both go into the query string as given.
		super(Method.GET, ActiveSessionGet.getCustomUrl(context, values[0], values[1]), null, listener, errorListener);
		setTag(context);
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
	    Log.e(TAG, "Response"+json);
	    Log.v(TAG, "code: "+response.statusCode);
	    // A body of exactly "null" is not a JSON object, so it becomes a success with an empty
	    // JSONObject instead of a parse error.
	    if (json != null && !json.equals("null")) {
			return super.parseNetworkResponse(response);
	    } else {
	        return Response.success(new JSONObject(), getCacheEntry());
	    }
	}	
	private static String getCustomUrl(Context context, String topic, String id) {
		String url = Constants.SERVLET_ADDRESS + 
				"/active?topic=" + topic + "&id=" + id;
		return url;
	}
}
