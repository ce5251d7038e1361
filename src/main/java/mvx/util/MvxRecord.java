package mvx.util;

import java.io.Serializable;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.dsp.common.ASFormatConverter;

/**
 * Simple growable record container with methods to set and get values.
 */
public class MvxRecord implements Serializable {

    /**
     * Buffer in bytes.
     */
    public byte[] buffer;
    /**
     * Current pointer to the buffer.
     */
    public int bufferPointer = 0;
    /**
     * Old pointer to the buffer.
     */
    public int oldBufferPointer = 0;
    /**
     * This flag is used to control whether a buffer is growable.
     */
    public boolean expandable;

    /**
     * Define Unicode String mode.
     */
    public static final int MODE_UNICODE = 0;
    /**
     * Define AS/400 EBCDIC String mode.
     */
    public static final int MODE_EBCDIC = 1;
    /**
     * How many bytes buffer growth at one step.
     */
    private static final int growth = 64;
    /**
     * Number of fields in buffer.
     */
    private int nrOfFields = 0;

    /**
     * Character mode. Unicode or EBCDIC.
     */
    private int charMode = MODE_UNICODE;

    /**
     * Class version.
     */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/20 $";

    /**
     * Create a record with a small initial buffer. This buffer will grow when elements are added to the buffer.
     */
    public MvxRecord() {
        // Starts with 64 bytes and grows through ensureSize on each set. Fields are stored back to
        // back with no separators or type tags, so reads must use the same types, lengths and
        // order as the writes.
        buffer = new byte[growth];
        expandable = true;
    }

    /**
     * Create a record with the specified length of the buffer.
     *
     * @param length buffer length
     */
    public MvxRecord(int length) {
        // With length 0 the buffer stays null; only methods that move bufferPointer without
        // touching the buffer, such as the ignore methods, work on such a record.
        if (length != 0) {
            buffer = new byte[length];
        }
        // Fixed-size records skip ensureSize, so a write past the end throws
        // ArrayIndexOutOfBoundsException instead of growing. hashCode, equals and cloneTrim treat
        // the whole array as the content.
        expandable = false;
    }

    /**
     * Create a record with the specified length of the buffer, set the number of fields in buffer.
     *
     * @param length   buffer length
     * @param nrFields preset the number of fields in buffer
     */
    private MvxRecord(int length, int nrFields) {
        nrOfFields = nrFields;
        buffer = new byte[length];
        expandable = false;
    }

    /**
     * Create a record using the specified buffer in byte-array.
     *
     * @param buf byte-array
     */
    public MvxRecord(byte[] buf) {
        buffer = buf;
        // The pointer starts at the end, so reading needs reset first. Such a record is
        // fixed-size, because expandable keeps its default false.
        bufferPointer = buf.length;
    }

    /**
     * Set the the record character mode.
     *
     * @param charMode char mode EBCDIC or Unicode
     */

    public void setCharMode(int charMode) {
        this.charMode = charMode;
    }

    /**
     * Get current record character mode, EBCDIC or Unicode.
     *
     * @return char mode, EBCDIC or Unicode
     */

    public int getCharMode() {
        return charMode;
    }

    /**
     * Create new MvxRecord filled with a value and a specified length.
     * Generates more overhead as set(value,length).
     *
     * @param value  value to set
     * @param length length to set
     * @return MvxRecord filled with given value
     */
    public static MvxRecord getNewRecord(int value, int length) {
        // Sized exactly for one numeric of the given length. The record is fixed-size and is
        // returned with bufferPointer at its end.
        MvxRecord mr = new MvxRecord(length / 2 + 1);
        mr.set(value, length);
        return mr;
    }

    /**
     * Create new MvxRecord filled with a value and a specified lenth.
     * Generates more overhead as set(value,length).
     *
     * @param value  value to set
     * @param length length to set
     * @return MvxRecord filled with given value
     */
    public static MvxRecord getNewRecord(long value, int length) {
        MvxRecord mr = new MvxRecord(length / 2 + 1);
        mr.set(value, length);
        return mr;
    }

    /**
     * Create new MvxRecord filled with a value and a specified length
     * and number of decimals.
     *
     * @param value   value to set
     * @param length  total length of a number
     * @param nrOfDec number of decimals in number
     * @return MvxRecord filled with given value
     */
    public static MvxRecord getNewRecord(double value, int length, int nrOfDec) {
        MvxRecord mr = new MvxRecord(length / 2 + 1);
        mr.set(value, length, nrOfDec);
        return mr;
    }

    /**
     * Create new MvxRecord filled with String.
     *
     * @param value String
     * @return MvxRecord filled with given value
     */
    public static MvxRecord getNewRecord(String value) {
        // Two bytes per char, matching set(String).
        MvxRecord mr = new MvxRecord(value.length() * 2);
        mr.set(value);
        return mr;
    }

    /**
     * Create new MvxRecord filled with MvxString.
     *
     * @param value MvxString
     * @return MvxRecord filled with given value
     */
    public static MvxRecord getNewRecord(MvxString value) {
        // The sizing pass runs ignoreString on a zero-length record, which only moves
        // bufferPointer, so the byte count is known before allocating, including every occurrence
        // when the parent has more than one. The final record is fixed-size, so an undersized
        // buffer would make set throw.
        MvxRecord sizer = new MvxRecord(0);
        sizer.ignoreString(value);
        MvxRecord mr = new MvxRecord(sizer.length());
        mr.set(value);
        return mr;
    }

