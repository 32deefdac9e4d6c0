/*
 * Turns incoming push messages into notifications, but only for a logged-in user. onHandleIntent
 * runs on the IntentService worker thread, drops the message when the saved login flag is false,
 * and releases the receiver's wake lock on both exit paths. showNotification chooses the screen to
 * open from the message type. An ACTIVE message passes its session id straight through, while a
 * TRACK message first fetches the track with a blocking GET in getTrack and attaches the parsed
 * Track to the launch intent. All notifications share one id, so each new one replaces the last.
 */
package com.alrezo.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alrezo.ExtendedActiveSessionActivity_;
import com.alrezo.ExtendedTrackActivity;
import com.alrezo.R;
import com.alrezo.model.track.Track;
import com.alrezo.recivers.GcmBroadcastReceiver;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	
	private static final String TAG = GcmIntentService.class.getSimpleName();
	
	public static final int NOTIFICATION_ID_NEW_TRACK = 532541;
	public static final int NOTIFICATION_ID_RUNNING_SESSION = 4768652;
	
	private static final String TYPE_ACTIVE = "ACTIVE";
	private static final String TYPE_TRACK = "TRACK";
		
	private static final String RESPONSE_BODY = "body";
	/**
	 * Key for the status in bundles that getTrack builds and showNotification reads; it only has
	 * to match within this class.
	 */
	private static final String RESPONSE_STATUS = "Status";
	public static final String IS_NOTIFICATION_INTENT = "isNotificationIntent";
		
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	
	
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) { 
    	    	
    	boolean loggedIn;
    	
    	// check if user logged in
    	loggedIn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.clockit.eq.loggedIn", false);
    	
    	// When the user is logged out, the message is dropped and nothing is shown; the wake lock
    	// is still released.
    	if(!loggedIn) {
    		Log.d(TAG, "Not logged in...");
    		GcmBroadcastReceiver.completeWakefulIntent(intent);
    		return;
    	}
    	
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // If it's a regular GCM message, do some work.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	            	
            	showNotification(extras);            	
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


   private void showNotification(Bundle extras) {
	
	   
	    NotificationCompat.Builder mBuilder;
	    Notification notification;
	    String body;
	    int status;
	    Intent intent;
	    PendingIntent pIntent;
	   
	    
	    // Any type other than ACTIVE or TRACK, including a missing one, still posts a
	    // notification, but it has no title and nothing to open on tap.
	    String msgType = extras.getString("type");
	    String extraId = extras.getString("extra");
	    String message = extras.getString("message");
	    
	    
	        
	    mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    // Big text style shows the full message when the notification is expanded; the content
	    // text is used in the collapsed view.
	    mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
         .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .setContentText(message)
        .setPriority(NotificationCompat.PRIORITY_MAX);
		

	    // Creates an Intent for the Activity
	    if(TYPE_ACTIVE.equals(msgType)) {
	    	intent = new Intent(this, ExtendedActiveSessionActivity_.class);
	        intent.putExtra(ActiveSessionService.ACTIVE_SESSION_ID, extraId);
	        intent.putExtra(GcmIntentService.IS_NOTIFICATION_INTENT, true);                
	        // Request code 0 with FLAG_UPDATE_CURRENT means a later ACTIVE notification rewrites
	        // the extras of the earlier pending intent for the same activity instead of adding a
	        // second one.
	        pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        mBuilder.setContentTitle("Active session");
	        mBuilder.setContentIntent(pIntent);
	    }
	    
	    else if(TYPE_TRACK.equals(msgType)) {
	    	
			intent = new Intent(this, ExtendedTrackActivity.class);
			intent.putExtra(IS_NOTIFICATION_INTENT, true);
			
			// get the track
			Bundle bundle = getTrack(extraId);
			 
			// No notification is posted when the track cannot be fetched or the server answers
			// with anything other than 200.
			if(bundle == null) {
				return;
			}
			 
			status = bundle.getInt(RESPONSE_STATUS);			 
			 
			if(status != HttpURLConnection.HTTP_OK) {
				return;
			}
			 
			body = bundle.getString(RESPONSE_BODY);
			 
			// deserilize track
			try {
				// If the body is not a JSON object or Track cannot be built from it, a
				// JSONException ends processing here without posting anything.
				JSONObject json = new JSONObject(body);
				Track trackData = new Track(json);
				// The track travels as an intent extra, so the receiving activity gets a parcelled
				// copy.
				intent.putExtra("trackData", trackData );
						
				
				pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);								
				mBuilder.setContentIntent(pIntent);
			    
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				return;
			}       
			
	        mBuilder.setContentTitle("New Track");		            
	        
	    }
	    
        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);
	    notification = mBuilder.build();
        // ACTIVE and TRACK notifications both use this one id, so a new message replaces whatever
        // notification this service showed before.
        mNotificationManager.notify(GcmIntentService.NOTIFICATION_ID_NEW_TRACK, notification);
	    
		
	}
   
   private Bundle getTrack(String trackID) {	
		Bundle bundle = new Bundle();
		HttpURLConnection con;
		URL obj;
		int status;
		
		// The track id is appended as a path segment exactly as received, without encoding.
		String url = Constants.HOST_ADDRESS + "/users/unused/tracks/" + trackID;
		
		try {
			obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();			
			con.setRequestMethod("GET");	
			
			// build request headers
			Map<String, String> headers = ClockitPreferences.getRequestHeaders(getApplicationContext());
			
			// set request headers
			for(String key : headers.keySet()) {
				con.setRequestProperty(key, headers.get(key));
			}
			
			// Set after the stored headers, so it overrides any Content-Type among them.
			con.setRequestProperty("Content-Type", "application/json");
			
			con.connect();
			status = con.getResponseCode();
			// The status message is read but not stored; only the status and body go into the
			// bundle.
			con.getResponseMessage();
			
			bundle.putInt(RESPONSE_STATUS, status);
			
			if(status == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line;
				StringBuilder response = new StringBuilder();				
				while((line=br.readLine()) != null) {
					response.append(line+"\n");
				}
				br.close();
				
				bundle.putString(RESPONSE_BODY, response.toString());
				
			}
			
			// Non-200 replies still return a bundle that holds only the status; null is kept for
			// requests that got no response.
			return bundle;
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}			
	}

}
