/*
 * Tests the saved-sessions list and the session detail screen against TestBackend's server.
 * saveSession stores a session the way a finished recording does, through SaveActiveSessionRequest
 * on the app's request queue, with one run from timing point A to B and two heart-rate records.
 * postHorse stores the horse that session refers to. The tests open the list, or the detail screen
 * through open, and wait for their loads before checking views, dialogs, toasts and the map.
 */
package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrezo.app.AlreZoApplication;
import com.alrezo.model.Crossing;
import com.alrezo.model.Horse;
import com.alrezo.model.HorseGender;
import com.alrezo.model.Record;
import com.alrezo.model.Run;
import com.alrezo.model.Session;
import com.alrezo.model.User;
import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.alrezo.requests.session.SaveActiveSessionRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionsActivityTest {

	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms; a session started one DAY later is the newer one.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Before
	public void startServer() {
		TestBackend.server();
	}

	/** Stores a horse of the signed-in account on the server. */
	static Horse postHorse(TestBackend.Account owner, String name) throws Exception {
		Horse horse = new Horse();
		horse.setName(name);
		horse.setGender(HorseGender.FILLY);
		// The RFID is built from the name, so horses with different names get different RFIDs.
		horse.setRfid("985-" + name);
		owner.call("POST", "/users/" + owner.userId + "/horses", horse.toJSONObject());
		return horse;
	}

	private static TrackTimingPoint point(String name, double latitude) {
		// Both ends of the point share one coordinate at longitude -1; the two points used lie
		// 0.002 degrees of latitude apart.
		TrackTimingPoint p = new TrackTimingPoint(new LatLng(latitude, -1), new LatLng(latitude, -1), 0, 90.0, 270.0, 15.0, 15.0, false);
		p.name = name;
		// The letter is what the split label shows, giving "A - B".
		p.letter = name;
		p.externalId = UUID.randomUUID().toString();
		return p;
	}

	/** Saves, as the signed-in rider, one run from A to B in 13.456 s, the way a recording ends. */
	static Session saveSession(TestBackend.Account rider, Horse horse, long start) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Track track = new Track("Gallop", UUID.randomUUID().toString(), false);
		TrackTimingPoint a = point("A", 51.0), b = point("B", 51.002);
		track.timingPoints.add(a);
		track.timingPoints.add(b);
		// The session is built for the account passed in as rider.
		Session session = new Session(start, new User(rider.user), horse, track);
		Run run = new Run();
		// B is added before A. A is crossed at start + 1000 and B at start + 14456: 14456 - 1000 =
		// 13456 ms, which the detail screen shows as 13.46s.
		run.getCrossings().add(new Crossing(new BigDecimal(start + 14456), b));
		run.getCrossings().add(new Crossing(new BigDecimal(start + 1000), a));
		session.addRun(run);
		// Heart rates 120 and 140 are what give the 140 bpm maximum and the 130 bpm average
		// checked later.
		session.addRecord(new Record(0, 0, 120, 0, 51.0, -1.0, 10, 0, start));
		session.addRecord(new Record(0, 0, 140, 0, 51.002, -1.0, 12, 0, start + 15000));
		session.setEndTime(start + 60000);
		// A one-slot array lets the response lambda store the reply, and the await below blocks
		// until it does.
		final JSONObject[] reply = { null };
		((AlreZoApplication) context).getQueue().add(new SaveActiveSessionRequest(context, r -> reply[0] = r, null, session, horse.getExternalId()));
		TestBackend.await(() -> reply[0] != null);
		return session;
	}

	/**
	 * The intent comes from the generated builder, carrying the ids and display names the detail
	 * screen reads.
	 */
	private static ActivityController<ExtendedSessionActivity_> open(Session session, Horse horse) {
		return Robolectric.buildActivity(ExtendedSessionActivity_.class, ExtendedSessionActivity_.intent(RuntimeEnvironment.getApplication())
				.sessionId(session.getExternalId()).horseId(horse.getExternalId()).horseName(horse.getName())
				.riderName(session.getRider().getFullName()).trackName(session.getTrack().name).get()).setup();
	}

	@Test
	public void savedSessionsAreListedNewestFirstAndOneOpensWithItsSplits() throws Exception {
		TestBackend.logIn("Newcomer");
		SessionsActivity_ none = Robolectric.setupActivity(SessionsActivity_.class);
		// The empty-list toast is checked only after the progress bar has gone.
		TestBackend.await(() -> none.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("No sessions to show", ShadowToast.getTextOfLatestToast());

		TestBackend.Account rider = TestBackend.logIn("Rider");
		Horse horse = postHorse(rider, "Star");
		saveSession(rider, horse, 1700000000000L);
		SessionsActivity_ before = Robolectric.setupActivity(SessionsActivity_.class);
		// The first list is left to load before the second save.
		TestBackend.await(() -> ((ListView) before.findViewById(R.id.listViewSessions)).getAdapter() != null);
		// Opened again after a save, the list has the new session.
		Session newer = saveSession(rider, horse, 1700000000000L + DAY);
		SessionsActivity_ sessions = Robolectric.setupActivity(SessionsActivity_.class);
		ListView list = (ListView) sessions.findViewById(R.id.listViewSessions);
		TestBackend.await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// The session started a DAY later comes first.
		assertEquals(newer.getExternalId(), ((Session) list.getAdapter().getItem(0)).getExternalId());

		// Clicking position 0 starts the detail screen, which is then built from that intent.
		list.performItemClick(null, 0, 0);
		ExtendedSessionActivity_ session = Robolectric.buildActivity(ExtendedSessionActivity_.class,
				shadowOf(sessions).getNextStartedActivity()).setup().get();
		LinearLayout timings = (LinearLayout) session.findViewById(R.id.session_view_timings);
		TestBackend.await(() -> timings.getChildCount() > 0);
		assertEquals("Timings (Lap 1)", ((TextView) timings.getChildAt(0)).getText().toString());
		// Two children: the lap heading and the single A - B split.
		assertEquals(2, timings.getChildCount());
		assertEquals("A - B: ", text(session, R.id.session_timing));
		assertEquals("13.46s", text(session, R.id.session_timing_value));
		assertEquals("Star", text(session, R.id.session_view_horse_value));
		assertEquals("Gallop", text(session, R.id.session_view_track_value));
		assertEquals(new User(rider.user).getFullName(), text(session, R.id.session_view_rider_value));
		assertEquals("140 bpm", text(session, R.id.session_view_hr_max_value));
		assertEquals("130 bpm", text(session, R.id.session_view_hr_avg_value));
		assertFalse(text(session, R.id.session_view_start_time_value).isEmpty());
		MapFragment map = (MapFragment) session.getFragmentManager().findFragmentById(R.id.session_view_map);
		assertFalse(map.getMap().getPolylines().isEmpty());
		assertNotNull(map.getMap().getCamera());
	}

	@Test
	public void aRefusedSessionClosesAndAnUnknownOneOffersRetry() throws Exception {
		TestBackend.Account rider = TestBackend.logIn("Rider");
		Horse horse = postHorse(rider, "Star");
		Session session = saveSession(rider, horse, 1700000000000L);
		// The viewer is now neither the rider nor the horse's owner.
		TestBackend.logIn("Stranger");
		ExtendedSessionActivity_ screen = open(session, horse).get();
		TestBackend.await(screen::isFinishing);
		assertEquals("Only the rider and the horse's owner can view this session", ShadowToast.getTextOfLatestToast());

		// An id the server doesn't know: the retry dialog replaces the loading one; after Cancel none is left.
		session.setExternalId("unknown");
		open(session, horse);
		// Waits for the first dialog that is not the loading one.
		TestBackend.await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		retry.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the work the click posted before the dialogs are checked.
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void aSessionShownAgainHasItsLapAndPathOnce() throws Exception {
		TestBackend.Account rider = TestBackend.logIn("Rider");
		Horse horse = postHorse(rider, "Star");
		ActivityController<ExtendedSessionActivity_> screen = open(saveSession(rider, horse, 1700000000000L), horse);
		LinearLayout timings = (LinearLayout) screen.get().findViewById(R.id.session_view_timings);
		TestBackend.await(() -> timings.getChildCount() > 0);
		GoogleMap map = ((MapFragment) screen.get().getFragmentManager().findFragmentById(R.id.session_view_map)).getMap();
		int lines = map.getPolylines().size();

		// Leaving and returning must not add the lap's row or the path's polylines a second time.
		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, timings.getChildCount());
		assertEquals(lines, map.getPolylines().size());
	}

	/**
	 * Package-private and static, so the other helpers in this package can use it.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
