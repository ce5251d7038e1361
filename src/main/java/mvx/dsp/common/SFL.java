/*
 * Holds the rows of one named subfile as byte arrays addressed by a 1-based record number, with a
 * status bit mask and a pack mode per row in parallel arrays that always grow together. Rows are
 * appended at insertPos or replaced by number. Two cursor iterators share one readPos: one picks
 * rows flagged CHANGED, the other rows flagged WRITE, UPDATED or ADDED, and each clears the flags
 * it picks on. Call a hasMore method before its matching get method.
 */
package mvx.dsp.common;

import mvx.runtime.MvxPool;
import mvx.util.KQLOG;

public class SFL {
   
   // sf status mask values
   public static final int UPDATED      = 0x01;
    // record has been updated
   public static final int WRITE        = 0x02;   
    // record has been written
   public static final int ADDED        = 0x04;   
    // record has been added
   public static final int CHANGED      = 0x08;
    // status of the in60 indicator
   
   private boolean dirty = false;
   private boolean eof = false;
   private final int START_CAPACITY = 50;
   private final int INCREMENT = 50;
   private int[] status =  new int[START_CAPACITY];  // bit mask of UPDATED, WRITE, ADDED and CHANGED
   /**
    * Pack mode per row; clearSFL sets unused slots to -1, but fresh or grown arrays start at 0.
    */
   private int[] packMode =  new int[START_CAPACITY];
   private byte[][] records = new byte[START_CAPACITY][];
   /**
    * Count of stored rows and 0-based slot of the next append; record number RN lives in slot
    * RN-1.
    */
   private int insertPos = 0;
   private String subfile;
   /**
    * Shared cursor for both iterators and for isUpdated, isWritten and isAdded, so the two
    * iterations must not be interleaved.
    */
   private int readPos = 0;
   
   public void dumpSFL(int offset, int len) {
      KQLOG.D("-----DUMP SFL-----");
      KQLOG.D("insertPos = " + insertPos);
      KQLOG.D("readPos = " + readPos);
      // Scans the whole capacity, not just insertPos, so any non-null slot past the row count is
      // logged too.
      for(int i=0; i<records.length; i++) {
         if(records[i] != null) {
            String s1 = ASFormatConverter.EBCDICToString(records[i], offset, len);
            KQLOG.D(i + ": [" + statusToString(i) + "] " + s1);
         }
      }
   }
   
   private String statusToString(int index) {
      // Builds a fixed four-letter flag string, e.g. WRITE|CHANGED gives "-W-C".
      char[] c = new char[4];
      c[0] = ((status[index] & UPDATED) != 0) ? 'U':'-';
      c[1] = ((status[index] & WRITE) != 0) ? 'W':'-';
      c[2] = ((status[index] & ADDED) != 0) ? 'A':'-';
      c[3] = ((status[index] & CHANGED) != 0) ? 'C':'-';
      return new String(c);
   }
   
   public SFL(String subfile) {
      this.subfile = subfile;
   }
   
   public boolean isEmpty() {
      if ((insertPos == 0) 
         && (readPos == 0))
         return true;
      else
         return false;
   }
   
   public boolean getDirtyStatus() {
      return dirty;
   }
   
   public void markBufferDirty() {
      dirty = true;
   }
   
   public void markBufferClean() {
      dirty = false;
   }
   
   public String getSubFileName() {
      return subfile;
   }

   // Write one record
   // insert pos is used
   public void writeSFL(byte[] record, boolean IN60, int sfPackMode) {
      ensureSize(insertPos);
      records[insertPos] = record;
      // Flags are ORed in, so bits left in a slot stay set until an iterator, clearSFL or clear
      // removes them.
      status[insertPos] |= WRITE;
      packMode[insertPos] = sfPackMode;
      if(IN60)  status[insertPos] |= CHANGED;
      insertPos++;      
   }
   // Add one record at insert pos
   public void addSFL(byte[] record, int RN, int sfPackMode) {
      ensureSize(insertPos);
      records[insertPos] = record;
      status[insertPos] |= ADDED;      
      packMode[insertPos] = sfPackMode;
      insertPos++;      
   }
   // Update record RN
   public void updateSFL(byte[] record, int RN, boolean IN60, int sfPackMode) {
      // Does not move insertPos, so a record stored past the row count is not returned by getSFL.
      ensureSize(RN-1);
      records[RN-1] = record;
      status[RN-1] |= UPDATED;
      packMode[RN-1] = sfPackMode;
      if(IN60) status[RN-1] |= CHANGED;
   }
      
   public void writeEofSFL() {
      eof = true;
   }

