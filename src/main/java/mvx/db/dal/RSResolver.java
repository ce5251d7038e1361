package mvx.db.dal;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import mvx.util.DBString;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;

/**
 * The class RSResolver is used to extract the results from a database. It
 * scans the resultset and converts the results to the format used in the
 * KQL subtask that was used to produce the result.
 *  
 */
public class RSResolver {

	/**
	 * Transfers the data from result set to the formatted data (DALSubTask).
	 * Each column in the result record is handled sequentially. The type and 
	 * length of the result is given in the IResultSetDef and used to select 
	 * what type of data to extract.
	 *   
	 * The actual result is returned by setting the return data in the subtask. A
	 * status is returned.<br>
	 * @param resource The resource holding the Database Handle 
	 * @param task The task that generated the result set
	 * @return true if records were returned or no records were wanted, false otherwise
	 */
	public boolean getRecords(DBResource resource,DALSubTask task) {
		byte[][] data=null;
		IResultSetDef rsDef=task.getRSDef();
		byte[] rec;
		int nrOfRecords=0;

		// A wanted count of zero reports success with no rows. A negative count means there is no
		// limit.
		int maxNrOfRecords=task.getWantedNrRecs();
		if (maxNrOfRecords==0) {
			task.setReturnedNrRecs(0);
			task.setResultData(null);
			return true;
		}
		if (maxNrOfRecords>0) {
			data=new byte[maxNrOfRecords][];
		} else {
			// With no limit, start with room for 1000 rows. addBytesRecordToResult doubles the
			// array when a row does not fit.
			data=new byte[1000][];
		}

		int nrOfColumns=rsDef.getNrOfFields();
		ResultSet rs=resource.getCurrentDBHandle().getResultSet();
		rec=null;

		do {
			// getRecord closes the result set once it is exhausted and then returns null, which
			// ends the loop.
			rec=getRecord(resource.getCurrentDBHandle(),rsDef,nrOfColumns,null);
			if (rec!=null) {
				data=addBytesRecordToResult(data,rec,nrOfRecords);
				nrOfRecords++;
			}
		} while (rec!=null && (maxNrOfRecords<=0 || nrOfRecords < maxNrOfRecords));
		if (nrOfRecords>0) {
			task.setResultData(data);
			task.setReturnedNrRecs(nrOfRecords);
			if (rs!=null) {
				// The result set stays open for a later call unless the task asks to close it.
				if (task.closeResultSet()) {
					resource.getCurrentDBHandle().closeResultSet();
					rs=null;
				}
			}
			return true;
		} else {
			task.setReturnedNrRecs(0);
			task.setResultData(null);
			rs=null;
			return false;
		}
	}
	
	/**
	 * Transfers the data from result set to the formatted data (DALSubTask). The result
	 * is converted to tab separated string values, using DBString. For each row, columns
	 * are converted sequentially until the last column is reached. The result is
	 * returned by setting the result data field in DALSubTask. A status is returned.
	 * If the task contains a column count > 0, this is used to restrict the data 
	 * returned, otherwise all columns are included in the result.
	 *  
	 *     
	 * @param resource The resource holding the current DB Handle
	 * @param task The DALSubTask to be updated with the result data
	 * @param header Set to true if the result should contain the headers (label names)
	 * @return true if any records were returned, false otherwise
	 */
	public boolean getMvxStringRecords(DBResource resource,DALSubTask task, boolean header) {
		DBString data[]=null;
		int maxNrOfRecords=task.getWantedNrRecs();
		int nrOfRecords=0;
		DBString str;
		boolean moreRecords=true;
		ResultSet rs=resource.getCurrentDBHandle().getResultSet();
		int nrOfColumns=task.getColCount();
		
		try {
			ResultSetMetaData rsMeta=rs.getMetaData();
			if (nrOfColumns<=0) {
				nrOfColumns=rsMeta.getColumnCount();
			}
			if (header) {
				if (maxNrOfRecords>0) {
					// One extra slot is reserved, so slot 0 can hold the header and rows start at
					// index 1.
					data=new DBString[maxNrOfRecords+1];
				} else {
					data=new DBString[1000+nrOfRecords];
				}
				String head="";
				// Slot 0 is rebuilt on every pass, so after the loop it holds all names tab
				// separated, e.g. "A\tB\tC".
				for (int i=1;i<=nrOfColumns;i++) {
					if (i!=1) head+="\t";
					head+=rsMeta.getColumnName(i);
					data[0]=new DBString(head.length()).append(head);
				} 
				nrOfRecords=0;
			} else {
				if (maxNrOfRecords>0) {
					data=new DBString[maxNrOfRecords+1];
				} else {
					data=new DBString[1000+nrOfRecords];
				}
			}
			rsMeta=null;
			str=null;
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.RSResolver.getDBStringRecords: "+t.getMessage());
			throw new DALException(t);
		} 
		do {
			// Each row needs a new DBString, because the array keeps a reference to every row.
			str=new DBString(1000);
			moreRecords=getDBStringRecord(resource.getCurrentDBHandle(),str,task,nrOfColumns);
			if (moreRecords) {
				if (header) {
					// With a header, rows are shifted by one. The returned count excludes the
					// header row.
					data=addDBStringRecordToResult(data,str,nrOfRecords+1);
				} else {
					data=addDBStringRecordToResult(data,str,nrOfRecords);
				}
				nrOfRecords++;
			}
		} while (moreRecords && (maxNrOfRecords <=0 || nrOfRecords < maxNrOfRecords));
		if (nrOfRecords>0) {
			task.setResultData(data);
			task.setReturnedNrRecs(nrOfRecords);
			if (rs!=null) {
				if (task.closeResultSet()) {
					resource.getCurrentDBHandle().closeResultSet();
					rs=null;
				}
			}
			return true;
		} else {
			task.setResultData(null);
			rs=null;
			return false;
		}
	}

