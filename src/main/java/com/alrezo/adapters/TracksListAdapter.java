/*
 * Backs a list of tracks with one recycled row layout that shows each track's name field.
 */
package com.alrezo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrezo.R;
import com.alrezo.model.track.Track;

import java.util.List;

/**
 * Lists tracks by name. The list may be null (no answer yet), which shows no rows.
 */
public class TracksListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Track> tracks;

	public TracksListAdapter(LayoutInflater inflater, List<Track> tracks) {
		this.inflater = inflater;
		this.tracks = tracks;
	}

	@Override
	public int getCount() {
		// A null list gives a count of 0, so the list asks for no positions and getItem and
		// getView never touch the null list.
		return tracks == null ? 0 : tracks.size();
	}

	@Override
	public Object getItem(int position) {
		return tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.tracks_list_row, parent, false);
		}
		((TextView) vi.findViewById(R.id.trackName)).setText(tracks.get(position).name);
		return vi;
	}
}
