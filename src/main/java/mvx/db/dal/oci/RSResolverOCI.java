/*
 * Reads result rows as fixed-size byte records for the DAL. For each call, the handle's result set
 * is advanced one row and getRecordSize bytes are copied into either the caller's buffer or a new
 * one. When there are no more rows, the result set is closed and null is returned.
 * getMvxStringRecords simply defers to the base class.
 */
package mvx.db.dal.oci;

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

public class RSResolverOCI extends RSResolver {

	public boolean getMvxStringRecords(DBResource resource, DALSubTask task,
			boolean header) {
		return super.getMvxStringRecords(resource, task, header);
	}

	protected byte[] getRecord(DBHandle handle, IResultSetDef def,
			int nrOfColumns, byte[] reuseRec) {
		 
		return getBytesRecord(handle, def, nrOfColumns, reuseRec);
	}

	private byte[] getBytesRecord(DBHandle handle, IResultSetDef def,
			int nrOfColumns, byte[] reuseRec) {
		ResultSet rs = handle.getResultSet();
		byte[] record = null;

		try {
			MvxResultSet mrs = (MvxResultSet) rs;

			// A missing result set or no next row closes the handle's result set and returns null,
			// which marks the end of the rows.
			if ((mrs != null) && mrs.next()) {

				// A reused buffer must hold at least getRecordSize bytes, because the whole record
				// is copied from offset 0.
				if (reuseRec == null)
					
					record = new byte[def.getRecordSize()];
				else
					record = reuseRec;

				mrs.getAllBytes(record, 0, def.getRecordSize());

			} else {
				handle.closeResultSet();
				mrs = null;
				rs = null;
				return null;

			}

			mrs = null;
			rs = null;

		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.oci.RSResolverOCI.getRecord: "
					+ e.getMessage());
			throw new DALException(e);
			
		}
		return record;
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.oci.RSResolverOCI", version);
	}
}
