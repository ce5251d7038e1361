package mvx.db.common;

/**
 * This class is used to save the states of the file pointer from any openQuery used 
 * inside this session.
 * 
 * 
*/
public class RamPointer
{
	static final int POS_BEFORE = -1;
	static final int POS_ON = 0;
	static final int POS_AFTER = 1;
	static final int POS_UNKNOWN = -2;
	
	static final int FIND_NEXT = 4;
	static final int FIND_PREV = 3;
	static final int FIND_SETLL = 2;
	static final int FIND_SETGT = 1;
	
	
	int pointerPosition = POS_BEFORE;
	/**
	 * Slot in a RamIndex, shifted by RamIndex.fixPointers and fixPointersWhenMove when entries
	 * move. pointerPosition says whether reading is before, on or after that slot.
	 */
	int pointer = 0;
	int lfn;
	int[] openQuery = null;
	
	public RamPointer(int lfn)
	{
		this.lfn = lfn;
	}
	
	public int getPointer()
	{
		return pointer;
	}
	
	public void setPointer(int p)
	{
		pointer = p;
	}
	
	public int getPointerPosition()
	{
		return pointerPosition;
	}
	
	public void setPointerPosition(int ppos)
	{
		// Default for unknown position is BEFORE the first record in case the 
		// pointer is pointing to the first record
		// or AFTER the last record in case the pointer is pointing to some other record
		if (ppos == POS_UNKNOWN)
		{
			if (pointer == 0)
				ppos = POS_BEFORE;
			else
				ppos = POS_AFTER;
		}
		pointerPosition = ppos;
	}
	
	public void setOpenQuery(int[] oq)
	{
		openQuery = oq;
	}

	
	public int[] getOpenQuery()
	{
		return openQuery;
	}
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

}
