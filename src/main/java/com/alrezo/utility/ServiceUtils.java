/*
 * Checks whether SessionService is currently running by scanning the list of running services.
 */
package com.alrezo.utility;

import android.app.ActivityManager;
import android.content.Context;

import com.alrezo.service.SessionService;

public class ServiceUtils {

	// true when SessionService is among the running services
	public static boolean isSessionServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lifts the limit so the service cannot be missed through a cut-short
		// list; the match is by exact class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (SessionService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
