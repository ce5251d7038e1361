package mvx.util;

import java.io.Serializable;
import java.util.Arrays;

import mvx.app.common.MvxLang;
import mvx.runtime.IClearable;

/**
 * The MvxString class represents fixed-length character strings with RPG
 * semantics. <br>
 * An MvxString works on a char buffer given by {@link #value},
 * {@link #offset} and {@link #length}. The buffer may be shared with a parent
 * structure, so substrings and concatenations can be handled without creating
 * new Java Strings.
 * <p>
 * 
 * Comparisons treat trailing blanks as insignificant.
 * <p>
 * 
 */

public final class MvxString implements Serializable, IClearable {
	/**
	 * This array may be the shared BLANKS array, the array of a parent structure, or an array
	 * passed in by the caller. Reading it directly is fine; writing must go through value() or
	 * setCharAt.
	 */
	public char value[];

	public int offset = 0;

	public int length = 0;

	private MvxStruct parentStruct = null;

	/** To store append pos when also using move calls */
	int appendpos = 0;

	/**
	 * Indicates if the string is resizable, means when appending the size will
	 * be extended in order not to truncate data.
	 */
	boolean resizable = false;

	/** The min size value for resizable strings */
	private static int dynamicStringMinVal = 500;

	static final int ALPHA = 0;

	static final int INT = 1;

	static final int LONG = 2;

	static final int DOUBLE = 3;

	int type;

	int nrOfDecimals;

	/**
	 * Strings up to BLANKLEN chars start out pointing at the shared BLANKS array. Every write must
	 * go through this method, which gives the string its own blank-filled array on first use.
	 * Writing straight into the field would change the blanks seen by every other such string.
	 */
	public final char[] value() {
		if (value == BLANKS) {
			value = new char[length];
			copyBlanksToValue(0, length);
		}
		return value;
	}

	/**
	 * Strings no longer than this share the BLANKS array until their first write.
	 */
	static final int BLANKLEN = 65536; // strings up to this length share this
										// array until written

	public static final char BLANKS[] = new char[BLANKLEN];

	static final int NULLLEN = 256; // zeros used when clearing numeric fields

	/**
	 * clear() on a numeric field copies its zeros from this array, so numeric fields can be at
	 * most NULLLEN chars long.
	 */
	public static final char NULLS[] = new char[NULLLEN];

	static {
		for (int i = 0; i < BLANKLEN; i++) {
			BLANKS[i] = ' ';
		}
		for (int i = 0; i < NULLLEN; i++) {
			NULLS[i] = '0';
		}
	}

	private static final char rpgStringMax = MvxLang.getCharMax();

	private static final char rpgStringOldMax = MvxLang.getOldCharMax();

	private static final char rpgStringMin = MvxLang.getCharMin();

	static final double LOG10 = Math.log(10.0);

	/**
	 * Allocates a new blank MvxString with the specified length.
	 * 
	 * @param size
	 *            length of the allocated MvxString
	 */
	public MvxString(int size) {
		this(size, false);
	}

	/**
	 * Allocates a new blank MvxString with the specified length defined if it
	 * is resizable.
	 * 
	 * @param size
	 *            length of the allocated MvxString
	 * @param resizable
	 *            if MvxString is resizable
	 * @see #resizable
	 */
	public MvxString(int size, boolean resizable) {
		this.resizable = resizable;
		length = size;
		if (length > BLANKLEN) {
			value = new char[length];
			copyBlanksToValue(0, length);
		} else
			// shared blanks avoid an array copy until the string is written
			value = BLANKS;
	}

	/**
	 * Allocates a new {@code MvxString} with the specified length initialized to
	 * the value of the {@code String} argument.
	 * 
	 * @param size
	 *            length of the allocated MvxString
	 * @param s
	 *            initialization value
	 */
	public MvxString(int size, String s) {
		this(size, s, false);
	}

	/**
	 * Allocates a new {@code MvxString} with the specified length initialized to
	 * the value of the {@code String} argument, and if it is resizable.
	 * 
	 * @param size
	 *            length of the allocated MvxString
	 * @param s
	 *            initialization value
	 * @param resizable
	 *            if MvxString is resizable
	 * @see #resizable
	 */
	public MvxString(int size, String s, boolean resizable) {
		this.resizable = resizable;
		value = new char[size];
		length = size;
		moveLeft(s);
		// A longer s is cut at size. A shorter one is followed by blanks.
		if (s.length() < length)
			pad(s.length(), length);
	}

	/**
	 * Allocates a new {@code MvxString} initialized to the {@code char} argument
	 * segment, with offset and length defined.
	 * 
	 * @param val
	 *            initialization array
	 * @param valoffset
	 *            offset in initialization array
	 * @param slength
	 *            length of MvxStrings
	 */
	public MvxString(char val[], int valoffset, int slength) {
		// The caller's array is used as is. Writes go straight into it, and changes to it by
		// others are seen here.
		value = val;
		offset = valoffset;
		length = slength;
	}

	/**
	 * Creates a field within the buffer of a parent structure. Numeric fields
	 * are cleared to zeros.
	 */
	MvxString(char val[], int valoffset, int slength, int nrOfDecs, int typ,
			MvxStruct parent) {
		parentStruct = parent;
		value = val;
		offset = valoffset;
		length = slength;
		nrOfDecimals = nrOfDecs;
		type = typ;
		// Numeric DOUBLE and INT fields are overwritten with '0'. ALPHA and LONG fields keep
		// whatever the parent buffer holds.
		if (type == DOUBLE || type == INT)
			clear();
	}

	/**
	 * Allocates a new {@code MvxString} initialized to the {@code char} argument
	 * segment, with start and length defined.
	 * 
	 * @param val
	 *            initialization array
	 * @param size
	 *            length of MvxStrings (can differ from {@code length} in val)
	 * @param initString
	 *            a string to use for init
	 * @param start
	 *            start pos in initialization array
	 */
	public MvxString(char[] val, int size, String initString, int start) {
		offset = start;
		value = val;
		length = size;
		// Positions start to start + size are blanked before the init text is copied. start serves
		// as both offset and array index.
		copyBlanksToValue(start, length);
		moveLeft(initString);
	}

	/** Parent structure helper */
	MvxStruct getParent() {
		return parentStruct;
	}

	public final boolean isMax() {
		// Both the current and the old maximum char count as max. setMax writes the current one.
		return isOldMax() || isNewMax();
	}

	private boolean isNewMax() {
		for (int i = 0; i < length; i++) {
			if (charAt(i) != rpgStringMax)
				return false;
		}
		return true;
	}
	
	private boolean isOldMax() {
		for (int i = 0; i < length; i++) {
			if (charAt(i) != rpgStringOldMax)
				return false;
		}
		return true;
	}

	public final boolean isMin() {
		for (int i = 0; i < length; i++) {
			if (charAt(i) != rpgStringMin)
				return false;
		}
		return true;
	}

	public final void setMax() {
		fill(rpgStringMax);
	}

	public final void setMin() {
		fill(rpgStringMin);
	}

	/**
	 * Trailing blanks are ignored. Short strings hash all other chars; longer
	 * strings only hash a sample of the chars to speed up the calculation.
	 */
	public final int hashCode() {
		int h = 0;
		int off = offset;

		final char val[] = value;
		int len = length;
		while (len > 0 && val[off + len - 1] == ' ')
			len--;

		// The hash must ignore trailing blanks just as EQ does, so "AB" and "AB  " hash alike.
		// From 16 chars on, only every (len/8)th char is sampled. For len 40 the step is 5, giving
		// 8 samples at offsets 0, 5, ..., 35.
		if (len < 16) {
			for (int i = len; i > 0; i--) {
				h = (h * 37) + val[off++];
			}
		} else {
			// only sample some chars
			int skip = len / 8;
			for (int i = len; i > 0; i -= skip, off += skip) {
				h = (h * 39) + val[off];
			}
		}
		return h;
	}

	public final boolean equals(Object s) {
		if (s instanceof MvxString)
			return EQ((MvxString) s);
		if (s instanceof String)
			return EQ((String) s);
		return false;
	}

	/* the chars beyond the shorter string must be blanks */
	public final boolean EQ(String s) {
		// Chars beyond the shorter string must be blanks, so "AB" equals "AB  ". The String
		// overload of equals uses the same rule.
		boolean IAmLongest = false;
		int longest;
		int shortest;
		if (length <= s.length()) {
			longest = s.length();
			shortest = length;
		} else {
			longest = length;
			IAmLongest = true;
			shortest = s.length();
		}
		int i;
		for (i = 0; i < shortest; i++) {
			if (charAt(i) != s.charAt(i))
				return false;
		}
		if (IAmLongest)
			for (; i < longest; i++) {
				if (charAt(i) != ' ' )
					return false;
			}
		else
			for (; i < longest; i++) {
				if ((s.charAt(i) != ' '))
					return false;
			}
		return true;
	}

	public final boolean EQ(char c) {
		if (charAt(0) != c)
			return false;

		for (int i = 1; i < length; i++) {
			if (charAt(i) != ' ')
				return false;
		}

		return true;
	}

	/* the chars beyond the shorter string must be blanks */
	public final boolean EQ(MvxString s) {
		boolean IAmLongest = false;
		int longest;
		int shortest;
		if (length <= s.length) {
			longest = s.length;
			shortest = length;
		} else {
			longest = length;
			IAmLongest = true;
			shortest = s.length;
		}
		int i;
		for (i = 0; i < shortest; i++) {
			if (charAt(i) != s.charAt(i))
				return false;
		}
		if (IAmLongest)
			for (; i < longest; i++) {
				if (charAt(i) != ' ')
					return false;
			}
		else
			for (; i < longest; i++) {
				if (s.charAt(i) != ' ')
					return false;
			}
		return true;
	}

