/*
 * Collects a registration form, checks it on the UI thread, and posts it as URL-encoded form
 * fields from a background task. An HTTP 200 reply opens the login screen; anything else shows a
 * toast. If the default shared preferences already mark the user as logged in, onCreate opens the
 * home screen and finishes without ever showing the form. attemptRegister copies the trimmed field
 * values into member fields before starting the task, and the task reads those fields from its
 * worker thread. The task field blocks a second submission until onPostExecute or onCancelled sets
 * it back to null.
 */
package com.alrezo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrezo.utility.Utility;
import com.alrezo.utility.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * A registration screen that creates a new user account.
 */
@EActivity
public class RegisterActivity extends Activity {
	
	private String TAG = "RegisterActivity";
    
	// Values of the form fields at the time of the registration attempt.
	private String firstName;
	private String lastName;
	private String country;
	private String state;
	private String email;
	private String emailRepeat;
	private String password;
	private String passwordRepeat;
	
	/**
	 * Keep track of the registration task so that only one runs at a time.
	 */
	private UserRegisterTask task = null;
	

	// UI references.
	@ViewById(R.id.cancel_button)
	Button btCancel;

	@ViewById(R.id.register_user_button)
	Button btRegisterUser;

	@ViewById(R.id.firstName)
	EditText firstNameView;

	@ViewById(R.id.lastName)
	EditText lastNameView;

	@ViewById(R.id.country)
	EditText countryView;

	@ViewById(R.id.state)
	EditText stateView;
	
	@ViewById(R.id.txtEmail)
	EditText emailView;
	
	@ViewById(R.id.confirm_email)
	EditText emailRepeatView;

	@ViewById(R.id.password)
	EditText passwordView;
	
	@ViewById(R.id.confirm_password)
	EditText passwordRepeatView;
	
	@ViewById(R.id.register_form)
	View registerFormView;
	
	@ViewById(R.id.register_status)
	View registerStatusView;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag defaults to false, so a missing key means the form is shown.
		boolean isAlreadyLoggedIn = sharedPrefs.getBoolean("com.clockit.eq.loggedIn", false);
		
