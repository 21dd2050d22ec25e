// Stand-in for Google Play services' map CameraPosition: where the camera looks and how far in.
// Play services and its renderer are a host that can't run here.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

}
