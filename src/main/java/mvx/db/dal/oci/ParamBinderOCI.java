/*
 * Binds values to an MvxPreparedStatement by cutting byte records and keys at the field or key
 * offsets that GenericDef gives for the layout lf. String values are first converted to bytes
 * through MvxString and MvxLang. Each bind method returns how many parameter positions it filled,
 * so the caller can move its index forward. Every failure is logged and rethrown as a
 * DALException.
 */
package mvx.db.dal.oci;

import java.sql.PreparedStatement;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.ParamBinder;
import mvx.db.sql.MvxPreparedStatement;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class ParamBinderOCI extends ParamBinder {

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.oci.ParamBinderOCI", version);
	}

	// Binds new values who are to be written to the DB
	// The new values are stored in the Task
	protected int bindNewParams(int startIndex, PreparedStatement prep,
			DALSubTask task) {

		// The new values are trimmed before binding. With no selection, the whole buffer is bound
		// to nrOfFields columns in a single call. Otherwise only fields whose selection byte is
		// above 1 are bound, each to the next free position. selection must hold at least
		// nrOfFields entries.
		MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;

		byte[] selection;

		selection = task.getSelection();
		int nrValsSet =0;
		GenericDef def = task.getDef();
		int lf = task.getLF();
		int nrOfFields = task.getDef().getNrOfFields(lf);
		byte[] data = task.getNewVals().trim(); 
		try {

			if (selection == null) {
				mvxPrep.setBytesToCol(startIndex, nrOfFields, data, 0, data.length);
				nrValsSet = nrOfFields;
			} else {
				for (int i = 0; i < nrOfFields; i++) {
					if (selection[i] > 1) { 

						int strOffset = def.getFieldOffset(i, lf);
						// The last field runs to the end of data; any other field ends where the
						// next one starts. Example: offsets 0, 10 and 14, data length 20 and
						// selection {0,2,2} bind bytes 10..14 at startIndex and 14..20 at
						// startIndex+1, and the method returns 2.
						int endOffset = (((i + 1 ) == nrOfFields)?data.length:def.getFieldOffset(i+1,lf));
						mvxPrep.setBytesToCol(startIndex+(nrValsSet), 1, data, strOffset, endOffset - strOffset);
						nrValsSet += 1;
					

					}
				}
			}
		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.oci.ParamBinderOCI.bindNewParams:"
					+ e.getMessage());
			throw new DALException(e);
		}
		return nrValsSet;
	}

	private byte[] getFieldAsBytes(String value, GenericDef def, int lf,
			int fieldIndex) {

		byte[] b = null;

		// Type 0 (string) gets a buffer of twice the field length. Type 1 (numeric) gets
		// fieldLength/2+1 bytes, so length 7 gives 4 bytes, and the value is parsed as int, long
		// or double. Any other type returns null.
		int fieldType = def.getFieldType(fieldIndex, lf);
		if (fieldType == 0) {
			// String
			int fieldLength = def.getFieldLength(fieldIndex, lf);
			b = new byte[fieldLength * 2];

			MvxString str = new MvxString(fieldLength, value);
			MvxLang.setStringToBytes(b, 0, str);

		} else if (fieldType == 1) {
			// Numeric
			int fieldLength = def.getFieldLength(fieldIndex, lf);
			b = new byte[(fieldLength / 2 + 1)];

			int nrDec = def.getFieldNrOfDecimals(fieldIndex, lf);
			if (nrDec == 0) {
				// Lengths below 10 are parsed as int and longer ones as long; a value that does
				// not parse throws and ends up as a DALException in the caller.
				if (fieldLength < 10) {
					int intValue = Integer.parseInt(value);
					MvxLang.setIntToBytes(b, 0, intValue, fieldLength);
				} else {
					long lvalue = Long.parseLong(value);
					MvxLang.setLongToBytes(b, 0, lvalue, fieldLength);

				}
			} else {
				double val = Double.valueOf(value).doubleValue();
				MvxLang.setDoubleToBytes(b, 0, val, (fieldLength), nrDec);

			}

		}
		return b;

	}

	// Binds the key fields for a given key
	public int bindKeyFields(int startIndex, PreparedStatement prep,
			byte[] key, int fieldIndex, int nrOfKeyFields, GenericDef def,
			int lf) {

		MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;

		try {

			// The slice spans nrOfKeyFields consecutive key fields. If the range reaches the last
			// key field present for this key length, it ends at key.length. Example: key offsets
			// 0, 6 and 12 with a 16-byte key give 3 fields, so fieldIndex 1 with 2 fields binds
			// bytes 6..16.
			int startOffset = def.getKeyOffset(lf, fieldIndex);
			int endOffset = 0;
			int totNrKeys = def.getNrOfKeyFields(key.length, lf);
			if ((fieldIndex + nrOfKeyFields) >= totNrKeys) {
				endOffset = key.length;
			} else {
				endOffset = def.getKeyOffset(lf, fieldIndex + nrOfKeyFields);
			}

			mvxPrep.setBytesToCol(startIndex, nrOfKeyFields, key, startOffset,
					endOffset - startOffset);
		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.oci.ParamBinderOCI.bindKeyFields:"
					+ e.getMessage());
			e.printStackTrace();
			throw new DALException(e);
			
		}

		return nrOfKeyFields;

	}

	// Binds one key field for a specific key.
	// Translates and binds the key to the correct datatype.
	// This means that the result is an equivalent (byte) represetation of the
	// index
	// key
	public int bindKeyField(int index, PreparedStatement prep, byte[] key,
			int keyIndex, GenericDef def, int lf) {

		MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;

		try {

			// A single key field is bound; the last key field present in the key extends to the
			// key's end.
			int startOffset = def.getKeyOffset(lf, keyIndex);
			int totNrKeys = def.getNrOfKeyFields(key.length, lf);
			int endOffset = 0;

			if(keyIndex == (totNrKeys-1)) {
				endOffset = key.length;
			} else {
				endOffset = def.getKeyOffset(lf, keyIndex + 1);
			}

			mvxPrep.setBytesToCol(index, 1, key, startOffset, endOffset
					- startOffset);

		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.oci.ParamBinderOCI.bindKeyField:"
					+ e.getMessage());
			throw new DALException(e);
			
		}
		
		return 1;
	}
	// Binds one key field for a specific key.
	// Translates and binds the key to the correct datatype.
	// This means that the result is an equivalent (byte) represetation of the
	// index
	// key
	public int bindKeyField(int index, PreparedStatement prep, String val,
			int keyIndex, GenericDef def, int lf) {

		MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
		// Only type 0 (string) keys are supported. Any other type throws inside the try, so it
		// reaches the caller as a DALException that wraps another one.
		int fieldType = def.getKeyType(lf, keyIndex);
		byte[] b = null;

		try {
			switch (fieldType) {
			case 0:
				int fieldLength = def.getKeyLength(lf, keyIndex);
				b = new byte[fieldLength * 2];
				MvxString mvxStr = new MvxString(fieldLength, val);
				MvxLang.setStringToBytes(b, 0, mvxStr);
				mvxPrep.setBytesToCol(index, 1, b, 0, b.length);
				break;
				
			default:
				String msg = "Unknown datatype " + fieldType;
				throw new DALException(msg);
			}
		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.oci.ParamBinderOCI.bindKeyField:"
					+ e.getMessage());
			throw new DALException(e);
		}
		return 1;

	}

	// Binds a specific record to the prepared (sql) stmt
	// Translates the BInary represenetation and binds it to the correct
	// datatype
	public int bindRecord(int index, PreparedStatement prep, byte[] rec,
			int nrOfFields, GenericDef def, int lf) {

		// A null selection binds the whole record at once.
		return bindRecordSelected(index,prep,rec,nrOfFields,def,lf,null);

	}
	  
	
	public int bindRecordSelected(int index, PreparedStatement prep, byte[] data,
			int nrOfFields, GenericDef def, int lf, byte[] selection) {
		MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
		int nrValsSet =0;
		
		try {
			// The slicing matches bindNewParams, but the data is used as given, not trimmed.
			if (selection == null) {
				mvxPrep.setBytesToCol(index,nrOfFields, data, 0, data.length);
				nrValsSet = nrOfFields;
			} else {
				for (int i = 0; i < nrOfFields; i++) {
					if (selection[i] > 1) { 
						
						int strOffset = def.getFieldOffset(i, lf);
						int endOffset = (((i + 1 ) == nrOfFields)?data.length:def.getFieldOffset(i+1,lf));
						mvxPrep.setBytesToCol(index+nrValsSet, 1, data, strOffset, endOffset - strOffset);
						nrValsSet += 1;
					

					}
				}
			}
		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.oci.ParamBinderOCI.bindNewParams:"
					+ e.getMessage());
			throw new DALException(e);
		}
		return nrValsSet;
		
	}

	public int bindField(int index, PreparedStatement prep, String val,
			int fieldIndex, GenericDef def, int lf) {

		MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
		try {

			// If the field type is neither 0 nor 1, b is null and the length access fails; the
			// catch turns that into a DALException.
			byte[] b = getFieldAsBytes(val, def, lf, fieldIndex);

			mvxPrep.setBytesToCol(index, 1, b, 0, b.length);
		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.oci.ParamBinderOCI.bindField:"
					+ e.getMessage());
			throw new DALException(e);
			
		}
		return 1;
	}

	// fieldIndex is the id of the field (gives byte posision in record)
	public int bindField(int index, PreparedStatement prep, byte[] rec,
			int fieldIndex, GenericDef def, int lf) {
		MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
		try {
			// The last field of the layout extends to rec.length, which lets a shorter or longer
			// record still bind its tail.
			int startOffset = def.getFieldOffset(fieldIndex, lf);
			int endOffset = 0;
			int totNrFields = def.getNrOfFields(lf);
			if (fieldIndex == (totNrFields-1)) {
				endOffset = rec.length;
			} else {
				endOffset = def.getFieldOffset(fieldIndex + 1, lf);
			}

			mvxPrep.setBytesToCol(index, 1, rec, startOffset, endOffset - startOffset);
		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.oci.ParamBinderOCI.bindField:"
					+ e.getMessage());
			throw new DALException(e);
			 
		}
		return 1;
	}
}
