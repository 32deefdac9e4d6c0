/*
 * Searches users by a free-text criteria string with a paged GET. The request starts at result 1
 * and asks for at most 20 results. Unlike the per-user requests, the URL does not include the
 * stored user id. Headers are captured at construction, and a body of null becomes an empty
 * JSONObject.
 */
package com.alrezo.requests;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class SearchRequest extends JsonObjectRequest {

	/**
	 * Together with FIRST_RESULT, fixes the page that every search asks for; both are sent as
	 * query text.
	 */
	private static String MAX_RESULTS = "20";
	private static String FIRST_RESULT = "1";
	private Map<String, String> headers;

	public SearchRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String criteria) {
		super(Request.Method.GET, getUrl(context, criteria), null, listener,
				errorListener);
		headers = ClockitPreferences.getRequestHeaders(context);

	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {

		return headers != null ? headers : super.getHeaders();
	}
	
	@Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// No status check, so any response reaching here with body null maps to {} with the
		// request's cache entry.
		String str = new String(response.data);

        if (str==null || str.equals("null")) {
            return Response.success(new JSONObject(), getCacheEntry());
        }
        
        return super.parseNetworkResponse(response);
    }

	/**
	 * criteria is percent-encoded; for example, john doe gives HOST_ADDRESS +
	 * /users/search?criteria=john%20doe&firstResult=1&maxResults=20.
	 */
	private static String getUrl(Context context, String criteria) {
		String url = Constants.HOST_ADDRESS + "/users/search?criteria=" + Uri.encode(criteria)
				+ "&firstResult=" + FIRST_RESULT + "&maxResults=" + MAX_RESULTS;
		return url;
	}

}
