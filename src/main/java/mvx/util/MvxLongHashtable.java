package mvx.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Unsynchronized hashtable of long values (no boxing). getLong answers
 * Integer.MIN_VALUE for an absent key.
 */
public class MvxLongHashtable
{
	private final static float DEFAULT_LOAD_FACTOR = 0.75F;
	private final static int DEFAULT_CAPACITY = 17;

	public static class Entry
	{
		int hash;
		Object key;
		long value;
		Entry next;

		public Object getKey()
		{
			return key;
		}

		public long getValue()
		{
			return value;
		}
	}

	private Entry table[];
	private int count;
	private int threshold;
	private float loadFactor;

	public MvxLongHashtable(int initialCapacity, float loadFactor)
	{
		if (initialCapacity <= 0 || loadFactor <= 0.0)
			throw new IllegalArgumentException();

		this.loadFactor = loadFactor;
		table = new Entry[initialCapacity];
		threshold = (int)(initialCapacity * loadFactor);
	}

	public MvxLongHashtable()
	{
		this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	public Enumeration elements()
	{
		return (Enumeration)new Enumerator(table);
	}

	public long getLong(Object key)
	{
		Entry tab[] = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.next)
		{
			if ((e.hash == hash) && e.key.equals(key))
			{
				return e.value;
			}
		}
		return Integer.MIN_VALUE;
	}

	protected void rehash()
	{
		int oldCapacity = table.length;
		Entry oldTable[] = table;

		int newCapacity = PrimeFinder.getPrime( oldCapacity * 2 );
		Entry newTable[] = new Entry[newCapacity];

		threshold = (int)(newCapacity * loadFactor);
		table = newTable;

		for (int i = oldCapacity ; i-- > 0 ;)
		{
			for (Entry old = oldTable[i] ; old != null ; )
			{
				Entry e = old;
				old = old.next;

				int index = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	/**
	 * Stores the value of a key.
	 * @return the value now stored (PerfMon.addToCounter answers it)
	 */
	public long put(Object key, long value)
	{
		// Makes sure the key is not already in the hashtable.
		Entry tab[] = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.next)
		{
			if ((e.hash == hash) && e.key.equals(key))
			{
				e.value = value;
				return value;
			}
		}

		if (count >= threshold)
		{
			// Rehash the table if the threshold is exceeded
			rehash();

			return put(key, value);
		}

		// Creates the new entry.
		Entry e = new Entry();
		e.hash = hash;
		e.key = key;
		e.value = value;
		e.next = tab[index];
		tab[index] = e;
		count++;
		return value;
	}

	public class Enumerator implements Enumeration
	{
		int index;
		Entry table[];
		Entry entry;

		Enumerator(Entry table[])
		{
			this.table = table;
			this.index = table.length;
		}

		public boolean hasMoreElements()
		{
			if (entry != null)
			{
				return true;
			}

			while (index-- > 0)
			{
				if ((entry = table[index]) != null)
				{
					return true;
				}
			}
			return false;
		}

		public Entry nextEntryElement()
		{
			if (entry == null)
			{
				while ((index-- > 0) && ((entry = table[index]) == null));
			}
			if (entry != null)
			{
				Entry e = entry;
				entry = e.next;
				return e;
			}
			else
			{
				throw new NoSuchElementException();
			}
		}

		public Object nextElement()
		{
			return new Long(nextEntryElement().value);
		}
	}
}
