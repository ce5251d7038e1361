/*
 * Wraps an MvxHashtable so int values are stored as Integer objects and come back as plain ints.
 * put, get and remove map a null or non-Integer result from the backing table to -1, so a stored
 * -1 reads the same as an absent key. Sizes, keys and elements pass straight through to the
 * backing table.
 */
package mvx.util;

import java.util.Enumeration;

public class MvxIndexHashtable
{
	MvxHashtable h;
	public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	public MvxIndexHashtable()
	{
		h = new MvxHashtable();
	}

	public MvxIndexHashtable(int initialCapacity)
	{
		h = new MvxHashtable(initialCapacity);
	}

	public int put(Object key, int value)
	{
		Object o = h.put(key, new Integer(value));
		if (o == null || !(o instanceof Integer))
		{
			return(-1);
		}
		else
		{
			return(((Integer)o).intValue());
		}
	}

	public int get(Object key)
	{
		Object o = h.get(key);
		if (o == null || !(o instanceof Integer))
		{
			return(-1);
		}
		else
		{
			return(((Integer)o).intValue());
		}
	}

	public int remove(Object key)
	{
		Object o = h.remove(key);
		if (o == null || !(o instanceof Integer))
		{
			return(-1);
		}
		else
		{
			return(((Integer)o).intValue());
		}
	}

	public int size()
	{
		return(h.size());
	}

	public void clear()
	{
		h.clear();
	}

	public Enumeration keys()
	{
		return(h.keys());
	}

	public Enumeration elements()
	{
		return(h.elements());
	}
}
