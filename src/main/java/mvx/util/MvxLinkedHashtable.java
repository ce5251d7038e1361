/*
 * A hash table with separate chaining whose entries are also threaded on a doubly linked list,
 * with the newest entry at header and the oldest at tail. With access order on, get moves each hit
 * to header, so tail becomes the least recently used entry. An optional IHashCalculator replaces
 * the keys' hashCode and equals in every lookup, and optional callbacks fire on put and remove.
 * put grows the table past its threshold and, when a subclass's removeEldestEntry asks for it,
 * evicts the tail while keeping DBHandle values whose status is 1. The enumerators walk either
 * bucket order or list order.
 */
package mvx.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import mvx.db.dal.DBHandle;

public class MvxLinkedHashtable extends Dictionary implements Cloneable
{

	/**
	 * Receives the key and value of an entry passed through put or remove.
	 */
	static public interface IActionCallback
	{
		public void handle(Object i_key, Object i_value);
	};

	private IActionCallback i_callbackRemoved = null;
	private IActionCallback i_callbackAdded = null;

	private final boolean i_accessOrder;
	public final static float DEFAULT_LOAD_FACTOR = 0.75F;
	public final static int DEFAULT_CAPACITY = 17;

	/**
	 * One entry, linked both into its bucket chain through next and into the recency list, where
	 * before points toward header and after toward tail.
	 */
	protected class HashtableEntry
	{
		int hash;
		Object key;
		Object value;
		HashtableEntry next;
		HashtableEntry before;
		HashtableEntry after;

		/**
		 * Recursively copies the bucket chain behind this entry but shares before and after with
		 * the source; the table's own clone builds fresh entries instead.
		 */
		protected Object clone()
		{
			HashtableEntry entry = new HashtableEntry();
			entry.hash = hash;
			entry.key = key;
			entry.value = value;
			entry.next = (next != null) ? (HashtableEntry)next.clone() : null;
			entry.before = before;
			entry.after = after;

			return entry;
		}
	}

	/**
	 * When set, supplies hash codes and key equality in place of the keys' own methods. Stored
	 * entries keep the hash computed when they were put, so swapping the calculator while entries
	 * exist makes later lookups hash differently.
	 */
	private MvxHashtable.IHashCalculator hashCalc = null;
	/**
	 * header is the newest entry (or, in access order, the most recently read one) and tail the
	 * oldest; both are null when the table is empty.
	 */
	HashtableEntry header, tail;

	private HashtableEntry table[];
	private int count;
	private int threshold;
	private float loadFactor;

	public MvxLinkedHashtable(int initialCapacity, float loadFactor,
							  boolean accessOrder)
	{
		if (initialCapacity <= 0 || loadFactor <= 0.0)
			throw new IllegalArgumentException();

		this.loadFactor = loadFactor;
		table = new HashtableEntry[initialCapacity];
		// e.g. capacity 17 with load factor 0.75 gives a threshold of 12, so putting a 13th new
		// key triggers a rehash before that key is stored.
		threshold = (int)(initialCapacity * loadFactor);
		i_accessOrder = accessOrder;
	}

	public MvxLinkedHashtable(int initialCapacity)
	{
		this(initialCapacity, DEFAULT_LOAD_FACTOR, false);
	}

