/*
 * Describes a timing line across a track: the tapped location, its projection onto the path (the
 * intersection), the index of the path segment it belongs to, and left and right bearings and
 * lengths for the line's two halves. Points made from a tap start uncalculated and are completed
 * by Track.performCalculation through setIsecLatLng and the public fields. Points read from JSON
 * arrive already calculated. Bearings are kept in geographic degrees and exchanged in JSON as
 * radians.
 */
package com.alrezo.model.track;

import com.alrezo.utility.MapMath;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackTimingPoint implements Serializable {

	private static final long serialVersionUID = -5851694091812584671L;
	public Double latitude;
	public Double longitude;
	public Double isecLatitude;
	public Double isecLongitude;
	public Integer trackPointIndex;
	public Double leftBearing;
	public Double rightBearing;
	public Double leftLength;
	public Double rightLength;
	public Boolean calculated;
	public String name;
	public String letter;
	public Boolean finishLine;
	public String externalId;

	public TrackTimingPoint(JSONObject jsonObject) throws JSONException {
		// The saved latitude and longitude fill both the location and the intersection, since
		// toJSONObject writes the intersection under those keys. Index -1 makes
		// Track.performCalculation skip this point, and both lengths start at 15.0.
		this(new LatLng(jsonObject.getDouble("latitude"), jsonObject
				.getDouble("longitude")), new LatLng(jsonObject
				.getDouble("latitude"), jsonObject.getDouble("longitude")), -1,
				MapMath.radiansToGeographicDegrees(jsonObject.getDouble("bearing")), MapMath
						.reciprocalBearing(MapMath.radiansToGeographicDegrees(jsonObject.getDouble("bearing"))), 15.0,
				15.0, jsonObject.getBoolean("finishLine"));
		this.name = jsonObject.getString("name");
		this.letter = jsonObject.getString("letter");
		this.externalId = jsonObject.getString("externalId");
	}

	public TrackTimingPoint(LatLng location, Integer trackPointIndex,
			Boolean finishLine, char letter) {
		super();
		// A fresh random id; the intersection stays null and calculated false until the track is
		// calculated.
		this.externalId = UUID.randomUUID().toString();
		this.latitude = location.latitude;
		this.longitude = location.longitude;
		this.trackPointIndex = trackPointIndex;
		this.letter = String.valueOf(letter);
		this.name = "Timing Point " + letter;
		this.finishLine = finishLine;
		this.calculated = false;
	}

	public TrackTimingPoint(LatLng location, LatLng intersection,
			Integer trackPointIndex, Double leftBearing, Double rightBearing,
			Double leftLength, Double rightLength, Boolean finishLine) {
		super();
		this.latitude = location.latitude;
		this.longitude = location.longitude;
		this.isecLatitude = intersection.latitude;
		this.isecLongitude = intersection.longitude;
		this.trackPointIndex = trackPointIndex;
		this.leftBearing = leftBearing;
		this.rightBearing = rightBearing;
		this.leftLength = leftLength;
		this.rightLength = rightLength;
		this.finishLine = finishLine;
		this.calculated = true;
	}

	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}

	public LatLng getIsecLatLng() {
		// Returns null until an intersection has been set.
		if (isecLatitude != null && isecLongitude != null) {
			return new LatLng(isecLatitude, isecLongitude);
		} else {
			return null;
		}
	}

	public void setIsecLatLng(LatLng isec) {
		this.isecLatitude = isec.latitude;
		this.isecLongitude = isec.longitude;
	}

	public JSONObject toJSONObject(int orderNumber) throws JSONException {
		JSONObject ret = this.toJSONObject();
		ret.put("orderNumber", orderNumber);
		return ret;
	}

	public LatLng getLeftOuterPoint() {
		
		// Fixed 50-unit reach along the left bearing; needs an intersection and leftBearing set.
		return MapMath.pointBearingDistanceMeters(getIsecLatLng(), leftBearing, 50.0);
	}

	public LatLng getRightOuterPoint() {
		
		return MapMath.pointBearingDistanceMeters(getIsecLatLng(), rightBearing, 50.0);
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject ret = new JSONObject();
		ret.put("externalId", externalId);
		// The intersection is written, not the tapped location, so a reload places the point on
		// the path.
		ret.put("latitude", this.isecLatitude);
		ret.put("longitude", this.isecLongitude);
		// Only the right bearing is saved, in radians; it must be set before calling this.
		ret.put("bearing", MapMath.geographicDegreesToRadians(rightBearing));
		ret.put("name", name);
		ret.put("letter", letter);
		ret.put("finishLine", finishLine);
		return ret;
	}

}
