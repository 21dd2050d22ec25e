// Stand-in for Google Play services' map BitmapDescriptor: holds either a Bitmap or a drawable
// resource id for a marker icon. Play services and its renderer are a host that can't run here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap _bitmap;
	private final int _resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		_bitmap = bitmap;
		_resourceId = resourceId;
	}

	/**
	 * For runs and tests: the bitmap, or null for a resource icon.
	 */
	public Bitmap getBitmap() {
		return _bitmap;
	}

	/**
	 * For runs and tests: the drawable resource id, or 0 for a bitmap icon.
	 */
	public int getResourceId() {
		return _resourceId;
	}

}
