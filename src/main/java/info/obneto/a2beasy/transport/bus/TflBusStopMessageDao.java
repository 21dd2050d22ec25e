/*
 * Fetches service messages for one bus stop and keeps them on the BusStop object that
 * TflBusStopDao returns, so the TfL API is only called when that stop's message cache is stale.
 * getByBusStopId is the entry point: it looks the stop up and checks the staleness of its
 * messages. When they are stale it builds the request URL, calls the web service and parses the
 * JSON reply into a DataCache, which then replaces the stop's messages.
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

public class TflBusStopMessageDao {
	
	/**
	 * Query-string fragment that names the fields the feed should return; it starts with '&'
	 * because it always follows the '?StopID=' parameter.
	 */
	private static final String _returnListParam = "&ReturnList=StopID,MessageUUID,MessageText,MessageType,MessagePriority,StartTime,ExpireTime";
	
	/**
	 * A failed web service call is rethrown as TflApiException. An empty response is only logged
	 * and still handed to the JSON parser, and an empty message list is returned as is rather than
	 * treated as an error.
	 */
	private static DataCache<BusStopMessage> getBusStopMessagesFromTflApi(Object busStopId) 
			throws TflApiException 
	{
		if (busStopId == null) throw new TflApiException("NULL bus stop ID passed to BusPredicutionDao!");
		Settings.logger.i("Requesting bus predictions from TFL API.");
		String serviceUrl = prepareBusStopMessageRequestUrl(busStopId);
		WebServiceCall webServiceCall = new WebServiceCall(serviceUrl);
		try {
			webServiceCall = new WebServiceClient().callWebService(webServiceCall);
		} catch (WebServiceClientException wsce) {
			throw new TflApiException("Could not access TFL bus messages data service!", wsce);
		}
		String response = webServiceCall.getResponse();
		Settings.logger.i("Received reply from TFL bus predictions API.");
		if (LibFuncs.isNullOrEmpty(response)) Settings.logger.w("Received an empty response from TFL bus messages API!");
		DataCache<BusStopMessage> newBusMessages = TflBusApiJsonParser.parseBusStopMessages(response);
		if (newBusMessages.getValues().size() == 0) Settings.logger.d("No bus messages returned from TFL API.");
		return newBusMessages;
	}
	
	private static String prepareBusStopMessageRequestUrl(Object stopId)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Settings.tflBusInstantFeedUrl);
		// The stop ID goes in through its toString form, so stop 12345 yields
		// ...?StopID=12345&ReturnList=StopID,MessageUUID,...
		sb.append("?StopID=" + stopId);
	    sb.append(_returnListParam);
		return sb.toString();
	}
	
	public static DataCache<BusStopMessage> getByBusStopId(Object busStopId) throws A2bEasyException {
		if (busStopId == null) throw new A2bEasyException("NULL bus stop ID passed to bus messages DAO!");
		BusStop busStop = TflBusStopDao.getById(busStopId);
		if (busStop == null) throw new A2bEasyException("Bus message DAO could not find bus stop with bus stopID:'" + busStopId + "'!");
		// Staleness is judged per stop from the stop's own message cache, not from any DAO-wide
		// expiry.
		if (!busStop.getMessages().isStale()) { 
			Settings.logger.d("Bus messages DAO data cache is current. Expires:" + new Date(busStop.getMessages().getExpiry()).toString());
		} else {
			Settings.logger.d("Bus messages not in DAO data cache or cache is stale.");
			// Whatever comes back, even an empty list, replaces the stop's previous messages.
			DataCache<BusStopMessage> newMessages = getBusStopMessagesFromTflApi(busStopId);
			// Add the messages to the bus stop
			busStop.setMessages(newMessages);
		}
		// Returns the cache object held by the stop itself, so callers share it with the stop.
		return busStop.getMessages();
	}
}
