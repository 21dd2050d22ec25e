/*
 * Tests the test parser variant. It is handed a null stream and still returns one fixed, disrupted
 * Piccadilly status, with the same 30-second expiry that the real parser gives a non-empty list.
 */
package info.obneto.a2beasy.transport.tube.test;

import static org.junit.Assert.*;

import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.tube.LineStatus;
import info.obneto.lib.LibFuncs;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class TestTflTubeLineStatusXmlParserTest {

	@Test
	public void parseGivesItsFixedPiccadillyStatus() throws Exception {
		long before = LibFuncs.now();
		// The stream argument is null; the fixed values checked below show that the result does
		// not depend on any input.
		DataCache<LineStatus> result = new TestTflTubeLineStatusXmlParser().parse(null);
		assertTrue(result.getExpiry() >= before + 30000 && result.getExpiry() <= LibFuncs.now() + 30000);
		assertEquals(1, result.getValues().size());
		LineStatus ls = result.getValues().get(0);
		assertEquals("Piccadilly", ls.line.name);
		assertTrue(ls.status.isServiceDisrupted());
		assertEquals("Severe Delays", ls.status.description);
		assertEquals("Acton Town", ls.branchDisruptions.get(0).stationFrom.name);
		assertEquals("Heathrow Terminal 5", ls.branchDisruptions.get(0).stationTo.name);
	}
}
