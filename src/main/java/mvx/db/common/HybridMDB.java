/*
 * Drives table access by reading and writing through the AS400 toolbox record level access classes
 * where it can, and handing off to the PhysicalMDB SQL path otherwise. executeTransaction applies
 * a batch of cached entries through pooled RLA files on connection instance 1. It commits, then
 * updates the search index; on failure it rolls back, and in every case it returns the files and
 * the connection. SETLL_SCAN and SETGT_SCAN clear the scan flag when the WHERE string holds only
 * wildcard-free LK conditions. That lets executeReadImpl read directly over connection instance 0
 * when no multiple formats, scan or field selection apply. The record formatting helpers serve
 * trace logging.
 */
package mvx.db.common;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400File;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mvx.app.common.MvxLang;
import mvx.db.search.IndexUpdater;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/*
<b>Description</b>
Main table driver class for hybrid version.
Uses record level access where possible and falls back to SQL otherwise.
*/

public class HybridMDB extends PhysicalMDB{

	static {
		// Only logs; the encoding setting itself is left unchanged here.
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		if(!mdir.getDbRLADatabaseEncoding().toUpperCase().equals("UNICODE"))
			KQLOG.E("Only UNICODE supported in hybrid mode, setting ignored!");
	}

	/**
	 * Splits entry.file at the first dot into schema and file; a name with no dot makes substring
	 * throw. Opened files are cached by key so entries for the same file share one RLAFile, while
	 * a null result is not cached.
	 */
	private static RLAFile getTransactionFile(Map<String,RLAFile> transactionFiles,
			AS400 connection, TransactionCache.Entry entry) {
		int ix = entry.file.indexOf('.');
		String schema = entry.file.substring(0,ix);
		String logicalFile = entry.file.substring(ix+1);
		String lfName = entry.def.getLFName(entry.lfn);
		// Example: file "LIB.ABCDEF" with LF name "10" becomes "ABCDEF10"; even a name that
		// already ends with the LF name gets it appended again when it is six characters or
		// shorter.
		if(!logicalFile.endsWith(lfName) || logicalFile.length() <= 6) {
			logicalFile += entry.def.getLFName(entry.lfn);
		}
		String key = schema+"."+logicalFile;
		RLAFile f = transactionFiles.get(key);
		if(f == null) {
			f = RLAFile.getFile(connection,
				schema, logicalFile,
				entry.def, entry.lfn);
			if(f != null) transactionFiles.put(key,f);
		}
		return f;
	}

	public boolean executeTransaction(List<TransactionCache.Entry> entries, boolean autoCommit) {
		return _executeTransaction(genMDB.session, entries, autoCommit);
	}

