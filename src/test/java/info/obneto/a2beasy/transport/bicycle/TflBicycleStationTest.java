/*
 * Checks TflBicycleStationDao and TflBicycleStationXmlParser: which docks an area search and an id
 * lookup return, how the DAO's cache answers repeat lookups, which stations the parser keeps and
 * what expiry it gives. Each test starts from an empty cache through flushCache, so docks fetched
 * in one test can't answer another's lookup. The parser tests feed built XML through parse and
 * station, and catch failures with FailedReplies.
 */
package info.obneto.a2beasy.transport.bicycle;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.FailedReplies;
import info.obneto.a2beasy.transport.RadiusUpdateCriteria;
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
public class TflBicycleStationTest {
	/**
	 * Both values are in milliseconds; the expected expiries below are the feed's lastUpdate plus
	 * these.
	 */
	private static final long HOUR = 3600000, THREE_MINUTES = 180000;

	@Before
	public void flush() {
		TflBicycleStationDao.flushCache();
	}

	private static List<Object> ids(DataCache<BicycleStation> docks) {
		List<Object> ids = new ArrayList<>();
		for (BicycleStation bs : docks.getValues()) ids.add(bs.getId());
		return ids;
	}

	private static DataCache<BicycleStation> parse(String stations) throws TflApiException {
		// Every built feed has lastUpdate 1000000, which each dock's timestamp and the list's
		// expiry are measured from.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><stations lastUpdate=\"1000000\">" + stations + "</stations>";
		return new TflBicycleStationXmlParser().parse(new ByteArrayInputStream(xml.getBytes()));
	}

	/**
	 * Every station gets the same name pattern, position and counts, so the tests vary only the
	 * install, lock and date elements passed in as extra.
	 */
	private static String station(String id, String extra) {
		return "<station><id>" + id + "</id><name>Dock " + id + "</name><lat>51.5</lat><long>-0.13</long>"
				+ "<nbBikes>7</nbBikes><nbEmptyDocks>14</nbEmptyDocks>" + extra + "</station>";
	}

	/**
	 * Runs the parse on another thread, so a reply that hangs the parser yields null instead of
	 * blocking the test.
	 */
	private static Throwable failure(String xml) {
		return FailedReplies.ofParsing(() -> new TflBicycleStationXmlParser().parse(new ByteArrayInputStream(xml.getBytes())));
	}

	@Test
	public void docksInRangeAndById() throws Exception {
		RadiusUpdateCriteria piccadilly = new RadiusUpdateCriteria(new LatLng(51.509954, -0.134508), 500);
		DataCache<BicycleStation> near = TflBicycleStationDao.getWithinRange(piccadilly);
		// Only four of the feed's docks lie within 500 m of this point, and their order in the
		// list is checked as well.
		assertEquals(List.of("1", "2", "3", "6"), ids(near));
		BicycleStation dock = TflBicycleStationDao.get("2");
		assertEquals("Golden Square, Soho", dock.name);
		assertEquals(12, dock.bicycles);
		assertEquals(9, dock.emptyDocks);
		// The feed is cached: the same objects come back without a request.
		assertSame(near.getValues().get(1), dock);
		assertSame(dock, TflBicycleStationDao.getWithinRange(piccadilly).getValues().get(1));
		// An unknown id (4 is locked, so the parser dropped it) refetches the feed.
		assertNull(TflBicycleStationDao.get("4"));
		assertNotSame(dock, TflBicycleStationDao.get("2"));
	}

	@Test
	public void parserKeepsOnlyInstalledUnlockedDocksInTheirDates() throws Exception {
		long now = LibFuncs.now();
		String open = "<installed>true</installed><locked>false</locked>", since = "<installDate>0</installDate>";
		DataCache<BicycleStation> docks = parse(station("1", open + since + "<removalDate></removalDate>")
				+ station("2", "<installed>false</installed><locked>false</locked>" + since)
				+ station("3", "<installed>true</installed><locked>true</locked>" + since)
				+ station("4", open + "<installDate>" + (now + HOUR) + "</installDate>")
				+ station("5", open + since + "<removalDate>" + (now - HOUR) + "</removalDate>")
				+ station("6", open + since + "<removalDate>" + (now + HOUR) + "</removalDate>")
				+ station("7", open));
		// Kept: 1, whose removal date is empty, and 6, removed only in an hour. Dropped: 2 not
		// installed, 3 locked, 4 installed only in an hour, 5 already removed, and 7 with no
		// install date.
		assertEquals(List.of("1", "6"), ids(docks));
		BicycleStation dock = docks.getValues().get(0);
		assertEquals(7, dock.bicycles);
		assertEquals(14, dock.emptyDocks);
		assertEquals(51.5, dock.getLatLng().latitude, 0);
		assertEquals(1000000, dock.timestamp);
		// A dock expires three minutes after the feed's lastUpdate: 1000000 + 180000 = 1180000.
		assertEquals(1000000 + THREE_MINUTES, dock.getExpiry());
	}

	@Test
	public void expiryIsAnHourLongerOnlyForACleanNonEmptyFeed() throws Exception {
		String good = station("1", "<installed>true</installed><locked>false</locked><installDate>0</installDate>");
		// A clean feed with at least one dock gets the extra hour, 1000000 + 180000 + 3600000 =
		// 4780000; an empty station list or one with a broken station does not.
		assertEquals(1000000 + THREE_MINUTES + HOUR, parse(good).getExpiry());
		assertEquals(1000000 + THREE_MINUTES, parse("").getExpiry());
		// An element inside <id> is a parse error in that station.
		assertEquals(1000000 + THREE_MINUTES, parse(good + "<station><id><x/></id></station>").getExpiry());

		// Without lastUpdate or with a bad one, empty, cut off, or a reply with no body.
		for (String bad : new String[] { "<stations></stations>", "<stations lastUpdate=\"soon\"></stations>", "",
				"<stations lastUpdate=\"1000000\">" + good.substring(0, good.indexOf("<lat>")) })
			assertTrue(bad, failure(bad) instanceof TflApiException);
		// The DAO's private fetch, called by reflection against a local server that answers 204,
		// must also fail with TflApiException.
		assertTrue(FailedReplies.ofNoBody(TflBicycleStationDao.class, "getBicycleStationsFromTflApi") instanceof TflApiException);
	}
}
