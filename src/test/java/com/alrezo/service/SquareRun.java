/*
 * Builds positions for location tests. Points are placed by metres east and north of a fixed
 * origin. A distance along the 400 m square maps to a point on its perimeter. Timing points, a
 * track and GPS fixes are produced in the JSON and Location forms the app reads.
 */
package com.alrezo.service;

import android.location.Location;
import android.location.LocationManager;

import com.alrezo.utility.MapMath;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test geometry: a 100 m square run anticlockwise from its south-west corner, with timing point A
 * (the finish line) halfway along the south side and B halfway along the north side, both lines
 * running south-north across the run.
 */
public final class SquareRun {

	public static final LatLng ORIGIN = new LatLng(50.0, 10.0);

	/** The point east and north metres from ORIGIN. */
	public static LatLng at(double east, double north) {
		// Moves along bearing 90 by east metres first, then along bearing 0 by north metres from
		// that point.
		return MapMath.pointBearingDistanceMeters(MapMath.pointBearingDistanceMeters(ORIGIN, 90, east), 0, north);
	}

	/** The point d metres along the run. */
	public static LatLng onSquare(double d) {
		// Wraps by one 400 m lap, so later laps reuse the same perimeter: 450 becomes 50, on the
		// south side.
		d = d % 400;
		if (d < 100) return at(d, 0);
		if (d < 200) return at(100, d - 100);
		if (d < 300) return at(300 - d, 100);
		// The west side runs south back to the corner, so 350 maps to 50 m north.
		return at(0, 400 - d);
	}

	/** A timing point as the server sends it: its line runs along bearing 0 (radians). */
	public static JSONObject timingPoint(LatLng p, String letter, boolean finishLine) throws JSONException {
		// System.nanoTime in the externalId keeps the ids distinct between calls, even for the
		// same letter.
		return new JSONObject().put("externalId", "tp-" + letter + "-" + System.nanoTime()).put("latitude", p.latitude)
				.put("longitude", p.longitude).put("bearing", 0).put("name", "Timing Point " + letter)
				.put("letter", letter).put("finishLine", finishLine);
	}

	/** The square's track as the server sends it. */
	public static JSONObject track(String userId, String name) throws JSONException {
		// Places A at 50 m east on the south side and B at 50 m east, 100 m north, which is 200 m
		// apart along the run.
		return new JSONObject().put("externalId", "square-" + System.nanoTime()).put("name", name)
				.put("multiRunEnabled", true).put("user", new JSONObject().put("userId", userId))
				.put("timingPoints", new JSONArray().put(timingPoint(at(50, 0), "A", true))
						.put(timingPoint(at(50, 100), "B", false)));
	}

	public static Location fix(LatLng p, long time, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(p.latitude);
		l.setLongitude(p.longitude);
		l.setTime(time);
		l.setSpeed(speed);
		// Every fix reports a fixed 5 m accuracy.
		l.setAccuracy(5);
		return l;
	}
}
