/*
 * Checks two things. JSONParser's list readers return empty lists when their key is missing and
 * leave out entries that fail to parse. Connections and ConnectionOffers sort each trainer–jockey
 * pair by which side the given user id is on, and return the other party.
 */
package com.alrezo.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrezo.model.Connection;
import com.alrezo.model.ConnectionOffers;
import com.alrezo.model.Connections;
import com.alrezo.model.Horse;
import com.alrezo.model.track.Track;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	/**
	 * Builds one connection JSON from a given id, trainer user id and jockey user id.
	 */
	private static String pair(String id, String trainer, String jockey) {
		return "{\"externalId\":\"" + id + "\",\"trainer\":{\"userId\":\"" + trainer + "\"},\"jockey\":{\"userId\":\""
				+ jockey + "\"}}";
	}

	@Test
	public void listsComeFromTheirKeyAndBadItemsAreLeftOut() throws Exception {
		// A missing top-level key gives an empty list, not an exception.
		assertTrue(JSONParser.getHorses(new JSONObject()).isEmpty());
		assertTrue(JSONParser.getTracks(new JSONObject()).isEmpty());
		assertTrue(JSONParser.getConnections(new JSONObject()).isEmpty());

		// The horse without an externalId is left out, so only h1 remains.
		List<Horse> horses = JSONParser.getHorses(
				new JSONObject("{\"horses\":[{\"name\":\"no id\"},{\"externalId\":\"h1\",\"name\":\"Storm\"}]}"));
		assertEquals(1, horses.size());
		assertEquals("h1", horses.get(0).getExternalId());

		// The point's JSON is left unclosed, so each track can close it with or without a bearing.
		// The track whose point has no bearing is the one dropped.
		String point = "{\"externalId\":\"p\",\"latitude\":51.5,\"longitude\":-0.1,\"name\":\"A\",\"letter\":\"A\","
				+ "\"finishLine\":true";
		List<Track> tracks = JSONParser.getTracks(new JSONObject("{\"tracks\":["
				+ "{\"name\":\"no bearing\",\"multiRunEnabled\":false,\"user\":{\"userId\":\"u\"},\"timingPoints\":[" + point + "}]},"
				+ "{\"name\":\"ok\",\"multiRunEnabled\":false,\"user\":{\"userId\":\"u\"},\"timingPoints\":[" + point
				+ ",\"bearing\":0.5}]}]}"));
		assertEquals(1, tracks.size());
		assertEquals("ok", tracks.get(0).name);
	}

	@Test
	public void connectionsAndOffersAreSeenFromTheUsersSide() throws Exception {
		JSONObject response = new JSONObject("{\"connections\":[" + pair("c1", "me", "j") + "," + pair("c2", "t", "me") + "]}");
		// From the side of "me": in c1 "me" is the trainer, so its jockey j is listed. In c2 "me"
		// is the jockey, so trainer t is listed.
		Connections connections = new Connections(JSONParser.getConnections(response), "me");
		List<Connection> jockeys = connections.getJockeys();
		List<Connection> trainers = connections.getTrainers();
		assertEquals(1, jockeys.size());
		assertEquals("j", jockeys.get(0).getUser().getId());
		assertEquals(1, trainers.size());
		assertEquals("t", trainers.get(0).getUser().getId());

		ConnectionOffers offers = new ConnectionOffers(
				JSONParser.getConnectionOffers(new JSONArray("[" + pair("o1", "t", "me") + "]")), "me");
		// For an offer from t to "me", the other party t is what comes back.
		assertEquals("t", offers.getAllConnections().get(0).getId());
	}
}
