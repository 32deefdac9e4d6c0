/*
 * Fetches the active user's connections with a JSON GET on users/{id}/connections using the stored
 * request headers. A reply whose body is the text "null" is delivered as an empty JSONObject, so
 * listeners receive an object rather than a parse error. Other bodies go through the standard
 * JsonObjectRequest parsing.
 */
package com.alrezo.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class ConnectionsRequest extends JsonObjectRequest {
	private Map<String, String> headers;
	
	public ConnectionsRequest(Context context, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, ConnectionsRequest.getUrl(context), null, listener, errorListener);
		this.headers = ClockitPreferences.getRequestHeaders(context);
	}

   @Override
   public Map<String, String> getHeaders() throws AuthFailureError {
       return (this.headers != null) ? this.headers : super.getHeaders();
   }
   
   @Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
	   String json = new String(response.data);
	   if (json != null && !json.equals("null")) {
			return super.parseNetworkResponse(response);
	   } else {
	        return Response.success(new JSONObject(), getCacheEntry());
	    }
	}
   
	private static String getUrl(Context context){
		// Index 1 of the array returned by getSessionTokenAndUserId is placed in the path as the
		// user id.
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/connections";
		return url;
	} 
}
