/*
 * Ignores the input stream and returns one fixed Piccadilly line status with severe delays and a
 * single branch disruption. The result is wrapped in a DataCache whose expiry is thirty seconds
 * after the call. The stream is never read, so any input, including null, yields the same data.
 */
package info.obneto.a2beasy.transport.tube.test;

import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.a2beasy.transport.tube.BranchDisruption;
import info.obneto.a2beasy.transport.tube.Line;
import info.obneto.a2beasy.transport.tube.LineStatus;
import info.obneto.a2beasy.transport.tube.Station;
import info.obneto.a2beasy.transport.tube.Status;
import info.obneto.lib.LibConsts;
import info.obneto.lib.LibFuncs;
import info.obneto.lib.XmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TestTflTubeLineStatusXmlParser extends XmlParser {

	@Override
	public DataCache<LineStatus> parse(InputStream inStream) throws TflApiException {
		
		List<LineStatus> lineStatusList = new ArrayList<LineStatus>();
		LineStatus lineStatus = new LineStatus();
		// The id 6 matches the id given to the Line below, so lookups by either value agree.
		lineStatus.setId(new Integer(6));
		lineStatus.statusDetails = "TEST MESSAGE: Severe delays Acton Town to Heathrow while we fix a signal failure at Hounslow East. GOOD SERVICE on the rest of the line. London Underground tickets will be accepted on Heathrow Connect and local bus services.";
		lineStatus.line = new Line("6","Piccadilly");
		// This single Status instance is set on both the line status and its branch disruption, so
		// a change to one shows in the other.
		Status status = new Status("SD",true,"DisruptedService","Severe Delays");
		lineStatus.status = status;
		lineStatus.branchDisruptions = new LinkedList<BranchDisruption>();
		BranchDisruption bd = new BranchDisruption();
		bd.stationFrom = new Station("1","Acton Town");
		bd.stationTo = new Station("284","Heathrow Terminal 5");
		bd.status = status;
		lineStatus.branchDisruptions.add(bd);
		lineStatusList.add(lineStatus);
		
		// The expiry passed to DataCache is an absolute time in the units of LibFuncs.now(), not a
		// duration.
		long expiry = LibFuncs.now() + LibConsts._30_SECONDS; //+30 secs
		
		DataCache<LineStatus> result = new DataCache<LineStatus>(lineStatusList,expiry);
		return result;
	} // end parse()

} // end class