	public final boolean NE(String s) {
		return !EQ(s);
	}

	public final boolean NE(MvxString rs) {
		return !EQ(rs);
	}

	public final boolean GE(String s) {
		return Lc(s, true);
	}

	public final boolean GE(MvxString rs) {
		return Lc(rs, true);
	}

	public final boolean GT(String s) {
		return Lc(s, false);
	}

	public final boolean GT(MvxString rs) {
		return Lc(rs, false);
	}

	public final boolean LT(String s) {
		return !GE(s);
	}

	public final boolean LT(MvxString rs) {
		return !GE(rs);
	}

	public final boolean LE(String s) {
		return !GT(s);
	}

	public final boolean LE(MvxString rs) {
		return !GT(rs);
	}

	private final boolean Lc(String s, boolean retval) {
		// Returns true when this string is greater than s. If they are equal once the shorter one
		// is padded with blanks, retval decides: GE passes true and GT passes false.
		boolean IAmLongest = false;
		int longest;
		int shortest;
		if (length <= s.length()) {
			longest = s.length();
			shortest = length;
		} else {
			longest = length;
			IAmLongest = true;
			shortest = s.length();
		}
		int i;
		for (i = 0; i < shortest; i++) {
			if (charAt(i) < s.charAt(i))
				return false;
			if (charAt(i) > s.charAt(i))
				return true;
		}
		// Past the shorter length, any non-blank char counts as greater than the implied blank,
		// whatever its code.
		if (IAmLongest) {
			for (; i < longest; i++) {
				if (charAt(i) != ' ')
					return true;
			}
		} else
			for (; i < longest; i++) {
				if (s.charAt(i) != ' ')
					return false;
			}

		return retval;
	}

	private final boolean Lc(MvxString s, boolean retval) {
		boolean IAmLongest = false;
		int longest;
		int shortest;
		if (length <= s.length) {
			longest = s.length;
			shortest = length;
		} else {
			longest = length;
			IAmLongest = true;
			shortest = s.length;
		}
		int i;
		for (i = 0; i < shortest; i++) {
			if (charAt(i) < s.charAt(i))
				return false;
			if (charAt(i) > s.charAt(i))
				return true;
		}
		if (IAmLongest) {
			for (; i < longest; i++) {
				if (charAt(i) != ' ')
					return true;
			}
		} else {
			for (; i < longest; i++) {
				if (s.charAt(i) != ' ')
					return false;
			}
		}

		return retval;
	}

	/** Same as move() */
	public final MvxString moveRight(MvxString src) {
		move(src);
		return this;
	}

	/** Same as moveRight() */
	public final MvxString move(String src) {
		moveRight(src);
		return this;
	}

	/** j-type methods */
	public final MvxString move(int src) {
		moveJavatypes(src, length, false);
		return this;
	}

	public final MvxString move(char src) {
		setCharAt(0, src);
		return this;
	}

	public final MvxString move(long src) {
		moveJavatypes(src, length, false);
		return this;
	}

	/**
	 * Only DOUBLE fields use their own decimal count. Any other type moves the value with 0
	 * decimals.
	 */
	public final MvxString move(double src) {
		if (type == DOUBLE)
			move(src, nrOfDecimals);
		else
			move(src, 0);
		return this;
	}

	public final MvxString move(double src, int nrOfDecimals) {
		moveJavatypes(src, length, nrOfDecimals, false);
		return this;
	}

	public final MvxString moveLeft(MvxString s2) {
		final int n = length < s2.length ? length : s2.length;
		System.arraycopy(s2.value, s2.offset, value(), offset, n);
		return this;
	}

	public final MvxString moveLeft(String src) {
		final int len = length < src.length() ? length : src.length();
		src.getChars(0, len, value(), offset);
		return this;
	}

	public final MvxString moveLeft(char src) {
		setCharAt(0, src);
		return this;
	}

	/** j-type methods, if destination is shorter the rightmost digits are dropped */
	public final MvxString moveLeft(int src, int nrOfDigits) {
		moveJavatypes(src, nrOfDigits, false);
		return this;
	}

	public final MvxString moveLeft(long src, int nrOfDigits) {
		moveJavatypes(src, nrOfDigits, false);
		return this;
	}

	public final MvxString moveLeft(double src, int nrOfDigits, int nrOfDecimals) {
		moveJavatypes(src, nrOfDigits, nrOfDecimals, false);
		return this;
	}

	public final MvxString moveLeftPad(MvxString s2) {
		final int n = length < s2.length ? length : s2.length;
		System.arraycopy(s2.value, s2.offset, value(), offset, n);
		pad(n, length);
		return this;
	}

	public final MvxString moveLeftPad(String src) {
		final int n = length < src.length() ? length : src.length();
		src.getChars(0, n, value(), offset);
		pad(n, length);
		return this;
	}

	public final MvxString moveLeftPad(char src) {
		setCharAt(0, src);
		pad(1, length);
		return this;
	}

	/** j-type methods */
	public final MvxString moveLeftPad(int src, int nrOfDigits) {
		moveJavatypes(src, nrOfDigits, false);
		// Positions after the written digits are blanked.
		pad(nrOfDigits < length ? nrOfDigits : length, length);
		return this;
	}

	public final MvxString moveLeftPad(long src, int nrOfDigits) {
		moveJavatypes(src, nrOfDigits, false);
		pad(nrOfDigits < length ? nrOfDigits : length, length);
		return this;
	}

	public final MvxString moveLeftPad(double src, int nrOfDigits,
			int nrOfDecimals) {
		moveJavatypes(src, nrOfDigits, nrOfDecimals, false);
		pad(nrOfDigits < length ? nrOfDigits : length, length);
		return this;
	}

	/** Right aligned move, cut at beginning if new is shorter */
	public final MvxString move(MvxString src) {
		int len = src.length;
		if (len > length)
			len = length;
		System.arraycopy(src.value, src.offset + src.length - len, value(),
				offset + length - len, len);
		return this;
	}

	public final MvxString moveRightPad(MvxString src) {
		int len = src.length;
		if (len > length)
			len = length;
		int start;
		System.arraycopy(src.value, src.offset + src.length - len, value(),
				offset + (start = length - len), len);
		// The source is right-aligned and the positions to its left are blanked.
		pad(0, start);
		return this;
	}

	public final MvxString moveRight(String src) {
		int len = src.length();
		if (len > length)
			len = length;
		src.getChars(src.length() - len, src.length(), value(), offset + length
				- len);
		return this;
	}

	public final MvxString moveRightPad(String src) {
		int len = src.length();
		if (len > length)
			len = length;
		int start;
		src.getChars(src.length() - len, src.length(), value(), offset
				+ (start = length - len));
		pad(0, start);

		return this;
	}

	public final MvxString moveRight(char src) {
		setCharAt(length - 1, src);
		return this;
	}

	/** j-type methods */
	public final MvxString moveRight(int src, int nrOfDigits) {
		moveJavatypes(src, nrOfDigits, true);
		return this;
	}

	public final MvxString moveRight(long src, int nrOfDigits) {
		moveJavatypes(src, nrOfDigits, true);
		return this;
	}

	public final MvxString moveRight(double src, int nrOfDigits,
			int nrOfDecimals) {
		moveJavatypes(src, nrOfDigits, nrOfDecimals, true);
		return this;
	}

	public final MvxString moveRightPad(char src) {
		setCharAt(length - 1, src);
		pad(0, length - 1);
		return this;
	}

	/** j-type methods */
	public final MvxString moveRightPad(int src, int nrOfDigits) {
		moveJavatypes(src, nrOfDigits, true);
		pad(0, nrOfDigits < length ? length - nrOfDigits : 0);
		return this;
	}

	public final MvxString moveRightPad(long src, int nrOfDigits) {
		moveJavatypes(src, nrOfDigits, true);
		pad(0, nrOfDigits < length ? length - nrOfDigits : 0);
		return this;
	}

	public final MvxString moveRightPad(double src, int nrOfDigits,
			int nrOfDecimals) {
		moveJavatypes(src, nrOfDigits, nrOfDecimals, true);
		pad(0, nrOfDigits < length ? length - nrOfDigits : 0);
		return this;
	}

	/* Private help methods */
	private final void pad(int start, int end) {
		// start and end are relative to the string. offset is added here.
		copyBlanksToValue(offset + start, end - start);
	}

	/**
	 * Moves a long as zoned digits. IMPORTANT: We always truncate!
	 */
	private final void moveJavatypes(long src, int nrOfDigits, boolean fromRight) {
		boolean neg = false;
		if (src < 0) {
			src = -src;
			neg = true;
		}
		/* We always truncate */
		int len = nrOfDigits < length ? nrOfDigits : length;
		int adder = 0;
		// In a right move, a narrower number is placed at the right end. A wider one keeps only
		// its low digits: 12345 into length 3 gives "345".
		if (fromRight && nrOfDigits < length)
			adder = length - nrOfDigits;
		if (!fromRight && nrOfDigits > length) {
			// In a left move, a wider source loses its rightmost digits. For example, 12345 with
			// nrOfDigits 5 into length 3 gives "123".
			src = src / MvxLang.pow10Long(nrOfDigits - length);
		}
		for (int i = len - 1; i >= 0; --i) {
			setCharAt(i + adder, (char) (48 + src % 10));
			src /= 10;
		}
		// The sign is kept in the last digit by subtracting 10 from it, so '0'..'9' become
		// '&'..'/'. For example, -123 in three digits is stored as "12)". The getters detect and
		// reverse this.
		if (neg)
			setCharAt(len - 1 + adder, (char) (charAt(len - 1 + adder) - 10));
	}

