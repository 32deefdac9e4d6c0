package com.alrezo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import com.alrezo.model.Crossing;
import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.alrezo.utility.MapMath;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionHistoryTest {

	private static final LatLng ORIGIN = new LatLng(50.0, 10.0);

	/** The point east and north metres from ORIGIN. */
	static LatLng at(double east, double north) {
		return MapMath.pointBearingDistanceMeters(MapMath.pointBearingDistanceMeters(ORIGIN, 90, east), 0, north);
	}

	/** The point d metres round a 100 m square run anticlockwise from its south-west corner. */
	static LatLng onSquare(double d) {
		d = d % 400;
		if (d < 100) return at(d, 0);
		if (d < 200) return at(100, d - 100);
		if (d < 300) return at(300 - d, 100);
		return at(0, 400 - d);
	}

	/** A timing line across the run's south-north axis, as a track loaded from the server has. */
	static TrackTimingPoint timingPoint(LatLng p, String letter, boolean finishLine) {
		TrackTimingPoint tp = new TrackTimingPoint(p, p, -1, 0.0, 180.0, 15.0, 15.0, finishLine);
		tp.letter = letter;
		tp.name = "Timing Point " + letter;
		return tp;
	}

	static Location fix(LatLng p, long time, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(p.latitude);
		l.setLongitude(p.longitude);
		l.setTime(time);
		l.setSpeed(speed);
		return l;
	}

	private static PositionHistory history(TrackTimingPoint... points) {
		Track track = new Track("Square", "t1", true);
		for (TrackTimingPoint p : points) {
			track.timingPoints.add(p);
		}
		return new PositionHistory(track);
	}

	private final TextToSpeech tts = new TextToSpeech(RuntimeEnvironment.getApplication(), null);

	@Test
	public void crossingTimeLiesBetweenTheFixes() {
		TrackTimingPoint f = timingPoint(at(0, 0), "A", true);

		PositionHistory even = history(f);
		assertNull(even.getCrossingNew(fix(at(-5, 0), 1000, 5), tts, 0));
		Crossing c = even.getCrossingNew(fix(at(5, 0), 3000, 5), tts, 0);
		assertEquals(2000, c.crossingTime.doubleValue(), 1);
		assertEquals(f, c.timingPoint);

		// Three estimates are averaged: from the previous fix (3000), from the current (2111.1)
		// and by the distance ratio (1400).
		PositionHistory uneven = history(f);
		uneven.getCrossingNew(fix(at(-2, 0), 1000, 1), tts, 0);
		assertEquals(2170.4, uneven.getCrossingNew(fix(at(8, 0), 3000, 9), tts, 0).crossingTime.doubleValue(), 0.1);

		// Standing fixes give no speed-based estimate; the ratio alone is used.
		PositionHistory still = history(f);
		still.getCrossingNew(fix(at(-5, 0), 1000, 0), tts, 0);
		assertEquals(2000, still.getCrossingNew(fix(at(5, 0), 3000, 0), tts, 0).crossingTime.doubleValue(), 1);
	}

	@Test
	public void onlyALineCrossedWithin30MetresOfItsPointCounts() {
		TrackTimingPoint f = timingPoint(at(0, 0), "A", true);

		PositionHistory near = history(f);
		near.getCrossingNew(fix(at(-5, 29), 1000, 5), tts, 0);
		assertNotNull(near.getCrossingNew(fix(at(5, 29), 3000, 5), tts, 0));

		PositionHistory far = history(f);
		far.getCrossingNew(fix(at(-5, 35), 1000, 5), tts, 0);
		assertNull(far.getCrossingNew(fix(at(5, 35), 3000, 5), tts, 0));
	}

	@Test
	public void lapsGiveLegTimesBetweenConsecutiveCrossingsAndSpeakThem() {
		PositionHistory h = history(timingPoint(at(50, 0), "A", true), timingPoint(at(50, 100), "B", false));
		// 200 m from line to line in 21 s; two laps and a bit.
		float speed = 200f / 21;
		List<String> crossed = new ArrayList<String>();
		for (int k = 0; k * speed < 870; k++) {
			Crossing c = h.getCrossingNew(fix(onSquare(5 + k * speed), 1000L * k, speed), tts, 0);
			if (c != null) {
				crossed.add(c.timingPoint.letter);
			}
		}
		assertArrayEquals(new String[] {"A", "B", "A", "B", "A"}, crossed.toArray());

		List<PositionInfo> legs = h.getPositionInfos();
		assertEquals(4, legs.size());
		for (PositionInfo leg : legs) {
			assertEquals(21000, leg.getSplitTime(), 1);
		}
		assertEquals("Timing Point B", legs.get(1).getFirstPointName());
		assertEquals("Timing Point A", legs.get(1).getSecondPointName());
		assertEquals("21.00", legs.get(0).getDisplayTime());
		assertEquals(4, shadowOf(tts).getSpokenTextList().size());
		assertEquals("21 seconds ", shadowOf(tts).getLastSpokenText());
	}
}
