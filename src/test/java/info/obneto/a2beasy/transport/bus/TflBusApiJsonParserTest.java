/*
 * Checks the three TflBusApiJsonParser parses, which read a reply of one bracketed line per
 * record. Record lines here begin with 0 for stops, 1 for predictions and 2 for messages. A reply
 * is accepted only after the version line in VERSION. The tests cover rejected replies, how
 * columns map to stop and message fields, and how predictions are deduplicated, ordered and given
 * an expiry.
 */
package info.obneto.a2beasy.transport.bus;

import static org.junit.Assert.*;

import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.lib.LibFuncs;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class TflBusApiJsonParserTest {
	/**
	 * Put at the start of every reply a parser should accept; without it each parser throws
	 * TflApiException.
	 */
	private static final String VERSION = "[4,\"1.0\",1400000000000]\n";

	/**
	 * Lets one loop run each parse method over the same reply.
	 */
	private interface Parser {
		DataCache<?> parse(String reply) throws TflApiException;
	}

	private static final Parser STOPS = TflBusApiJsonParser::parseBusStops;
	private static final Parser PREDICTIONS = TflBusApiJsonParser::parseBusPredictions;
	private static final Parser MESSAGES = TflBusApiJsonParser::parseBusStopMessages;

	/**
	 * Fails the test if any of the given parsers returns instead of throwing TflApiException for
	 * the reply.
	 */
	private static void assertRejected(String reply, Parser... parsers) {
		for (Parser parser : parsers) {
			try {
				parser.parse(reply);
				fail(reply);
			} catch (TflApiException expected) {
			}
		}
	}

	@Test
	public void emptyUnversionedAndBadRepliesAreRejected() {
		assertRejected("", STOPS, PREDICTIONS, MESSAGES);
		assertRejected(null, STOPS, PREDICTIONS, MESSAGES);
		// Well-formed lines of each type, but no type-4 version line.
		assertRejected("[0,\"A\",\"1\",\"B\",\"C\",51.5,-0.1]\n"
				+ "[1,\"A\",\"1\",1,\"12\",\"X\",\"v\",\"t\",1000,2000]\n"
				+ "[2,\"A\",\"1\",\"u\",\"m\",1000,0,1,2000]\n", STOPS, PREDICTIONS, MESSAGES);
		// A non-numeric latitude, a non-numeric time column and a message line two columns short
		// each make their own parser throw.
		assertRejected(VERSION + "[0,\"A\",\"1\",\"B\",\"C\",north,-0.1]\n", STOPS);
		assertRejected(VERSION + "[1,\"A\",\"1\",1,\"12\",\"X\",\"v\",\"t\",soon,2000]\n", PREDICTIONS);
		assertRejected(VERSION + "[2,\"A\",\"1\",\"u\",\"m\",1000,0]\n", MESSAGES);
	}

	@Test
	public void stopColumnsQuotedCommasAndNullTexts() throws Exception {
		// The quoted comma stays inside one column, so the first stop's name keeps it and the
		// later columns do not shift.
		DataCache<BusStop> stops = TflBusApiJsonParser.parseBusStops(VERSION
				+ "[0,\"Haymarket, Charles II Street\",\"490010105S\",\"Trafalgar Square\",\"H\",51.5085,-0.132]\n"
				+ "[0,\"Aldwych\",\"490010114S\",\"null\",\"null\",51.5113,-0.118]\n");
		BusStop first = stops.getValues().get(0);
		assertEquals("Haymarket, Charles II Street", first.stopPointName);
		assertEquals("490010105S", first.getId());
		assertEquals("Trafalgar Square", first.towards);
		assertEquals("H", first.stopPointIndicator);
		assertEquals(51.5085, first.getLatLng().latitude, 0);
		assertEquals(-0.132, first.getLatLng().longitude, 0);
		// The text null in the towards column becomes an empty string.
		BusStop second = stops.getValues().get(1);
		assertEquals("", second.towards);
		assertEquals("Aldwych", second.getTitle());
		assertFalse(stops.isStale());
	}

	@Test
	public void predictionsAreDedupedSortedAndExpireAtTheEarliestCappedAtThreeMinutes() throws Exception {
		long now = LibFuncs.now();
		long soon = now + 60000, late = now + 600000;
		// The lines are listed latest first, so the expected order shows the parser sorting them.
		String reply = VERSION
				+ "[1,\"Piccadilly Circus\",\"490010104S\",1,\"12\",\"Dulwich, Library\",\"101\",\"100007\"," + late + "," + (late + 1) + "]\n"
				+ "[1,\"Piccadilly Circus\",\"490010104S\",2,\"453\",\"Deptford Bridge\",\"202\",\"200003\"," + soon + "," + (soon + 1) + "]\n"
				// Same vehicle and time as the first: skipped.
				+ "[1,\"Piccadilly Circus\",\"490010104S\",1,\"12\",\"Dulwich, Library\",\"101\",\"100007\"," + late + "," + (late + 1) + "]\n"
				// Same vehicle, another time: kept.
				+ "[1,\"Piccadilly Circus\",\"490010104S\",1,\"12\",\"Dulwich, Library\",\"101\",\"100008\"," + (late + 5) + "," + (late + 6) + "]\n";
		DataCache<BusPrediction> cache = TflBusApiJsonParser.parseBusPredictions(reply);
		List<BusPrediction> p = cache.getValues();
		// Four lines give three predictions: the repeat of the first line is dropped, and the rest
		// come back ordered by estimatedTime as soon, late, late + 5.
		assertEquals(3, p.size());
		assertEquals(soon, p.get(0).estimatedTime);
		assertEquals(late, p.get(1).estimatedTime);
		assertEquals(late + 5, p.get(2).estimatedTime);
		BusPrediction bp = p.get(1);
		assertEquals("Piccadilly Circus", bp.stopPointName);
		assertEquals("490010104S", bp.busStopId);
		assertEquals(1, bp.visitNumber);
		assertEquals("12", bp.busLineId);
		assertEquals("Dulwich, Library", bp.destinationText);
		assertEquals("101", bp.vehicleId);
		assertEquals("100007", bp.busTripId);
		assertEquals(late + 1, bp.expireTime);
		// The list expires at the earliest expireTime, soon + 1, which is now + 60001 and so under
		// the three-minute cap.
		assertEquals(soon + 1, cache.getExpiry());

		// Every prediction expires later than 3 min from now: the cap applies, as with none.
		long before = LibFuncs.now();
		long capped = TflBusApiJsonParser.parseBusPredictions(VERSION
				+ "[1,\"A\",\"1\",1,\"12\",\"X\",\"101\",\"7\"," + late + "," + (late + 1) + "]\n").getExpiry();
		long empty = TflBusApiJsonParser.parseBusPredictions(VERSION).getExpiry();
		long after = LibFuncs.now();
		// Both expiries must be 180000 ms after a moment between before and after: a prediction
		// expiring only after ten minutes is capped, and a reply with no predictions gets the same
		// cap.
		for (long expiry : new long[] { capped, empty })
			assertTrue(expiry >= before + 180000 && expiry <= after + 180000);
	}

	@Test
	public void messageColumnsGivePriorityAndExpiry() throws Exception {
		DataCache<BusStopMessage> cache = TflBusApiJsonParser.parseBusStopMessages(VERSION
				+ "[2,\"Trafalgar Square\",\"490010106S\",\"uuid-2\",\"Closed 22:00 to 05:00, use stop T\",1000,0,3,9000]\n"
				+ "[2,\"Trafalgar Square\",\"490010106S\",\"uuid-1\",\"Cash is not accepted\",2000,1,2,8000]\n");
		// The first line, with priority 3, is first in the list; its columns give the id, stop,
		// text, start, type, priority and the message's own expiry.
		BusStopMessage m = cache.getValues().get(0);
		assertEquals("uuid-2", m.getId());
		assertEquals("490010106S", m.busStopId);
		assertEquals("Closed 22:00 to 05:00, use stop T", m.text);
		assertEquals(1000, m.start);
		assertEquals(0, m.type);
		assertEquals(3, m.priority);
		assertEquals(9000, m.getExpiry());
		// The list expires at the smaller of the two message expiries, 8000 rather than 9000.
		assertEquals(8000, cache.getExpiry());
	}
}
