/*
 * Checks the bus DAOs against the feed: stops by area and by id, predictions by stop and by trip,
 * trips, stop messages, and the caches behind them. The tests rely on object identity: assertSame
 * shows the cache answered, assertNotSame that the DAO built new objects from a fresh reply. Each
 * test first flushes the stop and trip caches, so no test sees another's cached objects.
 */
package info.obneto.a2beasy.transport.bus;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.a2beasy.common.A2bEasyException;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.RadiusUpdateCriteria;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class TflBusDaoTest {
	/**
	 * The centre for the area searches; STOP lies within 500 m of it.
	 */
	private static final LatLng PICCADILLY = new LatLng(51.509954, -0.134508);
	private static final String STOP = "490010104S";

	@Before
	public void flush() {
		TflBusStopDao.flushCache();
		TflBusTripDao.flushCache();
	}

	/**
	 * A linear scan by id; returns null when no stop in the cache has that id.
	 */
	private static BusStop find(DataCache<BusStop> stops, Object id) {
		for (BusStop bs : stops.getValues())
			if (bs.getId().equals(id)) return bs;
		return null;
	}

	@Test
	public void busCallsReadTheFeed() throws Exception {
		DataCache<BusStop> area = TflBusStopDao.getByCriteria(new RadiusUpdateCriteria(PICCADILLY, 500));
		// The 500 m circle holds 14 stops, though the DAO caches more, as the next test shows.
		assertEquals(14, area.getValues().size());
		BusStop stop = TflBusStopDao.getById(STOP);
		assertEquals("Piccadilly Circus (RG)", stop.getTitle());
		assertEquals("Trafalgar Square", stop.towards);

		List<BusPrediction> atStop = TflBusPredictionDao.getByBusStopId(STOP).getValues();
		assertFalse(atStop.isEmpty());
		for (BusPrediction p : atStop) {
			assertEquals(STOP, p.busStopId);
			assertTrue(p.busLineId, Arrays.asList("12", "453", "139").contains(p.busLineId));
		}
		BusPrediction last = atStop.get(atStop.size() - 1);
		// The last prediction at the stop picks a trip; that trip's predictions and its BusTrip
		// must agree with it on trip id, line and destination.
		List<BusPrediction> onTrip = TflBusPredictionDao.getByBusTripId(last.busTripId).getValues();
		assertFalse(onTrip.isEmpty());
		for (BusPrediction p : onTrip) assertEquals(last.busTripId, p.busTripId);
		BusTrip trip = TflBusTripDao.getById(last.busTripId);
		assertEquals(last.busLineId, trip.getLineId());
		assertEquals(last.destinationText, trip.getDestinationText());

		List<BusStopMessage> messages = TflBusStopMessageDao.getByBusStopId(STOP).getValues();
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).text.startsWith("Routes 12 and 453 are diverted"));
	}

	@Test
	public void areaSearchesAreServedFromTheCachedCircleOfThreeTimesTheRadius() throws Exception {
		DataCache<BusStop> first = TflBusStopDao.getByCriteria(new RadiusUpdateCriteria(PICCADILLY, 500));
		// Kept so later searches can be checked for the same object or a new one.
		BusStop stop = find(first, STOP);
		// The request asked for 1500 m: that circle's 36 stops are cached.
		assertEquals(36, TflBusStopDao.getAllCached().getValues().size());
		// 300 m north, a 500 m circle lies inside the cached one: no request, the same objects.
		DataCache<BusStop> near = TflBusStopDao.getByCriteria(new RadiusUpdateCriteria(new LatLng(51.512654, -0.134508), 500));
		assertSame(stop, find(near, STOP));
		// 1200 m north it does not: the reply replaces the cached stops.
		TflBusStopDao.getByCriteria(new RadiusUpdateCriteria(new LatLng(51.520745, -0.134508), 500));
		BusStop replaced = find(TflBusStopDao.getAllCached(), STOP);
		assertNotSame(stop, replaced);
		// A stale cache refetches even a covered area.
		TflBusStopDao.setCacheStale();
		assertTrue(TflBusStopDao.getAllCached().isStale());
		assertNotSame(replaced, find(TflBusStopDao.getByCriteria(new RadiusUpdateCriteria(PICCADILLY, 500)), STOP));

		TflBusStopDao.flushCache();
		assertTrue(TflBusStopDao.getAllCached().getValues().isEmpty());
	}

	@Test
	public void stopsAreRefetchedOnlyWhenUnknownOrStale() throws Exception {
		BusStop stop = find(TflBusStopDao.getByCriteria(new RadiusUpdateCriteria(PICCADILLY, 500)), STOP);
		assertSame(stop, TflBusStopDao.getById(STOP));
		// An expiry of 0 is in the past, so only this stop is stale and getById fetches it again;
		// the new object is then cached and returned.
		stop.setExpiry(0);
		BusStop refetched = TflBusStopDao.getById(STOP);
		assertNotSame(stop, refetched);
		assertSame(refetched, TflBusStopDao.getById(STOP));

		// An unknown stop id gives null from the stop DAO but an A2bEasyException from the
		// prediction DAO, and a trip id with no predictions throws as well.
		assertNull(TflBusStopDao.getById("490000000X"));
		try {
			TflBusPredictionDao.getByBusStopId("490000000X");
			fail();
		} catch (A2bEasyException expected) {
		}
		try {
			TflBusTripDao.getById("999");
			fail("a trip without predictions");
		} catch (A2bEasyException expected) {
		}
	}

	@Test
	public void predictionsAreCachedAndPruneResetsOnlyStaleOnes() throws Exception {
		DataCache<BusPrediction> atStop = TflBusPredictionDao.getByBusStopId(STOP);
		assertSame(atStop, TflBusPredictionDao.getByBusStopId(STOP));
		DataCache<BusPrediction> atOther = TflBusPredictionDao.getByBusStopId("490010106S");
		// Only this stop's predictions are made stale, so pruneCache empties them and leaves the
		// other stop's fresh cache object in place.
		atStop.setExpiry(0);
		TflBusStopDao.pruneCache();
		assertTrue(TflBusStopDao.getById(STOP).getPredictions().getValues().isEmpty());
		assertSame(atOther, TflBusStopDao.getById("490010106S").getPredictions());

		// The latest prediction's trip still has this stop ahead.
		Object tripId = atStop.getValues().get(atStop.getValues().size() - 1).busTripId;
		BusTrip trip = TflBusTripDao.getById(tripId);
		assertSame(trip, TflBusTripDao.getById(tripId));
		// Two lookups of the same trip fill a single cache entry.
		assertEquals(1, TflBusTripDao.getAllCached().getValues().size());
		trip.getPredictions().setExpiry(0);
		// pruneCache returns 1 for the one stale trip and empties its predictions; the next
		// getById then builds a new trip that has predictions.
		assertEquals(1, TflBusTripDao.pruneCache());
		assertTrue(trip.getPredictions().getValues().isEmpty());
		BusTrip again = TflBusTripDao.getById(tripId);
		assertNotSame(trip, again);
		assertFalse(again.getPredictions().getValues().isEmpty());
		TflBusTripDao.flushCache();
		assertTrue(TflBusTripDao.getAllCached().getValues().isEmpty());
	}
}
