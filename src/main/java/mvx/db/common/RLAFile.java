/*
 * Pools record-level access handles to keyed database files per AS400 connection and reads,
 * writes, updates and deletes raw record bytes through them. getFile takes the most recently
 * returned idle handle for a connection and file path from the static cache, or opens a new one.
 * Callers hand it back through returnFile, which stamps the use time and keeps at most MAX_FP idle
 * handles per path, closing any extra. poolMaintenance closes idle handles unused for five
 * minutes. Record formats are built from a GenericDef, cached per path and shared by all handles,
 * and paths that fail the format check are remembered so later opens return false at once.
 */
package mvx.db.common;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ByteArray;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400File;
import com.ibm.as400.access.AS400FileRecordDescription;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.HexFieldDescription;
import com.ibm.as400.access.KeyedFile;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

@SuppressWarnings("unused")
public class RLAFile 
{
	/**
	 * Keyed file handle for this pointer; set to null when open fails, which makes
	 * validateConnection report true.
	 */
	private KeyedFile kf;
	private String ifsPath;
	private RecordFormat rf;
	private Record writeRecord;
	private AS400 connection;
	/**
	 * System.nanoTime() of the last returnFile; poolMaintenance compares it against the expiry
	 * cutoff.
	 */
	private long lastUsed;
	/**
	 * Time of the last maintenance pass, read and written only under the RLAFile class lock.
	 */
	private static long lastMaint;
	/**
	 * Paths rejected by the format check in open; open returns false for them without contacting
	 * the server again.
	 */
	private static Set<String> failed = new HashSet<String>();
	/**
	 * Record format per path, shared across connections and stored only after a successful open.
	 */
	private static Map<String, RecordFormat> recordFormats =
		new HashMap<String, RecordFormat>();
	
	/**
	 * Connection to path to idle handles, oldest first because returnFile appends; locks are taken
	 * in the order cache, per-connection map, list.
	 */
	private static Map<AS400, Map<String, LinkedList<RLAFile>>> cache = 
		new HashMap<AS400, Map<String, LinkedList<RLAFile>>>();
	
	/**
	 * Read once at class load from the directory configuration.
	 */
	private static final int MAX_FP;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
	
