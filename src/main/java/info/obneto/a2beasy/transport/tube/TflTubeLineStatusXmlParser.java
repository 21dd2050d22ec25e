/*
 * Turns the tube line status XML into a DataCache of LineStatus objects, using Android's pull
 * parser with namespaces off. Each read method first requires its own start tag and reads what it
 * needs from that tag's attributes. It then steps through the children up to the matching end tag,
 * handing known names to their readers and passing the rest to skipElement. The readers nest as
 * the document does: array, then line status, then line, status and branch disruptions, with each
 * disruption holding stations and a status. Any failure comes out as TflApiException, and the
 * stream is closed in every case.
 */
package info.obneto.a2beasy.transport.tube;

import android.util.Xml;

import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.lib.LibConsts;
import info.obneto.lib.LibFuncs;
import info.obneto.lib.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a response from the TFL tube line status API.
 * 
 * @see LineStatus
 * 
 */
public class TflTubeLineStatusXmlParser extends XmlParser
{

	// XML Name constants.
	private static final String sArrayOfLineStatus = "ArrayOfLineStatus";
	private static final String sLineStatus = "LineStatus";
	private static final String sID = "ID";
	private static final String sStatusDetails = "StatusDetails";
	private static final String sLine = "Line";
	private static final String sStatus = "Status";
	private static final String sIsActive = "IsActive";
	private static final String sCssClass = "CssClass";
	private static final String sDescription = "Description";
	private static final String sBranchDisruptions = "BranchDisruptions";
	private static final String sBranchDisruption = "BranchDisruption";
	private static final String sStationFrom = "StationFrom";
	private static final String sName = "Name";
	private static final String sStationTo = "StationTo";
	private static final String sStationVia = "StationVia";

