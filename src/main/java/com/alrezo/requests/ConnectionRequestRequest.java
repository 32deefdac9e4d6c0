package com.alrezo.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.model.ConnectionOffer;
import com.alrezo.model.User;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that posts a connection request from the active user, as jockey, to a trainer.
 *
 */
public class ConnectionRequestRequest extends JsonObjectRequest {
	private User trainer;
	private User self;
	private Map<String, String> headers;
	private JSONObject entity;

    /**
     * Creates a new request.
     * @param context Context used to read the active user and request headers
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     * @param trainer The trainer the request is sent to
     */
    public ConnectionRequestRequest(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, User trainer) {
        // The null body given to super is never sent, because getBody() returns the entity built
        // below.
        super(Method.POST, ConnectionRequestRequest.getUrl(context), null, listener, errorListener);
        this.headers = ClockitPreferences.getRequestHeaders(context);
        this.trainer = trainer;
        // trainer and self must both be set before buildEntity() runs, because it reads them.
        this.self = ClockitPreferences.getActiveUser(context);
        this.buildEntity();
    }

    /**
     * Uses the same ConnectionOffer model as an offer, with the roles reversed: the active user is
     * the jockey and the given user is the trainer. The body is built once, and "{}" is posted if
     * serialisation throws.
     */
    private void buildEntity(){
    	ConnectionOffer connReq = new ConnectionOffer();
    	connReq.setExternalId(null);
    	connReq.setJockey(this.self);
    	connReq.setTrainer(this.trainer);
    	this.entity = new JSONObject();
    	try {
			this.entity = connReq.toJSONObject();
		} catch (JSONException e) {
			Log.d("ConnectionRequestRequest", e.getMessage());
		}
    }
    
    @Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// Any status other than 200, including 201 or 204, becomes an error that carries the raw
		// response.
		if (response.statusCode != 200) {
			return Response.error(new VolleyError(response));
		} else {
			return super.parseNetworkResponse(response); // return only valid responses
		}
	}
    
	@Override
	public byte[] getBody() {
		return this.entity.toString().getBytes();
	}
    
    @Override
    public String getBodyContentType() {
    	return "application/json; charset=UTF-8";
    }
    
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (this.headers != null) ? this.headers : super.getHeaders();
    }
    
	private static String getUrl(Context context) {
		// For example, user u1 posts to .../users/u1/connectionRequests.
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/connectionRequests";
		return url;
	}
	
}
