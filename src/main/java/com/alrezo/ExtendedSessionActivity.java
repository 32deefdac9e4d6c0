/*
 * Shows one recorded session for the horseId and sessionId extras. Each resume builds a new Data
 * loader with this activity as both its response and error listener, shows a loading dialog, and
 * passes any JSON that getData returns straight to onResponse. A parsed Session is drawn in four
 * sections: details, map, heart-rate statistics and per-lap split times. The map's camera fit is
 * computed while drawing but applied only in onMapLoaded. Errors log the user out, close the
 * screen with the server's message, or offer a retry that forces a reload through the same loader.
 */
package com.alrezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.model.Crossing;
import com.alrezo.model.Run;
import com.alrezo.model.Session;
import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.alrezo.utility.Utility;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class ExtendedSessionActivity extends Activity implements GoogleMap.OnMapLoadedCallback,
		Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = "ExtendedSessionActivity";

	/**
	 * Loading dialog, replaced by each initProgressBar call; dismissProgressBar handles it being
	 * null.
	 */
	private ProgressDialog progress;

	private GoogleMap map;

	/**
	 * Last parsed session; every render method reads it, so they may run only after onResponse has
	 * set it.
	 */
	private Session session;

	/**
	 * Loader created anew in each sendRequest; refresh and onPause use whichever instance is
	 * current.
	 */
	private Data data;

	/**
	 * Camera move fitted to the timing points, stored by renderMapSection and used once the map
	 * reports it has loaded.
	 */
	private CameraUpdate cu;

	/**
	 * The two ids select the session to load, while the three names are shown as given and are not
	 * taken from the session data.
	 */
	@Extra
	String horseId;
	@Extra
	String sessionId;
	@Extra
	String horseName;
	@Extra
	String riderName;
	@Extra
	String trackName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extended_session);
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume, so the request and the loading dialog start on every return
		// to this screen, not only the first.
		sendRequest();

		super.onResume();
	}

	@Override
	protected void onPause() {
		dismissProgressBar();

		// data is still null if the activity pauses before its first resume.
		if (data != null) {
			// Cancelling here stops responses from arriving and rendering into a paused activity.
			data.cancelAllRequests();
		}

		super.onPause();
	}

	@Override
	public void onMapLoaded() {
		// newLatLngBounds needs the map's final size, which is why the camera waits for this
		// callback. The map is then frozen so the fitted view stays as shown.
		map.animateCamera(cu);
		disableMapGestures();
	}

	@Override
	public void onResponse(JSONObject o) {
		try {
			// A JSONException ends handling here with the retry dialog. Only a parsed session is
			// rendered and passed to data.save.
			session = new Session(o);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException " + e.getMessage());
			showRetryDialog();
			return;
		}

		// After a successful parse the order is render, then hide the dialog, then hand the raw
		// JSON to data.save.
		if (session != null) {
			showSessionInfo();

			dismissProgressBar();

			data.save(o);
		} else {
			showRetryDialog();
		}
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		// An authorization failure logs out and shows no dialog.
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(this);
		} else {
			// Network failures carry no response
			if (e.networkResponse != null && e.networkResponse.statusCode == 400) {
				// A 400 carries its user-facing text in this response header. It is shown as a
				// long toast, and the activity then finishes rather than offering a retry.
				String clockitMessage = e.networkResponse.headers.get("X-ClockitMessage");

				Toast.makeText(getApplication(), clockitMessage, Toast.LENGTH_LONG).show();
				dismissProgressBar();

				finish();
			} else {
				showRetryDialog();
			}

			// Reached on every branch except logout, including after finish().
			Log.e(TAG, "" + e.getMessage());
		}
	};

	private void initProgressBar() {
		progress = new ProgressDialog(this);
		progress.setMessage("Loading data...");

		// The dialog is configured and shown by the utility.
		Utility.initAndShowProgressDialog(progress);
	}

	private void dismissProgressBar() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	private void sendRequest() {
		initProgressBar();

		// The string array gives the loader the horse id and then the session id.
		data = new Data(this, Data.DataType.SESSION, this, this, new String[] { horseId, sessionId });

		// A non-null result is rendered at once through the same path as a network response.
		JSONObject res = data.getData();
		if (res != null) {
			onResponse(res);
		}
	}

	/**
	 * Needs data from an earlier sendRequest. The true argument asks the existing loader to load
	 * again instead of using its stored result.
	 */
	public void refresh() {
		initProgressBar();

		data.getData(true);
	}

	private MarkerOptions getTimingPointMarker(TrackTimingPoint ttp) {
		// Prefers the intersection position and falls back to the timing point's own coordinates.
		LatLng markerPos = ttp.getIsecLatLng();

		if (markerPos == null) {
			markerPos = ttp.getLatLng();
		}

		MarkerOptions marker = new MarkerOptions().position(markerPos);

		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_green_small));
		// Centres the small circle icon on the position instead of hanging it from its bottom
		// edge.
		marker.anchor(0.5f, 0.5f);

		return marker;
	}

	private void initMap() {
		// The map is looked up and set to satellite once, then reused for later renders.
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

	private void showRetryDialog() {
		// The loading dialog can't be cancelled, so it must not stay behind the retry dialog.
		dismissProgressBar();
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage("An error occurred while loading data from the server.")
				.setCancelable(true).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("Retry", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						refresh();
					}
				}).create();

		dialog.show();
	}

	/**
	 * Details come first, then map, statistics and timings. Each section reads the same session.
	 */
	private void showSessionInfo() {
		renderDetailsSection();
		renderMapSection();
		renderStatisticsSection();
		renderTimingsSection();
	}

	private void renderTimingsSection() {
		LinearLayout timingsList = (LinearLayout) findViewById(R.id.session_view_timings);

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 1 px bottom margin leaves a gap between stacked rows. All headers and rows share
		// this one params object.
		lparams.setMargins(0, 0, 0, 1);

		// Each resume renders again, so the rows of the last rendering go first. With no runs, the
		// timings section stays empty.
		timingsList.removeAllViews();
		if (session.getRuns() != null) {
			for (Run run : session.getRuns()) {
				renderRun(timingsList, lparams, run);
			}
		}
	}

	private void renderRun(LinearLayout timingsList, LinearLayout.LayoutParams lparams, Run run) {

		TextView headerView = (TextView) getLayoutInflater().inflate(R.layout.session_details_header, null);
		headerView.setLayoutParams(lparams);
		// Lap numbers start at 1 and follow the run's position in the session's list.
		headerView.setText("Timings (Lap " + (session.getRuns().indexOf(run) + 1) + ")");
		timingsList.addView(headerView);

		List<Crossing> crossings = run.getCrossings();

		// Sorts the list getCrossings returns, in place, by ascending crossing time, so
		// neighbouring entries are consecutive crossings.
		Collections.sort(crossings, new CrossingComparator());

		// n crossings give n-1 split rows, one per neighbouring pair. With zero or one crossing,
		// only the header is added.
		for (int i = 0; i < crossings.size() - 1; i++) {
			renderCrossingPoint(timingsList, lparams, crossings, i);
		}
	}

	private void renderCrossingPoint(LinearLayout timingsList, LinearLayout.LayoutParams lparams, List<Crossing> crossings, int i) {

		int j = i + 1;
		RelativeLayout wrap = (RelativeLayout) getLayoutInflater().inflate(R.layout.session_details_item, null).findViewById(
				R.id.session_list_item_wrap);
		wrap.setLayoutParams(lparams);

		TextView tvCrossing = (TextView) wrap.findViewById(R.id.session_timing);
		TextView tvCrossingValue = (TextView) wrap.findViewById(R.id.session_timing_value);

		String itemText = "";

		itemText += crossings.get(i).timingPoint.name;
		itemText += " - ";
		itemText += crossings.get(j).timingPoint.name;
		itemText += ": ";

		// After the ascending sort this difference is zero or negative, which is why the absolute
		// value is taken below.
		BigDecimal timing = crossings.get(i).crossingTime.subtract(crossings.get(j).crossingTime);

		// The value is divided by 1000 and labelled in seconds. For times 12345 and 15678 the
		// difference is -3333, giving 3.333, and rounding round(333.3)=333 shows "3.33s".
		double timingAbs = Math.abs(timing.doubleValue()) / 1000.0;
		// Rounds to two decimals. Trailing zeros are not padded, so 2.5 shows as "2.5s".
		timingAbs = Math.round(100 * timingAbs) / 100.0;

		String timingText = timingAbs + "s";

		tvCrossing.setText(itemText);
		tvCrossingValue.setText(timingText);

		timingsList.addView(wrap);
	}

	private void renderStatisticsSection() {
		TextView twHrMax = (TextView) findViewById(R.id.session_view_hr_max_value);
		twHrMax.setText(session.getHeartRateMax() + " bpm");

		TextView tvHrAvg = (TextView) findViewById(R.id.session_view_hr_avg_value);
		tvHrAvg.setText(session.getHeartRateAvg() + " bpm");
	}

	private void renderMapSection() {
		Track track = session.getTrack();

		initMap();
		// Each resume draws again, so what the last rendering drew goes first.
		map.clear();
		// The track is drawn first and the session's path on top of it.
		track.updateMapWithTracks(map);

		session.drawPath(map);

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		// Only timing points decide the camera bounds. The path drawn by drawPath does not widen
		// them.
		for (TrackTimingPoint p : track.timingPoints) {
			MarkerOptions marker = getTimingPointMarker(p);
			builder.include(marker.getPosition());
		}

		// Leaves 100 px of padding between the outermost points and the map edge.
		cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
		map.setOnMapLoadedCallback(this);
	}

	private void renderDetailsSection() {
		// Shows month/day/year with a 12-hour clock and AM/PM marker. The US locale keeps that
		// marker in English on any device.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);

		String formattedStartTime = "";
		formattedStartTime += session.getFormattedStartDate(sdf);

		TextView tvStartTime = (TextView) findViewById(R.id.session_view_start_time_value);
		tvStartTime.setText(formattedStartTime);

		String formattedEndTime = "";
		formattedEndTime += session.getFormattedEndDate(sdf);

		TextView tvEndTime = (TextView) findViewById(R.id.session_view_end_time_value);
		tvEndTime.setText(formattedEndTime);

		TextView tvHorseName = (TextView) findViewById(R.id.session_view_horse_value);
		TextView tvTrackName = (TextView) findViewById(R.id.session_view_track_value);
		TextView tvRiderName = (TextView) findViewById(R.id.session_view_rider_value);

		tvHorseName.setText(horseName);
		tvTrackName.setText(trackName);
		tvRiderName.setText(riderName);

	}

	/**
	 * Orders crossings by ascending crossingTime using BigDecimal.compareTo, so values that differ
	 * only in scale, such as 1.0 and 1.00, compare as equal.
	 */
	public class CrossingComparator implements Comparator<Crossing> {

		@Override
		public int compare(Crossing lhs, Crossing rhs) {
			return lhs.crossingTime.compareTo(rhs.crossingTime);
		}

	}

}
