/*
 * Robolectric scenarios for the home screen's menu, each starting from a logged-in user and an
 * open home screen. Each menu click is checked through the activity it starts. Settings updates
 * the stored user, logout clears the session and restarts at login, contact us sends a topic to
 * the server, and the user manual opens a browser. One more case drives the home screen's
 * lifecycle against a SessionService that the shadow ActivityManager reports as running or not,
 * and counts the bind and unbind calls.
 */
package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alrezo.service.SessionService;
import com.alrezo.utility.Constants;
import com.alrezo.utility.ClockitPreferences;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

	private Application app;
	private HomeScreenActivity_ home;

	@Before
	public void openHome() throws Exception {
		// Logging in before the screen is built means it opens for that user.
		TestBackend.logIn("Anna");
		app = RuntimeEnvironment.getApplication();
		home = Robolectric.buildActivity(HomeScreenActivity_.class).setup().get();
		// Clears what setup started, so each test reads only what its own menu click started.
		shadowOf(app).clearNextStartedActivities();
	}

	@Test
	public void settingsChangeTheStoredUsersSpeedUnit() {
		shadowOf(home).clickMenuItem(R.id.action_settings);
		Intent i = shadowOf(app).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
		RadioGroup speed = (RadioGroup) settings.findViewById(R.id.velocityUnits);
		// For this user, the first speed option starts checked.
		assertTrue(((RadioButton) speed.getChildAt(0)).isChecked());
		speed.getChildAt(1).performClick();
		// The click alone stores the choice; no save button is pressed.
		assertEquals("MPH", ClockitPreferences.getActiveUser(app).getSettings().getVelocityDisplayCode());
		assertEquals("M", ClockitPreferences.getActiveUser(app).getSettings().getDistanceDisplayCode());
		// Only the settings change; the rest of the stored user is kept.
		assertEquals("Anna", ClockitPreferences.getActiveUser(app).getFirstName());
	}

	@Test
	public void logoutForgetsTheSessionAndOpensLogin() {
		shadowOf(home).clickMenuItem(R.id.action_logout);
		// Logout removes the loggedIn key rather than storing false in it.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(Constants.PROPERTY_PREFIX + "loggedIn"));
		assertEquals(null, ClockitPreferences.get(app, Constants.PROPERTY_ACTIVE_USER));
		assertEquals(null, ClockitPreferences.getActiveUser(app));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity_.class.getName(), i.getComponent().getClassName());
		// These are the only flags: login opens in a fresh task that replaces the old one, so Back
		// cannot return to home.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
	}

	@Test
	public void contactUsSendsTheTopicAndSaysSo() throws Exception {
		shadowOf(home).clickMenuItem(R.id.action_contac_us);
		final ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		((EditText) contact.findViewById(R.id.editTextTitle)).setText("Timing lines");
		((EditText) contact.findViewById(R.id.editTextMessage)).setText("How wide should they be?");
		contact.findViewById(R.id.buttonSendTopic).performClick();
		// The contact screen closes itself once the topic has been sent.
		TestBackend.await(() -> contact.isFinishing());
		assertEquals("Your message was sent", ShadowToast.getTextOfLatestToast());
		List<JSONObject> topics = TestBackend.server().topics();
		// The last topic on the server carries the message body typed in.
		assertEquals("How wide should they be?", topics.get(topics.size() - 1).getString("messageBody"));
	}

	@Test
	public void theSessionServiceIsUnboundOnceForEachBinding() {
		SessionService service = Robolectric.buildService(SessionService.class).create().get();
		// bindService calls for SessionService now connect to this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionService.class), service.onBind(null));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SessionService.class);
		ShadowActivityManager services = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// The shadow ActivityManager lists SessionService as running.
		services.setServices(Collections.singletonList(running));
		// Left before the binding has connected (the main looper has not run): it is let go all the same.
		ActivityController<HomeScreenActivity_> screen = Robolectric.buildActivity(HomeScreenActivity_.class).create().start().resume().pause();
		// Nothing stays bound after this early pause.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		// Bound, connected and left; back when the service no longer runs, nothing is unbound again.
		screen.resume();
		// Delivers the pending connection, so the binding completes before the pause.
		shadowOf(Looper.getMainLooper()).idle();
		screen.pause();
		services.setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		// Counts the unbinds so far, taken after the service stopped being listed.
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		screen.resume().pause();
		// The resume and pause with no service running added no unbind.
		assertEquals(unbound, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void userManualOpensTheBrowser() {
		shadowOf(home).clickMenuItem(R.id.action_user_manual);
		Intent i = shadowOf(app).getNextStartedActivity();
		// The user manual opens as a VIEW intent on a web address.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.horsetiming.example/how-to-set-up-a-track", i.getDataString());
	}
}
