// Stand-in for Google Play services Maps' Marker: a marker added to a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final MarkerOptions options;
	private final List<Marker> owner;

	/**
	 * Later edits to these options change this marker, unlike Maps.
	 */
	public Marker(MarkerOptions options, List<Marker> owner) {
		this.options = options;
		this.owner = owner;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public void remove() {
		owner.remove(this);
	}
}
