/*
 * Shows the user's connections in a list, loading them through Data with this fragment as both
 * success and error listener. onResume installs a fresh ConnectionsListAdapter over the current
 * list and calls sendRequest, which creates the Data object. refresh and the delete flow reuse
 * that object, so they work only after onResume. Replies are parsed, saved back through data.save
 * and swapped into the adapter, while three visibility helpers switch between list, progress bar
 * and retry button. A long press offers deletion, and its listener reloads the list on success.
 */
package com.alrezo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.ExtendedConnectionActivity;
import com.alrezo.R;
import com.alrezo.adapters.ConnectionsListAdapter;
import com.alrezo.model.Connection;
import com.alrezo.model.Connections;
import com.alrezo.model.User;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment
public class ConnectionsFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = ConnectionsFragment.class.getSimpleName();

	@ViewById(R.id.listViewHorsesTrainers)
	ListView listUsers;

	@ViewById(R.id.progressBarConnections)
	ProgressBar progressBar;

	@ViewById(R.id.btnTryAgain)
	Button btnTryAgain;

	private List<Connection> connections;

	private Data data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The options menu is enabled so onOptionsItemSelected receives the refresh action;
		// connections starts empty so onResume can build an adapter before any data arrives.
		setHasOptionsMenu(true);
		connections = new ArrayList<Connection>();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_horses_trainers, container, false);
	}

	@Click
	void btnTryAgain() {
		refresh();
	}

	@Override
	public void onPause() {
		if (data != null) {
			data.cancelAllRequests();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new adapter is set on each resume, wrapping whatever connections were last parsed,
		// before the request is sent.
		listUsers.setAdapter(new ConnectionsListAdapter(getActivity().getLayoutInflater(), connections));
		sendRequest();
	}

	private void sendRequest() {
		// A new Data is made on every resume, replacing the one onPause cancelled; refresh later
		// reuses this instance.
		data = new Data(getActivity(), Data.DataType.CONNECTIONS, this, this);
		JSONObject res = data.getData();
		// A non-null result is handled at once through onResponse, the same as a delivered reply.
		if (res != null) {
			onResponse(res);
		}
	}

	public void refresh() {
		initProgressBar();
		// The progress bar stays until onResponse hides it or a non-auth error shows the retry
		// button.
		data.getData(true);
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		// An auth failure logs the user out instead of offering a retry.
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(getActivity());
		} else {
			showRetryButton();
			Log.e(TAG, "Error");
		}
	}

	@Override
	public void onResponse(JSONObject o) {
		dismissProgressBar();
		// The parsed list is combined with the second element of the array from
		// getSessionTokenAndUserId to build Connections.
		Connections conns = new Connections(JSONParser.getConnections(o),
				ClockitPreferences.getSessionTokenAndUserId(getActivity())[1]);
		connections = conns.getConnections();
		data.save(o);
		// The adapter gets the same list object the click handlers index, so a row position points
		// at the same connection in both.
		if (listUsers != null && connections != null) {
			((ConnectionsListAdapter) listUsers.getAdapter()).swapData(connections);
			((ConnectionsListAdapter) listUsers.getAdapter()).notifyDataSetChanged();
		} else {
			showRetryButton();
		}
	}

	private void initProgressBar() {
		listUsers.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		btnTryAgain.setVisibility(View.GONE);
	}

	private void dismissProgressBar() {
		progressBar.setVisibility(View.GONE);
		listUsers.setVisibility(View.VISIBLE);
		btnTryAgain.setVisibility(View.GONE);
	}

	private void showRetryButton() {
		btnTryAgain.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		listUsers.setVisibility(View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refresh();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@ItemClick
	public void listViewHorsesTrainers(final int position) {
		final Intent i = new Intent(getActivity(), ExtendedConnectionActivity.class);

		final User u = connections.get(position).getUser();

		// Jockey connections get a toast and no navigation; any other type opens
		// ExtendedConnectionActivity with the user under the trainerData extra.
		if (connections.get(position).type == Connection.ConnectionType.JOCKEY) {
			Toast.makeText(getActivity(), "You are not allowed to see your jockeys' horses", Toast.LENGTH_SHORT).show();
		} else {
			i.putExtra("trainerData", u);
			startActivity(i);
		}
	}
	
	@ItemLongClick(R.id.listViewHorsesTrainers)
	public boolean listViewHorsesTrainersLongClick(final int position) {
		showOptionsDialog(position);
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	private void showOptionsDialog(final int position) {
		final String connectionId = connections.get(position).getExternalId();
		final String[] options = { "Delete", "Cancel" };
		final DeleteConnectionResponseListener listener = new DeleteConnectionResponseListener();
		// The delete request and its listener are built when the dialog opens, but the post
		// happens only if option 0, Delete, is chosen; Cancel does nothing.
		final Data dataDeleteConnection = new Data(getActivity(), Data.DataType.CONNECTION_DELETE, listener, listener);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					dataDeleteConnection.post(new Object[]{connectionId});
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}
	
	public class DeleteConnectionResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		private String TAG = "DeleteConnectionResponseListener";

		@Override
		public void onErrorResponse(VolleyError e) {
			if (e instanceof AuthFailureError) {
				AuthorizationUtils.logout(getActivity());
			} else {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
		}

		@Override
		public void onResponse(JSONObject o) {
			Toast.makeText(getActivity(), "Connection deleted", Toast.LENGTH_SHORT).show();
			// After a delete succeeds, the list is reloaded through the fragment's shared Data.
			refresh();
		}
	}
}
