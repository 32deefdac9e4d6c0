/*
 * Lists pending connection offers and lets the user accept or decline one. onResume asks Data for
 * the offers; onResponse parses the "offers" array, keeps it for row clicks, passes the response
 * to data.save and binds an adapter, while an authorization error logs the user out and other
 * errors show a retry button. Tapping a row opens a dialog whose buttons send an accept or decline
 * call, each with its own ConnectionOfferResponseListener that shows a toast and, on an "ok"
 * reply, reloads the list. refresh reuses the Data that the last sendRequest built, so sendRequest
 * must have run first.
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
import com.alrezo.adapters.ConnectionOffersListAdapter;
import com.alrezo.model.ConnectionOffer;
import com.alrezo.model.ConnectionOffers;
import com.alrezo.model.ConnectionOperation;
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
public class PendingOffersFragment extends Fragment implements
		Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = PendingOffersFragment.class
			.getSimpleName();
	@ViewById(R.id.progressBarPendingOffers)
	ProgressBar progressBar;
	@ViewById(R.id.btnTryAgain)
	Button btnTryAgain;
	@ViewById(R.id.listViewOffers)
	ListView pendingListView;
	/**
	 * Empty from onCreate until the first parsed reply replaces it; listViewOffers indexes it by
	 * row position.
	 */
	private List<ConnectionOffer> offers;
	/**
	 * Rebuilt by each sendRequest and reused by refresh and by the save in onResponse; accept and
	 * decline calls build their own local Data.
	 */
	private Data data;
	/**
	 * Shared by accept and decline; each initProgressDialog replaces it, and a listener callback
	 * dismisses the latest one.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		offers = new ArrayList<ConnectionOffer>();
		setHasOptionsMenu(true);
	}

	@Click
	void btnTryAgain() {
		sendRequest();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pending_offers,
				container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume fetches the offers again, since onPause cancels the request in flight.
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
		data = new Data(getActivity(), Data.DataType.PENDING_OFFERS, this, this);
		// Called without an argument here, while refresh passes true; a non-null result goes
		// straight to onResponse.
		JSONObject res = data.getData();
		if (res != null) {
			onResponse(res);
		}
	}

	public void refresh() {
		initProgressBar("Refreshing...");
		// Uses the Data from the last sendRequest, so the type, listeners and parameters stay the
		// same.
		JSONObject res = data.getData(true);
		if (res != null) {
			onResponse(res);
		}
	}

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
	public void listViewOffers(int position) {
		// position indexes offers, the list from the last successful parse, which the current
		// adapter rows were built from.
		ConnectionOffer pendingOffer = offers.get(position);
		showConfirmOfferDialog(pendingOffer);
	}

	private void showConfirmOfferDialog(ConnectionOffer pendingOffer) {
		// A final copy so the anonymous button listeners can capture the offer.
		final ConnectionOffer pendingOf = pendingOffer;
		// Cancelable, so dismissing the dialog with back or an outside tap sends neither call.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage("Pending offer").setCancelable(true)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						sendAcceptOfferRequest(pendingOf);
					}
				}).setNegativeButton("Decline", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						sendDeclineOfferRequest(pendingOf);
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
			Log.e(TAG, "Error " + error.getCause());
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		// The spinner is hidden before parsing, so even a reply without an "offers" array leaves
		// the list view showing, with no rows.
		dismissProgressBar();
		ConnectionOffers conns;
		try {
			List<ConnectionOffer> connectionOffers = JSONParser
					.getConnectionOffers(response.getJSONArray("offers"));
			conns = new ConnectionOffers(connectionOffers,
					ClockitPreferences.getSessionTokenAndUserId(getActivity())[1]);
			offers = connectionOffers;
			// Reached only after a successful parse, so offers and the saved response are left as
			// they were when parsing fails.
			data.save(response);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException " + e.getMessage());
			conns = new ConnectionOffers(
					new ArrayList<ConnectionOffer>(),
					ClockitPreferences.getSessionTokenAndUserId(getActivity())[1]);
		}
		if (pendingListView != null) {
			pendingListView.setAdapter(new ConnectionOffersListAdapter(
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

	private void sendAcceptOfferRequest(ConnectionOffer pendingOffer) {
		initProgressDialog();
		ConnectionOfferResponseListener listener = new ConnectionOfferResponseListener(
				ConnectionOperation.OperationType.OFFER_ACCEPT);
		// The offer's external id is the single extra parameter of the accept call.
		String[] extraParams = { pendingOffer.getExternalId() };
		// A local Data, so the fragment's field, which refresh relies on, still refers to the list
		// request.
		Data data = new Data(getActivity(), Data.DataType.OFFER_ACCEPT, listener,
				listener, extraParams);
		JSONObject res = data.getData();
		if (res != null) {
			listener.onResponse(res);
		}
	}

	/**
	 * Handles the reply to one accept or decline call; operation chooses the success toast.
	 */
	public class ConnectionOfferResponseListener implements
			Response.Listener<JSONObject>, Response.ErrorListener {

		private String TAG = "ConnectionOfferResponseListener";
		private ConnectionOperation.OperationType operation;

		public ConnectionOfferResponseListener(ConnectionOperation.OperationType operation) {
			this.operation = operation;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Every error here, an authorization failure included, closes the dialog and shows the
			// retry button; the fragment's own handler is not used.
			dismissProgressDialog();
			showRetryButton();
			Log.e(TAG, "Error " + error.getCause());
		}

		@Override
		public void onResponse(JSONObject response) {
			dismissProgressDialog();
			// Stays empty if "response" is missing, so the "ok" check fails and the toast shows
			// empty parentheses.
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
			// Any other operation value shows no toast, though checkResponseAndShowMessage still
			// refreshes the list.
			if (this.operation == ConnectionOperation.OperationType.OFFER_ACCEPT) {
				showToastMessage("Connection offer accepted");
			} else if (this.operation == ConnectionOperation.OperationType.OFFER_DECLINE) {
				showToastMessage("Connection offer declined");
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
		// A short toast on the host activity; both listeners report their results through it.
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	};

	private void sendDeclineOfferRequest(ConnectionOffer pendingOffer) {
		initProgressDialog();
		ConnectionOfferResponseListener listener = new ConnectionOfferResponseListener(
				ConnectionOperation.OperationType.OFFER_DECLINE);
		String[] extraParams = { pendingOffer.getExternalId() };
		Data data = new Data(getActivity(), Data.DataType.OFFER_DECLINE, listener,
				listener, extraParams);
		JSONObject res = data.getData();
		if (res != null) {
			listener.onResponse(res);
		}
	}
}
