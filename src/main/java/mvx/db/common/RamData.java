package mvx.db.common;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;

/**
 * This class contains the actual data for a single RAMDB including:
 * <ul> <li> the empty record positions
 *      <li> the actual index for each LFN (and LFN+sortorder when applicable)
 *      <li> the actual data ( a byte[] per record)
 * </ul>
 * This class is also responsible for storing/retrieaving records and updating
 * and maintaining all indexes.
 */
public class RamData
{
  // Determines how many records are allowed to be stored in RAM, before starting to use DISK
  private static int GO2DISK_RECORDS_THRESH = 1024;
  private static File tempFileDir;
  static {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    // A negative threshold keeps all data in RAM.
    GO2DISK_RECORDS_THRESH = mdir.getRamDbGo2DiskThreshold(GO2DISK_RECORDS_THRESH);
    if (GO2DISK_RECORDS_THRESH >= 0) {
    String fileDir = mdir.getRamDbGo2DiskDirectory();
      if (fileDir != null) {
        try {
          tempFileDir = new File(fileDir);
      // When the setting is not an existing directory, it is ignored and createTempFile uses the
      // default temp directory.
      if (!tempFileDir.isDirectory()) {
          tempFileDir = null;
      }
        } catch (Exception e) {
          // Not much to do here
          tempFileDir = null;
        }
      }
    }
  }
  // Special byte[0] object to be returned from getBuffer when the index is out of bounds
  public static final byte[] OUT_OF_BOUNDS = new byte[0];
  /*
     Supervisor port, resolved lazily by getSupervisorPort() and used in the
     names of the temporary RAMDISK files.
    */
    private static int supervisorPort = -1;
    /**
     * Version
     */
    public static String version =
        "$Revision: /main/DEV_12/SP_12.4.6/26 $";

