/*
 * Fetches bus arrival predictions from the TFL instant feed for a bus stop or a bus trip, and
 * reuses cached predictions while they are not stale. Each fetch builds a feed URL from a StopID
 * or TripID plus a fixed ReturnList, calls the web service, and passes the reply to
 * TflBusApiJsonParser.parseBusPredictions. Stop predictions are stored on the BusStop obtained
 * from TflBusStopDao. Trip predictions are read from the cached BusTrip, but a fresh fetch is
 * returned without being stored.
 */
package info.obneto.a2beasy.transport.bus;

import info.obneto.a2beasy.common.A2bEasyException;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.a2beasy.webservices.WebServiceCall;
import info.obneto.a2beasy.webservices.WebServiceClient;
import info.obneto.a2beasy.webservices.WebServiceClientException;
import info.obneto.lib.LibFuncs;

import java.util.Date;

public class TflBusPredictionDao {

	// Hint: The following parameters are for the field names returned by the API
	private static final String _returnListParam = "&ReturnList=StopPointName,StopID,VisitNumber,LineID,DestinationText,VehicleID,TripID,EstimatedTime,ExpireTime";

	/**
	 * A web service failure becomes TflApiException. An empty response is only logged as a warning
	 * here, and the parser then throws for it.
	 */
	protected static DataCache<BusPrediction> getBusPredictionsFromTflApi(String serviceUrl) throws TflApiException
	{
		Settings.logger.i("Requesting bus predictions from TFL API.");
		WebServiceCall webServiceCall = new WebServiceCall(serviceUrl);
		
		try {
			webServiceCall = new WebServiceClient().callWebService(webServiceCall);
		}
		catch (WebServiceClientException wsce) {
			throw new TflApiException("Could not access TFL bus predictions data service!", wsce);
		}
		
		// Send data to the parser
		String response = webServiceCall.getResponse();
		Settings.logger.i("Received reply from TFL bus predictions API.");
		if (LibFuncs.isNullOrEmpty(response)) Settings.logger.w("Received an empty response from TFL bus predictions API!");
		DataCache<BusPrediction> newBusPredictions = TflBusApiJsonParser.parseBusPredictions(response);
		if (newBusPredictions.getValues().size() == 0) Settings.logger.d("No bus predictions returned from TFL API.");
		return newBusPredictions;
	}
	
	/**
	 * Appends the ID's string form after ?StopID=, then the ReturnList parameter.
	 */
	private static String getUrlForBusPredictionByBusStopId(Object busStopId) {
		StringBuffer sb = new StringBuffer();
		sb.append(Settings.tflBusInstantFeedUrl);
		sb.append("?StopID=" + busStopId);
		sb.append(_returnListParam);
		return sb.toString();
	}

	/**
	 * The stop must be found first. TflBusStopDao.getById may itself call the API, and a stop that
	 * cannot be found is an error. Predictions are fetched only when the stop's cached ones are
	 * stale. They are then saved on the stop, so later calls and TflBusStopDao.pruneCache work on
	 * them.
	 */
	public static DataCache<BusPrediction> getByBusStopId(Object busStopId) throws A2bEasyException
	{
		// Validate params
		if (busStopId == null) throw new A2bEasyException("NULL bus stop ID passed to bus predictions DAO!");

		// Search in cache
		BusStop busStop = TflBusStopDao.getById(busStopId);
		if (busStop == null) throw new A2bEasyException("Bus prediction DAO could not find bus stop with bus stopID:'" + busStopId + "'!");

		if (!busStop.getPredictions().isStale())
		{
			Settings.logger.d("Bus predictions DAO data cache is current. Expires:" + new Date(busStop.getPredictions().getExpiry()).toString());
		}
		else
		{
			// Request bus predictions from TFL API
			Settings.logger.d("Bus predictions not in DAO data cache or cache is stale.");
			String serviceUrl = getUrlForBusPredictionByBusStopId(busStopId);
			DataCache<BusPrediction> newPredictions = getBusPredictionsFromTflApi(serviceUrl);

			// Update stop's predictions cache
			busStop.setPredictions(newPredictions);
		}
		return busStop.getPredictions();
	}
	
	/**
	 * Looks only in the trip cache and never fetches the trip itself. If the trip is missing or
	 * its predictions are stale, the fetched predictions are returned but not saved anywhere, so
	 * each such call goes to the API again.
	 */
	public static DataCache<BusPrediction> getByBusTripId(Object busTripId) throws A2bEasyException
	{
		// Validate params
		if (busTripId == null) throw new A2bEasyException("NULL bus trip ID passed to bus predictions DAO!");

		// Search in cache
		DataCache<BusPrediction> predictions;
		BusTrip busTrip = TflBusTripDao.getByIdFromCache(busTripId);
		
		if (busTrip != null && !busTrip.getPredictions().isStale())
		{
			Settings.logger.d("Bus predictions DAO data cache is current. Expires:" + new Date(busTrip.getPredictions().getExpiry()).toString());
			predictions = busTrip.getPredictions();
		}
		else
		{
			// Request bus predictions from TFL API
			Settings.logger.d("Bus predictions not in DAO data cache or cache is stale.");
			String serviceUrl = getUrlForBusPredictionByBusTripId(busTripId);
			predictions = getBusPredictionsFromTflApi(serviceUrl);
		}
		return predictions;
	}
	
	/**
	 * Same URL shape as the stop lookup, but keyed by TripID.
	 */
	private static String getUrlForBusPredictionByBusTripId(Object busTripId) {
		StringBuffer sb = new StringBuffer();
		sb.append(Settings.tflBusInstantFeedUrl);
		sb.append("?TripID=" + busTripId);
		sb.append(_returnListParam);
		return sb.toString();
	}
}
