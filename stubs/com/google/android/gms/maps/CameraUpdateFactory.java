// Stand-in for Google Maps (not served here): makes the camera moves that GoogleMap.moveCamera takes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		// This works without any setup, whereas the real factory fails until Maps has been
		// initialized.
		return new CameraUpdate(position);
	}
}
