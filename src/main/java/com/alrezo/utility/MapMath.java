/*
 * Does spherical work (haversine distance, initial bearing, destination point) directly on the
 * sphere. Intersection and side-of-line tests convert points into the flat east/north frame with
 * toLocal and back with fromLocal. Every bearing these methods return passes through
 * normalizeBearing.
 */
package com.alrezo.utility;

import com.google.android.gms.maps.model.LatLng;

/**
 * Geometry on the earth's surface. Angles are in degrees (bearings clockwise from north, in
 * [0,360)), distances in metres. Near-field work (lines, sides, intersections) is done in a flat
 * east/north frame around the first point, which is exact enough for tracks a few km across.
 */
public class MapMath {

	/**
	 * Mean earth radius in metres; one degree of arc is then 6371000·π/180 ≈ 111195 m.
	 */
	private static final double EARTH_RADIUS = 6371000.0;

	/** Great-circle (haversine) distance. */
	public static double distanceBetween(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
				* Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Equals 2·R·asin(√h); two points one degree of latitude apart give about 111195 m.
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** Initial bearing of the great circle from one point to the other. */
	public static double bearingBetween(LatLng from, LatLng to) {
		double lat1 = Math.toRadians(from.latitude);
		double lat2 = Math.toRadians(to.latitude);
		double dLon = Math.toRadians(to.longitude - from.longitude);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		// atan2 returns (-180, 180], so a due-west bearing of -90 becomes 270.
		return normalizeBearing(Math.toDegrees(Math.atan2(y, x)));
	}

	/** Maps any angle into [0,360). */
	public static double normalizeBearing(double deg) {
		// Java's % keeps the dividend's sign: -90 % 360 is -90, corrected to 270; 720 gives 0.
		double ret = deg % 360.0;
		return ret < 0 ? ret + 360.0 : ret;
	}

	public static double reciprocalBearing(double deg) {
		// e.g. 270 gives 450, normalized to 90.
		return normalizeBearing(deg + 180.0);
	}

	public static double radiansToGeographicDegrees(double rad) {
		return normalizeBearing(Math.toDegrees(rad));
	}

	public static double geographicDegreesToRadians(double deg) {
		return Math.toRadians(deg);
	}

	/** The point reached from start after the given distance along the given bearing. */
	public static LatLng pointBearingDistanceMeters(LatLng start, double bearingDeg, double meters) {
		// Angular distance in radians along the great circle.
		double d = meters / EARTH_RADIUS;
		double brng = Math.toRadians(bearingDeg);
		double lat1 = Math.toRadians(start.latitude);
		double lon1 = Math.toRadians(start.longitude);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brng));
		double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1),
				Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}

	/**
	 * Where the line through p1 along brng1 meets the line through p2 along brng2. The lines run
	 * both ways, so the answer does not depend on which way each bearing points. Parallel lines
	 * give null.
	 */
	public static LatLng intersectionOfTwoPaths(LatLng p1, double brng1, LatLng p2, double brng2) {
		double[] q = toLocal(p1, p2);
		// A bearing θ points along (sin θ, cos θ) in east/north metres; 90 gives (1, 0), due east.
		double d1x = Math.sin(Math.toRadians(brng1)), d1y = Math.cos(Math.toRadians(brng1));
		double d2x = Math.sin(Math.toRadians(brng2)), d2y = Math.cos(Math.toRadians(brng2));
		// The 2D cross product of the two directions; it is 0 for parallel and for opposite
		// bearings alike.
		double denom = d1x * d2y - d1y * d2x;
		if (Math.abs(denom) < 1e-12) {
			return null;
		}
		// Solves p1 + t·d1 = p2 + s·d2 for t. Example: brng1 0, p2 100 m east and 50 m north of
		// p1, brng2 270: denom is 1 and t is 50, a point 50 m north of p1. A negative t lies
		// behind p1.
		double t = (q[0] * d2y - q[1] * d2x) / denom;
		return fromLocal(p1, t * d1x, t * d1y);
	}

	/**
	 * Which side of the directed line from lineStart to lineEnd the point lies on: 1 left, -1
	 * right, 0 when it is within tolerance metres of the line.
	 */
	public static int calculateRelativePosition(LatLng lineStart, LatLng lineEnd, LatLng point, double tolerance) {
		double[] d = toLocal(lineStart, lineEnd);
		double[] v = toLocal(lineStart, point);
		// Cross product over line length is the signed perpendicular distance in metres. Example:
		// a line due north and a point 5 m east give -5, so right, or 0 if tolerance is at least
		// 5.
		double offset = (d[0] * v[1] - d[1] * v[0]) / Math.hypot(d[0], d[1]);
		if (Math.abs(offset) <= tolerance) {
			return 0;
		}
		return offset > 0 ? 1 : -1;
	}

	/** East and north metres of p from origin. */
	private static double[] toLocal(LatLng origin, LatLng p) {
		// Metres per degree of latitude, about 111195.
		double metresPerDegree = Math.toRadians(EARTH_RADIUS);
		// A degree of longitude shrinks with the cosine of the origin's latitude: about 55597 m at
		// 60°.
		return new double[] {
				(p.longitude - origin.longitude) * metresPerDegree * Math.cos(Math.toRadians(origin.latitude)),
				(p.latitude - origin.latitude) * metresPerDegree };
	}

	private static LatLng fromLocal(LatLng origin, double east, double north) {
		double metresPerDegree = Math.toRadians(EARTH_RADIUS);
		// The inverse of toLocal for the same origin, so converting out and back returns the
		// point.
		return new LatLng(origin.latitude + north / metresPerDegree,
				origin.longitude + east / (metresPerDegree * Math.cos(Math.toRadians(origin.latitude))));
	}
}
