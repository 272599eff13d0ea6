// Stand-in for Google Maps' GoogleMap (it needs Google Play services on a device): it keeps the
// markers and the camera, and reports taps and marker drags to the listeners that the app sets.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float zoom = 2;
	private boolean myLocationEnabled;
	private OnMapClickListener clickListener;
	private OnMarkerDragListener dragListener;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			cameraTarget = update.target;
		if (update.zoom != null)
			zoom = update.zoom;
	}

	/**
	 * Moves at once and calls onFinish before returning, unlike Google Maps, which animates over
	 * durationMs and calls onFinish when done or onCancel if interrupted.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * Only stores the flag; Google Maps also shows the device's position on the map.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		dragListener = listener;
	}

	/** A tap on the map at the given point. */
	public void click(LatLng point) {
		if (clickListener != null)
			clickListener.onMapClick(point);
	}

	/** A tap at pixel offset (dx, dy) from the map's centre, projected at the current zoom. */
	public void click(float dx, float dy) {
		double degreesPerPixel = 360.0 / (256 * Math.pow(2, zoom));
		click(new LatLng(cameraTarget.latitude - dy * degreesPerPixel, cameraTarget.longitude + dx * degreesPerPixel));
	}

	/** A draggable marker dragged to the given point. */
	public void drag(Marker marker, LatLng to) {
		if (!marker.isDraggable())
			return;
		if (dragListener != null)
			dragListener.onMarkerDragStart(marker);
		marker.setPosition(to);
		if (dragListener != null) {
			dragListener.onMarkerDrag(marker);
			dragListener.onMarkerDragEnd(marker);
		}
	}
}
