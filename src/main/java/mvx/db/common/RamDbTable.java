/*
 * Keeps an in-memory registry of RamView tables per job and turns their records into text for
 * operators. Views live in recordJobNrTable, which maps a decimal job id string to a map of table
 * name to RamView, while cacheTable maps the table name joined with the job id to an array of
 * copied match keys. Every method that takes both jobNr and jobId overwrites jobNr with jobId, so
 * the job id is the key actually used. CacheToken objects serialize CacheDb users per table name,
 * and one background cacheThread, started or woken by changeData, reports changed tables to a
 * supervisor over a socket; dataHasBeenChanged drops the local copy when another session reports a
 * change.
 */
package mvx.db.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import mvx.app.common.MvxLang;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.PerfMon;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxString;

/**
 *
 * Holds RamData instances.
 */
public class RamDbTable {
    static Hashtable IndexJobNrTable = new Hashtable();

    /**
     * Two-level registry: decimal job id string to a Hashtable of table name to RamView; entries
     * are created lazily by getRamData and removed by clearDatabase, clearData and clearCache.
     */
    static Hashtable recordJobNrTable = new Hashtable();

    /**
     * One CacheToken per table name, created on first getToken and kept for the life of the class.
     */
    static MvxHashtable cacheTokenTable = new MvxHashtable();

    /**
     * Maps table name concatenated with the job id (for example "BPLEAD" + 5 gives "BPLEAD5") to a
     * null-terminated array of copied match keys; access is synchronized on this table.
     */
    static Hashtable cacheTable = new Hashtable();

    static int CACHE_JOBNR = -1;

    static int OPENQUERY_JOBNR = -2;

    /**
     * Job id string of the most recently constructed RamDbTable; it is sent with change
     * notifications and compared in dataHasBeenChanged to ignore this session's own reports.
     */
    public static String subId = "";

    /**
     * When true, the cache thread skips sending its delayed notification; set and cleared through
     * lock() and unlock().
     */
    public static boolean lock = false;

    static {
        // Registers two gauges that recompute their value on every read by walking all views
        // through getRamInfo: index 0 gives kilobytes, index 1 gives row count.
        PerfMon.registerCounter( "memory.ramdb.kb", new PerfMon.ICounter() {
            public long getValue() {
                return getRamInfo( 0 );
            }
        } );

        PerfMon.registerCounter( "memory.ramdb.rowcount", new PerfMon.ICounter() {
            public long getValue() {
                return getRamInfo( 1 );
            }
        } );
    }

    private static cacheThread cache;

    public RamDbTable() {
        // Overwrites the shared static subId, so all instances report the id of the job that
        // created the latest instance.
        subId = MvxJob.sidToString( MvxJob.currentMvxJob().getJobId() );
    }

    /**
     * Creates the token for the name under the cacheTokenTable lock, but waits for it outside that
     * lock so a blocked caller does not stop other tables from getting their tokens.
     */
    public void getToken( String mdbName, CacheDb db ) {
        CacheToken token;
        synchronized ( cacheTokenTable ) {
            token = (CacheToken) cacheTokenTable.get( mdbName );
            if ( token == null ) {
                token = new CacheToken();
                cacheTokenTable.put( mdbName, token );
            }
        }
        token.getToken( db );
    }

    /**
     * Throws if no token was ever created for the name, meaning getToken was never called for it.
     */
    public void releaseToken( String mdbName, CacheDb db ) {
        CacheToken token = (CacheToken) cacheTokenTable.get( mdbName );
        if ( token == null ) {
            throw new RuntimeException( FNDMessage.FND0020() );
        }
        token.releaseToken( db );
    }

    /**
     * Mutual exclusion per table name owned by one CacheDb at a time; a second getToken by the
     * current owner returns at once, while others wait on the nrOfActive monitor until the owner
     * releases.
     */
    public class CacheToken {
        Object job = null;

        /**
         * Used only as the monitor object for wait and notifyAll; its contents are never read.
         */
        int[] nrOfActive = new int[1];

        public void getToken( CacheDb cDb ) {
            if ( job == cDb )
                return;
            synchronized ( nrOfActive ) {
                // Loops rather than waiting once because notifyAll wakes every waiter and only one
                // of them can take the token before job is set again.
                while ( job != null ) {
                    try {
                        nrOfActive.wait();
                    } catch ( InterruptedException ex ) {
                        ex.printStackTrace();
                    }
                }
                job = cDb;
            }
        }

        /**
         * Clears the owner regardless of which CacheDb calls, then wakes all waiters so one of
         * them can claim the token.
         */
        public void releaseToken( CacheDb cDb ) {
            synchronized ( nrOfActive ) {
                job = null;
                nrOfActive.notifyAll();
            }
        }
    }

