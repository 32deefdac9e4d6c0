package com.alrezo.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrezo.TestBackend;
import com.alrezo.model.Horse;
import com.alrezo.model.HorseGender;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request classes through Data and the app's Volley queue, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private JSONObject reply;
	private VolleyError error;
	private final Response.Listener<JSONObject> onReply = r -> reply = r;
	private final Response.ErrorListener onError = e -> error = e;

	@Before
	public void setUp() {
		TestBackend.server();
	}

	@Test
	public void addedHorseIsListedAndThenServedFromCache() throws Exception {
		TestBackend.logIn("Ann");
		Horse horse = new Horse();
		horse.setName("Storm");
		horse.setGender(HorseGender.FILLY);
		new Data(context, Data.DataType.ADD_HORSE, onReply, onError).post(new Object[] { horse });
		TestBackend.await(() -> reply != null || error != null);
		assertNull(error);

		reply = null;
		Data horses = new Data(context, Data.DataType.HORSES, onReply, onError);
		assertNull(horses.getData(true));
		TestBackend.await(() -> reply != null || error != null);
		List<Horse> listed = JSONParser.getHorses(reply);
		assertEquals(1, listed.size());
		assertEquals(horse.getExternalId(), listed.get(0).getExternalId());
		assertEquals("Storm", listed.get(0).getName());
		assertEquals(HorseGender.FILLY, listed.get(0).getGender());

		// A saved answer is returned at once on the next plain getData.
		horses.save(reply);
		assertNotNull(new Data(context, Data.DataType.HORSES, onReply, onError).getData());
	}

	@Test
	public void wrongTokenIsAnAuthFailure() throws Exception {
		TestBackend.logIn("Bob");
		ClockitPreferences.put(context, Constants.PROPERTY_SESSION_TOKEN, "not-a-token");
		new Data(context, Data.DataType.CONNECTIONS, onReply, onError).getData(true);
		TestBackend.await(() -> reply != null || error != null);
		assertTrue(error instanceof AuthFailureError);
	}
}