    /**
     * Create new MvxRecord filled with a byte array.
     *
     * @param buff byte array
     * @return MvxRecord filled with given value
     */
    public static MvxRecord getNewRecord(byte[] buff) {
        // Copied so that the record does not share the caller's array.
        byte[] b = new byte[buff.length];
        System.arraycopy(buff, 0, b, 0, buff.length);
        return new MvxRecord(b);
    }

    /**
     * Return number of fields in the MvxRecord buffer.
     */
    public int getNrOfFields() {
        return nrOfFields;
    }

    /**
     * Set all the pointers to zero, without changing the records length.
     */
    public void reset() {
        bufferPointer = 0;
        oldBufferPointer = 0;
        nrOfFields = 0;
    }

    /**
     * Cut to the needed length and return the resized buffer.
     *
     * @return resized byte array
     */
    public byte[] trim() {
        // Shrinks only an expandable record whose array is larger than the written part, then
        // marks it fixed so buffer.length becomes the logical length for equals and hashCode. Both
        // branches return the live buffer, not a copy. Example: 8 bytes written to the default
        // 64-byte buffer yield an 8-byte array.
        if (expandable && !(buffer.length == bufferPointer)) {
            expandable = false;
            byte[] b = new byte[bufferPointer];
            System.arraycopy(buffer, 0, b, 0, bufferPointer);
            buffer = b;
            return b;
        } else {
            return buffer;
        }
    }

    /**
     * Create new resized byte array and fill it with cleared contents of the buffer.
     *
     * @return resized byte array
     */
    public byte[] trimNew() {
        return trimNew(bufferPointer);
    }

    /**
     * Create new resized byte array and fill it with cleared contents of the buffer.
     *
     * @param length pointer to the buffer
     * @return resized byte array
     */
    public byte[] trimNew(int length) {
        // Throws when length exceeds the buffer size. The result never shares storage with the
        // record.
        byte[] b = new byte[length];
        System.arraycopy(buffer, 0, b, 0, length);
        return b;
    }

    /**
     * Create and return a cleared copy of the buffer.
     *
     * @return cleared copy of the buffer
     */
    public byte[] trimCopy() {
        if (expandable) {
            // An empty expandable record yields null, not an empty array. A fixed record is copied
            // whole, regardless of bufferPointer.
            if (bufferPointer == 0) return null;
            byte[] b = new byte[bufferPointer];
            System.arraycopy(buffer, 0, b, 0, b.length);
            return b;
        } else {
            byte[] b = new byte[buffer.length];
            System.arraycopy(buffer, 0, b, 0, b.length);
            return b;
        }
    }

    /**
     * Copy the cleared buffer to the new byte array.
     *
     * @param target byte array
     */
    public void trimCopy(byte[] target) {
        // target must hold at least bufferPointer bytes.
        System.arraycopy(buffer, 0, target, 0, bufferPointer);
    }

    /**
     * Ensure growth of the buffer.
     *
     * @param newElementLength length of a new element in buffer
     */
    private void ensureSize(int newElementLength) {
        // Grows also when the element exactly fills the remaining space, since only a strict fit
        // returns early. The new size is the needed length plus 64: pointer 60, element 8 and
        // buffer 64 give a new buffer of 132. The whole old array is copied, so bytes past
        // bufferPointer survive.
        if (bufferPointer + newElementLength < buffer.length) return;
        byte[] b = new byte[bufferPointer + newElementLength + growth];
        System.arraycopy(buffer, 0, b, 0, buffer.length);
        buffer = b;
    }

    /**
     * This method moves the pointer to the buffer back to the old position.
     */
    public void unGet() {
        // Only one step back: every get, set and ignore overwrites oldBufferPointer, and
        // nrOfFields is not rolled back.
        bufferPointer = oldBufferPointer;
    }

    /**
     * Hashcode for this record
     *
     * @return hashcode
     */
    public final int hashCode() {
        int h = 0;
        // Uses the same logical length as equals, so equal records get equal hashes. Under 16
        // bytes every byte counts. Longer records sample every len / 8 bytes from offset 0: len 20
        // gives skip 2 and 10 samples at offsets 0, 2, ..., 18. Bytes between samples do not
        // affect the hash.
        int len = expandable ? bufferPointer : buffer.length;
        int off = 0;
        if (len < 16) {
            for (int i = 0; i < len; i++) {
                h = h * 37 + buffer[i];
            }
        } else {
            int skip = len / 8;
            for (int i = len; i > 0; i -= skip, off += skip) {
                h = h * 39 + (int) buffer[off];
            }
        }
        return h;
    }

    /**
     * Compare with other record
     *
     * @param o object
     * @return Are these equals or not.
     */
    public boolean equals(Object o) {
        if (!(o instanceof MvxRecord))
            return false;
        // The cast selects the equals(MvxRecord) overload at compile time, so this does not
        // recurse.
        return this.equals((MvxRecord) o);
    }

    /**
     * Compare with other record
     *
     * @param record a record
     * @return Are these equals or not.
     */
    public boolean equals(MvxRecord record) {
        // An expandable record counts only up to bufferPointer and a fixed one counts its whole
        // array. So an expandable record equals a fixed one only when its pointer matches the
        // other's array length. A null argument throws NullPointerException; equals(Object)
        // returns false for null through instanceof.
        int len = expandable ? bufferPointer : buffer.length;
        int recLen = record.expandable ? record.bufferPointer : record.buffer.length;
        if (len != recLen) return false;
        for (int i = 0; i < len; i++) {
            if (buffer[i] != record.buffer[i]) return false;
        }
        return true;
    }