   public boolean getEofStatus() {
      if(eof) {
         // End of file is reported once: the flag resets as soon as it is read.
         eof = false;
         return true;
      } else {
         return false;
      }
   }
   
   // Get one subfile record
   public byte[] getSFL(int RN) {
      // RN must be at least 1; RN 0 indexes -1 and throws ArrayIndexOutOfBoundsException.
      if(RN-1 >= insertPos) return null;
      return records[RN-1];
   }
   
   // Set one subfile record and mark it as changed
   public void setSFL(int RN, byte[] sf) {
      // insertPos grows by one at most, so RN insertPos+1 appends: insertPos 3 and RN 4 give 4.
      if(RN > insertPos) insertPos++;
      ensureSize(RN-1);
      records[RN-1] = sf;
      status[RN-1] |= CHANGED;
   }

   public void clearSFL(MvxPool pool) {
      // Return the buffers to the pool
      for (int i=0; i < insertPos; i++) {
         // Only slots below insertPos go back to the pool; dirty and eof are left as they are.
         pool.releaseBuff(records[i]);
      }
      insertPos = 0;
      readPos = 0;
      for (int i=0; i < status.length; i++) {
         status[i] = 0;
      }
      for (int i=0; i < packMode.length; i++) {
         packMode[i] = -1;
      }
   }
   
   
   // Iterator on all changed records
   // via the CHANGED flag
   public boolean hasMoreModRow() {
   while (readPos < insertPos) {
         // Stops with readPos on the changed row so getModRow returns it; when the rows run out
         // readPos is rewound to 0 for the next pass.
         if( (status[readPos] & CHANGED) > 0 ) return true;
         readPos++;
      }
      readPos = 0;
      return false;
   }

   // Iterator on changed rows
   public byte[] getModRow() {
      // Clears CHANGED before advancing, so a later pass skips this row unless it is marked again.
      status[readPos] = (status[readPos] & ~CHANGED);
      return records[readPos++];
   }
   // Iterator on all written, added and updated records
   // via the WRITE/UPDATED/ADDED flags
   public boolean hasMoreModRowByBL() {
   while (readPos < insertPos) {
         if( (status[readPos] & WRITE) > 0 ||
             (status[readPos] & UPDATED) > 0 ||
             (status[readPos] & ADDED) > 0) return true;
         readPos++;
      }
      readPos = 0;
      return false;
   }

   // Iterator on changed rows
   public byte[] getModRowByBL() {
      // All three bits are cleared, but CHANGED is left for the other iterator.
      if((status[readPos] & WRITE) > 0)
         status[readPos] = status[readPos] & ~WRITE; 
      if((status[readPos] & UPDATED) > 0)
         status[readPos] = status[readPos] & ~UPDATED; 
      if((status[readPos] & ADDED) > 0)
         status[readPos] = status[readPos] & ~ADDED; 
      return records[readPos++];
   }

   public void resetReadPos() {
      readPos = 0;
   }

   public boolean isUpdated() {
      // Reads the row at readPos, so call it between hasMoreModRowByBL and getModRowByBL, which
      // clears these bits and moves on.
      return (status[readPos] & UPDATED) > 0;
   }
   public boolean isWritten() {
      return (status[readPos] & WRITE) > 0;
   }
   public boolean isAdded() {
      return (status[readPos] & ADDED) > 0;
   }

   private void ensureSize(int index) {
      if(index >= (status.length) || index >= (records.length) || index >= (packMode.length)) {
         // New length is index+50: index 50 on 50-slot arrays gives 100 slots, with old entries
         // copied to the same positions.
         int[] statusTemp = new int[index+INCREMENT];
         int[] packModeTemp = new int[index+INCREMENT];
         byte[][] recordsTemp = new byte[index+INCREMENT][];
         System.arraycopy(status, 0, statusTemp, 0, status.length);
         System.arraycopy(records, 0, recordsTemp, 0, records.length);
         System.arraycopy(packMode, 0, packModeTemp, 0, packMode.length);
         status = statusTemp;
         records = recordsTemp;
         packMode = packModeTemp;
      }
   }

   /**
    * Unlike clearSFL, buffers are not released to a pool; fresh 50-slot arrays replace the old
    * ones and both flags reset.
    */
   public void clear() {
      dirty = false;
      eof = false;
      status =  new int[START_CAPACITY];
      packMode =  new int[START_CAPACITY];
      records = new byte[START_CAPACITY][];
      insertPos = 0;
      readPos = 0;
   }
   
   // Returns -1 when RN is beyond the inserted records
   public int getPackMode(int RN) {
      if(RN-1 >= insertPos) return -1;
      return packMode[RN-1];
   }
   
   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
   
}
