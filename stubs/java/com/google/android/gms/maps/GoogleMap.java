// Stand-in for Google Play services' GoogleMap: keeps the camera, markers, circles, listeners,
// info window adapter and traffic layer flag that the app sets, and applies camera moves at once.
// tapMarker and tapInfoWindow play a finger on the map. Play services and its renderer are a host
// that can't run here.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final SupportMapFragment _fragment;
	private CameraPosition _camera = new CameraPosition(new LatLng(0, 0), 0);
	private final List<Marker> _markers = new ArrayList<Marker>();
	private final List<Circle> _circles = new ArrayList<Circle>();
	private OnMarkerClickListener _onMarkerClickListener;
	private OnInfoWindowClickListener _onInfoWindowClickListener;
	private InfoWindowAdapter _infoWindowAdapter;
	private boolean _trafficEnabled;

	GoogleMap(SupportMapFragment fragment) {
		_fragment = fragment;
	}

// ------------------------------------------------------------------------------------------------
// Camera
// ------------------------------------------------------------------------------------------------
	public CameraPosition getCameraPosition() {
		return _camera;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : _camera.target;
		_camera = new CameraPosition(target, update.zoom);
	}

	/**
	 * There is no animation: the camera is where it ends at once, and the callback finishes.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Projection getProjection() {
		View view = _fragment.getView();
		int width = view != null ? view.getWidth() : 0;
		int height = view != null ? view.getHeight() : 0;
		return new Projection(_camera, width, height);
	}

// ------------------------------------------------------------------------------------------------
// Markers and circles
// ------------------------------------------------------------------------------------------------
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, _markers, options);
		_markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		_circles.add(circle);
		return circle;
	}

	/**
	 * For runs and tests: a copy of the markers on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(_markers);
	}

	/**
	 * For runs and tests: a copy of the circles on the map, in the order they were added.
	 */
	public List<Circle> getCircles() {
		return new ArrayList<Circle>(_circles);
	}

// ------------------------------------------------------------------------------------------------
// Listeners and info windows
// ------------------------------------------------------------------------------------------------
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		_onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		_onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		_infoWindowAdapter = adapter;
	}

	/**
	 * Read by Marker.showInfoWindow to build the window.
	 */
	public InfoWindowAdapter getInfoWindowAdapter() {
		return _infoWindowAdapter;
	}

	/**
	 * For runs and tests: a finger on the marker. When no listener consumes the click, the map's
	 * default centres the camera on the marker and shows its info window. A marker no longer on
	 * the map can't be tapped.
	 */
	public void tapMarker(Marker marker) {
		if (!_markers.contains(marker)) {
			return;
		}
		if (_onMarkerClickListener == null || !_onMarkerClickListener.onMarkerClick(marker)) {
			_camera = new CameraPosition(marker.getPosition(), _camera.zoom);
			marker.showInfoWindow();
		}
	}

	/**
	 * For runs and tests: a finger on the marker's info window, which only a shown window takes.
	 */
	public void tapInfoWindow(Marker marker) {
		if (marker.isInfoWindowShown() && _onInfoWindowClickListener != null) {
			_onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

// ------------------------------------------------------------------------------------------------
// Layers
// ------------------------------------------------------------------------------------------------
	public void setTrafficEnabled(boolean enabled) {
		_trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return _trafficEnabled;
	}

	/**
	 * Buildings and the my-location layer are not drawn here, so these two flags are not kept.
	 */
	public void setBuildingsEnabled(boolean enabled) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

}
