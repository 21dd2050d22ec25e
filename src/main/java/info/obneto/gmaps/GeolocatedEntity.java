/*
 * Base class for entities with a map position: it stores a LatLng and builds an Android Location
 * from it on the first getLocation call. That Location is cached until the coordinates change.
 */
package info.obneto.gmaps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.lib.Entity;

public abstract class GeolocatedEntity extends Entity {

	private LatLng _latLng;
	private Location _location;

	public GeolocatedEntity() {
		_latLng = null;
	}

	public void setLatLng(double latitude, double longitude) {
		setLatLng(new LatLng(latitude, longitude));
	}

	public void setLatLng(LatLng latLng) {
		_latLng = latLng;
		// Clearing the cached Location makes the next getLocation call rebuild it from the new
		// coordinates.
		_location = null;
	}

	public LatLng getLatLng() {
		return _latLng;
	}

	public Location getLocation() {
		if (_location == null) {
			_location = GmapFuncs.toLocation(_latLng);
		}
		return _location;
	}

}
