/*
 * Turns the line-based replies of the TFL bus feed into DataCache lists of bus stops, arrival
 * predictions or stop messages. Each parser reads the reply one line at a time and splits the line
 * into columns with AppFuncs.LineToColumns. It then acts on column 0: a version-array row marks
 * the reply as valid, a row of the wanted type is built into an object, and any other row is
 * ignored. Any exception while reading rows is logged with the line that caused it and rethrown as
 * TflApiException. A reply with no version row is rejected after the scan.
 */
package info.obneto.a2beasy.transport.bus;

import info.obneto.a2beasy.common.AppFuncs;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.lib.LibConsts;
import info.obneto.lib.LibFuncs;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class TflBusApiJsonParser {

	/* Common field indexes */
	public static final int fVersion = 1;
	public static final int fTimeStamp = 2;
	/**
	 * Every parser compares column 0 of each row with the response type codes below, so the field
	 * indexes in each group start at 1.
	 */
	private static final int _fResponseType = 0;

	/* Response type fields */
	private static final String _apiResponseType_Prediction = "1";
	/**
	 * The codes are compared as strings, not parsed as numbers, so a row whose type column is
	 * padded or quoted differently matches no branch and is ignored.
	 */
	private static final String _apiResponseType_Stop = "0";
	private static final String _apiResponseType_Message = "2";
	private static final String _apiResponseType_UraVersionArray = "4";
	@SuppressWarnings("unused")
	private static final String _apiResponseType_BaseVersion = "3";

	/* Bus stop fields */
	public static final int fBs_StopPointName = 1;
	/**
	 * Column positions within a stop row, type 0.
	 */
	public static final int fBs_StopID = 2;
	public static final int fBs_Towards = 3;
	public static final int fBs_StopPointIndicator = 4;
	public static final int fBs_Latitude = 5;
	public static final int fBs_Longitude = 6;

	/* Bus prediction fields */
	public static final int fBp_StopPointName = 1;
	public static final int fBp_StopID = 2;
	public static final int fBp_VisitNumber = 3;
	public static final int fBp_LineID = 4;
	public static final int fBp_DestinationText = 5;
	public static final int fBp_VehicleID = 6;
	public static final int fBp_TripID = 7;
	public static final int fBp_EstimatedTime = 8;
	public static final int fBp_ExpireTime = 9;

	/* Bus stop message fields */
	public static final int fBm_StopPointName = 1;
	public static final int fBm_StopID = 2;
	public static final int fBm_UUID = 3;
	public static final int fBm_Text = 4;
	public static final int fBm_StartTime = 5;
	public static final int fBm_Type = 6;
	public static final int fBm_Priority = 7;
	public static final int fBm_ExpireTime = 8;

	/**
	 * Needs a non-empty reply and throws otherwise. Builds a BusStop for every type 0 row and
	 * drops rows of every other type. The cache expiry is now plus Settings.busStopStaticDataTtl,
	 * whatever the rows hold.
	 */
	protected static DataCache<BusStop> parseBusStops(String json) throws TflApiException
	{
		if (LibFuncs.isNullOrEmpty(json))
			throw new TflApiException("Empty JSON message passed to bus stops parser!");

		boolean isValidated = false;
		List<BusStop> busStopList = new LinkedList<BusStop>();
		// line keeps the last line read so that the catch block can log the row that failed.
		Scanner s = new Scanner(json);
		String line = "";

		try {
			while (s.hasNextLine())
			{
				line = s.nextLine();
				// If a row gives no columns, reading index 0 throws, and the catch below turns
				// that into TflApiException.
				String[] fields = AppFuncs.LineToColumns(line);
				if (fields[_fResponseType].equals(_apiResponseType_UraVersionArray))
					isValidated = true;
				else if (fields[_fResponseType].equals(_apiResponseType_Stop))
				{
					BusStop bs = parseBusStopFromFields(fields);
					busStopList.add(bs);
				}
			}
		}
		catch (Exception e) {
			String m = "Failed to parse TFL bus stop API reply!";
			Settings.logger.e(m + " Badly formatted JSON at line=" + line, e);
			throw new TflApiException(m, e);
		}
		finally {
			// Errors from close are ignored so that they cannot replace the parse result or the
			// exception already being thrown.
			try { s.close(); } catch (Exception e) { ; }
		}

		// This runs after the whole scan, so a reply with no version row fails even when it held
		// valid stop rows.
		if (!isValidated)
			throw new TflApiException("Recieved a badly formatted bus stop API message!");

		// Bus stop data is cached for 60min
		long dataExpiry = LibFuncs.now() + Settings.busStopStaticDataTtl;
		DataCache<BusStop> result = new DataCache<BusStop>(busStopList, dataExpiry);
		return result;
	}

	/**
	 * Copies columns by fixed index into a new BusStop. A short row throws an index error, and a
	 * non-numeric latitude or longitude throws NumberFormatException; parseBusStops wraps both.
	 */
	private static BusStop parseBusStopFromFields(String[] fields)
	{
		BusStop bs = new BusStop();
		bs.setId(fields[fBs_StopID]);
		bs.stopPointName = fields[fBs_StopPointName];
		bs.stopPointIndicator = fields[fBs_StopPointIndicator];
		bs.towards = fields[fBs_Towards];
		double latitude = Double.parseDouble(fields[fBs_Latitude]);
		double longitude = Double.parseDouble(fields[fBs_Longitude]);
		bs.setLatLng(latitude, longitude);

		// Replace literal "null" values with empty strings
		if (bs.stopPointIndicator.equals("null")) bs.stopPointIndicator = "";
		if (bs.towards.equals("null")) bs.towards = "";

		return bs;
	}

	/**
	 * Builds one BusPrediction per type 1 row through BusPredictionJsonBuilder and drops repeats.
	 * It sorts the list by the predictions' natural order and uses the earliest prediction expiry
	 * as the cache expiry, capped at three minutes from now.
	 */
	protected static DataCache<BusPrediction> parseBusPredictions(String json) throws TflApiException
	{
		if (LibFuncs.isNullOrEmpty(json))
			throw new TflApiException("Empty JSON message passed to bus predictions parser!");

		boolean isValidated = false;
		List<BusPrediction> busPredictionList = new LinkedList<BusPrediction>();
		// A value of 0 means no prediction has been kept yet. Each kept prediction lowers it to
		// the smallest expireTime seen.
		long firstExpiry = 0;
		Scanner s = new Scanner(json);
		String line = "";

		try {
			while (s.hasNextLine())
			{
				line = s.nextLine();
				String[] fields = AppFuncs.LineToColumns(line);
				if (fields[_fResponseType].equals(_apiResponseType_UraVersionArray))
					isValidated = true;
				else if (fields[_fResponseType].equals(_apiResponseType_Prediction))
				{
					BusPrediction.IBuilder builder = new BusPredictionJsonBuilder(fields);
					BusPrediction bp = new BusPrediction(builder);

					// Skip duplicate predictions (same vehicle and estimated time)
					boolean isDuplicate = false;
					// Linear scan over the predictions kept so far. The loop breaks on the first
					// match of vehicle and estimated time, so isDuplicate is true after the loop
					// only when such a match exists.
					for (BusPrediction bpCheck : busPredictionList)
					{
						if (bp.vehicleId.equals(bpCheck.vehicleId) && bp.estimatedTime == bpCheck.estimatedTime)
							isDuplicate = true; else isDuplicate = false;
						if (isDuplicate) break;
					}

					if (!isDuplicate)
					{
						busPredictionList.add(bp);
						// Example: kept expiries 500 then 300 give 300, and a later 400 leaves it
						// at 300.
						if (firstExpiry > bp.expireTime || firstExpiry == 0) firstExpiry = bp.expireTime;
					}
				}
			}
		}
		catch (Exception e) {
			String m = "Failed to parse TFL bus predictions API reply!";
			Settings.logger.e(m + " Badly formatted JSON at line=" + line, e);
			throw new TflApiException(m, e);
		}
		finally {
			try { s.close(); } catch (Exception e) { ; }
		}

		if (!isValidated)
			throw new TflApiException("Recieved a badly formatted bus prediction API message!");

		// Limit the expiry to at most 3min from now
		long expiryLimit = LibFuncs.now() + LibConsts._3_MINUTES;
		// The cap applies when the earliest expiry is later than now plus three minutes, or when
		// no prediction was kept. So an empty reply still expires three minutes from now.
		if (firstExpiry > expiryLimit || firstExpiry == 0) firstExpiry = expiryLimit;

		Collections.sort(busPredictionList);
		DataCache<BusPrediction> result = new DataCache<BusPrediction>(busPredictionList, firstExpiry);
		return result;
	}

	/**
	 * Collects every type 2 row as a BusStopMessage, with no duplicate check and no sorting. The
	 * earliest message expiry becomes the cache expiry. There is no cap, so a reply with no
	 * messages keeps expiry 0.
	 */
	protected static DataCache<BusStopMessage> parseBusStopMessages(String json) throws TflApiException
	{
		if (LibFuncs.isNullOrEmpty(json))
			throw new TflApiException("Empty JSON message passed to bus stop messages parser!");

		boolean isValidated = false;
		List<BusStopMessage> busStopMessageList = new LinkedList<BusStopMessage>();
		long firstExpiry = 0;
		Scanner s = new Scanner(json);
		String line = "";

		try {
			while (s.hasNextLine())
			{
				line = s.nextLine();
				String[] fields = AppFuncs.LineToColumns(line);
				if (fields[_fResponseType].equals(_apiResponseType_UraVersionArray))
					isValidated = true;
				else if (fields[_fResponseType].equals(_apiResponseType_Message))
				{
					BusStopMessage bsm = parseBusStopMessageFromFields(fields);
					busStopMessageList.add(bsm);
					// Same minimum tracking as for predictions. Example: message expiries 800 then
					// 600 give 600.
					if (firstExpiry > bsm.getExpiry() || firstExpiry == 0) firstExpiry = bsm.getExpiry();
				}
			}
		}
		catch (Exception e) {
			String m = "Failed to parse TFL bus stop messages API reply!";
			Settings.logger.e(m + " Badly formatted JSON at line=" + line, e);
			throw new TflApiException(m, e);
		}
		finally {
			try { s.close(); } catch (Exception e) { ; }
		}

		if (!isValidated)
			throw new TflApiException("Recieved a badly formatted bus prediction API message!");

		DataCache<BusStopMessage> result = new DataCache<BusStopMessage>(busStopMessageList, firstExpiry);
		return result;
	}

	/**
	 * Both times are parsed before the object is created, so a bad number throws before any field
	 * is set. The other number parses throw the same way, and parseBusStopMessages wraps them.
	 */
	private static BusStopMessage parseBusStopMessageFromFields(String[] fields)
	{
		long startTime =  Long.parseLong(fields[fBm_StartTime]);
		long expireTime = Long.parseLong(fields[fBm_ExpireTime]);

		BusStopMessage bsm = new BusStopMessage();
		bsm.setId(fields[fBm_UUID]);
		bsm.busStopId = fields[fBm_StopID];
		bsm.text = fields[fBm_Text];
		bsm.priority = Integer.parseInt(fields[fBm_Priority]);
		bsm.type = Integer.parseInt(fields[fBm_Type]);
		bsm.start = startTime;
		bsm.setExpiry(expireTime);

		return bsm;
	}

}
