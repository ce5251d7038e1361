package mvx.db.dal;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.util.KQLOG;

/** This class is responsible for binding the parameters
 *  to the sub tasks
 */
public class ParamBinder {

	/**
	 * A single KeyBinder shared by all instances, chosen once at class load from the key builder
	 * config.
	 */
	protected static KeyBinder keyBinder=null;

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

    static {
		DALObjectFactory.registerClass("mvx.db.dal.ParamBinder",
                          ParamBinder.version);
		// The check is true only on the first class initialisation, because keyBinder is not set
		// anywhere else.
		if (keyBinder == null) {
			keyBinder = (KeyBinder)DALObjectFactory.getClass("mvx.db.dal","KeyBinder", DALProperties.getKeyBuilderConfig(),true);
		}
	}
	
    public ParamBinder() {
		 // Each new ParamBinder re-initialises the shared binder with itself, so the binder refers
		 // to the most recently created instance.
		 keyBinder.init(this);
    }
    /**
     * Binds the key parameters to the prepared statement
     * @param prep
     * @return result of the key binder
     */
    public boolean bindParams(PreparedStatement prep, DALSubTask task, DBResource dbResource) {
        return keyBinder.bindKeys(prep, task, dbResource);
    }
    /**
     * Binds the id fields, used for paging
     * @param prep
     * @param task
     * @param dbResource
     * @return
     */
    protected int bindIDFields(PreparedStatement prep, DALSubTask task, DBResource dbResource) {
        // The number of parameters to used are fixed
        OQFObject oqf=dbResource.getOQFObject(task);
        // Always fills parameters 1 and 2, so the paging query must place its start and end bounds
        // first. A first index of 100 with a rowset size of 50 binds 100 and 150. The return value
        // 2 lets the caller continue at position 3.
        int startRecIndex=oqf.getCurrentFirstIndex();
        int nrOfRecsToFetch=DALProperties.getOQFRowSetSize();
        try {
            prep.setInt(1,startRecIndex);
            prep.setInt(2,startRecIndex+nrOfRecsToFetch);
            return 2;
        }
        catch (Throwable t) {
            KQLOG.E("Error in mvx.db.dal.ParamBinder.bindIDFields:"+t.getMessage());
            throw new DALException(t);
        }
    }
	/**
	 * Binds the new values of the task to the statement
	 * @param startIndex
	 * @param prep statement
	 * @param task task holding the new values
	 * @return
	 */
	protected int bindNewParams(int startIndex, PreparedStatement prep, DALSubTask task) {
		// With a null selection every field is bound; otherwise only fields whose selection byte
		// is above 1. Each binder returns its count, so the positions used are consecutive from
		// startIndex.
		byte[] selection=task.getSelection();
		int nrValsSet=0;
        int lf=task.getLF();
        GenericDef def=task.getDef();
        int nrOfFields=def.getNrOfFields(lf);
        byte[] rec = task.getNewVals().trim();
		for (int i=0;i<nrOfFields;i++) {
			if ((selection==null) || (selection[i]>1)) {
				int fieldType=def.getFieldType(i, lf);
				// Type 0 is bound as a string, 1 as numeric and 3 as a BLOB. Any other type is
				// skipped without binding or error, unlike bindField, which throws.
				switch (fieldType) {
				case 0:
					nrValsSet+=bindFieldString(startIndex+nrValsSet, prep, rec, def.getFieldLength(i, lf), def.getFieldOffset(i, lf));
					break;
				case 1:
					nrValsSet+=bindFieldNumeric(startIndex+nrValsSet, prep, rec, def.getFieldLength(i, lf), def.getFieldOffset(i, lf), def.getFieldNrOfDecimals(i, lf));
					break;
				case 3:
					nrValsSet+=bindFieldBLOB(startIndex+nrValsSet, prep, rec, def.getFieldLength(i, lf), def.getFieldOffset(i, lf));
					break;
				}
			}
		}
		return nrValsSet;
	}
    /**
     * Auxiliary to get a right trimmed string
     * @param str string to trim
     * @return right trimmed string
     */
    static public String rTrim(String str) {
        // Only trailing ' ' characters are removed; tabs and other whitespace stay. "AB  " becomes
        // "AB". An empty or all-blank string becomes "" or, for DB type 2, a single blank. A
        // string with no trailing blank is returned as the same instance.
        if (str == null) return str;
        int startIndex = str.length()-1;
        if (startIndex < 0) {
            if(DALProperties.getDBType() == 2) return " ";
            return "";
        }
        int i;
        // Looks if there are blanks at the end of the string.
        for (i=startIndex;i>=0;i--) {
            if (str.charAt(i) != ' ') {
                break;
            }
        }
        // If i = -1 then the string was blank; for DB type 2 a single blank is returned
        if (i == -1) {
            if(DALProperties.getDBType() == 2) return " ";
            return "";
        }
        // Returns the string trimmed at the end
        if (i == startIndex) {
            return str;
        } else {
            return str.substring(0,i+1);
        }
    }
    /**
     * Binds a field in the query according to the field definition
     * @param index in the statement structure
     * @param prep Prepared statement 
     * @param rec  Byte record to get value from
     * @param fieldLength Length of the field
     * @param fieldOffset Starting offset in the record
     * @return nr of fields set, which should be one
     */
    private  int bindFieldString(int index, PreparedStatement prep, byte[] rec, int fieldLength, int fieldOffset)
    {
        try {
            char [] dest=new char[fieldLength];
            // Decodes fieldLength characters from the record, starting at fieldOffset, and then
            // right-trims them before binding.
            MvxLang.getCharsFromBytes(dest, 0, dest.length, rec, fieldOffset);
            String str = null;
            str = rTrim(new String(dest));
            prep.setString(index,str);
            return 1; // only one field is added to the statement
        }
        catch (Throwable t) {
            KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldString:"+t.getMessage());
            throw new DALException(t);
        }
    }
    /**
     * Binds a string value in the query
     * @param index in the statement structure
     * @param prep Prepared statement 
     * @param str  String value to bind
     * @return nr of fields set, which should be one
     */
    private  int bindFieldString(int index, PreparedStatement prep, String str)
    {
        str = rTrim(str); 
        try {
            prep.setString(index,str);
            return 1; // only one field is added to the statement
        }
        catch (Throwable t) {
            KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldString:"+t.getMessage());
            throw new DALException(t);
        }
    }
    /**
     * Binds a field in the query according to the field definition
     * @param index in the statement structure
     * @param prep Prepared statement 
     * @param rec  Byte record to get value from
     * @param fieldLength Length of the field
     * @param fieldOffset Starting offset in the record
     * @return nr of fields set, which should be one
     */
    private  int bindFieldBLOB(int index, PreparedStatement prep, byte[] rec, int fieldLength, int fieldOffset)
    {
        try {
            byte [] val=new byte[fieldLength];
            // Copies exactly fieldLength bytes. A record too short for offset plus length raises
            // an exception here, which is wrapped as a DALException.
            System.arraycopy(rec, fieldOffset, val, 0, fieldLength);
            prep.setBytes(index,val);
            return 1; // only one field is added to the statement
        }
        catch (Throwable t) {
            KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldBLOB:"+t.getMessage());
            throw new DALException(t);
        }
    }
	/**
	 * Binds a numeric field to the statement.
     * @param index in the statement structure
     * @param prep Prepared statement 
	 * @param rec Byte array as a record
	 * @param fieldLength Length of the field
	 * @param fieldOffset Starting position in the byte array
     * @param fieldNrDec Nr of decimals
	 * @return Nr of fields set for the query
	 */
	private int bindFieldNumeric(int index,
		PreparedStatement prep, 
		byte [] rec,
		int fieldLength,
		int fieldOffset,
		int fieldNrDec)
	{
        
        try {
            if (fieldNrDec == 0) {
                // With no decimals, lengths below 10 are bound as int. Length 10 and above goes
                // through long and BigDecimal, since 10 digits can exceed the int maximum of
                // 2147483647. Fields with decimals are bound as double.
                if (fieldLength<10) {
                   int value=MvxLang.getIntFromBytes(fieldLength, rec, fieldOffset);   
                   prep.setInt(index, value);
                }
                else {
                    long lvalue=MvxLang.getLongFromBytes(fieldLength, rec, fieldOffset);
                    prep.setBigDecimal(index, new BigDecimal(lvalue));
                }
                return 1;
            } else {
                double val=MvxLang.getDoubleFromBytes(fieldLength, fieldNrDec,rec, fieldOffset);
                prep.setDouble(index, val);
                return 1;
            }
        }
        catch (Throwable t) {
            KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldNumeric:"+t.getMessage());
            throw new DALException(t);
        }
	}
	/**
	 * Binds a numeric field to the statement.
     * @param index in the statement structure
     * @param prep Prepared statement 
	 * @param str String value to bind
	 * @param fieldLength Length of the field
     * @param nrDec Nr of decimals
	 * @return Nr of fields set for the query
	 */
	private int bindFieldNumeric(int index, PreparedStatement prep, String str, int fieldLength, int nrDec)
	{
        try {
            if (nrDec == 0) {
                if (fieldLength<10) {
                   // An unparsable or null string throws here, and the error is rethrown as a
                   // DALException.
                   int value=Integer.parseInt(str);
                   prep.setInt(index, value);
                }
                else {
                    long lvalue=Long.parseLong(str);
                    prep.setBigDecimal(index, new BigDecimal(lvalue));
                }
                return 1;
            } else {
                double val=Double.valueOf(str).doubleValue();
                prep.setDouble(index, val);
                return 1;
            }
        }
        catch (Throwable t) {
            KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldNumeric:"+t.getMessage());
            throw new DALException(t);
        }
    }
	/**
	 * Binds a list of key fields in the query statement.
	 * @param startIndex Starting index
     * @param prep Prepared statement 
	 * @param key The key to retrieve the values from to set parameters
	 * @param fieldIndex Index of the key field to start from
	 * @param nrOfKeyFields Nr of key fields to process
	 * @param def The definition object to get information about fields
	 * @param lf LF to be used
	 * @return Nr of key fields bound
	 */
	public int bindKeyFields(
		int startIndex,
        PreparedStatement prep,
		byte[] key,
		int fieldIndex,
		int nrOfKeyFields,
		GenericDef def,
		int lf)
	{
		int nrValsSet=0;
		// Binds key fields fieldIndex through fieldIndex+nrOfKeyFields-1 to consecutive positions
		// from startIndex.
		for (int i=fieldIndex;i<nrOfKeyFields+fieldIndex;i++) {
            nrValsSet+=bindKeyField(startIndex+nrValsSet,prep,key, i, def, lf);
		}
		return nrValsSet;
	}
    /**
     * Gets a key field value and binds it to the query
     * @param index position in the prepared statement 
     * @param prep Prepared statement 
     * @param key  Byte array containing the key
     * @param keyIndex  Index of this key field in the key
     * @param def Holds the key field descriptions
     * @param lf LF to be used 
     * @return 1 or throws an exception 
     */
    public int bindKeyField(int index, PreparedStatement prep, byte [] key, int keyIndex, GenericDef def, int lf) {
        // Only key types 0 (string) and 1 (numeric) are supported; any other type throws a
        // DALException.
        int fieldType=def.getKeyType(lf, keyIndex);
        switch (fieldType) {
            case 0:
                return bindFieldString(index, prep, key, 
                    def.getKeyLength(lf, keyIndex),
                    def.getKeyOffset(lf,keyIndex));
            case 1:
                return bindFieldNumeric(index, prep, key,
                    def.getKeyLength(lf, keyIndex),
                    def.getKeyOffset(lf,keyIndex),
                    def.getKeyNrOfDecimals(lf,keyIndex));
            default: {
                String msg="Unknown datatype "+fieldType;
                throw new DALException(msg);
                }
        }
    }
    /**
     * Gets a key field value and binds it to the query
     * @param index position in the prepared statement 
     * @param prep Prepared statement 
     * @param val  string value containing the key
     * @param keyIndex  Index of this key field in the key
     * @param def Holds the key field descriptions
     * @param lf LF to be used 
     * @return 1 or throws an exception 
     */
    public int bindKeyField(int index, PreparedStatement prep, String val, int keyIndex, GenericDef def, int lf) {
        int fieldType=def.getKeyType(lf, keyIndex);
        switch (fieldType) {
            case 0:
                // The key length is not used for strings; the value is only right-trimmed.
                return bindFieldString(index, prep, val);
            case 1:
                return bindFieldNumeric(index, prep, val,
                    def.getKeyLength(lf, keyIndex),
                    def.getKeyNrOfDecimals(lf,keyIndex));
            default: {
                String msg="Unknown datatype "+fieldType;
                throw new DALException(msg);
                }
        }
    }
    /**
     * Binds the whole record according to the field definitions
     * @param index Start position in the prepared statement
     * @param prep Prepared statement 
     * @param rec  Byte record 
     * @param nrOfFields Total nr of fields
     * @param def Holds field descriptions
     * @return actual nr of fields set (should be equal to nrOfFields)
     */
    public int bindRecord(int index, PreparedStatement prep, byte [] rec, int nrOfFields, GenericDef def, int lf) {
        int nrValsSet=0;
        // Every field is bound through bindField, so a record containing a type other than 0 or 1
        // throws instead of being skipped.
        for (int i=0;i<nrOfFields; i++) {
            nrValsSet+=bindField(index+nrValsSet, prep, rec, i, def, lf);
        }
        return nrValsSet;
    }
    /**
     * Binds the selected fields of a record according to the field definitions
     * @param index Start position in the prepared statement
     * @param prep Prepared statement
     * @param rec  Byte record
     * @param nrOfFields Total nr of fields
     * @param def Holds field descriptions
     * @param selection The selection to apply
     * @return actual nr of fields set
     */
    public int bindRecordSelected(int index, PreparedStatement prep, byte [] rec, int nrOfFields, GenericDef def, int lf, byte [] selection) {
        int nrValsSet=0;
        for (int i=0;i<nrOfFields; i++) {
            // Unlike bindNewParams, selection must not be null and needs at least nrOfFields
            // entries.
            if (selection[i] > 1) {
                nrValsSet += bindField(index + nrValsSet, prep, rec, i, def, lf);
            }
        }
        return nrValsSet;
    }

