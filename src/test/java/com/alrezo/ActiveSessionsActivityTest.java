/*
 * Robolectric scenarios for following another user's live session. setUp registers an owner and a
 * rider, posts the owner's horse and builds one ActiveSession on a square track. The rider's
 * start, update and end requests go through the app's Volley queue. The owner's list screen,
 * follow screen and poll service are driven through Robolectric controllers. Each rider request
 * waits until a reply, or a null for an error, lands in replies, so the server state is in place
 * before the owner's screens are checked.
 */
package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrezo.app.AlreZoApplication;
import com.alrezo.model.ActiveSession;
import com.alrezo.model.ActiveSessionUpdate;
import com.alrezo.model.ActiveSessionUpdates;
import com.alrezo.model.Crossing;
import com.alrezo.model.Horse;
import com.alrezo.model.Record;
import com.alrezo.model.track.Track;
import com.alrezo.requests.session.EndActiveSessionRequest;
import com.alrezo.requests.session.SendActiveSessionUpdatesRequest;
import com.alrezo.requests.session.StartSessionRequest;
import com.alrezo.service.ActiveSessionService_;
import com.alrezo.service.SquareRun;
import com.android.volley.Request;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowTextToSpeech;

/** A rider records through the recording requests; the horse's owner lists the session and follows it. */
@RunWith(RobolectricTestRunner.class)
public class ActiveSessionsActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Success listeners add the reply and error listeners add null, so the list's size counts
	 * answered requests of either kind.
	 */
	private final List<JSONObject> replies = new ArrayList<JSONObject>();
	private TestBackend.Account owner, rider;
	private Horse horse;
	/**
	 * Its session id links the rider's requests to the intent the owner's list sends to the follow
	 * screen.
	 */
	private ActiveSession live;

	@Before
	public void setUp() throws Exception {
		TestBackend.server();
		owner = TestBackend.register("Olga");
		rider = TestBackend.register("Remy");
		horse = new Horse();
		horse.setName("Comet");
		owner.call("POST", "/users/" + owner.userId + "/horses", horse.toJSONObject());
		live = new ActiveSession(horse, rider.userId, new Track(SquareRun.track(owner.userId, "Square")),
				new BigDecimal(System.currentTimeMillis()));
	}

	/** Sends one of the rider's requests, built while the app acts as the rider. */
	private void asRider(RequestMaker maker) throws Exception {
		// The request is built while the rider is the active user. The owner is made active again
		// before it is queued, so every later screen runs as the owner.
		rider.use();
		Request<JSONObject> request = maker.make();
		owner.use();
		// Waiting for the list to grow past this count also ends on an error reply, because an
		// error adds a null entry.
		int before = replies.size();
		((AlreZoApplication) app).getQueue().add(request);
		TestBackend.await(() -> replies.size() > before);
	}

	private interface RequestMaker {
		Request<JSONObject> make() throws Exception;
	}

	private void sendUpdates(Object... recordsAndCrossings) throws Exception {
		// Each record or crossing passed in is wrapped in its own update, in argument order, and
		// all are sent as one batch.
		ActiveSessionUpdates updates = new ActiveSessionUpdates("rider-batch");
		for (Object o : recordsAndCrossings) {
			updates.add(new ActiveSessionUpdate(o));
		}
		asRider(() -> new SendActiveSessionUpdatesRequest(app, replies::add, e -> replies.add(null), updates,
				horse.getExternalId(), live.getActiveSessionId()));
	}

	private Crossing crossing(long time, int point) {
		// point indexes the track's timing points, so 0 is the first line crossed.
		return new Crossing(new BigDecimal(time), live.getTrack().timingPoints.get(point));
	}

	/** Starts the poll service the screen asked for (Robolectric runs no started service by itself). */
	private ServiceController<ActiveSessionService_> startPolling() {
		// Takes the intent the screen queued; a second call returns the next one.
		Intent poll = shadowOf(app).getNextStartedService();
		assertEquals(ActiveSessionService_.class.getName(), poll.getComponent().getClassName());
		// The service is only created here. onStartCommand is called by hand below so its return
		// value can be checked.
		ServiceController<ActiveSessionService_> service = Robolectric.buildService(ActiveSessionService_.class, poll).create();
		// Not restarted by the system without its ids; the screen starts it again on resume.
		assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(poll, 0, 1));
		return service;
	}

	@Test
	public void listsTheLiveSessionAndFollowsItToTheEnd() throws Exception {
		long t0 = System.currentTimeMillis();
		asRider(() -> new StartSessionRequest(app, replies::add, e -> replies.add(null), live, horse.getExternalId()));
		// The rider starts at the track origin at 36, which the follow screen shows as its speed,
		// and crosses timing point 0 at t0 + 2.5 s.
		sendUpdates(new Record(0, 90, -1, 5, SquareRun.ORIGIN.latitude, SquareRun.ORIGIN.longitude, 36, 0, t0),
				crossing(t0 + 2500, 0));

		owner.use();
		ActivityController<ActiveSessionsActivity> list = Robolectric.buildActivity(ActiveSessionsActivity.class).setup();
		ListView sessions = (ListView) list.get().findViewById(R.id.listViewActiveSessions);
		// The list fills asynchronously, so the test waits for its single row instead of reading
		// it right after setup.
		TestBackend.await(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 1);
		assertTrue(((String) sessions.getAdapter().getItem(0)).startsWith("Comet - Square"));

		shadowOf(sessions).performItemClick(0);
		// The list opens the follow screen for a result, and the end of the test reads that result
		// back.
		Intent follow = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		assertEquals(live.getActiveSessionId(), follow.getStringExtra("activeSessionId"));
		ActivityController<ExtendedActiveSessionActivity_> screen = Robolectric.buildActivity(ExtendedActiveSessionActivity_.class, follow).setup();
		Activity watcher = screen.get();
		// Waiting for the horse name makes sure the follow screen has loaded the session before
		// the other fields are read.
		TestBackend.await(() -> "Comet".equals(text(watcher, R.id.active_session_horse_value)));
		assertEquals("Remy Tester", text(watcher, R.id.active_session_rider_value));
		assertEquals("36.0 KPH", text(watcher, R.id.txtSpeed));
		ServiceController<ActiveSessionService_> polling = startPolling();

		// The next crossing reaches the follower through the poll: a split of 21 s.
		sendUpdates(new Record(0, 90, -1, 5, SquareRun.ORIGIN.latitude, SquareRun.ORIGIN.longitude + 0.001, 40, 0, t0 + 20000),
				crossing(t0 + 23500, 1));
		// The split is the gap between crossings: (t0 + 23500) − (t0 + 2500) = 21000 ms, shown as
		// "21.00".
		TestBackend.await(() -> "21.00".equals(text(watcher, R.id.txtSplitOne)));
		// Only two crossings exist, so only one split is shown.
		assertEquals("", text(watcher, R.id.txtSplitTwo));
		// The second record's 40 is higher than the first's 36, so it becomes the maximum.
		assertEquals("40.0 KPH", text(watcher, R.id.txtMaxSpeed));
		ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("21 seconds ", speech.getLastSpokenText());

		// Leaving and coming back subscribes again; what was seen is not taken as new.
		screen.pause();
		// Destroyed as if the service had stopped while the screen was away.
		polling.destroy();
		screen.resume();
		// On resume the screen asks for the poll service again, and the test starts it only once
		// that request is seen.
		TestBackend.await(() -> shadowOf(app).peekNextStartedService() != null);
		polling = startPolling();
		// After subscribing again, the crossing already shown is not counted a second time as a
		// new split.
		assertEquals("21.00", text(watcher, R.id.txtSplitOne));
		assertEquals("", text(watcher, R.id.txtSplitTwo));

		// Ending the session on the server must reach the follower through the running poll.
		asRider(() -> new EndActiveSessionRequest(app, replies::add, e -> replies.add(null), horse.getExternalId(),
				live.getActiveSessionId()));
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Session has finished.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's click posted to the main thread before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(watcher.isFinishing());
		// RESULT_OK is what the list screen gets back for the follow screen it started for a
		// result.
		assertEquals(Activity.RESULT_OK, shadowOf(watcher).getResultCode());

		// Back on the list, the ended session is gone.
		list.pause().resume();
		TestBackend.await(() -> sessions.getAdapter().getCount() == 0);
		// With no sessions left, the empty-list message is shown.
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.txtNoActiveSessions).getVisibility());
	}

	@Test
	public void openedFromTheNotificationItStaysWhenTurnedAndLeavesForHome() throws Exception {
		owner.use();
		Intent push = ExtendedActiveSessionActivity_.intent(app).activeSessionId(live.getActiveSessionId()).get()
				.putExtra("isNotificationIntent", true);
		ActivityController<ExtendedActiveSessionActivity_> screen = Robolectric.buildActivity(ExtendedActiveSessionActivity_.class, push).setup();
		// Recreating acts like a rotation, and it must not start any activity.
		screen.recreate();
		assertNull(shadowOf(app).getNextStartedActivity());
		screen.get().finish();
		screen.pause().stop().destroy();
		// When a screen opened from a notification finishes, it starts the home screen instead of
		// only closing.
		assertEquals(HomeScreenActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
