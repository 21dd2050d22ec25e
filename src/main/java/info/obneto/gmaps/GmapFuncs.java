/*
 * Static helpers that read the device's last known position, convert between LatLng and Location,
 * and measure the distance between two LatLngs. Distances go through Location.distanceTo, so every
 * LatLng is first turned into a Location by toLocation.
 */
package info.obneto.gmaps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

public class GmapFuncs {
// ------------------------------------------------------------------------------------------------
// Get location
// ------------------------------------------------------------------------------------------------
	public static Location getCurrentLocation(Context context) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// The passive provider asks for no new fix and only reports the last position some other
		// provider obtained; getLastKnownLocation returns null when there is none.
		Location currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		return currentLocation;
	}

	/**
	 * Returns defaultLatLng whenever no last known location exists, so callers always get a value
	 * unless they pass null themselves.
	 */
	public static LatLng getCurrentLatLngOrDefault(Context context, LatLng defaultLatLng) {
		Location currentLocation = getCurrentLocation(context);
		LatLng currentLatLng;
		if (currentLocation != null) {
			currentLatLng = toLatLng(currentLocation);
		} else {
			currentLatLng = defaultLatLng;
		}
		return currentLatLng;
	}
// ------------------------------------------------------------------------------------------------
// Convert location
// ------------------------------------------------------------------------------------------------
	public static LatLng toLatLng(Location location) {
		LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
		return latlng;
	}

	public static Location toLocation(LatLng latlng) {
		// The provider name is empty and the time is set to 0 because these Locations are built
		// from coordinates only and serve as inputs to distanceTo.
		Location location = new Location("");
		location.setLatitude(latlng.latitude);
		location.setLongitude(latlng.longitude);
		location.setTime(0);
		return location;
	}
// ------------------------------------------------------------------------------------------------
// Geographic distance between locations
// ------------------------------------------------------------------------------------------------
	public static double distanceBetween(LatLng origin, LatLng end) {
		double distanceMeters;
		// distanceTo gives meters as a float, widened to double here. Any exception, for example
		// from a null LatLng in toLocation, yields 0.0, so 0.0 means either the same point or a
		// failed calculation.
		try {
			Location ol = toLocation(origin);
			Location el = toLocation(end);
			distanceMeters = ol.distanceTo(el);
		} catch (Exception e) {
			distanceMeters = 0.0;
		}
		return distanceMeters;
	}

}
