/*
 * Parses server responses into lists of model objects in two styles. The methods that take a whole
 * response read their array by key, give an empty list for a missing key, and log and drop each
 * item that throws while parsing, so one bad item never loses the rest. The methods that take a
 * JSONArray have no such guard: the array must be non-null, and the first item that fails aborts
 * the call with its JSONException, returning nothing. Both styles keep the server's order.
 */
package com.alrezo.utility;

import android.util.Log;

import com.alrezo.model.Connection;
import com.alrezo.model.ConnectionOffer;
import com.alrezo.model.ConnectionRequest;
import com.alrezo.model.Horse;
import com.alrezo.model.Session;
import com.alrezo.model.User;
import com.alrezo.model.track.Track;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server responses into model lists. The list answers carry their items under "horses",
 * "tracks", "connections" and (the user search) "users"; a missing key gives an empty list, and an
 * item that does not parse is left out.
 */
public class JSONParser {

	private static final String TAG = "JSONParser";

	public static List<Horse> getHorses(JSONObject response) {
		List<Horse> horses = new ArrayList<Horse>();
		JSONArray array = response.optJSONArray("horses");
		// The null check sits in the loop condition, so a missing or non-array value gives an
		// empty list without a separate branch.
		for (int i = 0; array != null && i < array.length(); i++) {
			try {
				// getJSONObject throws for an element that is not an object, which lands in the
				// catch like a model parse error.
				horses.add(new Horse(array.getJSONObject(i)));
			} catch (JSONException e) {
				// The log line names the item kind, e.g. "Horse " followed by the exception
				// message.
				Log.e(TAG, "Horse " + e.getMessage());
			}
		}
		return horses;
	}

	public static List<Track> getTracks(JSONObject response) {
		List<Track> tracks = new ArrayList<Track>();
		JSONArray array = response.optJSONArray("tracks");
		for (int i = 0; array != null && i < array.length(); i++) {
			try {
				tracks.add(new Track(array.getJSONObject(i)));
			} catch (JSONException e) {
				Log.e(TAG, "Track " + e.getMessage());
			}
		}
		return tracks;
	}

	public static List<Connection> getConnections(JSONObject response) {
		List<Connection> connections = new ArrayList<Connection>();
		JSONArray array = response.optJSONArray("connections");
		for (int i = 0; array != null && i < array.length(); i++) {
			try {
				connections.add(new Connection(array.getJSONObject(i)));
			} catch (JSONException e) {
				Log.e(TAG, "Connection " + e.getMessage());
			}
		}
		return connections;
	}

	public static List<User> getUsers(JSONObject response) {
		List<User> users = new ArrayList<User>();
		JSONArray array = response.optJSONArray("users");
		for (int i = 0; array != null && i < array.length(); i++) {
			try {
				users.add(new User(array.getJSONObject(i)));
			} catch (JSONException e) {
				Log.e(TAG, "User " + e.getMessage());
			}
		}
		return users;
	}

	public static List<ConnectionOffer> getConnectionOffers(JSONArray array) throws JSONException {
		List<ConnectionOffer> offers = new ArrayList<ConnectionOffer>();
		// No per-item catch: one bad offer fails the whole list, and the same holds for requests
		// and sessions below.
		for (int i = 0; i < array.length(); i++) {
			offers.add(new ConnectionOffer(array.getJSONObject(i)));
		}
		return offers;
	}

	public static List<ConnectionRequest> getConnectionRequests(JSONArray array) throws JSONException {
		List<ConnectionRequest> requests = new ArrayList<ConnectionRequest>();
		for (int i = 0; i < array.length(); i++) {
			requests.add(new ConnectionRequest(array.getJSONObject(i)));
		}
		return requests;
	}

	public static List<Session> getSessions(JSONArray array) throws JSONException {
		List<Session> sessions = new ArrayList<Session>();
		for (int i = 0; i < array.length(); i++) {
			sessions.add(new Session(array.getJSONObject(i)));
		}
		return sessions;
	}
}
