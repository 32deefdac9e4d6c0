package com.alrezo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrezo.R;
import com.alrezo.model.ConnectionOffers;
import com.alrezo.model.User;

import java.util.List;

/**
 * Lists the users of a ConnectionOffers, using the trainer or jockey row layout depending on which
 * list holds the user.
 */
public class ConnectionOffersListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private List<User> data, jockeys, trainers;

	public ConnectionOffersListAdapter(LayoutInflater inflater,
			ConnectionOffers connectionOffers) {
		this.inflater = inflater;
		jockeys = connectionOffers.getJockeys();
		trainers = connectionOffers.getTrainers();
		// The rows come from getAllConnections; the jockeys and trainers lists only choose the
		// layout.
		data = connectionOffers.getAllConnections();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Two row layouts, so a recycled row is only handed back for a user of its own layout.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return trainers.contains(data.get(position)) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		User user = data.get(position);
		if (convertView == null) {

			// Trainers are checked first, so a user in both lists gets the trainer row. A recycled
			// convertView comes from a row of the same view type, so it has the right layout.
			if (trainers.contains(user))
				vi = inflater.inflate(R.layout.trainers_list_row, null);
			else if (jockeys.contains(user))
				vi = inflater.inflate(R.layout.jockeys_list_row, null);
		}

		TextView trainerName = (TextView) vi
				.findViewById(R.id.trainerName);
		TextView trainerEmail = (TextView) vi
				.findViewById(R.id.trainerEmail);
		trainerName.setText(user.getFirstName() + " " + user.getLastName());
		trainerEmail.setText(user.getEmail());

		return vi;
	}
}
