// Stand-in for Google Play services' map CameraUpdate: a new target (or none, to keep the
// current one) and a new zoom. Play services and its renderer are a host that can't run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

}
