// Stand-in for Google Maps (not served here): a fragment whose view is a text line naming the map's markers and camera.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	/**
	 * Ignores savedInstanceState, unlike Google Maps, which restores map state from it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(new TextView(inflater.getContext()));
		return map.view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
