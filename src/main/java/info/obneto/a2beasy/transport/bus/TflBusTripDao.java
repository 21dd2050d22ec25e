/*
 * Keeps one process-wide map of bus trips keyed by trip ID. getById fills it one trip at a time
 * from bus predictions, and updateCache merges a whole batch. Writes to the map and the snapshot
 * in getAllCached take _locker, while getById and getByIdFromCache read the map without it. A
 * separate _expiry stamps the collection returned by getAllCached; flushCache and setCacheStale
 * reset it to 0, and nothing in this class raises it.
 */
package info.obneto.a2beasy.transport.bus;

import info.obneto.a2beasy.common.A2bEasyException;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TflBusTripDao {
	
	private static final Object _locker = new Object();
	@SuppressWarnings("serial")
	private static final HashMap<Object,BusTrip> _busTripCache = new HashMap<Object,BusTrip>();
	/**
	 * Expiry attached to the whole-collection result of getAllCached. The value 0 is what
	 * flushCache and setCacheStale write to mark the collection stale.
	 */
	private static long _expiry = 0;
	
	/**
	 * Merges rather than replaces: trips in the batch overwrite entries with the same ID, and
	 * trips absent from the batch stay in the map. Every merged trip takes the batch's expiry.
	 */
	private static void updateCache(DataCache<BusTrip> newBusTrips) {
		synchronized (_locker) {
			for (BusTrip newBusTrip : newBusTrips.getValues()) {
				BusTrip cachedBusTrip = _busTripCache.get(newBusTrip.getId());
				if ((cachedBusTrip != null) && (!cachedBusTrip.getPredictions().isStale()) && (newBusTrip.getPredictions().isStale())){
					// The new trip has no current predictions, but the cached ones
					// are still current, so keep them.
					newBusTrip.setPredictions(cachedBusTrip.getPredictions()); 
				}
				newBusTrip.setExpiry(newBusTrips.getExpiry());
				_busTripCache.put(newBusTrip.getId(), newBusTrip);
			}
		}
	}
	
	/**
	 * Trips stay in the map and only their stale predictions are emptied. For example, with 5
	 * cached trips of which 3 have stale predictions, 3 trips get empty prediction caches and 3 is
	 * returned.
	 */
	public static int pruneCache() {
		int flushCount = 0;
		synchronized (_locker) {
			for (BusTrip busTrip : _busTripCache.values()) {
				if (busTrip.getPredictions().isStale()) {
					busTrip.setPredictions(new DataCache<BusPrediction>());
					flushCount++;
				}
			}
		}
		return flushCount;
	}
	
	public static void flushCache() {
		synchronized (_locker) {
			_busTripCache.clear();
			_expiry = 0;
		}
	}
	
	/**
	 * Unlike flushCache, this leaves the map intact and writes _expiry without taking the lock.
	 */
	public static void setCacheStale() {
		_expiry = 0;
	}
	
	public static BusTrip getByIdFromCache(Object busTripId) {
		BusTrip busTrip = _busTripCache.get(busTripId);
		return busTrip;
	}
	
	/**
	 * On a miss or a stale trip, the trip is rebuilt from its current predictions, and having none
	 * is an error rather than an empty result. The final lookup returns whatever is stored under
	 * busTripId, which is the new trip when its own ID equals the requested one.
	 */
	public static BusTrip getById(Object busTripId) throws A2bEasyException {
		if (busTripId == null) throw new A2bEasyException("NULL bus trip ID passed to DAO!");
		BusTrip busTrip = _busTripCache.get(busTripId);
		if ((busTrip != null) && (!busTrip.isStale())){
			Settings.logger.d("Bus trip DAO data cache is current. Expires:" + new Date(busTrip.getExpiry()).toString());
		} else {
			Settings.logger.d("Bus trip not in DAO data cache or cache is stale.");
	
			DataCache<BusPrediction> busPredictions = TflBusPredictionDao.getByBusTripId(busTripId);
			
			if (busPredictions.getValues().size() == 0) throw new A2bEasyException("No bus predictions found for bus trip!");

			BusTrip.IBuilder builder = new BusTripFromBusPredictionsBuilder(busPredictions);
			BusTrip newBusTrip = new BusTrip(builder);
				
			synchronized (_locker) {
				_busTripCache.put(newBusTrip.getId(), newBusTrip);
			}
		}
		return _busTripCache.get(busTripId);
	}

	public static DataCache<BusTrip> getAllCached() {
		List<BusTrip> list;
		synchronized (_locker) {
			// Copying under the lock gives callers a snapshot that later cache writes cannot
			// change.
			list = new LinkedList<BusTrip>(_busTripCache.values());
		}
		final DataCache<BusTrip> result = new DataCache<BusTrip>(list, _expiry);
		return result;
	}
}