	/**
	 * Moves a double as zoned digits with the given number of decimals.
	 */
	private final void moveJavatypes(double src, int nrOfDigits,
			int nrOfDec, boolean fromRight) {
		boolean neg = false;
		if (src < 0) {
			src = -src;
			neg = true;
		}
		/* We always truncate */
		int len = nrOfDigits < length ? nrOfDigits : length;
		int adder = 0;
		if (fromRight) {
			if (nrOfDigits < length)
				adder = length - nrOfDigits;
		} else if (nrOfDigits > length) {
			// The rightmost digits are dropped by lowering the decimal count. For example, 123.45
			// with 5 digits and 2 decimals into length 3 writes "123".
			nrOfDec -= (nrOfDigits - length);
			nrOfDigits = length;
		}
		set(src, len, nrOfDec, value(), offset + adder);
		if (neg)
			setCharAt(len - 1 + adder, (char) (charAt(len - 1 + adder) - 10));
	}

	/* Version of flat array moving */
	public final MvxString moveFromArray(MvxString[] src) {
		return moveFromSubarrayToSubstring(0, src, 0);
	}
	
	public final MvxString moveFromSubarray(MvxString[] src, int startIndex) {
		return moveFromSubarrayToSubstring(0, src, startIndex);
	}

	public final MvxString moveFromSubarrayToSubstring(int targetStart, MvxString[] src, int startIndex) {
		// The array is read as one flat run of chars. The element length comes from src[0], so all
		// elements must share it. For example, with eLen 3 and startIndex 1, reading starts at
		// char 0 of element 1.
		int eLen = src[0].length;
		int j = startIndex * eLen;
		int srcMaxIndex = src.length * eLen;
		for (int i = targetStart; i < length && j < srcMaxIndex; i++, j++) {
			setCharAt(i, src[j / eLen].charAt(j % eLen));
		}
		return this;
	}
	
	public final MvxString moveFromArrayToSubstring(int targetStart, MvxString[] src) {
		return moveFromSubarrayToSubstring(targetStart, src, 0);
	}
	
	public final MvxString moveFromArray(int[] src, int nrOfDigits) {
		moveFromSubarray(src, 0, nrOfDigits);
		return this;
	}

	public final MvxString moveFromSubarray(int[] src, int startIndex, int nrOfDigits) {
		int tmpOffset = offset;
		int tmpLength = length;
		// Move through MvxString and move values
		for (int i = startIndex; i < src.length && (i-startIndex) * nrOfDigits < tmpLength; i++) {
			// The offset and length are narrowed to each slot in turn so that moveLeft writes
			// nrOfDigits digits there. They are restored after the loop. For example, with 3
			// digits and length 8, {1,2,3} gives "00100200": the last slot has only 2 chars, so
			// its rightmost digit is dropped.
			offset = tmpOffset + ((i-startIndex) * nrOfDigits);
			length = tmpLength - ((i-startIndex) * nrOfDigits);
			moveLeft(src[i], nrOfDigits);
		}
		offset = tmpOffset;
		length = tmpLength;
		return this;
	}

	public final MvxString moveFromArray(double[] src, int nrOfDigits, int nrOfDecimals) {
		moveFromSubarray(src, 0, nrOfDigits, nrOfDecimals);
		return this;
	}

	public final MvxString moveFromSubarray(double[] src, int startIndex, int nrOfDigits, int nrOfDecimals) {
		int tmpOffset = offset;
		int tmpLength = length;
		// Move through MvxString and move values
		for (int i = startIndex; i < src.length && (i-startIndex) * nrOfDigits < tmpLength; i++) {
			offset = tmpOffset + ((i-startIndex) * nrOfDigits);
			length = tmpLength - ((i-startIndex) * nrOfDigits);
			moveLeft(src[i], nrOfDigits, nrOfDecimals);
		}
		offset = tmpOffset;
		length = tmpLength;
		return this;
	}
	
	public final MvxString moveFromArray(long[] src, int nrOfDigits) {
		moveFromSubarray(src, 0, nrOfDigits);
		return this;
	}

	public final MvxString moveFromSubarray(long[] src, int startIndex, int nrOfDigits) {
		int tmpOffset = offset;
		int tmpLength = length;
		// Move through MvxString and move values
		for (int i = startIndex; i < src.length && (i-startIndex) * nrOfDigits < tmpLength; i++) {
			offset = tmpOffset + ((i-startIndex) * nrOfDigits);
			length = tmpLength - ((i-startIndex) * nrOfDigits);
			moveLeft(src[i], nrOfDigits);
		}
		offset = tmpOffset;
		length = tmpLength;
		return this;
	}

	/**
	 * Fills the string with the given char
	 * 
	 * @param c
	 *            Fill char
	 */
	public final void fill(char c) {
		if (c == ' ') {
			clear();
			return;
		}
		for (int i = 0; i < length; i++)
			setCharAt(i, c);
	}

	public final void fill(char c, int dstoffset) {
		if (c == ' ') {
			pad(dstoffset, length);
			return;
		}
		for (int i = dstoffset; i < length; i++)
			setCharAt(i, c);
	}

	/*
	 * Concatenation: with blanks >= 0 the trailing blanks of src1 are dropped
	 * and the given number of blanks is put between src1 and src2; with a
	 * negative blanks value src1 is used with its trailing blanks.
	 */

	public final void cat(MvxString src1, MvxString src2, int blanks) {
		if (src1 == this) {
			cat(src2, blanks);
			return;
		}
		if (src2 == this) {
			// When this string is also the tail, its chars are first moved right by a + blanks,
			// working from the end so that no source char is overwritten before it is read. Chars
			// pushed past length are lost. For example, with "CD    ", src1 "AB " and blanks 1,
			// the result is "AB CD ".
			int a = src1.rTrimLength(); // len src1 without blanks
			if (blanks < 0) {
				a = src1.length;
				blanks = 0;
			}
			int i;
			for (i = length - 1; i >= a + blanks; i--) {
				setCharAt(i, charAt(i - a - blanks));
			}
			for (i = 0; i < a && i < length; i++)
				setCharAt(i, src1.charAt(i));
			for (; i < a + blanks && i < length; i++)
				setCharAt(i, ' ');
			return;
		}
		int i = 0;
		int j = 0;
		// Disregard blanks in src1
		if (blanks >= 0) {
			for (; i < src1.rTrimLength() && i < length; i++)
				setCharAt(i, src1.charAt(i));
			for (; j < blanks && i < length; j++, i++)
				setCharAt(i, ' ');
		} else {
			// use blanks in src1
			for (; i < src1.length && i < length; i++)
				setCharAt(i, src1.charAt(i));
		}

		for (j = 0; j < src2.length && i < length; j++, i++)
			setCharAt(i, src2.charAt(j));
	}

	public final void cat(String src1, String src2, int blanks) {
		int i = 0;
		int j = 0;

		// Disregard blanks in src1
		if (blanks >= 0) {
			int len;
			for (len = src1.length() - 1; len >= 0 && src1.charAt(len) == ' '; len--)
				;
			for (; i <= len && i < length; i++)
				setCharAt(i, src1.charAt(i));

			for (; j < blanks && i < length; j++, i++)
				setCharAt(i, ' ');
		} else {
			// use blanks in src1
			for (; i < src1.length() && i < length; i++)
				setCharAt(i, src1.charAt(i));
		}

		for (j = 0; j < src2.length() && i < length; j++, i++)
			setCharAt(i, src2.charAt(j));
	}

	public final void cat(MvxString src1, String src2, int blanks) {
		// appending to this when src1 is the target itself
		if (src1 == this) {
			cat(src2, blanks);
		} else {
			int i = 0;
			int j = 0;

			// Disregard blanks in src1
			if (blanks >= 0) {
				for (; i < src1.rTrimLength() && i < length; i++)
					setCharAt(i, src1.charAt(i));

				for (; j < blanks && i < length; j++, i++)
					setCharAt(i, ' ');
			} else {
				// use blanks in src1
				for (; i < src1.length && i < length; i++)
					setCharAt(i, src1.charAt(i));
			}

			for (j = 0; j < src2.length() && i < length; j++, i++)
				setCharAt(i, src2.charAt(j));
		}
	}

	public final void cat(String src1, MvxString src2, int blanks) {
		if (src2 == this) {
			int a; // len src1 without blanks
			a = src1.length() - 1;
			while (a >= 0 && src1.charAt(a) == ' ')
				a--;
			a++;
			if (blanks < 0) {
				a = src1.length();
				blanks = 0;
			}
			int i;
			for (i = length - 1; i >= a + blanks; i--) {
				setCharAt(i, charAt(i - a - blanks));
			}
			for (i = 0; i < a && i < length; i++)
				setCharAt(i, src1.charAt(i));
			for (; i < a + blanks && i < length; i++)
				setCharAt(i, ' ');
		} else {
			int i = 0;
			int j = 0;

			// Disregard blanks in src1
			if (blanks >= 0) {
				int len;
				for (len = src1.length() - 1; len >= 0
						&& src1.charAt(len) == ' '; len--)
					;
				for (; i <= len && i < length; i++)
					setCharAt(i, src1.charAt(i));
				for (; j < blanks && i < length; j++, i++)
					setCharAt(i, ' ');
			} else {
				// use blanks in src1
				for (; i < src1.length() && i < length; i++)
					setCharAt(i, src1.charAt(i));
			}

			for (j = 0; j < src2.length && i < length; j++, i++)
				setCharAt(i, src2.charAt(j));
		}
	}
	
