/*
 * Drives push handling from end to end. A broadcast shaped like a delivered cloud message reaches
 * the app's receiver, which starts GcmIntentService. The test then runs that service's
 * onHandleIntent directly and reads back the notification posted under NOTIFICATION_ID_NEW_TRACK.
 * Each message type gets its own title and tap intent. Every type shares the same id, so each push
 * replaces the one before it. A push while logged out posts nothing and must still leave no wake
 * lock held.
 */
package com.alrezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alrezo.TestBackend;
import com.alrezo.model.track.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pushMessagesBecomeNotifications() throws Exception {
		TestBackend.Account account = TestBackend.logIn("Anna");
		account.call("POST", "/users/" + account.userId + "/tracks", new Track("Gallops", "t9", false).toJSONObject(account.userId));

		Notification active = push("ACTIVE", "as-7", "Anna is riding Comet");
		assertEquals("Active session", shadowOf(active).getContentTitle());
		assertEquals("Anna is riding Comet", shadowOf(active).getContentText());
		Intent tap = shadowOf(active.contentIntent).getSavedIntent();
		assertEquals("com.alrezo.ExtendedActiveSessionActivity_", tap.getComponent().getClassName());
		assertEquals("as-7", tap.getStringExtra("activeSessionId"));
		// A second ACTIVE push reuses the same notification id, so its tap intent must now carry
		// the newer session id.
		Notification next = push("ACTIVE", "as-8", "Ben is riding Dart");
		assertEquals("as-8", shadowOf(next.contentIntent).getSavedIntent().getStringExtra("activeSessionId"));

		Notification track = push("TRACK", "t9", "A new track: Gallops");
		assertEquals("New Track", shadowOf(track).getContentTitle());
		assertEquals("Gallops", ((Track) shadowOf(track.contentIntent).getSavedIntent().getSerializableExtra("trackData")).name);

		// A NEWS push with no extra still shows its message as the content text.
		assertEquals("Hello", shadowOf(push("NEWS", null, "Hello")).getContentText());
	}

	@Test
	public void pushWhileLoggedOutShowsNothingAndReleasesTheWakeLock() {
		// With no logged-in account nothing is posted, and the latest wake lock must be released
		// even though nothing was shown.
		assertNull(push("ACTIVE", "as-9", "Anna is riding Comet"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Sends a GCM message to the app as Google Play services would; answers the notification shown. */
	private Notification push(String type, String extra, String message) {
		// The action and category mirror what the messaging service sends, so the app's receiver
		// picks up the broadcast.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.alrezo")
				.putExtra("type", type).putExtra("extra", extra).putExtra("message", message));
		// Idling the main looper delivers the broadcast. Robolectric records the service the
		// receiver starts instead of running it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The recorded service is built and its onHandleIntent is called synchronously, so the
		// notification exists once this returns.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every message type is read back from the same id, so the result is whatever was posted
		// last, or null if nothing was.
		return shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID_NEW_TRACK);
	}
}
