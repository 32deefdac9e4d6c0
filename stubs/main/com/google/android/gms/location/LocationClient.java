// Stand-in for Google Play services' LocationClient (the fused location provider can't be had
// here): it hands everything on to Android's LocationManager. Connecting always succeeds and is
// reported on the main thread, as the real client reports it later rather than inside connect().
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final List<android.location.LocationListener> forwarders = new ArrayList<android.location.LocationListener>();
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// failedListener is dropped, so no failure is ever reported.
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
		for (android.location.LocationListener forwarder : forwarders) {
			locationManager.removeUpdates(forwarder);
		}
		forwarders.clear();
	}

	public Location getLastLocation() {
		// Only the GPS provider's last fix, where the real client returns the fused provider's.
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Fixes come from the GPS for high accuracy, otherwise from the network provider; the
	 * request ends by itself after its number of updates.
	 */
	public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
		// Works without connect(); the real client throws when not connected.
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			private int delivered;

			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
				if (++delivered >= request.numUpdates) {
					locationManager.removeUpdates(this);
					forwarders.remove(this);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		forwarders.add(forwarder);
		locationManager.requestLocationUpdates(provider(request.priority), request.interval, 0, forwarder,
				Looper.getMainLooper());
	}

	private static String provider(int priority) {
		return priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
	}
}
