/*
 * Fetches the session list on every resume, parses it and shows it through SessionsListAdapter. A
 * failed fetch or parse swaps the progress bar for a retry button that repeats the same Data
 * request. A parsed answer is also handed to data.save. A tap passes the session's ids and the
 * horse, rider and track names to ExtendedSessionActivity_, and an auth failure logs the user out.
 */
package com.alrezo;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.adapters.SessionsListAdapter;
import com.alrezo.model.Session;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's stored sessions in the order the server gives; a tap opens one in
 * ExtendedSessionActivity_.
 */
@EActivity(R.layout.fragment_sessions)
public class SessionsActivity extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = "SessionsActivity";

	@ViewById
	ListView listViewSessions;

	@ViewById
	Button btnTryAgain;

	@ViewById
	ProgressBar progressBar;

	/**
	 * Created anew in each onResume; onPause and the retry button use the one from the latest
	 * resume.
	 */
	private Data data;

	@Override
	protected void onResume() {
		super.onResume();
		// A session saved meanwhile must be listed, so the list is fetched, never taken from the cache.
		data = new Data(this, Data.DataType.SESSIONS, this, this);
		data.getData(true);
	}

	@Override
	protected void onPause() {
		data.cancelAllRequests();
		super.onPause();
	}

	@Click
	void btnTryAgain() {
		btnTryAgain.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// The same Data object repeats the request, again skipping the cache.
		data.getData(true);
	}

	@Override
	public void onResponse(JSONObject response) {
		progressBar.setVisibility(View.GONE);
		List<Session> sessions = new ArrayList<Session>();
		try {
			// SessionsRequest turns a "null" answer into {}: no sessions.
			JSONArray array = response.optJSONArray("sessions");
			if (array != null) {
				// getSessions can throw on a malformed entry; then nothing is shown or saved and
				// the retry button is offered.
				sessions = JSONParser.getSessions(array);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException " + e.getMessage());
			btnTryAgain.setVisibility(View.VISIBLE);
			return;
		}
		// Saved only after parsing has worked, so an answer that failed to parse never reaches the
		// cache.
		data.save(response);
		// An empty list still gets an adapter, which clears rows from an earlier load.
		if (sessions.isEmpty()) {
			Toast.makeText(this, "No sessions to show", Toast.LENGTH_SHORT).show();
		}
		listViewSessions.setAdapter(new SessionsListAdapter(getLayoutInflater(), sessions));
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(this);
		} else {
			progressBar.setVisibility(View.GONE);
			btnTryAgain.setVisibility(View.VISIBLE);
		}
	}

	@ItemClick
	void listViewSessions(Session session) {
		// The ids select the session and the horse; the names are passed along with them as
		// extras.
		ExtendedSessionActivity_.intent(this).sessionId(session.getExternalId()).horseId(session.getHorse().getExternalId())
				.horseName(session.getHorse().getName()).riderName(session.getRider().getFullName())
				.trackName(session.getTrack().name).start();
	}
}