	public final void catPad(MvxString src1, MvxString src2, int blanks) {
		if (src1 == this || src2 == this) {
			cat(src1, src2, blanks);
		} else {
			int i = 0;
			int j = 0;
			// Disregard blanks in src1
			if (blanks >= 0) {
				for (; i < src1.rTrimLength() && i < length; i++)
					setCharAt(i, src1.charAt(i));
				for (; j < blanks && i < length; j++, i++)
					setCharAt(i, ' ');
			} else {
				// use blanks in src1
				for (; i < src1.length && i < length; i++)
					setCharAt(i, src1.charAt(i));
			}
			for (j = 0; j < src2.length && i < length; j++, i++)
				setCharAt(i, src2.charAt(j));
			// Pad
			copyBlanksToValue(offset + i, length - i);
		}
	}

	public final void catPad(String src1, String src2, int blanks) {
		int i = 0;
		int j = 0;
		if (blanks >= 0) {
			int len;
			for (len = src1.length() - 1; len >= 0 && src1.charAt(len) == ' '; len--)
				;
			for (; i <= len && i < length; i++)
				setCharAt(i, src1.charAt(i));
			for (; j < blanks && i < length; j++, i++)
				setCharAt(i, ' ');
		} else {
			// use blanks in src1
			for (; i < src1.length() && i < length; i++)
				setCharAt(i, src1.charAt(i));
		}
		for (j = 0; j < src2.length() && i < length; j++, i++)
			setCharAt(i, src2.charAt(j));
		// Pad
		copyBlanksToValue(offset + i, length - i);
	}

	public final void catPad(MvxString src1, String src2, int blanks) {
		if (src1 == this) {
			cat(src1, src2, blanks);
		} else {
			int i = 0;
			int j = 0;
			// Disregard blanks in src1
			if (blanks >= 0) {
				for (; i < src1.rTrimLength() && i < length; i++)
					setCharAt(i, src1.charAt(i));
				for (; j < blanks && i < length; j++, i++)
					setCharAt(i, ' ');
			} else {
				// use blanks in src1
				for (; i < src1.length && i < length; i++)
					setCharAt(i, src1.charAt(i));
			}
			for (j = 0; j < src2.length() && i < length; j++, i++)
				setCharAt(i, src2.charAt(j));
			// Pad
			copyBlanksToValue(offset + i, length - i);
		}
	}

	private void copyBlanksToValue(int from, int len) {
		// from is an absolute array index. Runs longer than the shared BLANKS array are filled
		// instead, because copying from BLANKS would read past its end.
		if (len > BLANKLEN)
			// longer than the shared blank array
			Arrays.fill(value(), from, from + len, ' ');
		else
			System.arraycopy(BLANKS, 0, value(), from, len);
	}

	public final void catPad(String src1, MvxString src2, int blanks) {
		if (src2 == this) {
			cat(src1, src2, blanks);
		} else {
			int i = 0;
			int j = 0;
			if (blanks >= 0) {
				int len;
				for (len = src1.length() - 1; len >= 0
						&& src1.charAt(len) == ' '; len--)
					;
				for (; i <= len && i < length; i++)
					setCharAt(i, src1.charAt(i));

				for (; j < blanks && i < length; j++, i++)
					setCharAt(i, ' ');
			} else {
				// use blanks in src1
				for (; i < src1.length() && i < length; i++)
					setCharAt(i, src1.charAt(i));
			}
			for (j = 0; j < src2.length && i < length; j++, i++)
				setCharAt(i, src2.charAt(j));
			// Pad
			copyBlanksToValue(offset + i, length - i);
		}
	}

	/** Appends after the trimmed content of this string. */
	public final void cat(MvxString src, int blanks) {
		// the trimmed length is taken first, so s.cat(s, n) does not overwrite
		// its own source chars
		int i = rTrimLength();
		if (src == this && blanks >= 0) {
			int j = 0;
			// Appending to itself copies the trimmed chars forward from i + blanks. Source reads
			// stay below i, so they are never overwritten. The gap of blanks already holds blanks
			// because it lies past rTrimLength. For example, "AB    " with blanks 1 becomes "AB AB
			// ".
			for (j = i + blanks; j < length && j < i + i + blanks; j++)
				setCharAt(j, charAt(j - i - blanks));
		} else {
			int j = 0;
			// Disregard blanks in src1
			if (blanks >= 0) {
				for (; j < blanks && i < length; j++, i++)
					setCharAt(i, ' ');
				for (j = 0; j < src.length && i < length; j++, i++)
					setCharAt(i, src.charAt(j));
			}
		}
	}

	public final void cat(String src, int blanks) {
		int i = rTrimLength();
		int j = 0;

		// Disregard blanks in src
		if (blanks >= 0) {
			for (; j < blanks && i < length; j++, i++)
				setCharAt(i, ' ');
			for (j = 0; j < src.length() && i < length; j++, i++)
				setCharAt(i, src.charAt(j));
		}
	}

	public final void cat(char src, int blanks) {
		int i = rTrimLength();
		int j = 0;
		if (blanks >= 0) {
			for (; j < blanks && i < length; j++, i++)
				setCharAt(i, ' ');
			if (i < length)
				setCharAt(i, src);
		}
	}

	public final void cat(MvxString src1, MvxString src2) {
		cat(src1, src2, -1);
	}

	public final void cat(String src1, String src2) {
		cat(src1, src2, -1);
	}

	public final void cat(String src1, MvxString src2) {
		cat(src1, src2, -1);
	}

	public final void cat(MvxString src1, String src2) {
		cat(src1, src2, -1);
	}

	public final void catPad(MvxString src1, MvxString src2) {
		catPad(src1, src2, -1);
	}

	public final void catPad(String src1, String src2) {
		catPad(src1, src2, -1);
	}

	public final void catPad(String src1, MvxString src2) {
		catPad(src1, src2, -1);
	}

	public final void catPad(MvxString src1, String src2) {
		catPad(src1, src2, -1);
	}

	public final void cat(MvxString src) {
		cat(src, -1);
	}

	public final void cat(String src) {
		cat(src, -1);
	}

	public final void cat(char src) {
		cat(src, -1);
	}

	public final void cat(MvxString rsa[], int blanks) {
		int i = rTrimLength() + blanks;

		// The array elements are read as one flat run, starting blanks positions after the trimmed
		// content. The positions in between are not written.
		for (int a = 0; (a < rsa.length * rsa[0].length) && (i < length); i++, a++)
			setCharAt(i, rsa[a / rsa[0].length].charAt(a % rsa[0].length));
	}

	/** Sort the chars of the string in ascending order */
	public final void sortChars() {
		MvxLang.sortArray(value(),offset, offset+length-1);
	}

	/** Sort the chars of the string in descending order */
	public final void sortCharsDec() {
		MvxLang.sortArrayDec(value(), offset, offset+length-1);
	}

	/** Copies src (padded) and translates every fromTab char to toTab */
	public final boolean XLATEPad(char fromTab, char toTab, MvxString src) {
		if (src != this)
			this.moveLeftPad(src);

		for (int i = 0; i < length; i++) {
			if (this.charAt(i) == fromTab)
				this.setCharAt(i, toTab);
		}

		return true;
	}

	/** Copies src and translates every fromTab char to toTab */
	public final boolean XLATE(char fromTab, char toTab, MvxString src) {
		if (src != this)
			this.moveLeft(src);

		for (int i = 0; i < this.length; i++) {
			if (this.charAt(i) == fromTab)
				this.setCharAt(i, toTab);
		}

		return true;
	}

	/** XLATE fromTab toTab from source over to target string */
	public final void XLATEPad(MvxString fromTab, MvxString toTab, MvxString src) {
		XLATEPad(fromTab, toTab, src, 0);
	}

	/** XLATE fromTab toTab from source over to target string at offset */
	public final void XLATEPad(MvxString fromTab, MvxString toTab,
			MvxString src, int srcStartOffset) {
		XLATE(fromTab, toTab, src, srcStartOffset);

		if (src.length() < length) {
			pad(src.length(), length);
		}
	}

	/** XLATE fromTab toTab from source over to target string */
	public final void XLATE(MvxString fromTab, MvxString toTab, MvxString src) {
		XLATE(fromTab, toTab, src, 0);
	}

	/** XLATE fromTab toTab from source over to target string at offset */
	public final void XLATE(MvxString fromTab, MvxString toTab, MvxString src,
			int srcStartOffset) {
		// Copy beginning of src
		if (src != this)
			this.moveLeft(src);

		// Only positions from srcStartOffset up to the shorter of the source and target lengths
		// are translated.
		int len = src.length() > length ? length : src.length();

		// No translation outside len
		if (srcStartOffset >= len) {
			return;
		}

		// Table pairs beyond the shorter table are ignored.
		int len2 = fromTab.length() < toTab.length() ? fromTab.length() : toTab
				.length();

		for (int i = srcStartOffset; i < len; i++) {
			for (int j = 0; j < len2; j++) {
				if (this.charAt(i) == fromTab.charAt(j)) {
					this.setCharAt(i, toTab.charAt(j));
					// The first matching fromTab entry wins, so a char is translated at most once.
					break;
				}
			}
		}
	}

	/** XLATE fromTab toTab */
	public final void XLATEPad(String fromTab, String toTab, MvxString src) {
		XLATEPad(fromTab, toTab, src, 0);
	}

	/** XLATE fromTab toTab at srcStartOffset */
	public final void XLATEPad(String fromTab, String toTab, MvxString src,
			int srcStartOffset) {
		XLATE(fromTab, toTab, src, srcStartOffset);
		if (src.length() < length) {
			pad(src.length(), length);
		}
	}

	/** XLATE fromTab toTab */
	public final void XLATE(String fromTab, String toTab, MvxString src) {
		XLATE(fromTab, toTab, src, 0);
	}

