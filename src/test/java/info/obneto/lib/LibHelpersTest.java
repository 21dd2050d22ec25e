/*
 * Tests lib helpers. BinaryFlag sets flags from entity ids, and fromLong rebuilds those flags from
 * a long and a list of candidate entities. AsyncTaskResult succeeds only with a value and no
 * exception. Entity staleness depends on its expiry. The XmlParser readers read booleans and read
 * empty numbers as zero.
 */
package info.obneto.lib;

import static org.junit.Assert.*;

import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class LibHelpersTest {

	@Test
	public void binaryFlagFromLongGivesBackTheFlagsOfToLong() {
		// The ids 1, 2 and 4 act as single bits of the flag value.
		ImmutableEntity first = new ImmutableEntity(1, "first", 1);
		ImmutableEntity second = new ImmutableEntity(2, "second", 1);
		ImmutableEntity third = new ImmutableEntity(4, "third", 1);
		ImmutableEntity[] all = { first, second, third };
		// Covers all 8 subsets of the three entities.
		for (int bits = 0; bits < 8; bits++) {
			BinaryFlag f = BinaryFlag.init();
			for (int i = 0; i < 3; i++)
				if ((bits & (1 << i)) != 0) f.set(all[i]).set(all[i]);
			assertEquals(bits, f.toLong());
			// Given out of order, as a caller may.
			BinaryFlag back = BinaryFlag.fromLong(f.toLong(), new ImmutableEntity[] { third, first, second });
			List<ImmutableEntity> set = new ArrayList<>();
			for (ImmutableEntity e : back.getAllSetFlags()) set.add(e);
			for (ImmutableEntity e : all)
				assertEquals(bits + " " + e, f.isSet(e), set.contains(e));
			// The bit count shows that no extra entity is returned.
			assertEquals(Integer.bitCount(bits), set.size());
		}
		// An equal entity made apart, as a caller may, finds and unsets the flag.
		BinaryFlag f = BinaryFlag.init().set(first);
		assertTrue(f.isSet(new ImmutableEntity(1, "first", 1)));
		// An entity with the same id but a different name is not equal, so it is not found.
		assertFalse(f.isSet(new ImmutableEntity(1, "other", 1)));
		assertEquals(0, f.unset(new ImmutableEntity(1, "first", 1)).toLong());
	}

	@Test
	public void asyncTaskResultSucceedsOnlyWithAValue() {
		assertTrue(new AsyncTaskResult<String>("value").isSucessful());
		// A null value is a failure, and any exception is a failure even when a value is present.
		assertFalse(new AsyncTaskResult<String>((String) null).isSucessful());
		assertFalse(new AsyncTaskResult<String>(new Exception()).isSucessful());
		assertFalse(new AsyncTaskResult<String>("failed", new Exception()).isSucessful());
	}

	@Test
	public void entityStaleness() {
		Entity entity = new Entity() {
		};
		// A new entity with no expiry set is stale.
		assertTrue(entity.isStale());
		entity.setExpiry(LibFuncs.now() - 1000);
		assertTrue(entity.isStale());
		entity.setExpiry(LibFuncs.now() + 60000);
		assertFalse(entity.isStale());
		// An expiry of Never is never stale.
		entity.setExpiry(LibConsts.Never);
		assertFalse(entity.isStale());
	}

	/**
	 * A minimal subclass that exposes the inherited read helpers; parse is unused.
	 */
	private static class Reader extends XmlParser {
		@Override
		public Object parse(InputStream inStream) {
			return null;
		}
	}

	@Test
	public void xmlReadersTakeOnlyTrueAndReadEmptyNumbersAsZero() throws Exception {
		Reader r = new Reader();
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader("<r><b>True</b><b>1</b><b>yes</b><b/><n></n><n>42</n><d/></r>"));
		// The first nextTag enters <r>, and each later call moves to the next child start tag.
		p.nextTag();
		// Only "True" counts as true; "1", "yes" and an empty element give false.
		for (boolean expected : new boolean[] { true, false, false, false }) {
			p.nextTag();
			assertEquals(expected, r.readBoolean(p, "b"));
		}
		p.nextTag();
		// An empty <n></n> reads as 0, and so does the empty <d/> below.
		assertEquals(0, r.readInt(p, "n"));
		p.nextTag();
		assertEquals(42, r.readInt(p, "n"));
		p.nextTag();
		assertEquals(0, r.readDouble(p, "d"), 0);
	}
}
