/*
 * Describes a circular search area as a centre and a radius, keeping the centre both as a LatLng
 * and as a Location converted once in the constructor.
 */
package info.obneto.a2beasy.transport;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.gmaps.GmapFuncs;

public class RadiusUpdateCriteria {

    private LatLng _latLng;
    private Location _location;
    private double _range;

    public RadiusUpdateCriteria(LatLng latLng, double range) {
        this._latLng = latLng;
        this._location = GmapFuncs.toLocation(latLng);
        this._range = range;
    }

    public LatLng getLatLng() {
        return _latLng;
    }

    public Location getLocation() {
        return _location;
    }

    public double getRadius() {
        return _range;
    }
}
