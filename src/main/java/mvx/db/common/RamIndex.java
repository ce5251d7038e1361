package mvx.db.common;

import java.util.Iterator;
import java.util.Map;

import mvx.os.MvxJob;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;

/**
 * Keeps the record numbers of one logical file or open query in key order. Only
 * index[0..indexLength) is meaningful; the rest is spare capacity.
 */
public class RamIndex
{
	private GenericDef def = null;
	private int[] index = new int[100];
	public int indexLength = 0;
	protected int lfn = -1;		// lfn for Index 
	private int[] keyBuff = null;	// key fields of the lfn, not set for an openQuery index
	protected int[] openQuerySortOrder = null;
	/**
	 * Any positive count makes the next ensureSortedIndex sort. Above 50 the sort uses quicksort
	 * instead of insertion sort.
	 */
	private int recsInsertSinceSort = 0; // record insertions since last sorting
	private boolean noSort = false;
	private String mdbName = null;
	
	public RamIndex(GenericDef def, int lfn, String mdbName)
	{
		this.def = def;
		this.mdbName = mdbName;
		this.lfn = lfn;
		keyBuff = def.keys[lfn];
	}
	
	public String getName()
	{
		return def.getLFName(lfn);
	}
	
	/**
	 * Open query index: keyBuff stays null, so equalsIndex(int) compares only the lfn.
	 */
	public RamIndex(GenericDef def, int lfn, int[] sortOrder, String mdbName)
	{
		this.def = def;
		this.openQuerySortOrder = sortOrder;
		this.lfn = lfn;
		this.mdbName = mdbName;
	}
	
	public int[] getIndex()
	{
		return index;
	}
	
	public void noSorting()
	{
		noSort = true;
	}
	
	/**
	 * Matches when the key fields of lfn are a leading part of this index's keys, e.g. keys
	 * {3,5,7} serve an lf keyed {3,5}. A join file matches only its own lfn.
	 */
	public boolean equalsIndex(int lfn)
	{
		if (openQuerySortOrder != null)
			return this.lfn == lfn;
		
		int[] lfBuffer = def.keys[lfn];
		int len = lfBuffer.length;
		if (this.lfn != lfn && (def.isJoinFile(this.lfn) || def.isJoinFile(lfn))) 
				return false;
		
		if (keyBuff.length < len)
				return false;
		
		for (int i = 0; i < len; i++)
			if (keyBuff[i] != lfBuffer[i])
				return false;
		
		return true;
	}
	
