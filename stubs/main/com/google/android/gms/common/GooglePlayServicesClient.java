// Stand-in for Google Play services' GooglePlayServicesClient (Play services can't be had here):
// the connection callbacks a client such as the LocationClient stand-in reports to.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
