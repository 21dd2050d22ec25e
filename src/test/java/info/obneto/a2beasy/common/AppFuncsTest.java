/*
 * Checks that AppFuncs.LineToColumns splits one reply line into column strings, keeping commas
 * that sit inside quotes and dropping the outer brackets and the quotes.
 */
package info.obneto.a2beasy.common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class AppFuncsTest {

	@Test
	public void lineToColumnsSplitsOutsideQuotesAndDropsBracketsAndQuotes() {
		assertArrayEquals(new String[] { "1", "Haymarket, Charles II Street", "490010105S", "", "1400000000000" },
				AppFuncs.LineToColumns("[1,\"Haymarket, Charles II Street\",\"490010105S\",\"\",1400000000000]"));
		assertArrayEquals(new String[] { "4", "1.0" }, AppFuncs.LineToColumns("4,\"1.0\""));
		// Empty input gives one empty column, not an empty array.
		assertArrayEquals(new String[] { "" }, AppFuncs.LineToColumns(""));
	}
}
