// Stand-in for Google Maps' GoogleMapOptions: the UI switches the app sets.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
	boolean zoomControlsEnabled = true;
	boolean rotateGesturesEnabled = true;

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
		return this;
	}
}
