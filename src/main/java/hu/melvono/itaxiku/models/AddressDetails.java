/*
 * Mutable holder grouping an address text with its LatLng map position and an Android Location,
 * all public and unchecked.
 */
package hu.melvono.itaxiku.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class AddressDetails {
	
	public LatLng latlng;
	public String address;
	public Location location;
}
