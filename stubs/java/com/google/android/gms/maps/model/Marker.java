// Stand-in for Google Play services' map Marker: a position, title and icon on a GoogleMap
// stand-in, plus its info window, built from the map's InfoWindowAdapter and kept as a View.
// Play services and its renderer are a host that can't run here.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public class Marker {

	private final GoogleMap _map;
	private final List<Marker> _mapMarkers;
	private final LatLng _position;
	private final BitmapDescriptor _icon;
	private String _title;
	private boolean _infoWindowShown;
	private View _infoWindowView;

	/**
	 * Made by GoogleMap.addMarker, which passes its own list of markers.
	 */
	public Marker(GoogleMap map, List<Marker> mapMarkers, MarkerOptions options) {
		_map = map;
		_mapMarkers = mapMarkers;
		_position = options.position;
		_title = options.title;
		_icon = options.icon;
	}

	public LatLng getPosition() {
		return _position;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void remove() {
		hideInfoWindow();
		_mapMarkers.remove(this);
	}

	/**
	 * As on the real map, only one info window is open at a time, and the adapter's getInfoWindow
	 * comes first, then getInfoContents. The window counts as shown even when neither gives a
	 * View, where the real map draws its default window.
	 */
	public void showInfoWindow() {
		for (Marker other : _mapMarkers) {
			if (other != this) {
				other.hideInfoWindow();
			}
		}
		View view = null;
		GoogleMap.InfoWindowAdapter adapter = _map.getInfoWindowAdapter();
		if (adapter != null) {
			view = adapter.getInfoWindow(this);
			if (view == null) {
				view = adapter.getInfoContents(this);
			}
		}
		_infoWindowView = view;
		_infoWindowShown = true;
	}

	public void hideInfoWindow() {
		_infoWindowView = null;
		_infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return _infoWindowShown;
	}

	/**
	 * For runs and tests: the View the shown info window was built from, or null.
	 */
	public View getInfoWindowView() {
		return _infoWindowView;
	}

	/**
	 * For runs and tests: the icon given in the options, or null for the default pin.
	 */
	public BitmapDescriptor getIcon() {
		return _icon;
	}

}
