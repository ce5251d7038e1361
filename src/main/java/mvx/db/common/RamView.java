/*
 * Keeps a table's rows in memory and serves record-level reads, writes, updates and deletes over
 * them through one sorted index per logical view, numbered by lfn. A caller positions a RamPointer
 * with SETXX (which CHAIN, EXISTSXX, UPDAT and DELET also call) and then steps forward or backward
 * with READX, which walks the view's index from that spot. The pointer's position code decides
 * whether the next read returns the entry under the pointer or its neighbour. Binary searches over
 * the index find key ranges, while RamData holds the row bytes and the index arrays. Each view can
 * carry a RamSelection filter, built from the definition's SELECT/OMIT data by ensureView or from
 * WHERE text, and reads skip rows that fail checkSelectionValues.
 */
package mvx.db.common;

import mvx.app.common.MvxLang;
import mvx.dsp.common.ISETxxWHERE;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class RamView {
	
	/**
	 * Table definition that supplies the view count, key layout, field layout and SELECT/OMIT data
	 * used by every comparison and log line.
	 */
	GenericDef def = null;
	private String mdbName = null;
	
	/**
	 * One filter slot per view, indexed by lfn; a null slot means reads return every row of that
	 * view. DELET_ALL replaces the whole array, so filters are built again when needed.
	 */
	public RamSelection[] selection = null; 
	public RamData data = null;
	
	/**
	 * Taken once from the definition; sizes the selection array here and again in DELET_ALL.
	 */
	private int nrOfViews = 0;


	/** 
	 * Every Ramtable has an index for each view (logical file). 
	 * 
	 * selection holds the SELECT/OMIT descriptions per view.
	 * 
	 */

	public RamView(String mdbName, GenericDef def) {
		
		this.mdbName = mdbName;
		nrOfViews = def.getNrOfLFs();
		selection = new RamSelection[nrOfViews];
		this.def = def; 
		
		data = new RamData(def, mdbName);
     }
	
	public long getByteSize() {
		return data.getByteSize();
	}
	
	public int getNrOfRows() {
		return data.nrOfRecords;
	}
	
	/**
	 * Positions pointer in view lfn without reading. Dir 2 puts it before the first entry whose
	 * key is not less than key (position -1); any other dir puts it after the last entry whose key
	 * is not greater (position 1). Example with view keys A,B,B,C at positions 0..3: key B dir 2
	 * gives pointer 1, position -1; key B dir 1 gives pointer 2, position 1; key Z dir 2 is
	 * clamped to pointer 3, position 1, so the next forward read finds nothing.
	 */
	public void SETXX(RamPointer pointer, int lfn, byte[] key, int dir) {
		
		ensureView(lfn);
		
		// Default without a key: dir 2 sits before position 0, any other dir after the last
		// position, so a null key means the start or end of the view.
		pointer.setPointerPosition(dir == 2 ? -1 : 1);
		pointer.setPointer(dir == 2 ? 0 : this.getEndPos(lfn));
		
		// The view's filter is cleared on every repositioning, before the key is looked at.
		if (selection[lfn] != null) selection[lfn].clearSelection();
		
		if (key == null) return;
		
		// Returns a boundary position, or Integer.MIN_VALUE / MAX_VALUE only when the view is
		// empty.
		int rind = findClosestByKey(pointer, lfn, key, dir);
		
		//closest found
		if (rind != Integer.MAX_VALUE && rind != Integer.MIN_VALUE) {

			int newPos;
			
			// A dir 1 miss below the first entry gives -1; clamp to 0 and sit before it.
			if (rind < 0) {
				rind = 0;
				newPos = -1;
			}
			else
				if (rind > this.getEndPos(lfn)) {
					rind = this.getEndPos(lfn);
					
					newPos = 1;
				}
				else
					newPos = (dir == 2 ? -1 : 1);
			
			pointer.setPointerPosition(newPos); 
			
			pointer.setPointer(rind);
			if (selection[lfn] != null) selection[lfn].clearSelection();
		}
		else {
			
			// Empty view: pointer becomes 0 or getEndPos (-1) with position -1, and the keyless
			// read then returns null in either direction.
			pointer.setPointerPosition(-1);
			pointer.setPointer(rind == Integer.MIN_VALUE ? 0 : this.getEndPos(lfn));
	
			if (selection[lfn] != null) selection[lfn].clearSelection();
		}
		
	}
	
	/**
	 * Callback set by addSETxxWHERE; SETXX_SCAN asks it for WHERE text by table name and view
	 * name.
	 */
	private ISETxxWHERE scan = null;
	
	/**
	 * Runs SETXX first because SETXX clears the view's filter, then installs the callback's WHERE
	 * text with the OR flag false. Null or empty text leaves the view unfiltered.
	 */
	public void SETXX_SCAN(RamPointer pointer, int lfn, byte[] key, int dir) {
		
		this.SETXX(pointer, lfn, key, dir);
		
		if (scan != null) {
			MvxString rs = scan.getWHERE(mdbName, def.lfNames[lfn]);
			
			if (rs != null && rs.NE("")) {
				if (selection[lfn] ==  null)
					selection[lfn] = new RamSelection(null, (byte[][])null);
				
				selection[lfn].setSelection(def, rs.toString(), lfn, false);
			}
		}
	}
	
	/**
	 * Reads the next row (dir 4) or the previous one (any other dir) from the pointer, honouring
	 * the filter, and copies it into mdbRec.
	 */
	public byte[] READX(RamPointer pointer, int lfn, int dir, byte[] mdbRec) {
		
		this.ensureView(lfn);
		
		return _READX(pointer, lfn, dir, mdbRec);
	}
	
	/**
	 * Same as above, but returns null as soon as the next entry's key differs from key.
	 */
	public byte[] READX(RamPointer pointer, int lfn, byte[] key, int dir, byte[] mdbRec){
		
		this.ensureView(lfn);
		
		return _READX(pointer, lfn, key, dir, mdbRec);
	}
	
	/**
	 * Random read by key: positions before the first equal entry and reads forward, so it returns
	 * the first row with an equal key that passes the filter, or null.
	 */
	public byte[] CHAIN(RamPointer pointer, int lfn, MvxRecord key, byte[] mdbRec) {
		
		SETXX(pointer, lfn, key.trim(), 2);
		
		return _READX(pointer, lfn, key.trim(), 4, mdbRec);
	}
	
	/**
	 * Stores a copy of newRecord, so later changes to the caller's array leave the stored row
	 * alone, and hands the pointers to RamData.insertRecord. Always returns true; check only
	 * decides whether the view is set up first.
	 */
	public boolean WRITE(int lfn, byte[] newRecord, boolean check, RamPointer[] pointer) {
		
		if (check) 
			this.ensureView(lfn);
		
		byte[] recordCopy = new byte[newRecord.length];
		
		System.arraycopy(newRecord, 0, recordCopy, 0, newRecord.length);
		
		int rrn = data.insertRecord(recordCopy, pointer);
		
		if (KQLOG.isLoggingC(56)) {
			KQLOG.C(56, "INSERT INTO "+mdbName+" (RAM)"+" at pos "+rrn+" WHERE "+getRecordString(0, newRecord));
			KQLOG.C(56, "********************************************");
		}
		
		return true;
	}
	
	/**
	 * Rewrites one row. With a key, the pointer for lfn moves to the first entry with an equal
	 * key, and false is returned if there is none; without a key, the row at the pointer as it
	 * stands is rewritten. findRecordNr maps the index position to a record number, and a negative
	 * pointer or record number gives false.
	 */
	public boolean UPDAT(RamPointer[] pointers, int lfn, MvxRecord key, byte[] newRecord) {
		
		RamPointer pointer = pointers[lfn];
		this.ensureView(lfn);
		
		if (key != null) {
			// Dir 2 reports a miss only as MAX_VALUE, so no MIN_VALUE test is needed.
			if (findByKey(lfn, key.trim(), 2) == Integer.MAX_VALUE) return false;
			this.SETXX(pointer, lfn, key.trim(), 2);
		}
		
		int ptr = pointer.getPointer();
		
		if (ptr < 0) {
			if (KQLOG.isLoggingC(56)) {
				KQLOG.C(56, "No record to update! (Records in RamDb = "+getNrInIndex(lfn)+")");
			}
			return false;
		}
		int rrn = data.ensureIndex(lfn).findRecordNr(ptr);
		
		if (rrn < 0) return false;
		
		//original record: data.getRecordBuffer().getBuffer(rrn) and newRecord
		data.updateRecord(pointers, rrn, newRecord);
		
		return true;
	}
	
	
	/**
	 * Tests whether a row with an equal key exists, moving pointer as a side effect. Dir 1 checks
	 * the last entry not greater than key, dir 2 the first not less, and only that single entry is
	 * compared; any other dir returns false. Example with keys A,B,C: key B gives true for both
	 * dirs; key BB with dir 2 lands on C and gives false.
	 */
	public boolean EXISTSXX(RamPointer pointer, int lfn, MvxRecord key, int dir) {
		this.ensureView(lfn);
		if (KQLOG.isLoggingC(16))
			KQLOG.C(16, "RamDb: EXISTSLL( int, MvxRecord)");
		
		if (selection[lfn] != null) selection[lfn].clearSelection();
		
		boolean retVal = false;
		int point = -1;
		int [] ind = data.ensureIndex(lfn).getIndex();
		
		switch (dir) {
			
			case 1:
		
				SETXX(pointer, lfn, key.trim(), 1);
				point = pointer.getPointer();
				if (point >= 0) {
					// Negative index entries are never compared.
					if (ind[point] >= 0)
						retVal = compKey(ind[point], key.trim(), lfn) == 0;
				}
				break;
			case 2:
				SETXX(pointer, lfn, key.trim(), 2);
				point = pointer.getPointer();
				if (point >= 0) {
					if (ind[point] >= 0)
						retVal = compKey(ind[point], key.trim(), lfn) == 0;
				}
				break;
		}
		return retVal;
	}
	
	/**
	 * True when matchKey equals some key in existingMatchKey, or, when that list is null, when
	 * some entry of the view has an equal key. A null matchKey gives false.
	 */
	public boolean EXISTS(int lfn, byte[] matchKey, byte[][] existingMatchKey) {
		this.ensureView(lfn);
		
		boolean found = false;
		
		if (matchKey != null) {
			if (existingMatchKey != null) {
				// The list is read up to its first null entry; keys longer than matchKey are
				// skipped.
				for (int c=0; existingMatchKey[c] != null && !found; c++ ) {
					if (matchKey.length >= existingMatchKey[c].length) {
						found = GenericDef.compTwoKeys(matchKey, existingMatchKey[c], lfn, def) == 0;
						if (found) return found;
					}
					else {
						found = false;
						continue;
					}
				} //end for
			}
			else {
				// Dir 2 reports a miss as MAX_VALUE and dir 1 as MIN_VALUE, so each call is tested
				// against its own miss value.
				found = findByKey(lfn, matchKey, 2) != Integer.MAX_VALUE;
				if (!found) found = findByKey(lfn, matchKey, 1) != Integer.MIN_VALUE; 
			}
		}
		
		return found;
	}
	
	/**
	 * Returns false after deleting, or true when nothing was deleted (empty view, no equal key, or
	 * a position outside the index). With a key, every entry with an equal key is deleted; without
	 * one, only the row the pointer refers to. Afterwards the pointer sits before startPtr, so a
	 * forward read returns whatever now occupies that position.
	 */
	public boolean DELET(RamPointer pointer, int lfn, MvxRecord key) {
		
		this.ensureView(lfn);
		int startPtr = 0;
		int endPtr = 0;
		
		int len = getNrInIndex(lfn);
		if (len <= 0) return true;
		
		if (key != null) {
			
			int rind = findByKey(lfn, key.trim(), 2);
			if (rind == Integer.MAX_VALUE || rind == Integer.MIN_VALUE) return true;
			
			// The two SETXX calls bracket the key range: dir 2 gives the first equal entry and dir
			// 1 the last. Example with keys A,B,B,C and key B: startPtr 1, endPtr 2, two passes.
			SETXX(pointer, lfn, key.trim(), 2);
			startPtr = pointer.getPointer();
			SETXX(pointer, lfn, key.trim(), 1);
			endPtr = pointer.getPointer();
			
			if (startPtr > endPtr) return true;
			
		}
		else {
			
    		int position = pointer.getPointerPosition();
    		// Position 1 means the pointer's own entry was already passed, so the row meant is the
    		// next one; step to it and mark the pointer as before it.
    		if (position == 1) {
        		pointer.setPointer(pointer.getPointer() + 1);
    			pointer.setPointerPosition(-1);
    		}
			startPtr = pointer.getPointer();
			endPtr = startPtr;
		}
			
		if ((startPtr < 0 || endPtr < 0) || (startPtr >= len || endPtr >= len)) return true;
		
		int [] ind = data.ensureIndex(lfn).getIndex();
		if (ind[startPtr] < 0 || ind[endPtr] < 0) return true;
		
		// Each pass deletes the row at ind[startPtr], reading the index entry at that same
		// position again; the pass count is endPtr - startPtr + 1.
		for (int i = startPtr; i<=endPtr; i++) {
			
			if (KQLOG.isLoggingC(56)) {
				KQLOG.C(56, "DELET FROM "+mdbName+" (in RAM at pos "+ind[startPtr]+") WHERE "+getRecordString(0, data.getRecordBuffer().getBuffer(ind[startPtr])));
				KQLOG.C(56, "Nr of affected records: 1");
			}
			data.deleteRecord(ind[startPtr]);
		}
		
		pointer.setPointer(startPtr); 
		pointer.setPointerPosition(-1);
		
		return false;
	}
	
	/**
	 * Drops all rows and gives every view a null filter slot, so ensureView builds SELECT/OMIT
	 * filters again.
	 */
	public void DELET_ALL() {
		
		data.deleteAll();
		
		selection = new RamSelection[nrOfViews];
		 
	}
	
	public void addSETxxWHERE(ISETxxWHERE c) {
		scan = c;
	}
	
	//SORT
	//=OPENQUERYFILE
	//
	public byte[][] openQueryFile(MvxString rs, int lfn) {
		
		// Builds a sort order for view lfn from the ORDER BY part of rs and passes it to
		// data.ensureIndex; other clauses are ignored and the result is always null. A negative
		// lfn means view 0.
		if (lfn < 0)
			lfn = 0;
		
		// Room for at most 50 sort fields, counting ORDER BY fields and appended key fields
		// together.
		int [] orderByFields = new int[50];
		
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "RamDb: openQueryFile (only handling ORDER BY)");
		
		String temp = rs.toStringRTrim();
		
		// Text after the last ORDER BY; the +9 skips the eight letters and one following space.
		String orderBy = temp.substring(temp.lastIndexOf("ORDER BY")+9);
		int from = 0;
		int to = 0;
		int counter = 0;
		
		// Splits on commas; a segment with no later comma ends at the next space or at the end.
		// Example "A, B": the first pass takes "A" (to 1) and moves from to 2; the second pass
		// finds no comma or space after 3, takes " B" trimmed to B, and since no comma follows,
		// from becomes 0 and to the length, ending the loop.
		while (to != orderBy.length()) {
			to = orderBy.indexOf(",", from+1);
			if (to == -1) {
				to = orderBy.indexOf(" ", from+1);
				if (to == -1)
					to = orderBy.length();
			}
			
			orderByFields[counter++] = def.getFieldIndex(orderBy.substring(from, to).trim(), lfn);
			
			from = orderBy.indexOf(",", from)+1;
			if (from == 0) {
				to = orderBy.length();
			}
		}
		
		//append the LF key fields not already in ORDER BY
		int newCounter = counter;
		// The order passed on ends with the view's key fields that are not already listed.
		int nrOfKeys = def.getNrOfKeysInLF(lfn);
		for (int i=0; i < nrOfKeys; i++) {
			boolean add = true;
			//input fields
			for (int j=0; j < counter; j++) {
				if (def.getKeyPtr(lfn,i) == orderByFields[j]) {
					add = false;
					break;
				}
			}
			if (add) {
				orderByFields[newCounter++] = def.getKeyPtr(lfn,i);
			}
		}
		
		// Trim to the filled length before passing it on.
		int [] newLF = new int[newCounter];
		System.arraycopy(orderByFields, 0, newLF, 0, newCounter);
		data.ensureIndex(lfn, newLF);
		
		return null;
	}
	
	/**
	 * Bulk load that stops at the first null entry, passing null where WRITE passes pointers. In
	 * openquery mode noSorting is called on the view's index before loading.
	 */
	public void insertRecords(int lfn, byte[][] records, boolean openqueryMode) {
		
		if (records == null) return;
		
		if (openqueryMode) data.ensureIndex(lfn).noSorting();
		
		int i = 0;
		for (; i < records.length; i++) {
			if (records[i] == null) break;
			data.insertRecord(records[i], null);
		}
		
	}
	
	public void dispose() {
		
		data.dispose();
		
	}
	
	public void freeResources() {
		
	}
	
	/**
	 * Last valid index position, -1 for an empty view; used as the forward end bound throughout.
	 */
	public int getEndPos(int lfn) {
		return data.ensureIndex(lfn).indexLength - 1;
	}
	
	public int getNrInIndex(int lfn) {
		return data.ensureIndex(lfn).indexLength;			
	}
	
	/**
	 * Takes one step from the pointer and copies the row found. Forward (dir 4) steps from
	 * positions 0 and 1 and reads in place from -1; backward steps from -1 and 0 and reads in
	 * place from 1. Example: pointer 1, position 0, forward reads position 2; pointer 2, position
	 * 1, backward reads position 2 itself. Running off either end sets position -2, and every
	 * later read returns null until the pointer is repositioned.
	 */
	private byte[] _READX(RamPointer pointer, int lfn, int dir, byte[] mdbRec) {
		
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "SELECT * FROM "+mdbName+" (RAM)");
		
		int pos = pointer.getPointerPosition();
		
		if (pos == -2) return null;
		
		int ptr = pointer.getPointer();
		// A pointer of -1 passes only with position 0 or 1, from which a forward step reaches 0;
		// any other negative pointer gives no row.
		if (ptr < 0 && !(ptr == -1 && (pos == 0 || pos == 1)) ) {
			
			if (KQLOG.isLoggingC(56))
				KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
			
			return null;
		}
		
		//correct for first READ
		switch (dir) {
			
			case 4:
				
				switch (pos) {
					case 0: 
						ptr++;
						break;
					case 1: 
						ptr++;
						break;
				}
				break;
				
			default:
				
				switch (pos) {
					case -1: 
						ptr--;
						break;
					case 0: 
						ptr--;
						break;
				}
				break;
		}

		int [] ind = data.ensureIndex(lfn).getIndex();
		int rrn;
		
		switch (dir) {
			
			case 4:
				
				if (ptr > this.getEndPos(lfn)) {
					pointer.setPointer( this.getEndPos(lfn) );
					pointer.setPointerPosition( -2 );
					
					if (KQLOG.isLoggingC(56))
						KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
					
					return null;
				}
			
				// The index holds record numbers; ptr is a position in the view's order.
				rrn = ind[ptr];
				
		    	pointer.setPointer(ptr);
		    	pointer.setPointerPosition( 0 );	
				
				// With a filter, keep stepping forward past rows that fail it, moving the pointer
				// with each step.
				if (selection[lfn] == null) break;
				
				// skip records not matching the selection
				
		    	RamData.ActualData actualData = data.getRecordBuffer();
				while (!checkSelectionValues(lfn, actualData.getBuffer(rrn))) {

					ptr++;
					if (ptr > this.getEndPos(lfn)) {
						pointer.setPointer( this.getEndPos(lfn) );
						pointer.setPointerPosition( -2 );
						
						if (KQLOG.isLoggingC(56))
							KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
						
						return null;
					}
					
					rrn = ind[ptr];
					
			    	pointer.setPointer(ptr);
			    	pointer.setPointerPosition( 0 );	
					
				}
					
				break;

			default:
				
				if (ptr < 0) {
					
					pointer.setPointer(0);
					pointer.setPointerPosition( -2 );	
					
					if (KQLOG.isLoggingC(56))
						KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
					
					return null;
				}
			
				rrn = ind[ptr];
				
		    	pointer.setPointer(ptr);
		    	pointer.setPointerPosition( 0 );	
				
				if (selection[lfn] == null) break;
				
				// skip records not matching the selection

		    	RamData.ActualData prevData = data.getRecordBuffer();
				// Same skipping as the forward case, stepping toward position 0.
				while (!checkSelectionValues(lfn, prevData.getBuffer(rrn))) {

					ptr--;
					if (ptr < 0) {
						
						pointer.setPointer(0);
						pointer.setPointerPosition( -2 );	
						
						if (KQLOG.isLoggingC(56))
							KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
						
						return null;
					}
					rrn = ind[ptr];
					
			    	pointer.setPointer(ptr);
			    	pointer.setPointerPosition( 0 );	
					
				}

				break;
		}
		
		// Null when the row is missing or its length differs from mdbRec.
		mdbRec = copyBufToRam(rrn, mdbRec);
		
		if (KQLOG.isLoggingC(56)) {
			KQLOG.C(56, "Nr of records in resultset: 1 (LF position: "+ptr+" ,Records in RamDb = "+getNrInIndex(lfn)+")");
			KQLOG.C(56, "record: "+mdbName+" (RAM)"+" at pos "+rrn+" WHERE "+getRecordString(0, mdbRec));
			KQLOG.C(56, "********************************************");
		}
		
		return mdbRec;
	}
	
	/**
	 * Like the keyless read, but each candidate must also have a key equal to key, and any
	 * negative pointer gives null. A forward mismatch sets position -2 and a backward mismatch
	 * sets position 0; either way the pointer value stays as it was on entry. Rows that fail the
	 * filter are skipped without ending the key range.
	 */
	private byte[] _READX(RamPointer pointer, int lfn, byte[] key, int dir, byte[] mdbRec) {
		
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "SELECT * FROM "+mdbName+" (RAM) WHERE "+getKeyString(lfn, key));
		
		int pos = pointer.getPointerPosition();
		
		if (pos == -2) {
			if (KQLOG.isLoggingC(56))
				KQLOG.C(56, "Error: Pointer position unknown.\nNr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
			return null;
		}
		int ptr = pointer.getPointer();
		if (ptr < 0) {
			
			if (KQLOG.isLoggingC(56))
				KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
			
			return null;
		}
		
		int [] ind = data.ensureIndex(lfn).getIndex();
		int rrn;
		
		switch (dir) {
			
			case 4:
				
				switch (pos) {
					case 0: 
						ptr++;
						break;
					case 1: 
						ptr++;
						break;
				}
				rr: while (true) {
					
					if (ptr > this.getEndPos(lfn)) {
						pointer.setPointer( this.getEndPos(lfn) );
						pointer.setPointerPosition( -2 );
						
						if (KQLOG.isLoggingC(56))
							KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
						
						return null;
					}
					
					rrn = ind[ptr];
					
					if (compKey(rrn, key, lfn) != 0) {
						pointer.setPointerPosition(-2);
						
						if (KQLOG.isLoggingC(56))
							KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
						
						return null;
					}
					
					if (selection[lfn] == null) break rr;
					
					if (checkSelectionValues(lfn, data.getRecordBuffer().getBuffer(rrn)))
						break rr;
					
					ptr++;
				}
				
				pointer.setPointer(ptr);
				pointer.setPointerPosition( 0 );
				
				break;
			
			default:
				
				switch (pos) {
					case -1:
				    	ptr--;
				    	break;
					case 0: 
						ptr--;
						break;
				}
				
				rr: while (true) {
					
					if (ptr < 0) {
						pointer.setPointer(0);
						pointer.setPointerPosition( -2 );
						
						if (KQLOG.isLoggingC(56))
							KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
						
						return null;
					}
					
					rrn = ind[ptr];
					
					if (compKey(rrn, key, lfn) != 0) {
						pointer.setPointerPosition(0);
						
						if (KQLOG.isLoggingC(56))
							KQLOG.C(56, "Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
						
						return null;
					}
					
					if (selection[lfn] == null) break rr;
					
					if (checkSelectionValues(lfn, data.getRecordBuffer().getBuffer(rrn)))
						break rr;
					
					ptr--;
				}
				
				pointer.setPointer(ptr);
				pointer.setPointerPosition( 0 );	
				
				break;
		}
		
		mdbRec = copyBufToRam(rrn, mdbRec);
		
		if (KQLOG.isLoggingC(56)) {
			KQLOG.C(56, "Nr of records in resultset: 1 (LF position: "+ptr+" ,Records in RamDb = "+getNrInIndex(lfn)+")");
			KQLOG.C(56, "record: "+mdbName+" (RAM)"+" at pos "+rrn+" WHERE "+getRecordString(0, mdbRec));
			KQLOG.C(56, "********************************************");
		}
		
		return mdbRec;
		
	}
	
	/** creates selection/omit array on demand if desc describes SELECT/OMITS
	 * 
	 * @param lfn
	 */
	private void ensureView(int lfn) {
		
		// The view's index is made ready even for views without SELECT/OMIT; the filter is built
		// only while the slot is null.
		data.ensureIndex(lfn);
		
		if (!def.isSelectOmit(lfn) || selection[lfn] != null) return;
		
		int [] meta = def.getSelectOmitMetadataS(lfn);
		byte [][] buff = new byte[meta.length][];
		
		// Example: a metadata entry 0x00030104 at i = 2 becomes 0x00030204, so
		// checkSelectionValues reads 2 as that entry's buffer index.
		for (int i=0; i<meta.length; i++) {
			buff[i] = def.getSelectOmitBufferS(lfn, i);
			//store the buffer index in bits 8..15
			meta[i] = (meta[i] &~ 0xff00) | (i << 8);
		}
		
		selection[lfn] = new RamSelection(meta, buff); //permanent array with SELECT/OMIT
	}
	
	/**
	 * Installs text as the view's filter with the OR flag false (setOrSelection passes true);
	 * blank text changes nothing, and a filter object is created on first use.
	 */
	public void setSelection(int lfn, String selection) {
		
		if (!selection.trim().equals("")) {
			
			if (this.selection[lfn] ==  null)
				this.selection[lfn] = new RamSelection();
			
			this.selection[lfn].setSelection(def, selection, lfn, false);
		}
	}
	
	public void setOrSelection(int lfn, String selection) {
		
		if (!selection.trim().equals("")) {
			
			if (this.selection[lfn] == null)
				this.selection[lfn] = new RamSelection();
			
			this.selection[lfn].setSelection(def, selection, lfn, true);
			
		}
	}
	
	/**
	 * Unlike the setters, creates an empty filter object when none exists, then clears it.
	 */
	public void clearSelection(int lfn) {
		
		if (selection[lfn] ==  null)
			selection[lfn] = new RamSelection(null, (byte[][])null);
		
		selection[lfn].clearSelection();
	}

	/**
	 * Exact binary search over view lfn. On a hit it walks to the last equal entry for dir 1, or
	 * the first for any other dir, and returns that position; on a miss or an empty view it
	 * returns Integer.MIN_VALUE for dir 1 and Integer.MAX_VALUE otherwise. Example with keys
	 * A,B,B,C and key B: dir 2 gives 1, dir 1 gives 2; key D with dir 2 gives MAX_VALUE.
	 */
	private int findByKey(int lfn, byte[] key, int dir) {
		
		int lowerBound = 0;
		int len = getNrInIndex(lfn);
		int upperBound = len -1;
		int curIn = Integer.MIN_VALUE;
		int rc;
		
		if (upperBound < 0) {
			switch (dir) {
				case 1:
					return Integer.MIN_VALUE;
				default:
					return Integer.MAX_VALUE;
			}
		}
		
		int [] ind = data.ensureIndex(lfn).getIndex();
		
		for ( ; ; ) {
			if (lowerBound > upperBound) {
				switch (dir) {
					case 1:
						return Integer.MIN_VALUE;
					default:
						return Integer.MAX_VALUE;
				}
			}
			curIn = (lowerBound + upperBound) / 2;
			rc = compKey(ind[curIn], key, lfn);
			
			if (rc == 0) break;
			
			if (rc < 0) lowerBound = curIn+1;
			else upperBound = curIn -1;
		}
		
		// if we got here fetch record that matched key
		
		switch (dir) {
			case 1:
			case 2: break;
			default:
				if (KQLOG.isLoggingC(56))
					KQLOG.C(56, "A error calling findByKey with dir "+dir);
		}

		if (dir == 1) {
			for (curIn++ ; curIn < len && compKey(ind[curIn], key, lfn) == 0; curIn++);
			return curIn-1;
		}
		
		for (curIn-- ; curIn >= 0 && compKey(ind[curIn], key, lfn) == 0; curIn--);
		
		return curIn+1;
	}

	/**
	 * Like findByKey, but a miss returns the boundary: for dir 2 the first position whose key is
	 * greater (indexLength if none), for other dirs the last position whose key is smaller (-1 if
	 * none). Only an empty view yields MIN_VALUE or MAX_VALUE. Example with keys A,B,C and key BB:
	 * dir 2 gives 2, dir 1 gives 1.
	 */
	private int findClosestByKey(RamPointer pointer, int lfn, byte[] key, int dir) {
		
		int lowerBound = 0;
		int len = getNrInIndex(lfn);
		int upperBound = len -1;
		int curIn = Integer.MIN_VALUE;
		int rc;
		
		int [] indexBuffer_lfn = data.ensureIndex(lfn).getIndex();
		
		if (upperBound < 0) {
			switch (dir) {
				case 1:
					return Integer.MIN_VALUE;
				default:
					return Integer.MAX_VALUE;
			}
		}
		
		// In views of more than 51 entries, one probe at the pointer comes first: the pointer
		// itself when positioned before it, otherwise the pointer plus one for dir 2. An exact hit
		// there skips the binary search; otherwise it narrows one bound.
		boolean loopin1 = true; 
		//first try pointer position
		if (upperBound - lowerBound > 50) {
			if (pointer.getPointerPosition() != -1)
				curIn = pointer.getPointer() + (dir == 2 ? 1 : 0);
			else
				curIn = pointer.getPointer();
			
			if (curIn >= 0 && indexBuffer_lfn[curIn] >= 0) {
				rc = compKey(indexBuffer_lfn[curIn], key, lfn);
				
				if (rc == 0) {
					loopin1 = false;
				}
				else
				if (rc < 0) lowerBound = curIn+1;
				else upperBound = curIn -1;
			}
		}
		
		while (loopin1) {
			if (lowerBound > upperBound) {
				return dir == 2 ? lowerBound : upperBound;
			}
			curIn = (lowerBound + upperBound) / 2;
			rc = compKey(indexBuffer_lfn[curIn], key, lfn);
			
			if (rc == 0) break;
			
			if (rc < 0) lowerBound = curIn+1;
			else upperBound = curIn -1;
		}
		
		// if we got here fetch record that matched key
		
		switch (dir) {
			case 1:
			case 2: break;
			default:
				if (KQLOG.isLoggingC(56))
					KQLOG.C(56, "A error calling findByKey with dir "+dir);
		}

		// Equal keys can span several positions; walk outward to the last equal entry (dir 1) or
		// the first.
		if (dir == 1) {
			for (curIn++ ; curIn < len && compKey(indexBuffer_lfn[curIn], key, lfn) == 0; curIn++);
			return curIn-1;
		}
		
		for (curIn-- ; curIn >= 0 && compKey(indexBuffer_lfn[curIn], key, lfn) == 0; curIn--);
		
		return curIn+1;
	}
		
	// returns true if the record matches every selection clause
	private boolean checkSelectionValues(int lfn, byte [] record) {
		
		// Each non-null metaData row is a group, and the record must pass every group, so ret
		// starts true and is ANDed with each group's result. A null row is ignored; a zero-length
		// row fails.
		boolean ret = true;
		
		for (int j=0; j<selection[lfn].metaData.length; j++) {
			
			int [] metaData = selection[lfn].metaData[j];

			if (metaData != null) {

				boolean returnValue = false;
				byte[] bufferValue = null;
				int selectOmit = -1;
				int selectOmitInObject = -1;
				boolean lastOperationInSelect = false;
			
				// Each entry packs field index (bits 16..31), buffer index (8..15), operator
				// (2..7) and a 2-bit code (0..1); code 0 continues the clause before it.
				for (int i=0; i<metaData.length; i++) {
					
					int fieldIndex = (metaData[i] >> 16) & 0xFFFF;
					int indexInSelectOmitBuffer = (metaData[i] >> 8) & 0xFF;
					bufferValue = selection[lfn].buffer[j][indexInSelectOmitBuffer];
					int operator = (metaData[i] >> 2) & 0x3F;
					selectOmit = metaData[i] & 0x03;

					// remember if this was a OMIT or SELECT
					selectOmitInObject = (selectOmit == 0) ? selectOmitInObject : selectOmit;
					
					// Once the next entry starts a new clause, or this is the last entry, the flag
					// stays set for the rest of the group, so a true result can end the group
					// early.
					if ( i == metaData.length-1 || (metaData[i+1] & 0x03) != 0)
						lastOperationInSelect = true;
					
					// A code-0 entry is evaluated only while the clause so far is true, and its
					// result then replaces that one, so it narrows like AND.
					if (selectOmit == 0 ) {
						// ANDOR
						if (returnValue == false) continue;
						returnValue = false;
					}

					// The comparison yields 1, 0 or -1, and the operator's bits pick which
					// outcomes count. Example: operator 4 accepts 0 and -1 but not 1, since 4 & 25
					// is 0. A match under code 1 ORs in false, so such a clause cannot make the
					// group true.
					int comp = GenericDef.compFieldAndRecord(record, fieldIndex, lfn, bufferValue, operator != 32, def);

					switch (comp) {
						case  1: if ((operator & 25) != 0) returnValue |= selectOmitInObject != 1; break;
						case  0: if (operator == 0 || (operator & 52) != 0) returnValue |= selectOmitInObject != 1; break;
						case -1: if ((operator & 7) != 0)  returnValue |= selectOmitInObject != 1; break;
					}
					
					if ( lastOperationInSelect && returnValue)
						break;
				} // for i
			
				ret &= returnValue;
			} // if metaData != null
			
		} //for j
		return ret;
	}
	
	public int compRecord(byte[] buff1, byte[] buff2, int lfn, int [] oQueryLF) {
		return GenericDef.compRecord(buff1, buff2, lfn, oQueryLF, def);
	}
	
	/**
	 * Compares two stored rows by record number; a missing row on either side counts as equal.
	 */
	public int compRecord(int d, int s, int lfn, int [] oQueryLF) {
		
		byte[] buff1 = data.getRecordBuffer().getBuffer(d);
		byte[] buff2 = data.getRecordBuffer().getBuffer(s);
		
		if (buff1 == null  || buff2 == null) return 0;
		
		return compRecord(buff1, buff2, lfn, oQueryLF);
	}
	
	public int compRecord(int d, byte[] record, int keyInd, int [] oQueryLF) {
		
		byte[] buff1 = data.getRecordBuffer().getBuffer(d);
		if (buff1 == null) return 0;

		return compRecord(buff1, record, keyInd, oQueryLF);
	}

	/**
	 * Compares the key of stored row d with key using the view's key layout.
	 */
	public int compKey(int d, byte[] key, int lfn) {
		return compKey(data.getRecordBuffer().getBuffer(d), key, lfn);
	}

	public int compKey(byte[] buff1, byte[] key, int lfn) {
		return GenericDef.compKey(buff1, key, lfn, def);
	}
	
	/**
	 * Copies stored row rrn into the caller's buffer and returns that same array. Returns null
	 * when rrn is past the buffer count, the slot is empty, or the lengths differ; only the length
	 * mismatch is logged as an error.
	 */
	public byte[] copyBufToRam(int rrn, byte [] buffer) {
		if (rrn < data.getRecordBuffer().getBufferSize()) {
			byte [] b = data.getRecordBuffer().getBuffer(rrn);
			if (b != null) {
				int buffLength = b.length;
				if (buffLength != buffer.length) {	
					KQLOG.E("RamView ERROR: Buffer size mismatch when copy byte[].");
					return null;
				}
				System.arraycopy(b, 0, buffer, 0, buffLength);
				return buffer;
			}
		}
		return null;
	}
	
	// (lf, key) -> String
	private String getKeyString(int lf, byte [] key) {
		
		// Lists only key fields whose offset lies inside key, so a partial key shows just its
		// leading fields. Example: a key of length 10 with key offsets 0, 6 and 12 lists the first
		// two.
		int nrOfKeyFields = def.getNrOfKeysInLF(lf);
		StringBuffer str = new StringBuffer();
		
		for (int i = 0; i < nrOfKeyFields; i++) {
			
			if (key.length > def.getKeyOffset(lf, i)) {
				str.append( def.getKeyName(lf, i) );
				str.append( " = '"+getKeyVals(lf, key, i)+"' " );
			}
		}
		return str.toString();
	}
	
	// ( lf, key, index) -> String
	private String getKeyVals(int lf, byte [] key, int keyNr) {
		
		// Decodes one key field for logging. Type 0 is read as characters; type 1 as int for
		// lengths below 10 with no decimals, as long for longer ones, and as double when it has
		// decimals. Type 3 prints BLOB and any other type #ERROR#.
		GenericDef desc = def;
		int i = keyNr;
		int fieldType = desc.getKeyType(lf, i);
		
		if (fieldType == 0) {
			char dest [] = new char [desc.getKeyLength(lf, i)];
			MvxLang.getCharsFromBytes(dest, 0, dest.length, key, desc.getKeyOffset(lf, i));
			String str = new String( dest);
			return str;
		}
		else
		if (fieldType == 1) {
			int nrDec = desc.getKeyNrOfDecimals(lf, i);
			int value = 0;
			long valu = 0;
			double val = 0.0;
			
			if (nrDec == 0) {
				if (desc.getKeyLength(lf, i) < 10) {
					value = MvxLang.getIntFromBytes(desc.getKeyLength(lf, i), key, desc.getKeyOffset(lf, i) );
					return new String(value+"");
				}
				else {
					valu = MvxLang.getLongFromBytes(desc.getKeyLength(lf, i), key, desc.getKeyOffset(lf, i) );
					return new String(valu+"");
				}
			}
			else {
				val = MvxLang.getDoubleFromBytes(desc.getKeyLength(lf, i),  desc.getKeyNrOfDecimals(lf, i), key, desc.getKeyOffset(lf, i) );
				return new String(val+"");	
			}
		}
		else
		if (fieldType == 3)
			return "BLOB";
		else
			return "#ERROR#";
	}
	
	
		// (lf, record) -> String
		private String getRecordString(int lf, byte [] rec) {
			
			// Builds a log line naming every field of view lf with its value, leaving out the last
			// field when isRR holds. The callers here always pass view 0.
			StringBuffer str = new StringBuffer();
			
			int nrOfFields = def.getNrOfFields(lf);
			
			if (def.isRR()) nrOfFields--;
			
			for (int i = 0; i < nrOfFields; i++) {
				
				str.append( def.getFieldName(i, lf) );
				str.append( " = '"+getRecordVals(lf, rec, i)+"' " );
			}
			return str.toString();
		}
		
		// ( lf, record, index) -> String
		private String getRecordVals(int lf, byte [] data, int index) {
			
			// Decodes like getKeyVals but uses field offsets within a full record, and trims the
			// text.
			int i = index;
			GenericDef desc = def;
			
			String str = null;
			
			int fieldType = desc.getFieldType(i, lf);
			
			if (fieldType == 0) {
				char dest [] = new char [desc.getFieldLength(i, lf)];
				MvxLang.getCharsFromBytes(dest, 0, dest.length, data, desc.getFieldOffset(i, lf));
				str = new String( dest);
			}
			else
			if (fieldType == 1) {
				int nrDec = desc.getFieldNrOfDecimals(i, lf);
				int value = 0;
				long valu = 0;
				double val = 0.0;
				
				if (nrDec == 0) {
					if (desc.getFieldLength(i, lf) < 10) {
						value = MvxLang.getIntFromBytes(desc.getFieldLength(i, lf), data, desc.getFieldOffset(i, lf) );
						str = new String(value+"");
					}
					else {
						valu = MvxLang.getLongFromBytes(desc.getFieldLength(i, lf), data, desc.getFieldOffset(i, lf) );
						str = new String(valu+"");
					}
				}
				else {
					val = MvxLang.getDoubleFromBytes(desc.getFieldLength(i, lf),  desc.getFieldNrOfDecimals(i, lf), data, desc.getFieldOffset(i, lf) );
					str = new String(val+"");	
				}
			}
			else
			if (fieldType == 3)
				return "BLOB";
			
			// unknown field types are reported like in getKeyVals
			if (str == null) return "#ERROR#";
			
			return str.trim();
		}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/25 $";
}
