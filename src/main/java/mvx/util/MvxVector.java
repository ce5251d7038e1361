/*
 * Keeps objects in a growable array with a separate count of stored elements, and serves as its
 * own Enumeration over them.
 */
package mvx.util;

import java.io.Serializable;
import java.util.Enumeration;

public class MvxVector implements Serializable, Enumeration
{
	private int expansion;
	protected Object objects[];
	protected int nrOfObjects = 0;

	public MvxVector( int size, int expansion )
	{
		objects = new Object[size];
		this.expansion = expansion;
	}

	/**
	 * An index below the count overwrites that slot; any other index goes through insert, which
	 * adds one to the count.
	 */
	public void set( int index, Object o )
	{
		if( index < nrOfObjects )
			objects[index] = o;
		else
			insert( index, o );
	}

	public Object get( int index )
	{
		return objects[index];
	}

	// Slow... big use of arraycopy
	public Object firstElement()
	{
		Object temp = objects[0];
		removeElementAt( 0 );
		return temp;
	}

	public Object elementAt( int index )
	{
		return objects[index];
	}

	public void addElement( Object o )
	{
		insert( nrOfObjects, o );
	}

	public void add( Object o )
	{
		insert( nrOfObjects, o );
	}

	private void insert( int index, Object o )
	{
		// Grows to index plus expansion: capacity 10, expansion 5 and index 10 give 15 slots.
		if( index >= objects.length )
		{
			Object obj[] = new Object[index + expansion];
			System.arraycopy( objects, 0, obj, 0, objects.length );
			objects = obj;
		}
		objects[index] = o;
		nrOfObjects++;
	}

	public int getVectorSize()
	{
		return size();
	}

	public int size()
	{
		// Capacity of the array, not the element count; getNrOfObjects gives the count.
		return objects.length;
	}

	public boolean isEmpty()
	{
		if( nrOfObjects == 0 )
			return true;
		return false;
	}

	public int getNrOfObjects()
	{
		return nrOfObjects;
	}

	public void removeElementAt( int index )
	{
		if( index < objects.length )
		{
			// Shifts every later slot down one and nulls the last slot.
			System.arraycopy( objects, index + 1, objects, index, objects.length - index - 1 );
			objects[objects.length - 1] = null;
			nrOfObjects--;
		}
	}

	public boolean contains( Object obj )
	{
		for( int i = 0; i < nrOfObjects; i++ )
			if( obj.equals( objects[i] ) )
				return true;

		return false;
	}

	public void removeAllElements()
	{
		// Only the count is reset; references stay in the array.
		nrOfObjects = 0;
	}

	public void clear()
	{
		nrOfObjects = 0;
	}

	public Object clone()
	{
		MvxVector vec = new MvxVector( objects.length, expansion );
		vec.nrOfObjects = nrOfObjects;
		// The copy shares the element objects and has the same capacity.
		System.arraycopy( objects, 0, vec.objects, 0, nrOfObjects );
		return vec;
	}

	private int enumCount = 0;

	public Enumeration elements()
	{
		// Returns this vector itself, so starting a new enumeration restarts any other in
		// progress.
		enumCount = 0;
		return this;
	}

	public Object nextElement()
	{
		return objects[enumCount++];
	}

	public boolean hasMoreElements()
	{
		return enumCount < nrOfObjects;
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
