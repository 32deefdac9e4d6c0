/*
 * Round-trips the models through JSON. Each test builds objects in code, writes them with
 * toJSONObject, turns the result into text and parses it again with again(), then reads them back
 * through the JSON constructors the app uses for server replies. The checks cover a track's timing
 * line and owner, a locale-independent width, heart-rate averages with a missing value, times sent
 * in seconds, active sessions and the trimming of live updates.
 */
package com.alrezo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.alrezo.service.AccelerometerData;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the app writes to the server, read back the way the app reads the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

	/**
	 * A shared fixture: one finish-line timing point A with two positions and bearings of 30 and
	 * 210, a single path point, external id t1 and multi-run switched on.
	 */
	private static Track track() {
		Track track = new Track("Gallops", "t1", true);
		TrackTimingPoint tp = new TrackTimingPoint(new LatLng(51.5, -0.1), new LatLng(51.5001, -0.1002), 0, 30.0, 210.0,
				15.0, 15.0, true);
		tp.name = "Timing Point A";
		tp.letter = "A";
		tp.externalId = "tp1";
		track.timingPoints.add(tp);
		track.addPathPoint(new LatLng(51.5, -0.1));
		return track;
	}

	/**
	 * Going through the text keeps only what survives as plain JSON, as in a real server reply.
	 */
	private static JSONObject again(JSONObject obj) throws Exception {
		return new JSONObject(obj.toString());
	}

	@Test
	public void trackKeepsItsTimingLineAndTakesTheGivenOwner() throws Exception {
		// The owner comes from the argument "rider1", not from the track.
		Track back = new Track(again(track().toJSONObject("rider1")));
		assertEquals("Gallops", back.name);
		assertTrue(back.multiRunEnabled);
		assertEquals("t1", back.externalId);
		assertEquals("rider1", back.user.getId());
		TrackTimingPoint tp = back.timingPoints.get(0);
		assertEquals(51.5001, tp.getIsecLatLng().latitude, 1e-9);
		assertEquals(-0.1002, tp.getLatLng().longitude, 1e-9);
		assertEquals("tp1", tp.externalId);
		assertEquals("A", tp.letter);
		assertEquals("Timing Point A", tp.name);
		assertTrue(tp.finishLine);
		// The bearings are sorted before comparing, so either one may come back as left.
		double[] bearings = { tp.leftBearing, tp.rightBearing };
		Arrays.sort(bearings);
		assertEquals(30.0, bearings[0], 1e-9);
		assertEquals(210.0, bearings[1], 1e-9);
	}

	@Test
	public void trackWidthGoesOutWithADecimalPointWhateverTheLocale() throws Exception {
		Locale before = Locale.getDefault();
		// German formatting uses a decimal comma, so a width of 8.5 must still be written as
		// "8.5".
		Locale.setDefault(Locale.GERMANY);
		try {
			Track track = track();
			track.width = 8.5;
			assertEquals("8.5", again(track.toJSONObject("rider1")).getString("trackWidth"));
		} finally {
			// Restores the default locale even if the test fails, so later tests are not affected.
			Locale.setDefault(before);
		}
	}

	@Test
	public void sessionAveragesTakeARecordWithoutHeartRateAsZero() throws Exception {
		Session session = new Session(1700000000000L, new User(new JSONObject().put("userId", "r1")), new Horse(), track());
		for (int i = 0; i < 3; i++) {
			// The heart rates are 100, 120 and 140, one second apart, and the fixed value 30 sits
			// in the same position as the spa value checked below.
			session.addRecord(new Record(0, 0, 100 + 20 * i, 5, 51.5, -0.1, 30, 0, 1700000001000L + 1000 * i));
		}
		session.getRecords().get(1).setHr(null);
		session.setEndTime(1700000009000L);
		JSONArray records = session.toJSONObject().getJSONArray("records");
		// 80 is (100 + 0 + 140) / 3: the middle record's heart rate is missing and counts as zero.
		assertEquals(80, records.getJSONObject(1).getDouble("hra"), 1e-9);
		assertEquals(30, records.getJSONObject(1).getDouble("spa"), 1e-9);
	}

	@Test
	public void savedSessionGoesOutInSecondsAndComesBackWithRecordsAndSplits() throws Exception {
		User rider = new User(new JSONObject().put("userId", "r1").put("firstName", "Ann").put("lastName", "Lee"));
		Horse horse = new Horse(new JSONObject().put("externalId", "h1").put("name", "Storm").put("gender", "Colt"));
		Session session = new Session(1700000000500L, rider, horse, track());
		session.addRecord(new Record(10, 90, 120, 5, 51.5, -0.1, 30, 2, 1700000001500L));
		Run run = new Run();
		run.add(new Crossing(new BigDecimal(1700000002250L), track().timingPoints.get(0)));
		session.addRun(run);
		session.addAccelerometerData(new AccelerometerData(1, 2, 3, 4));
		session.setEndTime(1700000009000L);

		JSONObject json = session.toJSONObject();
		// A start of 1700000000500 ms is written as 1700000000.5 seconds.
		assertEquals(1700000000.5, json.getDouble("startTime"), 1e-6);
		// The accelerometer data is a JSON string inside the object, so it is parsed again. Its
		// timestamp is the fourth constructor argument.
		assertEquals(4, new JSONArray(json.getString("accelerometer")).getJSONObject(0).getLong("timestamp"));

		Session back = new Session(again(json));
		// The formatter uses UTC, so the check does not depend on the machine's time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(sdf.format(new Date(1700000000500L)), back.getFormattedStartDate(sdf));
		// Record times come back in milliseconds.
		assertEquals(1700000001500L, back.getRecords().get(0).getTs().longValue());
		assertEquals(120, back.getRecords().get(0).getHr().intValue());
		assertEquals(1700000002250L, back.getRuns().get(0).getCrossings().get(0).crossingTime.longValue());
		assertEquals("Ann Lee", back.getRider().getFullName());
		assertEquals("Storm", back.getHorse().getName());
		assertEquals("t1", back.getTrack().externalId);
		assertEquals(session.getExternalId(), back.getExternalId());
		// A newly built session comes back as not purchased.
		assertFalse(back.isPurchased());
	}

	@Test
	public void activeSessionNamesItsRiderHorseTrackAndStart() throws Exception {
		Horse horse = new Horse(new JSONObject().put("externalId", "h1").put("name", "Storm"));
		ActiveSession live = new ActiveSession(horse, "r1", track(), new BigDecimal(1700000000000L));
		ActiveSession back = new ActiveSession(again(live.toJSONObject()));
		assertEquals(live.getActiveSessionId(), back.getActiveSessionId());
		assertEquals("r1", back.getRider().getId());
		assertEquals("Storm", back.getHorse().getName());
		assertEquals("t1", back.getTrack().externalId);
		assertEquals(1700000000000L, back.getSessionStart().longValue());
	}

	@Test
	public void liveUpdatesKeepTheNewestRecordAndTwoNewestCrossingsInTimeOrder() throws Exception {
		TrackTimingPoint tp = track().timingPoints.get(0);
		ActiveSessionUpdates out = new ActiveSessionUpdates("sub1");
		// Five updates in time order: records at 1000 and 3000, crossings at 2000, 4000 and 5000.
		// What survives is the newest record (3000), then the two newest crossings (4000, 5000),
		// three in all, so the record at 1000 and the crossing at 2000 are dropped.
		out.add(new ActiveSessionUpdate(new Record(0, 0, -1, 0, 51.5, -0.1, 20, 0, 1000)));
		out.add(new ActiveSessionUpdate(new Crossing(new BigDecimal(2000), tp)));
		out.add(new ActiveSessionUpdate(new Record(0, 0, -1, 0, 51.5, -0.1, 25, 0, 3000)));
		out.add(new ActiveSessionUpdate(new Crossing(new BigDecimal(4000), tp)));
		out.add(new ActiveSessionUpdate(new Crossing(new BigDecimal(5000), tp)));

		ActiveSessionUpdates in = new ActiveSessionUpdates(again(out.toJSONObject()));
		assertEquals("sub1", in.subscriptionId);
		assertEquals(3, in.updates.size());
		assertEquals(ActiveSessionUpdate.UpdateType.RECORD, in.updates.get(0).updateType);
		assertEquals(3000, in.updates.get(0).getTime());
		assertEquals(4000, in.updates.get(1).getTime());
		assertEquals(5000, in.updates.get(2).getTime());
	}
}
