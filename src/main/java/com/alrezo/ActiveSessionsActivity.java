/*
 * Fetches the live sessions anew on every resume through Data and shows each as a row of horse
 * name, track name and start time. A tap opens that session in ExtendedActiveSessionActivity_. The
 * activity is its own Data listener: onResponse rebuilds activeSessions and the adapter together,
 * and onErrorResponse logs out on an auth failure and otherwise shows a toast. onPause cancels the
 * requests that onResume started.
 */
package com.alrezo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.model.ActiveSession;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the live sessions the user may follow. A tap opens ExtendedActiveSessionActivity_ for
 * result; it ends when the session has finished, and the list is loaded again on resume.
 */
public class ActiveSessionsActivity extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener, AdapterView.OnItemClickListener {

	private static final String TAG = ActiveSessionsActivity.class.getSimpleName();

	/**
	 * Request code for the session detail screen; the list does not read its result, because
	 * onResume fetches the list again when the user comes back.
	 */
	private static final int REQUEST_CODE_ACTIVE_SESSION = 1;

	private ListView listActiveSessions;

	private TextView txtNoActiveSessions;

	/**
	 * Holds the sessions behind the rows, in row order, so a tapped position indexes it directly;
	 * it is replaced on every answer.
	 */
	private List<ActiveSession> activeSessions = new ArrayList<ActiveSession>();

	private Data data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active_sessions);

		listActiveSessions = (ListView) findViewById(R.id.listViewActiveSessions);
		txtNoActiveSessions = (TextView) findViewById(R.id.txtNoActiveSessions);
		listActiveSessions.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Live sessions come and go, so the list is always fetched, never taken from the cache.
		data = new Data(this, Data.DataType.ACTIVE_SESSIONS, this, this);
		data.getData(true);
	}

	@Override
	protected void onPause() {
		data.cancelAllRequests();
		super.onPause();
	}

	@Override
	public void onResponse(JSONObject o) {
		// A fresh list each time, so sessions from an earlier answer never stay behind the new
		// rows.
		activeSessions = new ArrayList<ActiveSession>();
		List<String> rows = new ArrayList<String>();
		JSONArray arr = o.optJSONArray("activeSessions");
		// Start times show as 24-hour hours and minutes, e.g. 14:05.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

		// A missing "activeSessions" array gives zero rows. An entry that fails to parse is left
		// out of both lists together, so row i and activeSessions[i] stay the same session: if
		// entry 1 of 3 fails, row 1 shows entry 2.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			try {
				ActiveSession activeSession = new ActiveSession(arr.getJSONObject(i));
				activeSessions.add(activeSession);
				rows.add(activeSession.getHorse().getName() + " - " + activeSession.getTrack().name + " ("
						+ activeSession.getFormattedStartDate(sdf) + ")");
			} catch (JSONException e) {
				Log.e(TAG, "Cannot parse active session " + e.getMessage());
			}
		}

		listActiveSessions.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		// The empty notice also shows when every entry failed to parse.
		txtNoActiveSessions.setVisibility(activeSessions.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(this);
		} else {
			Log.e(TAG, String.valueOf(e.getMessage()));
			Toast.makeText(this, "An error occurred while contacting the server.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the row index, valid in activeSessions because rows and sessions are filled
		// in step.
		ExtendedActiveSessionActivity_.intent(this).activeSessionId(activeSessions.get(position).getActiveSessionId())
				.startForResult(REQUEST_CODE_ACTIVE_SESSION);
	}
}