    /**
     * Compare with MDB
     *
     * @param mdb mdb
     * @return Are these equals or not.
     */
    public boolean equals(GenericMDB mdb) {
        return this.equals(mdb.getRecord(), mdb.getDefinition(), 0);
    }

    /**
     * Compare with formatted record
     *
     * @param record     record
     * @param def formated def
     * @return Are these equals or not.
     */
    public boolean equals(MvxRecord record, GenericDef def) {
        return this.equals(record, def, 0);
    }

    /**
     * Compare with formatted record
     *
     * @param record     record
     * @param def formated def
     * @param lf         logical file name
     * @return Are these equals or not.
     */
    public boolean equals(MvxRecord record, GenericDef def, String lf) {
        return this.equals(record, def, def.getLFNumber(lf));
    }

    /**
     * Compare with formatted record
     *
     * @param record     record
     * @param def formated def
     * @param lfn        logical file number
     * @return Are these equals or not.
     */
    public boolean equals(MvxRecord record, GenericDef def, int lfn) {
        return GenericDef.isEqual(this, record, def, lfn);
    }

    /**
     * Check if the keys of these two records are equal.
     *
     * @param record     record
     * @param recordType mdb recordtype
     * @return Is record key equal or not
     */
    public boolean equalsKey(MvxRecord record, GenericMDB recordType) {
        // -1 is passed through unchanged as nrOfKeys to GenericDef.compRecord.
        return equalsKey(record, recordType, 0, -1);
    }

    /**
     * Check if the keys of these two records are equal.
     *
     * @param record     record
     * @param recordType mdb recordtype
     * @param lf         logical file name
     * @return Is record key equal or not
     */
    public boolean equalsKey(MvxRecord record, GenericMDB recordType, String lf) {
        return equalsKey(record, recordType, recordType.getLFNumber(lf), -1);
    }

    /**
     * Check if the keys of these two records are equal.
     *
     * @param record     record
     * @param recordType mdb recordtype
     * @param lfn        logical file number
     * @return Is record key equal or not
     */
    public boolean equalsKey(MvxRecord record, GenericMDB recordType, int lfn) {
        return equalsKey(record, recordType, lfn, -1);
    }

    /**
     * Check if the keys of these two records are equal.
     *
     * @param record     record
     * @param recordType mdb recordtype
     * @param lf         logical file name
     * @param nrOfKeys   number of keys to compare
     * @return Is record key equal or not
     */
    public boolean equalsKey(MvxRecord record, GenericMDB recordType, String lf, int nrOfKeys) {
        return equalsKey(record, recordType, recordType.getLFNumber(lf), nrOfKeys);
    }

    /**
     * Check if the keys of these two records are equal.
     *
     * @param record     record
     * @param recordType mdb recordtype
     * @param lfn        logical file number
     * @param nrOfKeys   number of keys to compare
     * @return Is record key equal or not
     */
    public boolean equalsKey(MvxRecord record, GenericMDB recordType, int lfn, int nrOfKeys) {
        // Compares the raw buffers through the definition, independent of either bufferPointer.
        return GenericDef.compRecord(this.buffer, record.buffer, lfn, nrOfKeys, recordType.getDefinition()) == 0;
    }

    /**
     * Set char value to record.
     *
     * @param c character to set
     */
    public void set(char c) {
        oldBufferPointer = bufferPointer;
        if (expandable) ensureSize(2);
        // Two bytes, high byte first: 'A' (0x0041) is stored as 0x00, 0x41. getChar reads them in
        // the same order.
        buffer[bufferPointer++] = (byte) (c >>> 8);
        buffer[bufferPointer++] = (byte) (c & 0xff);
        nrOfFields++;
    }

    /**
     * Set boolean value to record.
     *
     * @param b boolean to be set
     */
    public void set(boolean b) {
        oldBufferPointer = bufferPointer;
        if (expandable) ensureSize(1);
        buffer[bufferPointer++] = (byte) (b ? 1 : 0);
        nrOfFields++;
    }

    /**
     * Character Alfa set
     *
     * @param c character
     */
    public void setAlfa(char c) {
        if (charMode == MODE_UNICODE) {
            set(c);
        } else {
            oldBufferPointer = bufferPointer;
            if (expandable) ensureSize(1);
            ASFormatConverter.charToEBCDIC(buffer, bufferPointer++, c);
            nrOfFields++;
        }
    }

    /**
     * Set integer to record.
     *
     * @param value  value to set
     * @param length length to set
     */
    public void set(int value, int length) {
        oldBufferPointer = bufferPointer;
        // The non-zoned numeric form takes length / 2 + 1 bytes: length 7 takes 4 bytes, and
        // length 6 also takes 4. The get, ignore and getNewRecord methods use the same formula and
        // must stay in step with it.
        if (expandable) ensureSize(length / 2 + 1);
        MvxLang.setIntToBytes(buffer, bufferPointer, value, length);
        bufferPointer += length / 2 + 1;
        nrOfFields++;
    }

    /**
     * Adds Zoned integer to record.
     *
     * @param value  value to add
     * @param length length to add
     */
    public void setZoned(int value, int length) {
        oldBufferPointer = bufferPointer;
        // Zoned values take one byte per unit of length.
        if (expandable) ensureSize(length);
        MvxLang.toZonedBytes(buffer, bufferPointer, value, length);
        bufferPointer += length;
        nrOfFields++;
    }

