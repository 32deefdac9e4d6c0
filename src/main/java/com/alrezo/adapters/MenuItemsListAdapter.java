/*
 * Backs the home screen list: each row is inflated once and then recycled, and getView refills a
 * recycled row's icon, title and description from the item at its position. A null list counts as
 * empty.
 */
package com.alrezo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrezo.R;
import com.alrezo.view.HomeScreenMenuItem;

import java.util.List;

/**
 * Shows the home screen items, each as its icon, title and description.
 */
public class MenuItemsListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<HomeScreenMenuItem> data;

	public MenuItemsListAdapter(LayoutInflater inflater, List<HomeScreenMenuItem> items) {
		this.inflater = inflater;
		data = items;
	}

	@Override
	public int getCount() {
		// The home screen sets a first adapter before its items exist.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Never reached while data is null, since getCount is then 0 and the list asks for no
		// positions.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.home_screen_list_row, parent, false);
		}
		HomeScreenMenuItem item = data.get(position);
		((ImageView) vi.findViewById(R.id.menuItemIcon)).setImageResource(item.getIconResource());
		((TextView) vi.findViewById(R.id.menuItemTitle)).setText(item.getTitle());
		((TextView) vi.findViewById(R.id.menuItemDescription)).setText(item.getDescription());
		return vi;
	}
}
