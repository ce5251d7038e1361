package mvx.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A record packs fields in order and reads them back in the same order (table I/O rests on it). */
public class MvxRecordTest {

	@Test
	public void fieldsRoundTrip() {
		MvxString name = new MvxString(3, "ABC");
		MvxRecord r = new MvxRecord();
		r.reset();
		r.set(name);
		r.set(-123, 5);
		r.set(12.34, 7, 2);
		r.trim();
		r.reset();
		MvxString back = new MvxString(3);
		r.getString(back);
		assertEquals("ABC", back.toString());
		assertEquals(-123, r.getInt(5));
		assertEquals(12.34, r.getDouble(7, 2), 0.0);
		r.unGet();
		assertEquals(12.34, r.getDouble(7, 2), 0.0);
	}

	@Test
	public void newRecordHoldsEveryOccurrence() {
		MvxString field = new MvxStruct(2, 3).newString(0, 2);
		assertEquals(12, MvxRecord.getNewRecord(field).length());
	}
}
