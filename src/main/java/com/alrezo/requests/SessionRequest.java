/*
 * Fetches a single session with an authenticated GET. The path runs from the stored user id
 * through the horse and session ids that the caller passes in. Headers are captured once at
 * construction. Responses get Volley's JSON parsing without any special case.
 */
package com.alrezo.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class SessionRequest extends JsonObjectRequest {

	private Map<String, String> headers;

	public SessionRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String[] params) {
		super(Request.Method.GET, getCustomUrl(context, params), null,
				listener, errorListener);
		headers = ClockitPreferences.getRequestHeaders(context);

	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {

		return headers != null ? headers : super.getHeaders();
	}

	/**
	 * params needs at least two entries: params[0] fills the horses segment and params[1] the
	 * sessions segment, both unencoded. For {"7","42"} the URL is HOST_ADDRESS +
	 * /users/<id>/horses/7/sessions/42.
	 */
	private static String getCustomUrl(Context context, String[] params) {
		String user_id = ClockitPreferences.getSessionTokenAndUserId(context)[1];

		String url = Constants.HOST_ADDRESS + "/users/" + user_id + "/horses/"
				+ params[0] + "/sessions/" + params[1];

		return url;
	}
}
