/*
 * Builds an authenticated GET request for tracks near a coordinate pair, sending latitude and
 * longitude as query parameters under the stored user's path. The URL is fixed while the
 * constructor runs, and the headers are captured once. A 200 reply whose body is the literal text
 * null becomes an empty JSONObject, and every other reply goes through Volley's own JSON parsing.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NearbyTracksRequest extends JsonObjectRequest {
	private static final String TAG = "NearbyTracksRequest";
		
	/**
	 * Captured once in the constructor; when it is null, getHeaders falls back to Volley's default
	 * headers.
	 */
	private Map<String, String> headers;	
	
	
	public NearbyTracksRequest(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String[] params) {
        super(Request.Method.GET, getCustomUrl(context, params), null, listener, errorListener);
        headers = ClockitPreferences.getRequestHeaders(context);

        
    }
	
	 @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Logs the status and the whole body on every response, before any parsing.
        Log.d(TAG, "Response: " + response.statusCode + " : " + new String(response.data));
        // Only a 200 gets the null-body shortcut: a 200 with body null yields {}, while a 200 with
        // {} or any other status goes to super, which parses the bytes as JSON.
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
	 * Static because it is evaluated inside the super call, before any field exists. params needs
	 * at least two entries; for {"59.3","18.06"} the result is HOST_ADDRESS +
	 * /users/<id>/tracksNearby?latitude=59.3&longitude=18.06.
	 */
	private static String getCustomUrl(Context context, String[] params) {
		// Element 1 of the stored pair supplies the user id path segment.
		String user_id = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/users/"+user_id+"/tracksNearby?";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("latitude", params[0]));
        nameValuePairs.add(new BasicNameValuePair("longitude", params[1]));
        // Joins the pairs with & and form-encodes each value as UTF-8, so the caller passes raw
        // strings.
        String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
        url += paramString;
        
        return url;
    }

}
