/*
 * Pairs a cached string with its save time in milliseconds and converts to and from a JSON object
 * with keys data and timestamp, the string form CacheUtils stores in preferences.
 */
package com.alrezo.utility;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheRepoItem {
	
	public String data;
	public Long timestamp;
	
	
	public CacheRepoItem(String data, Long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}
	
	/**
	 * Throws JSONException when either key is absent.
	 */
	public CacheRepoItem(JSONObject jsonObj) throws JSONException{
		this.data = jsonObj.getString("data");
		this.timestamp = jsonObj.getLong("timestamp");
	}
	
	public JSONObject toJSONObject(){
		JSONObject objCache = new JSONObject();
		try {
			objCache.put("data", data);
            objCache.put("timestamp", timestamp);
		} catch (JSONException e) {
			Log.e("CacheRepoItem", "JSONException"+e.getMessage());
		}
		return objCache;
	}
	
	

}
