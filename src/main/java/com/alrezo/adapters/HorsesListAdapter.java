/*
 * Backs a list of horses with one row layout. A recycled row is refilled with the name and gender
 * of the horse at its position, and swapData replaces the backing list without telling the list.
 */
package com.alrezo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrezo.R;
import com.alrezo.model.Horse;

import java.util.List;

/**
 * Lists horses by name and gender. getItem returns the Horse, which the item click handlers take.
 */
public class HorsesListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Horse> horses;

	public HorsesListAdapter(LayoutInflater inflater, List<Horse> horses) {
		this.inflater = inflater;
		this.horses = horses;
	}

	/**
	 * The caller must call notifyDataSetChanged afterwards.
	 */
	public void swapData(List<Horse> horses) {
		this.horses = horses;
	}

	@Override
	public int getCount() {
		return horses.size();
	}

	@Override
	public Object getItem(int position) {
		return horses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.horses_list_row, parent, false);
		}
		Horse horse = horses.get(position);
		((TextView) vi.findViewById(R.id.horseName)).setText(horse.getName());
		((TextView) vi.findViewById(R.id.horseGender)).setText(horse.getGender() != null ? horse.getGender().getValue() : "");
		return vi;
	}
}