	public boolean equalsIndex(int[] sortOrder)
	{
		// This Index contains a openQuery Index compare using sortOrder
		if (openQuerySortOrder != null)
		{
			// Only an open query index matches, and only when sortOrder is a leading part of
			// openQuerySortOrder.
			int len = sortOrder.length;
			if (len > openQuerySortOrder.length)
				return false;
			for (int i = 0; i < len; i++)
				if (openQuerySortOrder[i] != sortOrder[i])
					return false;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Creates an unsorted index over all record numbers, skipping the record numbers
	 * listed in nullRecords.
	 */
	public void createIndex(int size, int[] nullRecords, int nullRecordSize)		// to handle records which will not create key values
	{
		// Growth keeps spare room past size, e.g. size 1000 gives 1200 slots.
		if (size >= index.length)
			index = new int[size + 100 + size / 10];  	// + 100 maybe not necessary
		
		// copy all nullRecordNr into list when not empty
		int[] nullRecs = null;
		
		if (nullRecordSize > 0)
		{
			// Matched entries are overwritten by the last one, so a copy is consumed and the
			// caller's array is left as it was.
			nullRecs = new int[nullRecordSize];
			System.arraycopy(nullRecords, 0, nullRecs, 0, nullRecordSize);
		}
		
		// counter runs over record numbers while i counts slots, so with nullRecords {1} and size
		// 3 the index holds 0, 2, 3.
		int counter = 0;
		for (int i = 0; i < size; i++)
		{
			if (nullRecordSize > 0)
			{
				boolean nullRecord;
				// Repeats so that a run of null records such as 4 and 5 is skipped entirely before
				// a slot is filled.
				do
				{
					nullRecord = false;
					for (int j = 0; j < nullRecordSize; j++)
					{
						if (nullRecs[j] == counter)
						{
							nullRecs[j] = nullRecs[nullRecordSize - 1]; 
							nullRecordSize--;
							nullRecord = true;
							counter++;
							break;
						}
					}
				}
				while (nullRecord);
			}
			index[i] = counter;
			counter++;
		}
		
		firstRecord = null;
		lastRecord = null;
		// Marks every entry as unsorted so the next ensureSortedIndex sorts the whole index.
		recsInsertSinceSort = size;
		indexLength = size;
	}
	
	public void ensureSortedIndex(RamData.ActualData data)
	{
		// With noSort the index keeps insertion order and is never sorted.
		if (recsInsertSinceSort > 0 && !noSort)
		{
			// The job status is set only on an MvxJob thread, and is reset after the sort.
			if (Thread.currentThread() instanceof MvxJob)
			{
				MvxJob.currentMvxJob().setStatus("RDB", "SORTING", mdbName);
			}
			sortIndex(data);
			recsInsertSinceSort = 0;
			if (Thread.currentThread() instanceof MvxJob)
			{
				MvxJob.currentMvxJob().resetStatus();
			}
		}
		else if (noSort && KQLOG.debF)
			KQLOG.C(56, "Unsorted Openquery!"); 
	}

	/**
	*
	* This method is used to fix the pointers of an openned file, in case
	* a record was inserted in the index
	*/
	void fixPointers(int position, RamPointer[] pointer, boolean insert)
	{
		// The array passed in is only tested for null. The pointers adjusted are those for this
		// lfn in every session pointer array whose key starts with mdbName. Nothing changes when
		// insert is false.
		if (pointer == null)
				return;
		Map<String, RamPointer[]> pointers = (Map<String, RamPointer[]>)MvxSession.getCurrentSession().getSessionGlobalObject("SESSION_RAM_POINTERS_MAP");
		if (pointers != null)
		{
			RamPointer p;
			int pos;
			
			Iterator<String> it = pointers.keySet().iterator();
			String key;
			while (it.hasNext())
			{	
				key = it.next();
				if (!key.startsWith(mdbName))
					continue;				// test if key from this mdb
				p = ((RamPointer[])pointers.get(key))[lfn];
				if (p == null)
					continue;
				pos = p.getPointerPosition();
				switch (pos)
				{
					// Before and on pointers at or above the insert position move up one, so they
					// keep addressing the same record.
					case RamPointer.POS_BEFORE:
						if (insert)
						{
							if (position <= p.getPointer())
								p.setPointer(p.getPointer() + 1);
						}
						break;
					case RamPointer.POS_ON:
						if (insert)
						{
							// When inserting a record into the index, the new record must never
							// be valid for the current openquery call so increment the pointer
							if (position <= p.getPointer())
								p.setPointer(p.getPointer() + 1);
						}
						break;
					// An after pointer moves only when the insert lands strictly below it; an
					// insert at its own slot leaves it unchanged.
					case RamPointer.POS_AFTER:
						if (insert)
						{
							if (position < p.getPointer())
								p.setPointer(p.getPointer() + 1);
						}
						break;
					
				}
			}
		}
	}
		
	public void fixPointersWhenMove(int moveFrom, int moveTo, RamPointer[] pointer)
	{
		// The entry moves from moveFrom to moveTo. A pointer on the moved entry becomes BEFORE at
		// the same slot. Others from moveFrom up to but not including moveTo drop by one. Those
		// from moveTo up to moveFrom rise by one.
		if (pointer == null)
				return;
		Map<String, RamPointer[]> pointers = (Map<String, RamPointer[]>)MvxSession.getCurrentSession().getSessionGlobalObject("SESSION_RAM_POINTERS_MAP");
		if (pointers != null)
		{	
			RamPointer p;
			Iterator<String> it = pointers.keySet().iterator();
			String key;
			while (it.hasNext())
			{	
				key = it.next();
				if (!key.startsWith(mdbName))
					continue;				// test if key from this mdb
				p = ((RamPointer[])pointers.get(key))[lfn];
				if (p == null)
					continue;
				if (moveFrom <= p.getPointer() && moveTo > p.getPointer()) 
				{	
					if (moveFrom == p.getPointer())
						p.setPointerPosition(RamPointer.POS_BEFORE);
					else // decrement pointer
						p.setPointer(p.getPointer() - 1);
				} 
				else if (moveTo <= p.getPointer() && moveFrom > p.getPointer())
					p.setPointer(p.getPointer() + 1);
			}
		}
	}
	
	public void deleteFromIndex(int recordNumber)
	{
	// Find place of record in index
		int j = findIndexNr(recordNumber); // Index, for record with number nr
		if (j < 0)
		{
			KQLOG.E("deleteFromIndex: cannot find record to delete from index " + recordNumber + " " + indexLength);
			return;
		}
		if (j < indexLength) // we found something
		{
			// Closes the gap at slot j. The caches are cleared because the first or last entry may
			// be gone.
			System.arraycopy(index, j + 1, index, j, indexLength - j - 1);
			indexLength--;
			firstRecord = null;
			lastRecord = null; 
	}
		else		
		{
			KQLOG.E("deletFromIndex: cannot find record to delete from index.");
		}
	}
	
	public void deleteAll()
	{
		// Keeps the array and its capacity; only the length, the pending count and the caches are
		// reset.
		indexLength = 0;	
	
		recsInsertSinceSort = 0;
		
		firstRecord = null;
		lastRecord = null; 
		
	}
		
	public void insertInIndex(int rrn, RamData.ActualData data, RamPointer[] pointer, byte[] insertRecord)
	{
		int retVal = -1;
		
		outerblock:
		{
			// Slot 0 for an empty index or a key below the first. The end for noSort or a key
			// above the last. Otherwise a binary search. Among equal keys the new record goes
			// before the one found.
			if (indexLength == 0)
			{
				retVal = 0;
				break outerblock;
			}
		// Default Index is not sorted OR (IRJn cause data is new and not in file yet) only append at end
			if (noSort)
			{
				retVal = indexLength;   
				break outerblock;
			}
		// Optimization for growing files
			if (GenericDef.compRecord(getLastIndexedRecord(data), insertRecord, lfn,  openQuerySortOrder, def) < 0)
			{
				retVal = indexLength;
				break outerblock;
			}
		// Optimization, add at front of file
			if (GenericDef.compRecord(getFirstIndexedRecord(data), insertRecord, lfn, openQuerySortOrder, def) <= 0)
			{
		// Use binary search to find idx for new record in Index, construct upper and lower bound
				int upperBound = indexLength-1;// Max Range
		        int lowerBound = 0;
				int curIn = 0;
				int rc = -1;
				// The record at lowerBound is never above the new one and the one at upperBound
				// never below it. Once they are adjacent, the new record goes at upperBound.
				while (true)
				{
					if (lowerBound + 1 == upperBound)	// if range is one elsewhere,
					{
						retVal = upperBound;	// done, place found
						break outerblock;
					}
					curIn = (lowerBound + upperBound) / 2;
					rc = GenericDef.compRecord(getIndexedRecord(data, curIn), insertRecord, lfn, openQuerySortOrder, def);
					if (rc > 0)
					{
						upperBound = curIn;// its in the lower part
						continue;
					}
					if (rc < 0)
					{
						lowerBound =(curIn);
						continue; 
					}
					else
					{
						retVal = curIn;	// done, ev place found in index
						break outerblock;
					}

				}
			}
			else
				retVal = 0;
		}
		// An insert at either end updates that cache; an insert in between leaves both valid.
		if(retVal == 0)
			firstRecord = insertRecord;
		if(retVal == indexLength)
			lastRecord = insertRecord;
		
		// resize index if necessary
		int size = index.length;
		// The shift below copies indexLength - retVal + 1 entries and so writes index[indexLength
		// + 1]. Capacity must stay at least indexLength + 2, so the array grows while one spare
		// slot is left.
		if (size == indexLength + 1)
		{
			int[] tempBuffer = new int[size + 100 + size/10];
			System.arraycopy(index, 0, tempBuffer, 0, indexLength);
			index = tempBuffer;
		}

		
		// Found place in index, correct place if necessary
		if (retVal < indexLength)
		{
			System.arraycopy(index, retVal, index, retVal + 1, indexLength - retVal + 1); 
			// Saved pointers are adjusted only when existing entries actually move.
			fixPointers(retVal, pointer, true);
		}
	
		// Insert new record to index
		index[retVal] = rrn;
		// retVal never exceeds indexLength, so the length always grows by one.
		indexLength = Math.max(retVal + 1, indexLength + 1); 
	}

	private byte[] firstRecord = null; // cached first record of the Index
	private byte[] lastRecord = null; // cached last record of the Index
	/**
	 * moves rrn to the correct place when the key has been modified.
	 * 
	 * @return new Index place
	 */
	public int moveIntoIndex(int rrn, RamData.ActualData data, int j)
	{
		// j is the current slot of rrn. Returns -2 for an empty index or j == -2, -1 for any other
		// negative j, else the new slot. Saved pointers are not adjusted here.
		if (indexLength == 0) 
			return -2;
		
		if (j < 0) // Not found
		{
			if (j == -2)
				return -2;
			else
				return -1;
			
		}
		int position = -1;
		
		// Construct upper and lower bound
		int upperBound = indexLength - 1;// Max Range
		int lowerBound = 0;
		int curIn = 0;
		int rc = -1;

		outerblock: 
		{ 
			// One Record in Index, no further search necessary
			if (indexLength == 1)
			{
				position = 0;
				break outerblock;
			}
			
			// Slot j is kept out of the bounds because it holds the record being moved.
			if (j == upperBound)
				upperBound--;
			if (j == lowerBound)
				lowerBound++;
			byte[] moveRecord = getRecord(data, rrn);

			// Test against last and first record, an unsorted index only appends
			if (noSort || GenericDef.compRecord(getIndexedRecord(data, upperBound), moveRecord, lfn, openQuerySortOrder, def) < 0)
			{
				position = upperBound + 1;
				break outerblock;
			}
				
			if (GenericDef.compRecord(getIndexedRecord(data, lowerBound), moveRecord, lfn, openQuerySortOrder, def) > 0)
			{
				// When j was 0 the lower bound was moved past it, so the record stays at slot 0.
				position = (j < lowerBound) ? j : lowerBound;
				break outerblock;
			}
			// Use binary search to find idx in Index
			while (true)// do not use curIn
			{
				// Only j lies between the bounds, so the record keeps its slot.
				if (lowerBound + 1 == j && upperBound - 1 == j)// range is two elsewhere, done
				{
					position = j;
					break outerblock;
				}
				if (lowerBound + 1 == upperBound)// range is one elsewhere,
				{
					position = (j > lowerBound) ? upperBound: lowerBound;// done, place found
					break outerblock;
				}

				curIn = (lowerBound + upperBound) / 2;
				// The midpoint must not be j. Step to j - 1, or to j + 1 when j - 1 is the lower
				// bound.
				if (curIn == j)
					if (--curIn == lowerBound) curIn += 2;
				rc = GenericDef.compRecord(getIndexedRecord(data, curIn), moveRecord, lfn, openQuerySortOrder, def);
				if (rc > 0)
				{
					// In next step new intervall to be [lowerBound][curIn]
					upperBound = curIn;
					continue;
				}
				if (rc < 0)
				{
					// In next step new intervall to be[curIn][upperBound]
					lowerBound =(curIn);
					continue; // do not use curIn
				}
				else
				{
					position = curIn;// ev place found in index
					break outerblock;
				}
			}

		}

		// A result of upperBound + 1 past the last slot is clamped to the last slot.
		if (position >= indexLength)
			position = indexLength - 1;
		// Correct Index
		if (position > j) // Number in Index to low
		{// Shift Index
			// Moving forward: entries after j up to position shift down one slot.
			System.arraycopy(index, j + 1, index, j, position - j); 
		} 
		else if (position < j) // Number in Index to hight
		{// Shift Index
			// Moving back: entries from position up to j shift up one slot.
			System.arraycopy(index, position, index, position + 1, j - position); 
		}
		index[position] = rrn;  
		
		firstRecord = null; // safe way to return first record in Index
		lastRecord = null; // safe way to return last record in Index
		return position;
	}
		
	protected int findIndexNr(int rrn)
	{
		for (int i = 0; i < indexLength; i++)
			if (index[i] == rrn)
				return i;
		return -1; // not found
	}
	
	/**
	 * Find the record number at "indexNr" position.
	 * @param indexNr  position in the currently sorted index
	 * @return the record number at indexNr location, -1 if out of range
	 */
	public int findRecordNr(int indexNr)
	{
		if (indexNr > (indexLength - 1) || indexNr < 0)
			return -1;
		else
			return index[indexNr];
	}
	
	private void sortIndex(RamData.ActualData data)
	{
		// A few pending inserts leave the index nearly sorted, where insertion sort is cheap.
		if (recsInsertSinceSort > 50)
			recQuickSort(0, indexLength - 1, data);
		else
			insertionSort(0, indexLength - 1, data);
			
		firstRecord = null;
		lastRecord = null; 
	}
	
	private void recQuickSort(int left, int right, RamData.ActualData data)
	{
		int size = right - left + 1;
		
		// Ranges under 20 use insertion sort. This also ensures medianOf3 and partitionIt always
		// get at least 20 entries.
		if (size < 20)
			insertionSort(left, right, data);
		else
		{
			int median = medianOf3(left, right, data);
			int partition = partitionIt(left, right, median, data);
			recQuickSort(left, partition - 1, data);
			recQuickSort(partition + 1, right, data);
		}
	}
	
	private int medianOf3(int left, int right, RamData.ActualData data)
	{
		int center = (left + right) / 2;

		if (index[left] != -1 && index[right] != -1) {
			if (index[center] == -1) {
			}
		}
		
		// After the three compares, left <= center <= right. Left and right then bound the scans
		// in partitionIt, so its inner loops need no range checks.
		if (GenericDef.compRecord(getIndexedRecord(data, left), getIndexedRecord(data, center), lfn, openQuerySortOrder, def) > 0)
			swap(left, center, index);

		if (GenericDef.compRecord(getIndexedRecord(data, left), getIndexedRecord(data, right), lfn, openQuerySortOrder, def) > 0)
			swap(left, right, index);

		if (GenericDef.compRecord(getIndexedRecord(data, center), getIndexedRecord(data, right), lfn, openQuerySortOrder, def) > 0)
			swap(center, right, index);

		// Parks the pivot at right - 1 and returns its record number.
		swap(center, right - 1, index); // put pivot on right

		return index[right - 1]; // return median value
	}	
	
	private final byte[] getIndexedRecord(RamData.ActualData data, int idx)
	{
		 return getRecord(data, index[idx]);
	}
	
	private final byte[] getRecord(RamData.ActualData data, int rrn)
	{
		 return data.getBuffer(rrn);
	}
	
	private final byte[] getFirstIndexedRecord(RamData.ActualData data)
	{
		// Both caches are cleared wherever the first or last entry may change.
		if(firstRecord == null)
			firstRecord = getIndexedRecord(data, 0);
		return firstRecord;
	}

	private final byte[] getLastIndexedRecord(RamData.ActualData data)
	{
		if(lastRecord == null)
			lastRecord = getIndexedRecord(data, indexLength - 1);
		return lastRecord;
	}	
	
	private void swap(int dex1, int dex2, int[] index)
	 {
	 int temp = index[dex1];
	 index[dex1] = index[dex2];
	 index[dex2] = temp;
	 }
	
	/**
	 * Partitions the range around the pivot record, which medianOf3 has placed at right - 1,
	 * and returns the new place of the pivot.
	 * @param left		left Array Boundary
	 * @param right		right Array Boundary
	 * @param pivot		record number of the pivot
	 * @param data
	 * @return new place of the pivot
	 */
	private int partitionIt(int left, int right, int pivot, RamData.ActualData data)
	{
		// Both pointers move before comparing, so the scans start at left + 1 and right - 2.
		int leftPtr = left;
		int rightPtr = right - 1;
		
		byte[] pivotRecord = getRecord(data, pivot);
		
		while (true)
		{
			// left index <-
			while (true)
			{
				leftPtr++;
					if (index[leftPtr] != -1 && index[rightPtr] == -1) {
					}
				// Stopping on keys equal to the pivot splits runs of equal keys instead of pushing
				// them all to one side.
				if (GenericDef.compRecord(getIndexedRecord(data, leftPtr), pivotRecord, lfn, openQuerySortOrder, def) >= 0)
					break;
			}
			// right index ->
			while (true)
			{
				rightPtr--;
					if (index[leftPtr] != -1 && index[rightPtr] == -1) {
					}
					if (GenericDef.compRecord(getIndexedRecord(data, rightPtr), pivotRecord, lfn, openQuerySortOrder, def) <= 0)
					break; 
			}
			if (leftPtr >= rightPtr)// stop if indexes crossed
				break;
			else
				swap(leftPtr, rightPtr, index);
		}
		// leftPtr is the first slot at or above the pivot, which is where the pivot belongs.
		swap(leftPtr, right - 1, index);// restore pivot
		return leftPtr;
	}
	
	private void insertionSort(int left, int right, RamData.ActualData data)
	{
		for (int out = left + 1; out <= right; out++)
		{
			int tempIndex = index[out];// remove a new value
			byte[] tempRecord = getIndexedRecord(data, out);

			int in = out; // start shifts at out
			// Shifts past equal keys too, so the moved record lands before its equals and the sort
			// is not stable.
			while (in > left && GenericDef.compRecord(getIndexedRecord(data, in - 1), tempRecord, lfn, openQuerySortOrder, def) >= 0)
			// until one is smaller
			{
				index[in] = index[in - 1];// shift item to right
				in--;// go left one position
			}
			index[in] = tempIndex;// insert marked item

		}
	}

	
	public void dump()
	{

		for (int i = 0;i < indexLength; i++)
        {
			System.out.print(index[i] + ",");
        }
		System.out.println();

	}

	public void dump(byte[][] recordBuffer)
	{
		// Sized for all key fields of lfn; one key is printed per line.
		byte[] dstKey = new byte[def.getKeyNrOfBytes(lfn, def.getNrOfKeysInLF(lfn))];

		System.out.println("**********************************************");
		System.out.println("lfn=" + lfn + "\n");
		int ind = 0;
		for (int i = 0;i < indexLength; i++)
        {
			ind = index[i];
			def.getUniqueKeyFromRec(recordBuffer[ind], lfn, dstKey);
			System.out.println(GenericDef.getKeyString(def, lfn, dstKey));
        }
	}
	
	static public String version = "$Revision: /main/DEV_12/SP_12.4.6/22 $";
}
