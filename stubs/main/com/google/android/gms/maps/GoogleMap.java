// Stand-in for Google Play services Maps' GoogleMap (the map renderer can't be had here): it keeps
// the markers, lines and camera that the app gives it, draws nothing, and reports itself loaded
// on the main thread as soon as a callback is set.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraUpdate camera;

	/**
	 * The type is ignored, unlike the real map.
	 */
	public void setMapType(int type) {
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options);
		polylines.add(line);
		return line;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		camera = update;
		if (callback != null) {
			// onFinish runs at once inside this call, not after an animation as on the real map.
			callback.onFinish();
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public float getMaxZoomLevel() {
		// Fixed here; the real value depends on map type and place.
		return 21f;
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public CameraUpdate getCamera() {
		return camera;
	}
}