		if(isAlreadyLoggedIn){
			
			Intent intent = new Intent(getApplicationContext(),HomeScreenActivity_.class);
			startActivity(intent); 	
			// Finishing here takes this screen off the back stack, so the user never sees the form
			// after being sent home.
			finish();
		}else{

		setContentView(R.layout.activity_register);

		// The annotated views are injected once the content view is set, so this listener can only
		// be attached in the not-logged-in branch, after setContentView.
		passwordRepeatView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				
				boolean handled = false;

				// Submits when the keyboard action matches the register action id or is IME_NULL,
				// which is what a hardware Enter key reports. Returning true stops the editor from
				// running its default action.
				if (id == R.id.register || id == EditorInfo.IME_NULL) {
					attemptRegister();
					handled = true;
				}
				return handled;
			}
		});
		
		}
	}

	@Click(R.id.register_user_button)
	void registerUserClick(View view){
		attemptRegister();
	}
	
	@Click(R.id.cancel_button)
	void cancelClick(View view){
		finish();
	}
	
	/**
	 * Validates the registration form and, if it is valid, starts the
	 * registration task. Form errors are shown on the offending field.
	 */
	private void attemptRegister() {
		
				
		// A press while a task is still running is ignored without any message.
		if(task!=null)
			return;
		
		// When offline only a toast is shown. Errors from a previous attempt stay on the fields
		// because the reset below is skipped.
		if(!Utility.hasInternetConnection(this)){
			
			Toast.makeText(this, "No internet connection",Toast.LENGTH_SHORT).show();
		}else{

		
		// Reset errors.
		firstNameView.setError(null);
		lastNameView.setError(null);
		countryView.setError(null);
		stateView.setError(null);
		emailView.setError(null);
		emailRepeatView.setError(null);
		passwordView.setError(null);
		passwordRepeatView.setError(null);

		// Store values at the time of the registration attempt.
		firstName = firstNameView.getText().toString().trim();
		lastName = lastNameView.getText().toString().trim();
		country = countryView.getText().toString().trim();
		state = stateView.getText().toString().trim();
		email = emailView.getText().toString().trim();
		emailRepeat = emailRepeatView.getText().toString().trim();
		password = passwordView.getText().toString().trim();
		passwordRepeat = passwordRepeatView.getText().toString().trim();

		boolean cancel = false;
		// Holds the field that failed, so focus can move to it.
		View focusView = null;

		// The checks form one else-if chain, so at most one field is flagged per attempt: the
		// first failing one from top to bottom. For example, an empty last name plus an email
		// without @ flags only the last name.
		if (TextUtils.isEmpty(firstName)) {
			firstNameView.setError(getString(R.string.error_field_required));
			focusView = firstNameView;
			cancel = true;
			focusView.requestFocus();
		}else if (TextUtils.isEmpty(lastName)) {
			lastNameView.setError(getString(R.string.error_field_required));
			focusView = lastNameView;
			cancel = true;
			focusView.requestFocus();
		}else if (TextUtils.isEmpty(country)) {
			countryView.setError(getString(R.string.error_field_required));
			focusView = countryView;
			cancel = true;
			focusView.requestFocus();
		}else if (TextUtils.isEmpty(state)) {
			stateView.setError(getString(R.string.error_field_required));
			focusView = stateView;
			cancel = true;
			focusView.requestFocus();
		}else if (TextUtils.isEmpty(email)) {
			emailView.setError(getString(R.string.error_field_required));
			focusView = emailView;
			cancel = true;
			focusView.requestFocus();
		}else if (!email.contains("@")) {
			emailView.setError(getString(R.string.error_invalid_email));
			focusView = emailView;
			cancel = true;
			focusView.requestFocus();
		}else if (TextUtils.isEmpty(emailRepeat)) {
			emailRepeatView.setError(getString(R.string.error_field_required));
			focusView = emailRepeatView;
			cancel = true;
			focusView.requestFocus();
		}else if (!emailRepeat.equals(email)) {
			emailRepeatView.setError(getString(R.string.error_repeat_email));
			focusView = emailRepeatView;
			cancel = true;
			focusView.requestFocus();
		}else if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_field_required));
			focusView = passwordView;
			cancel = true;
			focusView.requestFocus();
		}else if(password.length()<4){
			passwordView.setError(getString(R.string.error_invalid_password));
			focusView = passwordView;
			cancel = true;
			focusView.requestFocus();
		}else if (TextUtils.isEmpty(passwordRepeat)) {
			passwordRepeatView.setError(getString(R.string.error_field_required));
			focusView = passwordRepeatView;
			cancel = true;
			focusView.requestFocus();
		}else if (!passwordRepeat.equals(password)) {
			passwordRepeatView.setError(getString(R.string.error_repeat_password));
			focusView = passwordRepeatView;
			cancel = true;
			focusView.requestFocus();
		}

		// cancel stays false only when every check above passed.
		if (!cancel) {
			// Show a progress spinner, and kick off a background task to
			// perform the user registration.
			showProgress(true);
			// The task is stored before it runs so the null check at the top of attemptRegister
			// rejects repeat presses.
			task = new UserRegisterTask();
			task.execute((Void) null);
		
		} 
		}
	}

	/**
	 * Shows the progress UI and hides the registration form.
	 */
	private void showProgress(final boolean show) {
		// The status view and the form are toggled in opposite directions, so exactly one of them
		// is visible.
		registerStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		registerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}



	/**
	 * Represents an asynchronous task that posts the registration form to the server.
	 */
	public class UserRegisterTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean success = false;
			
			HttpClient httpClient = new DefaultHttpClient();
		    HttpPost postRequest = new HttpPost(Constants.HOST_ADDRESS + "/Registrations");
		    		    
		    try {
				
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
				
				nameValuePairs.add(new BasicNameValuePair("firstName", firstName)); 
				nameValuePairs.add(new BasicNameValuePair("lastName", lastName));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				nameValuePairs.add(new BasicNameValuePair("emailConfirm", emailRepeat));
				nameValuePairs.add(new BasicNameValuePair("country", country)); 
				nameValuePairs.add(new BasicNameValuePair("state", state));
				// These two visibility flags are sent with fixed values, not taken from the form.
				nameValuePairs.add(new BasicNameValuePair("searchVisible", "true"));
				nameValuePairs.add(new BasicNameValuePair("emailVisible", "false"));
				
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("passwordConfirm", passwordRepeat)); 

				
		    	postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));			
				
				// execute blocks this worker thread until the server replies or the request fails
				// with an exception.
				HttpResponse response = httpClient.execute(postRequest);
				
				int responseCode = response.getStatusLine().getStatusCode();
				
				Log.i(TAG,"Response code: "+responseCode);
				
				// Only status 200 counts as success; any other code, including other 2xx codes,
				// leaves success false.
				if(responseCode==200){
					success = true;
					Log.i(TAG,"User registered successfully");
				}
		    	
			} catch (UnsupportedEncodingException e) {
				// Each failure is logged by exception type only, and the method returns false,
				// which the UI reports as a registration error.
				Log.e(TAG,"UnsupportedEncodingException");
			} catch (ClientProtocolException e) {
				Log.e(TAG,"ClientProtocolException");
			} catch (IOException e) {
				Log.e(TAG,"IOException");
			} catch (ParseException e) {
				Log.e(TAG,"ParseException");
			}	
			
			return success;
		}

		

		@Override
		protected void onCancelled() {
			// Clearing task lets the user submit again after a cancel.
			task = null;
			showProgress(false);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so that a failed attempt can be retried from the restored form.
			task = null;
			showProgress(false);

			
			// success is never null here, since doInBackground always returns a boxed boolean.
			if (success) {
				
				Intent intent = new Intent(getApplicationContext(), LoginActivity_.class);
				startActivity(intent);
				// finish removes the registration screen, so Back from login does not reopen it.
				finish();
				
				
			} else {
				
				Toast.makeText(getApplicationContext(),"There was an error during registration" ,Toast.LENGTH_SHORT).show();
			}
		}
	}
}