	private byte[][] addBytesRecordToResult(byte[][] data, byte[] record,  int recordNr) {
		// Grows only by doubling, e.g. 1000 to 2000 when row 1000 arrives. Rows arrive one index
		// at a time, so one doubling is always enough.
		if (recordNr >= data.length) {
			byte[][] tmp=new byte[data.length*2][];
			for (int i=0;i<data.length;i++) {
				tmp[i]=data[i];
			}
			data=tmp;
		}
		data[recordNr]=record;
		return data;
		
	}
	
	private DBString[] addDBStringRecordToResult(DBString[] data, DBString record,  int recordNr) {
		if (recordNr >= data.length) {
			DBString[] tmp=new DBString[data.length*2];
			for (int i=0;i<data.length;i++) {
				tmp[i]=data[i];
			}
			data=tmp;
		}
		data[recordNr]=record;
		return data;
	}
	
	protected byte[] getRecord(DBHandle handle, IResultSetDef def, int nrOfColumns, byte[] reuseRec) {
		ResultSet rs=handle.getResultSet();
		int column;
		MvxRecord rec=new MvxRecord();
		try {
				if (rs!=null && rs.next()) {
					for (column=1;column<=nrOfColumns;column++) {
						getColumn(column,rs,rec,def, reuseRec);
					}
					rs=null;
					return rec.trim();
				} else {
					handle.closeResultSet();
					rs=null;
					return null; // End of recordSet;
				}
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.RSResolver.getRecord: "+t.getMessage());
			throw new DALException(t);
		} 
	}
	
	private boolean getColumn(int column, ResultSet rs, MvxRecord rec, 
		IResultSetDef def, byte[] reuseRec) {
		int type;
		int dec;
		
		// The definition is indexed from zero, while JDBC columns are numbered from one.
		type=def.getFieldType(column-1);

		// The record is cleared at the first column, so a row never carries data from the previous
		// one.
		if (column==1) rec.reset();
		try {
		// Any row data is created according to the definition of the result set.
			switch (type) {
				case 0: {
					String str=rs.getString(column);
					// SQL NULL is stored as an empty string.
					if (str==null) {
						str="";
					}
					rec.set(str,def.getFieldLength(column-1));
					break;
				}
				case 1: {
					dec=def.getFieldNrOfDecimals(column-1);
					if (dec==0) {
						int val;
						int fLen=def.getFieldLength(column-1);
						// Fewer than 10 digits always fits an int (the int maximum has 10 digits).
						// Longer fields are read as a long.
						if (fLen<10) {
							val=rs.getInt(column);
							rec.set(val,def.getFieldLength(column-1));
						} else {
							long lVal=rs.getLong(column);
							rec.set(lVal,def.getFieldLength(column-1));
						}
					} else {
						double value=rs.getDouble(column);
						rec.set(value,def.getFieldLength(column-1),dec);
					}
					break;
				}
				// Types other than 0, 1 and 3 add nothing to the record.
				case 3: {
					byte[] bVal=rs.getBytes(column);
					rec.set(bVal);
					break;
				}
			}
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.RSResolver.getColumn: "+t.getMessage());
			throw new DALException(t);
		} 
		return true;
	}
	
	protected boolean getColumnString(int column, ResultSet rs, DBString string) {
		try {
			String str=rs.getString(column);
			if (column !=1) {
				// Columns are separated by a tab, with none before the first.
				string.append('\t');
			}
			string.append(str);
			return true;
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.RSResolver.getColumnString: "+t.getMessage());
			throw new DALException(t);
		} 
	}
	
	public boolean getDBStringRecord(DBHandle handle, DBString str, DALSubTask task,int nrOfColumns) {
		int column;

		ResultSet rs=handle.getResultSet();
		try {
				if (rs!=null && rs.next()) {
					for (column=1;column<=nrOfColumns;column++) {
						getColumnString(column,rs,str);
					}
				} else {
					// Closing at the end makes any later call return false at once.
					if (rs!=null) {
						rs=null;
						handle.closeResultSet();
					}
					return false; // Empty record == End of recordSet;
				}
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.RSResolver.getDBStringRecord: "+t.getMessage());
			throw new DALException(t);
		} 
		return true;
	}

	/**
	 * Counts the number of records in the current result set by scanning all
	 * rows, and updates the task with the number of records found. 
	 * 
	 * @param resource
	 * @param task
	 */
	public void getNrOfRecords(DBResource  resource,DALSubTask task) {
		ResultSet rs=resource.getCurrentDBHandle().getResultSet();
		int nrOfRecords=0;
		try {
			while (rs!=null && rs.next()) nrOfRecords++;	
			task.setReturnedNrRecs(nrOfRecords);
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.RSResolver.getNrOfRecords: "+t.getMessage());
			throw new DALException(t);
		} 
	}
	
	public static String version="$Revision: /main/DEV_12/SP_12.4.6/7 $";

static {DALObjectFactory.registerClass("mvx.db.dal.RSResolver", version);}
}
