/*
 * Binds a list of PositionInfo items to rows of list_item_position_info, each row showing the
 * item's display time and its two point names joined by a dash. The list given to the constructor
 * is kept in data, and every override reads it directly.
 */
package com.alrezo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alrezo.R;
import com.alrezo.service.PositionInfo;

import java.util.List;

public class PositionInfoAdapter extends ArrayAdapter<PositionInfo> {

	private List<PositionInfo> data;

	public PositionInfoAdapter(Context context, int resource, List<PositionInfo> objects) {
		super(context, resource, objects);
		data = objects;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		if(data != null)
			return data.size();
		else return 0;
	}

	@Override
	public PositionInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is offered; parent supplies layout params, and false
		// keeps the row from being attached here.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().
			        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_position_info, parent, false);
		}
		PositionInfo item = data.get(position);
		TextView textTime = (TextView)convertView.findViewById(R.id.itemTime); 
		TextView textTP = (TextView)convertView.findViewById(R.id.itemTimingPoint);
		
		textTime.setText(item.getDisplayTime());
		textTP.setText(item.getFirstPointName() + " - " + item.getSecondPointName());
		return convertView;
	}
}
