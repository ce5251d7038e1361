/*
 * Converts between fixed-layout record bytes and text forms for searching and transfer. The key
 * extractors pick a logical file, which is the first LF the definition marks unique, or else the
 * one numbered "00". They join each of its key fields' names and URL-encoded values into a
 * comma-separated string, and setKey reads such a string back into a GenericMDB. The data
 * extractors walk every field of a given LF and either collect name/value pairs into a map or
 * write them to a stream. All paths decode bytes through the two private helpers, which turn type
 * 0 fields into characters and type 1 fields into numbers and skip any other type.
 */
package mvx.db.search;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.dal.DALSubTask;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class DbUtil {
	
	
	/**
	 * Extract the encoded key for this key table and its corresponding LF
	 * @param currentTask
	 * @return encoded key string
	 */
	
	public static String extractKeyStringFromKey(DALSubTask currentTask)
	{
		GenericDef def		= currentTask.getDef();
		// The unique-LF search below overrides this lookup, so the "00" number is kept only when
		// no LF of the definition is unique.
		int lf00= def.getLFNumber("00");
		for (int i=0; i < def.getNrOfLFs(); i++)
		{
			if (def.isLFUnique(i))
			{
				lf00 = i;
				break;
			}
		}
		// -1 here means neither a unique LF nor an LF numbered "00" exists, so there is no key
		// layout to build from.
		if (lf00 == -1 )
			return null;
		// Check the range of the lf and return null if it does not match
		if (currentTask.getLF() != lf00)
		{
			return null;
		}
		
		// The task must carry at least as many key values as the chosen LF has key fields; a
		// partial key returns null rather than a shorter string.
		int nrOfKeys		= def.getNrOfKeysInLF(lf00);
		int nrOfKeyVals	= currentTask.getNrOfKeyVals();
		if (nrOfKeyVals < nrOfKeys)
		{
			return null;
		}
		StringBuilder	keyBuilder = new StringBuilder();
		// Values come from the task's key buffer, so offsets and lengths use the key layout
		// (getKeyOffset/getKeyLength), unlike the record variants, which map each key to its
		// record field through getKeyPtr.
		byte[] rec	= currentTask.getKeyVals().trim();

		
		// Output has the form name,value,name,value with each value URL-encoded; URLEncoder turns
		// a comma inside a value into %2C, so setKey can split on commas. Example: keys K1="A B"
		// and K2=7 give K1,A+B,K2,7.
		for (int keyIndex=0 ; keyIndex < nrOfKeys; keyIndex++)
		{
			int keyType = def.getKeyType(lf00, keyIndex);
			String fieldName = def.getKeyName(lf00, keyIndex);
			String fieldData = null;
			switch (keyType)
			{
				case 0:
					fieldData = getFieldString(rec, def.getKeyLength(lf00, keyIndex) , def.getKeyOffset(lf00, keyIndex));
					break;
				case 1:
					fieldData = getFieldNumeric(rec, def.getKeyLength(lf00, keyIndex) , def.getKeyOffset(lf00, keyIndex), 
												def.getKeyNrOfDecimals(lf00, keyIndex));
					break;
				// Key types other than 0 and 1 leave fieldData null and add nothing to the string.
				default:
					break;
			}
			if (fieldData != null)
			{
				// A separator goes before each pair whose key index is above 0.
				if (keyIndex >0)
					keyBuilder.append(',');
				keyBuilder.append(fieldName);
				keyBuilder.append(',');
				try {
					keyBuilder.append(URLEncoder.encode(fieldData,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					
				}
			}
			
		}
		// An LF with no keys yields an empty string, which differs from the null returned when no
		// LF qualifies.
		return keyBuilder.toString();
		
	}
	
	/**
	 * Extract the key order from the LF that is defined as the "unique"/primary key for the record
	 * 
	 * @param currentTask
	 * @return encoded key string
	 */
	
	public static String extractKeyStringFromRecord(DALSubTask currentTask)
	{
		GenericDef def		= currentTask.getDef();
		int lf00= def.getLFNumber("00");
		for (int i=0; i < def.getNrOfLFs(); i++)
		{
			if (def.isLFUnique(i))
			{
				lf00 = i;
				break;			
			}
		}
		if (lf00 == -1 )
			return null;
		
		int nrOfKeys		= def.getNrOfKeysInLF(lf00);
		// Unlike the key variant, this reads the task's new record values and does not compare the
		// task's LF with the chosen one, so any record carrying the key fields can be encoded.
		byte[] rec			= currentTask.getNewVals().trim();
		StringBuilder	keyBuilder = new StringBuilder();
		for (int keyIndex=0 ; keyIndex < nrOfKeys; keyIndex++)
		{
			int keyType 		= def.getKeyType(lf00, keyIndex);
			String fieldName = def.getKeyName(lf00, keyIndex);
			// keyPtr is used as the field index within the LF to fetch the key field's offset,
			// length and decimals from the record layout.
			int keyPtr			= def.getKeyPtr(lf00, keyIndex);
			String fieldData = null;
			switch (keyType)
			{
				case 0:
					fieldData = getFieldString(rec, def.getFieldLength(keyPtr, lf00) , def.getFieldOffset(keyPtr, lf00));
					break;
				case 1:
					fieldData = getFieldNumeric(rec, def.getFieldLength(keyPtr, lf00) , def.getFieldOffset(keyPtr, lf00), 
												def.getFieldNrOfDecimals(keyPtr, lf00));
					break;
				default:
					break;
			}

			if (fieldData != null)
			{
				if (keyIndex >0)
					keyBuilder.append(',');
				keyBuilder.append(fieldName);
				keyBuilder.append(',');
				try {
					keyBuilder.append(URLEncoder.encode(fieldData,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					
				}
			}

		}
		
		return keyBuilder.toString();
		
	}
	
	/**
	 * Builds the same name,value key string as the other record variants, but from the caller's
	 * rec buffer instead of the MDB's current record; only the definition is taken from mdb.
	 */
	public static String extractKeyStringFromRecord(
			GenericMDB	mdb,
			byte[]		rec
			)
	{
		GenericDef def		= mdb.getDefinition();
		int lf00= def.getLFNumber("00");
		for (int i=0; i < def.getNrOfLFs(); i++)
		{
			if (def.isLFUnique(i))
			{
				lf00 = i;
				break;
			}
		}
		if (lf00 == -1 )
			return null;
		
		int nrOfKeys		= def.getNrOfKeysInLF(lf00);
		StringBuilder	keyBuilder = new StringBuilder();
		for (int keyIndex=0 ; keyIndex < nrOfKeys; keyIndex++)
		{
			int keyType 		= def.getKeyType(lf00, keyIndex);
			String fieldName = def.getKeyName(lf00, keyIndex);
			int keyPtr			= def.getKeyPtr(lf00, keyIndex);
			String fieldData = null;
			switch (keyType)
			{
				case 0:
					fieldData = getFieldString(rec, def.getFieldLength(keyPtr, lf00) , def.getFieldOffset(keyPtr, lf00));
					break;
				case 1:
					fieldData = getFieldNumeric(rec, def.getFieldLength(keyPtr, lf00) , def.getFieldOffset(keyPtr, lf00), 
												def.getFieldNrOfDecimals(keyPtr, lf00));
					break;
				default:
					break;
			}

			if (fieldData != null)
			{
				if (keyIndex >0)
					keyBuilder.append(',');
				keyBuilder.append(fieldName);
				keyBuilder.append(',');
				try {
					keyBuilder.append(URLEncoder.encode(fieldData,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					
				}
			}

		}
		
		return keyBuilder.toString();
		
	}
	
	/**
	 * Creates an encoded String with the unique key encoded for the record.
	 * @param mdb
	 * @return encoded key string
	 */
	
	public static String extractKeyStringFromRecord(GenericMDB	mdb)
	{
		GenericDef def		= mdb.getDefinition();
		int lf00= def.getLFNumber("00");
		for (int i=0; i < def.getNrOfLFs(); i++)
		{
			if (def.isLFUnique(i))
			{
				lf00 = i;
				break;
			}
		}
		if (lf00 == -1 )
			return null;
		
		int nrOfKeys		= def.getNrOfKeysInLF(lf00);
		// Reads the MDB's current record, so the record must be filled before this call.
		byte[] rec			= mdb.getRecord().trim();
		StringBuilder	keyBuilder = new StringBuilder();
		for (int keyIndex=0 ; keyIndex < nrOfKeys; keyIndex++)
		{
			int keyType 		= def.getKeyType(lf00, keyIndex);
			String fieldName = def.getKeyName(lf00, keyIndex);
			int keyPtr			= def.getKeyPtr(lf00, keyIndex);
			String fieldData = null;
			switch (keyType)
			{
				case 0:
					fieldData = getFieldString(rec, def.getFieldLength(keyPtr, lf00) , def.getFieldOffset(keyPtr, lf00));
					break;
				case 1:
					fieldData = getFieldNumeric(rec, def.getFieldLength(keyPtr, lf00) , def.getFieldOffset(keyPtr, lf00), 
												def.getFieldNrOfDecimals(keyPtr, lf00));
					break;
				default:
					break;
			}

			if (fieldData != null)
			{
				if (keyIndex >0)
					keyBuilder.append(',');
				keyBuilder.append(fieldName);
				keyBuilder.append(',');
				try {
					keyBuilder.append(URLEncoder.encode(fieldData,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					
				}
			}

		}
		
		return keyBuilder.toString();
		
	}
	

	/**
	 * Export all fields of the task's new values into a Data Map
	 * @param currentTask
	 * @return HashMap
	 */
	public static HashMap<String,String> extractTaskData(DALSubTask currentTask)
	{
		GenericDef def		= currentTask.getDef();
		// Fields come from the task's own LF, so the map follows that LF's layout, not the key
		// LF's.
		int lf						= currentTask.getLF();
		int nrOfFields 		= def.getNrOfFields(lf);
		byte[] rec				= currentTask.getNewVals().trim();

		HashMap<String, String>	doc = new HashMap<String, String>();
		String[]						names			= def.getNames(lf);
		for (int i=0 ; i < nrOfFields; i++)
		{
			String fieldData	= null;
			int fieldType		= def.getFieldType(i, lf);
			switch (fieldType)
			{
				case 0:
					fieldData = getFieldString(rec, def.getFieldLength(i, lf) , def.getFieldOffset(i, lf));
					// Get String data field
					break;
				case 1:
					fieldData = getFieldNumeric(rec, def.getFieldLength(i, lf) , def.getFieldOffset(i, lf),def.getFieldNrOfDecimals(i, lf));
					break;
				default:
					break;					

			}
			if (fieldData != null)
			{
				
				// The map key drops the first two characters of the field name. Two names equal
				// after that cut keep only the later value, and a name shorter than two characters
				// throws StringIndexOutOfBoundsException.
				doc.put(names[i].substring(2), fieldData);
			}
		}
		return doc;
		
	}

	/**
	 * Grab the current fields and values of the record based on type and return them
	 * in a map keyed by field name without its two-character prefix
	 * @param lf
	 * @param def
	 * @param rec
	 * @return HashMap
	 */
	public static HashMap<String,String> extractRecordData(int lf, GenericDef def,byte[] rec)
	{
	
		// Same walk as extractTaskData, but for a caller-chosen LF and a record buffer used as
		// given.
		int nrOfFields 		= def.getNrOfFields(lf);

		HashMap<String, String>	doc = new HashMap<String, String>();
		String[]						names			= def.getNames(lf);
		for (int i=0 ; i < nrOfFields; i++)
		{
			String fieldData	= null;
			int fieldType		= def.getFieldType(i, lf);
			switch (fieldType)
			{
				case 0:
					fieldData = getFieldString(rec, def.getFieldLength(i, lf) , def.getFieldOffset(i, lf));
					// Get String data field
					break;
				case 1:
					fieldData = getFieldNumeric(rec, def.getFieldLength(i, lf) , def.getFieldOffset(i, lf),def.getFieldNrOfDecimals(i, lf));
					break;
				default:
					break;					

			}
			if (fieldData != null)
			{
				doc.put(names[i].substring(2), fieldData);
			}
		}
		return doc;
		
	}
	
	/**
	 * Grab the current fields and values of the record based on type and send them
	 * to the output stream
	 * @param out
	 * @param lf
	 * @param def
	 * @param rec
	 * @throws IOException
	 */
	public static void sendRecordData(DataOutputStream out, int lf, GenericDef def,byte[] rec) throws IOException
	{
		int nrOfFields 		= def.getNrOfFields(lf);

		String[]						names			= def.getNames(lf);
		for (int i=0; i < nrOfFields; i++)
		{
			String fieldData	= null;
			int fieldType		= def.getFieldType(i, lf);
			switch (fieldType)
			{
				case 0:
					fieldData = getFieldString(rec, def.getFieldLength(i, lf) , def.getFieldOffset(i, lf));
					// Get String data field
					break;
				case 1:
					fieldData = getFieldNumeric(rec, def.getFieldLength(i, lf) , def.getFieldOffset(i, lf),def.getFieldNrOfDecimals(i, lf));
					break;
				default:
					break;					

			}
			if (fieldData != null)
			{
				
				// Each converted field is written as an int 1 followed by its name and value via
				// writeUTF. Skipped field types write nothing and no end marker is written here.
				// writeUTF throws UTFDataFormatException for text over 65535 encoded bytes.
				out.writeInt(1);
				// Strip the first two chars of the name 
				out.writeUTF(names[i].substring(2));
				out.writeUTF(fieldData);
				
			}
		}
		
	}



	/**
	 * Parse a packed numeric and return its String representation as long as possible
	 * @param rec
	 * @param fieldLength
	 * @param fieldOffset
	 * @param fieldNrOfDecimals
	 * @return
	 */
	
	private static String getFieldNumeric(byte[] rec, int fieldLength, int fieldOffset, int fieldNrOfDecimals)
	{
		// The Java type follows the field's shape: with no decimals, a length under 10 is read as
		// int and 10 or more as long, and any decimals give a double. Example: length 7 with 0
		// decimals returns Integer text such as "42"; with 2 decimals, Double text such as "12.5",
		// or exponent form like "1.0E7" for large values.
		if (fieldNrOfDecimals==0)
		{
			if (fieldLength < 10)
			{
				int value = MvxLang.getIntFromBytes(fieldLength,rec, fieldOffset);
				return Integer.toString(value);
			}
			else
			{
				long value = MvxLang.getLongFromBytes(fieldLength,rec, fieldOffset);
				return Long.toString(value);
			}
		}
		else
		{
			double value = MvxLang.getDoubleFromBytes(fieldLength, fieldNrOfDecimals,rec, fieldOffset);
			return Double.toString(value);
		}
	}

	/**
	 * Parse an ascii field from the record
	 * @param rec
	 * @param fieldLength
	 * @param fieldOffset
	 * @return
	 */

	private static String getFieldString(byte[] rec, int fieldLength, int fieldOffset) {
		// The result always has exactly fieldLength characters copied from fieldOffset; nothing is
		// trimmed here.
		char[] dest=new char[fieldLength];
		MvxLang.getCharsFromBytes(dest, 0, dest.length, rec, fieldOffset);
		String string = new String(dest);
		return (string);
		
	}
	
	/**
	 * Given a unique key, fill in the generic record
	 * @param lf
	 * @param key
	 * @param mdb
	 */
	
	public static void setKey(String lf, String key, GenericMDB mdb)
	{
		// key must be a name,value list as built by the extractors. An empty key splits into one
		// empty element and sets nothing.
		String[] keys = key.split(",");
		GenericDef def		= mdb.getDefinition();
		// As in the extractors, a unique LF overrides the LF named by the lf argument, which is
		// used only when no LF is unique.
		int lfn = def.getLFNumber(lf);
		for (int i=0; i < def.getNrOfLFs(); i++)
		{
			if (def.isLFUnique(i))
			{
				lfn = i;
				break;
			}
		}
		if (lfn == -1 )
			return;
		for (int i = 0; i < keys.length; i++) 
		{ 
			// Even indexes are names and each odd index is the value of the name before it; a
			// trailing name without a value ends the method.
			if (i%2 == 0) 
			{ 
				if (i+1 >= keys.length) 
				{
					return;
				}
				else 
				{
					// Key names are matched after replacing their first two characters with the
					// prefix of field 0 of the LF. Example: key name XXNO with field 0 named ABCD
					// becomes ABNO.
					String fieldName = def.getFieldName(0, lfn).substring(0, 2);// Field name prefix of the table
					fieldName = fieldName + keys[i].substring(2);
					int fieldIndex = def.getFieldIndex(fieldName, lfn);
					// An unknown name is logged when level 1024 logging is on and otherwise
					// ignored, and the loop goes on to the next element.
					if (fieldIndex < 0)
					{
						if (KQLOG.isLoggingC(1024))
						{
							KQLOG.C(1024,"Unknown search field for table" + mdb.getTable(lfn) + " " + fieldName);
						}
					}
					else
					{
						
						if (KQLOG.isLoggingC(1024))
						{
							KQLOG.C(1024,"Known search field for table " + mdb.getTable(lfn) + " " + fieldName);
						}
						int fieldType = def.getFieldType(fieldIndex,lfn);
						int fieldLength = def.getFieldLength(fieldIndex,lfn);

						
						switch (fieldType)
						{
							case 0:
								// The decoded text is moved into a buffer sized to the field
								// length before being stored in the record.
								MvxString value = new MvxString(fieldLength);
								try {
									value.moveLeftPad(URLDecoder.decode(keys[i+1],"UTF-8"));
								} catch (UnsupportedEncodingException e) {									
								}
								mdb.set(fieldIndex, value, lfn);
								break;
							case 1:
								try {
									// Values are parsed as double when the field has decimals and
									// as long otherwise. Text that does not parse throws
									// NumberFormatException out of setKey, with earlier fields
									// already set.
									if (def.getFieldNrOfDecimals(fieldIndex, lfn)>0)
									{
										mdb.set(fieldIndex, Double.parseDouble(URLDecoder.decode(keys[i+1],"UTF-8")),lfn);								
									}
									else
									{
										mdb.set(fieldIndex, Long.parseLong(URLDecoder.decode(keys[i+1],"UTF-8")),lfn);
									}
								} catch (UnsupportedEncodingException e) {
								}
								break;
							default:
						}
					}
				}
			}
		}
		return;
		
	}
	
	
	   public static String version		= "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
