/*
 * Feeds a ListView from a list of connections, picking one of two row layouts per item from its
 * connection type and filling either with the other party's name and email. The type is read in
 * getItemViewType and again in getView, so the list's recycling and the inflation choice agree.
 */
package com.alrezo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrezo.R;
import com.alrezo.model.Connection;
import com.alrezo.model.User;

import java.util.List;

/**
 * Lists connections by their other party, in the trainer or jockey row layout after the
 * connection's type. Every connection must have its type set (see Connections).
 */
public class ConnectionsListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private List<Connection> data;

	public ConnectionsListAdapter(LayoutInflater inflater, List<Connection> connections) {
		this.inflater = inflater;
		data = connections;
	}

	/**
	 * Only replaces the list; the caller must call notifyDataSetChanged for the ListView to see
	 * it.
	 */
	public void swapData(List<Connection> connections) {
		data = connections;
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
	 * Two row layouts, so a recycled row is only handed back for a connection of its own type.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Any type other than JOCKEY, including null, gets the trainer row, type 0.
		return data.get(position).getType() == Connection.ConnectionType.JOCKEY ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused as it is, which works only because getViewTypeCount makes the
		// list hand back rows of the same type.
		if (convertView == null) {
			vi = inflater.inflate(getItemViewType(position) == 1 ? R.layout.jockeys_list_row
					: R.layout.trainers_list_row, null);
		}

		User user = data.get(position).getUser();
		// Both row layouts must contain trainerName and trainerEmail.
		TextView trainerName = (TextView) vi.findViewById(R.id.trainerName);
		TextView trainerEmail = (TextView) vi.findViewById(R.id.trainerEmail);
		trainerName.setText(user.getFirstName() + " " + user.getLastName());
		trainerEmail.setText(user.getEmail());

		return vi;
	}
}