    /**
     * Add integer array to record.
     *
     * @param value  of ints to add
     * @param length to use for adding every element
     */
    public void set(int[] value, int length) {
        oldBufferPointer = bufferPointer;
        int tmpFields = nrOfFields;
        for (int i = 0; i < value.length; i++) {
            set(value[i], length);
        }
        // The whole array counts as one field, because each element's set increments nrOfFields.
        // An empty array writes nothing but still adds one field.
        nrOfFields = tmpFields + 1;
    }

    /**
     * Set long to record.
     *
     * @param value  long to add
     * @param length length to add
     */
    public void set(long value, int length) {
        oldBufferPointer = bufferPointer;
        if (expandable) ensureSize(length / 2 + 1);
        MvxLang.setLongToBytes(buffer, bufferPointer, value, length);
        bufferPointer += length / 2 + 1;
        nrOfFields++;
    }

    /**
     * Add byte array to record.
     *
     * @param value bytes to add
     */
    public void set(byte[] value) {
        oldBufferPointer = bufferPointer;
        if (expandable) ensureSize(value.length);
        // Raw copy with no length prefix; getBinary and ignoreBinary take the length from their
        // array argument.
        System.arraycopy(value, 0, buffer, bufferPointer, value.length);
        bufferPointer += value.length;
        nrOfFields++;
    }

    /**
     * Adds Zoned long to record.
     *
     * @param value  long to add
     * @param length length to add
     */
    public void setZoned(long value, int length) {
        oldBufferPointer = bufferPointer;
        if (expandable) ensureSize(length);
        MvxLang.toZonedBytes(buffer, bufferPointer, value, length);
        bufferPointer += length;
        nrOfFields++;
    }

    /**
     * Add long array to record.
     *
     * @param value  of longs to add
     * @param length to use for adding every element
     */
    public void set(long[] value, int length) {
        int tmpFields = nrOfFields;
        for (int i = 0; i < value.length; i++) {
            set(value[i], length);
        }
        nrOfFields = tmpFields + 1;
    }

    /**
     * Add double to record.
     *
     * @param value  value to be added
     * @param length length to be added
     * @param nrOfDecimals           decimals to be added
     */
    public void set(double value, int length, int nrOfDecimals) {
        oldBufferPointer = bufferPointer;
        if (expandable) ensureSize(length / 2 + 1);
        MvxLang.setDoubleToBytes(buffer, bufferPointer, value, length, nrOfDecimals);
        bufferPointer += length / 2 + 1;
        nrOfFields++;
    }

    /**
     * Add zoned double to record.
     *
     * @param value  value to be added
     * @param length length to be added
     * @param nrOfDec decimals to be added
     */
    public void setZoned(double value, int length, int nrOfDec) {
        oldBufferPointer = bufferPointer;
        if (expandable) ensureSize(length);
        MvxLang.toZonedBytes(buffer, bufferPointer, value, length, nrOfDec);
        bufferPointer += length;
        nrOfFields++;
    }

    /**
     * Add double array to record.
     *
     * @param value  of double elements to be added
     * @param length length to be added
     * @param nrOfDecimals           decimals to be added
     */
    public void set(double[] value, int length, int nrOfDecimals) {
        int tmpFields = nrOfFields;
        oldBufferPointer = bufferPointer;
        for (int i = 0; i < value.length; i++) {
            set(value[i], length, nrOfDecimals);
        }
        nrOfFields = tmpFields + 1;
    }

    /**
     * Set String to record.
     *
     * @param value String to be added
     */
    public void set(String value) {
        oldBufferPointer = bufferPointer;
        // Each char takes two bytes. No length prefix is written, so the reader must know the char
        // count.
        if (expandable) ensureSize(value.length() * 2);
        MvxLang.setStringToBytes(buffer, bufferPointer, value, value.length());
        bufferPointer += value.length() * 2;
        nrOfFields++;
    }

    /**
     * Set String to record.
     *
     * @param value          String to be added
     * @param intendedLength String length to written bytes
     */
    public void set(String value, int intendedLength) {
        oldBufferPointer = bufferPointer;
        // Space for intendedLength chars is reserved, and bufferPointer advances by intendedLength
        // * 2 whatever value.length() is.
        if (expandable) ensureSize(intendedLength * 2);
        MvxLang.setStringToBytes(buffer, bufferPointer, value, intendedLength);
        bufferPointer += intendedLength * 2;
        nrOfFields++;
    }

    /**
     * Set MvxString to record.
     *
     * @param value          MvxString to be added
     * @param intendedLength String length to written bytes
     */
    public void set(MvxString value, int intendedLength) {
        oldBufferPointer = bufferPointer;
        if (expandable) ensureSize(intendedLength * 2);
        MvxLang.setStringToBytes(buffer, bufferPointer, value, intendedLength);
        bufferPointer += intendedLength * 2;
        nrOfFields++;
    }

    /**
     * Set MvxString to record.
     *
     * @param value MvxString to be added
     */

