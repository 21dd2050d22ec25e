// Stand-in for Google Play services' SupportMapFragment: a support Fragment holding one GoogleMap
// stand-in, whose view is a plain light background with nothing drawn on it. Play services and
// its renderer are a host that can't run here.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap _map = new GoogleMap(this);

	public SupportMapFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(0xFFF2EFE9);
		return view;
	}

	public GoogleMap getMap() {
		return _map;
	}

}
