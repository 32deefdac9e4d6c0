/*
 * Backs a list of sessions with one recycled row layout. The date line comes from the session
 * formatting its start with this adapter's SimpleDateFormat, and the detail line joins the horse
 * name, the track name and the rider's full name.
 */
package com.alrezo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrezo.R;
import com.alrezo.model.Session;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Lists stored sessions in the order given: start date, then horse, track and rider.
 */
public class SessionsListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Session> sessions;
	// The same date form as the session screen.
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);

	public SessionsListAdapter(LayoutInflater inflater, List<Session> sessions) {
		this.inflater = inflater;
		this.sessions = sessions;
	}

	@Override
	public int getCount() {
		return sessions.size();
	}

	@Override
	public Object getItem(int position) {
		return sessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.sessions_list_row, parent, false);
		}
		Session session = sessions.get(position);
		((TextView) vi.findViewById(R.id.sessionDate)).setText(session.getFormattedStartDate(sdf));
		((TextView) vi.findViewById(R.id.sessionDetails)).setText(session.getHorse().getName() + " \u00b7 "
				+ session.getTrack().name + " \u00b7 " + session.getRider().getFullName());
		return vi;
	}
}
