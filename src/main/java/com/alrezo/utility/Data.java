/*
 * Builds a Volley JSON request chosen by a DataType, sends it on the application's shared
 * RequestQueue, and lets callers reuse cached responses. getData either returns a cached
 * JSONObject at once or queues the request and returns null, with the answer arriving later at the
 * response listener. save stores a response under the URL recorded by the last getData call, so it
 * must follow getData. post sends requests built from its own extra arguments. Every request is
 * tagged with the context so cancelAllRequests can drop them together.
 */
package com.alrezo.utility;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.app.AlreZoApplication;
import com.alrezo.model.Horse;
import com.alrezo.model.User;
import com.alrezo.model.track.Track;
import com.alrezo.requests.ActiveSessionGet;
import com.alrezo.requests.ActiveSessionSubscribeRequest;
import com.alrezo.requests.ActiveSessionUnsubscribeRequest;
import com.alrezo.requests.ActiveSessionsRequest;
import com.alrezo.requests.AddHorseRequest;
import com.alrezo.requests.AddTrackRequest;
import com.alrezo.requests.ConnectionOfferRequest;
import com.alrezo.requests.ConnectionRequestRequest;
import com.alrezo.requests.ConnectionsRequest;
import com.alrezo.requests.DeleteConnectionRequest;
import com.alrezo.requests.DeleteHorseRequest;
import com.alrezo.requests.HorseSessionsRequest;
import com.alrezo.requests.HorsesRequest;
import com.alrezo.requests.NearbyTracksRequest;
import com.alrezo.requests.PendingOfferAcceptRequest;
import com.alrezo.requests.PendingOfferDeclineRequest;
import com.alrezo.requests.PendingOffersRequest;
import com.alrezo.requests.PendingRequestApproveRequest;
import com.alrezo.requests.PendingRequestRejectRequest;
import com.alrezo.requests.PendingRequestsRequest;
import com.alrezo.requests.SearchRequest;
import com.alrezo.requests.SessionRequest;
import com.alrezo.requests.SessionsRequest;
import com.alrezo.requests.TracksOfConnectionRequest;
import com.alrezo.requests.TracksRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Data {

	private final static String TAG = "Data";
	
	private Context context;
	private Response.Listener<JSONObject> responseListener;
	private Response.ErrorListener errorListener;
	private DataType type;
	private String url;
	/**
	 * Arguments read by getRequest; set only by the five-argument constructor, so types that use
	 * it need that constructor.
	 */
	private Object[] extra;
	private CacheUtils cache;
	
	private RequestQueue queue;
	
	public enum DataType{
		HORSES, 
		USER_HORSES, 
		HORSE_DELETE, 
		CONNECTION,
		CONNECTIONS, 
		CONNECTION_DELETE,
		PENDING_OFFERS,
		PENDING_REQUESTS,
		CONNECTION_OFFER_TO_JOCKEY,
		CONNECTION_REQUEST_TO_TRAINER,
		OFFER_ACCEPT,
		OFFER_DECLINE,
		REQUEST_APPROVE,
		REQUEST_REJECT,
		TRACKS,
		NEARBY_TRACKS,
		TRACK,
		SESSIONS,
        ACTIVE_SESSIONS,
		SEARCH,
		HORSE_SESSIONS,
		SESSION,
		ADD_HORSE,
		ADD_TRACK,
		SESSION_START,
		ACTIVE_SESSION_UPDATES,
		ACTIVE_SESSION_END,
        SESSION_SAVE,
        ACTIVE_SESSION_SUBSCRIBE,
        ACTIVE_SESSION_UNSUBSCRIBE,
        ACTIVE_SESSION_GET,
		USER_TRACKS,
	}
	
	// Extra param
	public Data(Context context, DataType type, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener, Object[] extra){
		this(context, type, responseListener, errorListener);
		this.extra = extra;
	}
	
	public Data(Context context, DataType type, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener){
	
		this.context = context;
		this.responseListener = responseListener;
		this.errorListener = errorListener;
		this.type = type;
		this.cache = new CacheUtils(context);
		// The application context must be a AlreZoApplication, or this cast throws.
		queue = ((AlreZoApplication) context.getApplicationContext()).getQueue();
	}

	/**
	 * Same as getData(false): serves from cache when fresh.
	 */
	public JSONObject getData(){
	    return getData(false);
    }
	/**
	 * With refresh true the cache is skipped and the request always queued; otherwise a cached
	 * entry at most ten minutes old is parsed and returned and no request is sent. A queued
	 * request's answer never comes back through this method, only through the response listener.
	 */
	public JSONObject getData(boolean refresh){
		
		JSONObject result = null;
		
		// The type must be one handled in getRequest; for any other type request is null and the
		// next line throws NullPointerException.
		JsonObjectRequest request = this.getRequest();
		request.setTag(context);

        // 30 s timeout and one retry; with multiplier 1.0 Volley adds the current 30 s once, so
        // the retry waits up to 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		
		// Recorded before the cache lookup because it is both the cache key here and the key save
		// later writes under.
		this.url = request.getUrl();
		
        if(refresh){
            queue.add(request);
            Log.i(TAG, "Request sent refresh");
        }else{
            String strData = cache.load(this.url);
            if(strData!=null){
                Log.d(TAG, "Cached");
                try {
                    result = new JSONObject(strData);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException");
                }
            }else{
                queue.add(request);
                Log.i(TAG, "Request sent");
            }
        }
		
		return result;
		
	}

    /**
     * extra here is the argument, not the field; the type must be one handled by getPostRequest or
     * request is null and setTag throws.
     */
    public void post(Object[] extra){

        JsonObjectRequest request = this.getPostRequest(extra);
        request.setTag(context);

        queue.add(request);

    }
	
	/**
	 * Single-value types take extra[0] cast to String, Horse or Track; the active-session types
	 * pass the whole array, so it must be an actual String[] rather than an Object[] holding
	 * strings, or the cast throws ClassCastException.
	 */
	private JsonObjectRequest getPostRequest(Object[] extra){
		
		JsonObjectRequest request = null;
		
		switch(this.type){
		
			case HORSE_DELETE:
				request = new DeleteHorseRequest(context, responseListener, errorListener, (String)extra[0]);
				break;
				
			case CONNECTION_DELETE:
				request = new DeleteConnectionRequest(context, responseListener, errorListener, (String)extra[0]);
				break;
			
			case ADD_HORSE:
				request = new AddHorseRequest(context, responseListener, errorListener, (Horse)extra[0]);
				break;
			
			case ADD_TRACK:
				request = new AddTrackRequest(context, responseListener, errorListener, (Track)extra[0]);
				break;

            case ACTIVE_SESSION_SUBSCRIBE:
                request = new ActiveSessionSubscribeRequest(context, responseListener, errorListener, (String[])extra);
                break;

            case ACTIVE_SESSION_UNSUBSCRIBE:
                request = new ActiveSessionUnsubscribeRequest(context, responseListener, errorListener, (String[])extra);
                break;

			case ACTIVE_SESSION_GET:
				request = new ActiveSessionGet(context, responseListener, errorListener, (String[])extra);
				break;

		}
		
		return request;
		
	}
	
	/**
	 * Reads the extra field; the String[] casts need an actual String[] passed to the
	 * five-argument constructor, and the extra[0] types need at least one element.
	 */
	private JsonObjectRequest getRequest(){
		
		JsonObjectRequest request = null;
		
		switch(this.type){
		
			case HORSES:
				request = new HorsesRequest(context, responseListener, errorListener);
				break;
				
			case USER_HORSES:
				request = new HorsesRequest(context, responseListener, errorListener, (String[]) this.extra);
				break;
				
			case CONNECTIONS:
				request = new ConnectionsRequest(context, responseListener, errorListener);
				break;
				
			case PENDING_OFFERS:
				request = new PendingOffersRequest(context, responseListener, errorListener);
				break;
			
			case PENDING_REQUESTS:
				request = new PendingRequestsRequest(context, responseListener, errorListener);
				break;
			
			case CONNECTION_OFFER_TO_JOCKEY:
				request = new ConnectionOfferRequest(context, responseListener, errorListener, (User)extra[0]);
				break;
				
			case CONNECTION_REQUEST_TO_TRAINER:
				request = new ConnectionRequestRequest(context, responseListener, errorListener, (User)extra[0]);
				break;
				
			case OFFER_ACCEPT:
				request = new PendingOfferAcceptRequest(context, responseListener, errorListener, (String)extra[0]);
				break;
				
			case OFFER_DECLINE:
				request = new PendingOfferDeclineRequest(context, responseListener, errorListener, (String)extra[0]);
				break;
			
			case REQUEST_APPROVE:
				request = new PendingRequestApproveRequest(context, responseListener, errorListener, (String)extra[0]);
				break;
				
			case REQUEST_REJECT:
				request = new PendingRequestRejectRequest(context, responseListener, errorListener, (String)extra[0]);
				break;
				
			case TRACKS:
				request = new TracksRequest(context, responseListener, errorListener);
				break;
			
			case NEARBY_TRACKS:
				request = new NearbyTracksRequest(context, responseListener, errorListener, (String[])extra);
				break;
			
			case SESSIONS:
				request = new SessionsRequest(context, responseListener, errorListener);
				break;
		
			case ACTIVE_SESSIONS:
			request = new ActiveSessionsRequest(context, responseListener, errorListener);
			break;

			case SEARCH:
				request = new SearchRequest(context, responseListener, errorListener, (String)extra[0]);
				break;
				
			case HORSE_SESSIONS:
				request = new HorseSessionsRequest(context, responseListener, errorListener, (String[])extra);
				break;
				
			case SESSION:
				request = new SessionRequest(context, responseListener, errorListener, (String[])extra);
				break;
				
			case USER_TRACKS:
		        request = new TracksOfConnectionRequest(context, responseListener, errorListener, (String)extra[0]);
				break;

		}
		
		return request;
		
	}
	
	/**
	 * Caches under the URL of the last getData call; called before any getData, the key becomes
	 * com.alrezo.cache.null.
	 */
	public void save(JSONObject data){
		
		cache.save(this.url, data.toString());
		
	}

	
	public DataType getType(){
		
		return this.type;
		
	}
	
	
	/**
	 * Affects the next getData or post; the recorded URL stays from the previous getData until it
	 * runs again.
	 */
	public void setType(DataType type){
		
		this.type = type;
		
	}
	
	public void cancelAllRequests(){
		
		// Cancels every queued request tagged with this context, including ones from other Data
		// objects built with the same context.
		if(queue!=null){
			queue.cancelAll(context);
		}
		
	}

}