	static
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		MAX_FP = mdir.getDbRLAFilePool();
	}
	
	/**
	 * Private, so instances come only from getFile, which opens them before handing them out.
	 */
	private RLAFile(AS400 connection)
	{
		this.connection = connection;
	}

	/**
	 * Detaches every idle handle pooled for the connection, so later getFile calls for it open new
	 * handles.
	 */
	static void removeFromPool(AS400 connection)
	{
		Map<String, LinkedList<RLAFile>> files = null;
		synchronized(cache)
		{
			files = cache.remove(connection);
		}
	}
	
	static void poolMaintenance()
	{
		synchronized(RLAFile.class)
		{
			// Check and update happen under one lock, so only one caller per 300-second window
			// does the sweep.
			if(System.nanoTime() < (lastMaint + (300L * 1000000000L)))
				return;
			lastMaint = System.nanoTime();
		}
		// remove pointers with 5 minute timeout
		Map<String, List<RLAFile>> files = null;
		// 300 * 10^9 ns is five minutes; handles stamped before this instant are closed.
		long expired = System.nanoTime() - (300L * 1000000000L);
		synchronized(cache)
		{
			for(Map<String, LinkedList<RLAFile>> map : cache.values())
			{
				synchronized(map)
				{
					for(LinkedList<RLAFile> list : map.values())
					{
						synchronized(list)
						{
							// Lists are ordered by return time, so the sweep stops at the first
							// handle that has not expired.
							while(list.size() > 0)
							{
								RLAFile first = list.getFirst();
								if(first.lastUsed < expired)
								{
									first.close();
									list.removeFirst();
									continue;
								}
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the path cannot be built or the open fails; the handle is not in the cache
	 * while the caller holds it.
	 */
	static RLAFile getFile(AS400 connection, String schema, String file, GenericDef def, int lfn)
	{
		String ifsPath = null;
		RLAFile f = null;
		
		try 
		{
			ifsPath = QSYSObjectPathName.toPath(schema, file, "FILE");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if(ifsPath != null)
		{
			Map<String, LinkedList<RLAFile>> files = null;

			synchronized(cache)
			{
				files = cache.get(connection);
				if(files == null)
					cache.put(connection, (files = new HashMap<String, LinkedList<RLAFile>>()));
			}
			
			LinkedList<RLAFile> list = null;
			synchronized(files)
			{
				list = files.get(ifsPath);
				if(list == null)
				{
					files.put(ifsPath, (list = new LinkedList<RLAFile>()));
				}
			}
			
			// removeLast reuses the most recently returned handle, leaving older ones at the front
			// to expire.
			synchronized(list)
			{
				if(list.size() > 0)
					f = list.removeLast();
			}
			
			if(f == null)
			{
				// Opened outside every lock; it joins the pool only when the caller passes it to
				// returnFile.
				f = new RLAFile(connection);
				if(f.open(schema, file, def, lfn))
				{
					if(KQLOG.isLoggingC(32))
						KQLOG.C(32, "created fp " + ifsPath);
				}
				else
				{
					f = null;
				}				
			}
			else
			{
				if(KQLOG.isLoggingC(32))
					KQLOG.C(32, "found cached fp " + ifsPath);
			}
		}
		return f;
	}
	
	/**
	 * Recreates the map and list if they are absent, for example after removeFromPool dropped the
	 * connection.
	 */
	static void returnFile(RLAFile f)
	{		
		Map<String, LinkedList<RLAFile>> files = null;

		synchronized(cache)
		{
			files = cache.get(f.connection);
			if(files == null)
				cache.put(f.connection, (files = new HashMap<String, LinkedList<RLAFile>>()));
		}

		LinkedList<RLAFile> list = null;
		synchronized(files)
		{
			list = files.get(f.ifsPath);
			if(list == null)
			{
				files.put(f.ifsPath, (list = new LinkedList<RLAFile>()));
			}
		}
		
		synchronized(list)
		{
			// With MAX_FP of 3 and three idle handles already listed, the returned handle is
			// closed instead of pooled.
			if(list.size() >= MAX_FP)
			{
				f.close();
			}
			else
			{
				f.lastUsed = System.nanoTime();
				list.add(f);
			}
		}
	}
	
	/**
	 * Returns true with kf open and rf set; returns false for a path in failed or after any error,
	 * which is logged.
	 */
	boolean open(String schema, String file, GenericDef def, int lfn)
	{
		RecordFormat rf = null;
		
		try
		{
			ifsPath = schema + "." + file;
			// The path built from toPath replaces the dotted name assigned just before.
			ifsPath = QSYSObjectPathName.toPath(schema, file, "FILE");

			synchronized(failed)
			{
				if(failed.contains(ifsPath))
					return false;
			}
			
			kf = new KeyedFile(connection, ifsPath);
			
			synchronized(recordFormats)
			{
				rf = recordFormats.get(ifsPath);
			}
			
			// Built with byte lengths (ebcdic false) when no format is cached for the path.
			if(rf == null)
				rf = createRecordFormat(def, lfn, false);
			
			kf.setRecordFormat(rf);
			// The first argument is 1 when commitment control is started on the connection,
			// otherwise 0.
			kf.open
				(
					AS400File.isCommitmentControlStarted(connection)? 1: 0,
					0,
					4
				);
			synchronized(recordFormats)
			{
				recordFormats.put(ifsPath, (this.rf = rf));
			}
			
			if(KQLOG.isLoggingC(32))
				KQLOG.C
					(
						"*** opened file pointer for " + ifsPath + 
						" (" + rf.getName() + ")"
					);
			
			return true;
		}
		catch(Throwable t)
		{
			// Only for message CPF4135 with a format already built: adopt the server's format ID
			// and name, then check that field and key counts match and every field name exists on
			// the server.
			if
				(
					rf != null && 
					t instanceof AS400Exception && 
					(
						((AS400Exception)t).getAS400Message().
						getID().equals("CPF4135")
					)
				)
			{
				try
				{
					AS400FileRecordDescription recordDescription =
						new AS400FileRecordDescription(connection, ifsPath);
					RecordFormat serverRecordFormat = 
						recordDescription.retrieveRecordFormat()[0];
					
					rf.setRecordFormatID(serverRecordFormat.getRecordFormatID());
					rf.setName(serverRecordFormat.getName());
					
					boolean mismatch = false;
					FieldDescription serverFieldDescriptions[] =
						serverRecordFormat.getFieldDescriptions();
					FieldDescription serverKeyFieldDescriptions[] =
						serverRecordFormat.getKeyFieldDescriptions();
					FieldDescription fieldDescriptions[] =
						rf.getFieldDescriptions();
					FieldDescription keyFieldDescriptions[] =
						rf.getKeyFieldDescriptions();
					
					if
						(
							(serverFieldDescriptions.length != fieldDescriptions.length) ||
							(serverKeyFieldDescriptions.length != keyFieldDescriptions.length)
						)
					{
						mismatch = true;
					}
					if(!mismatch)
					{
						boolean ebcdic = false;
						for(int i = 0; i < fieldDescriptions.length; i++)
						{
							FieldDescription sfd;
							FieldDescription fd = fieldDescriptions[i];
							sfd =
								serverRecordFormat.getFieldDescription(fd.getFieldName());
							if(sfd == null)
							{
								mismatch = true;
								break;
							}
							// A local field exactly twice the server length, such as 20 bytes
							// against 10, marks the table as not unicode and adds the path to
							// failed.
							if(fd.getLength() == (sfd.getLength() * 2))
							{
								ebcdic = true;
								break;
							}
						}
						if(ebcdic)
						{
							KQLOG.W("file " + ifsPath + " is not a unicode table");
							synchronized(failed)
							{
								failed.add(ifsPath);
								return false;
							}
						}
					}
					// Reopens with the adjusted format and caches it, so later opens of this path
					// skip the retry.
					if(!mismatch)
					{
						kf.setRecordFormat(rf);
						kf.open
							(
								AS400File.isCommitmentControlStarted(connection)? 1: 0,
								0,
								4
							);
						synchronized(recordFormats)
						{
							recordFormats.put(ifsPath, (this.rf = rf));
						}
						
						if(KQLOG.isLoggingC(32))
							KQLOG.C
								(
									"*** opened file pointer for " + ifsPath + 
									" (" + rf.getName() + "/" +
									def.getClass().getSimpleName().substring(1) + ")"
							    );
						return true;
					}
					else
					{
						KQLOG.W("file " + ifsPath + " does not match " + def.getClass().getName());
						synchronized(failed)
						{
							failed.add(ifsPath);
						}
						return false;
					}
				}
				catch(Throwable t2)
				{
					// An error during the retry replaces the original one in the log entry below.
					t = t2;
				}
			}
			
			KQLOG.EX("*** failed to open file pointer for " + ifsPath, t);
			
			kf = null;
		}
		return false;
	}
	
	/**
	 * True when no file is open; otherwise reports whether the file's system is connected.
	 */
	public boolean validateConnection()
	{
		return kf == null? true: kf.getSystem().isConnected();
	}
	
	/**
	 * Every field becomes a HexFieldDescription so record contents stay raw bytes; ebcdic chooses
	 * getFieldLength over getFieldByteLength. Key fields come from def.getKeyPtr. The format name
	 * is the def class's simple name without its first character, so a class named XABC yields
	 * ABC.
	 */
	private RecordFormat createRecordFormat(GenericDef def, int lfn, boolean ebcdic)
	throws Throwable
	{
		RecordFormat rf = new RecordFormat();
		
		int stop = def.getNrOfFields(lfn);
		for(int i = 0; i < stop; i++)
		{
			if(ebcdic)
				rf.addFieldDescription
					(
						new HexFieldDescription
							(
								new AS400ByteArray(def.getFieldLength(i, lfn)),
								def.getFieldName(i, lfn)
							)
					);
			else
				rf.addFieldDescription
				(
					new HexFieldDescription
						(
							new AS400ByteArray(def.getFieldByteLength(lfn, i)),
							def.getFieldName(i, lfn)
						)
				);
		}
		
		int stop1 = def.getNrOfKeysInLF(lfn);
		for(int i = 0; i < stop1; i++)
		{
			rf.addKeyFieldDescription(def.getKeyPtr(lfn, i));			
		}
		
		rf.setRecordFormatType(1);
		String name = def.getClass().getSimpleName();
		name = name.substring(1);
		rf.setRecordFormatID(name);
		rf.setName(name);
		return rf;
	}

	/**
	 * With equals set, does one keyed read on matchKey. Otherwise uses posRec if matchKey is null
	 * or posRec's key equals matchKey over matchKey's field count, else reads next or previous,
	 * limited to matchKey when given. Message CPF5025 yields null; other errors are wrapped in
	 * RuntimeException.
	 */
	private byte[] getMatchingRecord
	(
		Record posRec, 
		GenericDef def, 
		int lfn, 
		boolean forward, 
		byte[] matchKey,
		boolean equals
	)
	{
		Record record = null;

		try 
		{
			do
			{
				if(equals)
				{
					if(KQLOG.isLoggingC(32))
						KQLOG.C("  * read equal");
					record = kf.read(matchKey, 0, def.getNrOfKeyFields(matchKey.length, lfn));
					// Cleared so a later pass of the loop reads sequentially instead of repeating
					// the keyed read.
					equals = false;
				}
				else
				{
					if(posRec != null)
					{
						if
							(
								matchKey == null ||
								GenericDef.compKey
									(
										posRec.getContents(),
										matchKey,
										def.getNrOfKeyFields(matchKey.length, lfn),
										lfn, def
									) == 0
							)
						{
							record = posRec;
						}
						else
						{
							posRec = null;
						}
					}
					if(posRec == null)
					{
						if(matchKey != null)
						{
							if(KQLOG.isLoggingC(32))
								KQLOG.C("  * read next/previous equal");
							record = 
								forward?
									kf.readNextEqual
										(
											matchKey,
											def.getNrOfKeyFields(matchKey.length, lfn)
										):
									kf.readPreviousEqual
										(
											matchKey,
											def.getNrOfKeyFields(matchKey.length, lfn)
										);						
						}
						else
						{
							if(KQLOG.isLoggingC(32))
								KQLOG.C("  * read next/previous");
							record = 
								forward? 
									kf.readNext():
									kf.readPrevious();
						}
					}
					posRec = null;
				}
				if(record != null)
				{
					byte[] rec = record.getContents();
					return rec;
				}
			}
			while(record != null);
		} 
		catch(AS400Exception e)
		{
			AS400Message m = (e).getAS400Message();
			if(m.getID().equals("CPF5025"))
				return null;
			throw new RuntimeException(e);		
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
		return null;
	}	
	
	/**
	 * Positions the cursor by pos and posKey unless consecutive is set, then returns the next
	 * matching record's bytes, or null when none is found. Key field counts come from key byte
	 * lengths via def.getNrOfKeyFields.
	 */
	byte[] getRecord
	(
		GenericDef def,
		int lfn, 
		int pos,
		byte[] posKey,
		boolean forward,
		byte[] matchKey,
		boolean consecutive
	)
	{
		int posKeyCount = 0;

		// prep pos & match keys
		if(posKey != null && posKey.length == 0)
		{
			posKey = null;
		}
		if(posKey != null)
		{
			posKeyCount = def.getNrOfKeyFields(posKey.length, lfn);
		}
		int matchKeyCount = 0;
		if(matchKey != null && matchKey.length == 0)
		{
			matchKey = null;
		}
		if(matchKey != null)
		{
			matchKeyCount = def.getNrOfKeyFields(matchKey.length, lfn);
		}
		// start looking at /*BEGIN or /*END
		if(pos == 0)
		{
			pos = RamDBPointer.FIND_SETLL;
		}
		try
		{
			// if only a start matchkey is given we can do an equal positioning
			if(posKey == null && matchKey != null && forward && pos == RamDBPointer.FIND_SETLL)
			{
				return getMatchingRecord(null, def, lfn, forward, matchKey, true);
			}
			else
			{
				// do matchkey positioning
				Record posRec = null;
				
				// A consecutive call keeps the cursor where the previous read left it.
				if(!consecutive)
				{
					// FIND_SETLL becomes FIND_PREV when reading forward and FIND_SETGT when
					// reading backward.
					if(pos == RamDBPointer.FIND_SETLL)
						pos = forward? RamDBPointer.FIND_PREV: RamDBPointer.FIND_SETGT;
					
					// prep setll/setgt or match spec
					if(matchKey != null && posKey == null)
					{
						posKey = matchKey;
						posKeyCount = matchKeyCount;
					}
					
					// setll/setgt to find lowest/highest
					if(posKey == null)
					{
						if(pos == RamDBPointer.FIND_SETGT)
						{
							if(KQLOG.isLoggingC(32))
								KQLOG.C("  * position before first");
							kf.positionCursorBeforeFirst();
						}
						else
						{
							if(KQLOG.isLoggingC(32))
								KQLOG.C("  * position after last");
							kf.positionCursorAfterLast();
						}						
					}
					// setll/setgt
					else
					{
						if(KQLOG.isLoggingC(32))
							KQLOG.C("  * position before/after");
						// A separate position key reads the positioning record itself so
						// getMatchingRecord can test it against matchKey; a shared key only moves
						// the cursor.
						if(posKey != matchKey)
						{
							try
							{
								if(pos == RamDBPointer.FIND_PREV)
								{
									if(forward)
										posRec = kf.read(posKey, 1, posKeyCount);
									else
									{
										try
										{
											kf.positionCursor
												(
													posKey, 1, posKeyCount
												);
										}
										catch (AS400Exception e)
										{
											AS400Message m = (e).getAS400Message();
											// Message CPF5006 moves the cursor after the last
											// record, so readPrevious returns the last one.
											if(m.getID().equals("CPF5006"))
											{
												kf.positionCursorAfterLast();
											}
										}
										posRec = kf.readPrevious();
									}
								}
								else
								{
									int dir;
									if(forward)
									{
										dir = 2;
									}
									else
									{
										dir = 3;
									}
									posRec = kf.read(posKey, dir, posKeyCount);
								}
							}
							catch (AS400Exception e)
							{
								AS400Message m = (e).getAS400Message();
								if(m.getID().equals("CPF5025"))
									return null;
								throw e;		
							}
							// No record at the position key means nothing can match.
							if(posRec == null)
								return null;
						}
						else
						{
							try
							{
								kf.positionCursor
								(
									posKey, 
									pos == RamDBPointer.FIND_SETGT? 3: 1, 
									posKeyCount
								);
							}
							catch (AS400Exception e)
							{
								AS400Message m = (e).getAS400Message();
								// Only CPF5006 is absorbed, moving the cursor to the end matching
								// pos; other messages propagate and are wrapped below.
								if(!m.getID().equals("CPF5006"))
									throw e;		
								if(pos == RamDBPointer.FIND_SETGT)
								{
									kf.positionCursorBeforeFirst();
								}
								else
								{
									kf.positionCursorAfterLast();
								}
							}
						}
					}
				}
				return getMatchingRecord
					(
						posRec, def, lfn, forward, matchKey, false
					);
			}
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * Returns false on message CPF5009 and true after a write; other errors are wrapped in
	 * RuntimeException.
	 */
	boolean writeRecord
	(
		byte[] rec
	)
	{
		// The Record is built once from rf and reused by writeRecord and updateRecord.
		if(writeRecord == null)
		{
			writeRecord = new Record(rf);
		}
		try
		{
			if(KQLOG.isLoggingC(32))
				KQLOG.C("  * write");
			writeRecord.setContents(rec);
			kf.write(writeRecord);
			return true;
		} 
		catch (Exception e)
		{
			if
				(
					e instanceof AS400Exception &&
					((AS400Exception)e).
						getAS400Message().
						getID().equals("CPF5009")
				)
			{
				return false;
			}
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Deletes the record matching matchKey over its key field count; CPF5006 is ignored, so the
	 * result is true unless an exception is thrown.
	 */
	boolean deleteRecord
	(
		GenericDef def,
		int lfn, 
		byte[] matchKey
	)
	{
		try
		{
			if(KQLOG.isLoggingC(32))
				KQLOG.C("  * delete");
			kf.deleteRecord(matchKey, def.getNrOfKeyFields(matchKey.length, lfn));
		}
		catch (AS400Exception e)
		{
			AS400Message m = (e).getAS400Message();
			if(!m.getID().equals("CPF5006"))
				throw new RuntimeException(e);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return true;
	}

	/**
	 * Overwrites the shared writeRecord contents, then updates the record found by matchKey.
	 */
	boolean updateRecord
	(
		GenericDef def,
		int lfn, 
		byte[] matchKey,
		byte[] rec
	)
	{
		if(writeRecord == null)
		{
			writeRecord = new Record(rf);
		}
		try
		{
			if(KQLOG.isLoggingC(32))
				KQLOG.C("  * update");
			writeRecord.setContents(rec);
			kf.update(matchKey, writeRecord, def.getNrOfKeyFields(matchKey.length, lfn));
			return true;
		} 
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Close errors are discarded so pool cleanup continues.
	 */
	private void close()
	{
		if(kf != null)
		{
			try { kf.close(); } catch(Exception ignore) { }
		}
	}
}