	/** XLATE fromTab toTab at srcStartOffset */
	public final void XLATE(String fromTab, String toTab, MvxString src,
			int srcStartOffset) {
		// Copy beginning of src
		if (src != this)
			this.moveLeft(src);

		int len = src.length() > length ? length : src.length();
		// No translation outside len
		if (srcStartOffset >= len) {
			return;
		}

		int len2 = fromTab.length() < toTab.length() ? fromTab.length() : toTab
				.length();
		for (int i = srcStartOffset; i < len; i++) {
			for (int j = 0; j < len2; j++) {
				if (this.charAt(i) == fromTab.charAt(j)) {
					this.setCharAt(i, toTab.charAt(j));
					break;
				}
			}
		}
	}

	private final MvxString moveFromSubstring(MvxString src, int startindex, int len,
			boolean pad) {
		// The char count is limited by both the target length and the chars left in src after
		// startindex.
		int i = len;

		if (length < len) {
			i = length;
		}
		if (i + startindex >= src.length) {
			i = src.length - startindex;
		}

		System.arraycopy(src.value, src.offset + startindex, value(), offset, i);

		if (pad) {
			copyBlanksToValue(offset + i, length - i);
		}
		
		return this;
	}

	public final MvxString moveFromSubstring(MvxString src, int startindex, int len) {
		return moveFromSubstring(src, startindex, len, false);
	}

	public final MvxString moveFromSubstringPad(MvxString src, int startindex, int len) {
		return moveFromSubstring(src, startindex, len, true);
	}

	public final MvxString moveFromSubstring(MvxString src, int startindex) {
		return moveFromSubstring(src, startindex, length, false);
	}

	public final MvxString moveFromSubstringPad(MvxString src, int startindex) {
		return moveFromSubstring(src, startindex, length, true);
	}

	public final MvxString setStringAt(int startIndex, char src) {
		setCharAt(startIndex, src);
		return this;
	}

	public final MvxString setStringAt(int startIndex, MvxString src) {
		for (int i = 0; i < src.length && i + startIndex < length; i++)
			setCharAt(i + startIndex, src.charAt(i));
		return this;
	}

	public final MvxString setStringAt(int startIndex, MvxString src, int srcOffset) {
		int len = length - startIndex < (src.length - srcOffset)?length
				- startIndex:(src.length - srcOffset);
		
		for (int i = 0; i < len; i++)
			setCharAt(i + startIndex, src.charAt(i+srcOffset));
		return this;
	}

	public final MvxString setStringAt(int startIndex, String src) {
		for (int i = 0; i < src.length() && i + startIndex < length; i++)
			setCharAt(i + startIndex, src.charAt(i));
		return this;
	}

	public final MvxString setIntAt(int i, int offs, int len) {
		// len digits of the absolute value are written at offs, and the sign goes into the last
		// digit as in moveJavatypes.
		if (i < 0) {
			set(-i, len, value(), offs + offset);
			final int last = offs + len - 1;
			setCharAt(last, (char) (charAt(last) - 10));
		} else {
			set(i, len, value(), offs + offset);
		}
		return this;
	}

	public final MvxString setLongAt(long l, int offs, int len) {
		if (l < 0) {
			set(-l, len, value(), offs + offset);
			final int last = offs + len - 1;
			setCharAt(last, (char) (charAt(last) - 10));
		} else {
			set(l, len, value(), offs + offset);
		}
		return this;
	}

	public final MvxString setDoubleAt(double d, int offs, int len, int nrDec) {
		if (d < 0) {
			set(-d, len, nrDec, value(), offs + offset);
			final int last = offs + len - 1;
			setCharAt(last, (char) (charAt(last) - 10));
		} else {
			set(d, len, nrDec, value(), offs + offset);
		}
		return this;
	}

	public final MvxString substring(int beginindex, int endindex) {
		final int length = endindex - beginindex;
		final MvxString rs = new MvxString(length);
		// This always returns an independent copy. It does not share this string's buffer.
		System.arraycopy(value, offset + beginindex, rs.value(), 0, length);
		return rs;
	}

	public final MvxString substring(int beginindex) {
		return substring(beginindex, length);
	}

	public final String toString() {
		return new String(value, offset, length);
	}

	public final String toStringRTrim() {
		return new String(value, offset, rTrimLength());
	}
	
	/**
	 * take a substring of this MvxString. the substring begins 
	 * with offset{0} and ends with last appended char {toApnPos}
	 * 
	 * @return substring of this MvxString
	 */
	public final String toStringToApnPos() {
		// The returned String holds chars 0 to appendpos. For a resizable string longer than
		// dynamicStringMinVal, the buffer then shrinks to appendpos, but never below
		// dynamicStringMinVal. appendpos is not reset.
		String str = new String(value, offset, appendpos);
		
		// New size for resizeable String
		if (resizable && length > dynamicStringMinVal) {
			char [] newVal = null;
			// new value size from appendpos
			if (appendpos > dynamicStringMinVal){
				newVal = new char[appendpos];
				System.arraycopy(value, 0, newVal, 0, appendpos);
			}
			// new value size to default dynamic string min val
			else {
				newVal = new char[dynamicStringMinVal];
				System.arraycopy(value, 0, newVal, 0, dynamicStringMinVal);
				// pad this to default dynamic string min val
				pad(appendpos, dynamicStringMinVal);
			}
			// set new length and value
			length = newVal.length;
			value = newVal;
		}
		
		return str;
	}
	
	public final String toString(int startIndex, int length) {
		return new String(value, offset + startIndex, length);
	}

	/**
	 * Each char is written as two bytes, high byte first, so dest needs room for 2 * length bytes
	 * from destStartIndex.
	 */
	public final void getBytes(byte[] dest, int destStartIndex) {
		char c;
		for (int i = 0; i < length; i++) {
			// two bytes per char, high byte first
			c = charAt(i);
			dest[destStartIndex++] = (byte) (c >>> 8);
			dest[destStartIndex++] = (byte) c;
		}
	}

	/**
	 * Adjust string. Leading blanks are removed and the content is placed in
	 * the first len positions; adjustment 'R' right-adjusts and 'C' centers it
	 * there. The rest of the string is set to blank.
	 * 
	 * @param len
	 *            Adjust to at most len positions
	 * @param adjustment
	 *            'R', 'C' or any other char for left adjustment
	 * @param caseTranslation
	 *            1 upper-cases the first char, 2 upper-cases all chars
	 */

	public final void adjust(final int len, char adjustment,
			final int caseTranslation) {
		int srcIndex; // source index
		// Leading blanks are skipped and the text is moved to the left of the first len_
		// positions. 'R' and 'C' then shift it right inside that window.
		int len_ = len > length ? length : len;
		// Skip leading blanks
		for (srcIndex = 0; srcIndex < length; srcIndex++) {
			if (charAt(srcIndex) != ' ') {
				break;
			}
		}

		// Nothing to adjust in a blank string
		if (srcIndex == length) {
			return;
		}

		for (int i = 0; i < len_; i++) {
			if (srcIndex < length) {
				if (caseTranslation == 2
						|| (caseTranslation == 1 && i == 0)) {
					setCharAt(i, Character.toUpperCase(charAt(srcIndex++)));
				} else {
					setCharAt(i, charAt(srcIndex++));
				}
			} else {
				setCharAt(i, ' ');
			}
		}

		if (adjustment == 'R' || adjustment == 'C') {
			// Drop blanks at end
			int lastNonBlank = len_ - 1;
			while (lastNonBlank >= 0 && charAt(lastNonBlank) == ' ') {
				lastNonBlank--;
			}

			if (lastNonBlank < len_) {
				// What's the new end index?
				int dstInd = adjustment == 'R' ? len_ - 1
						: len_ - 1 - (len_ - 1 - lastNonBlank) / 2;
				// For example, with len 6 and "ab", 'R' gives "    ab" and 'C' ends at index 5 -
				// (5 - 1) / 2 = 3, giving "  ab  ".
				while (lastNonBlank >= 0) {
					setCharAt(dstInd--, charAt(lastNonBlank--));
				}

				while (dstInd >= 0) {
					setCharAt(dstInd--, ' ');
				}
			}
		}
		// Blank the rest of the string
		copyBlanksToValue(offset+len_, length-len_);
	}

	public final void setCharAt(final int index, final char c) {
		value()[offset + index] = c;
	}

	public final char charAt(final int index) {
		return value[offset + index];
	}

	public final boolean isBlank() {
		for (int i = 0; i < length; i++) {
			if (charAt(i) != ' ')
				return false;
		}
		return true;
	}

	public final boolean isAllEqual(final char c) {
		for (int i = 0; i < length; i++) {
			if (charAt(i) != c)
				return false;
		}
		return true;
	}

	public final void append(int src) {
		int len = lengthOfInt(src);
		if (resizable && len + appendpos > length)
			extendSize(len);

		set(src, len, value(), offset + appendpos);
		appendpos += len;
	}

	/**
	 * Append an int with specific length.
	 * 
	 * @param src
	 *            int value
	 * @param len
	 *            number of digits written
	 */
	public final void append(int src, int len) {
		if (resizable && len + appendpos > length)
			extendSize(len);

		set(src, len, value(), offset + appendpos);
		appendpos += len;
	}

	public final void append(long src) {
		int len = lengthOfLong(src);
		if (resizable && len + appendpos > length)
			extendSize(len);

		set(src, len, value(), offset + appendpos);
		appendpos += len;
	}

	/**
	 * Counts the digits of values up to the 19 digits of a long. For example, 12345 gives 5.
	 */
	private final int lengthOfLong(long l) {
		if (l < 10)
			return 1;
		l /= 10;
		int digits = 2;
		for (; digits < 19 && ((l /= 10) != 0); digits++)
			;
		return digits;
	}

