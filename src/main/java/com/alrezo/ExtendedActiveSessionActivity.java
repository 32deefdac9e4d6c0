/*
 * Shows one live session on a map with a running clock, speed, heart rate and split times. Each
 * resume sends a subscribe request through the shared Volley queue. A successful response fills
 * the labels, draws the track, starts the clock, replays the stored updates and starts a
 * background service. That service sends later updates back to this activity as broadcasts.
 * Records extend the drawn path, and crossings produce split times that are shown and spoken; an
 * ended broadcast opens a closing dialog. onPause undoes what onResume set up, and records and the
 * last crossing time survive so that replayed updates can be skipped.
 */
package com.alrezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.app.AlreZoApplication;
import com.alrezo.model.ActiveSession;
import com.alrezo.model.ActiveSessionUpdate;
import com.alrezo.model.ActiveSessionUpdates;
import com.alrezo.model.Crossing;
import com.alrezo.model.Record;
import com.alrezo.model.User;
import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.alrezo.requests.ActiveSessionSubscribeRequest;
import com.alrezo.service.ActiveSessionService_;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.SplitTimesCollection;
import com.alrezo.utility.Utility;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views and the activeSessionId extra are filled by the AndroidAnnotations-generated subclass,
 * so the activity has to be started as that subclass, and the views exist only after
 * setContentView in onCreate.
 */
