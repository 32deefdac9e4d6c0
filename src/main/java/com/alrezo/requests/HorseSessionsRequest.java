/*
 * Fetches the sessions recorded for one horse with a JSON GET on
 * users/{id}/horses/{horseId}/sessions. Every reply is logged with its status code and body before
 * parsing. For status 200 a literal "null" body becomes an empty JSONObject, while other statuses
 * and bodies go to the standard parser.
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

public class HorseSessionsRequest extends JsonObjectRequest {
	private String TAG = "HorseSessionsRequest";
	private Map<String, String> headers;

	public HorseSessionsRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String[] values) {
		// Only values[0], the horse id, is read, and further entries are ignored.
		super(Method.GET, HorseSessionsRequest.getCustomUrl(context, values), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
	}
    
	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }
	
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Log.d(TAG, "Response: " + response.statusCode + " : "+new String(response.data));
		if (response.statusCode == 200) {
			String json = new String(response.data);
		    if (json != null && !json.equals("null")) {
				return super.parseNetworkResponse(response);
		    } else {
		        // Cache metadata is derived from this response's headers, not from the cache entry
		        // attached to the request.
		        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
		    }
		} else {
			// Any other status Volley passes to parsing, e.g. 201, skips the "null" check, so a
			// "null" body there becomes a parse error.
			return super.parseNetworkResponse(response);
		}
	}  
    
	private static String getCustomUrl(Context context, String[] values) {
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/horses/" + values[0] + "/sessions";
		return url;
	}
}
