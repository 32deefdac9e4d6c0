// Stand-in for Google Play services Maps' Polyline: a line added to a GoogleMap stand-in.
package com.google.android.gms.maps.model;

public final class Polyline {

	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	/**
	 * Maps' Polyline has no getOptions.
	 */
	public PolylineOptions getOptions() {
		return options;
	}
}