	@SuppressWarnings("finally")
	public DataCache<LineStatus> parse(InputStream inStream) throws TflApiException
	{
		DataCache<LineStatus> dataCache;
		try
		{
			XmlPullParser parser = Xml.newPullParser();

			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inStream, null);
			// Moves past the prolog and whitespace to the root start tag, which
			// readArrayOfLineStatus requires.
			parser.nextTag();
			dataCache = readArrayOfLineStatus(parser);
		}
		catch (Exception e)
		{
			// Any exception, including a missing or misnamed root, becomes TflApiException with
			// the original as cause.
			throw new TflApiException("Exception while parsing TFL tube line status API response XML!", e);
		}
		finally
		{
			try
			{
				// Runs whether parsing worked or not; a close failure is swallowed so it cannot
				// replace the parse result or error.
				inStream.close();
			}
			catch (IOException e)
			{
				// Do nothing.
			}
		}
		return dataCache;
	}

	// Important: Parser must be on a START_TAG or the subsequent move will be garbage!
	private DataCache<LineStatus> readArrayOfLineStatus(XmlPullParser parser) throws XmlPullParserException,
			IOException
	{
		parser.require(XmlPullParser.START_TAG, _namespace, sArrayOfLineStatus);
		List<LineStatus> lineStatusList = new ArrayList<LineStatus>();
		// The loop stops at this element's own end tag because each child reader and skipElement
		// are relied on to consume their child through its end tag.
		while (next(parser) != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if (name.equals(sLineStatus))
				{
					lineStatusList.add(readLineStatus(parser));
				}
				else
					skipElement(parser);
			}
		}

		long expiry = LibFuncs.now();

		// Only cache valid results for 30 seconds. Empty results are not cached.
		if(lineStatusList.size() > 0)
		{
			// With 3 statuses parsed at time T the expiry is T plus 30 seconds; with none it stays
			// T, so the DAO's now > expiry test sees the cache as stale on a later call and
			// fetches again.
			expiry = expiry + LibConsts._30_SECONDS;
		}
		
		DataCache<LineStatus> result = new DataCache<LineStatus>(lineStatusList, expiry);
		return result;
	}

	// Important: Parser must be on a START_TAG or the subsequent move will be garbage!
	private LineStatus readLineStatus(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, _namespace, sLineStatus);

		HashMap<String, String> attributes = getAttributes(parser);
		LineStatus lineStatus = new LineStatus();
		// Both values come from attributes of the LineStatus tag; a missing attribute gives null,
		// which replaces the field's empty-string default.
		lineStatus.setId(attributes.get(sID));
		lineStatus.statusDetails = attributes.get(sStatusDetails);

		while (next(parser) != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				// A child that never appears leaves line or status null and keeps the default
				// empty disruption list; a repeated child overwrites the earlier one.
				if (name.equals(sLine))
					lineStatus.line = readLine(parser);
				else if (name.equals(sStatus))
					lineStatus.status = readStatus(parser);
				else if (name.equals(sBranchDisruptions))
					lineStatus.branchDisruptions = readBranchDisruptions(parser);
				else
					skipElement(parser);
			}
		}

		return lineStatus;
	}

	// Important: Parser must be on a START_TAG or the subsequent move will be garbage!
	private List<BranchDisruption> readBranchDisruptions(XmlPullParser parser) throws XmlPullParserException,
			IOException
	{
		parser.require(XmlPullParser.START_TAG, _namespace, sBranchDisruptions);

		List<BranchDisruption> branchDisruptions = new LinkedList<BranchDisruption>();
		while (next(parser) != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if (name.equals(sBranchDisruption))
					branchDisruptions.add(readBranchDisruption(parser));
				else
					skipElement(parser);
			}
		}

		return branchDisruptions;
	}

	// Important: Parser must be on a START_TAG or the subsequent move will be garbage!
	private BranchDisruption readBranchDisruption(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, _namespace, sBranchDisruption);

		BranchDisruption branchDisruption = new BranchDisruption();

		while (next(parser) != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				// The three station elements share ID and Name attributes, so one reader serves
				// them all, given the element name to require.
				if (name.equals(sStationFrom))
					branchDisruption.stationFrom = readStation(parser, sStationFrom);
				else if (name.equals(sStationTo))
					branchDisruption.stationTo = readStation(parser, sStationTo);
				else if (name.equals(sStationVia))
					branchDisruption.stationVia = readStation(parser, sStationVia);
				else if (name.equals(sStatus))
					branchDisruption.status = readStatus(parser);
				else
					skipElement(parser);
			}
		}

		return branchDisruption;
	}

	// Important: Parser must be on a START_TAG or the subsequent move will be garbage!
	private Station readStation(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, _namespace, elementName);
		HashMap<String, String> attributes = getAttributes(parser);
		Station station = new Station(attributes.get(sID), attributes.get(sName));
		// Only the tag's attributes are used; any nested elements are skipped up to the end tag.
		while (next(parser) != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
				skipElement(parser);
		}
		return station;
	}

	// Important: Parser must be on a START_TAG or the subsequent move will be garbage!
	private Line readLine(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, _namespace, sLine);
		HashMap<String, String> attributes = getAttributes(parser);
		Line line = new Line(attributes.get(sID), attributes.get(sName));
		while (next(parser) != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
				skipElement(parser);
		}
		return line;
	}

	// Important: Parser must be on a START_TAG or the subsequent move will be garbage!
	private Status readStatus(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, _namespace, sStatus);
		HashMap<String, String> attributes = getAttributes(parser);
		// IsActive is attribute text converted by LibFuncs.toBoolean; a missing attribute passes
		// null to it.
		boolean isActive = LibFuncs.toBoolean(attributes.get(sIsActive));

		// CssClass is kept as given; Status.isServiceDisrupted compares it with DisruptedService
		// so that the DAO can put these lines first.
		Status status = new Status(attributes.get(sID), isActive, attributes.get(sCssClass), attributes
				.get(sDescription));
		while (next(parser) != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
				skipElement(parser);
		}
		return status;
	}
}
