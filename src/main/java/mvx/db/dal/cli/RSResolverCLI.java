/*
 * Reads result rows as raw byte records rather than converting column by column. getRecord hands
 * off to getBytesRecord, which advances the handle's MvxResultSet and copies the whole row,
 * def.getRecordSize() bytes, into the caller's buffer or a new one. When the result set is missing
 * or exhausted, it closes the result set through the handle and returns null, which marks the end
 * of the rows. getMvxStringRecords only defers to RSResolver.
 */
package mvx.db.dal.cli;

import java.sql.ResultSet;

import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBHandle;
import mvx.db.dal.DBResource;
import mvx.db.dal.IResultSetDef;
import mvx.db.dal.RSResolver;
import mvx.db.sql.MvxResultSet;
import mvx.util.KQLOG;

public class RSResolverCLI extends RSResolver {
	
	@Override
	public boolean getMvxStringRecords( DBResource resource, DALSubTask task, boolean header) {
		boolean retval=true;
	    retval = super.getMvxStringRecords( resource, task, header);
	    return retval;
	}
	
	//Result records are returned as bytes.
	@Override
	protected byte[] getRecord(DBHandle handle, IResultSetDef def, int nrOfColumns, byte [] reuseRec) {
    	return getBytesRecord(handle, def, nrOfColumns, reuseRec);
    }
    
    /**
     * A supplied reuseRec is overwritten from index 0 and must hold at least getRecordSize()
     * bytes.
     */
    private byte[] getBytesRecord(DBHandle handle, IResultSetDef def, int nrOfColumns, byte [] reuseRec) {
    	
    	ResultSet rs = handle.getResultSet();
        byte [] record = null;
		
        try {
            MvxResultSet mrs = (MvxResultSet)rs;

        	if ( mrs != null && mrs.next() ) {
        		if ( reuseRec == null ) {
	        		record = new byte[def.getRecordSize()];
        		} else
        			record = reuseRec;
                mrs.getAllBytes( record, 0, def.getRecordSize());
                mrs = null;
                rs = null;
        	} else {
                // Reached with no row or no result set; the handle's result set is closed and the
                // null record tells the caller that nothing more is available.
                handle.closeResultSet();
                mrs = null;
                rs = null;
            }
        } catch ( Throwable t) {
        	KQLOG.E("Error in mvx.db.dal.cli.RSResolverCLI.getRecord: "+t.getMessage());
        	throw new DALException(t);
        }
         
        return record;
    }
    
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
    static {
        DALObjectFactory.registerClass("mvx.db.dal.cli.RSResolverCLI",version);
    }
}
