// Stand-in for Google Play services' map Circle: a centre, radius in metres and stroke colour.
// Play services and its renderer are a host that can't run here.
package com.google.android.gms.maps.model;

public class Circle {

	private LatLng _center;
	private double _radius;
	private final int _strokeColor;

	/**
	 * Made by GoogleMap.addCircle.
	 */
	public Circle(CircleOptions options) {
		_center = options.center;
		_radius = options.radius;
		_strokeColor = options.strokeColor;
	}

	public void setCenter(LatLng center) {
		_center = center;
	}

	public LatLng getCenter() {
		return _center;
	}

	public void setRadius(double radius) {
		_radius = radius;
	}

	public double getRadius() {
		return _radius;
	}

	public int getStrokeColor() {
		return _strokeColor;
	}

}
