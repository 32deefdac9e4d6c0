package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrezo.model.track.Track;
import com.alrezo.service.SessionService;
import com.alrezo.utility.MapMath;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The tracks screens against the backend stand-in: my tracks, nearby tracks, a track's details and
 * recording a new one. Each test works in its own area, as the server outlives the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksActivityTest {

	/**
	 * Field initialisers run for each test instance, after Robolectric has set up the application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void setUp() {
		TestBackend.server();
		// Enables GPS on the shadow location manager, so simulated fixes on that provider are
		// delivered to listeners.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void myTracksAreListedAndATapOpensTheTrack() throws Exception {
		LatLng here = new LatLng(52.0, 5.0);
		// A track by another user is posted first, so a count of 2 below also shows that the list
		// holds only this user's tracks.
		post(TestBackend.logIn("Otto"), track("Not mine", here));
		TestBackend.Account me = TestBackend.logIn("Mia");
		post(me, track("Oval", here));
		post(me, track("Hill", here));
		// The binder is registered before the activity is built, so any bind during setup reaches
		// it.
		bindSessionService();

		TracksActivity_ activity = Robolectric.buildActivity(TracksActivity_.class).setup().get();
		ListView mine = (ListView) page(activity, 0).findViewById(R.id.tracks_list);
		TestBackend.await(() -> mine.getAdapter().getCount() == 2);
		// Oval was posted before Hill and is listed first.
		assertEquals("Oval", ((Track) mine.getAdapter().getItem(0)).name);

		shadowOf(mine).performItemClick(1);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExtendedTrackActivity.class.getName(), details.getComponent().getClassName());
		// The tapped track reaches the details screen as the serializable extra "trackData".
		assertEquals("Hill", ((Track) details.getSerializableExtra("trackData")).name);
	}

	@Test
	public void nearbyTabListsTracksNearestFirstAndTakesTheMenu() throws Exception {
		LatLng here = new LatLng(48.0, 2.0);
		TestBackend.Account other = TestBackend.logIn("Nils");
		// The three tracks lie due east at 3000 m, 200 m and 50 km. The test expects only the
		// first two, nearest first, so the 50 km one is out of the nearby range.
		post(other, track("Far", MapMath.pointBearingDistanceMeters(here, 90, 3000)));
		post(other, track("Near", MapMath.pointBearingDistanceMeters(here, 90, 200)));
		post(other, track("Elsewhere", MapMath.pointBearingDistanceMeters(here, 90, 50000)));
		// Nora owns no tracks, so her own list loads empty and its progress bar ends up hidden.
		TestBackend.logIn("Nora");
		bindSessionService();
		// The position is set before the activity starts, so the nearby search has a fix to use.
		shadowOf(locationManager).simulateLocation(fix(here));

		ActivityController<TracksActivity_> controller = Robolectric.buildActivity(TracksActivity_.class).setup();
		TracksActivity_ activity = controller.get();
		// Selects the nearby tab through the action bar's navigation.
		activity.getActionBar().setSelectedNavigationItem(1);
		ListView nearby = (ListView) page(activity, 1).findViewById(R.id.tracks_list);
		View mineProgress = page(activity, 0).findViewById(R.id.progressBarTracks);
		// The test waits for both tabs to finish loading, so the refresh check below starts with
		// no request in flight.
		TestBackend.await(() -> nearby.getAdapter().getCount() == 2 && mineProgress.getVisibility() == View.GONE);
		assertEquals("Near", ((Track) nearby.getAdapter().getItem(0)).name);
		assertEquals("Far", ((Track) nearby.getAdapter().getItem(1)).name);

		// Only the visible tab's fragment answers the host's menu.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// The refresh shows the progress bar on the nearby page only.
		assertEquals(View.VISIBLE, page(activity, 1).findViewById(R.id.progressBarTracks).getVisibility());
		assertEquals(View.GONE, mineProgress.getVisibility());

		// Leaving while the refresh is under way cancels it; coming back sends it again.
		controller.pause().resume();
		// The list shows again once the resent refresh has finished, and it still holds the same
		// two tracks.
		TestBackend.await(() -> nearby.getVisibility() == View.VISIBLE);
		assertEquals(2, nearby.getAdapter().getCount());
	}

	@Test
	public void trackDetailsDrawTheTrackAndGoUpToTracksOrHomeAfterAPush() throws Exception {
		TestBackend.Account me = TestBackend.logIn("Tess");
		Track recorded = track("Oval", new LatLng(45.0, 7.0));
		// multiRunEnabled set to true is shown as "Yes" on the details screen.
		recorded.multiRunEnabled = true;
		// As the list and the push get it from the server.
		Track track = new Track(new JSONObject(post(me, recorded)));

		Intent intent = new Intent(app, ExtendedTrackActivity.class).putExtra("trackData", track);
		ExtendedTrackActivity activity = Robolectric.buildActivity(ExtendedTrackActivity.class, intent).setup().get();
		// Runs the posted work, such as the map setup, before the views and the map are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Oval", ((TextView) activity.findViewById(R.id.track_view_name_value)).getText().toString());
		assertEquals("Yes", ((TextView) activity.findViewById(R.id.track_view_multi_run_value)).getText().toString());
		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.session_view_map)).getMap();
		// The path, then a left and a right timing line and a marker for each of the two timing points.
		assertEquals(4, map.getPolylines().get(0).getOptions().getPoints().size());
		// One path plus two lines for each of the two timing points gives 1 + 2 × 2 = 5. The
		// path's 4 points are the ones track() adds at 0, 50, 100 and 150 m.
		assertEquals(5, map.getPolylines().size());
		assertEquals(2, map.getMarkers().size());
		// Camera bounds being set means the map was fitted to the track.
		assertNotNull(map.getCamera().bounds);

		// Up goes to the manifest's parent (Robolectric records no navigateUpTo).
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(TracksActivity_.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());

		// The same intent, now marked as opened from a push, makes Back open the home screen.
		intent.putExtra("isNotificationIntent", true);
		ExtendedTrackActivity fromPush = Robolectric.buildActivity(ExtendedTrackActivity.class, intent).setup().get();
		fromPush.onBackPressed();
		assertEquals(HomeScreenActivity_.class.getName(), shadowOf(fromPush).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recordedTrackIsSavedAndListedOnReturn() throws Exception {
		TestBackend.Account me = TestBackend.logIn("Rita");
		// One earlier track, so the list has a known count of 1 before the new track is recorded.
		post(me, track("Old", new LatLng(44.0, 9.0)));
		bindSessionService();
		ActivityController<TracksActivity_> controller = Robolectric.buildActivity(TracksActivity_.class).setup();
		TracksActivity_ tracks = controller.get();
		ListView mine = (ListView) page(tracks, 0).findViewById(R.id.tracks_list);
		TestBackend.await(() -> mine.getAdapter().getCount() == 1);

		shadowOf(tracks).clickMenuItem(R.id.action_add_track);
		// Pausing stands in for the tracks screen going to the background while the new screen
		// runs.
		controller.pause();
		// The recorded intent is reused below to deliver the result back to this request.
		IntentForResult started = shadowOf(tracks).getNextStartedActivityForResult();
		NewTrackActivity activity = Robolectric.buildActivity(NewTrackActivity.class, started.intent).setup().get();
		TextView status = (TextView) activity.findViewById(R.id.txtTrackStatus);

		// Across the track from its outer to its inner edge (8 m), then along it northwards.
		LatLng finish = new LatLng(44.0, 8.0);
		// The first edge tap is 8 m east of the finish (bearing 90) and the second is at the
		// finish, which gives the saved width of "8.0".
		at(MapMath.pointBearingDistanceMeters(finish, 90, 8));
		activity.findViewById(R.id.btnTrackEdge).performClick();
		at(finish);
		activity.findViewById(R.id.btnTrackEdge).performClick();
		// The first timing point, at the finish, becomes A and the finish line.
		at(finish);
		activity.findViewById(R.id.btnTimingPoint).performClick();
		assertEquals("Timing Point A: Finish line", status.getText().toString());
		at(MapMath.pointBearingDistanceMeters(finish, 0, 50));
		// Point B is taken 101 m north of the finish. The test checks the status text exactly as
		// the screen shows it.
		at(MapMath.pointBearingDistanceMeters(finish, 0, 101));
		activity.findViewById(R.id.btnTimingPoint).performClick();
		assertEquals("Timing Point B: 100.0m", status.getText().toString());
		// The last fix, at 150 m north, extends the path before saving.
		at(MapMath.pointBearingDistanceMeters(finish, 0, 150));
		((EditText) activity.findViewById(R.id.editTextTrackName)).setText("Gallops");
		((CheckBox) activity.findViewById(R.id.checkMultiRun)).setChecked(true);
		activity.findViewById(R.id.btnSaveTrack).performClick();
		// Saving posts to the server; the screen finishes with RESULT_OK once the reply arrives.
		TestBackend.await(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// Index 1 because "Old", posted first, is at index 0.
		JSONObject saved = new JSONObject(me.call("GET", "/users/" + me.userId + "/tracks", null)).getJSONArray("tracks").getJSONObject(1);
		assertEquals("Gallops", saved.getString("name"));
		assertEquals(true, saved.getBoolean("multiRunEnabled"));
		assertEquals("8.0", saved.getString("trackWidth"));
		assertEquals(4, saved.getJSONArray("pathPoints").length());
		JSONArray points = saved.getJSONArray("timingPoints");
		assertEquals(true, points.getJSONObject(0).getBoolean("finishLine"));
		// B lies on the path, 101 m north of the finish line; its timing line runs east-west.
		assertEquals(8.0, points.getJSONObject(1).getDouble("longitude"), 1e-9);
		// The tolerance is 1 cm.
		assertEquals(101, MapMath.distanceBetween(finish, new LatLng(points.getJSONObject(1).getDouble("latitude"), 8.0)), 0.01);
		// The bearing is stored in radians; π/2 is 90°.
		assertEquals(Math.PI / 2, points.getJSONObject(1).getDouble("bearing"), 1e-6);

		// My list was cached before; the result brings the new track into it.
		shadowOf(tracks).receiveResult(started.intent, Activity.RESULT_OK, null);
		// The result is delivered before resume, as Android does with onActivityResult and
		// onResume, so the resumed screen reloads with the new track.
		controller.resume();
		TestBackend.await(() -> mine.getAdapter().getCount() == 2);
		assertEquals("Gallops", ((Track) mine.getAdapter().getItem(1)).name);
	}

	/**
	 * A track recorded as NewTrackActivity does: a path 150 m north from start, the finish line at
	 * start and point B 100 m on, 8 m wide.
	 */
	private static Track track(String name, LatLng start) {
		Track track = new Track();
		track.name = name;
		track.addPathPoint(start);
		track.addTimingPoint(start);
		track.addPathPoint(MapMath.pointBearingDistanceMeters(start, 0, 50));
		track.addPathPoint(MapMath.pointBearingDistanceMeters(start, 0, 100));
		track.addTimingPoint(MapMath.pointBearingDistanceMeters(start, 0, 100));
		track.addPathPoint(MapMath.pointBearingDistanceMeters(start, 0, 150));
		// The two edge points are 8 m apart across the track, the same ones the recording test
		// taps.
		track.performCalculation(MapMath.pointBearingDistanceMeters(start, 90, 8), start);
		return track;
	}

	private static String post(TestBackend.Account account, Track track) throws Exception {
		// Posts the track with this account's id as owner and returns the server's JSON reply,
		// which is the track as the server stored it.
		return account.call("POST", "/users/" + account.userId + "/tracks", track.toJSONObject(account.userId));
	}

	/** The session service the nearby tab binds; it follows the GPS as the app's would. */
	private void bindSessionService() {
		// Creates a real service and registers its binder, so the activity's bindService connects
		// to this instance. onBind gets no intent.
		SessionService service = Robolectric.buildService(SessionService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionService.class), service.onBind(null));
	}

	private void at(LatLng position) {
		shadowOf(locationManager).simulateLocation(fix(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Location fix(LatLng position) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(position.latitude);
		location.setLongitude(position.longitude);
		// Accuracy is in metres. The fix is stamped with both the current wall-clock time and
		// elapsed time, so it counts as fresh.
		location.setAccuracy(3);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static View page(TracksActivity_ activity, int position) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". The call
		// throws if that page has not been created yet.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}
}
