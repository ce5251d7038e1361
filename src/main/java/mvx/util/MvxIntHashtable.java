package mvx.util;

import mvx.runtime.FNDMessage;

/**
 * Hashtable of int values. Integer.MIN_VALUE marks an absent key and can
 * not be stored.
 */
public class MvxIntHashtable
{
	MvxHashtable h;

	public MvxIntHashtable()
	{
		h = new MvxHashtable();
	}

	public int put(Object key, int value)
	{
		if (value == Integer.MIN_VALUE)
		{
			throw new IllegalArgumentException(FNDMessage.FND0004());
		}
		Object o = h.put(key, new Integer(value));
		if (o == null || !(o instanceof Integer))
		{
			return(Integer.MIN_VALUE);
		}
		else
		{
			return(((Integer)o).intValue());
		}
	}

	public int getInt(Object key)
	{
		Object o = h.get(key);
		if (o == null || !(o instanceof Integer))
		{
			return(Integer.MIN_VALUE);
		}
		else
		{
			return(((Integer)o).intValue());
		}
	}

	public boolean containsKey(Object key)
	{
		return(h.containsKey(key));
	}
}
