package mvx.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Unsynchronized hashtable. The hash code and the key comparison may be
 * replaced by an IHashCalculator. An enumeration goes on working when
 * entries are removed while it runs.
 */
public class MvxHashtable extends Dictionary implements Cloneable
{

	static public interface IHashCalculator
	{
		public int hashCode(Object o);
		public boolean equals(Object stored, Object key);
	};

	private final static float DEFAULT_LOAD_FACTOR = 0.75F;
	private final static int DEFAULT_CAPACITY = 17;

	protected class HashtableEntry
	{
		int hash;
		Object key;
		Object value;
		HashtableEntry next;

		protected Object clone()
		{
			HashtableEntry entry = new HashtableEntry();
			entry.hash = hash;
			entry.key = key;
			entry.value = value;
			entry.next = (next != null) ? (HashtableEntry)next.clone() : null;

			return entry;
		}
	}

	private IHashCalculator hashCalc = null;

	private HashtableEntry table[];
	private int count;
	private int threshold;

	public MvxHashtable(int initialCapacity)
	{
		if (initialCapacity <= 0)
			throw new IllegalArgumentException();

		table = new HashtableEntry[initialCapacity];
		threshold = (int)(initialCapacity * DEFAULT_LOAD_FACTOR);
	}

	public MvxHashtable()
	{
		this(DEFAULT_CAPACITY);
	}

	public void setHashCalculator(IHashCalculator hashCalc)
	{
		this.hashCalc = hashCalc;
	}

	public int size()
	{
		return count;
	}

	public boolean isEmpty()
	{
		return count == 0;
	}

	public Enumeration keys()
	{
		return (Enumeration)new Enumerator(table, true);
	}

	public Enumeration elements()
	{
		return (Enumeration)new Enumerator(table, false);
	}

	public boolean contains(Object value)
	{
		if (value == null)
		{
			throw new NullPointerException();
		}

		HashtableEntry tab[] = table;
		for (int i = tab.length ; i-- > 0 ;)
		{
			for (HashtableEntry e = tab[i]; e != null; e = e.next)
			{
				if (e.value.equals(value))
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean containsKey(Object key)
	{
		return find(key) != null;
	}

	public Object get(Object key)
	{
		HashtableEntry e = (key == null) ? null : find(key); // no entry has a null key
		return (e != null) ? e.value : null;
	}

	private HashtableEntry find(Object key)
	{
		HashtableEntry tab[] = table;
		int hash = (hashCalc == null) ? key.hashCode() : hashCalc.hashCode(key);
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (HashtableEntry e = tab[index]; e != null; e = e.next)
		{
			if (hashCalc == null)
			{
				if ((e.hash == hash) && e.key.equals(key)) return e;
			}
			else
			{
				if (e.hash == hash && hashCalc.equals( e.key, key )) return e;
			}
		}
		return null;
	}

	protected void rehash()
	{
		int oldCapacity = table.length;
		HashtableEntry oldTable[] = table;

		int newCapacity = PrimeFinder.getPrime( oldCapacity * 2 );
		HashtableEntry newTable[] = new HashtableEntry[newCapacity];

		threshold = (int)(newCapacity * DEFAULT_LOAD_FACTOR);
		table = newTable;

		for (int i = oldCapacity ; i-- > 0 ;)
		{
			for (HashtableEntry old = oldTable[i] ; old != null ; )
			{
				HashtableEntry e = old;
				old = old.next;

				int index = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	public Object put(Object key, Object value)
	{
		if (value == null)
		{
			throw new NullPointerException();
		}

		// Makes sure the key is not already in the hashtable.
		HashtableEntry tab[] = table;
		int hash = (hashCalc == null) ? key.hashCode() : hashCalc.hashCode( key );
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (HashtableEntry e = tab[index]; e != null; e = e.next)
		{
			boolean found;
			if (hashCalc == null)
			{
				found = (e.hash == hash) && e.key.equals(key);
			}
			else
			{
				found = e.hash == hash && hashCalc.equals( e.key, key );
			}
			if (found)
			{
				Object old = e.value;
				e.value = value;
				return old;
			}
		}

		if (count >= threshold)
		{
			// Rehash the table if the threshold is exceeded
			rehash();
			tab = table;
			index = (hash & 0x7FFFFFFF) % tab.length;
		}

		// Creates the new entry.
		HashtableEntry e = new HashtableEntry();
		e.hash = hash;
		e.key = key;
		e.value = value;
		e.next = tab[index];
		tab[index] = e;
		count++;
		return null;
	}

	public Object remove(Object key)
	{
		HashtableEntry tab[] = table;
		int hash = (hashCalc == null) ? key.hashCode() : hashCalc.hashCode( key );
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (HashtableEntry e = tab[index], prev = null; e != null; prev = e, e = e.next)
		{
			boolean found;
			if (hashCalc == null)
			{
				found = (e.hash == hash) && e.key.equals(key);
			}
			else
			{
				found = e.hash == hash && hashCalc.equals( e.key, key );
			}
			if (found)
			{
				// e.next is kept, so an enumeration standing on e goes on
				if (prev != null)
				{
					prev.next = e.next;
				}
				else
				{
					tab[index] = e.next;
				}
				count--;
				return e.value;
			}
		}
		return null;
	}

	public void clear()
	{
		HashtableEntry tab[] = table;
		for (int index = tab.length; --index >= 0; ) tab[index] = null;
		count = 0;
	}

	public Object clone()
	{
		try
		{
			MvxHashtable t = (MvxHashtable) super.clone();
			t.table = new HashtableEntry[table.length];
			for (int i = table.length ; i-- > 0 ; )
			{
				t.table[i] = (table[i] != null) ? (HashtableEntry) table[i].clone() : null;
			}
			return t;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	public class Enumerator implements Enumeration
	{
		boolean keys;
		int index;
		HashtableEntry table[];
		HashtableEntry entry;
		HashtableEntry prevEntry = null;

		Enumerator(HashtableEntry table[], boolean keys)
		{
			this.table = table;
			this.keys = keys;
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

		public Object getKey()
		{
			if (prevEntry != null)
			{
				return prevEntry.key;
			}
			else
			{
				throw new NoSuchElementException();
			}
		}

		public Object getValue()
		{
			if (prevEntry != null)
			{
				return prevEntry.value;
			}
			else
			{
				throw new NoSuchElementException();
			}
		}

		public Object nextElement()
		{
			if (entry == null)
			{
				while ((index-- > 0) && ((entry = table[index]) == null));
			}
			if (entry != null)
			{
				HashtableEntry e = entry;
				prevEntry = entry;
				entry = e.next;
				return keys ? e.key : e.value;
			}
			else
			{
				throw new NoSuchElementException();
			}
		}
	}
}
