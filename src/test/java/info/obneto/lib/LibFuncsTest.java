/*
 * Tests the LibFuncs helpers: rounding, truncating number strings, minute:second formatting,
 * ordinal suffixes, splitting quoted lines, and parsing booleans.
 */
package info.obneto.lib;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class LibFuncsTest {

	@Test
	public void roundAndNumberToString() {
		assertEquals(3.14, LibFuncs.round(3.14159, 2), 0);
		// Halves go toward positive infinity: 2.5 becomes 3 and -2.5 becomes -2.
		assertEquals(3.0, LibFuncs.round(2.5, 0), 0);
		assertEquals(-2.0, LibFuncs.round(-2.5, 0), 0);
		// A negative digit count rounds to tens or hundreds, so 1234.5678 becomes 1200.
		assertEquals(1200.0, LibFuncs.round(1234.5678, -2), 0);
		// Cut, not rounded.
		assertEquals("3.14", LibFuncs.numberToString(3.14159, 4));
		// The text is cut to the given number of characters: "0.999" becomes "0.99", and "2.5"
		// fits within 10.
		assertEquals("0.99", LibFuncs.numberToString(0.999, 4));
		assertEquals("2.5", LibFuncs.numberToString(2.5, 10));
	}

	@Test
	public void minutesSecondsRoundUpOnlyWhenAsked() {
		// 61500 ms is 61.5 s. The default rounds up to 1:02, and false cuts it to 1:01.
		assertEquals("1:02", LibFuncs.toMinutesSecondsString(61500));
		assertEquals("1:02", LibFuncs.toMinutesSecondsString(61500, true));
		assertEquals("1:01", LibFuncs.toMinutesSecondsString(61500, false));
		// 59.5 s carries into the minutes.
		assertEquals("1:00", LibFuncs.toMinutesSecondsString(59500, true));
		assertEquals("0:59", LibFuncs.toMinutesSecondsString(59500, false));
		assertEquals("2:00", LibFuncs.toMinutesSecondsString(120000, true));
		// Rounding up turns even 1 ms into a whole second.
		assertEquals("0:01", LibFuncs.toMinutesSecondsString(1, true));
		assertEquals("12:05", LibFuncs.toMinutesSecondsString(725000, false));
	}

	@Test
	public void ordinalSuffixes() {
		// 11 to 13 take "th", while 101 and 103 take "st" and "rd" like 1 and 3.
		int[] numbers = { 1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 100, 101, 103 };
		String[] suffixes = { "st", "nd", "rd", "th", "th", "th", "th", "st", "nd", "rd", "th", "st", "rd" };
		for (int i = 0; i < numbers.length; i++)
			assertEquals("" + numbers[i], suffixes[i], LibFuncs.getSuffixForSequentialPlacement(numbers[i]));
	}

	@Test
	public void lineToColumnsAndToBoolean() {
		// Brackets and quotes are stripped, and a comma inside quotes stays in its column.
		assertArrayEquals(new String[] { "0", "Haymarket, Charles II Street", "H", "51.5085" },
				LibFuncs.LineToColumns("[0,\"Haymarket, Charles II Street\",\"H\",51.5085]"));
		assertArrayEquals(new String[] { "a", "b,c", "" }, LibFuncs.LineToColumns("\"a\",\"b,c\",\"\""));

		assertTrue(LibFuncs.toBoolean("true"));
		assertTrue(LibFuncs.toBoolean("TRUE"));
		// Only "true", in any case, is true; null and empty input give false.
		for (String s : new String[] { "false", "yes", "1", "", null })
			assertFalse(s, LibFuncs.toBoolean(s));
	}
}