    public void set(MvxString value) {
        // With a multi-occurrence parent, every occurrence is written in cursor order 0..n-1,
        // taking value.length() after each setCursor. The caller's cursor is restored afterwards.
        // ignoreString and getString walk the occurrences the same way, so their byte counts match
        // this one.
        if (value.getParent() != null && value.getParent().getNumberOfOccurances() > 1) {
            int oldCursor = value.getParent().getCursor();
            int nrOfC = value.getParent().getNumberOfOccurances();
            oldBufferPointer = bufferPointer;
            for (int i = 0; i < nrOfC; i++) {
                value.getParent().setCursor(i);
                if (expandable) ensureSize(value.length() * 2);
                MvxLang.setStringToBytes(buffer, bufferPointer, value);
                bufferPointer += value.length() * 2;
            }
            value.getParent().setCursor(oldCursor);
        } else {
            oldBufferPointer = bufferPointer;
            if (expandable) ensureSize(value.length() * 2);
            MvxLang.setStringToBytes(buffer, bufferPointer, value);
            bufferPointer += value.length() * 2;
        }
        // All occurrences together count as one field.
        nrOfFields++;
    }

    /**
     * Set buffer values from the default contents (logical file 0) of an A-type MDB.
     *
     * @param srcMDB MDB to get record values
     */
    public void setMDBRecord(GenericMDB srcMDB) {
        setMDBRecord(srcMDB, 0);
    }

    /**
     * Set buffer values from A-type MDB.
     *
     * @param srcMDB source MDB
     * @param lfn    Logical File Number (location in buffer)
     */
    public void setMDBRecord(GenericMDB srcMDB, int lfn) {
        set(srcMDB.getContentsEx(lfn).getContents());
    }

    /**
     * Set buffer values from A-type MDB.
     *
     * @param srcMDB source MDB
     * @param lfName Logical File Name (location in buffer)
     */
    public void setMDBRecord(GenericMDB srcMDB, String lfName) {
        setMDBRecord(srcMDB, srcMDB.getLFNumber(lfName));
    }

    /**
     * Set MDB record as copy to A-type MDB.
     *
     * @param dstMDB A-type MDB
     */
    public void getMDBRecord(GenericMDB dstMDB) {
        getMDBRecord(dstMDB, 0);
    }

    /**
     * Set MDB record as copy to A-type MDB.
     *
     * @param dstMDB destination MDB
     * @param lfn    Logical File Number (location in buffer)
     */
    public void getMDBRecord(GenericMDB dstMDB, int lfn) {
        // Copies getRecordSize(lfn) bytes starting at bufferPointer into the contents buffer of
        // the MDB and advances the pointer by that size. nrOfFields is unchanged. Throws if fewer
        // bytes remain in this buffer.
        int length = dstMDB.getDefinition().getRecordSize(lfn);
        oldBufferPointer = bufferPointer;
        MvxRecord dstBuffer = dstMDB.getContentsEx(lfn);
        dstMDB.setContents(dstBuffer, lfn);
        System.arraycopy(this.buffer, bufferPointer, dstBuffer.buffer, 0, length);
        bufferPointer += length;
    }

    /**
     * Set MDB record as copy to A-type MDB.
     *
     * @param dstMDB destination MDB
     * @param lfName Logical File Name (location in buffer)
     */
    public void getMDBRecord(GenericMDB dstMDB, String lfName) {
        getMDBRecord(dstMDB, dstMDB.getLFNumber(lfName));
    }


    /**
     * Set all buffers from given A-Type MDB.
     * Takes only record specified by lfn.
     * Method resets this record.
     *
     * @param dstMDB MDB to set record
     */
    public void setRecord(GenericMDB dstMDB) {
        setRecord(dstMDB, 0);
    }

    /**
     * Set all buffers from given A-Type MDB.
     * Takes only record specified by lfn.
     * Method resets this record.
     *
     * @param dstMDB MDB to set record
     * @param lfName Logical File Name
     */
    public void setRecord(GenericMDB dstMDB, String lfName) {
        setRecord(dstMDB, dstMDB.getDefinition().getLFNumber(lfName));
    }

    /**
     * Set all buffers from given A-Type MDB.
     * Takes only record specified by lfn.
     * Method resets this record.
     *
     * @param dstMDB  MDB to set record
     * @param lfNumber Logical File Number (location in buffer)
     */
    public void setRecord(GenericMDB dstMDB, int lfNumber) {
        this.reset();
        int recordSize = dstMDB.getDefinition().getRecordSize(lfNumber);
        // The buffer is replaced only when too small, never shrunk. Bytes past recordSize keep
        // their old content, and for a fixed record they still count in equals and hashCode. The
        // expandable flag is left as it is.
        if (recordSize > buffer.length) {
            buffer = new byte[recordSize];
        }
        System.arraycopy(dstMDB.getContentsEx(lfNumber).buffer, 0, buffer, 0, recordSize);
        bufferPointer += recordSize;
        // After the reset this leaves exactly one field.
        nrOfFields++;
    }

    /**
     * Ignore record. Works like set(), but only the bufferpointer is moved.
     */
    public void ignore(GenericMDB mdb) {
        ignore(mdb, 0);
    }

    /**
     * Ignore record. Works like set(), but only the bufferpointer is moved.
     */
    public void ignore(GenericMDB mdb, String lfName) {
        ignore(mdb, mdb.getLFNumber(lfName));
    }

    /**
     * Ignore record. Works like set(), but only the bufferpointer is moved.
     */
    public void ignore(GenericMDB mdb, int lfn) {
        oldBufferPointer = bufferPointer;
        // Advances by the definition's record size without a bounds check. nrOfFields is
        // unchanged, as in all ignore methods.
        bufferPointer += mdb.getDefinition().getRecordSize(lfn);
    }

