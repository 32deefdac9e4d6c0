package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;
import com.alrezo.utility.GCMUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		TestBackend.server();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void loggedOutStartOpensLogin() {
		// No session is stored, so the home screen finishes in onCreate and starts the login
		// screen.
		HomeScreenActivity_ home = Robolectric.buildActivity(HomeScreenActivity_.class).create().get();
		assertTrue(home.isFinishing());
		assertEquals(LoginActivity_.class.getName(), nextStarted());
	}

	@Test
	public void signInOpensTheHomeListWhichRegistersForPush() throws Exception {
		// Uses register rather than logIn, so the app holds no session and sign-in has to go
		// through the form.
		final TestBackend.Account account = TestBackend.register("Lena");
		final LoginActivity_ login = Robolectric.setupActivity(LoginActivity_.class);
		type(login, R.id.email, account.email);
		type(login, R.id.password, TestBackend.PASSWORD);
		login.findViewById(R.id.sign_in_button).performClick();
		// Sign-in needs the server's reply; the login screen finishes once it has stored the
		// session and started the next screen.
		TestBackend.await(() -> login.isFinishing());

		assertEquals(account.userId, ClockitPreferences.get(app, Constants.PROPERTY_USER_ID));
		assertEquals("Lena", ClockitPreferences.getActiveUser(app).getFirstName());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeScreenActivity_.class.getName(), next.getComponent().getClassName());

		// Builds the home screen from the intent that login started, with its full lifecycle run.
		HomeScreenActivity_ home = Robolectric.buildActivity(HomeScreenActivity_.class, next).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listViewHome);
		assertEquals(7, list.getAdapter().getCount());
		// getView builds row 1 directly from the adapter; it does not read a row on screen.
		View horses = list.getAdapter().getView(1, null, list);
		assertEquals("Horses", ((TextView) horses.findViewById(R.id.menuItemTitle)).getText().toString());
		shadowOf(list).performItemClick(1);
		// A tap on row 1 opens the horses screen.
		assertEquals(HorsesActivity_.class.getName(), nextStarted());

		// Push registration finishes asynchronously, so the test waits until a registration id is
		// stored and then checks that the server holds it for this user.
		TestBackend.await(() -> !GCMUtils.getRegistrationId(app).isEmpty());
		assertTrue(TestBackend.server().deviceTokens(account.userId).contains(GCMUtils.getRegistrationId(app)));
	}

	@Test
	public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
		TestBackend.Account account = TestBackend.register("Mia");
		final LoginActivity_ login = Robolectric.setupActivity(LoginActivity_.class);
		final EditText password = (EditText) login.findViewById(R.id.password);
		type(login, R.id.password, TestBackend.PASSWORD);
		login.findViewById(R.id.sign_in_button).performClick();
		// With the email left empty, the form is refused before any request is sent, so no await
		// is needed. The form stays visible.
		assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

		type(login, R.id.email, account.email);
		type(login, R.id.password, "wrong");
		login.findViewById(R.id.sign_in_button).performClick();
		// A wrong password is only known from the server's reply, so the test waits for the error
		// to appear.
		TestBackend.await(() -> password.getError() != null);
		assertEquals(login.getString(R.string.error_incorrect_password), password.getError());
		// A refused sign-in stores no session token.
		assertNull(ClockitPreferences.get(app, Constants.PROPERTY_SESSION_TOKEN));
	}

	@Test
	public void registrationPostsTheFormAndReturnsToLogin() throws Exception {
		LoginActivity_ login = Robolectric.setupActivity(LoginActivity_.class);
		login.findViewById(R.id.register_button).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		final RegisterActivity_ register = Robolectric.buildActivity(RegisterActivity_.class, next).setup().get();
		// nanoTime keeps the email unique, because the server keeps accounts from earlier tests.
		String email = "nora" + System.nanoTime() + "@test.example";
		// Fields and values are paired by index. The confirmation email differs from the email on
		// purpose.
		int[] fields = { R.id.firstName, R.id.lastName, R.id.country, R.id.state, R.id.txtEmail, R.id.confirm_email,
				R.id.password, R.id.confirm_password };
		String[] values = { "Nora", "Hill", "UK", "Kent", email, "other@test.example", "secret", "secret" };
		for (int i = 0; i < fields.length; i++) {
			type(register, fields[i], values[i]);
		}
		register.findViewById(R.id.register_user_button).performClick();
		// A mismatched confirmation is caught on the device, before anything is sent.
		assertEquals(register.getString(R.string.error_repeat_email), ((EditText) register.findViewById(R.id.confirm_email)).getError());

		type(register, R.id.confirm_email, email);
		register.findViewById(R.id.register_user_button).performClick();
		// Once the form is fixed, it is posted and the screen finishes after the server replies.
		TestBackend.await(() -> register.isFinishing());
		assertEquals(LoginActivity_.class.getName(), nextStarted());
		// The login screen below comes back, rather than a second one.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(new ComponentName(app, LoginActivity_.class), 0).launchMode);
	}

	/**
	 * Each call removes one recorded intent, so two calls in a row return two different starts.
	 * The call fails with a NullPointerException when no activity was started.
	 */
	private String nextStarted() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
