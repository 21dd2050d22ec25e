/*
 * Keeps a process-wide cache of bus stops keyed by stop ID and answers area and ID lookups from
 * it, calling the TFL feed when the cache cannot answer. An area search is served from the cache
 * when the cache-wide expiry has not passed and a logged earlier fetch circle contains the search
 * circle. Otherwise a circle of three times the radius is fetched and logged. updateCache merges
 * fetched stops and keeps still-fresh predictions and messages from the stops they replace. The
 * update, prune, flush, area lookup and snapshot code synchronize on _locker.
 */
package info.obneto.a2beasy.transport.bus;

import info.obneto.a2beasy.common.A2bEasyException;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.RadiusUpdateCriteria;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.a2beasy.webservices.WebServiceCall;
import info.obneto.a2beasy.webservices.WebServiceClient;
import info.obneto.a2beasy.webservices.WebServiceClientException;
import info.obneto.lib.LibFuncs;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class TflBusStopDao {

	/**
	 * The state and type filters go into both URL builders. StopAlso is added only to the circle
	 * request.
	 */
	private static final String _stopPointStateParam = "&StopPointState=0";
	private static final String _stopPointTypeParam = "&StopPointType=STBR,STBC,STZZ,STBS,STSS";
	private static final String _returnListParam = "&ReturnList=StopID,StopPointName,StopPointIndicator,Towards,Latitude,Longitude";
	private static final String _stopAlsoParam = "&StopAlso=True";
	private static final Object _locker = new Object();

	/**
	 * Insertion order is kept, and putting an existing ID does not move it, so stops come back in
	 * the order they were first cached.
	 */
	private static final LinkedHashMap<Object, BusStop> _busStopCache = new LinkedHashMap<Object, BusStop>();
	/**
	 * Each entry is a circle already fetched, stored with the enlarged radius.
	 * isSearchCoveredByCache tests searches against these entries.
	 */
	private static final List<RadiusUpdateCriteria> _updateLog = new LinkedList<RadiusUpdateCriteria>();
	/**
	 * Cache-wide expiry taken from the last bus stop reply. A value of 0 makes isCacheStale true.
	 */
	private static long _expiry = 0;

	/**
	 * Replaces cached stops with newly parsed ones while carrying over fresher predictions and
	 * messages. The criteria is null for ID lookups, so a single-stop fetch never counts as area
	 * coverage.
	 */
	private static void updateCache(DataCache<BusStop> newBusStops, RadiusUpdateCriteria updateCriteria)
	{
		synchronized(_locker)
		{
			for (BusStop newBusStop : newBusStops.getValues())
			{
				BusStop cachedBusStop = _busStopCache.get(newBusStop.getId());
				if (cachedBusStop != null)
				{
					// Preserve already cached predictions if the new ones are stale
					if (!cachedBusStop.getPredictions().isStale() && newBusStop.getPredictions().isStale())
						newBusStop.setPredictions(cachedBusStop.getPredictions());
					
					// Preserve already cached messages if the new ones are stale
					if (!cachedBusStop.getMessages().isStale() && newBusStop.getMessages().isStale())
						newBusStop.setMessages(cachedBusStop.getMessages());
				}
				// Every stop takes the reply's expiry, a new one as well as one replacing a cached stop
				newBusStop.setExpiry(newBusStops.getExpiry());
				_busStopCache.put(newBusStop.getId(), newBusStop);
			}

			// Add the location/radius to the update log
			if (updateCriteria != null)
				_updateLog.add(updateCriteria);

		}
	}
	
	/**
	 * Replaces stale predictions on cached stops with an empty DataCache and returns how many
	 * stops were reset. Stops and messages are kept.
	 */
	public static int pruneCache()
	{
		int flushCount = 0;
		synchronized (_locker) {
			for (BusStop busStop : _busStopCache.values()) {
				if (busStop.getPredictions().isStale()) {
					busStop.setPredictions(new DataCache<BusPrediction>());
					flushCount++;
				}
			}
		}
		return flushCount;
	}
	
	/**
	 * Clears stops, the circle log and the expiry together, so the next area search or ID lookup
	 * goes to the API.
	 */
	public static void flushCache()
	{
		synchronized (_locker) {
			_busStopCache.clear();
			_updateLog.clear();
			_expiry = 0;
		}
	}
	
	/**
	 * Forces area searches to refetch until the next reply sets _expiry. Stops and logged circles
	 * stay.
	 */
	public static void setCacheStale() {
		_expiry = 0;
	}
	
	private static boolean isCacheStale()
	{
		return ( LibFuncs.now() > _expiry );
	}
	
	/**
	 * Example: a logged circle of radius 900 and a search of radius 300 whose centre is 500 away
	 * give 900 > 800, so the search is covered. At 700 away, 900 > 1000 fails. The comparison is
	 * strict, so a search circle that touches the edge is not covered.
	 */
	private static boolean isSearchCoveredByCache(RadiusUpdateCriteria updateCriteria)
	{
		boolean covered = false;

		if (!isCacheStale())
		{
			synchronized (_locker) {
				for (RadiusUpdateCriteria loggedUpdateCriteria : _updateLog)
				{
					// Skip cached areas smaller than the search radius
					if (updateCriteria.getRadius() > loggedUpdateCriteria.getRadius()) continue;

					// Cache hit if the search circle lies entirely within the cached circle
					double distanceBetweenLocations = updateCriteria.getLocation().distanceTo(loggedUpdateCriteria.getLocation());
					if (loggedUpdateCriteria.getRadius() > updateCriteria.getRadius() + distanceBetweenLocations) {
						covered = true;
						break;
					}
				}
			}
		}
		return covered;
	}
	
	/**
	 * Sets the cache-wide expiry from every reply, even one with no stops, for which updateCache
	 * is skipped.
	 */
	private static DataCache<BusStop> getBusStopsFromTflApi(String serviceUrl) throws TflApiException
	{
		Settings.logger.i("Requesting update from TFL bus stop API.");
		WebServiceCall webServiceCall = new WebServiceCall(serviceUrl);
		
		try {
			webServiceCall = new WebServiceClient().callWebService(webServiceCall);
		}
		catch (WebServiceClientException wsce) {
			throw new TflApiException("Could not access TFL bus stop data service!", wsce);
		}
		
		// Send data to the parser
		Settings.logger.i("Received reply from TFL bus stop API.");
		String response = webServiceCall.getResponse();
		if (LibFuncs.isNullOrEmpty(response)) Settings.logger.w("Received an empty response from TFL bus stop API!");
		DataCache<BusStop> newBusStops = TflBusApiJsonParser.parseBusStops(response);
		_expiry = newBusStops.getExpiry();
		return newBusStops;
	}

	/**
	 * Builds a Circle parameter from latitude, longitude and radius, in that order.
	 */
	private static String prepareBusStopRequestUrl(RadiusUpdateCriteria updateCriteria)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Settings.tflBusInstantFeedUrl);
		sb.append("?Circle=" + updateCriteria.getLatLng().latitude);
		sb.append("," + updateCriteria.getLatLng().longitude);
		sb.append("," + updateCriteria.getRadius());
		sb.append(_stopAlsoParam);
		sb.append(_stopPointStateParam);
		sb.append(_stopPointTypeParam);
		sb.append(_returnListParam);
		return sb.toString();
	}

	private static String prepareBusStopRequestUrl(Object stopId)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Settings.tflBusInstantFeedUrl);
		sb.append("?StopID=" + stopId);
		sb.append(_stopPointStateParam);
		sb.append(_stopPointTypeParam);
		sb.append(_returnListParam);
		return sb.toString();
	}

	/**
	 * Example: a search of radius 300 fetches and logs radius 900 at the same centre. Later
	 * searches of radius 300 whose centres lie less than 600 away are then covered. The result
	 * always filters the whole cache to stops within the requested radius, so stops from other
	 * fetches are included too. It carries the criteria and the current cache-wide expiry.
	 */
	public static DataCache<BusStop> getByCriteria(RadiusUpdateCriteria updateCriteria) throws A2bEasyException {
		if (isSearchCoveredByCache(updateCriteria))
		{
			Settings.logger.d("Bus stop DAO data cache is current, expires : " + new Date(_expiry).toString());
		}
		else
		{
			Settings.logger.d("Bus stop search not covered by DAO data cache, expire : " + new Date(_expiry).toString());
			
			// Expand the request radius so the cache covers a larger area
			double cachedRadius = updateCriteria.getRadius() * 3.0;
			RadiusUpdateCriteria cacheUpdateCriteria = new RadiusUpdateCriteria(updateCriteria.getLatLng(), cachedRadius);

			// Request update from TFL API for full cache area
			String serviceUrl = prepareBusStopRequestUrl(cacheUpdateCriteria);
			DataCache<BusStop> newBusStops = getBusStopsFromTflApi(serviceUrl);
			// An empty reply skips updateCache, so its circle is not logged and the next search
			// for that area fetches again.
			if (newBusStops.getValues().size() > 0) updateCache(newBusStops, cacheUpdateCriteria);
		}

		// Lookup from cache for requested area
		List<BusStop> list = new LinkedList<BusStop>();
		synchronized (_locker) {
			for (BusStop bs : _busStopCache.values()) {
				double distance = bs.getLocation().distanceTo(updateCriteria.getLocation());
				if (distance <= updateCriteria.getRadius()) { list.add(bs); }
			}
		}
		DataCache<BusStop> result = new  DataCache<BusStop>(updateCriteria, list, _expiry );
		return result;
	}

	/**
	 * Uses the stop's own expiry, which updateCache copied from the reply that brought it. Returns
	 * null when the stop is neither cached nor in the reply.
	 */
	public static BusStop getById(Object busStopId) throws A2bEasyException {
		// Validate params
		if (busStopId == null) throw new A2bEasyException("NULL bus stop ID passed to DAO!");

		// Search in cache
		BusStop busStop = _busStopCache.get(busStopId);
		if ((busStop != null && !busStop.isStale()))
		{
			Settings.logger.d("Bus stop DAO data cache is current. Expires:" + new Date(busStop.getExpiry()).toString());
		}
		else
		{
			// Request from TFL API
			Settings.logger.d("Bus stop not in DAO data cache or cache is stale.");
			String serviceUrl = prepareBusStopRequestUrl(busStopId);
			DataCache<BusStop> newBusStops = getBusStopsFromTflApi(serviceUrl);
			if (newBusStops.getValues().size() > 0) updateCache(newBusStops, null);
		}
		// Read again after the update so that the newly merged stop is returned.
		return _busStopCache.get(busStopId);
	}
	
	/**
	 * Copies the values under the lock, so callers get a list they can iterate without holding it.
	 */
	public static DataCache<BusStop> getAllCached() {
		List<BusStop> list;
		synchronized (_locker) {
			list = new LinkedList<BusStop>(_busStopCache.values());
		}
		DataCache<BusStop> result = new  DataCache<BusStop>(list, _expiry );
		return result;
	}
}
