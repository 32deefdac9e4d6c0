/*
 * Lists tracks fetched through a Data object of type TRACKS, with the fragment acting as both its
 * success and error listener. Each onResume builds a fresh Data and asks it for data. A non-null
 * immediate result goes straight to onResponse, which parses the tracks, saves non-empty responses
 * through Data and rebinds the adapter. Each of three helpers leaves exactly one of the list,
 * progress bar and retry button visible. The refresh menu item and a successful return from
 * NewTrackActivity both reload through getData(true) on the current Data, and onPause cancels its
 * pending requests.
 */
package com.alrezo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.alrezo.ExtendedTrackActivity;
import com.alrezo.NewTrackActivity;
import com.alrezo.R;
import com.alrezo.adapters.TracksListAdapter;
import com.alrezo.model.track.Track;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;

import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment
public class PrivateTracksFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = PrivateTracksFragment.class.getSimpleName();
	
	/**
	 * A new instance is created by every sendRequest call, and onPause and refresh act on
	 * whichever was created last, so refresh needs sendRequest to have run first.
	 */
	private Data data;
	
	// Layout ---------------------------------------------------------------------------------------
	
	@ViewById(R.id.tracks_list)
	ListView listTracks;
	
	@ViewById(R.id.progressBarTracks)
	ProgressBar progress;
	
	@ViewById(R.id.btnTryAgain)
	Button btnTryAgain;
	
	/**
	 * The last parsed list, null until the first response; tracks_list indexes it by position, so
	 * it must be the list the shown adapter was built on.
	 */
	private List<Track> tracks;
	
	// LIFECYCLE METHODS ---------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this the fragment receives no onOptionsItemSelected calls for the refresh and
		// add items.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_tracks, container, false);
	}
	
	@Click
	void btnTryAgain() {
		sendRequest();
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
		// Rebinds the adapter to whatever was parsed before, so earlier rows show while the
		// request below runs; on the first resume tracks is still null.
		listTracks.setAdapter(new TracksListAdapter(getActivity().getLayoutInflater(), tracks));
		sendRequest();
	}
	
	private void sendRequest() {

		// A fresh Data per request, with this fragment passed as both the response listener and
		// the error listener.
		data = new Data(getActivity(), Data.DataType.TRACKS, this, this);
		
		// A non-null return is handled synchronously here, and anything Data delivers later
		// arrives through the listener callbacks.
		JSONObject res = data.getData();
		if (res != null) {
			onResponse(res);
		}
	}
	
	public void refresh() {
		initProgressBar();
		// The progress bar stays up until onResponse, or an error other than an auth failure,
		// swaps it out.
		data.getData(true);
	}
	
	private void initProgressBar() {
		listTracks.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		btnTryAgain.setVisibility(View.GONE);
	}
	
	private void dismissProgressBar() {
		progress.setVisibility(View.GONE);
		listTracks.setVisibility(View.VISIBLE);
		btnTryAgain.setVisibility(View.GONE);
	}
	
	private void showRetryButton() {
		btnTryAgain.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		listTracks.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_refresh:
				refresh();
				break;
			case R.id.action_add_track:
				Intent i = new Intent(getActivity(), NewTrackActivity.class);
				// Request code 1 must match @OnActivityResult(1) on onTrackAdded, or a saved track
				// never triggers a refresh.
				startActivityForResult(i, 1);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	/**
	 * A track saved by NewTrackActivity is not in the cached list yet.
	 */
	@OnActivityResult(1)
	void onTrackAdded(int resultCode) {
		// Any other result code leaves the list as it is.
		if (resultCode == Activity.RESULT_OK) {
			refresh();
		}
	}
	
	@ItemClick
	public void tracks_list(int position){
		Intent i = new Intent(getActivity(), ExtendedTrackActivity.class);
		// The position comes from the adapter built on this same list, so it indexes tracks
		// directly.
		Track t = tracks.get(position);
		i.putExtra("trackData", t);
		startActivity(i);
	}
	
	@Override
	public void onErrorResponse(VolleyError e) {
		// An auth failure goes to AuthorizationUtils.logout instead of offering a retry.
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(getActivity());
		}
		else {
			showRetryButton();
			// String.valueOf turns a null message into the text "null", so Log.e always gets a
			// string.
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	@Override
	public void onResponse(JSONObject o) {
		dismissProgressBar();
		tracks = JSONParser.getTracks(o);
		if (!tracks.isEmpty()) {
			// Only a non-empty result is passed to save, so an empty response never reaches it.
			data.save(o);
		}
		
		// When the list view or the parsed list is missing, the retry button is shown instead of
		// binding an adapter.
		if (listTracks != null && tracks != null) {
			if (tracks.isEmpty()) {
				// An empty list is still bound below so that old rows disappear, and the toast
				// explains the blank list.
				Toast.makeText(getActivity(), "No tracks to show", Toast.LENGTH_SHORT).show();
			}
			listTracks.setAdapter(new TracksListAdapter(getActivity().getLayoutInflater(), tracks));
		}
		else {
			showRetryButton();
		}
	}
}
