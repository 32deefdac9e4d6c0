/*
 * Shows ContactUsFragment and, when the fragment hands over a title and message, sends them as an
 * AddTopicRequest on the application's Volley queue. A sent message shows a toast and closes the
 * screen. A failure shows a toast and keeps the form open so the user can try again.
 */
package com.alrezo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.app.AlreZoApplication;
import com.alrezo.fragment.ContactUsFragment;
import com.alrezo.requests.AddTopicRequest;

import org.json.JSONObject;

/**
 * Hosts the contact form and sends its topic to the support address.
 */
public class ContactUsActivity extends Activity implements ContactUsFragment.IsubmitTopicListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);

		// ContactUsFragment is a framework fragment, so the framework FragmentManager hosts it.
		if (savedInstanceState == null) {
			// Only on a fresh start: after recreation the framework restores the fragment, and
			// adding it again would stack a second form.
			getFragmentManager().beginTransaction().add(R.id.contactUsContainer, ContactUsFragment.newInstance()).commit();
		}
	}

	@Override
	public void submitTopic(String title, String message) {
		AddTopicRequest request = new AddTopicRequest(this, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Toast.makeText(ContactUsActivity.this, "Your message was sent", Toast.LENGTH_SHORT).show();
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ContactUsActivity.this, "Your message could not be sent", Toast.LENGTH_SHORT).show();
			}
		}, title, message);
		// The activity is the tag, so its requests can be cancelled together through the queue's
		// cancelAll(tag).
		request.setTag(this);
		((AlreZoApplication) getApplicationContext()).getQueue().add(request);
	}
}
