/*
 * Records a track on a satellite map from GPS fixes and button taps, which share position, the two
 * edge points and the Track. onLocationChanged keeps position current, moves the marker and
 * camera, and extends the path only once both edges are set. Timing points need a path and saving
 * needs a timing point, so by the time saveTrack runs both edges exist for performCalculation.
 * clearTrack resets the track, map and edges but keeps the last fix. Location updates arrive only
 * between onResume and onPause.
 */
package com.alrezo;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.model.track.Track;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

/**
 * Records a new track from GPS fixes: the track edge button marks the outer and then the inner edge
 * of the track (its width), then the fixes make the path while the user rides it, and the timing
 * point button marks the finish line first and then the other timing points where the user stands.
 * Save names the track and posts it; the result is RESULT_OK.
 */
public class NewTrackActivity extends Activity implements LocationListener,
		Response.Listener<JSONObject>, Response.ErrorListener {

	// A fix closer than this (metres) to the last path point does not extend the path.
	private static final double MIN_PATH_DISTANCE = 3.0;

	private LocationManager locationManager;
	private GoogleMap map;
	private Marker currentPositionMarker;
	private Track track;
	/**
	 * The latest fix, null until the first one arrives; edge taps and timing points use it.
	 */
	private LatLng position;
	/**
	 * Set by the first and second edge taps; once innerPoint is set, fixes start extending the
	 * path.
	 */
	private LatLng outerPoint;
	private LatLng innerPoint;

	private TextView txtStatus;
	private EditText editTextName;
	private CheckBox checkMultiRun;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_track);

		txtStatus = (TextView) findViewById(R.id.txtTrackStatus);
		editTextName = (EditText) findViewById(R.id.editTextTrackName);
		checkMultiRun = (CheckBox) findViewById(R.id.checkMultiRun);

		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.new_track_map)).getMap();
		map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

		track = new Track();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A minimum time and distance of 0 ask for every GPS fix; MIN_PATH_DISTANCE does the
		// thinning.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	protected void onPause() {
		// Updates stop while the activity is paused, so no fix is handled while it is out of view.
		locationManager.removeUpdates(this);
		super.onPause();
	}

	@Override
	public void onLocationChanged(Location location) {
		// The outer-edge prompt appears with the first fix.
		if (position == null) {
			txtStatus.setText(R.string.new_track_outer_edge);
		}
		position = new LatLng(location.getLatitude(), location.getLongitude());
		// The path is recorded once the width is measured, so walking across the track is not
		// part of it. The first fix then always starts the path (its distance is Double.MAX_VALUE).
		if (innerPoint != null && track.distanceFromLastPosition(position) >= MIN_PATH_DISTANCE) {
			// For example, a fix 2 m from the last point is skipped and a later one 3.5 m away is
			// added, so standing still adds no points.
			track.addPathPoint(position);
			// Only the newest segment is drawn, so each added point adds one polyline instead of
			// redrawing the whole path.
			map.addPolyline(track.getPolyLineFromLastTwoPositions());
		}
		updateMapViewport(position);
	}

	/**
	 * The first tap marks the outer edge of the track, the second the inner edge.
	 */
	public void setTrackEdge(View v) {
		if (position == null) {
			toast("No location yet");
		} else if (outerPoint == null) {
			outerPoint = position;
			txtStatus.setText(R.string.new_track_inner_edge);
		} else if (innerPoint == null) {
			innerPoint = position;
			txtStatus.setText(R.string.new_track_recording);
		}
	}

	/**
	 * The first point is the finish line; its suggestion says so, later ones give the path length
	 * so far.
	 */
	public void addTimingPoint(View v) {
		// The path stays empty until both edges are set, which needs a fix, so position is
		// non-null past this check.
		if (track.pathPoints.isEmpty()) {
			toast("Mark the track edges first");
			return;
		}
		// The point is placed at the current fix, where the user stands; its projection onto the
		// path waits until save.
		track.addTimingPoint(position);
		String suggestion = track.getTimepointSuggestion();
		map.addMarker(track.getLastTimingPointMarker().title(suggestion));
		txtStatus.setText(track.getLatestTrackTimingPoint().name + ": " + suggestion);
	}

	public void clearTrack(View v) {
		track.clearTrack();
		map.clear();
		// map.clear() already removed the marker, so the reference is dropped and the next fix
		// adds a fresh one.
		currentPositionMarker = null;
		outerPoint = null;
		innerPoint = null;
		// With a fix already in hand, the flow restarts at the outer edge.
		txtStatus.setText(position == null ? R.string.new_track_waiting : R.string.new_track_outer_edge);
	}

	/**
	 * The timing points are projected on the path with the measured width just before posting, so
	 * each one has its timing line whenever it was added.
	 */
	public void saveTrack(View v) {
		String name = editTextName.getText().toString().trim();
		if (name.isEmpty()) {
			editTextName.setError(getString(R.string.new_track_name_required));
			return;
		}
		// A timing point means a path exists, and so do both edges, which performCalculation
		// needs.
		if (track.hasNoTimingPoints()) {
			toast("Add the finish line first");
			return;
		}
		track.name = name;
		track.multiRunEnabled = checkMultiRun.isChecked();
		track.performCalculation(outerPoint, innerPoint);
		new Data(this, Data.DataType.ADD_TRACK, this, this).post(new Object[] { track });
	}

	@Override
	public void onResponse(JSONObject o) {
		toast("Track saved");
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(this);
		} else {
			toast("There was an error - please try again");
		}
	}

	private void updateMapViewport(LatLng position) {
		// Only one position marker exists at a time.
		if (currentPositionMarker != null) {
			currentPositionMarker.remove();
		}
		MarkerOptions marker = new MarkerOptions().position(position);
		marker.title("Your position");
		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_x_small));
		currentPositionMarker = map.addMarker(marker);

		// The camera follows every fix at one level below the map's maximum zoom, without
		// animation.
		CameraPosition cam = new CameraPosition.Builder().target(position).zoom(map.getMaxZoomLevel() - 1).build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(cam));
	}

	private void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