	private final int lengthOfInt(int i) {
		if (i < 10)
			return 1;
		i /= 10;
		int digits = 2;
		for (; digits < 10 && ((i /= 10) != 0); digits++)
			;
		return digits;
	}

	public final MvxString append(MvxString src, int srcStartIndex, int srcEndIndex) {
		// A fixed-size string cuts the copy at the free space. A resizable one grows instead.
		int len = 0;
		if (!resizable)
			len = srcEndIndex - srcStartIndex < length - appendpos ? srcEndIndex
				- srcStartIndex
				: length - appendpos;
		else
			len = srcEndIndex - srcStartIndex;

		if (resizable && len + appendpos > length)
			extendSize(len);

		System.arraycopy(src.value, src.offset + srcStartIndex, value(),
				offset + appendpos, len);
		appendpos += len;
		return this;
	}

	public final MvxString append(MvxString src) {
		return append(src, 0, src.length);
	}

	public final MvxString append(String src, int srcStartIndex, int srcEndIndex) {
		int len;
		if (!resizable)
			len =  srcEndIndex - srcStartIndex < length - appendpos
				? srcEndIndex - srcStartIndex : length - appendpos;
		else
			len = srcEndIndex - srcStartIndex;
		
		if (resizable && len + appendpos > length)
			extendSize(len);
		
		for (int i = 0; i < len; i++)
			setCharAt(appendpos++, src.charAt(srcStartIndex + i));

		return this;
	}
	public final MvxString append(String src) {
		return append(src, 0, src.length());
	}

	public final void append(char src) {
		if (resizable && appendpos + 1 > length)
			extendSize(1);
		if (appendpos < length)
			setCharAt(appendpos, src);
		// appendpos advances even when a fixed-size string has no room and the char is dropped.
		appendpos++;
	}

	public final int getAppendPos() {
		return appendpos;
	}

	public final void setAppendPos(int pos) {
		appendpos = pos;
	}

	public final void setValueArray(char[] value) {
		this.value = value;
	}

	static void set(long i, int length, char[] value, int offset) {
		if (i < 0)
			i = -i;
		for (int a = length - 1; a >= 0; a--) {
			value[offset + a] = (char) (48 + i % 10);
			i /= 10;
		}
	}

	static void set(int i, int length, char[] value, int offset) {
		if (i < 0)
			i = -i;
		for (int a = length - 1; a >= 0; a--) {
			value[offset + a] = (char) (48 + i % 10);
			i /= 10;
		}
	}

	static void set(double d, int length, int nrOfDecimals, char[] value,
			int offset) {
		// rounding margin before truncating to long
		double s = d * MvxLang.pow10Double(nrOfDecimals);
		 // The 0.1 is a margin against binary error before truncating to long, not a half-up
		 // rounding. For 1.15 with 2 decimals, 114.999... becomes 115.099... and gives 115. For
		 // 1.156 it gives 115.7, so the result is still 115.
		 if (s != 0) {
		     s += s > 0 ? 0.1 : -0.1;
		 }

		// Up to 15 digits fit exactly in a long, so the value is written directly.
		if (length < 16) {
			set((long) s, length, value, offset);
			return;
		}

		// pow becomes the number of integer digits of the scaled value, the smallest i with s <
		// 10^i. It is capped at length, so higher digits are dropped.
		int pow = 29;
		for (int i = 0; i < 29; i++) {
			if (s < MvxLang.pow10Double(i)) {
				pow = i;
				break;
			}
		}

		// Truncate pow on left side (only if length < pow)
		if (pow > length)
			pow = length;

		if (pow < 0) {
			set(0L, length, value, offset);
			return;
		}

		// Pad with zeroes if length larger than power
		for (int i = length - pow - 1; i >= 0; i--)
			value[i + offset] = '0';

		// Do this if length larger than power
		if (pow < 16) {
			set((long) s, pow, value, offset + length - pow);
			return;
		} else {

			// Only the leading 15 significant digits are written as a long. The remaining low
			// positions are filled with '0'.
			d = d * MvxLang.pow10Double(nrOfDecimals)
					/ MvxLang.pow10Double(pow - 15);
			d = MvxLang.fixUp(d);

			set((long) d, 15, value, offset + (length - pow));

			for (int i = length - (length - pow) - 15 - 1; i >= 0; i--) {
				value[i + offset + length - pow + 15] = '0';
			}
		}
	}

	static void set(String s, int dstlength, char[] value, int offset) {
		int len = s.length()<dstlength?s.length():dstlength;
		s.getChars(0, len, value, offset);
	}

	static void set(MvxString src, int length, char[] dest, int offset) {
		int len = src.length < length ? src.length : length;
		System.arraycopy(src.value, src.offset, dest, offset, len);
	}
	
	
	public final char getChar() {
		return getChar(value, offset);
	}

	/** Get char from value */
	static char getChar(char[] value, int offset) {
		return value[offset];
	}

	/** Returns long representation of the MvxString. */
	public final long getLong() {
		return getLong(length, value(), offset);
	}

	/** Returns long representation of offset part of the MvxString. */
	public final long getLong(int length, int offset) {
		return getLong(length, value(), offset);
	}

	/**
	 * Returns long representation of left aligned newLength part of the
	 * MvxString.
	 */
	public final long getLongLeft(int newLength) {
		return getLong(newLength, value(), offset);
	}

	static long getLong(int length, char[] value, int offset) {
		boolean neg = false;
		// A last char in '&'..'/' marks a negative value. It is turned back into a digit in the
		// buffer while reading and restored before returning, so the buffer is changed during the
		// call.
		if (value[length + offset - 1] < '0' && value[length + offset - 1] >= '&') {
			value[length + offset - 1] += 10;
			neg = true;
		}

		long result = 0;

		// Chars outside '0'..'9' are skipped without shifting, so "1 2" reads as 12.
		for (int i = 0; i < length; i++) {
			if (value[offset + i] < '0' || value[offset + i] > '9')
				continue;
			result = result * 10 + value[offset + i] - '0';
		}

		if (neg) {
			value[length + offset - 1] -= 10;
			return -result;
		}

		return result;
	}
	
	/** Returns java boolean representation of the MvxString. */
	public final boolean getBoolean() {
		return getBoolean(value(), offset);
	}

	static boolean getBoolean(char[] value, int offset) {
		return value[offset] == '1';
	}

	/** Returns int representation of the MvxString. */
	public final int getInt() {
		return getInt(length, value(), offset);
	}

	/** Returns int representation of offset part of the MvxString. */
	public final int getInt(int length, int offset) {
		return getInt(length, value(), offset);
	}

	/**
	 * Returns int representation of left aligned newLength part of the
	 * MvxString.
	 */
	public final int getIntLeft(int newLength) {
		return getInt(newLength, value(), offset);
	}

	public static final int getInt(int length, char[] value, int offset) {
		boolean neg = false;
		if (value[length + offset - 1] < '0' && value[length + offset - 1] >= '&') {
			value[length + offset - 1] += 10;
			neg = true;
		}

		int result = 0;
		for (int i = 0; i < length; i++) {
			// A blank shifts the result like a zero, so "1 2" reads as 102. Other non-digits are
			// not checked.
			if (value[offset + i] == ' ')
				// a blank counts as zero
				result *= 10;
			else
				result = result * 10 + value[offset + i] - '0';
		}

		if (neg) {
			value[length + offset - 1] -= 10;
			return -result;
		}
		return result;
	}

	public final double getDouble() {
		return getDouble(length, nrOfDecimals, value(), offset, type);
	}

	/**
	 * Returns the double value of a part with the given length and number of
	 * decimals.
	 */
	public final double getDouble(int len, int dec) {
		return getDouble(len, dec, offset);
	}

	public final double getDouble(int length, int nrOfDecimals, int offset) {
		return getDouble(length, nrOfDecimals, value(), offset, type);
	}

	static double getDouble(int length, int nrOfDecimals, char[] value,
			int offset, int type) {
		double result = 0;
		boolean neg = false;
		if (value[length + offset - 1] < '0' && value[length + offset - 1] >= '&') {
			value[length + offset - 1] += 10;
			neg = true;
		}

		// Skip leading blanks and zeros
		int i = 0;
		char c;
		long res = 0;
		// Leading blanks and zeros are skipped. A '-' anywhere in the field also makes the result
		// negative.
		for (i = 0; i < length; i++) {
			c = value[offset + i];
			switch (c) {
			case ' ':
			case '0':
				continue;
			case '-':
				neg = true;
				continue;
			}
			break;
		}

		// At most 16 significant digits are read
		int num = 0;
		// At most 16 significant digits go into the long accumulator, which keeps it from
		// overflowing.
		for (; i < length && num < 16; i++, num++) {
			c = value[offset + i];
			switch (c) {
			case ' ':
			case '0':
				res *= 10;
				continue;
			case '-':
				neg = true;
				continue;
			}
			if ( c > '0' && c <= '9')
				res = res * 10 + c - '0';
		}

		// Digits past the 16th only contribute their magnitude. For example, 20 digits scale res
		// by 10^4 before the decimals are applied.
		if (i < length) {
			// remaining digits only scale the value
			result = res;
			result *= MvxLang.pow10Double(length - i);
			result /= MvxLang.pow10Double(nrOfDecimals);
			result = MvxLang.fixUp(result);
		} else {
			result = res;
			result /= MvxLang.pow10Double(nrOfDecimals);
		}

		if (neg) {
			value[length + offset - 1] -= 10;
			result = -result;
		}
		return result;

	}