	/**
	 * Uses pool instance 1, separate from the instance 0 used by executeReadImpl.
	 */
	private static boolean _executeTransaction(MvxSession session, List<TransactionCache.Entry> entries, boolean autoCommit) {
		AS400 connection = RLAConnection.getInstance(1);
		Map<String,RLAFile> transactionFiles = new HashMap<String,RLAFile>();
		try {
			try {
				for( TransactionCache.Entry entry : entries ) {
					// Apart from action-3 deletes on a non-zero LF, every entry is redirected to
					// the unique LF and its file is requalified through the session. The entry is
					// changed in place, so the index loop below sees the new lfn.
					if(entry.lfn != 0 && entry.action == 3) {
						// deletes by a non-zero logical file keep their lfn
					} else {
						int lfn = entry.def.getLFNumber(entry.def.getUniqueLf());
						if (lfn != entry.lfn ) {
							int ix = entry.file.indexOf('.');
							String file = entry.file.substring(ix+1);
							String qualififedTable = session.getTableWithSchema(file,false);
							entry.lfn = lfn;
							entry.file = qualififedTable;
						}
					}
					RLAFile f = getTransactionFile(transactionFiles,connection,entry);
					if(f == null) {
						throw new RuntimeException("failed to open filepointer for "+entry.file+entry.def.getLFName(entry.lfn));
					}

					// Action codes: 0 writes, 1 updates by key0 on LF 0, 2 deletes by key0, 3
					// deletes by keyn on entry.lfn. Each one is recorded in the session's smart
					// cache, and any other code only opens the file.
					switch(entry.action) {
						case 0:
							f.writeRecord(entry.record);
							session.transactor.addSmartCacheEntry(entry);
							break;
						case 1:
							f.updateRecord(entry.def,
								0,entry.key0, entry.record);
							session.transactor.addSmartCacheEntry(entry);
							break;
						case 2:
							f.deleteRecord(entry.def,
								0,entry.key0);
							session.transactor.addSmartCacheEntry(entry);
							break;
						case 3:
							f.deleteRecord(entry.def,
								entry.lfn,entry.keyn);
							session.transactor.addSmartCacheEntry(entry);
							break;
					}
				}
				// Commit happens once, after all entries; the search index is updated afterwards,
				// so an index failure is only logged and does not undo the commit. Action 3 is not
				// indexed.
				AS400File.commit(connection);

				//add entries to search index
				for(TransactionCache.Entry entry : entries) {
					switch(entry.action) {
					case 0:
						try {
							IndexUpdater.getInstance().updateRecord( entry.lfn, entry.genMDB, entry.record );
						} catch (Throwable t) {
							KQLOG.EX("Failed to update search index", t);
						}
						break;
					case 1:
						try {
							IndexUpdater.getInstance().updateRecord( entry.lfn, entry.genMDB, entry.record );
						} catch (Throwable t) {
							KQLOG.EX("Failed to update search index", t);
						}
						break;
					case 2:
						try {
							IndexUpdater.getInstance().deleteRecord( entry.lfn, entry.genMDB, entry.record );
						} catch (Throwable t) {
							KQLOG.EX("Failed to update search index", t);
						}
						break;
					}
				}

				return true;
			} catch(Exception e) {
				// Any exception from the operations or the commit triggers the rollback; a failing
				// rollback is only logged so the original cause is the one rethrown.
				try {
					AS400File.rollback(connection);
				} catch (Exception e2) {
					KQLOG.EX("failed to rollback transaction", e2);
				}
				throw new RuntimeException("database operation failed", e);
			}
		} finally {
			// Runs on success and on failure alike, returning every opened file and then
			// connection instance 1.
			for(RLAFile f : transactionFiles.values())
				RLAFile.returnFile(f);
			RLAConnection.returnInstance(1,connection);
		}
	}

	// A scan is not needed when every condition is an LK without wildcards.
	// The scan string holds tab separated field, operator and value tokens.
	private boolean isScanNeeded(String lf, MvxRecord startKey, int lfn){
		if(scanprovider == null) return false;
		MvxString scanString = scanprovider.getWHERE(genMDB.mdbName,lf);
		if(scanString == null) {
			return false;
		}

		// nextTokenType tracks field (0), operator (1) and value (2), and each tab ends a token.
		// Example: "5\tLK\tABC" sees 'L','K' at index 2, then the tail "ABC" has no '*' or '%', so
		// the result is false; "5\tEQ\tX" returns true at the operator.
		int nextTokenType = 0;
		int lastOpIndex = 0;
		for(int i=0; i<scanString.length(); i++) {
			if(scanString.charAt(i) == '\t') {
				if (nextTokenType == 0) {
					nextTokenType++;
					lastOpIndex = i+1;
				} else {
					if(nextTokenType == 1) {
						// Only the first two characters are checked, so any operator text starting
						// with "LK" passes.
						if(scanString.charAt(lastOpIndex) != 'L'
						|| scanString.charAt(lastOpIndex+1) != 'K' )
						{
							return true;
						}
						lastOpIndex = i+1;
						nextTokenType++;
					} else {
						// Checks the value token between lastOpIndex and this tab for '*' or '%',
						// then resets to expect a field.
						if(scanString.indexOf('*',lastOpIndex,i) >= 0	// wildcard
						|| scanString.indexOf('%',lastOpIndex,i) >= 0) {	// wildcard
							return true;
						}
						nextTokenType=0;
					}
				}
			}
		}
		// The last value has no trailing tab, so it is checked after the loop.
		if(nextTokenType==2 ) {
			if(scanString.indexOf('*',lastOpIndex,scanString.length()) >= 0	// wildcard
			|| scanString.indexOf('%',lastOpIndex,scanString.length()) >= 0) {	// wildcard
				return true;
			}
		}

		return false;
	}

