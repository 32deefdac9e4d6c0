/*
 * Drives the new-session flow end to end under Robolectric. chooseHorseAndTrack works through step
 * 1 and returns the intent for the recording screen. start binds and starts the session service
 * behind that screen, and ride feeds GPS fixes round a square so the screen times laps. Every test
 * relies on the fields set in setUp: the logged-in account with speeds in miles per hour, the
 * TestBackend server, and a GPS provider whose last known fix is at the square's start. Assertions
 * read the screen's views, spoken text and toasts, and what the server stored, polling with
 * TestBackend.await wherever the app works asynchronously.
 */
package com.alrezo;

import static com.alrezo.service.SquareRun.fix;
import static com.alrezo.service.SquareRun.onSquare;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.alrezo.backend.BackendServer;
import com.alrezo.model.Horse;
import com.alrezo.model.Session;
import com.alrezo.service.SessionService;
import com.alrezo.service.SquareRun;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Step 1 and the recording screen against the backend stand-in, with GPS fixes round a square. */
@RunWith(RobolectricTestRunner.class)
public class NewSessionActivityTest {

	/**
	 * The same Application backs the location, activity-manager and bind shadows, so what a test
	 * sets on one of them is what the activities see.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tests can read back the sessions and active sessions the server stored.
	 */
	private BackendServer server;
	private ShadowLocationManager gps;
	/**
	 * The account every recording posts as; live() and the saved-session lookup both match on its
	 * userId.
	 */
	private TestBackend.Account me;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.server();
		me = TestBackend.logIn("Rita");
		// Speeds shown in miles per hour.
		me.user.getJSONObject("settings").put("velocityUnit",
				new JSONObject().put("code", "MPH").put("factor", 0.621371).put("unitType", "VELOCITY"));
		// The unit is changed before use(). Its 0.621371 factor turns 20 m/s, which is 72 km/h,
		// into the 44.7 that the recording test expects.
		me.use();
		// Fixes are fed to the app through this shadow, both as the last known location and
		// through ride().
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Step 1's position marker comes from this fix, which is why chooseHorseAndTrack expects
		// it at onSquare(0).
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(onSquare(0), System.currentTimeMillis(), 0));
	}

	/**
	 * Polls until the newest dialog is showing and its title equals the given one exactly,
	 * trailing punctuation included, then returns that dialog. An older dialog that is still open
	 * never satisfies it.
	 */
	private static AlertDialog awaitDialog(String title) throws InterruptedException {
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Step 1: my horse, my track (also found nearby); Next gives the recording screen's intent. */
	private Intent chooseHorseAndTrack(String horseName, String trackName) throws Exception {
		Horse horse = new Horse();
		horse.setName(horseName);
		// The horse and track are posted before step 1 is built, so its lists load them from the
		// server.
		me.call("POST", "/users/" + me.userId + "/horses", horse.toJSONObject());
		me.call("POST", "/users/" + me.userId + "/tracks", SquareRun.track(me.userId, trackName));

		NewSessionStep1Activity step1 = Robolectric.buildActivity(NewSessionStep1Activity.class).setup().get();
		// Runs the posted main-thread work so the map and its position marker exist before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		Marker position = ((MapFragment) step1.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().get(0);
		assertEquals("Your position", position.getTitle());
		assertEquals(onSquare(0), position.getPosition());
		// Only the intent started for a result is checked; the pairing screen itself is not opened
		// here.
		step1.findViewById(R.id.btnHeartRate).performClick();
		assertEquals("com.alrezo.PairHRMonitorActivity",
				shadowOf(step1).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// With nothing chosen, Next shows a toast and moves on to nothing.
		step1.findViewById(R.id.btnNextStep).performClick();
		assertEquals("No horse selected", ShadowToast.getTextOfLatestToast());

		step1.findViewById(R.id.btnHorses).performClick();
		// Item 0 is taken to be the horse posted above.
		shadowOf(awaitDialog("Your horses")).clickOnItem(0);
		step1.findViewById(R.id.btnNextStep).performClick();
		assertEquals("No track selected", ShadowToast.getTextOfLatestToast());

		step1.findViewById(R.id.btnTracks).performClick();
		// Mine comes first, and once though the nearby search finds it too.
		AlertDialog tracks = awaitDialog("Choose Track: ");
		// Counts list entries equal to the track name; a track offered both as mine and as nearby
		// would count 2.
		int mine = 0;
		for (int i = 0; i < tracks.getListView().getCount(); i++) {
			mine += trackName.equals(tracks.getListView().getItemAtPosition(i)) ? 1 : 0;
		}
		assertEquals(1, mine);
		// Item 0 is the user's own track, which is listed first.
		shadowOf(tracks).clickOnItem(0);
		assertEquals(trackName, ((TextView) step1.findViewById(R.id.txtTrack)).getText().toString());

		step1.findViewById(R.id.btnNextStep).performClick();
		// Next now asks for confirmation, and its positive button continues.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(step1).getNextStartedActivity();
		// Skips started intents that carry no component; the first one with a component is the
		// recording screen's.
		while (next.getComponent() == null) {
			next = shadowOf(step1).getNextStartedActivity();
		}
		// The chosen horse travels to the recording screen as a Serializable extra.
		assertEquals(horseName, ((Horse) next.getSerializableExtra("horse")).getName());
		return next;
	}

	/** The recording screen, started; the service runs as the home screen would have started it. */
	private ActivityController<NewSessionActivity> start(Intent intent, ServiceController<SessionService> service) {
		// Registered before the screen is built, so the bind the screen makes during setup
		// receives this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionService.class),
				service.get().onBind(null));
		ActivityController<NewSessionActivity> screen = Robolectric.buildActivity(NewSessionActivity.class, intent).setup();
		// Start starts the service by intent. The next line delivers that intent to the service
		// with flags 0 and start id 1, as the system would.
		screen.get().findViewById(R.id.btnStartEndSession).performClick();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Fixes round the square at 20 m/s, one a second, from 5 m past the corner. */
	private void ride(int fixes) {
		// Both clocks are read once, so consecutive fixes are exactly 1 s apart on wall time and
		// on elapsed realtime alike.
		long time = System.currentTimeMillis();
		long elapsed = SystemClock.elapsedRealtime();
		for (int k = 1; k <= fixes; k++) {
			// Fix k lies 5 + 20(k-1) m along the square at time + k seconds: k=1 is at 5 m and 1
			// s, k=2 at 25 m and 2 s, so 20 m per second matches the speed passed in.
			Location l = fix(onSquare(5 + 20 * (k - 1)), time + 1000L * k, 20);
			// Milliseconds become nanoseconds: (elapsed + 1000k) × 1,000,000.
			l.setElapsedRealtimeNanos((elapsed + 1000L * k) * 1000000L);
			gps.simulateLocation(l);
			// Idling after every fix lets the app handle it before the next one arrives.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void recordsLapsHearsTheSplitsAndSavesTheRuns() throws Exception {
		Intent intent = chooseHorseAndTrack("Storm", "Square one");
		ServiceController<SessionService> service = Robolectric.buildService(SessionService.class).create();
		NewSessionActivity screen = start(intent, service).get();
		// While recording starts, End is disabled; it is enabled only after laps are recorded, as
		// checked further down.
		assertTrue(!screen.findViewById(R.id.btnStartEndSession).isEnabled());

		// Two and a half laps at 20 m/s, one fix a second: lines A, B, A, B, A, B.
		ride(54);

		ListView splits = (ListView) screen.findViewById(R.id.listSplitTimes);
		// Six crossings give five intervals between consecutive crossings, hence five split rows.
		assertEquals(5, splits.getAdapter().getCount());
		TextView row = (TextView) splits.getAdapter().getView(3, null, splits).findViewById(R.id.itemTime);
		assertEquals("10.00", row.getText().toString());
		assertEquals("44.7", ((TextView) screen.findViewById(R.id.txtSpeed)).getText().toString());
		assertEquals("MPH", ((TextView) screen.findViewById(R.id.lblSpeedUnit)).getText().toString());
		assertEquals("--", ((TextView) screen.findViewById(R.id.txtHeartRate)).getText().toString());
		// The spoken split ends with a space, which the comparison includes.
		assertEquals("10 seconds ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// 54 records and 6 crossings, sent 5 at a time.
		TestBackend.await(() -> live().optJSONArray("updates") != null && live().optJSONArray("updates").length() == 60);

		assertTrue(screen.findViewById(R.id.btnStartEndSession).isEnabled());
		screen.findViewById(R.id.btnStartEndSession).performClick();
		TestBackend.await(() -> "Session saved successfully".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject saved = null;
		// Keeps the last session whose riderId is this account's.
		for (JSONObject s : server.sessions()) {
			saved = me.userId.equals(s.getString("riderId")) ? s : saved;
		}
		JSONArray runs = saved.getJSONArray("runs");
		// Each lap is a run from finish line to finish line; the lap in progress at End is kept.
		assertEquals(3, runs.length());
		for (int i = 0; i < runs.length(); i++) {
			JSONArray crossings = runs.getJSONObject(i).getJSONArray("crossings");
			// Crossings A, B, A, B, A, B split into runs [A, B, A], [A, B, A] and [A, B]. A finish
			// line closes one run and opens the next, so the counts are 3, 3 and 2, and every run
			// starts at A.
			assertEquals(i < 2 ? 3 : 2, crossings.length());
			assertEquals("A", crossings.getJSONObject(0).getJSONObject("timingPoint").getString("letter"));
		}
		// All 54 fixes are saved as records.
		assertEquals(54, saved.getJSONArray("records").length());
		// No strap: the -1 readings are not averaged.
		assertEquals(0, new Session(saved).getHeartRateAvg().signum());
		// After the save, the live session on the server is marked ENDED and still holds all 60
		// updates.
		TestBackend.await(() -> live().optJSONArray("updates").length() == 60 && "ENDED".equals(live().optString("state")));
	}

	@Test
	public void discardingEndsTheActiveSession() throws Exception {
		Intent intent = chooseHorseAndTrack("Blaze", "Square two");
		NewSessionActivity screen = start(intent, Robolectric.buildService(SessionService.class).create()).get();
		// The home screen is opened only once the server shows the session ACTIVE.
		TestBackend.await(() -> "ACTIVE".equals(live().optString("state")));
		// Home, bound to the running service, offers the current session.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SessionService.class);
		// Lists the session service as running in the activity manager, which is what makes the
		// home screen offer the current session.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		ListView home = (ListView) Robolectric.buildActivity(HomeScreenActivity_.class).setup().get().findViewById(R.id.listViewHome);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Current Session", ((TextView) home.getAdapter().getView(0, null, home).findViewById(R.id.menuItemTitle)).getText().toString());

		// Back asks before discarding, and the positive button confirms.
		screen.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestBackend.await(() -> "ENDED".equals(live().optString("state")));
		assertTrue(screen.isFinishing());
		// The service lives on for the next session, but lets the CPU sleep.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aSaveCutShortByLeavingIsSentOnReturnAndTheServiceUnboundOnce() throws Exception {
		// As on a device, unbinding does not call onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		ActivityController<NewSessionActivity> screen = start(chooseHorseAndTrack("Dusk", "Square three"),
				Robolectric.buildService(SessionService.class).create());
		// One lap: lines A, B, A.
		ride(24);
		assertTrue(screen.get().findViewById(R.id.btnStartEndSession).isEnabled());
		screen.get().findViewById(R.id.btnStartEndSession).performClick();
		// Leaving straight after End cuts the save short; the resume is what sends it.
		screen.pause().resume();
		TestBackend.await(() -> "Session saved successfully".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one session for this rider, so the save is sent once and not twice.
		assertEquals(1, server.sessions().stream().filter(s -> me.userId.equals(s.optString("riderId"))).count());

		// The service is not listed as running, so the return bound nothing and leaving unbinds nothing.
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		// Only this second pause is measured against the count taken above.
		screen.pause();
		assertEquals(unbound, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void theClockStopsWithTheScreen() throws Exception {
		ActivityController<NewSessionActivity> screen = start(chooseHorseAndTrack("Ember", "Square four"),
				Robolectric.buildService(SessionService.class).create());
		TextView clock = (TextView) screen.get().findViewById(R.id.txtTime);
		// The screen is destroyed first, so any clock update still scheduled would have to come
		// from a leftover timer.
		screen.pause().stop().destroy();
		// Cleared so that any later write by the clock would show.
		clock.setText("");
		// Advancing the looper by a second runs anything due in that time, but the text stays
		// empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", clock.getText().toString());
	}

	@Test
	public void withoutHorsesTheTrainersAreOfferedAndATrackWithoutTimingPointsIsTaken() throws Exception {
		// A second account owns the horse; connecting it to this one is what lets step 1 offer it
		// under Trainers.
		TestBackend.Account tom = TestBackend.register("Tom");
		Horse horse = new Horse();
		horse.setName("Bay");
		tom.call("POST", "/users/" + tom.userId + "/horses", horse.toJSONObject());
		ConnectionsActivityTest.connect(tom, me);
		// The track's timing points are replaced with an empty array, and step 1 still accepts it.
		me.call("POST", "/users/" + me.userId + "/tracks", SquareRun.track(me.userId, "Bare").put("timingPoints", new JSONArray()));
		ActivityController<NewSessionStep1Activity> step1 = Robolectric.buildActivity(NewSessionStep1Activity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		step1.get().findViewById(R.id.btnHorses).performClick();
		shadowOf(awaitDialog("Trainers")).clickOnItem(0);
		shadowOf(awaitDialog("Tom's horses")).clickOnItem(0);
		assertEquals("Bay", ((TextView) step1.get().findViewById(R.id.txtHorse)).getText().toString());

		// Left and back while the tracks load.
		step1.get().findViewById(R.id.btnTracks).performClick();
		// Leaving and returning while the tracks load must still end with the track dialog shown.
		step1.pause().resume();
		AlertDialog tracks = awaitDialog("Choose Track: ");
		assertEquals("Bare", tracks.getListView().getItemAtPosition(0));
		shadowOf(tracks).clickOnItem(0);
		assertEquals("Bare", ((TextView) step1.get().findViewById(R.id.txtTrack)).getText().toString());
	}

	/** My live session on the server (state, updates), or {} before it started. */
	private JSONObject live() {
		try {
			// Active sessions are matched on the nested rider.userId.
			for (JSONObject a : server.activeSessions()) {
				if (me.userId.equals(a.getJSONObject("rider").getString("userId"))) {
					return a;
				}
			}
			// An empty object makes optJSONArray return null and optString return "", so every
			// await on live() stays false until the session exists.
			return new JSONObject();
		} catch (JSONException e) {
			// Rethrown unchecked so that live() can be called inside await lambdas.
			throw new IllegalStateException(e);
		}
	}
}
