/*
 * Checks the email and password fields, then signs in on a background thread through
 * AccountClient_ and handles the result back on the UI thread. On success, the session token, user
 * id, stored user JSON and a logged-in flag go into the default shared preferences, and the home
 * screen replaces this one. A refused login marks the password field and any other failure shows a
 * toast; both bring the form back in place of the progress view.
 */
package com.alrezo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alrezo.rest.AccountClient_;
import com.alrezo.utility.Constants;
import com.alrezo.utility.Utility;
import com.google.gson.JsonObject;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

/**
 * A login screen that signs the user in with email and password and stores the session the other
 * screens read.
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends Activity {

	// UI references.
	@ViewById(R.id.email)
	EditText emailView;

	@ViewById(R.id.password)
	EditText passwordView;

	@ViewById(R.id.login_form)
	View loginFormView;

	@ViewById(R.id.login_status)
	View loginStatusView;

	@Click(R.id.sign_in_button)
	void signInClick(View view) {
		attemptLogin();
	}

	@Click(R.id.register_button)
	void registerClick(View view) {
		// Registration opens on top without finishing this screen, so back returns to the login.
		RegisterActivity_.intent(this).start();
	}

	/**
	 * Checks that both fields are filled in and, if they are, signs in off the UI thread.
	 */
	private void attemptLogin() {
		// Errors from an earlier attempt are cleared before the fields are checked again.
		emailView.setError(null);
		passwordView.setError(null);

		// Only the email is trimmed; the password is sent exactly as typed, spaces included.
		String email = emailView.getText().toString().trim();
		String password = passwordView.getText().toString();

		// Fields are checked in order and only the first problem is shown, with focus moved to
		// that field.
		if (TextUtils.isEmpty(email)) {
			emailView.setError(getString(R.string.error_field_required));
			emailView.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_field_required));
			passwordView.requestFocus();
		} else if (!Utility.hasInternetConnection(this)) {
			Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
		} else {
			// The progress view replaces the form until onSignedIn or onSignInFailed runs.
			showProgress(true);
			signIn(email, password);
		}
	}

	/**
	 * The answer carries the session token, the user id and the user; they are stored with the
	 * logged-in flag before the home screen opens.
	 */
	@Background
	void signIn(String email, String password) {
		// The credentials go to the server as the form fields "email" and "password".
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		form.add("email", email);
		form.add("password", password);
		try {
			JsonObject answer = new AccountClient_().signIn(form);

			// This runs on the background thread, so the synchronous commit() below does not block
			// the UI.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString(Constants.PROPERTY_SESSION_TOKEN, answer.get("sessionToken").getAsString());
			editor.putString(Constants.PROPERTY_USER_ID, answer.get("userId").getAsString());
			editor.putString(Constants.PROPERTY_ACTIVE_USER, answer.get("user").toString());
			editor.putBoolean(Constants.PROPERTY_PREFIX + "loggedIn", true);
			editor.commit();
			// Called only after commit() returns, so the home screen finds the stored session.
			onSignedIn();
		} catch (HttpClientErrorException e) {
			onSignInFailed(true);
		} catch (RestClientException e) {
			onSignInFailed(false);
		}
	}

	@UiThread
	void onSignedIn() {
		// finish() takes the login off the back stack, so back from the home screen does not
		// return to it.
		HomeScreenActivity_.intent(this).start();
		finish();
	}

	@UiThread
	void onSignInFailed(boolean refused) {
		showProgress(false);
		if (refused) {
			passwordView.setError(getString(R.string.error_incorrect_password));
			passwordView.requestFocus();
		} else {
			Toast.makeText(this, "There was an error during sign in", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	private void showProgress(final boolean show) {
		loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}
}
