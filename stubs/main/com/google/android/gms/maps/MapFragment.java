// Stand-in for Google Play services Maps' MapFragment: a framework fragment whose view is a plain
// placeholder and whose map is the GoogleMap stand-in.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(0x4a, 0x7a, 0x4a));
		return view;
	}

	public GoogleMap getMap() {
		// Never null, unlike the real getMap before the view exists.
		return map;
	}
}
