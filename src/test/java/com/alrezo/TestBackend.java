package com.alrezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.alrezo.backend.BackendServer;
import com.alrezo.utility.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared plumbing for tests against the backend stand-in: one server per test JVM (per Robolectric
 * sandbox), the app's alrezo.server setting pointed at it, accounts made through the server's own
 * routes, and waiting for Volley's replies on the paused main looper.
 */
public final class TestBackend {

	public static final String PASSWORD = "secret";
	/**
	 * Static, so one server is shared by every test in the JVM, and data from earlier tests stays
	 * on it.
	 */
	private static BackendServer server;
	/**
	 * A counter added to each email; together with nanoTime it keeps emails unique.
	 */
	private static int accounts;

	/** Starts the server on first use. Call it before the app builds any server URL. */
	public static synchronized BackendServer server() {
		if (server == null) {
			try {
				server = new BackendServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// The property has to be set before Constants is initialised. If the constant then
			// differs from the server's address, Constants took its value earlier, and the code
			// throws instead of letting the app call another server.
			System.setProperty("alrezo.server", server.url());
			if (!Constants.SERVLET_ADDRESS.equals(server.url())) {
				throw new IllegalStateException("Constants was loaded before TestBackend.server(): call it first (e.g. in @Before)");
			}
		}
		return server;
	}

	/** Registers a new user (a unique email, PASSWORD) and signs in on the server. */
	public static Account register(String firstName) throws Exception {
		// For example, the first account named Lena gets "lena1.<nanoTime>@test.example".
		String email = firstName.toLowerCase() + (++accounts) + "." + System.nanoTime() + "@test.example";
		// Only the email is URL-encoded, so firstName and PASSWORD must contain only characters
		// that are plain in a form body.
		String form = "firstName=" + firstName + "&lastName=Tester&email=" + URLEncoder.encode(email, "UTF-8")
				+ "&emailConfirm=" + URLEncoder.encode(email, "UTF-8") + "&country=UK&state=&searchVisible=true"
				+ "&emailVisible=false&password=" + PASSWORD + "&passwordConfirm=" + PASSWORD;
		// The reply body is not used; http throws on any status other than 200, so a failed
		// registration stops the test here.
		http("POST", "/Registrations", "application/x-www-form-urlencoded", form, null);
		String signIn = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + PASSWORD;
		// The sign-in reply must carry userId, sessionToken and user, or the Account constructor
		// throws a JSONException.
		return new Account(email, new JSONObject(http("POST", "/ApiSessions", "application/x-www-form-urlencoded", signIn, null)));
	}

	/** register(firstName), then the app is signed in as that user. */
	public static Account logIn(String firstName) throws Exception {
		Account account = register(firstName);
		account.use();
		return account;
	}

	/** Runs the main looper until done holds (Volley delivers there); fails after 10 s. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// The deadline is 10 s from the first call.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs the replies Volley has already delivered. The condition is checked after
			// each pass, and the sleep gives the network threads time between passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			} else if (System.currentTimeMillis() > end) {
				throw new AssertionError("No reply from the backend stand-in within 10 s");
			}
			Thread.sleep(10);
		}
	}

	/** A signed-in user of the server: id, token, the user JSON the server gave. */
	public static final class Account {
		public final String email;
		public final String userId;
		public final String token;
		public final JSONObject user;

		/**
		 * The key names are those of the server's sign-in reply.
		 */
		Account(String email, JSONObject signIn) throws Exception {
			this.email = email;
			this.userId = signIn.getString("userId");
			this.token = signIn.getString("sessionToken");
			this.user = signIn.getJSONObject("user");
		}

		/** Stores what sign-in stores, so the app acts as this user. */
		public void use() {
			// commit writes synchronously, so an activity created right after this call sees the
			// stored session.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean(Constants.PROPERTY_PREFIX + "loggedIn", true)
					.putString(Constants.PROPERTY_SESSION_TOKEN, token)
					.putString(Constants.PROPERTY_USER_ID, userId)
					.putString(Constants.PROPERTY_ACTIVE_USER, user.toString()).commit();
		}

		/** Calls the server as this user; path follows /api/v1 (e.g. "/users/" + userId + "/horses"). */
		public String call(String method, String path, JSONObject body) throws IOException {
			// A null body means no request body is sent and no Content-Type header is set.
			return http(method, path, "application/json; charset=UTF-8", body == null ? null : body.toString(), this);
		}
	}

	/** One call to the server; answers the body of a 200, throws on any other status. */
	private static String http(String method, String path, String type, String body, Account as) throws IOException {
		// Every path is sent under /api/v1.
		HttpURLConnection c = (HttpURLConnection) new URL(server().url() + "/api/v1" + path).openConnection();
		c.setRequestMethod(method);
		// The auth headers are sent only for calls made as an account; registration and sign-in
		// pass null.
		if (as != null) {
			c.setRequestProperty(Constants.HEADER_USER_ID, as.userId);
			c.setRequestProperty(Constants.HEADER_SESSION_TOKEN, as.token);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// The request is sent and answered here. A status of 400 or above exposes its body only
		// through the error stream.
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns -1; with a non-empty buffer it never returns 0.
		for (int n; (n = in.read(buffer)) > 0;) {
			text.write(buffer, 0, n);
		}
		in.close();
		// Only 200 counts as success, so a 201 or 204 also throws. The message includes the body
		// for diagnosis.
		if (status != 200) {
			throw new IOException(method + " " + path + ": " + status + " " + text);
		}
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}
}