    /**
     * Ignore char.
     */
    public void ignoreChar() {
        oldBufferPointer = bufferPointer;
        bufferPointer += 2;
    }

    /**
     * Ignore boolean.
     */
    public void ignoreBoolean() {
        oldBufferPointer = bufferPointer;
        bufferPointer += 1;
    }

    /**
     * Ignore alfa char.
     */
    public void ignoreCharAlfa() {
        if (charMode == MODE_UNICODE) {
            ignoreChar();
        } else {
            oldBufferPointer = bufferPointer;
            bufferPointer += 1;
        }
    }

    /**
     * Ignore integer value.
     * @param length length
     */
    public void ignoreInt(int length) {
        oldBufferPointer = bufferPointer;
        bufferPointer += length / 2 + 1;
    }

    /**
     * Ignore int zoned value.
     * @param length length
     */
    public void ignoreIntZoned(int length) {
        oldBufferPointer = bufferPointer;
        bufferPointer += length;
    }

    /**
     * Ignore ints array.
     * @param destArray destination array
     * @param elemLength element length
     */
    public void ignoreIntArray(int[] destArray, int elemLength) {
        int tmpOldBufferPointer = bufferPointer;
        for (int i = 0; i < destArray.length; i++) {
            ignoreInt(elemLength);
        }
        // Restored so that one unGet rewinds the whole array rather than just the last element.
        oldBufferPointer = tmpOldBufferPointer;
    }

    /**
     * Ignore long value.
     * @param length length
     */
    public void ignoreLong(int length) {
        oldBufferPointer = bufferPointer;
        bufferPointer += length / 2 + 1;
    }

    /**
     * Ignore long zoned value.
     * @param length length
     */
    public void ignoreLongZoned(int length) {
        oldBufferPointer = bufferPointer;
        bufferPointer += length;
    }

    /**
     * Ignore long array.
     * @param destArray destination value
     * @param elemLength element length
     */
    public void ignoreLongArray(long[] destArray, int elemLength) {
        int tmpOldBufferPointer = bufferPointer;
        for (int i = 0; i < destArray.length; i++) {
            ignoreLong(elemLength);
        }
        oldBufferPointer = tmpOldBufferPointer;
    }

    /**
     * Ignore double value.
     * @param length length
     * @param nrOfDecimals number of decimals
     */
    public void ignoreDouble(int length, int nrOfDecimals) {
        // The width depends only on length; nrOfDecimals does not change the byte count.
        oldBufferPointer = bufferPointer;
        bufferPointer += length / 2 + 1;
    }

    /**
     * Ignore zoned double value.
     * @param length length
     * @param nrOfDec decimals
     */
    public void ignoreDoubleZoned(int length, int nrOfDec) {
        oldBufferPointer = bufferPointer;
        bufferPointer += length;
    }

    /**
     * Ignore double array.
     * @param destArray destination array
     * @param length length
     * @param nrOfDecimals number of decimals
     */
    public void ignoreDoubleArray(double[] destArray, int length, int nrOfDecimals) {
        int tmpOldBufferPointer = bufferPointer;
        for (int i = 0; i < destArray.length; i++) {
            ignoreDouble(length, nrOfDecimals);
        }
        oldBufferPointer = tmpOldBufferPointer;
    }

    /**
     * Ignore MvxString value.
     * @param dest destination value
     */
    public void ignoreString(MvxString dest) {
        if (dest.getParent() != null && dest.getParent().getNumberOfOccurances() > 1) {
            int oldCursor = dest.getParent().getCursor();
            int nrOfC = dest.getParent().getNumberOfOccurances();
            oldBufferPointer = bufferPointer;
            for (int i = 0; i < nrOfC; i++) {
                dest.getParent().setCursor(i);
                bufferPointer += dest.length() * 2;
            }
            dest.getParent().setCursor(oldCursor);
        } else {
            oldBufferPointer = bufferPointer;
            bufferPointer += dest.length() * 2;
        }
    }

    /**
     * Ignore binary buffer (byte array).
     * @param value destination value
     */
    public void ignoreBinary(byte[] value) {
        oldBufferPointer = bufferPointer;
        bufferPointer += value.length;
    }

    /**
     * Ignore alfa string.
     * @param dest destination string
     */
    public void ignoreStringAlfa(MvxString dest) {
        if (charMode == MODE_UNICODE) {
            ignoreString(dest);
        } else {
            oldBufferPointer = bufferPointer;
            // In this mode only dest.length() bytes, one per char, are skipped for the current
            // occurrence. setAlfa and getStringAlfa do the same.
            bufferPointer += dest.length();
        }
    }

    /**
     * Ignore string array.
     * @param dest destination array
     */
    public void ignoreStringArray(MvxString[] dest) {
        int tmpOldBufferPointer = bufferPointer;
        for (int i = 0; i < dest.length; i++) {
            ignoreString(dest[i]);
        }
        oldBufferPointer = tmpOldBufferPointer;
    }

    /**
     * Set alfa string.
     * @param value alfa string
     */
    public void setAlfa(MvxString value) {
        if (charMode == MODE_UNICODE) {
            set(value);
        } else {
            oldBufferPointer = bufferPointer;
            if (expandable) ensureSize(value.length());
            // The converter is given bufferPointer + 1 here and in getStringAlfa; change both
            // together or EBCDIC strings no longer read back where they were written. In EBCDIC
            // mode each char takes one byte.
            ASFormatConverter.rpgStringToEBCDIC(value, buffer, bufferPointer + 1, value.length());
            bufferPointer += value.length();
            nrOfFields++;
        }
    }