	public static void test(double d, int len, int nrDec) {

		MvxString ms = new MvxString(len);

		System.out.println("org: " + d);

		ms.setDoubleAt(d, 0, len, nrDec);
		System.out.println("str:'" + ms + "'");

		System.out.println("get: " + ms.getDouble(len, nrDec, 0));

	}

	/* Full length including trailing blanks */
	public final int length() {
		return length;
	}

	/**
	 * Clear this MvxString: blanks for alpha fields, zeros otherwise
	 */
	public final void clear() {
		// A string still on the shared BLANKS array is already blank, so no copy is needed.
		// appendpos is reset in every case.
		if (value != BLANKS) {
			if (type == ALPHA)
				copyBlanksToValue(offset, length);
			else
				System.arraycopy(NULLS, 0, value(), offset, length);
		}

		appendpos = 0;
	}

	/**
	 * Get length without trailing blanks
	 */
	public final int rTrimLength() {
		int len = length - 1 + offset;
		// This reads through value(), so a string still on the shared blank array gets its own
		// buffer here.
		while (len >= offset && value()[len] == ' ')
			len--;
		return len + 1 - offset;
	}

	public final int indexOf(char c) {
		return indexOf(c, 0);
	}

	public final int indexOf(char c, int fromIndex) {
		for (int i = fromIndex; i < length; i++) {
			if (charAt(i) == c)
				return i;
		}
		return -1;
	}

	public final int indexOf(char c, int fromIndex, int toIndex) {
		for (int i = fromIndex; i < toIndex; i++) {
			if (charAt(i) == c)
				return i;
		}
		return -1;
	}

	public final int indexOf(MvxString s) {
		return indexOf(s, 0);
	}

	public final int indexOf(MvxString s, int fromIndex) {
		for (int i = fromIndex, j = 0; i < length; i++) {
			if (charAt(i) != s.charAt(j++)) {
				// j has already counted the mismatched char, so i goes back to the start of the
				// attempt, and the loop's i++ then tries the next start.
				i = i - j + 1;
				j = 0;
			}
			if (j == s.length)
				return i - s.length + 1;
		}
		return -1;
	}

	public final int indexOf(String s) {
		return indexOf(s, 0);
	}

	public final int indexOf(String s, int firstIndex) {
		for (int i = firstIndex, j = 0; i < length; i++) {
			if (charAt(i) != s.charAt(j++)) {
				i = i - j + 1;
				j = 0;
			}
			if (j == s.length())
				return i - s.length() + 1;
		}
		return -1;
	}

	public final int lastIndexOf(char c) {
		return lastIndexOf(c, length - 1);
	}

	public final int lastIndexOf(char c, int lastIndex) {
		for (int i = lastIndex; i >= 0; i--) {
			if (charAt(i) == c)
				return i;
		}
		return -1;
	}

	public final int lastIndexOf(MvxString s) {
		return lastIndexOf(s, length - 1);
	}

	public final int lastIndexOf(MvxString s, int lastIndex) {
		for (int i = lastIndex, j = s.length - 1; i >= 0; i--) {
			if (charAt(i) != s.charAt(j--)) {
				// This is the mirror of the forward search: i returns to the end of the failed
				// attempt, and the loop's i-- moves one position left.
				i = i + s.length - j - 2;
				j = s.length - 1;
			}
			if (j < 0)
				return i;
		}
		return -1;
	}

	public final int lastIndexOf(String s) {
		return lastIndexOf(s, length - 1);
	}

	public final int lastIndexOf(String s, int lastIndex) {
		for (int i = lastIndex, j = s.length() - 1; i >= 0; i--) {
			if (charAt(i) != s.charAt(j--)) {
				i = i + s.length() - j - 2;
				j = s.length() - 1;
			}
			if (j < 0)
				return i;
		}
		return -1;
	}

	public final void setSubstring(MvxString base, int startIndex, int len) {
		int _len = len < length ? len : length;

		System.arraycopy(base.value, base.offset + startIndex, value(), offset,
				_len);
	}

	public final void setSubstringPad(MvxString base, int startIndex, int len) {
		int _len = len < length ? len : length;

		System.arraycopy(base.value, base.offset + startIndex, value(), offset,
				_len);
		// Blanks are written after the copy only when the requested len fits in this string.
		if (len == _len)
			copyBlanksToValue(offset + len, length - len);
	}

	public final void setSubstring(MvxString base, int startIndex) {
		setSubstring(base, startIndex, base.length - startIndex);
	}

	public final void setSubstringPad(MvxString base, int startIndex) {
		setSubstringPad(base, startIndex, base.length - startIndex);
	}

	/** j compatible */
	public final boolean toUpperCase() {
		return toUpperCase(length);
	}

	/** Upper-cases the first len chars */
	public final boolean toUpperCase(int len) {
		final int l = len > length ? length : len;
		for (int i = 0; i < l; i++) {
			setCharAt(i, Character.toUpperCase(charAt(i)));
		}
		return true;
	}

	public final boolean toUpperCase(int len, MvxString locale_code) {
		/** The locale is ignored */
		return toUpperCase(len);
	}

	public final boolean toUpperCase(MvxString locale_code) {
		return toUpperCase();
	}

	/** j compatible */
	public final boolean toLowerCase() {
		return toLowerCase(length);
	}

	/** Lower-cases the first len chars */
	public final boolean toLowerCase(int len) {
		final int l = len > length ? length : len;
		for (int i = 0; i < l; i++) {
			setCharAt(i, Character.toLowerCase(charAt(i)));
		}
		return true;
	}

	public final boolean toLowerCase(int len, MvxString locale_code) {
		KQLOG.W("MvxString.toLowerCase using locale is not impl. Using standard toUpperCase!");
		return toLowerCase(len);
	}

	public final boolean toLowerCase(MvxString locale_code) {
		KQLOG.W("MvxString.toLowerCase using locale is not impl. Using standard toUpperCase!");
		return toLowerCase();
	}

	/** j compatible */
	public final void replace(char old_char, char new_char, int startIndex) {
		for (int i = startIndex; i < length(); i++) {
			if (charAt(i) == old_char)
				setCharAt(i, new_char);
		}
	}

	/** j compatible */
	public final void replace(char old_char, char new_char) {
		replace(old_char, new_char, 0);
	}

	/**
	 * RPG compatible replace first.
	 * 
	 * @return Index or -1 if not found.
	 */
	public final int replaceFirst(String old, String newString) {
		return replaceFirst(old, newString, 0);
	}

	/**
	 * Internal j replace first. IMPORTANT: Search only within appendpos length
	 */
	public final int replaceFirst(String old, String newString, int fromIndex) {
		// Only the appended part, from fromIndex up to appendpos, is searched and changed. Returns
		// the match index or -1.
		if (fromIndex > appendpos)
			return -1;

		int foundIndex = -1;
		int delta = newString.length() - old.length();
		int j = 0;
		int i = 0;
		for (i = fromIndex; i < appendpos; i++) {
			if (old.charAt(j) == charAt(i))
				j++;
			else {
				// On a mismatch the scan restarts one char after the start of the partial match,
				// so "aab" is still found in "aaab".
				i = i - j;
				j = 0;
			}
			if (j == old.length()) {
				foundIndex = i + 1 - old.length();
				break;
			}
		}

		if (foundIndex >= 0) {
			// The tail after the match is shifted by delta and appendpos moves with it. Only a
			// resizable string grows to make room.
			if (delta != 0) {
				if (resizable && delta + appendpos > length)
					extendSize(delta);

				// Adjust data
				System.arraycopy(value, foundIndex + old.length(), value(),
						foundIndex + newString.length(), appendpos
								- foundIndex - old.length());

				appendpos += delta;
			}

			// Set new data
			for (int k = foundIndex, m = 0; k < foundIndex + newString.length(); k++, m++)
				setCharAt(k, newString.charAt(m));
		}
		return foundIndex;
	}

	/**
	 * Replaces all occurrences of old by newString, keeping the string length.
	 * 
	 * @param old
	 *            String to match
	 * @param newString
	 *            New replacement string
	 */

	public final void replaceLeft(String old, String newString) {
		// Holds at most 500 matches. Each entry is the end index of a replacement in the result
		// layout, not in the input.
		int[] found = new int[500]; // end index of each replacement
		int foundIndex = 0;
		int delta = newString.length() - old.length();

		int j = 0;
		int i = 0;
		for (i = 0; i < length; i++) {
			if (old.charAt(j) == charAt(i))
				j++;
			else {
				i = i - j;
				j = 0;
			}
			if (j == old.length()) {
				// The shift from all earlier replacements, including this one, is added to the end
				// index. For example, "ab" to "xyz" in "abab" gives entries 3 and 6, the ends of
				// the two copies in "xyzxyz".
				found[foundIndex] = i + 1 + (foundIndex + 1) * delta;
				foundIndex++;
				j = 0;
			}
		}

		if (foundIndex == 0)
			return;

		// With equal lengths the replacements are written in place.
		if (old.length() == newString.length()) {
			for (i = foundIndex - 1; i >= 0; i--) {
				for (j = 0; j < old.length(); j++)
					setCharAt(found[i] + j - old.length(), newString.charAt(j));
			}
		} else if (old.length() < newString.length()) {
			int k = newString.length() - 1;
			int tmp = old.length();
			int l;
			// skip replacemets outside buffer size
			for (i = foundIndex - 1; i >= 0; i--) {
				// Replacements that start at or past length are dropped. One that crosses the end
				// is cut at length.
				if (found[i] - newString.length() < length) {
					foundIndex = i + 1;
					if (found[i] > length) {
						k -= found[i] - length;
						tmp -= found[i] - length;
					}
					break;
				}
			}
			// A longer replacement fills from the end backwards, so each source char is read
			// before its position is overwritten. Chars pushed past length are lost.
			j = length - (newString.length() - old.length()) * foundIndex - 1;
			l = length - 1;
			while (foundIndex > 0) {
				if (l > found[foundIndex - 1] - 1)
					setCharAt(l, charAt(j--));
				else
					setCharAt(l, newString.charAt(k--));

				if (k < 0) {
					j -= tmp;
					tmp = old.length();
					foundIndex--;
					k = newString.length() - 1;
				}
				l--; // move pointer down 1 step
			}
		} else { // Replacement is shorter than old, pad the end with blanks
			// A shorter replacement fills forwards. Once the last match is passed,
			// Integer.MAX_VALUE marks that the rest is filled with blanks.
			j = found[0] - newString.length();
			int ind = 0;
			for (int kk = 0, k = found[0] - newString.length(); k < length(); k++) {
				if (k >= found[ind] - newString.length()) {
					setCharAt(k, newString.charAt(kk++));
				} else {
					setCharAt(k, found[ind] == Integer.MAX_VALUE ? ' '
							: charAt(j++));
				}
				if (kk == newString.length()) {
					j += old.length();
					kk = 0;
					ind++;
					if (ind == foundIndex)
						found[ind] = Integer.MAX_VALUE;
				}
			}
		}
	}