    /**
     * Returns the view for the table under this job id, creating the job's name map and then the
     * RamView from def on first request; later calls return the same view, and def is then
     * ignored.
     */
    public RamView getRamData( GenericDef def, String table, int jobNr, int jobId ) {
        jobNr = jobId;
        Hashtable nameTable = (Hashtable) recordJobNrTable.get( "" + jobNr );
        if ( nameTable == null ) {
            nameTable = new Hashtable();
            recordJobNrTable.put( "" + jobNr, nameTable );
        }
        RamView buffer = (RamView) nameTable.get( table );
        if ( buffer == null ) {
            buffer = new RamView( table, def );
            nameTable.put( table, buffer );
        }
        return buffer;
    }

    /**
     * @param infoNr 0 for total mem.usage in kB; anything else for total number of records
     * @return total mem.usage if infoNr == 0; else total number of records
     */
    public static int getRamInfo( int infoNr ) {
        Enumeration jbnr = recordJobNrTable.elements();
        Enumeration nameTab;
        Hashtable table;
        RamView view;

        int nrOfRows = 0;
        int memUsage = 0;

        while ( jbnr.hasMoreElements() ) {
            table = (Hashtable) jbnr.nextElement();
            nameTab = table.elements();
            while ( nameTab.hasMoreElements() ) {
                view = (RamView) nameTab.nextElement();
                memUsage += ( view.getByteSize() >> 10 );
                nrOfRows += view.getNrOfRows();
                // if int overflows
                if ( memUsage < 0 || nrOfRows < 0 ) {
                    traceErrorInRam( nrOfRows, memUsage );
                }
            }
        }
        if ( infoNr == 0 ) {
            return memUsage;
        }

        return nrOfRows;
    }

    /**
     * Should never happen..
     *
     */
    private static void traceErrorInRam( int nrOfRows, int memUsage ) {
        KQLOG.E( "***ERROR IN RAM***" );
        KQLOG.E( "total nrOfRows=" + nrOfRows );
        KQLOG.E( "total memUsage=" + memUsage );
        Enumeration jbnr = recordJobNrTable.keys();
        String jobNr;
        Hashtable tables;
        String tableName;
        Enumeration nameTab;
        RamView view;
        while ( jbnr.hasMoreElements() ) {
            jobNr = (String) jbnr.nextElement();
            tables = (Hashtable) recordJobNrTable.get( jobNr );
            nameTab = tables.keys();
            while ( nameTab.hasMoreElements() ) {
                tableName = (String) nameTab.nextElement();
                view = (RamView) tables.get( tableName );
                KQLOG
                        .E( jobNr + ":" + tableName + " nrOfRows=" + view.getNrOfRows() + " mem=" + ( view.getByteSize() >> 10 )
                                + "kB" );
            }
        }
    }

    /**
     * Sets an existing key.
     */
    public void setExistingKey( byte[] matchKey, String table, int jobNr, int jobId ) {
        // Appends a private copy of matchKey to the table's key array, so later changes by the
        // caller to its own array do not reach the stored key.
        jobNr = jobId;
        synchronized ( cacheTable ) {
            byte[][] existingMatchKey = (byte[][]) cacheTable.get( table + jobNr );
            byte[][] temp;
            int i;
            // A null key leaves the array untouched, and no empty array is created for the table.
            if ( matchKey == null )
                return;
            if ( existingMatchKey == null ) {
                // Arrays grow in steps of 100: after keys fill slots 0 to 99, the next call sees
                // slot 99 in use, copies into a 200-slot array, and the scan below stops at slot
                // 100.
                existingMatchKey = new byte[100][];
            } else {
                if ( existingMatchKey[existingMatchKey.length - 1] != null ) {
                    temp = new byte[existingMatchKey.length + 100][];
                    System.arraycopy( existingMatchKey, 0, temp, 0, existingMatchKey.length );
                    existingMatchKey = temp;
                }
            }
            // Finds the first null slot; the growth step above ensures the last slot is null, so
            // the scan stops inside the array.
            for ( i = 0; existingMatchKey[i] != null; i++ )
                ;

            existingMatchKey[i] = getCopy( matchKey );
            cacheTable.put( table + jobNr, existingMatchKey );
        }
    }

    /**
     * Gets an array of all existing keys in a table.
     *
     * @return null if the table is not selected
     */
    public byte[][] getExistingKeys( String table, int jobNr, int jobId ) {
        jobNr = jobId;
        byte[][] bs;
        synchronized ( cacheTable ) {
            bs = (byte[][]) cacheTable.get( table + jobNr );
        }
        return bs;
    }