    /**
     * Set MvxStrings array.
     * @param value MvxStrings array
     */
    public void set(MvxString[] value) {
        int tmpFields = nrOfFields;
        for (int i = 0; i < value.length; i++) {
            set(value[i]);
        }
        nrOfFields = tmpFields + 1;
    }

    /**
     * Get Char.
     *
     * @return char from bufer
     */
    public char getChar() {
        oldBufferPointer = bufferPointer;
        char c = (char) (buffer[bufferPointer++] << 8);
        // The low byte is masked with 0xff because a byte widens with sign extension; the high
        // byte's extra sign bits are cut off by the char cast.
        return (char) (c | (buffer[bufferPointer++] & 0xff));
    }

    /**
     * Get Boolean.
     *
     * @return boolean from bufer
     */
    public boolean getBoolean() {
        oldBufferPointer = bufferPointer;
        // Any nonzero byte reads as true, though set(boolean) writes only 1 or 0.
        return (buffer[bufferPointer++] != 0);
    }

    /**
     * Get Char Alfa.
     *
     * @return alfa char from bufer
     */
    public char getCharAlfa() {
        if (charMode == MODE_UNICODE) {
            return getChar();
        } else {
            oldBufferPointer = bufferPointer;
            // EBCDIC mode reads one byte per char.
            return ASFormatConverter.EBCDICtoChar(buffer, bufferPointer++);
        }
    }

    /**
     * Get Integer.
     *
     * @param length integer length it bytes
     * @return int value from buffer
     */
    public int getInt(int length) {
        oldBufferPointer = bufferPointer;
        int i = MvxLang.getIntFromBytes(length, buffer, bufferPointer);
        bufferPointer += length / 2 + 1;
        return i;
    }

    /**
     * Get zoned Int
     *
     * @param length length
     * @return int value from buffer
     */
    public int getIntZoned(int length) {
        oldBufferPointer = bufferPointer;
        int i = MvxLang.getIntFromZonedBytes(buffer, bufferPointer, length);
        bufferPointer += length;
        return i;
    }

    /**
     * Get Integer array.
     *
     * @param destArray  destination int array
     * @param elemLength element length in bytes
     */
    public void getIntArray(int[] destArray, int elemLength) {
        int tmpOldBufferPointer = bufferPointer;
        for (int i = 0; i < destArray.length; i++) {
            destArray[i] = getInt(elemLength);
        }
        oldBufferPointer = tmpOldBufferPointer;
    }

    /**
     * Get long value.
     * @param length length
     */
    public long getLong(int length) {
        oldBufferPointer = bufferPointer;
        long l = MvxLang.getLongFromBytes(length, buffer, bufferPointer);
        bufferPointer += length / 2 + 1;
        return l;
    }

    /**
     * Get long zoned value.
     * @param length length
     */
    public long getLongZoned(int length) {
        oldBufferPointer = bufferPointer;
        long i = MvxLang.getLongFromZonedBytes(buffer, bufferPointer, length);
        bufferPointer += length;
        return i;
    }

    /**
     * Get long array.
     * @param destArray destination array
     * @param elemLength element length
     */
    public void getLongArray(long[] destArray, int elemLength) {
        int tmpOldBufferPointer = bufferPointer;
        for (int i = 0; i < destArray.length; i++) {
            destArray[i] = getLong(elemLength);
        }
        oldBufferPointer = tmpOldBufferPointer;
    }

    /**
     * Get double.
     *
     * @param length         length in byte
     * @param nrOfDecimals number of decimals
     * @return double value from buffer
     */
    public double getDouble(int length, int nrOfDecimals) {
        oldBufferPointer = bufferPointer;
        double d = MvxLang.getDoubleFromBytes(length, nrOfDecimals, buffer, bufferPointer);
        bufferPointer += length / 2 + 1;
        return d;
    }

    /**
     * Get zoned double.
     *
     * @param length         length in byte
     * @param nrOfDec number of decimals
     * @return double value from buffer
     */
    public double getDoubleZoned(int length, int nrOfDec) {
        oldBufferPointer = bufferPointer;
        double i = MvxLang.getDoubleFromZonedBytes(buffer, bufferPointer, length, nrOfDec);
        bufferPointer += length;
        return i;
    }

    /**
     * Get double array.
     *
     * @param destArray   destination double array
     * @param length         element length in bytes
     * @param nrOfDecimals number of decimals
     */
    public void getDoubleArray(double[] destArray, int length, int nrOfDecimals) {
        int tmpOldBufferPointer = bufferPointer;
        for (int i = 0; i < destArray.length; i++) {
            destArray[i] = getDouble(length, nrOfDecimals);
        }
        oldBufferPointer = tmpOldBufferPointer;
    }

