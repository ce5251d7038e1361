// Stand-in for the generated panel classes of the Movex application (mvx.dsp.obj.*DSP), which
// are not part of this tree: the one panel of USS001 (user display), format USS001A0. Like the
// generated classes it carries the field metadata (names, types, offsets in both char modes) that
// the ME and BCI adapters and the script tools read, and packs/unpacks the format by it.
package mvx.dsp.obj;

import mvx.app.common.Interactive;
import mvx.dsp.common.GenericDSP;
import mvx.runtime.MvxPool;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class USS001DSP extends GenericDSP {

	/** User (input) */
	public MvxString WWUSID = new MvxString(10);
	/** Name of the user */
	public MvxString WWTX40 = new MvxString(40);
	/** Company */
	public int WWCONO;
	/** Division */
	public MvxString WWDIVI = new MvxString(3);
	/** Language */
	public MvxString WWLANC = new MvxString(2);

	static final String[] FORMATS = { "A0" };
	static final String[] FIELDS = { "PXFKEY", "WWUSID", "WWTX40", "WWCONO", "WWDIVI", "WWLANC" };
	// data type, length, decimals
	static final long[] FIELD_META = {
		meta(DATA_TYPE_CHAR, 1, 0),
		meta(DATA_TYPE_CHAR, 10, 0),
		meta(DATA_TYPE_CHAR, 40, 0),
		meta(DATA_TYPE_NUMERIC, 3, 0),
		meta(DATA_TYPE_CHAR, 3, 0),
		meta(DATA_TYPE_CHAR, 2, 0) };
	// field, offset UNICODE, offset EBCDIC, display type; the record starts with X0RCID (A8)
	static final long[][] REC_FORMATS = { {
		rec(0, 16, 8, CONTROL),
		rec(1, 18, 9, BOTH),
		rec(2, 38, 19, OUTPUT),
		rec(3, 118, 59, OUTPUT),
		rec(4, 121, 62, OUTPUT),
		rec(5, 127, 65, OUTPUT) } };
	// length of each format: EBCDIC, UNICODE
	static final int[][] FORMAT_LENGTHS = { { 67 }, { 131 } };

	static long meta(long type, int length, int decimals) {
		return type | ((long) length << 8) | decimals;
	}

	static long rec(int field, int offsetUnicode, int offsetEbcdic, int displayType) {
		return ((long) field << 48) | ((long) offsetUnicode << 32) | ((long) offsetEbcdic << 16) | displayType;
	}

	public USS001DSP() {
		this(null, null);
	}

	public USS001DSP(Interactive WW, MvxPool pool) {
		super(WW, FORMATS, null, null, pool, FIELDS, null, FIELD_META, REC_FORMATS, FORMAT_LENGTHS, null, null);
	}

	public String formatName() {
		return "USS001";
	}

	public MvxRecord load(int format) {
		byte[] b = pool.getBuff(getFormatLength(format));
		for (int i = 0; i < b.length; i++) {
			b[i] = charMode == 1 ? (byte) 0x40 : (i % 2 == 0 ? 0 : (byte) ' ');
		}
		MvxRecord rec = new MvxRecord(b);
		rec.setCharMode(charMode);
		rec.reset();
		rec.setAlfa(new MvxString(FORMAT_NAME_LEN, formatName() + getFormatName(format)));
		setPXFKEY(rec, WW.PXFKEY, format, 0);
		set(rec, WWUSID, format, 1);
		set(rec, WWTX40, format, 2);
		set(rec, WWCONO, format, 3);
		set(rec, WWDIVI, format, 4);
		set(rec, WWLANC, format, 5);
		return rec;
	}

	public void unload(int format, byte[] sf) {
		MvxRecord rec = new MvxRecord(sf);
		rec.setCharMode(charMode);
		WW.PXFKEY = getPXFKEY(rec, format, 0);
		getString(rec, WWUSID, format, 1);
		getString(rec, WWTX40, format, 2);
		WWCONO = getInt(rec, format, 3);
		getString(rec, WWDIVI, format, 4);
		getString(rec, WWLANC, format, 5);
		pool.releaseBuff(sf);
	}

	public void moveDSintoSFLpre(String sf) {
	}

	public void moveDSintoSFLpost(String sf) {
	}

	public void initMDB() {
	}

	public void clear() {
		super.clear();
		WWUSID.clear();
		WWTX40.clear();
		WWCONO = 0;
		WWDIVI.clear();
		WWLANC.clear();
	}
}
