/*
 * Checks when a DataCache counts as stale: with no expiry, with an expiry in the past, with
 * LibConsts.Never, with one a minute ahead, and after flush, which also drops its values and its
 * search criteria.
 */
package info.obneto.a2beasy.transport;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.lib.LibConsts;
import info.obneto.lib.LibFuncs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class DataCacheTest {

	@Test
	public void staleUntilGivenAFutureExpiryAndAgainWhenFlushed() {
		assertTrue(new DataCache<String>().isStale());
		assertTrue(new DataCache<String>(new ArrayList<>(), LibFuncs.now() - 1000).isStale());
		assertFalse(new DataCache<String>(new ArrayList<>(), LibConsts.Never).isStale());

		List<String> values = new ArrayList<>(List.of("a"));
		// The expiry is now plus 60000 ms, so the cache stays fresh until flush is called.
		DataCache<String> cache = new DataCache<>(new RadiusUpdateCriteria(new LatLng(51.5, -0.13), 500), values, LibFuncs.now() + 60000);
		assertFalse(cache.isStale());
		cache.flush();
		assertTrue(cache.isStale());
		assertTrue(cache.getValues().isEmpty());
		assertNull(cache.getSearchCriteria());
	}
}
