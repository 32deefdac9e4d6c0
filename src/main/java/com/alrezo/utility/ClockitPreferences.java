/*
 * Gives static access to the default shared preferences: plain string put and get by key, the
 * active user parsed from JSON, and the session token and user id stored under the Constants keys,
 * returned either as a pair or as a request header map.
 */
package com.alrezo.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alrezo.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockitPreferences {
	
	public static void put(Context context, String code, String value){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(code, value);
		editor.commit();
		
	}
	
	public static String get(Context context, String code){
				
		// Returns null when the key is unset.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(code, null);
		
	}
	
	/**
	 * No stored user or a JSONException gives a null result; the stored string is written
	 * elsewhere under PROPERTY_ACTIVE_USER.
	 */
	public static User getActiveUser(Context context){
		
		String userStr = get(context, Constants.PROPERTY_ACTIVE_USER);
		User user = null;
		try {
			if (userStr != null)
				user = new User(new JSONObject(userStr));
		} catch (JSONException e) {
		}
		
		return user;
		
	}
	
	public static String[] getSessionTokenAndUserId(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sessionToken = prefs.getString(Constants.PROPERTY_SESSION_TOKEN, null);
		String userId = prefs.getString(Constants.PROPERTY_USER_ID, null);

		// Index 0 is the session token, index 1 the user id; either may be null if not stored.
		return new String[] {sessionToken, userId};
		
		
	}
	
	public static Map<String, String> getRequestHeaders(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sessionToken = prefs.getString(Constants.PROPERTY_SESSION_TOKEN, null);
		String userId = prefs.getString(Constants.PROPERTY_USER_ID, null);

		Map<String, String>  params = new HashMap<String, String>();  
		params.put(Constants.HEADER_USER_ID, userId);
		// Both values are null when nothing is stored, for example after logout removes these
		// keys.
		params.put(Constants.HEADER_SESSION_TOKEN, sessionToken);
		
		return params;
		
	}
	

}
