/*
 * Holds per-logical-file cursor state for one GenericMDB: pointer value, position relative to it,
 * scan-where string and mode, and open-query array. Each lives in an array slot indexed by lfn
 * from 0 to MAX_NR_OF_LFS - 1, beside one ISETxxWHERE shared by all files. Accessors read and
 * write slots directly, so an lfn outside that range throws ArrayIndexOutOfBoundsException.
 */
package mvx.db.common;

import mvx.dsp.common.ISETxxWHERE;
import mvx.util.MvxString;

public class RamDBPointer
{
	public static final int MAX_NR_OF_LFS = 50;
	
	static final int POS_BEFORE = -1;
	static final int POS_ON = 0;
	static final int POS_AFTER = 1;
	static final int POS_UNKNOWN = -2;
	
	/**
	 * RLAFile.getRecord compares pos against FIND_SETLL, FIND_SETGT and FIND_PREV to choose cursor
	 * positioning.
	 */
	static final int FIND_NEXT = 4; 
	static final int FIND_PREV = 3; 
	static final int FIND_SETLL = 2;
	static final int FIND_SETGT = 1;
	
	int[] pointerPosition = new int[MAX_NR_OF_LFS];
	int[] pointer = new int[MAX_NR_OF_LFS];
	MvxString[] scanWhere = new MvxString[MAX_NR_OF_LFS];
	boolean[] scanMode = new boolean[MAX_NR_OF_LFS];
	ISETxxWHERE scan = null;
	int[][] openQuery = new int[MAX_NR_OF_LFS][];
	GenericMDB mdb;
	
	public RamDBPointer(GenericMDB mdb)
	{
		this.mdb = mdb;
	}
	
	public int getPointer(int lfn)
	{
		return pointer[lfn];		
	}
	
	public void setPointer(int lfn, int p)
	{
		pointer[lfn] = p;
	}
	
	public int getPointerPosition(int lfn)
	{
		return pointerPosition[lfn];		
	}
	
	/**
	 * POS_UNKNOWN is resolved from the pointer: 0 gives POS_BEFORE, any other value POS_AFTER.
	 */
	public void setPointerPosition(int lfn, int ppos)
	{
		if(ppos == POS_UNKNOWN)
		{
			if(pointer[lfn] == 0)
				ppos = POS_BEFORE;
			else
				ppos = POS_AFTER;
		}
		pointerPosition[lfn] = ppos;
	}
	
	/**
	 * Clears both the where string and the mode flag for the file.
	 */
	public void scanOff(int lfn)
	{
		scanWhere[lfn] = null;
		scanMode[lfn] = false;
	}
	
	public void setScanWhere(int lfn, MvxString rs)
	{
		scanWhere[lfn] = rs;
	}

	public void setScanMode(int lfn, boolean val)
	{
		scanMode[lfn] = val;
	}
	
	public MvxString getScanWhere(int lfn)
	{
		return scanWhere[lfn];
	}

	public boolean getScanMode(int lfn)
	{
		return scanMode[lfn];
	}

	public void setXXWhere(ISETxxWHERE c)
	{
		scan = c;
	}
	public ISETxxWHERE getXXWhere()
	{
		return scan;
	}
	
	public GenericMDB getMDB()
	{
		return mdb;
	}
	
	public void setOpenQuery(int lfn, int[] oq)
	{
		openQuery[lfn] = oq;
	}

	public int[] getOpenQuery(int lfn)
	{
		return openQuery[lfn];
	}

	public static String version =
		"$Revision: /main/DEV_12/SP_12.4.6/4 $";

}
