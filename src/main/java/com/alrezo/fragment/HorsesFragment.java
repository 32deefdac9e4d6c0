/*
 * Lists the user's horses: onResume sets a HorsesListAdapter over horses, and sendRequest creates
 * the Data object that refresh and the response handlers reuse. Replies are parsed, saved and
 * swapped into the adapter, with visibility helpers toggling list, progress bar and retry button.
 * Menu actions either add a horse after a confirmation dialog or refresh the list. A tap opens
 * ExtendedHorseActivity, and a long press offers edit or archive. Adding and editing both open
 * AddHorseActivity_ for a result with request code 1, and onPause cancels pending requests and
 * closes the confirmation dialog.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.AddHorseActivity;
import com.alrezo.AddHorseActivity_;
import com.alrezo.ExtendedHorseActivity;
import com.alrezo.R;
import com.alrezo.adapters.HorsesListAdapter;
import com.alrezo.model.Horse;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment
@OptionsMenu(R.menu.horses_fragment)
public class HorsesFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = HorsesFragment.class.getSimpleName();

	@ViewById(R.id.listViewHorsesTrainers)
	ListView listHorses;

	@ViewById(R.id.progressBarConnections)
	ProgressBar progressBar;

	@ViewById(R.id.btnTryAgain)
	Button btnTryAgain;

	/**
	 * Starts empty so onResume can wrap it in an adapter before any reply; onResponse replaces the
	 * reference with each parsed list.
	 */
	List<Horse> horses = new ArrayList<Horse>();

	private Data data;

	private AlertDialog confirmDialog;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_horses_trainers, container, false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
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
		// The add-horse confirmation is dismissed so it does not outlive the paused screen.
		if (confirmDialog != null)
			confirmDialog.dismiss();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		listHorses.setAdapter(new HorsesListAdapter(getActivity().getLayoutInflater(), horses));
		sendRequest();
	}

	private void sendRequest() {
		// Data is recreated on every resume; refresh depends on it, so refresh can run only after
		// onResume.
		data = new Data(getActivity(), Data.DataType.HORSES, this, this);
		JSONObject res = data.getData();
		if (res != null) {
			onResponse(res);
		}
	}

	public void refresh() {
		initProgressBar();
		data.getData(true);
	}

	@Override
	public void onResponse(JSONObject o) {
		dismissProgressBar();
		horses = JSONParser.getHorses(o);
		if (listHorses != null) {
			// An empty list shows a toast and saves an empty JSONObject instead of the reply;
			// either way the adapter receives the new list.
			if (horses.isEmpty()) {
				Toast.makeText(getActivity(), "No horses to show", Toast.LENGTH_SHORT).show();
				data.save(new JSONObject());
			} else {
				data.save(o);
			}
			// swapData gets the same horses list that showOptionsDialog indexes by position.
			final HorsesListAdapter horsesListAdapter = (HorsesListAdapter) listHorses.getAdapter();
			horsesListAdapter.swapData(horses);
			horsesListAdapter.notifyDataSetChanged();
		} else {
			showRetryButton();
		}
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		// An auth failure logs out; other errors show the retry button and log the message, with
		// String.valueOf covering a null message.
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(getActivity());
		} else {
			showRetryButton();
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	private void initProgressBar() {
		listHorses.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		btnTryAgain.setVisibility(View.GONE);
	}

	private void dismissProgressBar() {
		progressBar.setVisibility(View.GONE);
		listHorses.setVisibility(View.VISIBLE);
		btnTryAgain.setVisibility(View.GONE);
	}

	private void showRetryButton() {
		btnTryAgain.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		listHorses.setVisibility(View.GONE);
	}

	@OptionsItem
	boolean action_add_horse() {
		// Continue starts AddHorseActivity_ for a result with request code 1, and Cancel only
		// closes the dialog. The dialog is kept in confirmDialog so onPause can close it.
		confirmDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.jockeys_should_not_add_horses_warning)
				.setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						AddHorseActivity_.intent(getActivity()).startForResult(1);
					}
				}).create();

		confirmDialog.show();

		return true;
	}

	@OptionsItem
	boolean action_refresh() {
		refresh();
		return true;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Makes the first menu item visible, so the menu must hold at least one item at this
		// point.
		menu.getItem(0).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * AndroidAnnotations passes in the clicked row's adapter item, which goes to
	 * ExtendedHorseActivity under the horseData extra.
	 */
	@ItemClick
	void listViewHorsesTrainers(Horse horse) {
		Intent i = new Intent(getActivity(), ExtendedHorseActivity.class);
		i.putExtra("horseData", horse);
		startActivity(i);
	}

	@ItemLongClick(R.id.listViewHorsesTrainers)
	boolean onItemLongClick(int position) {
		showOptionsDialog(position);
		return true;
	}

	private void showOptionsDialog(final int position) {
		// The horse and its id are captured when the dialog opens, so each choice acts on that row
		// even if horses is replaced in the meantime.
		final Horse horseToEdit = horses.get(position);
		final String horseId = horseToEdit.getExternalId();
		final String[] options = { "Edit Horse", "Archive Horse", "Cancel" };

		final ArchiveHorseResponseListener listener = new ArchiveHorseResponseListener();
		final Data dataDeleteHorse = new Data(getActivity(), Data.DataType.HORSE_DELETE, listener, listener);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Edit opens AddHorseActivity_ with edit set to true and the horse attached,
				// started through the activity so its onActivityResult receives request code 1.
				case 0:
					Intent i = new Intent(getActivity(), AddHorseActivity_.class);
					i.putExtra("edit", true);
					i.putExtra("horseToEdit", horseToEdit);
					getActivity().startActivityForResult(i, 1);
					break;
				// Archive posts the horse id through a HORSE_DELETE Data whose listener refreshes
				// the list on success.
				case 1:
					dataDeleteHorse.post(new Object[]{horseId});
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}

	public class ArchiveHorseResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		private String TAG = "ArchiveHorseResponseListener";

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
			// On success it shows a toast and reloads the list through the fragment's Data.
			Toast.makeText(getActivity(), "Horse archived", Toast.LENGTH_SHORT).show();
			refresh();
		}
	}
}
