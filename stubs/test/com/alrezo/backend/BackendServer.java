/*
 * Stands in for the app's REST backend (the server behind utility/Constants.HOST_ADDRESS and
 * SERVLET_ADDRESS), which can't be had here. It runs in-process on the JDK's HTTP server at
 * 127.0.0.1 and a free port, keeps everything in memory, serves every route the app calls and
 * answers with the JSON keys the app's parsers read.
 */
package com.alrezo.backend;

import com.alrezo.utility.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	private static final double NEARBY_METRES = 10000;
	private static final Map<String, String> OUTCOMES = new HashMap<String, String>();
	static {
		OUTCOMES.put("OFFER_ACCEPT", "ACCEPTED");
		OUTCOMES.put("OFFER_DECLINE", "DECLINED");
		OUTCOMES.put("REQUEST_APPROVE", "APPROVED");
		OUTCOMES.put("REQUEST_REJECT", "REJECTED");
	}

	/** A status, a JSON body and, for 400, the X-ClockitMessage text. */
	private static class Reply {
		final int status;
		final String body;
		final String message;

		Reply(int status, String body, String message) {
			this.status = status;
			this.body = body;
			this.message = message;
		}
	}

	/**
	 * One stored thing. Horses and tracks: owner. Saved and live sessions: owner = rider, other =
	 * horse id. Connections, offers and requests: owner = trainer, other = jockey. Subscriptions:
	 * owner = subscriber, other = live session id, updates = not yet polled.
	 */
	private static class Item {
		final String owner;
		final String other;
		String state;
		JSONObject json;
		final List<JSONObject> updates = new ArrayList<JSONObject>();

		Item(String owner, String other, String state, JSONObject json) {
			this.owner = owner;
			this.other = other;
			this.state = state;
			this.json = json;
		}
	}

	private final HttpServer http;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, Set<String>> deviceTokens = new HashMap<String, Set<String>>();
	private final Map<String, Item> horses = new LinkedHashMap<String, Item>();
	private final Map<String, Item> tracks = new LinkedHashMap<String, Item>();
	private final Map<String, Item> sessions = new LinkedHashMap<String, Item>();
	private final Map<String, Item> live = new LinkedHashMap<String, Item>();
	private final Map<String, Item> subscriptions = new HashMap<String, Item>();
	private final Map<String, Item> connections = new LinkedHashMap<String, Item>();
	private final Map<String, Item> offers = new LinkedHashMap<String, Item>();
	private final Map<String, Item> requests = new LinkedHashMap<String, Item>();
	private final List<JSONObject> topics = new ArrayList<JSONObject>();
	private final List<JSONObject> receipts = new ArrayList<JSONObject>();
	private final Set<String> purchaseTokens = new HashSet<String>();

	/** Starts a server on 127.0.0.1 and a free port; url() tells where. */
	public BackendServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> handle(exchange));
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** The value for the app's alrezo.server setting. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	// What the server holds, for tests: copies.

	/** Every verified googleReceipt: {userId, receipt (the posted text)}. */
	public synchronized List<JSONObject> receipts() {
		return new ArrayList<JSONObject>(receipts);
	}

	/** Support topics: {userId, messageTitle, messageBody}. */
	public synchronized List<JSONObject> topics() {
		return new ArrayList<JSONObject>(topics);
	}

	/** Saved sessions as posted, with horseId and riderId added. */
	public synchronized List<JSONObject> sessions() throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Item s : sessions.values()) {
			list.add(copy(s.json).put("horseId", s.other).put("riderId", s.owner));
		}
		return list;
	}

	/** Live sessions as started, with state (ACTIVE or ENDED) and every update received. */
	public synchronized List<JSONObject> activeSessions() throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Item a : live.values()) {
			list.add(copy(a.json).put("state", a.state).put("updates", new JSONArray(a.updates)));
		}
		return list;
	}

	/** The GCM registration ids a user sent. */
	public synchronized Set<String> deviceTokens(String userId) {
		Set<String> set = deviceTokens.get(userId);
		return set == null ? Collections.<String>emptySet() : new LinkedHashSet<String>(set);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery(), null);
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body, type,
					exchange.getRequestHeaders().getFirst(Constants.HEADER_USER_ID),
					exchange.getRequestHeaders().getFirst(Constants.HEADER_SESSION_TOKEN));
		} catch (JSONException | RuntimeException e) {
			reply = error(400, "Bad request: " + e);
		}
		byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
		if (reply.message != null) {
			exchange.getResponseHeaders().set("X-ClockitMessage", reply.message);
		}
		exchange.sendResponseHeaders(reply.status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private synchronized Reply answer(String method, String path, Map<String, String> q, String body, String type,
			String me, String token) throws JSONException, UnsupportedEncodingException {
		String[] p = path.replaceFirst("^/(api/v1/)?", "").split("/");
		if (method.equals("POST") && p[0].equals("ApiSessions")) {
			return signIn(form(body, type));
		} else if (method.equals("POST") && p[0].equals("Registrations")) {
			return register(form(body, type));
		}
		if (me == null || !me.equals(tokens.get(token))) {
			return error(401, "Not signed in");
		}
		if (method.equals("GET") && p[0].equals("active")) {
			return poll(q.get("topic"), q.get("id"));
		}
		// users/{id}/horses/{id}/activeSessions/{id}/... : every second segment is an id. The
		// user id in the path only picks whose horses or tracks are listed; "me" comes from the
		// headers (the app also writes "sampleuser" and "unused" there).
		StringBuilder shape = new StringBuilder(method);
		for (int i = 0; i < p.length; i++) {
			shape.append(i == 0 ? " " : "/").append(i % 2 == 1 && p.length > 2 ? "*" : p[i]);
		}
		switch (shape.toString()) {
		case "GET users/search":
			return search(me, q);
		case "POST users/support":
			topics.add(new JSONObject(body).put("userId", me));
			return ok(response("ok"));
		case "POST users/*/gcm":
			String deviceToken = form(body, type).get("deviceToken");
			if (deviceToken == null) {
				return error(400, "deviceToken missing");
			}
			if (!deviceTokens.containsKey(me)) {
				deviceTokens.put(me, new LinkedHashSet<String>());
			}
			deviceTokens.get(me).add(deviceToken);
			return ok(response("ok"));
		case "GET users/*/horses":
			return list("horses", horses, p[1], null);
		case "POST users/*/horses":
			return addHorse(me, new JSONObject(body));
		case "DELETE users/*/horses/*":
			Item horse = horses.get(p[3]);
			if (horse == null || !horse.owner.equals(me)) {
				return error(404, "No such horse");
			}
			horse.state = "archived";
			return ok(response("ok"));
		case "GET users/*/tracks":
			return list("tracks", tracks, p[1], null);
		case "POST users/*/tracks":
			return addTrack(me, new JSONObject(body));
		case "GET users/*/tracks/*":
			return tracks.containsKey(p[3]) ? ok(render(tracks.get(p[3]), "user")) : error(404, "No such track");
		case "GET users/*/tracksNearby":
			return nearby(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")));
		case "GET users/*/connections":
			return list("connections", connections, me, "connected");
		case "DELETE users/*/connections/*":
			Item c = connections.get(p[3]);
			if (c == null || !(c.owner.equals(me) || c.other.equals(me))) {
				return error(404, "No such connection");
			}
			c.state = "deleted";
			return ok(response("ok"));
		case "POST users/*/connectionOffers":
			return propose(me, new JSONObject(body), offers, true);
		case "POST users/*/connectionRequests":
			return propose(me, new JSONObject(body), requests, false);
		case "GET users/*/connectionOffers":
			return list("offers", offers, me, "PENDING");
		case "GET users/*/connectionRequests":
			return list("requests", requests, me, "PENDING");
		case "PUT users/*/connectionOffers/*":
			return settle(me, p[3], new JSONObject(body).getString("operation"), offers, true);
		case "PUT users/*/connectionRequests/*":
			return settle(me, p[3], new JSONObject(body).getString("operation"), requests, false);
		case "GET users/*/sessions":
			return sessionList(me, null);
		case "GET users/*/horses/*/sessions":
			return sessionList(null, p[3]);
		case "POST users/*/horses/*/sessions":
			return saveSession(me, p[3], new JSONObject(body));
		case "GET users/*/horses/*/sessions/*":
			return session(me, p[3], p[5]);
		case "GET users/*/activeSessions":
			return liveList(me);
		case "POST users/*/horses/*/activeSessions":
			return startLive(me, p[3], new JSONObject(body));
		case "POST users/*/horses/*/activeSessions/*":
			return addUpdates(p[5], new JSONObject(body).getJSONArray("updates"));
		case "DELETE users/*/horses/*/activeSessions/*":
			if (live.containsKey(p[5])) {
				live.get(p[5]).state = "ENDED";
			}
			return ok(response("ok"));
		case "POST users/*/horses/*/activeSessions/*/subscribe":
			return subscribe(me, p[5]);
		case "DELETE users/*/horses/*/activeSessions/*/subscriptions/*":
			subscriptions.remove(p[7]);
			return ok(response("ok"));
		case "POST users/*/googleReceipt":
			JSONObject receipt = new JSONObject(body);
			String purchaseToken = receipt.optString("purchaseToken");
			if (receipt.optString("productId").isEmpty() || purchaseToken.isEmpty()) {
				return error(400, "Receipt without productId or purchaseToken");
			}
			if (!purchaseTokens.add(purchaseToken)) {
				return error(409, "Receipt already verified");
			}
			receipts.add(new JSONObject().put("userId", me).put("receipt", body));
			return new Reply(200, "null", null);
		default:
			return error(404, "No route " + shape);
		}
	}

	// Accounts

	private Reply register(Map<String, String> f) throws JSONException {
		for (String key : new String[] { "firstName", "lastName", "email", "password" }) {
			if (f.get(key) == null || f.get(key).isEmpty()) {
				return error(400, key + " is missing");
			}
		}
		if (!f.get("email").equals(f.get("emailConfirm")) || !f.get("password").equals(f.get("passwordConfirm"))) {
			return error(400, "Confirmation does not match");
		}
		if (userByEmail(f.get("email")) != null) {
			return error(409, "Email already registered");
		}
		String id = UUID.randomUUID().toString();
		JSONObject settings = new JSONObject()
				.put("distanceUnit", unit("Meters", "M", "DISTANCE"))
				.put("velocityUnit", unit("Kilometers per hour", "KPH", "VELOCITY"));
		users.put(id, new JSONObject().put("userId", id).put("firstName", f.get("firstName"))
				.put("lastName", f.get("lastName")).put("email", f.get("email"))
				.put("searchVisible", !"false".equals(f.get("searchVisible"))).put("settings", settings));
		passwords.put(id, f.get("password"));
		return ok(response("ok").put("userId", id));
	}

	private static JSONObject unit(String name, String code, String unitType) throws JSONException {
		return new JSONObject().put("name", name).put("code", code).put("factor", 1.0).put("unitType", unitType)
				.put("orderNumber", 1);
	}

	private Reply signIn(Map<String, String> f) throws JSONException {
		String id = userByEmail(f.get("email"));
		if (id == null || !passwords.get(id).equals(f.get("password"))) {
			return error(401, "Wrong email or password");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, id);
		return ok(new JSONObject().put("sessionToken", token).put("userId", id).put("user", users.get(id)));
	}

	private String userByEmail(String email) {
		for (JSONObject u : users.values()) {
			if (u.optString("email").equalsIgnoreCase(email)) {
				return u.optString("userId");
			}
		}
		return null;
	}

	private JSONObject user(String id) throws JSONException {
		return users.containsKey(id) ? users.get(id) : new JSONObject().put("userId", id);
	}

	/** Visible users whose name or email holds the criteria; firstResult counts from 1. */
	private Reply search(String me, Map<String, String> q) throws JSONException {
		String criteria = q.containsKey("criteria") ? q.get("criteria").toLowerCase() : "";
		int first = q.containsKey("firstResult") ? Integer.parseInt(q.get("firstResult")) : 1;
		int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 20;
		JSONArray found = new JSONArray();
		int matches = 0;
		for (JSONObject u : users.values()) {
			String text = (u.optString("firstName") + " " + u.optString("lastName") + " " + u.optString("email")).toLowerCase();
			if (!u.optString("userId").equals(me) && u.optBoolean("searchVisible") && text.contains(criteria)
					&& ++matches >= first && found.length() < max) {
				found.put(u);
			}
		}
		return ok(new JSONObject().put("users", found));
	}

	// Horses and tracks: upsert by the client's externalId

	private Reply addHorse(String me, JSONObject horse) throws JSONException {
		Item old = horses.get(horse.getString("externalId"));
		if (old != null && !old.owner.equals(me)) {
			return error(403, "Not your horse");
		}
		horses.put(horse.getString("externalId"), new Item(me, null, old == null ? null : old.state, horse));
		return ok(horse);
	}

	private Reply addTrack(String me, JSONObject track) throws JSONException {
		String id = track.getString("externalId");
		Item old = tracks.get(id);
		if (old != null && !old.owner.equals(me)) {
			return error(403, "Not your track");
		}
		tracks.put(id, new Item(me, null, null, track));
		return ok(render(tracks.get(id), "user"));
	}

	/** Tracks with a timing or path point within 10 km, nearest first. */
	private Reply nearby(double lat, double lon) throws JSONException {
		final Map<Item, Double> distance = new HashMap<Item, Double>();
		for (Item t : tracks.values()) {
			double best = Double.MAX_VALUE;
			for (String key : new String[] { "timingPoints", "pathPoints" }) {
				JSONArray points = t.json.optJSONArray(key);
				for (int i = 0; points != null && i < points.length(); i++) {
					JSONObject point = points.getJSONObject(i);
					best = Math.min(best, metres(lat, lon, point.optDouble("latitude"), point.optDouble("longitude")));
				}
			}
			if (best <= NEARBY_METRES) {
				distance.put(t, best);
			}
		}
		List<Item> found = new ArrayList<Item>(distance.keySet());
		Collections.sort(found, (a, b) -> Double.compare(distance.get(a), distance.get(b)));
		JSONArray array = new JSONArray();
		for (Item t : found) {
			array.put(render(t, "user"));
		}
		return ok(new JSONObject().put("tracks", array));
	}

	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/**
	 * Lists one collection under key. Horses and tracks: those of owner, not archived.
	 * Connections: those of which owner is a party. Offers: pending ones sent to owner (the
	 * jockey). Requests: pending ones sent to owner (the trainer).
	 */
	private Reply list(String key, Map<String, Item> items, String owner, String state) throws JSONException {
		JSONArray array = new JSONArray();
		for (Item it : items.values()) {
			boolean mine = items == offers ? it.other.equals(owner)
					: items == connections ? it.owner.equals(owner) || it.other.equals(owner) : it.owner.equals(owner);
			if (mine && (state == null ? !"archived".equals(it.state) : state.equals(it.state))) {
				array.put(items == horses ? it.json : items == tracks ? render(it, "user") : pair(it));
			}
		}
		return ok(new JSONObject().put(key, array));
	}

	// Connections

	private Reply propose(String me, JSONObject body, Map<String, Item> items, boolean offer) throws JSONException {
		String trainer = body.getJSONObject("trainer").getString("userId");
		String jockey = body.getJSONObject("jockey").getString("userId");
		if (!me.equals(offer ? trainer : jockey)) {
			return error(403, "Only the sender's own offers and requests");
		} else if (!users.containsKey(offer ? jockey : trainer)) {
			return error(404, "No such user");
		} else if (trainer.equals(jockey)) {
			return error(400, "Trainer and jockey are the same user");
		} else if (connection(trainer, jockey) != null) {
			return error(409, "Already connected");
		}
		for (Map.Entry<String, Item> e : items.entrySet()) {
			Item it = e.getValue();
			if (it.owner.equals(trainer) && it.other.equals(jockey) && it.state.equals("PENDING")) {
				return ok(response("ok").put("externalId", e.getKey()));
			}
		}
		String id = UUID.randomUUID().toString();
		items.put(id, new Item(trainer, jockey, "PENDING", new JSONObject().put("externalId", id)));
		return ok(response("ok").put("externalId", id));
	}

	/** Accept/decline an offer (its jockey) or approve/reject a request (its trainer). */
	private Reply settle(String me, String id, String operation, Map<String, Item> items, boolean offer)
			throws JSONException {
		Item it = items.get(id);
		if (it == null || !me.equals(offer ? it.other : it.owner)) {
			return new Reply(404, response("not_found").toString(), null);
		}
		String state = OUTCOMES.get(operation);
		if (state == null || !operation.startsWith(offer ? "OFFER_" : "REQUEST_")) {
			return error(400, "Unknown operation " + operation);
		} else if (!it.state.equals(state) && !it.state.equals("PENDING")) {
			return new Reply(404, response("not_found").toString(), null);
		}
		it.state = state;
		if ((state.equals("ACCEPTED") || state.equals("APPROVED")) && connection(it.owner, it.other) == null) {
			String connectionId = UUID.randomUUID().toString();
			connections.put(connectionId,
					new Item(it.owner, it.other, "connected", new JSONObject().put("externalId", connectionId)));
		}
		return ok(response("ok"));
	}

	private Item connection(String trainer, String jockey) {
		for (Item c : connections.values()) {
			if (c.owner.equals(trainer) && c.other.equals(jockey) && c.state.equals("connected")) {
				return c;
			}
		}
		return null;
	}

	/** {externalId, trainer, jockey} with both users in full. */
	private JSONObject pair(Item it) throws JSONException {
		return copy(it.json).put("trainer", user(it.owner)).put("jockey", user(it.other));
	}

	// Saved sessions

	private Reply saveSession(String me, String horseId, JSONObject session) throws JSONException {
		String id = session.getString("externalId");
		if (sessions.containsKey(id) && !sessions.get(id).owner.equals(me)) {
			return error(403, "Not your session");
		}
		sessions.put(id, new Item(me, horseId, null, session));
		return ok(response("ok").put("externalId", id));
	}

	/** A rider's sessions and those on the rider's horses, or all sessions of one horse; newest first. */
	private Reply sessionList(String me, String horseId) throws JSONException {
		List<Item> found = new ArrayList<Item>();
		for (Item s : sessions.values()) {
			if (horseId != null ? s.other.equals(horseId) : s.owner.equals(me) || me.equals(horseOwner(s.other))) {
				found.add(s);
			}
		}
		Collections.sort(found, (a, b) -> Double.compare(b.json.optDouble("startTime"), a.json.optDouble("startTime")));
		JSONArray array = new JSONArray();
		for (Item s : found) {
			array.put(render(s, "rider"));
		}
		return ok(new JSONObject().put("sessions", array));
	}

	/** Only the rider and the horse's owner may open a session; others get 400 with a message. */
	private Reply session(String me, String horseId, String id) throws JSONException {
		Item s = sessions.get(id);
		if (s == null || !s.other.equals(horseId)) {
			return error(404, "No such session");
		} else if (!s.owner.equals(me) && !me.equals(horseOwner(horseId))) {
			return error(400, "Only the rider and the horse's owner can view this session");
		}
		return ok(render(s, "rider"));
	}

	private String horseOwner(String horseId) {
		return horses.containsKey(horseId) ? horses.get(horseId).owner : null;
	}

	// Live sessions

	private Reply startLive(String me, String horseId, JSONObject session) throws JSONException {
		String id = session.getString("activeSessionId");
		if (!live.containsKey(id)) {
			live.put(id, new Item(me, horseId, "ACTIVE", session));
		}
		return ok(response("ok").put("activeSessionId", id));
	}

	/** Trainers connected to the rider, and the horse's owner. */
	private Set<String> watchers(String rider, String horseId) {
		Set<String> set = new LinkedHashSet<String>();
		for (Item c : connections.values()) {
			if (c.state.equals("connected") && c.other.equals(rider)) {
				set.add(c.owner);
			}
		}
		if (horseOwner(horseId) != null && !horseOwner(horseId).equals(rider)) {
			set.add(horseOwner(horseId));
		}
		return set;
	}

	/** Keeps each record (by xid) and crossing (by externalId) once, and queues it for every subscriber. */
	private Reply addUpdates(String id, JSONArray updates) throws JSONException {
		Item session = live.get(id);
		for (int i = 0; session != null && i < updates.length(); i++) {
			JSONObject update = updates.getJSONObject(i);
			boolean seen = false;
			for (JSONObject old : session.updates) {
				seen |= updateKey(old).equals(updateKey(update));
			}
			if (!seen) {
				session.updates.add(update);
				for (Item sub : subscriptions.values()) {
					if (sub.other.equals(id)) {
						sub.updates.add(update);
					}
				}
			}
		}
		return ok(response("ok"));
	}

	private static String updateKey(JSONObject update) {
		return update.optString("updateType") + update.optJSONObject("record").optString("xid")
				+ update.optJSONObject("crossing").optString("externalId");
	}

	private Reply liveList(String me) throws JSONException {
		JSONArray array = new JSONArray();
		for (Item a : live.values()) {
			if (a.state.equals("ACTIVE") && (a.owner.equals(me) || watchers(a.owner, a.other).contains(me))) {
				array.put(render(a, "rider"));
			}
		}
		return ok(new JSONObject().put("activeSessions", array));
	}

	private Reply subscribe(String me, String id) throws JSONException {
		Item session = live.get(id);
		if (session == null || !session.state.equals("ACTIVE")) {
			return error(404, "No such active session");
		}
		String subscriptionId = UUID.randomUUID().toString();
		subscriptions.put(subscriptionId, new Item(me, id, null, null));
		return ok(new JSONObject().put("subscriptionId", subscriptionId).put("activeSession", render(session, "rider"))
				.put("updates", new JSONArray(session.updates)));
	}

	/** Hands over what arrived since the last poll, once; after the end and the last of it, 404. */
	private Reply poll(String topic, String id) throws JSONException {
		Item sub = subscriptions.get(id);
		if (sub == null || !sub.other.equals(topic)
				|| (live.get(topic).state.equals("ENDED") && sub.updates.isEmpty())) {
			return error(404, "No such subscription or the session has ended");
		}
		JSONArray updates = new JSONArray(sub.updates);
		sub.updates.clear();
		return ok(new JSONObject().put("subscriptionId", id).put("updates", updates));
	}

	// Helpers

	/** A copy of the stored JSON with key (user or rider) set to the owner in full. */
	private JSONObject render(Item it, String key) throws JSONException {
		return copy(it.json).put(key, user(it.owner));
	}

	private static JSONObject copy(JSONObject obj) throws JSONException {
		return new JSONObject(obj.toString());
	}

	private static JSONObject response(String value) throws JSONException {
		return new JSONObject().put("response", value);
	}

	private static Reply ok(JSONObject body) {
		return new Reply(200, body.toString(), null);
	}

	private static Reply error(int status, String message) {
		String body = "{\"response\":\"error\",\"message\":" + JSONObject.quote(message) + "}";
		return new Reply(status, body, status == 400 ? message : null);
	}

	/** Name=value pairs of a form body or query, decoded with the charset the Content-Type gives. */
	private static Map<String, String> form(String text, String contentType) throws UnsupportedEncodingException {
		String charset = contentType != null && contentType.contains("charset=")
				? contentType.replaceFirst(".*charset=([^;]+).*", "$1").trim() : "UTF-8";
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
