/*
 * Tests MapMarkerCache, which links map markers to entities both by marker and by entity id. A put
 * with a known id replaces the entity. Pruning removes markers beyond a radius unless their info
 * window is shown. Flushing empties the cache and can keep shown windows on the map. The tests
 * also check GmapFuncs.distanceBetween.
 */
package info.obneto.gmaps;

import static org.junit.Assert.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class MapMarkerCacheTest {
	private static final LatLng PICCADILLY = new LatLng(51.509954, -0.134508);
	// About 300 m and 1.1 km from Piccadilly Circus.
	private static final LatLng NEAR = new LatLng(51.512654, -0.134508);
	private static final LatLng FAR = new LatLng(51.519854, -0.134508);

	/**
	 * A map from a new fragment, so markers can be added and listed without a layout.
	 */
	private final GoogleMap map = new SupportMapFragment().getMap();
	private final MapMarkerCache<Place> cache = new MapMarkerCache<>();

	/**
	 * A minimal entity that carries only an id and a position.
	 */
	private static class Place extends GeolocatedEntity {
		Place(Object id, LatLng at) {
			setId(id);
			setLatLng(at);
		}
	}

	/**
	 * Adds the marker to the map and caches it together with its entity.
	 */
	private Marker put(Object id, LatLng at) {
		Marker marker = map.addMarker(new MarkerOptions().position(at));
		cache.put(marker, new Place(id, at));
		return marker;
	}

	@Test
	public void putWithAKnownIdReplacesItsEntity() {
		Marker marker = put("a", PICCADILLY);
		Place newer = new Place("a", PICCADILLY);
		// The same marker under the same id replaces the entity, and both lookups see the newer
		// one.
		cache.put(marker, newer);
		assertSame(newer, cache.getEntity(marker));
		assertSame(newer, cache.getEntityById("a"));
		assertSame(marker, cache.getMarkerByEntityId("a"));
		assertEquals("a", cache.getEntityId(marker));
	}

	@Test
	public void pruneRemovesMarkersOutsideTheRadiusUnlessTheirWindowIsShown() {
		Marker near = put("near", NEAR);
		Marker far = put("far", FAR);
		Marker farShown = put("farShown", FAR);
		farShown.showInfoWindow();
		// With a 500 m radius, NEAR (about 300 m) stays and FAR (about 1.1 km) goes, except the
		// marker whose window is shown.
		cache.pruneMarkers(PICCADILLY, 500);
		assertTrue(cache.containsMarker(near) && cache.containsEntityId("near"));
		assertFalse(cache.containsMarker(far) || cache.containsEntityId("far"));
		assertNull(cache.getEntityById("far"));
		assertTrue(cache.containsMarker(farShown));
		// Pruning removes markers from the map as well as from the cache.
		assertTrue(map.getMarkers().contains(near) && map.getMarkers().contains(farShown));
		assertFalse(map.getMarkers().contains(far));
	}

	@Test
	public void flushRemovesMarkersButCanKeepShownWindows() {
		Marker hidden = put("hidden", NEAR);
		Marker shown = put("shown", NEAR);
		shown.showInfoWindow();
		// Passing true empties the cache, but markers with a shown window stay on the map while
		// hidden ones are removed.
		cache.flush(true);
		assertFalse(cache.getMarkers().iterator().hasNext());
		assertFalse(cache.containsMarker(shown));
		assertEquals(1, map.getMarkers().size());
		assertSame(shown, map.getMarkers().get(0));

		assertFalse(map.getMarkers().contains(hidden));

		Marker again = put("again", NEAR);
		again.showInfoWindow();
		// Passing false removes even markers whose window is shown.
		cache.flush(false);
		assertFalse(map.getMarkers().contains(again));
	}

	@Test
	public void distanceBetweenInMetres() {
		// 0.0027 degrees of latitude is about 300 m.
		assertEquals(300, GmapFuncs.distanceBetween(PICCADILLY, NEAR), 2);
		assertEquals(0, GmapFuncs.distanceBetween(PICCADILLY, PICCADILLY), 0);
		assertEquals(GmapFuncs.distanceBetween(FAR, PICCADILLY), GmapFuncs.distanceBetween(PICCADILLY, FAR), 0.01);
		// Distance is zero for identical points and for a null point, and it does not depend on
		// argument order.
		assertEquals(0, GmapFuncs.distanceBetween(PICCADILLY, null), 0);
	}
}
