/*
 * Tracks the map markers for a set of geolocated entities through three maps kept in step: entity
 * id to entity, marker to entity id, and entity id to marker. put writes all three, and lookups
 * work in either direction. flush and pruneMarkers remove markers from the map and drop their
 * entries, but both spare markers whose info window is open.
 */
package info.obneto.gmaps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapMarkerCache<T extends GeolocatedEntity> {

	private HashMap<Object, T> _entities;
	private HashMap<Marker, Object> _entityIds;
	private HashMap<Object, Marker> _markers;

	public MapMarkerCache() {
		_entities = new HashMap<Object, T>();
		_entityIds = new HashMap<Marker, Object>();
		_markers = new HashMap<Object, Marker>();
	}

	/**
	 * Every map is replaced, so markers kept for their open window also stop being tracked by the
	 * cache.
	 */
	public void flush(boolean isKeepShownInfoWindows) {
		_entities = new HashMap<Object, T>();
		_entityIds = new HashMap<Marker, Object>();
		for (Marker m : _markers.values()) {
			if (m != null) {
				if (m.isInfoWindowShown() && isKeepShownInfoWindows) {
					// Keep any marker with its window open as removing it would lose the window
				} else {
					m.remove();
				}
			}
		}
		_markers = new HashMap<Object, Marker>();
	}

	/** Prune away all markers with hidden info windows at a distance from the centre location which
	 *  exceeds the specified radius in meters.
	 */
	public void pruneMarkers(LatLng centre, double radius) {
        Location centreLocation = GmapFuncs.toLocation(centre);
        // An explicit iterator allows entries to be removed during the loop through
        // iterator.remove without a ConcurrentModificationException; the other two maps are
        // cleaned by entity id.
        Iterator<Map.Entry<Marker, Object>> entityIdIterator = _entityIds.entrySet().iterator();
        while (entityIdIterator.hasNext()) {
            Map.Entry<Marker, Object> cacheEntry = entityIdIterator.next();
            Marker marker = cacheEntry.getKey();

            if (!marker.isInfoWindowShown()) {
                Location markerLocation = GmapFuncs.toLocation(marker.getPosition());
                double distance = centreLocation.distanceTo(markerLocation);
                // With radius 500, a marker 620 m from the centre is removed from the map and from
                // all three maps, while one 480 m away stays.
                if (distance > radius) {
                    marker.remove();
					_markers.remove(cacheEntry.getValue());
					_entities.remove(cacheEntry.getValue());
                    entityIdIterator.remove();
                }
            }
        }
	}

	/**
	 * HashMap.values() is a live view of the current map; after a flush it still refers to the
	 * old, replaced map.
	 */
	public Iterable<Marker> getMarkers() {
		Iterable<Marker> markers = _markers.values();
		return markers;
	}

	/**
	 * All three maps are keyed by entity.getId(). Putting the same id with a new marker overwrites
	 * the entity and the id-to-marker entry, while the old marker's marker-to-id entry remains.
	 */
	public void put(Marker marker, T entity) {
		_entities.put(entity.getId(), entity);
		_entityIds.put(marker, entity.getId());
		_markers.put(entity.getId(), marker);
	}

	public Marker getMarkerByEntityId(Object entityId) {
		return _markers.get(entityId);
	}

	public boolean containsMarker(Marker marker) {
		return _entityIds.containsKey(marker);
	}

	public Object getEntityId(Marker marker) {
		return _entityIds.get(marker);
	}

	/**
	 * For an unknown marker the id is null, and looking up the entity for null returns null unless
	 * an entity was stored under a null id.
	 */
	public T getEntity(Marker marker) {
		Object entityId = getEntityId(marker);
		T entity = getEntityById(entityId);
		return entity;
	}

	public boolean containsEntityId(Object entityId) {
		return _markers.containsKey(entityId);
	}

	public T getEntityById(Object entityId) {
		return _entities.get(entityId);
	}

}
