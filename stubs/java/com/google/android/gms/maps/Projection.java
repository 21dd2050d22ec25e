// Stand-in for Google Play services' map Projection: converts between coordinates and screen
// pixels with Web Mercator (a world 256 * 2^zoom pixels wide) around the centre of the map view,
// as the real map does when it is flat and north up. Play services and its renderer are a host
// that can't run here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final CameraPosition _camera;
	private final int _width;
	private final int _height;

	Projection(CameraPosition camera, int width, int height) {
		_camera = camera;
		_width = width;
		_height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double size = worldSize();
		double x = worldX(location.longitude, size) - worldX(_camera.target.longitude, size) + _width / 2.0;
		double y = worldY(location.latitude, size) - worldY(_camera.target.latitude, size) + _height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double size = worldSize();
		double x = point.x - _width / 2.0 + worldX(_camera.target.longitude, size);
		double y = point.y - _height / 2.0 + worldY(_camera.target.latitude, size);
		double longitude = x / size * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		return new LatLng(latitude, longitude);
	}

	private double worldSize() {
		return 256 * Math.pow(2, _camera.zoom);
	}

	private static double worldX(double longitude, double size) {
		return (longitude + 180) / 360 * size;
	}

	private static double worldY(double latitude, double size) {
		// Clamped short of the poles, which Mercator puts at infinity.
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

}
