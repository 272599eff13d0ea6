// Stand-in for the Google Maps v1 MapController: keeps the zoom level.
package com.google.android.maps;

public class MapController {

	private int zoomLevel = 1;
	public boolean zoomInFixing(int x, int y) {
		// Ignores x and y and always zooms, with no maximum, unlike Maps v1, which returns false
		// at its top zoom.
		zoomLevel++;
		return true;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}
}
