// Stand-in for Google Play services' map LatLngBounds: a south-west and a north-east corner.
// Play services is a host that can't run here.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

}
