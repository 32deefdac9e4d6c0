/*
 * Keeps string payloads in default shared preferences, keyed by a resource URL under the
 * com.alrezo.cache. prefix, each wrapped with its save time as a CacheRepoItem JSON string. save
 * stamps and writes an entry; load returns it only while it is at most ten minutes old, going
 * through checkTimestampUpToDate and loadCache, which both read and parse the stored entry.
 */
package com.alrezo.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheUtils {
	
	
	private Context context;
	private static final String PROPERTY_PREFIX = "com.alrezo.cache.";
	
	// Cache duration in milliseconds
	private long SECOND = 1000;
	private long MINUTE = 60 * SECOND;
	/**
	 * 10 × 60 × 1000 = 600000 ms.
	 */
	private long CACHE_DURATION = 10 * MINUTE;
	
	
	public enum ResourceType{
		HORSES,
		CONNECTIONS
	}
		
	public CacheUtils(Context ctx){
		this.context = ctx;
	}
	
	/**
	 * Returns null when there is no entry, it cannot be parsed, or it is older than the limit; the
	 * entry is read and parsed twice.
	 */
	public String load(String resourceUrl){
		
		String data = null;
		if(checkTimestampUpToDate(resourceUrl)){
			
			CacheRepoItem cacheItem = loadCache(resourceUrl);
			if(cacheItem!=null){
				data = cacheItem.data;
			}
			
		} 
		return data;
	}
	
	public void save(String resourceUrl, String data){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		CacheRepoItem cacheItem = new CacheRepoItem(data, this.now());
		
		editor.putString(PROPERTY_PREFIX+resourceUrl, cacheItem.toJSONObject().toString());
		editor.commit();
		
		return;
	}
	
	
	public boolean checkTimestampUpToDate(String resourceUrl){
		
		boolean up2date = false;
		
		CacheRepoItem cacheItem = loadCache(resourceUrl);
		if(cacheItem!=null){
			
			Long timestamp = cacheItem.timestamp;
			Long duration = now()-timestamp;
			
			// Inclusive: an entry saved at t is still current at t + 600000 ms and stale at t +
			// 600001.
			up2date = (duration<=CACHE_DURATION ? true : false);
			
		}
		
		return up2date;
		
	}
	
	
	private CacheRepoItem loadCache(String resourceUrl){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		CacheRepoItem cacheItem = null;
		
		String objStr = prefs.getString(PROPERTY_PREFIX+resourceUrl, null);
		if(objStr!=null){
			
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(objStr);
				cacheItem = new CacheRepoItem(jsonObj);
			} catch (JSONException e) {
				Log.e("CacheUtils", "JSONException "+e.getMessage());
			}
			
		}
		
		return cacheItem;
	}
	
	
	private Long now(){
		
		return System.currentTimeMillis();
		
	}
	
}
