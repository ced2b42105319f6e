/*
 * Shows the stored phone-loss location on a map. The two coordinates are stored in preferences as
 * raw long bits and decoded with Double.longBitsToDouble. When both are 0, the map is hidden and a
 * message is shown. Otherwise a marker is placed at the point and the camera moves there at zoom
 * 14.
 */
package com.cynerix.ezio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynerix.ezio.manager.HostLocationListener;
import com.cynerix.ezio.util.DLog;

public class MapActivity  extends FragmentActivity implements HostLocationListener{
	public static final String TAG = "MapActivity";
	 /**
	  * Set only when a location exists; updateCamera relies on it being non-null.
	  */
	 GoogleMap map;
	    
	    boolean hasAdded = false;
	    
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.sc_map);

	       SharedPreferences sp = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	        // A missing key reads as 0L, which decodes to 0.0, so unset values land in the
	        // no-location branch.
	        double doubleX = Double.longBitsToDouble(sp.getLong("locationX", 0));
	        double doubleY = Double.longBitsToDouble(sp.getLong("locationY", 0));
	    	// Both coordinates must be 0 to count as missing; a point with only one zero
	    	// coordinate is still shown.
	    	if (doubleX == 0 && doubleY == 0) {
		        findViewById(R.id.map).setVisibility(View.GONE);
	    		findViewById(R.id.noLinkLossTextView).setVisibility(View.VISIBLE);
	    		
	    	} else {
		        findViewById(R.id.map).setVisibility(View.VISIBLE);
	    		findViewById(R.id.noLinkLossTextView).setVisibility(View.GONE);
	    		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	    		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	    		
	    		updateCamera();
	    	}

	    }
		private void updateCamera() {
			SharedPreferences sp = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			DLog.e(TAG, "updateCamera(A)");
			
	        double doubleX = Double.longBitsToDouble(sp.getLong("locationX", 0));
	        double doubleY = Double.longBitsToDouble(sp.getLong("locationY", 0));
			DLog.e(TAG, "updateCamera(B)");
			map.addMarker(new MarkerOptions().position(
					new  LatLng( doubleX, doubleY)).title(
							"Phone loss location"));
			
			DLog.e(TAG, "updateCamera(C)");
			LatLng latLng = new LatLng( doubleX, doubleY);
			
			DLog.e(TAG, "updateCamera(D)");
			// Centers on the stored point at zoom 14, the same point where the marker above was
			// placed.
			map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(latLng, 14f)));
			DLog.e(TAG, "updateCamera(E)");
			
		}

		@Override
		public void onLocationUpdated() {
			
		}

}