	public void SETLL_SCAN(String lf,int lfn, MvxRecord startKey){
		super.SETLL_SCAN(lf,lfn,startKey);
		// Clearing scanOn for this LF lets executeReadImpl take the direct RLA path.
		if(!isScanNeeded(lf,startKey,lfn)) {
			this.scanOn[lfn] = false;
		}
	}

	public void SETGT_SCAN(String lf,int lfn, MvxRecord startKey){
		super.SETGT_SCAN(lf,lfn,startKey);
		if(!isScanNeeded(lf,startKey,lfn)) {
			this.scanOn[lfn] = false;
		}
	}
	protected byte[][] executeReadImpl(GenericDef def , String file , int rsSize , int lap )
	{
		// If no probing or scan is needed, shortcut directly to rla api
		if(!def.isMultipleRF() && !scanOn[currentLFn] && rsSize != -1 && fieldSelection==null)
		{
			// Read path uses pool instance 0; each path below returns it before leaving.
			AS400 connection = RLAConnection.getInstance(0);

			String qualififedTable = genMDB.session.getTableWithSchema(getTable(currentLFn),false);
			int ix = qualififedTable.indexOf('.');
			String schema = qualififedTable.substring(0,ix);
			String logicalFile = qualififedTable.substring(ix+1);
			String lfName = def.getLFName(currentLFn);
			if(!logicalFile.endsWith(lfName) || logicalFile.length() <= 6) {
				logicalFile += def.getLFName(currentLFn);
			}

			RLAFile f = RLAFile.getFile(connection,
				schema, logicalFile,
				def, currentLFn);

			// If the file cannot be opened, the connection goes back to the pool and the SQL path
			// handles the read.
			if(f == null) {
				RLAConnection.returnInstance(0,connection);
				return super.executeReadImpl( def, file , rsSize , lap );
			}
			try {
				int errno = -1;
				// Tasks 1000, 1001, 1002 and 1009 read forward; others, such as 1003 and 1004,
				// read backward.
				boolean forward = ( currentTask == 1001 ) || ( currentTask == 1002 ) || ( currentTask == 1000 ) || ( currentTask == 1009 );
				byte pKey[] = (currentPosKey == null) ? null : currentPosKey.trim();
				byte mKey[] = (currentMatchKey == null) ? null : currentMatchKey.trim();
				dbs_trace( currentTask , currentLockState , schema , logicalFile );
				// The first read passes false as the last argument and follow-up reads pass true.
				byte rec [] = f.getRecord( def , currentLFn , currentPos , pKey , forward , mKey , false );
				byte result[][] = null;
				if( rec != null )
				{
					// Stops at the first null, so with rsSize 5 and three records found, slots 3
					// and 4 stay null and count is 3.
					if( rsSize > 1 )
					{
						result = new byte[ rsSize ][];
						result[ 0 ] = rec;
						int count = 1;
						for( int i = 1 ; i < rsSize ; i++ )
						{
							rec = f.getRecord( def , currentLFn , currentPos , pKey , forward , mKey , true );
							if( rec == null )
								break;
							result[ i ] = rec;
							count++;
						}
						if( KQLOG.isLoggingC(32)) { KQLOG.C(32, "Found " + count + " records" ); }
						return result;
					}
					// With rsSize 0 or 1 a found record gives a one-element array; no record
					// returns null.
					result = new byte[ 1 ][];
					result[ 0 ] = rec;
					if( KQLOG.isLoggingC(32) )
					{
							KQLOG.C( 32 , "Found record: " + getRecordString( currentLFn , rec , def , genMDB ));
					}
				}
				else if( KQLOG.isLoggingC(32)) { KQLOG.C(32, "No record found" ); }
				return result;
			}finally {
				RLAFile.returnFile(f);
				RLAConnection.returnInstance(0,connection);
			}
		}
		// Reached when the shortcut conditions fail; the log shows which of the four checks
		// blocked it.
		if(KQLOG.isLoggingC(32))
			KQLOG.C(32,"Switching to SQL (mop, scan, rsSize, fs) ("+def.isMultipleRF()+", "+scanOn[currentLFn]+", "+rsSize+", "+(fieldSelection!=null)+")");
		return super.executeReadImpl( def, file , rsSize , lap);
	}