    /**
     * Removes both the key array and the view for one table of one job; the job's name map stays
     * even when it becomes empty.
     */
    public void clearDatabase( String table, int jobNr, int jobId ) {
        jobNr = jobId;
        synchronized ( cacheTable ) {
            cacheTable.remove( table + jobNr );
        }
        Hashtable nameTable = (Hashtable) recordJobNrTable.get( "" + jobNr );
        if ( nameTable != null ) {
            nameTable.remove( table );
            if ( KQLOG.debF )
                KQLOG.D( "MDB " + table + " cleared " );
        }
    }

    /**
     * Checks if a table is loaded into RAM.
     *
     * @return true if exists
     */

    public static boolean existsRamData( String table, int jobNr ) {
        // Uses the current thread's id as the job key, so it only finds tables loaded by the
        // calling thread's job.
        return existsRamData( table, jobNr, MvxThread.currentMvxThread().getThreadId() );
    }

    public static boolean existsRamData( String table, int jobNr, int jobId ) {
        jobNr = jobId;
        Hashtable nameTable = (Hashtable) recordJobNrTable.get( "" + jobNr );
        if ( nameTable != null ) {
            if ( nameTable.get( table ) != null ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a job's whole name map, then for each table drops its key array and calls dispose on
     * the view; doing it under the cacheTable lock keeps setExistingKey from adding keys for these
     * tables meanwhile.
     */
    public static void clearData( int jobNr, int jobId ) {
        jobNr = jobId;
        synchronized ( cacheTable ) {
            Enumeration keys = null;
            Hashtable nameTable = (Hashtable) recordJobNrTable.remove( "" + jobNr );
            if ( nameTable != null ) {
                keys = nameTable.keys();
                RamView ramView;
                String key = null;
                while ( keys.hasMoreElements() ) {
                    key = (String) keys.nextElement();
                    cacheTable.remove( key + jobNr );
                    ramView = (RamView) nameTable.get( key );
                    ramView.dispose();
                }
                nameTable = null;
            }
            if ( KQLOG.debF )
                KQLOG.D( "MDB in jobNr " + jobNr + " cleared " );
        }
    }

    /**
     * Does nothing unless the job has a name map; otherwise, before removing the key array, it
     * stores a one-byte array in the second-last slot, which anyone still holding the array from
     * getExistingKeys will see.
     */
    public static void clearCache( String table, int jobNr, int jobId ) {
        jobNr = jobId;
        Hashtable nameTable = (Hashtable) recordJobNrTable.get( "" + jobNr );
        if ( nameTable != null ) {
            byte[] FULL_BYTE = { 1 };
            byte[][] temp = (byte[][]) cacheTable.get( table + jobNr );
            if ( temp != null )
                temp[temp.length - 2] = FULL_BYTE;
            cacheTable.remove( table + jobNr );
            nameTable.remove( table );
            if ( KQLOG.debF )
                KQLOG.D( table + " cleared from cache!" );
        }
    }

    /**
     * Gets the real copy of the byte array.
     */
    private byte[] getCopy( byte[] source ) {
        byte[] destination = new byte[source.length];
        System.arraycopy( source, 0, destination, 0, source.length );
        return destination;
    }

    /**
     * Shifts truncate rather than round: 1536 bytes gives "1kb" and 5,000,000 bytes gives "4Mb";
     * anything from 1073741824 bytes up is shown in Gb.
     */
    private static String getFormattedSize( long byteSize ) {
        if ( byteSize < 1024 ) { // in bytes
            return byteSize + " bytes";
        }

        if ( byteSize < 1048576 ) {// in kb
            return ( byteSize >> 10 ) + "kb";
        }
        if ( byteSize < 1073741824 ) {// in mb
            return ( byteSize >> 20 ) + "Mb";
        }
        return ( byteSize >> 30 ) + "Gb";

    }

    /**
     * Snapshot of one table for transfer over an MvxSocket; the reading constructor and write must
     * use the same field order: jobId, jobName, jobUser, table, recordCount, sizeBytes, type,
     * index count, then each index name.
     */
    public static class RamTableInfo {
        public int jobId;

        public String jobName;

        public String jobUser;

        public String table;

        public int recordCount;

        public long sizeBytes;

        public String type;

        public String[] indexes;

        public RamTableInfo( int jobId, String jobName, String jobUser, String table, int recordCount, long sizeBytes,
                String type, String[] indexes ) {
            this.jobId = jobId;
            this.jobName = jobName;
            this.jobUser = jobUser;
            this.table = table;
            this.recordCount = recordCount;
            this.sizeBytes = sizeBytes;
            this.type = type;
            this.indexes = indexes;
            // A null index list becomes empty so write and toString can read indexes.length
            // without a check.
            if ( this.indexes == null )
                this.indexes = new String[0];
        }

        public RamTableInfo( MvxSocket sock ) throws IOException {
            this.jobId = sock.readInt();
            this.jobName = sock.readUTF();
            this.jobUser = sock.readUTF();
            this.table = sock.readUTF();
            this.recordCount = sock.readInt();
            this.sizeBytes = sock.readLong();
            this.type = sock.readUTF();
            int idxCount = sock.readInt();
            // A negative count is rejected before the loop; a zero count yields an empty array.
            if ( idxCount < 0 )
                throw new IOException( "Invalid index count: " + idxCount );
            ArrayList idxList = new ArrayList();
            for ( int i = 0; i < idxCount; i++ )
                idxList.add( sock.readUTF() );
            this.indexes = (String[]) idxList.toArray( new String[idxList.size()] );
        }

        public void write( MvxSocket sock ) throws IOException {
            sock.writeInt( jobId );
            sock.writeUTF( jobName );
            sock.writeUTF( jobUser );
            sock.writeUTF( table );
            sock.writeInt( recordCount );
            sock.writeLong( sizeBytes );
            sock.writeUTF( type );
            sock.writeInt( indexes.length );
            for ( int i = 0; i < indexes.length; i++ )
                sock.writeUTF( indexes[i] );
        }

        @Override
        public String toString() {
            return "Job:" + jobId + "(" + jobName + "/" + jobUser + ") Table:" + table + " RecCount:" + recordCount
                    + " ByteSize:" + sizeBytes + " Type:" + type + " IndexCount:" + indexes.length;
        }
    }

    /**
     * Retrieves a list of defined ram tables of all jobs.
     */
    public static ArrayList getRamTableInfos() {
        Enumeration jobnrs = recordJobNrTable.keys();
        String jobNr;
    	int jobIdInt;
        RamView view;
        Hashtable nameTable;
        ArrayList list = new ArrayList();
        RamTableInfo rti;
        String[] indexNames;
        String tableName, typeInfo;
        int nrOfRecords;
        long byteSize;
        String jobUser;
        String jobName;

        while ( jobnrs.hasMoreElements() ) {
            jobNr = (String) jobnrs.nextElement();
        	// Keys are created from int job ids with "" + jobNr, so parsing them back as base 10
        	// gives the same id.
        	jobIdInt = Integer.parseInt( jobNr, 10 );
            jobName="";
            jobUser="";
            try {
                // Looking up the job's thread may fail; job name and user then stay empty
                int count = Thread.activeCount();
                Thread[] tl = new Thread[count];
                // Only a thread with the matching id that is an MvxJob supplies name and user; the
                // first id match ends the search either way.
                Thread.enumerate( tl );
                for ( int i = 0; i < tl.length; i++ ) {
                    if ( MvxThread.getThreadId( tl[i] ) == jobIdInt ) {
                        if ( tl[i] instanceof MvxJob ) {
                            MvxJob mj = (MvxJob) tl[i];
                            jobUser = mj.getUid();
                            jobName = mj.getName();
                        }
                        break;
                    }
                }
            } catch ( Exception e ) {

            }
            nameTable = (Hashtable) recordJobNrTable.get( jobNr );
            Enumeration keys = nameTable.keys();
            while ( keys.hasMoreElements() ) {
                tableName = (String) keys.nextElement();
                view = (RamView) nameTable.get( tableName );
                typeInfo = view.data.getTypeInfo();
                indexNames = view.data.getIndexNames();
                nrOfRecords = view.getNrOfRows();
                byteSize = view.getByteSize();
                rti = new RamTableInfo( jobIdInt, jobName, jobUser, tableName, nrOfRecords, byteSize, typeInfo, indexNames );
                list.add( rti );
            }

        }
        return list;
    }
    
    /**
     * Returns a text grid: row 0 holds "Rec" followed by the field names of the chosen logical
     * file, and each later row holds the record number and its field values; an unknown job or
     * table gives an empty grid.
     */
    public static String[][] getRamTableRecs( int jobId, String table, String lf, int from, int to ) {
        Hashtable nameTable = (Hashtable) recordJobNrTable.get("" + jobId);
        if(nameTable == null)
            return new String[0][0];
        RamView temp = (RamView) nameTable.get(table);
        if(temp == null)
            return new String[0][0];
        RamData ramData = temp.data;
        // Integer.MAX_VALUE as from asks for the last 25 rows: with 100 rows, from becomes 75 and
        // to 100; with 10 rows, from becomes 0.
        if(from == Integer.MAX_VALUE){
            from = Math.max( 0, temp.data.getRowCount() - 25 );
            to = from + 25;
        }
        GenericDef DEF = temp.data.def;
        int lfn = 0;
        // Only a two-character name is looked up as a logical file; any other value, or a name
        // getLFNumber rejects, falls back to file 0.
        if(lf != null && lf.length() == 2){
            lfn = DEF.getLFNumber(lf);
            if(lfn < 0)
                lfn = 0;
        }
        String[] names = DEF.getNames(lfn);
        int size = DEF.getNrOfFields(lfn);
        byte[] rec;
        String[] recStr;
        int max = ramData.getRowCount();
        // Sized for the header plus the smaller of the row count and the requested range; for from
        // 0, to 10 and 100 rows this gives 11 rows.
        String[][] strMatrix = new String[Math.min(max, to - from)+1][];
        strMatrix[0] = new String[names.length+1]; 
        strMatrix[0][0] = "Rec";
        System.arraycopy(names, 0, strMatrix[0], 1, names.length);
        int idx = 1;
        while(from < to && from < ramData.getRowCount()){
            rec = null;
            try {
                // from is advanced here, so the record number stored below is from - 1; a failed
                // or null read ends the listing early.
                rec = ramData.getRecord( lfn, from++ );
            } catch ( Exception e ) {
            }
            if ( rec == null )
                break;
            recStr = new String[size+1];
            recStr[0] = String.valueOf(from-1);
            for ( int i = 0; i < size; i++ ) {
                recStr[i+1] = getFieldAsString( DEF, i, lfn, rec );
            }
            strMatrix[idx++] = recStr;
        }
        // When reading stopped early, the unused trailing rows are cut off so every returned row
        // is filled.
        if(idx < strMatrix.length){
            String[][] m = new String[idx][];
            System.arraycopy(strMatrix, 0, m, 0, idx);
            return m;
        }
        return strMatrix;
    }


    /**
     * Text report for SELECT: per job it lists each table with rows, formatted size, type and
     * indexes, and then the job's totals split by whether the data is held in RAM or on disk.
     */
    public static ArrayList getSysTables() {
        Enumeration jobnrs = recordJobNrTable.keys();

        long totalSizeRam = 0;
        long totalSizeDisk = 0;
        int totalTableCount = 0;
        long sizeRam;
        long sizeDisk;
        int tableCount;

        String jobNr;
        RamView view;
        Hashtable nameTable;

        ArrayList list = new ArrayList();
        while ( jobnrs.hasMoreElements() ) {
            sizeRam = 0;
            sizeDisk = 0;
            tableCount = 0;

            jobNr = (String) jobnrs.nextElement();
            list.add( "--------------------------------------------------------------------------------" );
            list.add( "JobNumber: " + jobNr );
            nameTable = (Hashtable) recordJobNrTable.get( jobNr );
            Enumeration keys = nameTable.keys();
            String tableName, typeInfo;
            String[] indexNames;
            int nrOfRecords;
            long byteSize;
            while ( keys.hasMoreElements() ) {
                tableCount++;
                tableName = (String) keys.nextElement();
                view = (RamView) nameTable.get( tableName );
                typeInfo = view.data.getTypeInfo();
                indexNames = view.data.getIndexNames();
                nrOfRecords = view.getNrOfRows();
                byteSize = view.getByteSize();
                list.add( "    " + tableName + ": " + nrOfRecords + " records, " + getFormattedSize( byteSize ) + ", "
                        + typeInfo );
                String indexes = "";
                for ( int i = 0; i < indexNames.length; i++ ) {
                    if ( i > 0 ) {
                        indexes += ", ";
                    }
                    indexes += indexNames[i];
                }
                list.add( "      Indexes: " + ( indexes.length() > 0 ? indexes : "[none]" ) );

                if ( view.data.isRam() ) {
                    sizeRam += byteSize;
                } else {
                    sizeDisk += byteSize;
                }
            }
            totalSizeRam += sizeRam;
            totalSizeDisk += sizeDisk;
            totalTableCount += tableCount;
            list.add( "  Job size, " + tableCount + " table(s): " + getFormattedSize( sizeRam + sizeDisk )
                    + " (RAM: " + getFormattedSize( sizeRam ) + ", DISK: " + getFormattedSize( sizeDisk ) + ")" );

        }
        // Bytes of the stored match keys are added to the RAM total, counting each array up to its
        // first null slot.
        Enumeration cacheTab = cacheTable.elements();
        byte[][] temp;
        int i;
        while ( cacheTab.hasMoreElements() ) {
            temp = (byte[][]) cacheTab.nextElement();
            i = 0;
            if ( temp != null ) {
                while ( i < temp.length && temp[i] != null ) {
                    totalSizeRam += temp[i++].length;
                }
            }
        }
        list.add( "--------------------------------------------------------------------------------" );
        list.add( "Total size, " + totalTableCount + " table(s): " + getFormattedSize( totalSizeRam + totalSizeDisk )
                + " (RAM: " + getFormattedSize( totalSizeRam ) + ", DISK: " + getFormattedSize( totalSizeDisk ) + ")" );
        list.add( "--------------------------------------------------------------------------------" );
        return list;
    }

    public static void lock() {
        lock = true;
    }

    public static void unlock() {
        lock = false;
    }

    /**
     * Clear cache for the last session and starts the thread if not done before.
     */
    public static void changeData( String mdbName ) {
        if ( cache == null ) {
            cache = new cacheThread();
            cache.clear( mdbName );
            cache.start();
        } else {
            cache.clear( mdbName );
        }
        if ( cache.isAlive() ) {
            cache.resume();
        }
    }

    /**
     * Called by the cache thread on itself to park until changeData resumes it.
     */
    public static void freeThread() {
        cache.suspend();
    }

    /**
     * Reports from this session carry its own subId and are ignored; for other sessions the
     * table's view is dropped, and because clearCache keys by its last argument it is the entry
     * under job key 0 that is removed.
     */
    public static void dataHasBeenChanged( String mdbName, String id ) {
        if ( !id.equals( subId ) ) {
            if ( KQLOG.debF )
                KQLOG.D( "RAM: Clear cache " + mdbName );
            clearCache( mdbName, CACHE_JOBNR, 0 );
        }
    }
    
    /**
     * Checks data changes in a thread.
     */
    public static class cacheThread extends MvxThread {
        long lastTime = 0;
 
        long time = 0;
 
        String mdbName = null;
        
        static String addr = null;
        
        static int port = 0;
        
        static{
            // Supervisor address and port are read once, when the class is initialized, and shared
            // by every notification.
            MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
            addr = mdir.getSupervisorAddress();
            port = mdir.getSupervisorPort();
        }
        
        /**
         * This session has changed data in mdbName
         */
        public void clear( String name ) {
            lastTime = System.currentTimeMillis();
            if ( mdbName != null && name != mdbName ) {
                clearCache( mdbName );
            }
            mdbName = name;
        }

        public void runThread() {
            setName( "RAMDB.cacheThread" );
            final int CLEAR_TIME = 1000;
            while ( true ) {
                // Sends only if the last change was within the last second; a thread resumed later
                // than that suspends again without sending.
                if ( System.currentTimeMillis() - lastTime < CLEAR_TIME ) {
                    try {
                        sleep( CLEAR_TIME );
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                    if ( !lock ) {
                        clearCache( mdbName );
                    }
                }
                freeThread();
            }
        }
        
        /**
         * Notifies the supervisor that this session has changed data in a table.
         *
         * @param mdbName the changed table
         */
        public void clearCache(String mdbName){
            try {
                MvxSocket sock = new MvxSocket( 1, addr, port );
                sock.writeInt( 91 );
                // Writes the tablename
                sock.writeUTF(mdbName);
                sock.writeUTF(subId);
                sock.writeInt( 98 );
                sock.flush();
                sock.close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }

    //_____________Used by select statement_________________________
    private static ArrayList getUsage() {
        ArrayList list = new ArrayList();
        list.add( "usage: SELECT variableNames|* FROM tableName[.LFN][(jobNumber)]" );
        list.add( "   eg: SELECT * FROM BPLEAD(987654)     - default index RR is used" );
        list.add( "       SELECT * FROM BPLEAD.10(987654)  - index 10 is used" );
        return list;
    }

    /**
     * Parses "SELECT names FROM table[.LF][(job)] [WHERE ...]" after upper-casing it; a query
     * without SELECT returns the usage text and the system table report, and one without FROM
     * returns null.
     */
    public static Iterator SELECT( String query ) {
        query = query.toUpperCase();
        int fromEnd; // end index of from clause
        int fromStart; // start index of from clause
        int selectEnd; // end index of select clause
        int selectStart; // start index of select
        int whereStart;
        int whereEnd;

        fromEnd = selectEnd = whereEnd = 0;
        selectStart = query.indexOf( "SELECT" );
        fromStart = query.indexOf( "FROM" );
        whereStart = query.indexOf( "WHERE" );

        if ( selectStart < 0 ) {
            ArrayList list = getUsage();
            list.addAll( getSysTables() );
            return list.iterator(); // catch empty query
        }

        // Without WHERE, both WHERE bounds sit at the end of the query, so the FROM part runs to
        // the end and the WHERE text is empty.
        if ( whereStart == -1 ) {
            whereStart = whereEnd = query.length();
        } else {
            // Skipping "WHERE " (6 characters), and below "FROM " (5) and "SELECT " (7), moves
            // each start past its keyword; FROM then ends 6 characters before the start of the
            // WHERE text, where the keyword begins.
            whereStart += 6;
            whereEnd = query.length();
        }
        if ( fromStart == -1 ) {
            return null; // no from part
        }
        selectEnd = fromStart;
        fromStart += 5;
        fromEnd = whereStart;
        if ( whereStart != query.length() ) {
            fromEnd = fromEnd - 6;
        }
        if ( selectStart == -1 ) {
            return null; // no select part
        }
        selectStart += 7;
        // For "SELECT * FROM BPLEAD.10(987654)", select runs from 7 to 9, giving "*", and FROM
        // from 14 to the end, giving "BPLEAD.10(987654)"; keywords in the wrong order give the
        // usage text instead.
        if ( selectStart > selectEnd || fromStart > fromEnd || whereStart > whereEnd ) {
            return getUsage().iterator();
        }

        String selValues = query.substring( selectStart, selectEnd ); // extract select values
        String mdbName = query.substring( fromStart, fromEnd ).trim(); // extract table name

        String where = query.substring( whereStart, whereEnd );

        // The fixed arrays hold at most 200 comma-separated names each, and the filled part is
        // then copied into an array of exact length.
        String[] selectVals = new String[200]; // max 200 var names
        StringTokenizer st = new StringTokenizer( selValues, "," );
        int i = 0;

        while ( st.hasMoreElements() ) {
            selectVals[i] = ( (String) st.nextToken() ).trim();
            i++;
        }
        String[] newVals = new String[i];
        System.arraycopy( selectVals, 0, newVals, 0, i );
        String[] whereVals = new String[200];
        st = new StringTokenizer( where, "," );
        i = 0;
        while ( st.hasMoreElements() ) {
            whereVals[i] = ( (String) st.nextToken() ).trim();
            i++;
        }
        String[] newWhere = new String[i];
        System.arraycopy( whereVals, 0, newWhere, 0, i );
        return RAM_SQL( newVals, mdbName, newWhere );
    }

    /**
     * Field type 0 is decoded as characters; any other type is read as a number, as a long when it
     * has no decimals and as a double with the stated decimal count otherwise.
     */
    private static String getFieldAsString( GenericDef def, int fieldNumber, int lf, byte[] r ) {
        String ret = "";
        MvxString rs = new MvxString( def.getFieldLength( fieldNumber, lf ) );

        if ( def.getFieldType( fieldNumber, lf ) == 0 ) {
            int offset = def.getFieldOffset( fieldNumber, lf );
            MvxLang.getCharsFromBytes( rs.value(), 0, def.getFieldLength( fieldNumber, lf ), r, offset );
            ret = rs.toString();
        } else {
            if ( def.getFieldNrOfDecimals( fieldNumber, lf ) == 0 ) {
                int offset = def.getFieldOffset( fieldNumber, lf );
                int len = def.getFieldLength( fieldNumber, lf );
                ret = new String( "" + MvxLang.getLongFromBytes( len, r, offset ) );
            } else {
                int offset = def.getFieldOffset( fieldNumber, lf );
                int len = def.getFieldLength( fieldNumber, lf );
                int nrOfDec = def.getFieldNrOfDecimals( fieldNumber, lf );
                ret = new String( "" + MvxLang.getDoubleFromBytes( len, nrOfDec, r, offset ) );
            }
        }
        return ret;
    }

    /**
     * For "BPLEAD.10(987654)", the dot at 6 and the parenthesis at 9 give LF "10", job "987654"
     * from up to the ')' at 16, and table name "BPLEAD"; empty parentheses leave the job unset.
     */
    private static Iterator RAM_SQL( String[] _select, String _from, String[] _where ) {

        String tableName = null;
        String LF = null;
        String jobNr = null;

        int startLF = _from.indexOf( '.' );
        int startJobNr = _from.indexOf( '(' );

        if ( startLF > 0 ) {
            // does LF exists??
            if ( startJobNr > 0 ) {
                LF = _from.substring( startLF + 1, startJobNr );
            } else {
                LF = _from.substring( startLF + 1 );
            }
            LF = LF.trim();
        }
        if ( startJobNr > 0 ) {

            // does jobNr exist
            int endJobNr = _from.indexOf( ')' );
            if ( endJobNr > startJobNr + 1 ) { // no input
                jobNr = _from.substring( startJobNr + 1, endJobNr );
                jobNr = jobNr.trim();
            }
        }
        // table name is first in Query
        if ( startLF > 0 ) {
            tableName = _from.substring( 0, startLF );
        } else if ( startJobNr > 0 ) {
            tableName = _from.substring( 0, startJobNr );
        } else {
            tableName = _from;
        }
        tableName = tableName.trim();

        final ArrayList response = new ArrayList();

        // SYSTABLE is not a stored table; it returns the same report as an empty query.
        if ( tableName.equals( "SYSTABLE" ) ) {
            response.addAll( getSysTables() );
            return response.iterator();
        }

        // what table??

        Hashtable nameTable = null;
        Enumeration en;
        // With no job given, the first job whose name map holds the table is used; if none does,
        // nameTable is left at the last job checked, and the null view below gives the "in any
        // job" message.
        if ( jobNr == null ) {
            // Not checking thread/job here is a bit dangerous
            en = recordJobNrTable.keys();
            while ( en.hasMoreElements() ) {
                String job = (String) en.nextElement();
                nameTable = (Hashtable) recordJobNrTable.get( job );
                if ( nameTable.containsKey( tableName ) ) {
                    jobNr = job;
                    break;
                }
            }
        } else {
            nameTable = (Hashtable) recordJobNrTable.get( jobNr );
        }
        if ( nameTable == null ) {
            response.add( "No table " + tableName + ( jobNr != null ? " in job " + jobNr : " in any job" ) );
            return response.iterator();
        }
        RamView temp;
        temp = (RamView) nameTable.get( tableName );
        if ( temp == null ) {
            response.add( "No table " + tableName + ( jobNr != null ? " in job " + jobNr : " in any job" ) );
            return response.iterator();
        }
        final RamData ramData = temp.data;
        final GenericDef DEF = temp.data.def;
        // Field names always come from logical file 0, and "*" selects all of them in that order.
        final String names[] = DEF.getNames( 0 );
        int parsedLfn = LF != null ? DEF.getLFNumber( LF ) : 0;
        final int lfn = parsedLfn >= 0 ? parsedLfn : 0;
        boolean alles = _select[0].equals( "*" );

        final String[] select = alles ? new String[names.length] : _select;

        // field numbers of the selected names
        final int[] nameNr = new int[select.length];
        final String table = tableName;
        final String lf = LF;
        final String job = jobNr;
        if ( alles ) {
            System.arraycopy( names, 0, select, 0, names.length );
        }

        // The first next() returns a header line; each later call returns one record as "[n]"
        // followed by the selected values, where n is one past the position just read.
        return new Iterator() {
            int recCount = -1;

            int rrn;

            boolean done;
 
            public boolean hasNext() {
                // Records are counted against ramData.nrOfRecords, so the iterator ends once that
                // many non-null records have been returned, however many null slots were skipped.
                return !done && recCount < ramData.nrOfRecords;
            }

            public void remove() {
            }

            public Object next() {
                try {
                    if ( recCount < 0 ) {
                        recCount++;
                        String LINE_FEED = System.getProperty( "line.separator" );
                        StringBuffer buff = new StringBuffer(
                                "--------------------------------------------------------------------------------"
                                        + LINE_FEED );
                        buff.append( table + ( lf == null ? DEF.getUniqueLf() : lf ) + " JobNumber:" + job + " RAM/DISK:" );
                        if ( ramData.isRam() ) {
                            buff.append( "RAM" );
                        } else {
                            buff.append( "DISK" );
                        }

                        buff
                                .append( LINE_FEED
                                        + "--------------------------------------------------------------------------------" );

                        return buff.toString();
                    }

                    byte[] rec;
                    // Null slots are skipped; the OUT_OF_BOUNDS marker means the data ran out
                    // before nrOfRecords records were found.
                    do {
                        rec = ramData.getRecord( lfn, rrn++ );
                    } while ( rec == null );
                    if ( rec == RamData.OUT_OF_BOUNDS ) {
                        done = true;
                        return "UNEXPECTED EOF";
                    }
                    recCount++;

                    if ( recCount >= ramData.nrOfRecords ) {
                        done = true;
                    }

                    StringBuffer tempStr = new StringBuffer();
                    tempStr.append( '[' );
                    tempStr.append( rrn );
                    tempStr.append( "]\t" );
                    // Each selected name is matched against the field names for every record; a
                    // name that matches no field is left out of the line.
                    for ( int i = 0; i < select.length; i++ ) {
                        for ( int j = 0; j < names.length; j++ ) {
                            if ( names[j].equals( select[i] ) ) {
                                nameNr[i] = j;
                                tempStr.append( getFieldAsString( DEF, nameNr[i], 0, rec ) + " " );
                                break;
                            }
                        }
                    }
                    return tempStr.toString();
                } catch ( Throwable t ) {
                    done = true;
                    return "UNEXPECTED EOF (" + t + ")";
                }

            }
        };
    }
}
