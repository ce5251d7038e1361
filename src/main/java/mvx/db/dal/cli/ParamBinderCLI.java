/*
 * Binds DAL task values to MvxPreparedStatement parameters as raw byte slices of records and keys,
 * using the GenericDef offsets for logical file lf to cut out each field. Without a selection, a
 * whole record is bound in one setBytesToCol call spanning nrOfFields parameters; with a
 * selection, only fields whose selection byte exceeds 1 are bound, each to the next consecutive
 * parameter. Every bind method returns how many parameters it consumed, so callers can advance
 * their parameter index. Failures are logged and rethrown as DALException, and the static block
 * registers the class with DALObjectFactory.
 */
package mvx.db.dal.cli;

import java.sql.PreparedStatement;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBResource;
import mvx.db.dal.OQFObject;
import mvx.db.dal.ParamBinder;
import mvx.db.sql.MvxPreparedStatement;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class ParamBinderCLI extends ParamBinder {
    
    /**
     * Set whole record in updated record in Insert.
     */
    @Override
    protected int bindNewParams( int startIndex, PreparedStatement prep, DALSubTask task) {
        MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
		byte [] selection = task.getSelection();
        int nrValsSet = 0;
		GenericDef def = task.getDef();
		int lf = task.getLF();
        int nrOfFields = task.getDef().getNrOfFields( lf);
        byte [] data = task.getNewVals().trim();
        
        try {
            if ( selection == null ) {
                mvxPrep.setBytesToCol( startIndex, nrOfFields, data, 0, data.length);
                nrValsSet = nrOfFields;

            } else {
                for( int i = 0; i < nrOfFields; i++) {
                    if ( selection[i] > 1) {
                        int strOffset = def.getFieldOffset(i, lf);
                        // The last field has no following offset, so its slice runs to the end of
                        // the data.
                        int endOffset = ((i+1) == nrOfFields?data.length:def.getFieldOffset(i+1, lf));

                        //Selected fields are bound to consecutive parameter positions
                        //starting at startIndex
                        mvxPrep.setBytesToCol( startIndex+nrValsSet, 1, data, strOffset, 
                            endOffset - strOffset);
                        nrValsSet++;
                    }
                }
            }
            return nrValsSet;
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.cli.ParamBinderCLI.bindNewParams:"+t.getMessage());
            throw new DALException(t);
        }
    }    
	
	@Override
	protected int bindIDFields( PreparedStatement prep, DALSubTask task, DBResource dbResource) {
        MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
		OQFObject oqf = dbResource.getOQFObject( task);
		int startRecIndex = oqf.getCurrentFirstIndex();
		int nrOfRecsToFetch = DALProperties.getOQFRowSetSize();
        
        try {
            byte [] values = new byte [12];
            // Each value is written with length 10 into its own 6-byte slot of the 12-byte buffer:
            // the first at offset 0, the second at offset 6.
            MvxLang.setIntToBytes( values, 0, startRecIndex, 10);
            MvxLang.setIntToBytes( values, 6, startRecIndex + nrOfRecsToFetch, 10);
            mvxPrep.setBytesToCol( 1, 2, values, 0, values.length);
            return 2;
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.cli.ParamBinderCLI.bindIDFields:"+t.getMessage());
            throw new DALException(t);
        }
    }
    
    
    /**
     * Converts a text value into the byte layout of the field. Type 0 gets a buffer of twice the
     * field length; type 1 gets fieldLength/2 + 1 bytes, so length 7 gives 4 bytes. Other types
     * return null.
     */
    private byte[] getFieldAsBytes( String value, GenericDef def, int lf, int fieldIndex) {
        byte [] b = null;
        int fieldType = def.getFieldType( fieldIndex, lf);
        if ( fieldType == 0 ) {
            int fieldLength = def.getFieldLength(fieldIndex, lf);
            b = new byte[fieldLength*2];
            MvxString str = new MvxString( fieldLength, value);
            MvxLang.setStringToBytes( b, 0, str);
        } else if ( fieldType == 1) {
            int fieldLength = def.getFieldLength(fieldIndex, lf);
            b = new byte[fieldLength/2 + 1];
            int nrDec = def.getFieldNrOfDecimals(fieldIndex, lf);
            if (nrDec == 0) {
                // Without decimals, lengths below 10 are parsed as int and longer ones as long; a
                // value that does not parse throws NumberFormatException, which the caller wraps.
                if (fieldLength < 10) {
                     int intValue = Integer.parseInt(value);
                     MvxLang.setIntToBytes(b,0,intValue,fieldLength);
                } else {
                    long lvalue = Long.parseLong(value);
                    MvxLang.setLongToBytes(b,0, lvalue, fieldLength);
                }
            } else {
                double val = Double.valueOf(value).doubleValue();
                MvxLang.setDoubleToBytes(b,0,val,fieldLength,nrDec);
            }
        }
        return b;
    }
    
    @Override
    public int bindKeyFields( int startIndex, PreparedStatement prep, byte[] key, int fieldIndex, int nrOfKeyFields, GenericDef def, int lf) {
        MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
        
        try {
            //Key structures are synchronized between key and record
            //Fields are not always synchronized between key and record
            int startOffset = def.getKeyOffset(lf, fieldIndex);
            int totNrKeys = def.getNrOfKeyFields(key.length, lf);
            int endOffset = 0;
            if ( (fieldIndex+nrOfKeyFields) >= totNrKeys) {
                endOffset = key.length;
            } else {
                endOffset = def.getKeyOffset(lf, fieldIndex+nrOfKeyFields);
            }
            mvxPrep.setBytesToCol( startIndex, nrOfKeyFields, key, startOffset, endOffset-startOffset);
            return nrOfKeyFields;
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.cli.ParamBinderCLI.bindKeyFields:"+t.getMessage());t.printStackTrace();
            throw new DALException(t);
        }
    }
    
    @Override
    public int bindKeyField( int index, PreparedStatement prep, byte [] key, int keyIndex, GenericDef def, int lf) {
		MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;

        try {
            //Key structures are synchronized between key and record
            //Fields are not always synchronized between key and record
            int startOffset = def.getKeyOffset(lf, keyIndex);
            int totNrKeys = def.getNrOfKeyFields(key.length, lf);
            int endOffset = 0;
            if ( keyIndex == (totNrKeys-1)) {
                endOffset = key.length;
            } else {
                endOffset = def.getKeyOffset(lf, keyIndex+1);
            }
            mvxPrep.setBytesToCol( index, 1, key, startOffset, endOffset-startOffset);
            return 1;
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.cli.ParamBinderCLI.bindKeyField:"+t.getMessage());
            throw new DALException(t);
        }
    }

    @Override
    public int bindKeyField( int index, PreparedStatement prep, String val, int keyIndex, GenericDef def, int lf) {
		MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
        int fieldType = def.getKeyType( lf, keyIndex);
        byte [] b = null;
        try {
			switch ( fieldType ) {
			case 0:
				int fieldLength = def.getKeyLength(lf,keyIndex);
				b = new byte[fieldLength*2];
                MvxString mvxStr = new MvxString( fieldLength, val);
				MvxLang.setStringToBytes( b, 0, mvxStr);
                mvxPrep.setBytesToCol( index, 1, b, 0, b.length);
				break;
			default:
				String msg = "Unknown datatype " + fieldType;
				throw new DALException(msg);
			}
			return 1;
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.cli.ParamBinderCLI.bindKeyField:"+t.getMessage());
            throw new DALException(t);
        }
    }

	@Override
	public int bindRecord( int index, PreparedStatement prep, byte [] rec, int nrOfFields, GenericDef def, int lf) {
		// A null selection binds the whole record in one call.
		return bindRecordSelected( index, prep, rec, nrOfFields, def, lf, null);
	}

    @Override
    public int bindRecordSelected( int index, PreparedStatement prep, byte [] data, int nrOfFields, GenericDef def, int lf, byte [] selection) {
        MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
        int nrValsSet = 0;

        try {
            if ( selection == null ) {
                mvxPrep.setBytesToCol( index, nrOfFields, data, 0, data.length);
                nrValsSet = nrOfFields;

            } else {
                for( int i = 0; i < nrOfFields; i++) {
                    if ( selection[i] > 1) {
                        int strOffset = def.getFieldOffset(i, lf);
                        int endOffset = ((i+1) == nrOfFields?data.length:def.getFieldOffset(i+1, lf));

                        //Selected fields are bound to consecutive parameter positions
                        //starting at index
                        mvxPrep.setBytesToCol( index+nrValsSet, 1, data, strOffset, 
                            endOffset - strOffset);
                        nrValsSet++;
                    }
                }
            }
            return nrValsSet;
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.cli.ParamBinderCLI.bindNewParams:"+t.getMessage());
            throw new DALException(t);
        }
    }    


    @Override
    public int bindField( int index, PreparedStatement prep, String val, int fieldIndex, GenericDef def, int lf) {
        MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
        
        try {
            byte [] b = getFieldAsBytes( val, def, lf, fieldIndex);
            mvxPrep.setBytesToCol( index, 1, b, 0, b.length);
            return 1;
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.cli.ParamBinderCLI.bindField:"+t.getMessage());
            throw new DALException(t);
        }
    }
    
    @Override
    public int bindField( int index, PreparedStatement prep, byte [] rec, int fieldIndex, GenericDef def, int lf) {
        MvxPreparedStatement mvxPrep = (MvxPreparedStatement) prep;
        
        try {
            //Key structures are synchronized between key and record
            //Fields are not always synchronized between key and record
            int startOffset = def.getFieldOffset(fieldIndex, lf);
            int totNrFields = def.getNrOfFields( lf);
            int endOffset = 0;
            if ( fieldIndex == (totNrFields-1)) {
                endOffset = rec.length;
            } else {
                endOffset = def.getFieldOffset(fieldIndex+1, lf);
            }
            mvxPrep.setBytesToCol( index, 1, rec, startOffset, endOffset-startOffset);
            return 1;
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.cli.ParamBinderCLI.bindField:"+t.getMessage());
            throw new DALException(t);
        }
    }
    
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
    static {
        DALObjectFactory.registerClass("mvx.db.dal.cli.ParamBinderCLI",version);
    }
    
}
