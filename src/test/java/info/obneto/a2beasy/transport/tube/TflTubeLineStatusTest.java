/*
 * Tests the tube line-status path: the DAO's cached list, lookups by status id and by line id, and
 * the XML parser that builds a DataCache with an expiry time. A flush before each test empties the
 * DAO cache, so each test's first call fetches from the stubbed runner's feed. The parse helper
 * turns a string into a byte stream for a new parser. The failure helper passes that parse attempt
 * through FailedReplies.ofParsing, so a test can check which throwable malformed input produced.
 */
package info.obneto.a2beasy.transport.tube;

import static org.junit.Assert.*;

import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.FailedReplies;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.lib.LibFuncs;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class TflTubeLineStatusTest {

	/**
	 * The cache is static, so without this flush a list built by an earlier test would be reused,
	 * and the assertSame and assertNotSame checks below would depend on the order the tests run
	 * in.
	 */
	@Before
	public void flush() {
		TflTubeLineStatusDao.flushCache();
	}

	private static DataCache<LineStatus> parse(String xml) throws TflApiException {
		return new TflTubeLineStatusXmlParser().parse(new ByteArrayInputStream(xml.getBytes()));
	}

	private static Throwable failure(String xml) {
		// Used only with bad input; the loop at the end of the second test expects a
		// TflApiException back for each case.
		return FailedReplies.ofParsing(() -> parse(xml));
	}

	@Test
	public void statusesAllDisruptedFirstByStatusIdAndByLineId() throws Exception {
		List<LineStatus> all = TflTubeLineStatusDao.getAll().getValues();
		List<String> lines = new ArrayList<>();
		for (LineStatus ls : all) lines.add(ls.line.name);
		// Disrupted lines come first, Central and then District, followed by the lines with good
		// service, as the test name describes.
		assertEquals(List.of("Central", "District", "Bakerloo", "Victoria", "Jubilee", "Northern", "Piccadilly", "Circle",
				"Hammersmith and City", "Metropolitan", "Waterloo and City", "DLR", "Overground"), lines);

		// get looks up by the LineStatus id ("8"), while getByLineId uses the id of the line
		// itself. In the parser fixture, District's status has ID 8 but its line has ID 9, so the
		// two keys can differ.
		LineStatus district = TflTubeLineStatusDao.get("8");
		assertEquals("District", district.line.name);
		assertEquals("Part Closure", district.status.description);
		assertTrue(district.statusDetails.startsWith("No service between Earl's Court and Wimbledon"));
		assertEquals("Putney Bridge", district.branchDisruptions.get(0).stationVia.name);
		LineStatus central = TflTubeLineStatusDao.getByLineId("2");
		assertEquals("Minor Delays", central.status.description);
		// Served from the cache: the same objects, and an unknown id gives null.
		assertSame(all.get(0), central);
		assertSame(district, TflTubeLineStatusDao.getAll().getValues().get(1));
		// An unknown id returns null on both lookups rather than throwing.
		assertNull(TflTubeLineStatusDao.get("99"));
		assertNull(TflTubeLineStatusDao.getByLineId("99"));
		TflTubeLineStatusDao.flushCache();
		// After a flush, the next lookup fetches again and builds new objects, so the earlier
		// reference no longer matches.
		assertNotSame(central, TflTubeLineStatusDao.getByLineId("2"));
	}

	@Test
	public void parserReadsDisruptionsAndExpiresNonEmptyListsAfterThirtySeconds() throws Exception {
		long before = LibFuncs.now();
		DataCache<LineStatus> statuses = parse("<?xml version=\"1.0\"?><ArrayOfLineStatus>"
				+ "<LineStatus ID=\"8\" StatusDetails=\"Part closed\"><BranchDisruptions><BranchDisruption>"
				+ "<StationFrom ID=\"71\" Name=\"Earl's Court\"/><StationTo ID=\"256\" Name=\"Wimbledon\"/>"
				+ "<Status ID=\"PC\" CssClass=\"DisruptedService\" Description=\"Part Closure\" IsActive=\"true\"/>"
				+ "</BranchDisruption></BranchDisruptions><Line ID=\"9\" Name=\"District\"/>"
				+ "<Status ID=\"PC\" CssClass=\"DisruptedService\" Description=\"Part Closure\" IsActive=\"true\"/></LineStatus>"
				+ "<LineStatus ID=\"0\" StatusDetails=\"\"><Line ID=\"1\" Name=\"Bakerloo\"/>"
				+ "<Status ID=\"GS\" CssClass=\"GoodService\" Description=\"Good Service\" IsActive=\"false\"/></LineStatus>"
				+ "</ArrayOfLineStatus>");
		long after = LibFuncs.now();
		// The expiry must be the parse time plus 30000 ms. Bracketing it with now() before and
		// after the parse allows for however long the parse takes. For example, before=1000 and
		// after=1005 means the expiry must fall between 31000 and 31005.
		assertTrue(statuses.getExpiry() >= before + 30000 && statuses.getExpiry() <= after + 30000);
		LineStatus district = statuses.getValues().get(0);
		assertEquals("8", district.getId());
		assertEquals("Part closed", district.statusDetails);
		assertEquals("9", district.line.getId());
		assertTrue(district.status.isServiceDisrupted());
		assertTrue(district.status.isActive);
		BranchDisruption branch = district.branchDisruptions.get(0);
		assertEquals("Earl's Court", branch.stationFrom.name);
		assertEquals("256", branch.stationTo.getId());
		// The fixture has no StationVia element, so stationVia stays null.
		assertNull(branch.stationVia);
		assertEquals("Part Closure", branch.status.description);
		LineStatus bakerloo = statuses.getValues().get(1);
		// A GoodService status counts as not disrupted, and IsActive="false" is read as false.
		assertFalse(bakerloo.status.isServiceDisrupted());
		assertFalse(bakerloo.status.isActive);
		assertTrue(bakerloo.branchDisruptions.isEmpty());

		before = LibFuncs.now();
		long empty = parse("<ArrayOfLineStatus/>").getExpiry();
		// An empty list gets no 30 s lifetime: its expiry falls between the parse start and now,
		// so it is already stale and the next request fetches again.
		assertTrue(empty >= before && empty <= LibFuncs.now());
		// Another root, empty, cut off.
		for (String bad : new String[] { "<Lines/>", "", "<ArrayOfLineStatus><LineStatus ID=\"0\"><Line ID=\"1\" Name=\"Bakerloo\"/>" })
			assertTrue(bad, failure(bad) instanceof TflApiException);
	}
}