    private static  final int INCREMENT = 100;
    GenericDef def = null;
    private ActualData actualData;
    private int[] nullRecord = new int[INCREMENT]; //keeps track of all free rrn positions
    private int nullRecordSize = 0;                //and the number of free rrn positions
    private int lastNewPos = -1;                   //for new rrn positions
    private int recordSize;                        // size of the record
    public int nrOfRecords = 0;                    // nr of valid records
    protected RamIndex[] index = null;      //one or more indexes for this file
    private int[]  oldRrn = null;                  //used by the updates for temp storage of the rrn
    private int  nrOfIndexes = 0;
    String mdbName;

public RamData(GenericDef def, String mdbName)
{
  this.def = def;
  this.mdbName = mdbName;
  recordSize = def.getRecordSize(0);
  actualData = new ActualDataRAM();
  index  = new RamIndex[10];
  oldRrn  = new int[10];
}
/*
 * Returns the stored buffer for the rrn, or null if the position is free.
 */
byte[] getRecord(int rrn)
{
  // Freed positions may still hold a buffer, so the free list is checked first. This is a linear
  // scan over nullRecordSize entries.
  for (int i = 0; i < nullRecordSize; i++)
    if (nullRecord[i] == rrn) return null;
  return actualData.getBuffer(rrn);
}
/**
 * Returns the record at position i of the index for the given lfn.
 */
byte[] getRecord(int lfn, int i)
{
  RamIndex ind = ensureIndex(lfn);
  // i is a position in this index's order, not an rrn.
  int[] index = ind.getIndex();
  return actualData.getBuffer(index[i]);
}                            
public RamIndex ensureIndex(int lfn)
{
  int i;
  for (i=0; i<nrOfIndexes; i++)
  {
    if (index[i].equalsIndex(lfn))
    {
      return index[i];
    }
  }
  
  if (nrOfIndexes + 1 > index.length)
  {
    RamIndex[] indexTemp = new RamIndex[index.length*2];
    System.arraycopy(index,0,indexTemp,0,index.length);
    index  = indexTemp;  
    // oldRrn is reallocated rather than copied, because it only holds values between
    // findIntoIndexes and moveIntoIndexes within one update.
    oldRrn  = new int[index.length];       //used by the updates for temp storage of the rrn
  }
  index[nrOfIndexes]= new RamIndex(def,lfn, mdbName);
  // A new index over a non-empty file is built from all existing rrns, skipping the free ones, and
  // then sorted.
  if (nrOfRecords > 0)
  {
    index[nrOfIndexes].createIndex(nrOfRecords,nullRecord,nullRecordSize);
    index[nrOfIndexes].ensureSortedIndex(actualData);
  }
  nrOfIndexes++;

  return index[nrOfIndexes-1];
}
public RamIndex ensureIndex(int lfn, int[] sortOrder)
{
  int i;
  for (i=0; i<nrOfIndexes; i++)
    if (index[i].equalsIndex(sortOrder)) return index[i];
  
  // recordSize is taken from this lfn only when it is still unset.
  if (recordSize == -1)
    recordSize = def.getRecordSize(lfn);

  if (nrOfIndexes + 1 > index.length)
  {
    RamIndex[] indexTemp = new RamIndex[index.length*2];
    System.arraycopy(index,0,indexTemp,0,index.length);
    index  = indexTemp;  
    oldRrn  = new int[index.length];       //used by the updates for temp storage of the rrn
  }
  index[nrOfIndexes]= new RamIndex(def,lfn, sortOrder, mdbName);
  if (nrOfRecords > 0) {
    index[nrOfIndexes].createIndex(nrOfRecords,nullRecord,nullRecordSize);
    index[nrOfIndexes].ensureSortedIndex(actualData);
  }
  return index[nrOfIndexes++];
}
public void dispose()
{
  if (actualData != null) {
    actualData.dispose();
    // A fresh RAM store replaces the disposed one, so the instance can still be used afterwards.
    actualData = new ActualDataRAM();
  }
}

/**
 * Finds the original rrn for a certain index and a record for
 * single or multiple indexes;
 */
private void findIntoIndexes(int rrn,byte[] newRecord)
{
  if (index == null)
    return;

  for (int i=0; i < nrOfIndexes; i++)
  {
    if (index[i] != null)
    {  
      //if the record is already in the position we don't need to look any further!
      if (0 == GenericDef.compRecord(actualData.getBuffer(rrn),newRecord,index[i].lfn,index[i].openQuerySortOrder,def))
      {
        oldRrn[i] = -2;
      }
      else
      {
        oldRrn[i] = index[i].findIndexNr(rrn);
      } 
    }
  }
}

/**
 * Moves the record from its old rrn to its correct position
 * in all index(es) this file has.
 */
private void moveIntoIndexes(RamPointer[] pointers, int rrn)
{
  int newRrn = 0;
  for (int i = 0; i < nrOfIndexes; i++)
  {
    newRrn = index[i].moveIntoIndex(rrn,actualData,oldRrn[i]);
    index[i].fixPointersWhenMove(oldRrn[i], newRrn, pointers);
  }  
}

/**
 * Inserts the current record into all the defined indexes of this file
 */
private void insertIntoIndexes(int rrn, RamPointer[] pointer, byte[] record)
{
  for (int i=0; i < nrOfIndexes; i++)
    index[i].insertInIndex(rrn, actualData, pointer, record);
}

private  void deleteFromIndexes(int rrn)
{
  for (int i=0; i < nrOfIndexes; i++)
  {
    index[i].deleteFromIndex(rrn);
  }    
}
public int insertRecord(byte[] record, RamPointer[] pointer)
{
  int rrn = getNewRecordPosition();
   
  // The buffer is stored before the indexes are updated, so the new rrn already holds data when
  // they receive actualData.
  actualData.setBuffer(rrn,record);  
  insertIntoIndexes(rrn, pointer, record);
    
  return rrn;
}

public void deleteRecord(int rrn)
{
  byte[] oldRecord = actualData.getBuffer(rrn);
  if (oldRecord != null)
  {
    actualData.setBuffer(rrn, null);
    deleteFromIndexes(rrn);
    pushNullRecord(rrn);
  }
}
/**
 * Clears the table (all records)
 */
public void deleteAll()
{
  actualData.clear();
  index = new RamIndex[10];
  nullRecord = new int[INCREMENT];
  nullRecordSize = 0;                 // and the number of free rrn positions
  lastNewPos = -1;
  nrOfRecords = 0;                    // nr of valid records
  nrOfIndexes = 0;

}
public void updateRecord(RamPointer[] pointers, int rrn, byte[] record)
{
  // This must run before updateBuffer, because it compares the still-stored old record with the
  // new one. -2 in oldRrn marks an index whose key did not change, so the record need not move
  // there.
  findIntoIndexes(rrn, record);

  actualData.updateBuffer(rrn, record);
  moveIntoIndexes(pointers, rrn);
}

/**
 * Returns the rrn for a new record into the file, either by retrieving
 * an old nulled record position or by using a new one
 * @return newly allocated rrn for the new record
 */
private int getNewRecordPosition()
{
// A freed position is reused before a new one is taken; the count grows by one either way, since
// pushNullRecord decremented it when the position was freed.
int rrn = popNullRecord();

  // Allocate a Disk ActualData instead of ActualDataRAM if the number of records
  // in the ActualDataRAM instance is big.
  if ((GO2DISK_RECORDS_THRESH >= 0) && (nrOfRecords >= GO2DISK_RECORDS_THRESH) 
       && (actualData.getType() == ActualData.TYPE_RAM)) {
    // A negative threshold disables the move to disk. The ActualDataDISK constructor sets it to -1
    // when the file cannot be created, so it is tested again here. In that case the new instance
    // is dropped and the RAM storage is kept.
    ActualDataDISK add = new ActualDataDISK();
    if (GO2DISK_RECORDS_THRESH >= 0) {
      // Every slot up to the RAM capacity is copied, including empty ones, so each rrn keeps its
      // number after the switch.
      cloneData(actualData, add);
      actualData.dispose();
      actualData = add;
    } else {
      add.dispose();
    }
  }
  nrOfRecords ++;

  if (rrn >= 0) return rrn;
  lastNewPos++;
  return lastNewPos;
}
private  void pushNullRecord(int index)
{
  // The list grows by half once it is one slot short of full. For example, 99 entries in a
  // 100-slot array become a 148-slot array.
  if (nullRecordSize >= nullRecord.length-1)
  {
    int[] nullRec = new int[nullRecordSize+nullRecordSize/2];
    System.arraycopy(nullRecord,0,nullRec,0,nullRecordSize);
    nullRecord = nullRec;
  }
  nullRecord[nullRecordSize++]=index;
  nrOfRecords--;
}

private  int popNullRecord()
{
  if (nullRecordSize == 0) return -1;
  return nullRecord[--nullRecordSize];
}
public ActualData getRecordBuffer()
{
  return actualData;
}

public static byte[] getContents(MvxRecord rec)
{

  int buffLength = rec.buffer.length;

  // The copy keeps later changes to rec.buffer out of the stored record.
  byte[] buf = new byte[buffLength];

  byte[] bufTemp = rec.buffer;

  System.arraycopy(bufTemp,0,buf,0,buffLength);

  return buf;

}
public static  void cloneData(ActualData copyFrom, ActualData copyTo)
{
  copyTo.clear();
  int size = copyFrom.getBufferSize();
  for (int i=0; i < size; i++)
  {
    copyTo.setBuffer(i, copyFrom.getBuffer(i));
  }
}
public int getRowCount() {

  return nrOfRecords;

}
public long getByteSize() {

  // The long cast keeps the product from overflowing int on large tables.
  return (long) nrOfRecords * recordSize;

}
public String getTypeInfo() {
  return actualData.getTypeInfo();
}
public String[] getIndexNames() {
  String[] indexNames = new String[nrOfIndexes];
  for (int i = 0; i < nrOfIndexes; i++) {
    indexNames[i] = index[i].getName();
  }
  return indexNames;
}
public boolean isRam() {
  return (actualData.getType() == ActualData.TYPE_RAM);
}
/**
 * To save some heap memory for the ram documents, the actual buffer is saved
 * to disk by this class. This is done simply by using RandomAccessFile
 * with a small cache of recently read buffers.
 */
class ActualDataDISK implements ActualData {
  File file;
  RandomAccessFile raf;
  int recordSize;
  int fileSize;
  // Used to keep track of where the filepointer is in the un-synched RandomAccessFile(raf)
  int seekPos;
  /* To improve throughput, cache at least the last NUM_CACHED buffers */
  final int NUM_CACHED = 512;
  byte[][] cachedBuffers = new byte[NUM_CACHED][];
  int[] cachedIndexes;
  int cacheIndex = 0;
public ActualDataDISK() {
  super();
  cachedIndexes = new int[NUM_CACHED];
  Arrays.fill(cachedIndexes, -1);
  try {
    // Include the supervisor port in the file name
    // to keep temp file names unique.
    file = File.createTempFile("RAMDISK-" + getSupervisorPort() + "-" , "-"+MvxJob.currentMvxJob().getSession().transactor.getTid(), tempFileDir);
    // The file name carries the supervisor port and the transaction id. cleanUpRamDiskFiles
    // matches files on the port prefix.
    file.deleteOnExit();
    raf = new RandomAccessFile(file, "rw");
    recordSize = def.getRecordSize(0);
    for (int i=0; i < NUM_CACHED; i++) {
      cachedBuffers[i] = new byte[recordSize];
    }
    this.clear();

    KQLOG.I("Creating DISK version of RamDB for " + mdbName +
                        ": file=" + file.getAbsolutePath() + 
                        " JOB=" + MvxJob.currentMvxJob().getName() + 
                        " PGM=" + MvxJob.currentMvxJob().getSession().getCurrentProgramName());
  }
  catch (Exception e) {
    KQLOG.E("RamData.ActualDataDISK: Unable to create RAMDISK file:" + e);
    // The threshold is static, so this failure turns off disk storage for every RamData in this
    // VM.
    GO2DISK_RECORDS_THRESH = -1;
  }
}
public String getTypeInfo() {
  return "DISK (" + file.getAbsolutePath() + ")";
}
public int getType() {
  return TYPE_DISK;
}
/**
 * Called when the RamData instance is disposed. 
 */
public void dispose() {
  try {
    raf.close();
  }
  catch (Exception e) {}
  try {
    file.delete();
  }
  catch (Exception e) {}
}
/**
 * Returns the buffer at postion <code>index</code>
 * 
 * @param index int
 * @return byte[]
 */
public byte[] getBuffer(int index) {
  try {
    // Bounds are checked against the allocated file length, not the number of records written.
    if ((index < 0) || (index * recordSize >= fileSize)) {
      return OUT_OF_BOUNDS;
    }
    byte[] dst = new byte[recordSize];
    for (int i=0; i < NUM_CACHED; i++) {
      if (cachedIndexes[i] == index) {
        System.arraycopy(cachedBuffers[i], 0, dst, 0, dst.length);
        return dst;
      }
    }
    int offs = 0;
    int remaining = recordSize;
    // seekPos mirrors the file pointer, so a sequential read skips the seek call.
    if (seekPos != index * recordSize) {
      raf.seek(seekPos =  index * recordSize);
    }
    int readBytes;
    while (remaining > 0) {
      readBytes = raf.read(dst, offs, remaining);

      offs += readBytes;
      remaining -= readBytes;
    }

    seekPos += recordSize;

    //Put the buffer in the "next" cache position (true circular)
    cacheIndex = (cacheIndex + 1) % NUM_CACHED;
    System.arraycopy(dst, 0, cachedBuffers[cacheIndex], 0, recordSize);
    cachedIndexes[cacheIndex] = index;

    return dst;
  }
  catch (Exception e) {
    e.printStackTrace();
  }
  return null;
}

public void setBuffer(int index, byte[] record){
  try {
    if (index * recordSize >= fileSize) {
      // Increase the filesize 1.2 times so we don't have to re-expand the file everytime
      // Increase with (index * recordSize) also to minimize the files system calls
      fileSize = (index + INCREMENT + index/5) * recordSize;
      raf.setLength(fileSize);
    }
    for (int i=0; i < NUM_CACHED; i++) {
      // A cached copy is overwritten in place so reads stay consistent. A null record only drops
      // the cache entry and writes nothing to the file.
      if (cachedIndexes[i] == index) {
        if (record != null)
          System.arraycopy(record, 0, cachedBuffers[i], 0, record.length);
        else
          cachedIndexes[i] = -1;
      }
    }
    if (record != null) {
      raf.seek(index * recordSize);
      raf.write(record);
      seekPos = index * recordSize + recordSize;
    }
  }
  catch (Exception e) {
    e.printStackTrace();
    KQLOG.E("Error when storing record in RAMDISK file:" + e);
    throw new RuntimeException(e);
  }
}
public void updateBuffer(int index, byte[] record) {
  setBuffer(index, record);
}
public int getBufferSize() {
  try {
    // This is the slot capacity of the file, not the record count. A record size of 0 ends in -1.
    return fileSize / recordSize;
  }
  catch (Exception e) {
    e.printStackTrace();
    return -1;
  }
}
public void clear() {
  try {
    Arrays.fill(cachedIndexes, -1);
    // The file is reset to 100 empty slots and the pointer to the start, matching seekPos.
    this.fileSize = 100 * this.recordSize;
    this.raf.setLength(this.fileSize);

    this.seekPos = 0;
    this.raf.seek(0);
  }
  catch (Exception e) { 
    e.printStackTrace();
  }
}
}
/**
 * Keeps all records in memory.
 */
class ActualDataRAM implements ActualData {
  private byte[][] buffer = new byte[100][];                 // the data itself ALWAYS in fixed length
public int getType() {
  return ActualData.TYPE_RAM;
}
public String getTypeInfo() {
  return "RAM";
}
public void dispose() {
  buffer = null;
}
public byte[] getBuffer(int index) {
  if((index < 0) || (index >= buffer.length)) {
    return OUT_OF_BOUNDS;
  }    
  return buffer[index];
}
public void setBuffer(int index, byte[] record){
  if (index >= buffer.length) {
    // The array grows to one and a half times the requested index. For example, index 100 gives
    // 150 slots.
    byte[][] tmp = new byte[index+index/2][];
    System.arraycopy(buffer,0,tmp,0,buffer.length);
    buffer = tmp;
  }
  buffer[index] = record;
}
public void updateBuffer(int index, byte[] record) {
  if (index >= buffer.length) {
    KQLOG.E("Error when updating record in RAM. Index out of bounds!");
    throw new  RuntimeException(FNDMessage.FND0021());
  }

  // The new bytes are copied into the existing array, so the stored array object stays the same.
  // The lengths must match.
  if (record.length != buffer[index].length) {
    KQLOG.E("Error when updating record in RAM. Record format mismatch");
    throw new RuntimeException(FNDMessage.FND0022());
  }
  System.arraycopy(record, 0, buffer[index], 0, record.length);
}
public int getBufferSize() {
  return buffer.length;
}
public void clear() {
  buffer = new byte[100][];
}
}
/**
 * Since Ramdisk files are deleted on exit when the virtual machine is terminated normally
 * we should also make sure that any existing files are really deleted when a new VM instance
 * is created
 */
public static void cleanUpRamDiskFiles()
{
  File d = null;
  if (tempFileDir != null)
     d = tempFileDir;
  else {
    try {
      // The default temp directory is found by creating and then deleting a probe file there.
      File f = File.createTempFile("RAMDISK-" + getSupervisorPort() + "-" , "-CLEANUP");
      d = f.getParentFile();
      f.delete();
    }
    catch(Exception e) {}
  }
  if (d == null) return;
  try {

    String[] files = d.list();
    for (int i=0; i < files.length; i++) {
      // Only files for this supervisor port are removed. Files of other supervisors sharing the
      // directory are left alone.
      if (!files[i].startsWith("RAMDISK-" + getSupervisorPort() + "-"))
        continue;
      File f = new File(d, files[i]);
      try {
        f.delete();
      }
      catch (Exception e) {}
    }
  }
  catch(Exception e) {}
}
private static synchronized int  getSupervisorPort()
{
        // The port is read once and kept, and the method is synchronized so that first read
        // happens only once.
        if (supervisorPort < 0) {
                MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
                supervisorPort = mdir.getSupervisorPort();
        }

        return supervisorPort;
}
interface ActualData {
  static final int TYPE_RAM = 0;
  static final int TYPE_DISK = 1;
  byte[] getBuffer(int index);
  void setBuffer(int index, byte[] buffer);
  void updateBuffer(int index, byte[] record);
  int getBufferSize();
  void clear();
  int getType();
  String getTypeInfo();
  void dispose();
}
}
