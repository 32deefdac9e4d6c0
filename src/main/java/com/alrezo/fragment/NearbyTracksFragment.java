/*
 * Shows a list of tracks near the device, fetched with the best location known to a bound
 * SessionService. Binding starts in onAttach, and the first request goes out only once
 * onServiceConnected has stored the service, because sendRequest reads the location from it. Each
 * request moves the screen between three states: spinner, track list or retry button. The reply
 * comes back through onResponse or onErrorResponse, which this fragment implements itself. Tapping
 * a row opens that track, and a track added through the options menu reloads the list when the add
 * screen returns RESULT_OK.
 */
package com.alrezo.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.ExtendedTrackActivity;
import com.alrezo.NewTrackActivity;
import com.alrezo.R;
import com.alrezo.adapters.TracksListAdapter;
import com.alrezo.model.track.Track;
import com.alrezo.service.SessionService;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment
public class NearbyTracksFragment extends Fragment implements
		Response.Listener<JSONObject>, Response.ErrorListener {

	protected static final String TAG = NearbyTracksFragment.class
			.getSimpleName();

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; onResume and onDetach
	 * check it before use.
	 */
	private SessionService sessionService;
	private LatLng currentLocation;
	@ViewById(R.id.progressBarTracks)
	ProgressBar progress;
	@ViewById(R.id.btnTryAgain)
	Button btnTryAgain;
	@ViewById(R.id.tracks_list)
	ListView listTracks;
	private Data data;
	/**
	 * Last parsed list; it backs the adapter, and tracks_list indexes it by the clicked row
	 * position.
	 */
	private List<Track> tracks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the options items handled by action_add_track and action_refresh would not
		// reach this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_nearby_tracks, container,
				false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// BIND_AUTO_CREATE starts the service if needed; the first nearby request is sent from
		// mConnection once the binder arrives.
		getActivity().bindService(new Intent(getActivity(), SessionService.class),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Skips unbinding while sessionService is null, that is before the service connected or
		// after onServiceDisconnected cleared it.
		if (sessionService != null)
			getActivity().unbindService(mConnection);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.d(TAG, "OnServiceConnected");
			// The cast succeeds only for the MyBinder type SessionService returns; any other
			// binder throws ClassCastException.
			sessionService = ((SessionService.MyBinder) binder).getService();
			sendRequest();
		}

		public void onServiceDisconnected(ComponentName className) {
			sessionService = null;
		}
	};

	@Click
	void btnTryAgain() {
		sendRequest();
	}

	@Override
	public void onPause() {
		if (data != null) {
			// Stops the outstanding request of the last Data while paused; onResume decides
			// whether to send it again.
			data.cancelAllRequests();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Puts the last parsed tracks back into the list on every resume, before any new request
		// is made.
		listTracks.setAdapter(new TracksListAdapter(getActivity()
				.getLayoutInflater(), tracks));
		// A request that onPause cancelled in flight (its spinner still up) goes out again. The
		// first one waits for onServiceConnected.
		if (sessionService != null && progress.getVisibility() == View.VISIBLE)
			sendRequest();
	}

	private void sendRequest() {
		initProgressBar();
		// Without a location no request is made and the retry button is shown, so the user can try
		// again later.
		Location loc = sessionService.getBestLocation();
		if (loc != null) {
			currentLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
			// Latitude then longitude as decimal strings; for example 52.52 and 13.405 become
			// "52.52" and "13.405".
			String[] params = {
					String.valueOf(currentLocation.latitude),
					String.valueOf(currentLocation.longitude)
			};
			Log.i(TAG, "Sending nearby tracks request");
			// A new Data per request replaces the one onPause cancels; this fragment is both its
			// success and its error listener.
			data = new Data(getActivity(), Data.DataType.NEARBY_TRACKS, this, this,
					params);
			// A non-null result is handled at once through onResponse, the same method a listener
			// reply reaches.
			JSONObject res = data.getData(true);
			if (res != null) {
				onResponse(res);
			}
		} else {
			showRetryButton();
		}
	}
	
	/**
	 * Used by the refresh menu item and after a track is added; it shows the spinner and sends a
	 * fresh request.
	 */
	public void refresh() {
		initProgressBar();
		sendRequest();
	}

	@OptionsItem
	boolean action_add_track() {
		Intent i = new Intent(getActivity(), NewTrackActivity.class);
		// Request code 1 ties the result of the add screen to onTrackAdded.
		startActivityForResult(i, 1);
		return true;
	}

	@OptionsItem
	boolean action_refresh() {
		refresh();
		return true;
	}

	@OnActivityResult(1)
	void onTrackAdded(int resultCode) {
		// Only a successful add reloads the list; a cancelled add screen leaves it as it was.
		if (resultCode == Activity.RESULT_OK) {
			refresh();
		}
	}

	@ItemClick
	public void tracks_list(int position) {
		Intent i = new Intent(getActivity(), ExtendedTrackActivity.class);
		// position indexes tracks, the list the current adapter was built from, so row and track
		// match.
		Track detailedTrack = tracks.get(position);
		// This putExtra overload compiles only if Track is Parcelable or Serializable.
		i.putExtra("trackData", detailedTrack);
		startActivity(i);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// An authorization failure logs the user out rather than offering a retry; any other error
		// shows the retry button.
		if (error instanceof AuthFailureError) {
			AuthorizationUtils.logout(getActivity());
		} else {
			showRetryButton();
			// String.valueOf turns a null message into the text "null" so Log.e always receives a
			// string.
			Log.e(TAG, String.valueOf(error.getMessage()));
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		dismissProgressBar();
		// A null list from the parser, or a missing list view, ends with the retry button rather
		// than the list.
		tracks = JSONParser.getTracks(response);
		if (listTracks != null && tracks != null) {
			listTracks.setAdapter(new TracksListAdapter(getActivity()
					.getLayoutInflater(), tracks));
		} else {
			showRetryButton();
		}
	}

	/**
	 * Each of these three helpers sets all three views, so exactly one of spinner, list and retry
	 * button is visible; onResume reads the spinner as the sign of a request cut off by onPause.
	 */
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
}
