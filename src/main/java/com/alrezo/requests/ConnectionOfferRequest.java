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
 * A request that posts a connection offer from the active user, as trainer, to a jockey.
 *
 */
public class ConnectionOfferRequest extends JsonObjectRequest {
	private User jockey;
	private User self;
	private Map<String, String> headers;
	private JSONObject entity;

    /**
     * Creates a new request.
     * @param context Context used to read the active user and request headers
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     * @param jockey The jockey the offer is sent to
     */
    public ConnectionOfferRequest(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, User jockey) {
        // The null body given to super is never sent, because getBody() returns the entity built
        // below.
        super(Method.POST, ConnectionOfferRequest.getUrl(context), null, listener, errorListener);
        this.headers = ClockitPreferences.getRequestHeaders(context);
        this.jockey = jockey;
        // jockey and self must both be set before buildEntity() runs, because it reads them.
        this.self = ClockitPreferences.getActiveUser(context);
        this.buildEntity();
    }

    /**
     * Builds the body once, at construction, with the active user as trainer and the given user as
     * jockey. Later changes to the active user do not affect this request. If toJSONObject throws,
     * the entity stays empty and "{}" is posted.
     */
    private void buildEntity(){
    	ConnectionOffer connOffer = new ConnectionOffer();
    	connOffer.setExternalId(null);
    	connOffer.setJockey(this.jockey);
    	connOffer.setTrainer(this.self);
    	this.entity = new JSONObject();
    	try {
			this.entity = connOffer.toJSONObject();
		} catch (JSONException e) {
			Log.d("ConnectionOfferRequest", e.getMessage());
		}
    }
    
    @Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// Any status other than 200, including other 2xx codes such as 201, becomes an error that
		// carries the raw response.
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
		// For example, user u1 posts to .../users/u1/connectionOffers.
		String userId = ClockitPreferences.getSessionTokenAndUserId(context)[1];
		String url = Constants.HOST_ADDRESS + "/" + 
				"users/" + userId +
				"/connectionOffers";
		return url;
	}
	
}
