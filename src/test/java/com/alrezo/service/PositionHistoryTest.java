/*
 * Exercises line-crossing detection in PositionHistory using SquareRun geometry. Consecutive fixes
 * are fed in, and a Crossing comes back only when the segment between two fixes passes over a
 * timing point's line. The tests cover how the crossing time is placed between the two fixes, the
 * 30 m limit around the point, the elapsed-realtime variant getCrossing1, and the legs and spoken
 * splits produced over several laps. A shadowed TextToSpeech records what gets announced.
 */
package com.alrezo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.alrezo.service.SquareRun.at;
import static com.alrezo.service.SquareRun.fix;
import static com.alrezo.service.SquareRun.onSquare;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.speech.tts.TextToSpeech;

import com.alrezo.model.Crossing;
import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionHistoryTest {

	private static TrackTimingPoint timingPoint(LatLng p, String letter, boolean finishLine) {
		try {
			// Wraps the checked JSONException so the helper can be used inside tests without a
			// throws clause.
			return new TrackTimingPoint(SquareRun.timingPoint(p, letter, finishLine));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each history gets a fresh single-point track, so state from one scenario never carries into
	 * the next.
	 */
	private static PositionHistory history(TrackTimingPoint point) {
		Track track = new Track("Line", "t1", false);
		track.timingPoints.add(point);
		return new PositionHistory(track);
	}

	private final TextToSpeech tts = new TextToSpeech(RuntimeEnvironment.getApplication(), null);

	@Test
	public void crossingTimeLiesBetweenTheFixes() {
		TrackTimingPoint f = timingPoint(at(0, 0), "A", true);

		PositionHistory even = history(f);
		// The first fix has no predecessor, so no segment exists yet and the result is null.
		assertNull(even.getCrossingNew(fix(at(-5, 0), 1000, 5), tts, 0));
		// The fixes sit at −5 m and +5 m with equal speed, so the crossing falls halfway: 1000 +
		// 2000 / 2 = 2000.
		Crossing c = even.getCrossingNew(fix(at(5, 0), 3000, 5), tts, 0);
		assertEquals(2000, c.crossingTime.doubleValue(), 1);
		assertEquals(f, c.timingPoint);

		// Three estimates are averaged: from the previous fix (3000), from the current (2111.1)
		// and by the distance ratio (1400).
		PositionHistory uneven = history(f);
		uneven.getCrossingNew(fix(at(-2, 0), 1000, 1), tts, 0);
		// The previous fix is 2 m short at 1 m/s, giving 3000. The current fix is 8 m past at 9
		// m/s, giving 3000 − 888.9. The distance ratio gives 1000 + 2000 × 2/10. Averaging the
		// three gives 6511.1 / 3 ≈ 2170.4.
		assertEquals(2170.4, uneven.getCrossingNew(fix(at(8, 0), 3000, 9), tts, 0).crossingTime.doubleValue(), 0.1);

		// Standing fixes give no speed-based estimate; the ratio alone is used.
		PositionHistory still = history(f);
		still.getCrossingNew(fix(at(-5, 0), 1000, 0), tts, 0);
		// The ratio alone gives 1000 + 2000 × 5/10 = 2000.
		assertEquals(2000, still.getCrossingNew(fix(at(5, 0), 3000, 0), tts, 0).crossingTime.doubleValue(), 1);
	}

	@Test
	public void elapsedTimeCrossingStartsWithNoFixAndStandingFixesUseTheRatio() {
		PositionHistory still = history(timingPoint(at(0, 0), "A", true));
		// getCrossing1 times fixes by elapsed realtime, so setTime is 0 on both fixes and the
		// times come only from elapsed().
		assertNull(still.getCrossing1(elapsed(fix(at(-5, 0), 0, 0), 1000), tts, 0));
		assertEquals(2000, still.getCrossing1(elapsed(fix(at(5, 0), 0, 0), 3000), tts, 0).crossingTime.doubleValue(), 1);
	}

	private static Location elapsed(Location fix, long millis) {
		// Converts milliseconds to nanoseconds in long arithmetic.
		fix.setElapsedRealtimeNanos(millis * 1000000L);
		return fix;
	}

	@Test
	public void onlyALineCrossedWithin30MetresOfItsPointCounts() {
		TrackTimingPoint f = timingPoint(at(0, 0), "A", true);

		PositionHistory near = history(f);
		// At 29 m north of the point the crossing lies inside the 30 m limit. The same crossing at
		// 35 m, below, does not count.
		near.getCrossingNew(fix(at(-5, 29), 1000, 5), tts, 0);
		assertNotNull(near.getCrossingNew(fix(at(5, 29), 3000, 5), tts, 0));

		PositionHistory far = history(f);
		far.getCrossingNew(fix(at(-5, 35), 1000, 5), tts, 0);
		assertNull(far.getCrossingNew(fix(at(5, 35), 3000, 5), tts, 0));
	}

	@Test
	public void lapsGiveLegTimesBetweenConsecutiveCrossingsAndSpeakThem() throws JSONException {
		// Builds the track from server-style JSON, with A on the south side and B on the north
		// side, each 50 m in from the west corner.
		PositionHistory h = new PositionHistory(new Track(SquareRun.track("u1", "Square")));
		// 200 m from line to line in 21 s; two laps and a bit.
		float speed = 200f / 21;
		List<String> crossed = new ArrayList<String>();
		// Gives one fix per second starting 5 m along the run. A lies at 50 m and B at 250 m, so
		// stopping below 870 m crosses at 50, 250, 450, 650 and 850.
		for (int k = 0; k * speed < 870; k++) {
			Crossing c = h.getCrossingNew(fix(onSquare(5 + k * speed), 1000L * k, speed), tts, 0);
			if (c != null) {
				crossed.add(c.timingPoint.letter);
			}
		}
		assertArrayEquals(new String[] {"A", "B", "A", "B", "A"}, crossed.toArray());

		// Five crossings give four legs between consecutive crossings, each 200 m at 200/21 m/s,
		// which is 21 s.
		List<PositionInfo> legs = h.getPositionInfos();
		assertEquals(4, legs.size());
		for (PositionInfo leg : legs) {
			assertEquals(21000, leg.getSplitTime(), 1);
		}
		assertEquals("Timing Point B", legs.get(1).getFirstPointName());
		assertEquals("Timing Point A", legs.get(1).getSecondPointName());
		assertEquals("21.00", legs.get(0).getDisplayTime());
		// Each leg is announced once, and the last announcement is the final 21 s split.
		assertEquals(4, shadowOf(tts).getSpokenTextList().size());
		assertEquals("21 seconds ", shadowOf(tts).getLastSpokenText());
	}
}
