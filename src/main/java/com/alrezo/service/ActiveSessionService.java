/*
 * Polls the server for updates to one active session and rebroadcasts each response until it is
 * told to stop or a request fails. onStartCommand stores the session and subscription ids from the
 * start intent and starts getSessionUpdates on a background thread. Each round does a blocking GET
 * through getActiveSession, broadcasts the body, waits three seconds, then hops to the UI thread
 * in onPostExecute, which schedules the next background round. The stop flag set in onDestroy is
 * checked only after a successful response, so a request already in flight still completes and
 * broadcasts once.
 */
package com.alrezo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;

@EService
public class ActiveSessionService extends Service {
	
	private static final String TAG = ActiveSessionService.class.getSimpleName();
	
	public static final  int NOTIFICATION_ID = 1358423;
	public static final  String ACTIVE_SESSION_ID = "activeSessionId";
	public static final String SUBSCRIPTION_ID = "subscriptionId";
	private static final String RESPONSE_STATUS = "status";
	private static final String RESPONSE_MESSAGE = "message";
	private static final String RESPONSE_BODY = "body";
	
	public static final String ACTION_UPDATE_ENDED = "com.alrezo.ACTION_UPDATE_ENDED"; 
	public static final String ACTION_UPDATE_RECIVED = "com.alrezo.ACTION_UPDATE_RECIVED"; 	
	 
	public static final String ACTIVE_SESSION_UPDATE = "active session update";
	 
	String activeSessionID;
	String subscriptionID;	
	private boolean stop = false; 	
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 		
		// Both extras must be present, because getExtras() is dereferenced directly; the ids are
		// later placed unencoded into the query string.
		activeSessionID = intent.getExtras().getString(ACTIVE_SESSION_ID);
		subscriptionID = intent.getExtras().getString(SUBSCRIPTION_ID);
		// Returns at once, because the @Background wrapper runs the request on a worker thread and
		// keeps it off the main thread.
		getSessionUpdates();			        
		super.onStartCommand(intent, flags, startId);
		// Not restarted without its intent after the process is killed; the follow screen starts it
		// again with the ids when it resumes.
		return START_NOT_STICKY;
	}

    @Background
	protected void getSessionUpdates() { 
    	
    	try {
    		
    		Bundle bundle =  getActiveSession();
    		
    		// request failed without a response, end the update loop
    		if(bundle == null) {
    			// Stopping the service also runs onDestroy, which sets stop; the end broadcast
    			// tells listeners that no more updates will arrive.
    			stopSelf();
    			broadcastFinish();
    			return;
    		}
    		
			int status = bundle.getInt(RESPONSE_STATUS);
			String message = bundle.getString(RESPONSE_MESSAGE);
			
			if(status == HttpURLConnection.HTTP_OK) {								
				String body = bundle.getString(RESPONSE_BODY);				
																			
				doBroadcast(body);
					
				Log.d(TAG, body);
						
										
				// An external stop ends the loop quietly: unlike the failure paths, no
				// ACTION_UPDATE_ENDED broadcast is sent.
				if(!stop) {	
					// The fixed pause makes the interval three seconds plus the request time, so a
					// 400 ms request gives about one update every 3.4 s.
					Thread.sleep(3000);					
					onPostExecute();
				}
				else 
					Log.d(TAG, "Service stopped externally");
				
			} else {
                   
				// Any non-200 status, such as 401 or 500, ends polling for good, with no retry.
				stopSelf();	
				broadcastFinish(); 
				Log.e(TAG, "Failed with http status code: " + status + "Message: " + message);
			}
					
        } catch (InterruptedException e) {            
             Log.e(TAG, e.getMessage());
        }
           
    }
    
    // Service stoped externally, cancel task loop .. 
	@Override
	public void onDestroy() {		
		Log.d(TAG, "onDestroy, stopping async task loop...");
		stop = true;
		super.onDestroy();		
	}	
	
	
    private void broadcastFinish() {
    	Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_ENDED);
		sendBroadcast(intent);    	
    }
    
  
    private void doBroadcast(String session) {
    	Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_RECIVED);
		intent.putExtra(ACTIVE_SESSION_UPDATE, session );
		sendBroadcast(intent);       	
    }
	             
    @UiThread
    protected void onPostExecute() {
        getSessionUpdates();
    }

    
	private Bundle getActiveSession() {	
		Bundle bundle = new Bundle();
		HttpURLConnection con;
		URL obj;
		int status;
		String message;
		
		String url = Constants.SERVLET_ADDRESS + "/active?topic=" + activeSessionID + "&id=" + subscriptionID;
		
		try {
			obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();			
			con.setRequestMethod("GET");	
			
			// build request headers
			Map<String, String> headers = ClockitPreferences.getRequestHeaders(this);
			
			// set request headers
			for(String key : headers.keySet()) {
				con.setRequestProperty(key, headers.get(key));
			}
			
			// Set after the stored headers, so it replaces any Content-Type the preferences
			// supplied.
			con.setRequestProperty("Content-Type", "application/json");
			
			con.connect();
			status = con.getResponseCode();
			message = con.getResponseMessage();
			
			bundle.putInt(RESPONSE_STATUS, status);
			bundle.putString(RESPONSE_MESSAGE, message);
			
			// Only a 200 reply gets a body; for other statuses the bundle carries just the status
			// and message, which getSessionUpdates logs.
			if(status == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line;
				StringBuilder response = new StringBuilder();				
				while((line=br.readLine()) != null) {
					// Every line gets a trailing newline, so a two-line reply "a", "b" becomes
					// "a\nb\n".
					response.append(line+"\n");
				}
				br.close();
				
				bundle.putString(RESPONSE_BODY, response.toString());				
			}
			
			return bundle;
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Null means no response at all, which getSessionUpdates treats as the end of polling.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}			
	}	

	@Override
	public IBinder onBind(Intent intent) {
		// The service can only be started, not bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