    /**
     * Get MvxString.
     *
     * @param dest buffer string value
     */
    public void getString(MvxString dest) {
        if (dest.getParent() != null && dest.getParent().getNumberOfOccurances() > 1) {
            int oldCursor = dest.getParent().getCursor();
            int nrOfC = dest.getParent().getNumberOfOccurances();
            oldBufferPointer = bufferPointer;
            for (int i = 0; i < nrOfC; i++) {
                dest.getParent().setCursor(i);
                MvxLang.getCharsFromBytes(dest.value(), dest.offset, dest.length(), buffer, bufferPointer);
                bufferPointer += dest.length() * 2;
            }
            dest.getParent().setCursor(oldCursor);
        } else {
            oldBufferPointer = bufferPointer;
            MvxLang.getCharsFromBytes(dest.value(), dest.offset, dest.length(), buffer, bufferPointer);
            bufferPointer += dest.length() * 2;
        }
    }

    /**
     * Get binary buffer (byte array).
     * @param value destination byte array
     */
    public void getBinary(byte[] value) {
        oldBufferPointer = bufferPointer;
        System.arraycopy(buffer, bufferPointer, value, 0, value.length);
        bufferPointer += value.length;
    }

    /**
     * Get MvxString.
     *
     * @param dest   destination MvxString
     * @param length length of the MvxString in chars
     * @param pad    if true, the rest (if any) of MvxString dest is padded with spaces
     */
    public void getString(MvxString dest, int length, boolean pad) {
        if (dest.getParent() != null && dest.getParent().getNumberOfOccurances() > 1) {
            int oldCursor = dest.getParent().getCursor();
            int nrOfC = dest.getParent().getNumberOfOccurances();
            oldBufferPointer = bufferPointer;
            for (int i = 0; i < nrOfC; i++) {
                dest.getParent().setCursor(i);
                MvxLang.getCharsFromBytes(dest.value(), dest.offset, length, buffer, bufferPointer);
                // Advances by the given length, not dest.length(), so the given length defines the
                // layout.
                bufferPointer += length * 2;
            }
            dest.getParent().setCursor(oldCursor);
        } else {
            oldBufferPointer = bufferPointer;
            MvxLang.getCharsFromBytes(dest.value(), dest.offset, length, buffer, bufferPointer);
            bufferPointer += length * 2;
        }
        // Chars from index length up to dest.length() are set to spaces. Nothing changes when
        // length is not smaller than dest.length().
        if (pad) {
            for (int i = length; i < dest.length(); i++) dest.setCharAt(i, ' ');
        }
    }

    /**
     * Get alfa string.
     * @param dest after getting of buffers this string will filled with data
     */
    public void getStringAlfa(MvxString dest) {
        if (charMode == MODE_UNICODE) {
            getString(dest);
        } else {
            oldBufferPointer = bufferPointer;
            // Same bufferPointer + 1 start as setAlfa.
            ASFormatConverter.EBCDICToRpgString(dest, buffer, bufferPointer + 1, dest.length());
            bufferPointer += dest.length();
        }
    }

    /**
     * Get MvxString array.
     * @param dest destination MvxStrings array
     */
    public void getStringArray(MvxString[] dest) {
        int tmpOldBufferPointer = bufferPointer;
        for (int i = 0; i < dest.length; i++) {
            getString(dest[i]);
        }
        oldBufferPointer = tmpOldBufferPointer;
    }

    /**
     * returns length of modified buffer.
     *
     * @return length of the buffer
     */
    public int length() {
        // This is the current read/write position, not the array capacity. On a record built from
        // a byte array it starts at the array length.
        return bufferPointer;
    }

    /**
     * set new buffer.
     *
     * @param newBuffer new byte buffer
     */
    public void setContents(byte[] newBuffer) {
        // bufferPointer and nrOfFields keep their values; call reset before reading the new
        // contents from the start.
        buffer = newBuffer;
    }

    /**
     * get buffer contents.
     *
     * @return byte buffer contents
     */
    public byte[] getContents() {
        return buffer;
    }

    /**
     * creates a resized clone of this MvxRecord buffer.
     *
     * @param length of new buffer
     * @return cloned MvxRecord
     */
    public MvxRecord cloneTrim(int length) {
        // Clamped to the buffer size. The clone is fixed-size with bufferPointer 0. It copies
        // nrOfFields but not charMode, so it starts in Unicode mode.
        if (buffer.length < length) length = buffer.length;
        MvxRecord mr = new MvxRecord(length, nrOfFields);
        System.arraycopy(buffer, 0, mr.buffer, 0, length);
        return mr;
    }

    /**
     * Returns cloned MvxRecord used buffer size.
     *
     * @return cloned used MvxRecord buffer
     */
    public MvxRecord cloneTrim() {
        return cloneTrim(expandable ? bufferPointer : buffer.length);
    }   

    /**
     * Test
     *
     * @param args the command line (arguments)
     */
    public static void main(String[] args) {

        MvxString R1 = new MvxString(3, "ABC");
        int i1 = 123;
        MvxRecord mr = new MvxRecord();
        mr.reset();
        mr.set(R1);
        mr.set(i1, 3);
        // trim shrinks the 64-byte buffer to the 8 written bytes (6 for "ABC", 2 for length 3).
        // reset then rewinds for reading.
        mr.trim();
        mr.reset();
        mr.getString(R1);
        KQLOG.D("R1 = " + R1);
        // unGet steps back over the string just read, so the same 6 bytes are read again; getInt
        // then reads bytes 6 and 7.
        mr.unGet();
        mr.getString(R1);
        KQLOG.D("R1 = " + R1);
        i1 = mr.getInt(3);
        KQLOG.D("i1 = " + i1);
        mr.unGet();
        i1 = mr.getInt(3);
        KQLOG.D("i1 = " + i1);
    }
}
