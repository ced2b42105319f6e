// Stand-in for Google Maps (not served here): keeps the map type, markers and camera it is given and shows them as text.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	final TextView view;
	private int mapType;
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraPosition cameraPosition;

	GoogleMap(TextView view) {
		this.view = view;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	/**
	 * addMarker returns nothing and keeps the options as given, while the real addMarker returns a
	 * Marker.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
		show();
	}

	/**
	 * The real GoogleMap has no such getter. The tests read the added options through it.
	 */
	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
		show();
	}

	/**
	 * The stub returns null until moveCamera is called, while the real map always reports a
	 * position.
	 */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * Markers and camera are written as text into the TextView, whereas the real map draws tiles
	 * and markers.
	 */
	private void show() {
		StringBuilder text = new StringBuilder();
		for (MarkerOptions marker : markers) {
			text.append(marker.getTitle()).append(" at ").append(marker.getPosition()).append('\n');
		}
		if (cameraPosition != null) {
			text.append("camera ").append(cameraPosition.target).append(" zoom ").append(cameraPosition.zoom);
		}
		view.setText(text);
	}
}
