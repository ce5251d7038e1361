/*
 * A growable long array plus an independent element count. add writes at the count and advances
 * it, while the other counter methods set or adjust the count directly.
 */
package mvx.util;

import java.io.Serializable;

public class MvxLongVector implements Serializable
{
	private long[] longArray = null;
	private int increment, nrOfObjects = 0;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	public MvxLongVector(int size, int increment)
	{
		longArray = new long[size];
		this.increment = increment;
	}

	/**
	 * init is an int and is widened to long for every slot of the initial array.
	 */
	public MvxLongVector(int size, int increment, int init)
	{
		longArray = new long[size];
		this.increment = increment;
		for(int i = 0;i < size;++i)
			longArray[i] = init;
	}

	public long get(int pos)
	{
		return longArray[pos];
	}

	/**
	 * Grows by a single increment, so a pos at or beyond the old length plus increment still
	 * throws an array index exception.
	 */
	public void set(int pos, long value)
	{
		if (pos >= longArray.length)
		{
			long[] temp = new long[longArray.length + increment];
			System.arraycopy(longArray, 0, temp, 0, longArray.length);
			longArray = temp;
		}
		longArray[pos] = value;
	}

	public void setNrOfValidElements(int nr)
	{
		nrOfObjects = nr;
	}

	public long getNrOfValidElements()
	{
		return nrOfObjects;
	}

	public void incValidElements()
	{
		++nrOfObjects;
	}

	public void decValidElemnts()
	{
		--nrOfObjects;
	}

	public void reset()
	{
		nrOfObjects = 0;
	}

	public void add(long value)
	{
		set(nrOfObjects, value);
		nrOfObjects++;
	}
}