	/**
	 * Binds a string value of a field to the query
     * @param index position in the prepared statement 
     * @param prep Prepared statement 
	 * @param val String value to use
	 * @param fieldIndex Index of the field in the data definition
	 * @param def Data definition of the request
	 * @param lf Current LF used
	 * @return nr of fields bound; throws an exception on an unknown datatype
	 */
	public int bindField(int index, PreparedStatement prep, String val, int fieldIndex, GenericDef def, int lf)
	{
		// Accepts only types 0 and 1. The string value is parsed for numerics using the field
		// length and decimal count.
		int fieldType=def.getFieldType(fieldIndex, lf);
		switch (fieldType) {
		case 0:
			return bindFieldString(index, prep, val);
		case 1:
			return bindFieldNumeric(index, prep, val, 
					def.getFieldLength(fieldIndex, lf), 
					def.getFieldNrOfDecimals(fieldIndex, lf));
		default: {
            String msg="Unknown datatype "+fieldType;
            throw new DALException(msg);
			}
		}

	}
    /**
     * Gets a field from the record and binds it to the query
     * @param index position in the prepared statement 
     * @param prep Prepared statement 
     * @param rec Byte record 
     * @param fieldIndex Index of the field in the data definition
     * @param def Data definition of the request
     * @param lf Current LF used
     * @return nr of fields bound; throws an exception on an unknown datatype
     */
    public int bindField(int index, PreparedStatement prep, byte[] rec, int fieldIndex, GenericDef def, int lf)
    {

        int fieldType=def.getFieldType(fieldIndex, lf);
        switch (fieldType) {
        case 0:
            return bindFieldString(index, prep, rec, 
                def.getFieldLength(fieldIndex, lf),
                def.getFieldOffset(fieldIndex, lf));
        
        case 1:
            return bindFieldNumeric(index, prep, rec, 
                def.getFieldLength(fieldIndex, lf),
                def.getFieldOffset(fieldIndex, lf),
                def.getFieldNrOfDecimals(fieldIndex,lf));
        default: {
            String msg="Unknown datatype "+fieldType;
            throw new DALException(msg);
            }
        }
    }
    public static void main(String[] argv) {
		 
    }

}
