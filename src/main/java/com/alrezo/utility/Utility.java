/*
 * Two Android helpers: one checks for a connected active network, the other makes a ProgressDialog
 * an indeterminate spinner that can't be cancelled and then shows it.
 */
package com.alrezo.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utility {

	public static boolean hasInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, so the null test must come
		// before isConnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Shows the dialog as a spinner that the user can't cancel; the caller dismisses it.
	 */
	public static void initAndShowProgressDialog(ProgressDialog dialog) {
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}
}
