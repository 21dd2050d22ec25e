/*
 * Holds one hire station's name, bicycle and empty-dock counts, and the feed time it was read at.
 */
package info.obneto.a2beasy.transport.bicycle;

import info.obneto.gmaps.GeolocatedEntity;

public class BicycleStation
    extends GeolocatedEntity
{
    public String name;
    public int bicycles;
    public int emptyDocks;
    public long timestamp;
}
