/*
 * Models a timed route as an ordered list of recorded path points plus timing points, each tied to
 * the path segment that was current when it was added. performCalculation takes a measured width,
 * projects each timing point onto its segment and gives it perpendicular left and right bearings.
 * updateMapWithTracks then draws the path and, for calculated points only, a marker and two
 * crossing lines on a GoogleMap. Several mutators and path readers lock on the Track instance, the
 * data round-trips through JSON, and equality rests on externalId alone.
 */
package com.alrezo.model.track;

import android.graphics.Color;
import android.util.Log;

import com.alrezo.R;
import com.alrezo.model.User;
import com.alrezo.utility.MapMath;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track implements Serializable {

	private static final long serialVersionUID = 6387470005125029445L;

	public List<TrackTimingPoint> timingPoints;
	public List<TrackPathPoint> pathPoints;
	public User user;
	public String name;
	public String externalId;
	public boolean multiRunEnabled;
	/**
	 * Stays 0 until performCalculation sets it from the two measured points.
	 */
	public double width;
	/**
	 * Default side length of the drawn timing lines; performCalculation overwrites both sides with
	 * the measured width.
	 */
	public double leftLineLength = 15.0;
	public double rightLineLength = 15.0;

	private static final float timingLineWidth = 4;
	private static final int leftTimingLineColor = Color.WHITE;
	private static final int rightTimingLineColor = Color.GREEN;
	private static final float pathLineWidth = 3;
	private static final int pathLineColor = Color.YELLOW;
	/**
	 * Step used by calculateSuggestion to round a path length down.
	 */
	private static final int LENGTH_MULTIPLIER = 50;
	public LatLng outerPoint;

	public Track() {
		super();
		// A fresh random id, so two tracks built this way are never equal under equals.
		this.externalId = UUID.randomUUID().toString();
		this.timingPoints = new ArrayList<TrackTimingPoint>();
		this.pathPoints = new ArrayList<TrackPathPoint>();
	}

	public Track(String name, String externalId, Boolean multiRunEnabled) {
		super();
		this.name = name;
		this.externalId = externalId;
		this.multiRunEnabled = multiRunEnabled;
		this.timingPoints = new ArrayList<TrackTimingPoint>();
		this.pathPoints = new ArrayList<TrackPathPoint>();
	}

	/**
	 * Reads name, flags, timing points, path points (when present), user and externalId. width
	 * stays 0. externalId stays null when the JSON holds null.
	 */
	public Track(JSONObject jsonObject) throws JSONException {
		this.name = jsonObject.getString("name");
		this.multiRunEnabled = jsonObject.getBoolean("multiRunEnabled");
		timingPoints = new ArrayList<TrackTimingPoint>();
		pathPoints = new ArrayList<TrackPathPoint>();
		JSONArray jsonArr = jsonObject.getJSONArray("timingPoints");
		for (int i = 0; i < jsonArr.length(); i++) {
			timingPoints.add(new TrackTimingPoint(jsonArr.getJSONObject(i)));
		}
		JSONArray pathArr = jsonObject.optJSONArray("pathPoints");
		for (int i = 0; pathArr != null && i < pathArr.length(); i++) {
			pathPoints.add(new TrackPathPoint(pathArr.getJSONObject(i)));
		}
		user = new User(jsonObject.getJSONObject("user"));
		if (!jsonObject.isNull("externalId")) {
			externalId = jsonObject.getString("externalId");
		}
	}

	public void addPathPoint(LatLng latLon) {
		synchronized (this) {
			pathPoints.add(new TrackPathPoint(latLon));
		}
	}

	public void addTimingPoint(LatLng latLon) {
		synchronized (this) {
			// Letters follow list size: 65 is 'A', so the first point gets 'A' and the third gets
			// 'C'.
			char letter = (char) (timingPoints.size() + 65);
			Boolean isFinishLine = false;
			String tag = "TestTimingPoint";
			Log.d(tag,"size: " + timingPoints.size());
			// Only the first timing point added is flagged as the finish line.
			if (timingPoints.size() == 0) {
				isFinishLine = true;
			}
			
			Log.w(tag,isFinishLine.toString());
			
			// The index is that of the latest path point, so the timing line belongs to the
			// segment from it to the next point; with no path points yet it is -1 and
			// performCalculation will skip this point.
			timingPoints.add( new TrackTimingPoint(latLon,(pathPoints.size()-1),isFinishLine,letter));
		}
	}

	public TrackTimingPoint getLatestTrackTimingPoint() {
		TrackTimingPoint ret = null;
		if (!timingPoints.isEmpty()) {
			ret = timingPoints.get(timingPoints.size() - 1);
		}
		return ret;
	}

	/**
	 * Both line lengths become the outer-to-inner distance. For each timing point the segment
	 * bearing is taken from its two path points, the point is dropped onto that segment along a
	 * perpendicular, and the result plus both perpendicular bearings are stored; points whose
	 * segment has a missing end, whose relative position is none of -1, 0, 1, or whose
	 * intersection comes back null keep calculated unchanged.
	 */
	public synchronized void performCalculation(LatLng outerPoint, LatLng innerPoint) {
		this.outerPoint = outerPoint;
		this.width = MapMath.distanceBetween(outerPoint, innerPoint);
		Log.d("Track","Calculated width: " + width + " meters");
		this.leftLineLength = this.width;
		this.rightLineLength = this.width;
		for (TrackTimingPoint ttp : timingPoints) {
			TrackPathPoint p1 = getTrackPathPointAt(ttp.trackPointIndex);
			// For the last path point this index equals the list size, which getTrackPathPointAt
			// wraps to point 0, closing the loop.
			TrackPathPoint p2 = getTrackPathPointAt(ttp.trackPointIndex + 1);
			if (p1 != null && p2 != null) {
				LatLng isecPoint = null;
				double trackBearing = MapMath.bearingBetween(p1.getLatLng(),
						p2.getLatLng());
				switch (MapMath.calculateRelativePosition(p1.getLatLng(),
						p2.getLatLng(), ttp.getLatLng(), 0.1)) {
				case -1: {
					// Right branch
					double isecBearing = MapMath.normalizeBearing(trackBearing + 90.0);
					isecPoint = MapMath.intersectionOfTwoPaths(p1.getLatLng(),
							trackBearing, ttp.getLatLng(), isecBearing);
					break;
				}
				case 0: {
					// The timing point lies on the path itself.
					isecPoint = ttp.getLatLng();
					break;
				}
				case 1: {
					// Left branch
					double isecBearing = MapMath.normalizeBearing(trackBearing - 90.0);
					isecPoint = MapMath.intersectionOfTwoPaths(p1.getLatLng(),
							trackBearing, ttp.getLatLng(), isecBearing);
					break;
				}
				default:
					break;
				}
				if (isecPoint != null) {
					// We have intersection point
					ttp.setIsecLatLng(isecPoint);
					ttp.rightBearing = MapMath.normalizeBearing(trackBearing + 90.0);
					ttp.leftBearing = MapMath.normalizeBearing(trackBearing - 90.0);
					ttp.rightLength = this.rightLineLength;
					ttp.leftLength = this.leftLineLength;
					ttp.calculated = true;
				}
			}
		}
	}

	private synchronized TrackPathPoint getTrackPathPointAt(int index) {
		if (pathPoints != null && pathPoints.size() > 0) {
			// Example with 5 points: index 4 gives point 4, index 5 wraps to point 0, and index -1
			// or 6 gives null.
			if (index >= 0 && index < pathPoints.size()) {
				return pathPoints.get(index);
			} else if (index == pathPoints.size()) {
				return pathPoints.get(0);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public synchronized void clearTrack() {
		pathPoints.clear();
		timingPoints.clear();
	}

	/**
	 * Returns Double.MAX_VALUE for an empty path so the result compares greater than any real
	 * distance.
	 */
	public synchronized Double distanceFromLastPosition(LatLng newPosition) {
		if (pathPoints == null || pathPoints.size() == 0) {
			return Double.MAX_VALUE;
		} else {
			return MapMath.distanceBetween(newPosition, pathPoints.get(pathPoints.size() - 1).getLatLng());
		}
	}

	public synchronized PolylineOptions getPolyLineFromLastTwoPositions() {
		PolylineOptions ret = new PolylineOptions();
		ret.width(pathLineWidth);
		ret.color(pathLineColor);
		// With fewer than two points the styled options are returned with no vertices.
		if (pathPoints != null && pathPoints.size() > 1) {
			ret.add(pathPoints.get(pathPoints.size() - 2).getLatLng());
			ret.add(pathPoints.get(pathPoints.size() - 1).getLatLng());
		}
		return ret;
	}

	public void updateMapWithTracks(GoogleMap map) {
		PolylineOptions path = getPolyLineForPath();
		map.addPolyline(path);
		// Points loaded or calculated are drawn; others are left off the map.
		for (TrackTimingPoint ttp : timingPoints) {
			if (ttp.calculated) {
				map.addMarker(getTimingPointMarker(ttp));
				map.addPolyline(getLeftTimingLine(ttp));
				map.addPolyline(getRightTimingLine(ttp));
			}
		}
	}

	/**
	 * With exactly one timing point the text is fixed; otherwise the summed segment lengths are
	 * rounded down to a multiple of 50 and suffixed, e.g. a total of 237.4 gives "200.0m".
	 */
	public String getTimepointSuggestion() {

		if (timingPoints.size() == 1) {
			return "Finish line";
		}

		double distance = 0;
		for (int i = 1; i < pathPoints.size(); i++) {
			LatLng p1 = pathPoints.get(i - 1).getLatLng();
			LatLng p2 = pathPoints.get(i).getLatLng();
			distance += MapMath.distanceBetween(p1, p2);
		}

		return calculateSuggestion(distance) + "m";
	}

	private double calculateSuggestion(double distance) {
		double ret = distance / LENGTH_MULTIPLIER;
		// The cast truncates before multiplying: 237.4 / 50 = 4.748, cut to 4, times 50 gives
		// 200.0.
		ret = (int) ret * LENGTH_MULTIPLIER;
		return ret;
	}

	private synchronized PolylineOptions getPolyLineForPath() {
		PolylineOptions ret = new PolylineOptions();
		ret.width(pathLineWidth);
		ret.color(pathLineColor);
		// A single point is not enough for a line, so it yields an empty polyline.
		if (pathPoints != null && pathPoints.size() > 1) {
			for (TrackPathPoint tpp : pathPoints) {
				ret.add(tpp.getLatLng());
			}
		}
		return ret;
	}

	private MarkerOptions getTimingPointMarker(TrackTimingPoint ttp) {
		LatLng markerPos = ttp.getIsecLatLng();
		// Points not yet calculated have no intersection, so the marker falls back to the tapped
		// location.
		if (markerPos == null) {
			markerPos = ttp.getLatLng();
		}
		MarkerOptions marker = new MarkerOptions().position(markerPos);
		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_green_small));
		marker.anchor(0.5f, 0.5f);
		return marker;
	}

	/**
	 * Returns null when there are no timing points.
	 */
	public MarkerOptions getLastTimingPointMarker() {
		if (timingPoints != null && timingPoints.size() > 0) {
			TrackTimingPoint ttp = timingPoints.get(timingPoints.size() - 1);
			return getTimingPointMarker(ttp);
		} else {
			return null;
		}
	}

	private PolylineOptions getLeftTimingLine(TrackTimingPoint ttp) {
		PolylineOptions ret = new PolylineOptions();
		ret.width(timingLineWidth);
		ret.color(leftTimingLineColor);
		// Requires an intersection; updateMapWithTracks only calls this for calculated points.
		// Length comes from the track-wide leftLineLength, not the point's leftLength.
		LatLng leftEnd = MapMath.pointBearingDistanceMeters(ttp.getIsecLatLng(), ttp.leftBearing, leftLineLength);
		ret.add(leftEnd);
		ret.add(ttp.getIsecLatLng());
		return ret;
	}

	private PolylineOptions getRightTimingLine(TrackTimingPoint ttp) {
		PolylineOptions ret = new PolylineOptions();
		ret.width(timingLineWidth);
		ret.color(rightTimingLineColor);
		LatLng rightEnd = MapMath.pointBearingDistanceMeters(ttp.getIsecLatLng(), ttp.rightBearing,
				rightLineLength);
		// Drawn from the intersection outward, the reverse order of the left line.
		ret.add(ttp.getIsecLatLng());
		ret.add(rightEnd);
		return ret;
	}

	public JSONObject toJSONObject(String userId) throws JSONException {
		JSONObject ret = new JSONObject();
		ret.put("name", name);
		ret.put("user", user);
		ret.put("multiRunEnabled", multiRunEnabled);
		ret.put("timingPoints", getTimingPointsJSONArray());
		// Repeats the "user" key; JSONObject.put replaces the earlier value, so only the userId
		// object is sent.
		ret.put("user", new JSONObject().put("userId", userId));
		ret.put("externalId", externalId);
		// Sent as text with one decimal place, with a decimal point and comma grouping whatever the
		// device's locale. For example, 1234.56 becomes "1,234.6".
		ret.put("trackWidth", formatOneDecimal(width));
		// Each path point is numbered by its list position.
		ret.put("pathPoints", getPathPointsJSONArray());

		return ret;
	}

	private String formatOneDecimal(double value) {
		DecimalFormat oneDigit = new DecimalFormat("#,##0.0", DecimalFormatSymbols.getInstance(Locale.US));
		return oneDigit.format(value);
	}

	private JSONArray getPathPointsJSONArray() throws JSONException {
		JSONArray ret = new JSONArray();
		for (int i = 0; i < pathPoints.size(); i++) {
			ret.put(pathPoints.get(i).toJSONObject(i));
		}
		return ret;
	}

	private JSONArray getTimingPointsJSONArray() throws JSONException {
		JSONArray ret = new JSONArray();
		for (int i = 0; i < timingPoints.size(); i++) {
			ret.put(timingPoints.get(i).toJSONObject(i));
		}
		return ret;
	}

	public boolean hasNoTimingPoints() {
		return timingPoints.size() == 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((externalId == null) ? 0 : externalId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Track other = (Track) obj;
		if (externalId == null) {
			if (other.externalId != null)
				return false;
		} else if (!externalId.equals(other.externalId))
			return false;
		return true;
	}

}
