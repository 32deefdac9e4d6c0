/*
 * Fetches the stored user's connection requests with a GET that carries the headers captured at
 * construction. A body consisting of the text null is answered with an empty JSONObject and the
 * request's own cache entry. Any other body is left to Volley's JSON parsing.
 */
package com.alrezo.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class PendingRequestsRequest extends JsonObjectRequest {

	private Map<String, String> headers;

	public PendingRequestsRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Request.Method.GET, getUrl(context), null, listener,
				errorListener);
		headers = ClockitPreferences.getRequestHeaders(context);

	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {

		return headers != null ? headers : super.getHeaders();
	}
	
	@Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// Checks the body without looking at the status code, so every response seen here with
		// body null becomes {}.
		String str = new String(response.data);

        if (str==null || str.equals("null")) {
            // The cache entry comes from the request itself, not from the response headers.
            return Response.success(new JSONObject(), getCacheEntry());
        }
        
        return super.parseNetworkResponse(response);
    }

	/**
	 * Static so that it can run in the super call; element 1 of the stored pair is the user id.
	 */
	private static String getUrl(Context context) {
		String user_id = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/users/" + user_id + "/connectionRequests";
	
		return url;
	}

}
