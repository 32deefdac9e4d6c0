/*
 * Lists pending connection requests and lets the user approve or reject one. Each resume builds a
 * Data for the list, and onResponse parses the "requests" array, keeps it for row clicks, passes
 * the response to data.save and binds an adapter; errors either log the user out or show a retry
 * button. A row tap opens a dialog whose buttons send an approve or reject call through a
 * ConnectionRequestResponseListener, which closes the progress dialog, shows a toast and reloads
 * the list on an "ok" reply. refresh reuses the Data of the last sendRequest, so that must have
 * run first.
 */
package com.alrezo.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.R;
import com.alrezo.adapters.ConnectionRequestsListAdapter;
import com.alrezo.model.ConnectionOperation;
import com.alrezo.model.ConnectionRequest;
import com.alrezo.model.ConnectionRequests;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;
import com.alrezo.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment
public class PendingRequestsFragment extends Fragment implements
		Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = PendingRequestsFragment.class
			.getSimpleName();
	@ViewById(R.id.progressBarPendingRequests)
	ProgressBar progressBar;
	/**
	 * With no id given, the view is looked up by the field name, R.id.btnTryAgain.
	 */
	@ViewById
	Button btnTryAgain;
	@ViewById(R.id.listViewRequests)
	ListView pendingListView;
	/**
	 * Null until a reply parses; listViewRequests indexes it by row position, and rows appear only
	 * once an adapter built from this list is set.
	 */
	private List<ConnectionRequest> requests;
	/**
	 * Rebuilt by each sendRequest and reused by refresh; approve and reject calls use their own
	 * local Data.
	 */
	private Data data;
	/**
	 * Replaced by each initProgressDialog and dismissed by the listener callbacks.
	 */
	private ProgressDialog progressDialog;

	@Click
	void btnTryAgain() {
		sendRequest();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pending_requests,
				container, false);
		// Called here rather than in onCreate; the menu items action_refresh handles appear once
		// the view is made.
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume fetches the requests again, since onPause cancels the request in flight.
		sendRequest();
	}

	@Override
	public void onPause() {
		if (data != null) {
			// Cancels through the Data of the last list request; onResume sends a new one on
			// return.
			data.cancelAllRequests();
		}
		super.onPause();
	}

	private void sendRequest() {
		data = new Data(getActivity(), Data.DataType.PENDING_REQUESTS, this, this);
		// A non-null result is handled at once through onResponse, as a listener reply would be.
		JSONObject res = data.getData();
		if (res != null) {
			onResponse(res);
		}
	}

	public void refresh() {
		initProgressBar("Refreshing...");
		// Passes true, unlike sendRequest, and keeps the type and listeners of the last list
		// request.
		JSONObject res = data.getData(true);
		if (res != null) {
			onResponse(res);
		}
	}

	/**
	 * Only the three view states change; the same three views are set by dismissProgressBar and
	 * showRetryButton, so exactly one of them is visible.
	 */
	private void initProgressBar(String message) {
		pendingListView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		btnTryAgain.setVisibility(View.GONE);
	}

	private void dismissProgressBar() {
		progressBar.setVisibility(View.GONE);
		pendingListView.setVisibility(View.VISIBLE);
		btnTryAgain.setVisibility(View.GONE);
	}

	@OptionsItem
	boolean action_refresh() {
		refresh();
		return true;
	}

	@ItemClick
	public void listViewRequests(int position) {
		// position indexes requests, the list the current adapter rows were built from.
		ConnectionRequest pendingRequest = requests.get(position);
		showConfirmRequestDialog(pendingRequest);
	}

	private void showConfirmRequestDialog(ConnectionRequest pendingRequest) {
		// A final copy so the anonymous button listeners can capture the request.
		final ConnectionRequest pendingReq = pendingRequest;
		// Cancelable, so closing the dialog without a button press sends no call.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage("Pending request").setCancelable(true)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						sendApproveRequestRequest(pendingReq);
					}
				}).setNegativeButton("Decline", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						sendRejectRequestRequest(pendingReq);
					}
				}).create();
		dialog.show();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (error instanceof AuthFailureError) {
			AuthorizationUtils.logout(getActivity());
		} else {
			showRetryButton();
			Log.e(TAG, "Error: " + error.getCause());
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		// The spinner is hidden before parsing, so even a reply without "requests" leaves the list
		// view showing, with no rows.
		dismissProgressBar();
		ConnectionRequests conns;
		try {
			List<ConnectionRequest> connectionRequests = JSONParser
					.getConnectionRequests(response.getJSONArray("requests"));
			conns = new ConnectionRequests(
					connectionRequests,
					ClockitPreferences.getSessionTokenAndUserId(getActivity())[1]);
			requests = connectionRequests;
			// Reached only after a successful parse, so requests keeps its old value when parsing
			// fails.
			data.save(response);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException " + e.getMessage());
			conns = new ConnectionRequests(
					new ArrayList<ConnectionRequest>(),
					ClockitPreferences.getSessionTokenAndUserId(getActivity())[1]);
		}
		if (pendingListView != null) {
			pendingListView.setAdapter(new ConnectionRequestsListAdapter(
					getActivity().getLayoutInflater(), conns));
		} else {
			showRetryButton();
		}
	}

	private void showRetryButton() {
		btnTryAgain.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		pendingListView.setVisibility(View.GONE);
	}

	private void sendApproveRequestRequest(ConnectionRequest pendingRequest) {
		initProgressDialog();
		ConnectionRequestResponseListener listener = new ConnectionRequestResponseListener(
				ConnectionOperation.OperationType.REQUEST_APPROVE);
		// The request's external id is the single extra parameter of the approve call.
		String[] extraParams = { pendingRequest.getExternalId() };
		// A local Data, so the fragment's field, which refresh relies on, still refers to the list
		// request.
		Data data = new Data(getActivity(), Data.DataType.REQUEST_APPROVE, listener,
				listener, extraParams);
		JSONObject res = data.getData();
		if (res != null) {
			listener.onResponse(res);
		}
	}

	/**
	 * Handles the reply to one approve or reject call; operation chooses the success toast.
	 */
	public class ConnectionRequestResponseListener implements
			Response.Listener<JSONObject>, Response.ErrorListener {

		private String TAG = "ConnectionRequestResponseListener";
		private ConnectionOperation.OperationType operation;

		public ConnectionRequestResponseListener(ConnectionOperation.OperationType operation) {
			this.operation = operation;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// An authorization failure logs out. Other errors are logged and shown in a toast, with
			// no retry button.
			dismissProgressDialog();
			if (error instanceof AuthFailureError) {
				AuthorizationUtils.logout(getActivity());
			} else {
				showToastMessage("There was an error - please try again");
				Log.e(TAG, "Error " + error.getCause());
			}
		}

		@Override
		public void onResponse(JSONObject response) {
			dismissProgressDialog();
			// Stays empty if "response" is missing, so the "ok" check fails and the error toast
			// shows empty parentheses.
			String responseCode = "";
			try {
				responseCode = response.getString("response");
			} catch (JSONException e) {
				Log.e("Listener", "JSONException " + e.getMessage());
			}
			checkResponseAndShowMessage(responseCode);
		}

		private void checkResponseAndShowMessage(String responseCode) {
			// Only the exact lowercase "ok" counts as success; the list then reloads through
			// refresh.
			if (responseCode.equals("ok")) {
				showOperationMessage();
				refresh();
			} else {
				showToastMessage("There was an error (" + responseCode
						+ ") - please try again");
			}
		}

		private void showOperationMessage() {
			// Any other operation value shows no toast, though the list is still refreshed.
			if (this.operation == ConnectionOperation.OperationType.REQUEST_APPROVE) {
				showToastMessage("Connection request approved");
			} else if (this.operation == ConnectionOperation.OperationType.REQUEST_REJECT) {
				showToastMessage("Connection request rejected");
			}
		}
	}

	private void initProgressDialog() {
		// A theme id of 0 leaves the dialog on the default theme of the context.
		progressDialog = new ProgressDialog(getActivity(), 0);
		progressDialog.setTitle("Please wait...");
		Utility.initAndShowProgressDialog(progressDialog);
	}

	private void dismissProgressDialog() {
		// Dismisses whichever dialog initProgressDialog created last.
		progressDialog.dismiss();
	}

	private void showToastMessage(final String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	};

	private void sendRejectRequestRequest(ConnectionRequest pendingRequest) {
		initProgressDialog();
		ConnectionRequestResponseListener listener = new ConnectionRequestResponseListener(
				ConnectionOperation.OperationType.REQUEST_REJECT);
		String[] extraParams = { pendingRequest.getExternalId() };
		// The reject call has its own listener, whose operation gives the "rejected" toast on
		// success.
		Data data = new Data(getActivity(), Data.DataType.REQUEST_REJECT, listener,
				listener, extraParams);
		JSONObject res = data.getData();
		if (res != null) {
			listener.onResponse(res);
		}
	}
}
