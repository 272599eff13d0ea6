// Stand-in for Google Maps' Marker: a marker kept by the map stand-in.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final BitmapDescriptor icon;
	private final boolean draggable;

	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