	public MvxLinkedHashtable()
	{
		this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR, false);
	}

	public MvxLinkedHashtable(MvxHashtable.IHashCalculator hashCalc)
	{
		this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR, false);
		this.hashCalc = hashCalc;
	}

	public void setHashCalculator(MvxHashtable.IHashCalculator hashCalc )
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

	/**
	 * Reverse order starts at tail and yields the oldest first; forward order starts at header and
	 * yields the newest first.
	 */
	public Enumeration keysOrdered(boolean doReverse)
	{
    if (doReverse)
    {
      return (Enumeration)new OrderedEnumerator(tail, true, doReverse);
    }
    else
    {
      return (Enumeration)new OrderedEnumerator(header, true, doReverse);
    }
	}

	/**
	 * Bucket order, from the last table slot down; it has no relation to insertion order.
	 */
	public Enumeration keys()
	{
		return (Enumeration)new Enumerator(table, true);
	}

	public Enumeration elements() {
		return (Enumeration)new Enumerator(table, false);
	}

  public Enumeration elementsOrdered(boolean doReverse)
	{
    if (doReverse)
    {
      return (Enumeration)new OrderedEnumerator(tail, false, doReverse);
    }
    else
    {
      return (Enumeration)new OrderedEnumerator(header, false, doReverse);
    }
	}

	/**
	 * Scans the linked list, so the cost is linear in size. A null is rejected because put never
	 * stores one.
	 */
	public boolean contains(Object value)
	{
		if (value == null)
		{
			throw new NullPointerException();
		}

		for(HashtableEntry e=header;e!=null;e=e.after)
		{
			if (e.value.equals(value))
			{
				return true;
			}
		}
		return false;
	}

	public boolean containsKey(Object key)
	{
		HashtableEntry tab[] = table;
		int hash = (hashCalc == null) ? key.hashCode() : hashCalc.hashCode(key);
		// Masking the sign bit keeps the index non-negative; e.g. a hash of -5 becomes 2147483643,
		// and 2147483643 % 17 is 4. Without a hash calculator, a null key fails on hashCode.
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (HashtableEntry e = tab[index]; e != null; e = e.next)
		{
                   if (hashCalc == null) 
                   {
                      if ((e.hash == hash) && e.key.equals(key)) return true;
                   }
                   else 
                   {
                      if (e.hash == hash && hashCalc.equals( e.key, key )) return true;
                   }
		}
		return false;
	}

	public Object get(Object key)
	{
		HashtableEntry tab[] = table;
		int hash = (hashCalc == null) ? key.hashCode() : hashCalc.hashCode(key);
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (HashtableEntry e = tab[index]; e != null; e = e.next)
		{
                  if (hashCalc == null) 
                  {
                     if ((e.hash == hash) && e.key.equals(key)) 
                     {
   		            // In access order a hit is unlinked and relinked at header, which keeps the
   		            // least recently read entry at tail where eviction looks.
   		            if (i_accessOrder)
                        {
                           removeFromDList(e);
                           addToDList(e);
                        }
			return e.value;
                     }
                  }
                  else 
                  {
                     if (e.hash == hash && hashCalc.equals( e.key, key )) 
                     {
   		            if (i_accessOrder)
      		         {
         		         removeFromDList(e);
            	   	   addToDList(e);
      	   	      }
                        return e.value;
                     }
                  }
		}
		return null;
	}

	protected void rehash()
	{
		int oldCapacity = table.length;
		HashtableEntry oldTable[] = table;

		// The new capacity is PrimeFinder.getPrime of twice the old size. Each entry keeps its
		// stored hash and is pushed onto the front of its new bucket, so entries that share a
		// chain can come out in reverse order. The recency list is not touched.
		int newCapacity = PrimeFinder.getPrime( oldCapacity * 2 );
		HashtableEntry newTable[] = new HashtableEntry[newCapacity];

		threshold = (int)(newCapacity * loadFactor);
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
		// Refusing null values lets get and remove use null to mean the key is absent.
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
         // For an existing key only the value is replaced; the entry keeps its list position even
         // in access order, and the added callback still fires with the new value.
         if (hashCalc == null) 
         {
            if ((e.hash == hash) && e.key.equals(key)) 
            {
               Object old = e.value;
               e.value = value;
               if (i_callbackAdded != null)
               {
                  i_callbackAdded.handle(key, value);
               }
               return old;
            }
         }
         else 
         {
            if (e.hash == hash && hashCalc.equals( e.key, key )) 
            {
               Object old = e.value;
               e.value = value;
               if (i_callbackAdded != null)
               {
                  i_callbackAdded.handle(key, value);
               }
               return old;
            }
         }
      }

		// The size check runs before the new entry is counted. After a rehash the call restarts,
		// because tab and index still refer to the old table.
		if (count >= threshold)
		{
			// Rehash the table if the threshold is exceeded
			rehash();

			return put(key, value);
		}

    // Creates the new entry.
    if (i_callbackAdded != null)
    {
       // The added callback fires before the entry is linked, so a callback that queries the table
       // does not yet find this key.
       i_callbackAdded.handle(key, value);
    }
      HashtableEntry e = new HashtableEntry();
      // A new entry always becomes header, the newest end of the list.
      addToDList(e);

      e.hash = hash;
      e.key = key;
      e.value = value;
      e.next = tab[index];
      tab[index] = e;
		count++;

        // removeEldestEntry is asked about tail after every new insertion. This class always
        // answers false, so eviction happens only in subclasses that override it.
        if (removeEldestEntry(tail))
        {
            // The oldest entry (tail) is (at least) 1 entry too many: We are too big.
            boolean tailInUse = false;
            // A DBHandle with status 1 counts as in use; values of any other type never count as
            // in use.
            if (tail.value instanceof DBHandle)
            {
                // Status 1 marks a handle that is in use
                tailInUse = ((DBHandle)tail.value).getStatus() == 1;
            }
            // allInUse begins with the tail's state and stays true only while every DBHandle on
            // the list, walked from header, has status 1. Entries that are not DBHandles leave it
            // unchanged.
            boolean allInUse = tailInUse;
            HashtableEntry entry = header;
            while (allInUse && entry != null)
            {
                if (entry.value instanceof DBHandle)
                    allInUse = ((DBHandle)entry.value).getStatus() == 1;
                entry = entry.after;
            }
            // Eviction goes through remove, so the removed callback fires. An in-use tail is then
            // put back, which relinks it at header and fires the added callback; that nested put
            // may consult removeEldestEntry again and evict the next tail. When everything is in
            // use nothing is removed, the table stays over its limit and a warning with the
            // current size is logged.
            if (!allInUse)
            {
                // Remove eldest entry - the one least recently accessed (but don't store a recently accessed entry)
                Object theKey = tail.key;
                Object value2 = remove(theKey);
                if (tailInUse)
                {
                    // Reinsert the value - we still need it
                    put(theKey, value2);
                    if (KQLOG.debF) KQLOG.D("Unremoving a prepared statement in-use");
                }
            }
            else
            {
                // All entries (including the one just put()) are in use. Increase the number of
                // entries per database connection.
                KQLOG.W("Out of prepared statement pool storage. Please increase the db.con.pspercon property in MOVEX.properties (using " + size() + " now)");
            }
        }
		// A new key always returns null, even when an eviction or reinsertion happened during the
		// call.
		return null;
	}

	public Object remove(Object key)
	{
		HashtableEntry tab[] = table;
		int hash = (hashCalc == null) ? key.hashCode() : hashCalc.hashCode( key );
		int index = (hash & 0x7FFFFFFF) % tab.length;
		{
			// prev is tracked so the match can be unlinked from its bucket. The entry also leaves
			// the recency list before the removed callback sees its value.
			for (HashtableEntry e = tab[index], prev = null; e != null; prev = e, e = e.next)
         {
            if (hashCalc == null) 
            {
               if ((e.hash == hash) && e.key.equals(key))
               {
                  if (prev != null)
                  {
                     prev.next = e.next;
                  }
                  else
                  {
                     tab[index] = e.next;
                  }

                  count--;
                  removeFromDList(e);
                  if (i_callbackRemoved != null)
                  {
                     i_callbackRemoved.handle(key, e.value);
                  }
                  return e.value;
            	}
            }
            else 
            {
               if (e.hash == hash && hashCalc.equals( e.key, key )) 
               {
                  if (prev != null)
                  {
                     prev.next = e.next;
                  }
                  else
                  {
                     tab[index] = e.next;
                  }

                  count--;
                  removeFromDList(e);
                  if (i_callbackRemoved != null)
                  {
                     i_callbackRemoved.handle(key, e.value);
                  }
                  return e.value;
            	}
            }
         }
		}
		return null;
	}

	/**
	 * Moves header or tail when e sits at either end, then clears e's links so addToDList can
	 * relink it at the front.
	 */
	private void removeFromDList(HashtableEntry e)
	{
		if (e.before != null)
		{
			e.before.after = e.after;
		}
		else
		{
			header = e.after;
		}
		if (e.after != null)
		{
			e.after.before = e.before;
		}
		else
		{
			tail = e.before;
		}
		e.after = null;
		e.before = null;
	}

	/**
	 * Relies on e.before and e.after already being null, which holds for fresh entries and after
	 * removeFromDList.
	 */
	private void addToDList(HashtableEntry e)
	{
		if (header == null)
		{
			header = e;
			tail = e;
		}
		else
		{
			header.before = e;
			e.before = null;
			e.after = header;
			header = e;
		}
	}

	/**
	 * Empties buckets and list without firing the removed callback; capacity and threshold keep
	 * their current values.
	 */
	public void clear()
	{
		HashtableEntry tab[] = table;
		for (int index = tab.length; --index >= 0; ) tab[index] = null;
		count = 0;
		header = null;
		tail = null;
	}

	/**
	 * super.clone copies the fields shallowly, including callbacks, hash calculator and threshold,
	 * and then the table and entries are rebuilt. Walking from tail to header and pushing each
	 * entry at the clone's header reproduces the same order; keys and values are shared, not
	 * copied.
	 */
	public Object clone()
	{
		try
		{
			MvxLinkedHashtable t = (MvxLinkedHashtable) super.clone();
			t.table = new HashtableEntry[table.length];
			t.header = null;
			t.tail = null;
			for (HashtableEntry o = tail ; o != null ; o = o.before) 
			{
				HashtableEntry e = t.new HashtableEntry();
				e.hash = o.hash;
				e.key = o.key;
				e.value = o.value;
				int index = (e.hash & 0x7FFFFFFF) % t.table.length;
				e.next = t.table[index];
				t.table[index] = e;
				t.addToDList(e);
			}
			return t;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	/**
	 * Keys and elements are paired step by step because both enumerations walk the buckets in the
	 * same order, and size bounds the loop.
	 */
	public String toString()
	{
		int max = size() - 1;
		StringBuffer buf = new StringBuffer();
		Enumeration k = keys();
		Enumeration e = elements();
		buf.append("{");

		for (int i = 0; i <= max; i++)
		{
			String s1 = k.nextElement().toString();
			String s2 = e.nextElement().toString();
			buf.append(s1 + "=" + s2);
			if (i < max)
      {
				buf.append(", ");
      }
		}
		buf.append("}");
		return buf.toString();
	}

  /**
   * Returns <code>true</code> if this Map should remove
   * its oldest entry.  The <code>MvxLinkedHashtable</code>
   * implementation simply returns <code>false</code>
   * (i.e. the MvxLinkedHashtable behaves like the HashTable).
   * This enables the subclasses of this class to optionally
   * remove an old entry to avoid unlimited growth of the map.
   */
  protected boolean removeEldestEntry(HashtableEntry eldest)
  {
    // put calls this with the current tail after each insertion; returning true starts the
    // in-use-aware eviction there.
    return false;
  }

  /**
   * If the callback is not null, it will be executed for objects that are removed by the
   * hashtable.
   */
  public final void setRemovedCallback( IActionCallback cbRemoved )
  {
     i_callbackRemoved = cbRemoved;
  }

  public final void setAddedCallback( IActionCallback cbAdded )
  {
     i_callbackAdded = cbAdded;
  }

  /**
   * Walks the table bucket by bucket from the last slot down, using the array it was given, so a
   * later rehash is not seen. getKey and getValue report the entry most recently returned by
   * nextElement and throw until one has been returned.
   */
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

    /**
     * Finds the next non-empty bucket ahead of time and keeps its first entry in entry, so
     * nextElement can return it without scanning.
     */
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

    /**
     * Scans for a bucket itself when hasMoreElements was not called first. After returning an
     * entry it steps along the chain and leaves the bucket scan to the next call.
     */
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

  /**
   * Follows the live recency links from the given start, through after toward tail or through
   * before toward header when reversed. getKey and getValue report the entry last returned.
   */
  public class OrderedEnumerator implements Enumeration
  {
    boolean i_keys;
    boolean i_isReversed;
    HashtableEntry i_currentEntry;
    HashtableEntry i_prevEntry = null;

    OrderedEnumerator(HashtableEntry theStart, boolean keys, boolean isReversed)
    {
      i_currentEntry = theStart;
      i_keys = keys;
      i_isReversed = isReversed;
    }

    public boolean hasMoreElements()
    {
      return (i_currentEntry != null);
    }

    public Object getKey()
    {
      if (i_prevEntry != null)
      {
        return i_prevEntry.key;
      }
      else
      {
        throw new NoSuchElementException();
      }
    }

    public Object getValue()
    {
      if (i_prevEntry != null)
      {
        return i_prevEntry.value;
      }
      else
      {
        throw new NoSuchElementException();
      }
    }

    public Object nextElement()
    {
      if (i_currentEntry != null)
      {
        i_prevEntry = i_currentEntry;
        if (i_isReversed)
        {
          i_currentEntry = i_currentEntry.before;
        }
        else
        {
          i_currentEntry = i_currentEntry.after;
        }
        return i_keys ? i_prevEntry.key : i_prevEntry.value;
      }
      else
      {
        throw new NoSuchElementException();
      }
    }
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
}
