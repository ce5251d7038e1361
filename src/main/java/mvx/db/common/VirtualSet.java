/*
 * Buffers a block of records for one logical file number and returns them one by one through
 * getBCollection. setVS loads the block and rewinds it. Each read requires the direction and match
 * key set by setForward and setMatchKey; if either differs, it sets the open result for lfn in the
 * PhysicalMDB to 0 and returns null.
 */
package mvx.db.common;

import mvx.util.MvxRecord;

public class VirtualSet {
	private boolean sort_forward;
	private MvxRecord[] records;
	private int currentSize = 0;
	private MvxRecord readMatchKey;
	private PhysicalMDB pdb = null;
	private int position = -1;
	private int lfn = -1;

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

	public VirtualSet(PhysicalMDB pdb, int lfn) {
		this.pdb = pdb;
		this.lfn = lfn;
	}

	public void setForward (boolean forward) {
		this.sort_forward = forward;
	}

	public void setMatchKey (MvxRecord matchKey) {
		if(matchKey == null) 
			readMatchKey = null;
		else
			readMatchKey = new MvxRecord (matchKey.trim ());
	}

	public void resetPos () {
		position = 0;
	}

	// ressize = 1 is minimum so that position zero is first element !
	public void setVS (byte[][] data, int ressize) {
		clear();
		// An existing larger array is kept. Slots past currentSize may hold old records, but reads
		// stop at currentSize.
		if (records == null || records.length < ressize - 1)
			records = new MvxRecord[ressize - 1];
		// Row 0 of data is skipped, and loading stops at the first null row. For example, ressize
		// 4 with rows 1 to 3 set gives currentSize 3.
		for (int i = 1; i < ressize && i < data.length &&
				data[i] != null; i++) {
			currentSize++;
			if (records[i - 1] == null)
				records[i - 1] = new MvxRecord(data[i]);
			else
				records[i - 1].setContents(data[i]);
		}
		position = 0;
	}

	// unused : posKey
	public byte[] getBCollection (boolean forward, MvxRecord posKey,
			MvxRecord matchKey, GenericMDB mdb) {
		byte[] value = null;
		if(position < 0 || position >= currentSize) return null;

		if(forward != sort_forward) {
			pdb.setOpenRes(lfn, 0);
			return null;
		}

		// Two null keys pass by the identity check. One null and one non-null key fail compare.
		if(matchKey != readMatchKey && !compare(matchKey, readMatchKey)) {
			pdb.setOpenRes(lfn, 0);
			return null;
		}

		if (pdb.getOpenRes(lfn)>0) {
			pdb.setOpenRes(lfn, 2);
		}

		value = records[position++].trim ();

		return value;
	}

	private boolean compare (MvxRecord mr1, MvxRecord mr2) {
		if(mr1 == null || mr2 == null) return false;
		byte[] b1 = mr1.trim ();
		byte[] b2 = mr2.trim ();
		if(b1.length != b2.length)
			return false;
		for(int i = 0; i < b1.length; i++)
			if(b1[i] != b2[i]) return false;
		return true;
	}

	// clear VS here to make sure it won't be
	// read again after partial access
	public void clear() {
		position = -1;
		currentSize = 0;
	}

}