	public final int lookUpEQ(char val) {
		return look_Up(val, 0, lookUpMode_EQ);
	}

	public final int lookUpGT(char val) {
		return look_Up(val, 0, lookUpMode_HI);
	}

	public final int lookUpLT(char val) {
		return look_Up(val, 0, lookUpMode_LO);
	}

	public final int lookUpGE(char val) {
		return look_Up(val, 0, lookUpMode_EQ | lookUpMode_HI);
	}

	public final int lookUpLE(char val) {
		return look_Up(val, 0, lookUpMode_LO | lookUpMode_EQ);
	}

	public final int lookUpEQ(char val, int arrStartIndex) {
		return look_Up(val, arrStartIndex, lookUpMode_EQ);
	}

	public final int lookUpGT(char val, int arrStartIndex) {
		return look_Up(val, arrStartIndex, lookUpMode_HI);
	}

	public final int lookUpLT(char val, int arrStartIndex) {
		return look_Up(val, arrStartIndex, lookUpMode_LO);
	}

	public final int lookUpGE(char val, int arrStartIndex) {
		return look_Up(val, arrStartIndex, lookUpMode_EQ | lookUpMode_HI);
	}

	public final int lookUpLE(char val, int arrStartIndex) {
		return look_Up(val, arrStartIndex, lookUpMode_LO | lookUpMode_EQ);
	}

	private final static int lookUpMode_EQ = 0x01;

	private final static int lookUpMode_HI = 0x02;

	private final static int lookUpMode_LO = 0x04;

	private final int look_Up(char val, int index, int mode) {
		final boolean checkEq = ((mode & lookUpMode_EQ) != 0);
		final boolean checkHi = ((mode & lookUpMode_HI) != 0);
		final boolean checkLo = ((mode & lookUpMode_LO) != 0);

		// If nothing qualifies, the result is -(start index) - 1, which is always negative: -1 for
		// a start of 0, -4 for a start of 3.
		int hiloIndex = -index - 1;

		for (; index < length; index++) {
			if (checkEq && charAt(index) == val)
				return index;
			else if ((checkHi && hiloIndex < 0 && charAt(index) > val)
					|| (checkLo && hiloIndex < 0 && charAt(index) < val)) {
				// For GE and LE, the first greater or lower position is remembered, but an exact
				// match found later still wins.
				if (!checkEq)
					return index;
				hiloIndex = index;
			}
		}
		return hiloIndex;
	}

	public final int lookUpEQ(String val) {
		return look_Up(0, val, lookUpMode_EQ);
	}

	public final int lookUpGT(String val) {
		return look_Up(0, val, lookUpMode_HI);
	}

	public final int lookUpLT(String val) {
		return look_Up(0, val, lookUpMode_LO);
	}

	public final int lookUpGE(String val) {
		return look_Up(0, val, lookUpMode_EQ | lookUpMode_HI);
	}

	public final int lookUpLE(String val) {
		return look_Up(0, val, lookUpMode_LO | lookUpMode_EQ);
	}

	public final int lookUpEQ(String val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_EQ);
	}

	public final int lookUpGT(String val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_HI);
	}

	public final int lookUpLT(String val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_LO);
	}

	public final int lookUpGE(String val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_EQ | lookUpMode_HI);
	}

	public final int lookUpLE(String val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_LO | lookUpMode_EQ);
	}

	private final int look_Up(int index, String val, int mode) {
		final boolean checkEq = ((mode & lookUpMode_EQ) != 0);
		final boolean checkHi = ((mode & lookUpMode_HI) != 0);
		final boolean checkLo = ((mode & lookUpMode_LO) != 0);

		int hiloIndex = -index - 1;

		for (; index < length; index++) {
			if (checkEq && lookUpEquals(index, val, lookUpMode_EQ))
				return index;
			else if ((checkHi && hiloIndex < 0 && lookUpEquals(index, val, lookUpMode_HI))
					|| (checkLo && hiloIndex < 0 && lookUpEquals(index, val,
							lookUpMode_LO))) {
				if (!checkEq)
					return index;
				hiloIndex = index;
			}
		}
		return hiloIndex;
	}

	/* Compare val with string */
	private final boolean lookUpEquals(int index, String val, int mode) {
		// A candidate must fit entirely before length.
		if (index + val.length() > length)
			return false;

		for (int i = 0; i < val.length(); i++) {
			if (mode == lookUpMode_EQ && charAt(index + i) != val.charAt(i)) {
				return false;
			} else if (mode == lookUpMode_HI && charAt(index + i) != val.charAt(i)) {
				return charAt(index + i) > val.charAt(i);
			} else if (mode == lookUpMode_LO && charAt(index + i) != val.charAt(i)) {
				return charAt(index + i) < val.charAt(i);
			}
		}
		// For HI and LO, the first differing char decides. An exact match counts as neither
		// greater nor lower.
		if (mode == lookUpMode_EQ)
			return true;
		else
			return false;
	}

	public final int lookUpEQ(MvxString val) {
		return look_Up(0, val, lookUpMode_EQ);
	}

	public final int lookUpGT(MvxString val) {
		return look_Up(0, val, lookUpMode_HI);
	}

	public final int lookUpLT(MvxString val) {
		return look_Up(0, val, lookUpMode_LO);
	}

	public final int lookUpGE(MvxString val) {
		return look_Up(0, val, lookUpMode_EQ | lookUpMode_HI);
	}

	public final int lookUpLE(MvxString val) {
		return look_Up(0, val, lookUpMode_LO | lookUpMode_EQ);
	}

	public final int lookUpEQ(MvxString val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_EQ);
	}

	public final int lookUpGT(MvxString val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_HI);
	}

	public final int lookUpLT(MvxString val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_LO);
	}

	public final int lookUpGE(MvxString val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_EQ | lookUpMode_HI);
	}

	public final int lookUpLE(MvxString val, int arrStartIndex) {
		return look_Up(arrStartIndex, val, lookUpMode_LO | lookUpMode_EQ);
	}

	/* overloaded for MvxStrings */
	private final int look_Up(int index, MvxString val, int mode) {
		final boolean checkEq = ((mode & lookUpMode_EQ) != 0);
		final boolean checkHi = ((mode & lookUpMode_HI) != 0);
		final boolean checkLo = ((mode & lookUpMode_LO) != 0);

		int hiloIndex = -index - 1;
		for (; index < length; index++) {
			if (checkEq && lookUpEquals(index, val, lookUpMode_EQ))
				return index;
			else if ((checkHi && hiloIndex < 0 && lookUpEquals(index, val, lookUpMode_HI))
					|| (checkLo && hiloIndex < 0 && lookUpEquals(index, val,
							lookUpMode_LO))) {
				if (!checkEq)
					return index;
				hiloIndex = index;
			}
		}
		return hiloIndex;
	}

	/* overloaded for MvxStrings */
	private final boolean lookUpEquals(int index, MvxString val, int mode) {
		if (index + val.length() > length)
			return false;

		for (int i = 0; i < val.length; i++) {
			if (mode == lookUpMode_EQ && charAt(index + i) != val.charAt(i)) {
				return false;
			} else if (mode == lookUpMode_HI && charAt(index + i) != val.charAt(i)) {
				return charAt(index + i) > val.charAt(i);
			} else if (mode == lookUpMode_LO && charAt(index + i) != val.charAt(i)) {
				return charAt(index + i) < val.charAt(i);
			}
		}
		if (mode == lookUpMode_EQ)
			return true;
		else
			return false;
	}

	public boolean startsWith(String s) {
		if (s.length() > length)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) != charAt(i))
				return false;
		return true;
	}

	/** Private help method for array size */
	private void extendSize(int appendSize) {
		// The buffer grows to double its length unless the pending append needs more, in which
		// case it grows by exactly appendSize. For example, length 500 and appendpos 490:
		// appending 20 gives 1000, appending 600 gives 1100.
		int extendSize = 0;
		if ((appendSize + appendpos) > (length * 2)) {
			extendSize = appendSize;
		} else {
			extendSize = length;
		}
		char[] tmp = new char[length + extendSize];
		// The copy starts at index 0 and ignores offset, so resizable strings are expected to
		// start at offset 0. value is replaced before pad runs, so the new tail is what gets
		// blanked.
		System.arraycopy(value, 0, tmp, 0, length);
		value = tmp;
		pad(length, length + extendSize);
		length = length + extendSize;
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/17 $";
}
