// Stand-in for Google Play services Maps' UiSettings: which map controls are on.
package com.google.android.gms.maps;

public final class UiSettings {

	/**
	 * Only stored here; in Maps the setters change the map's controls.
	 */
	boolean gestures = true, compass = true, myLocationButton = true, zoomControls = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}
}
