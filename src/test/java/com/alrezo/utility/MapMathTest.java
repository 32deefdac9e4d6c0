/*
 * Checks MapMath's spherical distance, bearing and bearing normalisation against known points. It
 * also checks that Track.performCalculation projects timing points from either side of a
 * northbound path onto that path, and derives the track width and each point's left and right
 * bearings.
 */
package com.alrezo.utility;

import static org.junit.Assert.assertEquals;

import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapMathTest {

	private static final LatLng ORIGIN = new LatLng(50.0, 10.0);

	@Test
	public void distanceAndBearingBetweenKnownPoints() {
		// One degree of latitude is about 111.2 km on a 6371 km sphere.
		assertEquals(111195, MapMath.distanceBetween(ORIGIN, new LatLng(51.0, 10.0)), 1);
		assertEquals(0.0, MapMath.bearingBetween(ORIGIN, new LatLng(51.0, 10.0)), 1e-9);
		// A 0.01° step west in longitude at the same latitude gives a bearing of due west, 270.
		assertEquals(270.0, MapMath.bearingBetween(ORIGIN, new LatLng(50.0, 9.99)), 0.01);
		// Bearings are folded into the 0–360 range: −90 becomes 270 and 450 becomes 90.
		assertEquals(270.0, MapMath.normalizeBearing(-90), 1e-9);
		assertEquals(90.0, MapMath.normalizeBearing(450), 1e-9);
	}

	@Test
	public void trackProjectsTimingPointsFromEitherSideOntoPath() {
		// The path runs due north from the origin for 200 m. Timing points sit 7 m east at 10 m
		// and 7 m west at 40 m, added between the path points.
		Track track = new Track();
		track.addPathPoint(ORIGIN);
		track.addTimingPoint(MapMath.pointBearingDistanceMeters(MapMath.pointBearingDistanceMeters(ORIGIN, 0, 10), 90, 7));
		track.addPathPoint(MapMath.pointBearingDistanceMeters(ORIGIN, 0, 100));
		track.addTimingPoint(MapMath.pointBearingDistanceMeters(MapMath.pointBearingDistanceMeters(ORIGIN, 0, 40), 270, 7));
		track.addPathPoint(MapMath.pointBearingDistanceMeters(ORIGIN, 0, 200));
		// The width comes from the two given points, which are 8 m apart east–west.
		track.performCalculation(ORIGIN, MapMath.pointBearingDistanceMeters(ORIGIN, 90, 8));

		assertEquals(8.0, track.width, 1e-6);
		for (int i = 0; i < 2; i++) {
			TrackTimingPoint ttp = track.timingPoints.get(i);
			LatLng isec = ttp.getIsecLatLng();
			// The foot of the perpendicular lies on the northbound path, 7 m from the point.
			assertEquals(10.0, isec.longitude, 1e-9);
			assertEquals(7.0, MapMath.distanceBetween(isec, ttp.getLatLng()), 0.01);
			// The path heads north, so the right side is east (90) and the left side is west
			// (270), whichever side the point was placed on.
			assertEquals(90.0, ttp.rightBearing, 1e-6);
			assertEquals(270.0, ttp.leftBearing, 1e-6);
		}
		// The first point projects 10 m up the path from the origin.
		assertEquals(10.0, MapMath.distanceBetween(ORIGIN, track.timingPoints.get(0).getIsecLatLng()), 0.01);
	}
}
