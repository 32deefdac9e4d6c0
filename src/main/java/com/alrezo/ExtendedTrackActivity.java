/*
 * Shows one track passed in as the serializable extra "trackData": its lines and timing points on
 * a frozen satellite map, its name, and whether multi-run is enabled. The camera fit to the timing
 * points is prepared in onCreate and applied when the map finishes loading. When the
 * isNotificationIntent flag is set, both Up and Back first rebuild the home screen's task stack,
 * so leaving does not close the app.
 */
package com.alrezo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.widget.TextView;

import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public class ExtendedTrackActivity extends Activity implements GoogleMap.OnMapLoadedCallback {

	private GoogleMap map;

	private Track track;

	/**
	 * Set only when the track has timing points. The map-loaded callback is registered only in
	 * that case, so it never sees a null value.
	 */
	private CameraUpdate cu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extended_track);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The track arrives whole in the intent, so this screen makes no network request.
		track = (Track) getIntent().getSerializableExtra("trackData");

		renderMapSection();
		renderDetailsSection();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Launched from a notification there is no parent activity below, so the home screen
			// and its parents are started as a new stack before navigating up to it.
			if (getIntent().getBooleanExtra("isNotificationIntent", false)) {
				Intent intent = new Intent(this, HomeScreenActivity_.class);
				TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();

				NavUtils.navigateUpTo(this, intent);
			} else {
				NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
			}
		}

		// The superclass result is returned even after handling Up.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (getIntent().getBooleanExtra("isNotificationIntent", false)) {
			Intent intent = new Intent(this, HomeScreenActivity_.class);
			TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();

			NavUtils.navigateUpTo(this, intent);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onMapLoaded() {
		map.animateCamera(cu);
		disableMapGestures();
	}

	private void renderDetailsSection() {
		TextView tvTrackName = (TextView) findViewById(R.id.track_view_name_value);
		TextView tvTrackMulti = (TextView) findViewById(R.id.track_view_multi_run_value);

		String trackName = track.name;
		// Maps the boolean flag to a Yes or No label for display.
		String trackMulti = track.multiRunEnabled ? "Yes" : "No";

		tvTrackName.setText(trackName);
		tvTrackMulti.setText(trackMulti);
	}

	private void renderMapSection() {
		initMap();
		// The track draws itself onto the map before the bounds are gathered.
		track.updateMapWithTracks(map);

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (TrackTimingPoint p : track.timingPoints) {
			MarkerOptions marker = getTimingPointMarker(p);
			builder.include(marker.getPosition());
		}

		// build() throws without a timing point, so such a track leaves the camera where it is.
		// Uses 100 px of padding.
		if (!track.timingPoints.isEmpty()) {
			cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
			map.setOnMapLoadedCallback(this);
		}
	}

	private void initMap() {
		if (map == null) {
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.session_view_map)).getMap();
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}

	private void disableMapGestures() {
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
	}

	private MarkerOptions getTimingPointMarker(TrackTimingPoint ttp) {
		// Prefers the intersection position and falls back to the point's own coordinates. The
		// marker is used here only for that position.
		LatLng markerPos = ttp.getIsecLatLng();

		if (markerPos == null) {
			markerPos = ttp.getLatLng();
		}

		MarkerOptions marker = new MarkerOptions().position(markerPos);

		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_green_small));
		marker.anchor(0.5f, 0.5f);

		return marker;
	}

}