@EActivity
public class ExtendedActiveSessionActivity extends Activity 
	implements GoogleMap.OnMapLoadedCallback, TextToSpeech.OnInitListener {

	private static final String TAG = ExtendedActiveSessionActivity.class.getSimpleName();
	/**
	 * The clock is recomputed every 100 ms, even though the label shows only whole seconds.
	 */
	private static final int REFRESH_RATE = 100; // refresh rate millis.
	
	private Handler handler = new Handler();
	/**
	 * Set only by a successful subscribe; startUpdates passes it to the service together with
	 * activeSessionId.
	 */
	private String subscriptionId;
	private SplitTimesCollection splitTimes = new SplitTimesCollection();
	
	private GoogleMap map;
	/**
	 * Computed in renderMapSection and applied only in onMapLoaded.
	 */
	private CameraUpdate cu;
	private User user;
	Track track;

	private Runnable startTimer;
	private ProgressDialog progress;
	private AlertDialog dialogFinished;
	private TextToSpeech tts;
	private RequestQueue queue;
	/**
	 * Time of the newest crossing handled so far; zero means none yet. The first crossing then
	 * only sets the baseline and yields no split.
	 */
	private long lastCrossingTime;
	private long elapsedTime;
	
	@ViewById(R.id.txtSplitOne) TextView txtSplit1;
	@ViewById(R.id.txtSplitTwo) TextView txtSplit2;

	// ViewById injects UI components
	// Extra injects data from previous intent
	@Extra String activeSessionId;
	@ViewById(R.id.txtSessionTime) TextView txtTime;
	@ViewById(R.id.active_session_horse_value) TextView tvHorseName;
	@ViewById(R.id.active_session_track_value) TextView tvTrackName;
	@ViewById(R.id.active_session_rider_value) TextView tvRiderName;
	@ViewById(R.id.txtHeartRate) TextView tvHeartRate;
	@ViewById(R.id.txtSpeed) TextView tvSpeed;
	@ViewById(R.id.lblSpeedUnit) TextView tvSpeedUnit;
	@ViewById(R.id.txtMaxSpeed) TextView tvMaxSpeed;
	@ViewById(R.id.lblMaxSpeedUnit) TextView tvMaxSpeedUnit;
	
	private static final float pathLineWidth = 3f;
	private static final int pathLineColor = Color.BLUE;
	

	/**
	 * Records kept in increasing timestamp order and never cleared here, so the path grows across
	 * pause and resume.
	 */
	List<Record> records = new ArrayList<Record>();
	/**
	 * Stays null until the first batch of updates, which starts it at zero.
	 */
	private BigDecimal maxSpeed = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extended_active_session);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		queue = ((AlreZoApplication)getApplicationContext()).getQueue();	
		
		// Reset only here and not on resume, so crossings replayed after a resubscribe are
		// recognised as old.
		lastCrossingTime = 0;
	}
	
	@Override
	protected void onResume() {
		
		// initiate textToSpeech
		tts = new TextToSpeech(this, this);
		tts.setSpeechRate(1f);
		// init broadcast receiver 
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alrezo.ACTION_UPDATE_RECIVED");
		filter.addAction("com.alrezo.ACTION_UPDATE_ENDED");
		// From API 33 a receiver must say whether other apps may reach it; the updates come from
		// this app's own service.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		
		
		// get settings..
		user = ClockitPreferences.getActiveUser(getApplicationContext());
		// onPause clears user again, and formatSpeedText reads its settings, so speeds can be
		// formatted only while the activity is resumed.
		tvSpeedUnit.setText(user.getSettings().getVelocityDisplayCode());
		tvMaxSpeedUnit.setText(user.getSettings().getVelocityDisplayCode());
		
		// Subscribes again on every resume; the response carries the stored updates, and
		// newSessionUpdates filters out those already shown.
		subscribe();
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		// remove timer runnable
		handler.removeCallbacks(startTimer);
		// clean up
		user = null;
		if(queue != null) queue.cancelAll(this);
		if(tts != null){
			tts.stop();
			tts.shutdown();
		}
		// Pairs with the registration in onResume; both run on every cycle, so the receiver is
		// never registered twice.
		unregisterReceiver(receiver);
		// Stops the update service started by startUpdates, so no broadcasts arrive while paused.
		Intent updateService = ActiveSessionService_.intent(this).get();
		stopService(updateService);
		dismissProgressBar();
		dismissDialogFinished();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// When opened from the session notification there is no parent in the back stack, so home
		// is rebuilt behind this activity once it is left, not when it is only recreated.
		if(getIntent().getBooleanExtra("isNotificationIntent", false) && isFinishing()){
			// intent is from active session notification..
			// start home activity (create)
			Intent intent = new Intent(this,HomeScreenActivity_.class);
			
			TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
		}
		super.onDestroy();
	}
	
	private void setHeartRateTv(int heartrate) {
		// A value of -1 means no heart-rate reading and is shown as "--".
		if(heartrate == -1) tvHeartRate.setText("--");
		else tvHeartRate.setText(heartrate + "");
	}
	
	private void subscribe() {
		initProgressBar("Subscribing...");
		ActiveSessionSubscribeRequest req = new ActiveSessionSubscribeRequest(this, listenerSubscribe, errorListenerSubscribe, getSubscribeParams());
		queue.add(req);
		
	}
	
	private void startUpdates() {
		Intent updateService = ActiveSessionService_.intent(this).get();
		// Both ids are needed by the service, which is why startUpdates runs only from the
		// subscribe success path, after subscriptionId is set.
		updateService.putExtra("activeSessionId", activeSessionId);
		updateService.putExtra("subscriptionId", subscriptionId);
		startService(updateService);
	}
	
	
	private Response.Listener<JSONObject> listenerSubscribe = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Log.w(TAG+"Subscribe", response.toString());
			try {
				dismissProgressBar();
				
				// A JSONException in any parse step skips everything after it, including the
				// clock, the replay and the service start, and only a toast is shown.
				subscriptionId = response.getString("subscriptionId");
				// restore active session
				ActiveSession activeSession = new ActiveSession(response.getJSONObject("activeSession"));
				// get list of last updates
				ActiveSessionUpdates ups = new ActiveSessionUpdates(response);
				List<ActiveSessionUpdate> updates = ups.updates;
				
				setTextViews(activeSession);
				
				// track has to be set before renderMapSection and before the replayed records
				// below, because each record redraws the map from track.timingPoints.
				track = activeSession.getTrack();
				renderMapSection();
	
				// The session start is subtracted from System.currentTimeMillis(), so it has to be
				// epoch milliseconds for the clock to be right.
				final long startTime = activeSession.getSessionStart().longValue();
				
				startTimer = new Runnable() {
		
					@Override
					public void run() {
						elapsedTime = System.currentTimeMillis() - startTime;
						updateTime(elapsedTime);
						// Reposts itself every REFRESH_RATE ms until onPause removes it.
						handler.postDelayed(this, REFRESH_RATE);
					}
				};
				handler.removeCallbacks(startTimer);
				handler.postDelayed(startTimer, 0);

				newSessionUpdates(updates);
				Toast.makeText(ExtendedActiveSessionActivity.this, "Subscribe successfull", Toast.LENGTH_SHORT).show();
				startUpdates();
			} catch (JSONException e) {
				Toast.makeText(ExtendedActiveSessionActivity.this, "Subscribe error", Toast.LENGTH_SHORT).show();
			}
		}
		
		private void setTextViews(ActiveSession activeSession) {
			// "No info" stands in when the session or that part of it is missing.
			String horseName = "No info";
			String riderName = "No info";
			String trackName = "No info";
			
			if(activeSession != null && activeSession.getHorse() != null)
				horseName = activeSession.getHorse().getName();
			if(activeSession != null && activeSession.getRider() != null)
				riderName = activeSession.getRider().getFullName();
			
			if(activeSession != null && activeSession.getTrack() != null)
				trackName = activeSession.getTrack().name;
			
			tvHorseName.setText(horseName);
			tvTrackName.setText(trackName);
			tvRiderName.setText(riderName);
		}
	};
	
	private Response.ErrorListener errorListenerSubscribe = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// subscribe failed
			dismissProgressBar();
			Toast.makeText(ExtendedActiveSessionActivity.this, "Subscribe unsuccessfull", Toast.LENGTH_SHORT).show();
		}
	};
	
	
	private String[] getSubscribeParams() {
		return new String[]{"-1",activeSessionId};
	}
	
	
	// session timer ------------------
	private void updateTime(double milliseconds){
		String text = calculateTimeMinutes(milliseconds);
		txtTime.setText(text);
	}
	
	@Override
	public void onInit(int status) {
		Log.i(TAG, "OnInit Text to speech");
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "This Language is not supported");
			}
		} else {
			Log.e("TTS", "Initilization Failed!");
		}
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra holds JSON text with the same update list shape as the subscribe
				// response; a parse error is logged and that whole batch is dropped.
				if(intent.getAction().equals("com.alrezo.ACTION_UPDATE_RECIVED")){
					Log.d(TAG, "Recived new session updates");
					try {
						JSONObject jsonObject = new JSONObject(intent.getStringExtra("active session update"));
						// get list of last updates
						ActiveSessionUpdates ups = new ActiveSessionUpdates(jsonObject);
						List<ActiveSessionUpdate> updates = ups.updates;
						newSessionUpdates(updates);
						
					} catch (JSONException e1) {
						Log.e(TAG, e1.getMessage());
					}
				}else if(intent.getAction().equals("com.alrezo.ACTION_UPDATE_ENDED")){
					showDialogFinished();
				}
			}
		};
		
	protected void newSessionUpdates(List<ActiveSessionUpdate> updates) {
		// Starts at zero lazily, so the first record always sets the maximum.
		if(maxSpeed == null)maxSpeed = new BigDecimal(0);
		for (ActiveSessionUpdate u : updates) {
			switch (u.updateType) {
			case RECORD:
				Record r = u.record;
				// A subscribe after a resume replays updates already shown.
				if (!records.isEmpty() && r.getTs().compareTo(records.get(records.size() - 1).getTs()) <= 0) break;
				records.add(r);
				Log.v(TAG, "Record received: " + r.getLatLng().latitude + " - " + r.getLatLng().longitude);
				renderMapSection();
				BigDecimal currentSpeed = r.getSp();
				setSpeed(currentSpeed);
				setHeartRateTv(r.getHr().intValue());
				
				break;

			case CROSSING:
				Crossing c = u.crossing;
				Log.v(TAG, "Crossing received: " + c.timingPoint.letter);
				long crossingTime = c.crossingTime.longValue();
				// Crossings not newer than the last one are skipped, which also drops those
				// replayed after a resubscribe.
				if (crossingTime <= lastCrossingTime) break;
				if(lastCrossingTime > 0){
					// The split is the difference in milliseconds; for a baseline of 60,000 and a
					// crossing at 125,500 it is 65,500, shown as "65.50" and spoken as "1 minute 5
					// point 5 seconds".
					double splitTime = c.crossingTime.doubleValue() - lastCrossingTime;
					// QUEUE_FLUSH cuts off any split still being spoken, so only the newest is
					// heard.
					tts.speak(getSpeechText(splitTime), TextToSpeech.QUEUE_FLUSH, null);
					addSplitTime(splitTime);
				}
				lastCrossingTime = crossingTime;
				
				break;
	
			default:
				break;
			}
		}
	}
	
	private void setSpeed(BigDecimal currentSpeed) {
		tvSpeed.setText(formatSpeedText(currentSpeed));
		
		// find max
		if(currentSpeed.doubleValue() > maxSpeed.doubleValue()) maxSpeed = currentSpeed;
		tvMaxSpeed.setText(formatSpeedText(maxSpeed));
	}
	
	private String formatSpeedText(BigDecimal speed) {
		String speedCode = user.getSettings().getVelocityDisplayCode();
		double s = speed.doubleValue();
		s = user.getSettings().convertSpeedToUserSettings(s);
		// Rounds to two decimals after converting to the user's unit, so 7.256 becomes 7.26.
		s = round(s);
		return (s + " " + speedCode);
	}
	
	private void addSplitTime(double splitTime) {
		
		// The formatted text is stored, not the raw milliseconds.
		splitTimes.add(calculateTime(splitTime));
		
		txtSplit1.setText(splitTimes.getRecent());
		txtSplit2.setText(splitTimes.getLast());
		
	}

	/**
	 * Whole minutes and seconds, each padded to two digits with no cap on minutes: 65,000 ms gives
	 * "01:05" and 754,000 ms gives "12:34".
	 */
	private static String calculateTimeMinutes(double time)
	{
		String minutes = "00";
		String seconds = "00";
		
		long millisecond = (long) time;
		long second = millisecond / 1000;
		long minute = second / 60;
		
		second = second % 60;
		if(second!=0){
			seconds = String.valueOf(second);
			if (second > 0 && second < 10)
			{
				seconds = "0" + seconds;
			}
		}
		if(minute!=0){
			minutes = String.valueOf(minute);
			if(minute > 0 && minute < 10){
				minutes = "0" + minutes;
			}
		}
		return minutes + ":" + seconds; 
	}
	
	/**
	 * Seconds with two decimals and a leading zero below ten: 5,300 ms gives 5.3, then "05.3",
	 * then "05.30". Exactly zero gives "00.00".
	 */
	private static String calculateTime(double time){
		String out = null;
		if(time == 0){ out = "00.00";}
		else{
			double seconds = time / 1000; 
			seconds = (double) Math.round(seconds * 100) / 100;
			out = seconds + "";
			if(seconds < 10) {
				// set leading zero
				out = "0" + seconds;
			}
			// Only the digits after the dot are checked, so a single decimal digit gets a trailing
			// zero.
			String substring = out.substring(out.indexOf(".") + 1);
			// pad to two decimals
			if(substring.length() < 2){
				out = out + "0";
			}
		}
		return out;
	}
	
	private String getSpeechText(double time) {
		String text = "";
		double secs = time / 1000;
		// The cast applies before the division, so seconds are truncated first: 65.5 s gives 65 /
		// 60 = 1 minute.
		long mins = (long) secs / 60;
		// minutes ----------------
		if(mins != 0) {
			String minutes = String.valueOf(mins);
			String suffix = " minutes ";
			if(minutes.equals("1")) suffix = " minute ";
			text = text + minutes + suffix;
		}
		// seconds
		secs = secs % 60;
		if(secs != 0){
			String seconds = String.valueOf(round(secs));
			String suffix = " seconds ";
			// remove .0
			if(seconds.endsWith(".0")) {
				seconds = seconds.replace(".0", "");
			}
			
			// Same rule as minutes, applied after ".0" is dropped.
			if(seconds.equals("1")) suffix = " second ";
			// Spaced out so the speech engine reads the decimal point and each digit.
			seconds = formatSeconds(seconds);
			text = text + seconds + suffix;
		}
		return text;
	}
	
	/**
	 * Make text to speech find the dot in split time.
	 */
	private String formatSeconds(String seconds) {
		// Strings without a dot, such as "20" after ".0" is dropped, are returned unchanged.
		int pointPosition = seconds.indexOf('.');
		if (pointPosition != -1) {
			String firstPart = seconds.substring(0, pointPosition);
			String secondPart = seconds.substring(pointPosition);

			char[] secs = secondPart.toCharArray();
			secondPart = " ";
			int lastIndex = secs.length - 1;
			// Puts a space after every character but the last, so ".25" becomes " . 2 5" and the
			// result reads "5 point 2 5".
			for (int i = 0; i < lastIndex; i++) {
				secondPart = secondPart + secs[i] + " ";
			}
			secondPart += secs[lastIndex];
			// create string to have spaces
			seconds = (firstPart + secondPart).replace(".", "point");
			return seconds;
		}
		return seconds;
	}
	
	private double round(double num){
		// Rounds half up to two decimals through Math.round on the value times 100.
		return (double) Math.round(num * 100) / 100;
	}



	@Override
	public void onMapLoaded() {
		// The callback is registered only after cu is set in renderMapSection, so it is not null
		// here.
		map.moveCamera(cu);
		// Gestures are disabled so the view stays on the computed timing-point bounds.
		disableMapGestures();
	}

	private void disableMapGestures() {
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
	}
	
	private void initMap()	{
        // The map is fetched from the fragment once and reused; satellite mode is set only then.
        if (map == null) {
            map = ((MapFragment) getFragmentManager().findFragmentById(R.id.session_view_map)).getMap();
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            
        }
    }
	
	/**
	 * Called on subscribe and on every record, so tracks, the full path and the camera bounds are
	 * redrawn each time, over a cleared map.
	 */
	private void renderMapSection() {
		initMap();
		// Clears the earlier path and overlays before everything is drawn again.
		map.clear();
		
		// Add all the existing tracks
		track.updateMapWithTracks(map);
		
		this.drawPath(map);
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		
		for (TrackTimingPoint p : track.timingPoints) {
			MarkerOptions marker = getTimingPointMarker(p);
			builder.include(marker.getPosition());
		}
		
		// The camera fits all timing points with 100 px padding. It is applied only in
		// onMapLoaded, because a bounds update needs the map to be laid out first. A track
		// without timing points has no bounds, and the camera stays where it is.
		if(!track.timingPoints.isEmpty()){
			cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
			
			map.setOnMapLoadedCallback(this);
		}
	}
	
	private MarkerOptions getTimingPointMarker(TrackTimingPoint ttp) {
		// If we have a path and have an exact intersection position - show the marker on the map for the exact intersection position
		LatLng markerPos = ttp.getIsecLatLng();
		if (markerPos == null) { 
			markerPos = ttp.getLatLng();
		}
		
		MarkerOptions marker = new MarkerOptions()
				.position(markerPos);
				
		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_green_small));
		// Centres the icon on the position.
		marker.anchor(0.5f, 0.5f);
		
		return marker;
	}
	
	public void drawPath(GoogleMap map) {
		PolylineOptions path = this.getPolyLineForPath();
		map.addPolyline(path);
	}
	
	/**
	 * Joins the records in list order; with no records the polyline is still returned, styled but
	 * without points.
	 */
	private synchronized PolylineOptions getPolyLineForPath() {
		PolylineOptions ret = new PolylineOptions();
		
		// set width & color
		ret.width(pathLineWidth);
		ret.color(pathLineColor);
		
		if(records != null && records.size() > 0) {
			
			for (Record record : records) {
				ret.add(record.getLatLng());
			}
			
			return ret;
		}
		else
			return ret;
	}
	
	// *** Dialogs ****
	
	
	private void showDialogFinished(){
		// Not cancelable, so only Ok closes it; Ok returns RESULT_OK with the launch intent and
		// finishes the activity.
		dialogFinished = new AlertDialog.Builder(this)
				.setMessage("Session has finished.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							Intent i = getIntent();
							setResult(RESULT_OK, i);
							ExtendedActiveSessionActivity.this.finish();
						}
				}).create();
		// A dialog is not shown for an activity that is already leaving.
		if(!this.isFinishing()) dialogFinished.show();
	}

	private void dismissDialogFinished(){
		// Called from onPause so that the dialog does not outlive the visible activity.
		if(dialogFinished != null) dialogFinished.dismiss();
	}
	
	private void initProgressBar(String message){
		// Each call makes a new dialog and replaces the reference, so dismissProgressBar reaches
		// only the latest one.
		progress = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		
		progress.setMessage(message);
		Utility.initAndShowProgressDialog(progress);
	}
	
	private void dismissProgressBar(){
		if(progress != null) progress.dismiss();
	}
	
	
	// action bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
	
		switch (item.getItemId()) {
		    case android.R.id.home:
		    	// app icon in action bar clicked; go home
		    	NavUtils.navigateUpFromSameTask(this);
		    	break;
		
			default:
				// Other items go to the default handling, and its result is returned.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