	public static String getRecordString(int lf, byte rec[], GenericDef traceDef, GenericMDB genMDB )
	{
		StringBuffer str = new StringBuffer();

		// Multiple-format records are converted first, and records with blobs are replaced by
		// genMDB's extended contents so field offsets match.
		if( traceDef.isMultipleRF())
			rec = genMDB.convertToMOPFormat(rec);
		else if( traceDef.getNumberOfBlobs(lf) > 0)
		{
			rec = genMDB.getContentsEx(lf).trim();
		}
		int nrOfFields = traceDef.getNrOfFields(lf);
		// When isRR is true, the last field is left out of the trace.
		if( traceDef.isRR())
			nrOfFields --;
		for( int i = 0 ; i < nrOfFields ; i ++ )
		{
			str.append(traceDef.getFieldName(i, lf));
			str.append(" = '" + getRecordVals(lf,rec,i,traceDef,genMDB) + "' " );
		}
		return str.toString();
	}

	public static String getRecordVals(int lf, byte[] data , int index, GenericDef traceDef, GenericMDB genMDB )
	{
		int i = index;
		GenericDef desc = traceDef;
		String str = null;
		int fieldType = desc.getFieldType(i,lf );
		// Type 0 is read as characters; type 1 without decimals is an int below length 10 and a
		// long otherwise, and with decimals a double; type 3 prints "BLOB".
		if( fieldType == 0 )
		{
			char[] dest = new char[ desc.getFieldLength(i,lf) ];
			MvxLang.getCharsFromBytes(dest,0,dest.length,data , desc.getFieldOffset(i,lf) );
			str = new String( dest);
		}
		else if( fieldType == 1 )
		{
			int nrDec = desc.getFieldNrOfDecimals(i,lf);
			int value = 0;
			long valu = 0;
			double val = 0;
			if ( nrDec == 0 )
			{
				if ( desc.getFieldLength(i,lf) < 10 )
				{
					// INTEGER or something smaller
					value = MvxLang.getIntFromBytes(desc.getFieldLength(i,lf),data , desc.getFieldOffset(i,lf));
					str = new String("" + value );
				}
				else
				{
					// LONG
					valu = MvxLang.getLongFromBytes(desc.getFieldLength(i,lf),data , desc.getFieldOffset(i,lf));
					str = new String("" + valu );
				}
			}
			else
			{
				val = MvxLang.getDoubleFromBytes(desc.getFieldLength(i,lf),desc.getFieldNrOfDecimals(i,lf),data , desc.getFieldOffset(i,lf));
				str = new String("" + val);
			}
		}
		else if( fieldType == 3 ) // BLOB type
		{
			str = "BLOB";
		}
		return str.trim();
	}

	/**
	 * Writes the task name, an optional _LOCK suffix, schema.file and the session id to trace
	 * level 56.
	 */
	private void dbs_trace(  final int _task , final boolean _lock , final String schema , final String logicalFile )
	{
		final MvxString str = new MvxString( 100 );
		str.append( "*** RLA " );
		switch( _task )
		{
			case 1000 : str.append( "CHAIN" ); break;
			case 1001 : str.append( "READ" ); break;
			case 1002 : str.append( "READE" ); break;
			case 1003 : str.append( "READP" ); break;
			case 1004 : str.append( "REDPE" ); break;
			case 1009 : str.append( "EXISTS" ); break;
			default: str.append( "???" ); break;
		}
		if( _lock )
			str.append( "_LOCK" );
		str.append( ' ' );
		str.append( schema );
		str.append( '.' );
		str.append( logicalFile );
		str.append( " ********** " );
		str.append( MvxJob.sidToString( genMDB.session.sessionID ));
		KQLOG.C( 56 , str.toStringToApnPos() );

	}

	public void clear() {
	}
	
	public void freeResources() {
	}

	/**
	 * Delegates to freeResources, which holds no cleanup code.
	 */
	protected void finalize() {
		freeResources();
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/17 $";
}
