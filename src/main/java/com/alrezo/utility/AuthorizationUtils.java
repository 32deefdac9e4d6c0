/*
 * Signs the user out: stops SessionService, deletes the stored login keys, then opens the login
 * screen in a fresh task with the old one cleared.
 */
package com.alrezo.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alrezo.LoginActivity_;
import com.alrezo.service.SessionService;

public class AuthorizationUtils {

	// stop services, unset user, send back to login
	public static void logout(Context context){
		
	    // stop services
	    Intent intent = new Intent(context, SessionService.class);
	    context.stopService(intent);
	    
	    // destroy data
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
        // Key resolves to com.clockit.eq.loggedIn; cache entries under com.alrezo.cache. are not
        // removed here.
        editor.remove(Constants.PROPERTY_PREFIX+"loggedIn");
		editor.remove(Constants.PROPERTY_SESSION_TOKEN);
		editor.remove(Constants.PROPERTY_USER_ID);
		editor.remove(Constants.PROPERTY_ACTIVE_USER);
		// commit() writes synchronously, so the keys are gone before the login screen is launched.
		editor.commit();
		
		// send to Login
		
		
        LoginActivity_.intent(context)
			  .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
			  .start();
		
		return;
	}
	
}
