/*
 * Fetches the stored user's own tracks with a GET that carries the headers captured at
 * construction. Each response is logged at info level. A 200 whose body is the text null becomes
 * an empty JSONObject with cache headers parsed from the response. Other replies go to Volley's
 * JSON parsing.
 */
package com.alrezo.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class TracksRequest extends JsonObjectRequest {
	private static final String TAG = "TracksRequest";
	
	/**
	 * Read once in the constructor; getHeaders returns it on every call, and falls back to
	 * Volley's default only when it is null.
	 */
	private Map<String, String> headers;	
	
	
	public TracksRequest(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, getCustomUrl(context), null, listener, errorListener);
        headers = ClockitPreferences.getRequestHeaders(context);
    }
	
	 @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Log.i("TracksRequest", "Response: " + response.statusCode + " : " + new String(response.data));
        // Only a 200 qualifies for the shortcut: body null yields {}, while body [] or {} goes to
        // super.
        if (response.statusCode == 200) {
            String str = new String(response.data);

            if (str==null || str.equals("null")) {
                return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
            }
        }
        
        return super.parseNetworkResponse(response);
    }
	
	 @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
			
        	return headers != null ? headers : super.getHeaders();
        }
	/**
	 * Static because it is evaluated in the super call. Element 1 of the stored pair supplies the
	 * user id, giving HOST_ADDRESS + /users/<id>/tracks.
	 */
	private static String getCustomUrl(Context context) {
		String user_id = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/users/"+user_id+"/tracks";
        
        return url;
    }

}
