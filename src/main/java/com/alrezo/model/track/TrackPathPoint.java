/*
 * Holds one recorded coordinate of a track path as boxed Doubles so it can be Java-serialized,
 * converting to and from LatLng and from JSON with latitude and longitude keys.
 */
package com.alrezo.model.track;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackPathPoint implements Serializable {

    private static final long serialVersionUID = 8616879410706942323L;
    public Double               latitude;
    public Double               longitude;

    public TrackPathPoint(JSONObject json) throws JSONException {
        super();
        latitude = json.getDouble("latitude");
        longitude = json.getDouble("longitude");
    }

    public TrackPathPoint(LatLng latLng) {
        super();
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    public LatLng getLatLng() {
        // Builds a new LatLng on every call; edits to the returned object do not reach this point.
        return new LatLng(latitude, longitude);
    }

    public JSONObject toJSONObject(int orderNumber) throws JSONException {
        JSONObject ret = new JSONObject();
        // The order number comes from the caller, which in Track is the list index.
        ret.put("orderNumber", orderNumber);
        ret.put("latitude", latitude);
        ret.put("longitude", longitude);
        return ret;
    }

}
