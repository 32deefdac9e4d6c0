/*
 * Sends Data requests through the app's Volley queue to the TestBackend server. Two listener
 * fields record whichever of reply or error arrives, and TestBackend.await polls until one of them
 * is set. The tests cover serving a saved answer from cache and surfacing a bad session token as
 * an auth failure.
 */
package com.alrezo.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrezo.TestBackend;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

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
	/**
	 * Replies arrive asynchronously, so the listeners only store what they receive and the tests
	 * poll these fields.
	 */
	private final Response.Listener<JSONObject> onReply = r -> reply = r;
	private final Response.ErrorListener onError = e -> error = e;

	@Before
	public void setUp() {
		TestBackend.server();
	}

	@Test
	public void savedAnswerIsServedFromCache() throws Exception {
		TestBackend.logIn("Ann");
		Data horses = new Data(context, Data.DataType.HORSES, onReply, onError);
		// The forced request returns null at once, and its answer arrives later through onReply.
		assertNull(horses.getData(true));
		TestBackend.await(() -> reply != null || error != null);

		// A saved answer is returned at once on the next plain getData.
		horses.save(reply);
		// A fresh Data of the same type returns the saved answer synchronously, with no request
		// made.
		assertEquals(reply.toString(), new Data(context, Data.DataType.HORSES, onReply, onError).getData().toString());
	}

	@Test
	public void wrongTokenIsAnAuthFailure() throws Exception {
		TestBackend.logIn("Bob");
		// Overwrites the stored session token after logging in, so the server refuses the request
		// and Volley reports an AuthFailureError.
		ClockitPreferences.put(context, Constants.PROPERTY_SESSION_TOKEN, "not-a-token");
		new Data(context, Data.DataType.CONNECTIONS, onReply, onError).getData(true);
		TestBackend.await(() -> reply != null || error != null);
		assertTrue(error instanceof AuthFailureError);
	}
}
