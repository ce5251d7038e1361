/*
 * Holds one record's field values in typed arrays and decodes them from an MvxRecord buffer only
 * on first read, using the definition's offsets, lengths and decimals. setContents installs a new
 * buffer and marks every field as pending. Each typed getter decodes a pending field once and then
 * returns the cached value, and setters overwrite the cache. getContents writes every non-pending
 * field back into the buffer by its OSSGenDef type code. getKeyRec builds a new key buffer from a
 * logical file's key fields, and accToSelection checks the key fields against the definition's
 * selections.
 */
package mvx.db.oss;

import java.util.Arrays;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class OSSGenMDB extends GenericMDB {

	private static final long serialVersionUID = 1L;
	/**
	 * Each array has one slot per field, but only the array matching a field's Java type code is
	 * written back or used in keys.
	 */
	long[] longs;
	int[] ints;
	double[] doubles;
	char[] chars;
	MvxString[] rpgStrings;
	int nrOfFields;
	private MvxRecord key;
	private boolean[] getFromBytes; //true when the field value must be read from the record
	private MvxRecord[] record; //We use only one element 
	//Indicates the state of each field
	//0=not set,1=get from record ,2=set
	private byte[] control;
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";
	
	/**
	 * All arrays are sized to the field count of logical file 0. getFromBytes starts false, so the
	 * getters return zeros from the arrays until setContents supplies a buffer.
	 */
	public OSSGenMDB(OSSGenDef ossDef, String[] PFTableNames) {
		super();
		def=ossDef;
		nrOfFields= ossDef.getNrOfFields(0);
		ints = new int[nrOfFields];
		longs = new long[nrOfFields];
		doubles = new double[nrOfFields];
		chars = new char[nrOfFields];
		rpgStrings = new MvxString[nrOfFields];
		getFromBytes = new boolean[nrOfFields];
		record=new MvxRecord[1];
		record[0] = new MvxRecord(ossDef.getRecordSize(0));
		Arrays.fill(getFromBytes,false);
		control = new byte[nrOfFields];
		Arrays.fill(control, (byte) 0);
		init(PFTableNames,OSSGenDef.LFs,OSSGenDef.pos,record,ossDef.getPool(),false);
	}
	
	public GenericDef getDefinition (){
		return def;
	}

	public void setField(int fieldValue, int fieldIndex, int LFno) {
		// Clearing getFromBytes stops a later getter from replacing this value with the buffer's,
		// and makes getContents write the value back. LFno is not used by these setters.
		ints[fieldIndex] = fieldValue;
		getFromBytes[fieldIndex]=false;
		control[fieldIndex]=2; //set

	}
	
	public void setField(long fieldValue, int fieldIndex, int LFno) {
		longs[fieldIndex] = fieldValue;
		getFromBytes[fieldIndex]=false;
		control[fieldIndex]=2; //set
	}

	public void setField(double fieldValue, int fieldIndex, int LFno) {
		doubles[fieldIndex] = fieldValue;
		getFromBytes[fieldIndex]=false;
		control[fieldIndex]=2; //set
	}
	
	public void setField(char fieldValue, int fieldIndex, int LFno) {
		chars[fieldIndex] = fieldValue;
		getFromBytes[fieldIndex]=false;
		control[fieldIndex]=2; //set
	}
	
	//Returns the MvxString of the field for the caller to fill in
	public MvxString setField(int fieldIndex, int LFNo) {
		getFromBytes[fieldIndex]=false;
		if (rpgStrings[fieldIndex] == null ) {
			rpgStrings[fieldIndex] =
				new MvxString(def.getFieldLength(fieldIndex, LFNo));  
		}
		control[fieldIndex]=2; //set
		return rpgStrings[fieldIndex];    
	}
	
	
	public int getInt(int fieldIndex, int LFNo){


		if (getFromBytes[fieldIndex]) {
			// The shared buffer pointer must be moved to the field's offset before each read.
			// After the first decode the flag is cleared, so later calls return the cached value
			// without touching the buffer.
			record[0].bufferPointer=def.getFieldOffset(fieldIndex,LFNo);
			ints[fieldIndex] = record[0].getInt(def.getFieldLength(fieldIndex, LFNo));
			control[fieldIndex]=1;
		}
		getFromBytes[fieldIndex] = false;
		return ints[fieldIndex];
	}
	
	
	public long getLong(int fieldIndex, int LFNo){
		if (getFromBytes[fieldIndex]) {
			record[0].bufferPointer=def.getFieldOffset(fieldIndex,LFNo);
			longs[fieldIndex] = record[0].getLong((def.getFieldLength(fieldIndex,LFNo)));
			control[fieldIndex]=1;
		}
		getFromBytes[fieldIndex] = false;
		return longs[fieldIndex];
	}

	
	public double getDouble(int fieldIndex, int LFNo){
		if (getFromBytes[fieldIndex]) {
			record[0].bufferPointer=def.getFieldOffset(fieldIndex,LFNo);
			// Length and decimals are taken from logical file 0, while the offset comes from LFNo.
			doubles[fieldIndex] = record[0].getDouble(def.getFieldLength(fieldIndex,0 ),def.getFieldNrOfDecimals(fieldIndex,0));
			control[fieldIndex]=1;
		}
		getFromBytes[fieldIndex] = false;
		return doubles[fieldIndex];
	}
	
	public char getChar(int fieldIndex, int LFNo){
		if (getFromBytes[fieldIndex]) {
			record[0].bufferPointer=def.getFieldOffset(fieldIndex,LFNo);
			chars[fieldIndex] = record[0].getChar();
			control[fieldIndex]=1;
		}
		getFromBytes[fieldIndex] = false;
		return chars[fieldIndex];
	}
	
	public MvxString getMvxString(int fieldIndex, int LFNo){
		// The string must exist before the decode, because getString fills it in place.
		if (rpgStrings[fieldIndex] == null) {
			rpgStrings[fieldIndex] =
				new MvxString(def.getFieldLength(fieldIndex, LFNo));
		}
		if (getFromBytes[fieldIndex]) {
			record[0].bufferPointer= def.getFieldOffset(fieldIndex,LFNo);
			record[0].getString(rpgStrings[fieldIndex]);
			control[fieldIndex]=1;
		}
		getFromBytes[fieldIndex] = false;
		return rpgStrings[fieldIndex];
	}
	

  
  
	/**
	 * Chars reset to a space rather than zero, and strings are cleared in place so their buffers
	 * are reused. getFromBytes false means the getters return these reset values instead of
	 * decoding.
	 */
	public void clear() {
		super.clear();
		for (int i = 0; i < nrOfFields; i++) {
			longs[i] = 0;
			ints[i] = 0;
			doubles[i] = 0;
			chars[i] = ' ';
			if (rpgStrings[i] != null)
				rpgStrings[i].clear();
			control[i] = 0;
			getFromBytes[i] = false;
		}
	}
	
	/**
	 * The buffer is taken by reference and pos is not used. Every field becomes pending, so values
	 * are decoded from mr only when a getter asks for them.
	 */
	public void setContents(MvxRecord mr,int pos){
		record[0] = mr;
		Arrays.fill(getFromBytes,true);
		Arrays.fill(control, (byte) 0);
	}
	
	public MvxRecord getContents(int LFNo) {
		for (int i = 0; i < nrOfFields; i++) {
			// A pending field was never read or set, so its bytes in the buffer are already
			// correct and are left alone.
			if (!getFromBytes[i]) {
				//Fields held in this class are written back to the record
				switch (((OSSGenDef)def).getJavaDataType(i)) {
					case OSSGenDef.LONG:
						record[0].bufferPointer=def.getFieldOffset(i,LFNo);
						record[0].set(longs[i], def.getFieldLength(i,LFNo));
						break;
					case OSSGenDef.INTEGER:
						record[0].bufferPointer=def.getFieldOffset(i,LFNo);
						record[0].set(ints[i], def.getFieldLength(i,LFNo));
						break;
					case OSSGenDef.DOUBLE:
						record[0].bufferPointer=def.getFieldOffset(i,LFNo);
						record[0].set(doubles[i], def.getFieldLength(i,LFNo),
								def.getFieldNrOfDecimals(i,LFNo));
						break;
					case OSSGenDef.STRING:
						// A string field that was never created gets an empty buffer here; because
						// getFromBytes is false, nothing is decoded into it.
						if (rpgStrings[i]== null) {
							this.getMvxString(i, LFNo);
						}
						record[0].bufferPointer=def.getFieldOffset(i,LFNo);
						record[0].set(rpgStrings[i]);
						break;
					case OSSGenDef.CHAR:
						record[0].bufferPointer=def.getFieldOffset(i,LFNo);
						record[0].set(chars[i]);
						break;        
				}
			}
		}
		return record[0];
	}
	
  
	public MvxRecord getKeyRec(String lf, int noOfFields){
		return (getKeyRec(getLFNumber(lf),noOfFields));
	}
	
	/**
	 * noOfFields 0 means all keys of the logical file. Each call builds a new key buffer, and each
	 * key field is read through its getter, so pending fields are decoded from the record and are
	 * no longer pending afterwards.
	 */
	public MvxRecord getKeyRec (int LFNo, int noOfFields){
		long longValue;
		int intValue;
		double doubleValue;
		MvxString rpgStringValue;
		char charValue;
		int length;
		int fieldIndex;
		int dec;
		if(noOfFields==0) {
			noOfFields=def.getNrOfKeysInLF(LFNo);
		}
		int keyLength = def.getKeyNrOfBytes(LFNo,noOfFields);
		key = new MvxRecord(keyLength);
		for(int i=0;i<noOfFields;i++){
			// Each key field is placed at its key-buffer offset for this logical file, which
			// differs from its offset in the record.
			key.bufferPointer = def.getKeyOffset(LFNo,i);
			fieldIndex = def.getKeyPtr(LFNo, i);
			//Since we depend on the types to be in the right order we also use the java
			//types to get the correct data types from the DB
			switch (((OSSGenDef)def).getJavaDataType(fieldIndex)) {
				case OSSGenDef.LONG:
					longValue = this.getLong(fieldIndex,LFNo);
					length = def.getFieldLength(fieldIndex,LFNo);
					key.set(longValue, length);
					break;
				case OSSGenDef.INTEGER:
					intValue = this.getInt(fieldIndex,LFNo);
					length = def.getFieldLength(fieldIndex,LFNo);
					key.set(intValue, length);
					break;
				case OSSGenDef.DOUBLE:
					doubleValue = this.getDouble(fieldIndex,LFNo);
					length = def.getFieldLength(fieldIndex,LFNo);
					dec = def.getFieldNrOfDecimals(fieldIndex,LFNo);
					key.set(doubleValue, length, dec);
					break;
				case OSSGenDef.STRING:
					rpgStringValue = this.getMvxString(fieldIndex,LFNo);
					key.set(rpgStringValue);
					break;
				case OSSGenDef.CHAR:
					charValue = this.getChar(fieldIndex,LFNo);
					key.set(charValue);
					break;        
			}
		}

		return key;
	}
	
	/**
	 * This method will clear the NOKEY fields in the table
	 * It will only clear the NOKEY fields pointed out by lf=6
	 */
	public void clearNOKEY(String lf){
		//Sets all accumulator fields to zero
		if (lf.equals("6")) {
			int accOffset = OSSGenDef.NR_OF_STANDARD_KEYS+((OSSGenDef)def).getNrOfChoosenKeys(); 
			for(int i=accOffset;i<accOffset+((OSSGenDef)def).getNrOfChoosenAccs();i++){
				switch (((OSSGenDef)def).getJavaDataType(i)) {
					case OSSGenDef.LONG:
						setField(0L,i,0);
						break;
					case OSSGenDef.INTEGER:
						setField(0,i,0);
						break;
					case OSSGenDef.DOUBLE:
						setField(0.0,i,0);
						break;
				}
			}
		}
	}

	/**
	 * Will check each key field if any selection is set
	 * if so check if the field value is in the range
	 * @return true if all is ok
	 */
	public boolean accToSelection() {
		// With no selections at all, every record passes. Otherwise only key fields are checked,
		// so the selections array needs at least getNrOfKeys() entries, and the first field
		// outside its range rejects the record.
		KeySelections[] selections = ((OSSGenDef)def).getKeySelections();
		if (selections == null)return true;
		for (int i=0;i<((OSSGenDef)def).getNrOfKeys();i++) {
			KeySelections s = selections[i]; 
			if (s != null) {
				switch (((OSSGenDef)def).getJavaDataType(i)) {
					case OSSGenDef.LONG:
						if (!s.accToSelection(getLong(i,0))) return false;
						break;
					case OSSGenDef.INTEGER:
						if (!s.accToSelection(getInt(i,0))) return false;
						break;
					case OSSGenDef.DOUBLE:
						if (!s.accToSelection(getDouble(i,0))) return false;
						break;
					case OSSGenDef.STRING:
						if (!s.accToSelection(getMvxString(i,0))) return false;
						break;
					case OSSGenDef.CHAR:
						if (!s.accToSelection(getChar(i,0))) return false;
						break;

				}
			}
		}
		return true;
	}
	
	
	public int getRGDT(){
		return 0;
	}
	public int getRGTM(){
		return 0;
	}

	/**
	 * Returns the live array, so the caller sees later state changes and any change the caller
	 * makes affects this object.
	 */
	public byte[] getControl() {
		return control;
	}

	
}
