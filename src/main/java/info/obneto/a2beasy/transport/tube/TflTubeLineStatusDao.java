/*
 * Keeps a process-wide cache of tube line statuses fetched from the configured TFL URL and parsed
 * by TflTubeLineStatusXmlParser. A static map keyed by status id and one shared _expiry time serve
 * all callers. getAll refetches once the current time passes _expiry. get and getByLineId answer
 * from the map while the entry is not stale, and otherwise call getAll and look up again.
 * Disrupted lines are stored first, so listings show them ahead of good service.
 */
package info.obneto.a2beasy.transport.tube;

import info.obneto.a2beasy.common.A2bEasyException;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.a2beasy.webservices.WebServiceCall;
import info.obneto.a2beasy.webservices.WebServiceClient;
import info.obneto.a2beasy.webservices.WebServiceClientException;
import info.obneto.lib.LibFuncs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class TflTubeLineStatusDao
{

	/**
	 * Insertion order matters: updateCache adds disrupted entries first and getAll returns values
	 * in this order.
	 */
	private static LinkedHashMap<Object, LineStatus> _hashMapCache = new LinkedHashMap<Object, LineStatus>();
	private static long _expiry = 0;

	private static boolean isCacheStale()
	{
		return LibFuncs.now() > _expiry;
	}

	/**
	 * Force reset of the cache!
	 */
	public static void flushCache()
	{
		updateCache(new DataCache<LineStatus>());
	}

	private static void updateCache(DataCache<LineStatus> newData)
	{
		// First retrieve all disrupted services.
		// We'll process these first to ensure they come first in the hash table.
		List<LineStatus> reorderedList = new LinkedList<LineStatus>();
		// Two passes keep the feed's order within each group: for A good, B disrupted, C good the
		// map order becomes B, A, C. Every entry needs a non-null status here.
		for (LineStatus ls : newData.getValues())
			if (ls.status.isServiceDisrupted())
				reorderedList.add(ls);

		// And then add all the non-disrupted services.
		for (LineStatus ls : newData.getValues())
			if (!ls.status.isServiceDisrupted())
				reorderedList.add(ls);

		// Populate the new cache.
		LinkedHashMap<Object, LineStatus> newCache = new LinkedHashMap<Object, LineStatus>();
		for (LineStatus ls : reorderedList)
			newCache.put(ls.getId(), ls);

		// The expiry comes from the parser: now plus 30 seconds for a non-empty result, or now for
		// an empty one, which makes the next getAll fetch again.
		_expiry = newData.getExpiry();
		_hashMapCache = newCache;
	}

	private static DataCache<LineStatus> getLineStatusFromTflApi(String serviceUrl) throws TflApiException
	{
		Settings.logger.i("Requesting update from TFL tube line status API.");
		WebServiceCall webServiceCall = new WebServiceCall(serviceUrl);
		try
		{
			webServiceCall = new WebServiceClient().callWebService(webServiceCall);
		}
		catch (WebServiceClientException wsce)
		{
			throw new TflApiException("Could not access TFL tube line status service!", wsce);
		}

		Settings.logger.i("Received response from TFL tube line API.");
		String response = webServiceCall.getResponse();
		if (LibFuncs.isNullOrEmpty(response))
		{
			Settings.logger.w("Empty response from TFL tube line status API!");
			// An empty string still goes to the parser, which then finds no ArrayOfLineStatus root
			// and raises TflApiException.
			response = "";
		}
		
		// Skip any leading junk before the start of the XML.
		while(response.length() > 0 && !"<".equals(response.substring(0, 1)))
		{
			// Drops one character per pass until the text starts with '<'; for "
			// <ArrayOfLineStatus>" the two spaces go, and text with no '<' ends up empty.
			response = response.substring(1);
		}

		InputStream inStream = new ByteArrayInputStream(response.getBytes());
		TflTubeLineStatusXmlParser parser = new TflTubeLineStatusXmlParser();
		DataCache<LineStatus> latestData = parser.parse(inStream);
		if (latestData.getValues().size() == 0)
			Settings.logger.d("No tube lines returned from TFL tube line status API.");

		return latestData;
	}

	private static String prepareSearchUrl()
	{
		String serviceUrl = Settings.tflTubeLineStatusUrl;
		return serviceUrl;
	}

	public static DataCache<LineStatus> getAll() throws A2bEasyException
	{
		if (isCacheStale())
		{
			Settings.logger.d("Tube line status DAO data cache is stale.");
			String serviceUrl = prepareSearchUrl();
			// Fetch or parse errors propagate before updateCache runs, so the old entries and
			// expiry stay in place.
			DataCache<LineStatus> latestData = getLineStatusFromTflApi(serviceUrl);
			updateCache(latestData);
		}
		List<LineStatus> list = new LinkedList<LineStatus>();

		for (LineStatus ls : _hashMapCache.values())
			list.add(ls);

		DataCache<LineStatus> allLineStatusDataCache = new DataCache<LineStatus>(list, _expiry);
		return allLineStatusDataCache;
	}

	public static LineStatus get(Object tubeLineStatusId) throws A2bEasyException
	{
		if (tubeLineStatusId == null)
			throw new A2bEasyException("NULL tube line status ID passed to DAO!");

		LineStatus ls = _hashMapCache.get(tubeLineStatusId);
		if (ls == null)
			Settings.logger.w("Unknown tube line status ID passed to DAO! (" + tubeLineStatusId + ")");
		else
		{
			// Each entry's staleness comes from its own isStale check, but getAll below refetches
			// only when the shared _expiry has passed.
			if (!ls.isStale())
			{
				String message = "Tube line status DAO data cache is current, expires: "
						+ LibFuncs.toDateString(ls.getExpiry());
				Settings.logger.d(message);
				return ls;
			}
			else
			{
				Settings.logger.d("Tube line status in DAO data cache is stale");
			}
		}

		// Reached for unknown or stale ids; the second lookup still returns null if the refreshed
		// data lacks the id.
		getAll();
		ls = _hashMapCache.get(tubeLineStatusId);

		return ls;
	}

	public static LineStatus getByLineId(Object tubeLineId) throws A2bEasyException
	{
		if (tubeLineId == null)
			throw new A2bEasyException("NULL tube line ID passed to DAO!");

		// First see if this line status is in the cache and is still valid.
		LineStatus lineStatus = null;
		for(LineStatus ls : _hashMapCache.values())
		{
			if(ls.line.getId().equals(tubeLineId))
			{
				lineStatus = ls;
				break;
			}
		}
		
		if (lineStatus == null)
			Settings.logger.w("Unknown tube line ID passed to DAO! (" + tubeLineId + ")");
		else
		{
			if (!lineStatus.isStale())
			{
				String message = "Tube line status DAO data cache is current, expires: "
						+ LibFuncs.toDateString(lineStatus.getExpiry());
				Settings.logger.d(message);
				return lineStatus;
			}
			else
			{
				Settings.logger.d("Tube line status in DAO data cache is stale");
			}
		}

		// If we get here, then the data in the cache is stale or unknown, so redownload everything.
		getAll();

		// Reset so that a line missing after the refresh returns null rather than the stale entry
		// found earlier.
		lineStatus = null;
		for(LineStatus ls : _hashMapCache.values())
		{
			if(ls.line.getId().equals(tubeLineId))
			{
				lineStatus = ls;
				break;
			}
		}

		return lineStatus;
	}
}
