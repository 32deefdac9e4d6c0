/*
 * Detects when a runner's successive GPS fixes cross a track's timing lines, estimates the
 * crossing time, and records split times between consecutive crossings. Each of the three
 * detection methods compares the new fix with the last stored fix, then appends the new fix to
 * positions and updates lastTime, so fixes must be passed in the order they were taken.
 * getCrossing and getCrossingNew share startTime and crossingsHistory. The first crossing only
 * sets startTime; each later crossing adds a PositionInfo for the leg from the previous timing
 * point and speaks the split time. getCrossing1 returns a crossing without recording any split.
 */
package com.alrezo.service;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.alrezo.model.Crossing;
import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.alrezo.utility.MapMath;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PositionHistory {
	private final static String TAG = PositionHistory.class.getName();
	/**
	 * Position where crossing of time point may occur.
	 */
	private static final double RELEVANT_DISTANCE = 30;
	/**
	 * Limits bearing between.
	 */
	private static final double LIMIT_1 = 180;
	/**
	 * Limits bearing between.
	 */
	private static final double LIMIT_2 = 180;
	
	private static final double E = 0;
	/**
	 * My runner positions on map.
	 */
	private List<LatLng> positions = new ArrayList<LatLng>();
	/**
	 * My runner position info.
	 */
	private List<PositionInfo> positionInfos = new ArrayList<PositionInfo>();
	/**
	 * Timing points of the track.
	 */
	private List<TrackTimingPoint> timingPoints = new ArrayList<TrackTimingPoint>();
	/**
	 * Time of the last crossing; 0 until the first one.
	 */
	private long startTime = 0;
	/**
	 * crossing result.
	 */
	private List<Crossing> crossingsHistory = new ArrayList<Crossing>();

	/**
	 * Timestamp in milliseconds of the previous fix, used as the start of the interpolation
	 * interval; getCrossing and getCrossingNew store Location.getTime() here, while getCrossing1
	 * stores elapsed realtime, so the interpolation only holds when consecutive calls use the same
	 * method.
	 */
	private double lastTime = 0;
	/**
	 * Speed of the previous fix, as Location.getSpeed() reports it in metres per second; it stays
	 * 0 until getCrossingNew or getCrossing1 has run once.
	 */
	private double lastSpeed = 0;

	/**
	 * Copies the timing point references into this object's own list, so later changes to
	 * track.timingPoints are not seen here.
	 */
	public PositionHistory(Track track) {
		timingPoints.addAll(track.timingPoints);
	}
	
	/**
	 * Bearing-based detection, where properTime is the caller's time for the fix; lastSpeed is
	 * never set here.
	 */
	@Deprecated
	public Crossing getCrossing(Location location, TextToSpeech tts, long properTime) {
		LatLng l = new LatLng(location.getLatitude(), location.getLongitude());
		Crossing crossing = null;
		if (hasLastPosition()) {
			TrackTimingPoint t = hasCrossedTimepoint(getLastPosition(), l);
			if (t != null) {
				if (hasCrossedTimingPoints()) {
					// correction, for better precision.
					long splitTimeDifference = calculateSplitTimeDifference(location, t, properTime);
					// Moves the confirmation time back to the estimated moment the line was
					// crossed; the first crossing skips this, so startTime for the first leg is
					// uncorrected.
					properTime -= splitTimeDifference;
					long splitTime = properTime - startTime;
					makePositionInfo(t, splitTime);
					speech(tts, splitTime);
				}
				startTime = properTime;
				crossing = new Crossing(new BigDecimal(properTime), t);
				// Added after makePositionInfo, which reads the last entry as the start of this leg.
				crossingsHistory.add(crossing);
				Log.w("ConfirmedCrossing", t.letter);
			}
		}
		positions.add(l);
		lastTime = location.getTime();

		return crossing;
	}
	
	/**
	 * For each timing point within RELEVANT_DISTANCE of the new fix, compares the side of the
	 * timing line (ep1 to ep2) that the previous and current fixes lie on. An exact hit uses the
	 * fix time; a change of side is interpolated; a first fix yields null.
	 */
	public Crossing getCrossingNew(Location location, TextToSpeech tts, long properTime) {
		LatLng curr = new LatLng(location.getLatitude(), location.getLongitude());
		Crossing crossing = null;
		if (hasLastPosition()) {
			LatLng prev = getLastPosition();
			
			for (TrackTimingPoint p : timingPoints) {
				if (MapMath.distanceBetween(curr, p.getLatLng()) < RELEVANT_DISTANCE) {
					LatLng ep1 = p.getLeftOuterPoint();
					LatLng ep2 = p.getRightOuterPoint();
					
					// The code treats 0 as lying on the line within the 0.2 tolerance, and any
					// other change of value between the two fixes as a change of side.
					Integer prevPosRelative = MapMath.calculateRelativePosition(ep1, ep2, prev, 0.2);
					Integer currPosRelative = MapMath.calculateRelativePosition(ep1, ep2, curr, 0.2);
					
					if (currPosRelative == 0 && prevPosRelative != 0) {
						// Just the point
						crossing = new Crossing(new BigDecimal(location.getTime()), p);
						Log.w("ConfirmedCrossing", "ONTRK " + p.letter);
						if (hasCrossedTimingPoints()) {
							long splitTime = crossing.crossingTime.longValue() - startTime;
							makePositionInfo(p, splitTime);
							speech(tts, splitTime);
						}
						startTime = location.getTime();
					} else if (currPosRelative != prevPosRelative && prevPosRelative != 0) {
						Double runBearing = MapMath.bearingBetween(prev, curr);
						Double timingLineBearing = MapMath.bearingBetween(ep1, ep2);
						LatLng crossingPoint = MapMath.intersectionOfTwoPaths(prev, runBearing, ep1, timingLineBearing);
						
						Double distPrevToCrossing = MapMath.distanceBetween(prev, crossingPoint);
						Double distCurrToCrossing = MapMath.distanceBetween(crossingPoint, curr);
						Double distPrevToCurrent = MapMath.distanceBetween(prev, curr);
						
						// Three estimates: forward from the previous fix at its speed, backward
						// from the current fix at its speed, and by distance ratio. Example:
						// lastTime 10000, fix time 12000, 6 m before and 4 m after the line,
						// lastSpeed 3 and current speed 4 give 12000, 11000 and 11200, averaging
						// 11400.
						Double crossingTimePrev = lastTime + (distPrevToCrossing / lastSpeed * 1000);
						Double crossingTimeCurr = location.getTime() - (distCurrToCrossing / location.getSpeed() * 1000);
						
						// Ratio method
						Double ratio = distCurrToCrossing / distPrevToCurrent;
						Double timeToSubtract = ratio * (location.getTime() - lastTime);
						Double crossingTimeRatio = location.getTime() - timeToSubtract;

						Double averageCrossingTime = (crossingTimePrev + crossingTimeCurr + crossingTimeRatio) / 3d;
						Log.w("ConfirmedCrossing", crossingTimeRatio + "|" + crossingTimePrev + "|" + crossingTimeCurr + "|" + averageCrossingTime);

						// A speed of 0 makes a speed estimate Infinity, or NaN when the distance
						// is also 0, and that spoils the average; the ratio is NaN only when both
						// fixes are at the same spot, and then no crossing is made.
						if (averageCrossingTime.isInfinite() == false && averageCrossingTime.isNaN() == false) {
							crossing = new Crossing(new BigDecimal(averageCrossingTime), p);
							Log.w("ConfirmedCrossing", "AVG   " + p.letter);
							if (hasCrossedTimingPoints()) {
								long splitTime = crossing.crossingTime.longValue() - startTime;
								makePositionInfo(p, splitTime);
								speech(tts, splitTime);
							}
							// longValue truncates the fractional milliseconds.
							startTime = averageCrossingTime.longValue();
						} else if (crossingTimeRatio.isNaN() == false && crossingTimeRatio.isInfinite() == false) {
							// Speed-based estimates failed (e.g. zero speed), fall back to the ratio method
							crossing = new Crossing(new BigDecimal(crossingTimeRatio), p);
							Log.w("ConfirmedCrossing", "ZeroSpeed fix " + p.letter);
							if (hasCrossedTimingPoints()) {
								long splitTime = crossing.crossingTime.longValue() - startTime;
								makePositionInfo(p, splitTime);
								speech(tts, splitTime);
							}
							startTime = crossingTimeRatio.longValue();
						}
					}
				}
			}
		}
		Log.w(TAG, "Location timestamp " + location.getTime());
		// The fix is stored only after the loop, so every timing point in the loop is compared
		// with the same previous fix.
		positions.add(curr);
		lastTime = location.getTime();
		lastSpeed = location.getSpeed();

		// Stored after the loop so makePositionInfo still sees the previous leg's crossing; if
		// several timing points were crossed in one fix, only the last one in list order is kept
		// and returned.
		if (crossing != null) {
			crossingsHistory.add(crossing);
		}

		return crossing;
	}



	/**
	 * Builds a leg from the last recorded crossing's point to timingPoint; with an empty history
	 * nothing is added.
	 */
	private void makePositionInfo(TrackTimingPoint timingPoint, long splitTime) {
		if (crossingsHistory.size() > 0) {
			TrackTimingPoint prevTimingPoint = crossingsHistory.get(crossingsHistory.size() - 1).timingPoint;

			positionInfos.add(new PositionInfo(prevTimingPoint.name, timingPoint.name, splitTime));
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public Crossing getCrossing1(Location location, TextToSpeech tts, long properTime) {
		LatLng curr = new LatLng(location.getLatitude(), location.getLongitude());
		Crossing crossing = null;
		// With no earlier fix, the current one stands in, so nothing counts as crossed.
		LatLng prev = hasLastPosition() ? getLastPosition() : curr;
		
		for (TrackTimingPoint p : timingPoints) {
			if (MapMath.distanceBetween(curr, p.getLatLng()) < RELEVANT_DISTANCE) {
				LatLng ep1 = p.getLeftOuterPoint();
				LatLng ep2 = p.getRightOuterPoint();
				
				Integer prevPosRelative = MapMath.calculateRelativePosition(ep1, ep2, prev, 0.2);
				Integer currPosRelative = MapMath.calculateRelativePosition(ep1, ep2, curr, 0.2);
				
				if (currPosRelative == 0 && prevPosRelative != 0) {
					// Just the point
					crossing = new Crossing(new BigDecimal(getElapsedRealtimeMilis(location)), p);
				} else if (currPosRelative != prevPosRelative && prevPosRelative != 0) {
					Double runBearing = MapMath.bearingBetween(prev, curr);
					Double timingLineBearing = MapMath.bearingBetween(ep1, ep2);
					LatLng crossingPoint = MapMath.intersectionOfTwoPaths(prev, runBearing, ep1, timingLineBearing);
					
					Double distPrevToCrossing = MapMath.distanceBetween(prev, crossingPoint);
					Double distCurrToCrossing = MapMath.distanceBetween(crossingPoint, curr);
					Double distPrevToCurrent = MapMath.distanceBetween(prev, curr);
					
					Double crossingTimePrev = lastTime + (distPrevToCrossing / lastSpeed * 1000);
					Double crossingTimeCurr = getElapsedRealtimeMilis(location) - (distCurrToCrossing / location.getSpeed() * 1000);
					
					// Ratio method
					Double ratio = distCurrToCrossing / distPrevToCurrent;
					Double timeToSubtract = ratio * (getElapsedRealtimeMilis(location) - lastTime);
					Double crossingTimeRatio = getElapsedRealtimeMilis(location) - timeToSubtract;

					Double averageCrossingTime = (crossingTimePrev + crossingTimeCurr + crossingTimeRatio) / 3d;
					if (averageCrossingTime.isInfinite() == false && averageCrossingTime.isNaN() == false) {
						crossing = new Crossing(new BigDecimal(averageCrossingTime), p);
					} else if (crossingTimeRatio.isNaN() == false && crossingTimeRatio.isInfinite() == false) {
						// Speed-based estimates failed (e.g. zero speed), fall back to the ratio method
						crossing = new Crossing(new BigDecimal(crossingTimeRatio), p);
					}
				}
			}
		}

		positions.add(curr);
		lastTime = getElapsedRealtimeMilis(location);
		lastSpeed = location.getSpeed();
		
		return crossing;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private double getElapsedRealtimeMilis(Location location) {
		// Dividing by a double keeps fractions of a millisecond: 5,123,456,789 ns gives
		// 5123.456789 ms.
		return location.getElapsedRealtimeNanos() / 1000000d;
	}
	
	/**
	 * Calculates split time difference, to make it more accurate. Principle: Calculate direction between last position X and most actual position Y
	 * draw imaginary line from last position X and most actual position Y and calculate difference by proportion.
	 * 
	 * @param currentLoc
	 *            most actual position.
	 * @param t
	 *            calculate correction with this timepoint.
	 * @param properTime
	 *            Uncorrected time when crossing will be confirmed, in milliseconds.
	 * @return time to subtract from the uncorrected crossing time, in milliseconds.
	 */
	private long calculateSplitTimeDifference(Location currentLoc, TrackTimingPoint t, long properTime) {
		LatLng currentPos = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
		LatLng lastPos = getLastPosition();
		LatLng timingPoint = t.getIsecLatLng();
		double totalTime = properTime - lastTime;

		double totalDistance = MapMath.distanceBetween(lastPos, currentPos);
		double pointsBearing = MapMath.bearingBetween(lastPos, currentPos);
		// Rebuilds the timing line from two points 50 m along leftBearing and rightBearing of the
		// intersection point, then intersects it with the run direction from the last fix.
		LatLng t1 = MapMath.pointBearingDistanceMeters(timingPoint, t.leftBearing, 50);
		LatLng t2 = MapMath.pointBearingDistanceMeters(timingPoint, t.rightBearing, 50);
		double tBearing = MapMath.bearingBetween(t1, t2);

		LatLng intersection = MapMath.intersectionOfTwoPaths(lastPos, pointsBearing, t1, tBearing);
		double intersectionDistance = MapMath.distanceBetween(intersection, currentPos);

		// Example: a 10 m step whose line crossing lies 3 m before the current fix, with 2000 ms
		// since lastTime, gives 0.3 × 2000 = 600 ms. When both fixes coincide the ratio is NaN,
		// and the cast yields 0.
		double ratio = intersectionDistance / totalDistance;
		double splitTimeDifference = ratio * totalTime;
		Log.d(TAG, "Split time difference: " + (long) splitTimeDifference);
		return (long) splitTimeDifference;
	}

	private void speech(TextToSpeech tts, double time) {
		String text = getSpeechText(time);
		tts.speak(text, TextToSpeech.QUEUE_ADD, null);
	}
	
	private String getSpeechText(double time) {
		String text = "";
		// A time of 0 leaves the text empty, and that empty string is still queued for speech.
		time = time / 1000; // To seconds.
		if (time != 0) {
			String seconds = String.valueOf(round(time));
			String suffix = " seconds ";

			// String.valueOf(12.0) gives "12.0", which becomes "12" so whole seconds are spoken
			// without a decimal.
			if (seconds.endsWith(".0")) {
				seconds = seconds.replace(".0", "");
			}
			if (seconds.equals("1")) {
				suffix = " second ";
			}
			seconds = formatSeconds(seconds);
			
			text += seconds + suffix;
		}
		return text;
	}
	
	private String formatSeconds(String seconds) {
		// Spells the decimals digit by digit: "12.34" splits into "12" and ".34", becomes "12 . 3
		// 4", then "12 point 3 4".
		int pointPosition = seconds.indexOf('.');
		if (pointPosition != -1) {
			String firstPart = seconds.substring(0, pointPosition);
			String secondPart = seconds.substring(pointPosition);
			char[] secs = secondPart.toCharArray();
			secondPart = " ";
			int lastIndex = secs.length-1;
			for (int i = 0; i < lastIndex; i++) {
				secondPart += secs[i] + " ";
			}
			secondPart += secs[lastIndex];
			
			seconds = (firstPart + secondPart).replace(".", "point");
		}
		return seconds;
	}

	private double round(double num) {
		// Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235, and gives 12.35.
		return Math.round(num * 100d) / 100d;
	}

	private boolean hasCrossedTimingPoints() {
		// Uses 0 as "no crossing yet", so any crossing time that is exactly 0 would look like no
		// crossing.
		return (startTime != 0);
	}

	/**
	 * Returns the first timing point, in list order, that the move from p1 to p2 crosses and whose
	 * lateral deviation from p2 is within RELEVANT_DISTANCE; otherwise null.
	 */
	private TrackTimingPoint hasCrossedTimepoint(LatLng p1, LatLng p2) {
		List<TrackTimingPoint> crossed = new ArrayList<TrackTimingPoint>();
		double b, b1, b2;
		// loop through the list of time point, check if any one of them has
		// been crossed.
		for (TrackTimingPoint t : timingPoints) {
			if (relevantDistance(p2, t)) {
				b = t.leftBearing;
				// Bearings from each fix to the timing point, taken relative to the line's
				// leftBearing; a crossing means the two relative bearings fall on different sides
				// of 180.
				b1 = MapMath.normalizeBearing(bearingBetween(p1, t) - b);
				b2 = MapMath.normalizeBearing(bearingBetween(p2, t) - b);

				if (crossing(b1, b2)) {
					crossed.add(t);
					Log.e("Possible crossing", t.letter);
					return t;
				}
			}
		}
		if (!crossed.isEmpty()) {
			return crossed.get(0); // hard coded, taking the first one in the
									// list.
		}
		return null;
	}

	private boolean hasLastPosition() {
		return (positions != null && positions.size() > 0);
	}

	private LatLng getLastPosition() {
		return positions.get(positions.size() - 1);
	}

	private double bearingBetween(LatLng p, TrackTimingPoint t) {
		return MapMath.bearingBetween(p, new LatLng(t.latitude, t.longitude));
	}

	private boolean crossing(double b1, double b2) {
		return !bothOnSameSide(b1, b2);
	}

	private boolean bothOnSameSide(double b1, double b2) {
		// A value of exactly 180 matches neither test, so it counts as a crossing.
		return (b1 > LIMIT_1 && b2 > LIMIT_2) || (b1 < LIMIT_1 && b2 < LIMIT_2);
	}

	private boolean relevantDistance(LatLng p, TrackTimingPoint t) {
		return calculateLateralDeviation(p, t) <= RELEVANT_DISTANCE;
	}

	/**
	 * Scales the distance to the timing point by the cosine of the bearing relative to
	 * leftBearing. Example: 40 m away at 60° gives 20, within RELEVANT_DISTANCE; at 90° it gives
	 * 0.
	 */
	private Double calculateLateralDeviation(LatLng point, TrackTimingPoint t) {
		double relBearing = bearingBetween(point, t);
		relBearing = MapMath.normalizeBearing(relBearing - t.leftBearing);
		if (relBearing > 180)
			return Math.abs(Math.cos(Math.toRadians(-relBearing))) * MapMath.distanceBetween(point, new LatLng(t.latitude, t.longitude));
		return Math.abs(Math.cos(Math.toRadians(relBearing))) * MapMath.distanceBetween(point, new LatLng(t.latitude, t.longitude));
	}

	/**
	 * Returns the internal list itself, so callers see later additions and their own changes
	 * affect this object.
	 */
	public List<PositionInfo> getPositionInfos() {
		return positionInfos;
	}

	public List<LatLng> getPositions() {
		return positions;
	}
}
