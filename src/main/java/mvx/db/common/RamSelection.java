/*
 * Collects field selections for a query in two slots: slot 0 holds the selection passed to the
 * constructor, and slot 1 gathers every selection appended through addSelection. setSelection
 * parses tab-separated triples, packs each into one int of metaData, converts its value to bytes
 * through getValueInBytes and appends them to slot 1. clearSelection empties only slot 1, so the
 * constructor's selection stays in place.
 */
package mvx.db.common;

import mvx.util.MvxStringTokenizer;

import mvx.app.common.MvxLang;

public class RamSelection
{

	/**
	 * Each metaData entry describes one field selection:
	 * the field number is kept from bit 16 upwards,
	 * the position of the entry in bits 8 to 15
	 * and the operator flags in the low byte.
	 */

	public int[][] metaData = new int[2][];
	/**
	 * buffer[k][i] holds the value bytes for the entry metaData[k][i].
	 */
	public byte[][][] buffer = new byte[2][][];
	/**
	 * Entry counts of slot 1; addedMetaLength is also the position the next appended entry
	 * receives.
	 */
	public int addedMetaLength = 0;
	public int addedBufferLength = 0;
	public boolean tempSelection = false;

	public RamSelection()
	{
	}

	public RamSelection(int[] metaData, byte[][] buffer)
	{
		this.metaData[0] = metaData;
		this.buffer[0] = buffer;
	}
	
	public void addSelection(int[] metaData, byte[][] buffer)
	{
		// The first addition keeps the caller's arrays and their position bits as they are.
		if (addedMetaLength == 0) {
			this.metaData[1] = metaData;
			this.buffer[1] = buffer;
		} else {
			int bufLen = buffer.length;
			int metaLen = metaData.length;

			for (int i = 0; i < metaData.length; i++) {
				// Rewrites bits 8 to 15 in the caller's own array to the entry's place in the
				// combined list, e.g. with 3 entries stored, incoming entry 1 gets position 4.
				metaData[i] = (metaData[i] & ~0xff00) | ((i + (addedMetaLength)) << 8);
			}
			int[] tempMetaData = new int[addedMetaLength + metaLen];
			byte[][] tempBuffer = new byte[addedBufferLength + bufLen][];
			System.arraycopy(this.metaData[1], 0, tempMetaData, 0, addedMetaLength);
			System.arraycopy(this.buffer[1], 0, tempBuffer, 0, addedBufferLength);
			System.arraycopy(metaData, 0, tempMetaData, addedMetaLength, metaLen);
			System.arraycopy(buffer, 0, tempBuffer, addedBufferLength, bufLen);

			this.metaData[1] = tempMetaData;
			this.buffer[1] = tempBuffer;
		}

		addedMetaLength += metaData.length;
		addedBufferLength += buffer.length;
	}
	
	/**
	 * Set Database selection made with tab separated triples of
	 * <code>[field number] [EQ][NE][LE][LT][GE][GT][LK] [value]</code>.
	 * 
	 * @param def Database schema definition
	 * @param scan selection triples
	 * @param lfn Logical File Number in which selection is made
	 * @param or true to OR each field with the previous selection
	 */
	public void setSelection(GenericDef def, String scan, int lfn, boolean or)
	{

		MvxStringTokenizer strTok = new MvxStringTokenizer(scan, "\t");
		// Integer division drops an incomplete trailing triple: 7 tokens give 2 fields and the
		// last token is never read.
		int nrOfFields = strTok.countTokens() / 3;
		int[] scanFields = new int[nrOfFields];
		String[] scanOp = new String[nrOfFields];
		String[] scanVals = new String[nrOfFields];

		int[] metaData = new int[nrOfFields];
		byte[][] bufferData = new byte[nrOfFields][];

		for (int i = 0; i < nrOfFields; i++) {
			scanFields[i] = Integer.parseInt(strTok.nextToken());
			scanOp[i] = strTok.nextToken();
			scanVals[i] = strTok.nextToken();
		}

		for (int i = 0; i < scanFields.length; i++)
		{
			// Example: field 12, entry 1, operator NE packs to (12 << 16) | (1 << 8) | 0x04 =
			// 786692.
			metaData[i] |= (scanFields[i] << 16);
			metaData[i] |= (i << 8);

			// EQ sets no operator bit, so an unrecognised operator also encodes as EQ.
			if (scanOp[i].startsWith("EQ"))
			{
			}
			else if (scanOp[i].startsWith("NE"))
			{
				metaData[i] |= 0x04;
			}
			else if (scanOp[i].startsWith("LK"))
			{
				metaData[i] |= 0x80;
			}
			else if (scanOp[i].startsWith("GT"))
			{
				metaData[i] |= 0x20;
			}
			else if (scanOp[i].startsWith("GE"))
			{
				metaData[i] |= 0x40;
			}
			else if (scanOp[i].startsWith("LT"))
			{
				metaData[i] |= 0x08;
			}
			else if (scanOp[i].startsWith("LE"))
			{
				metaData[i] |= 0x10;
			}
			// A trailing U, as in LKU, uppercases the value before it is converted.
			if (scanOp[i].endsWith("U"))
				scanVals[i] = scanVals[i].toUpperCase();
			
			// The 0x02 bit goes on the first field of the first selection added, and on every
			// field when or is true.
			if ((addedMetaLength == 0 && i == 0) || or)
				metaData[i] |= 0x02;

			bufferData[i] = getValueInBytes(def, scanVals[i], scanFields[i], lfn);
		}
		this.addSelection(metaData, bufferData);
	}

	private byte[] getValueInBytes(GenericDef def, String value, int fieldIndex, int lfn)
	{
		byte[] vals = null;
		int fieldLength = def.getFieldByteLength(lfn, fieldIndex);
		// Type 0 is stored as characters, at most fieldLength / 2 of them, e.g. 5 characters for a
		// 10-byte field.
		if (def.getFieldType(fieldIndex, lfn) == 0)
		{
			vals = new byte[fieldLength];
			int len = fieldLength / 2 > value.length() ? value.length() : fieldLength / 2;
			MvxLang.setCharsToBytes(vals, 0, value.toCharArray(), 0, len);
		}
		else
		{
			// Other types are numeric: decimals go through a double, lengths above 9 through a
			// long, the rest through an int; text that cannot be parsed throws
			// NumberFormatException.
			value = value.trim();
			int nrOfDecimals = def.getFieldNrOfDecimals(fieldIndex, lfn);
			if (nrOfDecimals > 0)
			{
				vals = new byte[fieldLength];
				MvxLang.setDoubleToBytes(vals, 0, Double.valueOf(value), def.getFieldLength(fieldIndex, lfn), nrOfDecimals);
			}
			else if (def.getFieldLength(fieldIndex, lfn) > 9)
			{
				vals = new byte[fieldLength];
				MvxLang.setLongToBytes(vals, 0, Long.parseLong(value), def.getFieldLength(fieldIndex, lfn));
			}
			else
			{
				vals = new byte[fieldLength];
				MvxLang.setIntToBytes(vals, 0, Integer.parseInt(value), def.getFieldLength(fieldIndex, lfn));
			}
		}
		return vals;
	}
	
	public void clearSelection()
	{
		this.metaData[1] = null;
		this.buffer[1] = null;
		this.addedMetaLength = 0;
		this.addedBufferLength = 0;
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

}
