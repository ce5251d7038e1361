/*
 * A growable int array plus a separate count of valid elements. add writes at the count and
 * advances it, while the other counter methods set or adjust the count directly. The array length
 * and the count are independent, and get reads any array slot whatever the count says.
 */
package mvx.util;

import java.io.Serializable;

public class MvxIntVector implements Serializable
{
	private int[] intArray = null;
	private int increment, nrOfObjects = 0;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	public MvxIntVector(int size, int increment)
	{
		intArray = new int[size];
		this.increment = increment;
	}

	public MvxIntVector(int size, int increment, int init)
	{
		intArray = new int[size];
		this.increment = increment;
		for(int i = 0;i < size;++i)
			intArray[i] = init;
	}

	public int get(int pos)
	{
		return intArray[pos];
	}

	/**
	 * Grows by a single increment only, so pos must stay below the old length plus increment; e.g.
	 * length 10 with increment 5 accepts pos 14 but throws for pos 15.
	 */
	public void set(int pos, int value)
	{
		if (pos >= intArray.length)
		{
			int[] temp = new int[intArray.length + increment];
			System.arraycopy(intArray, 0, temp, 0, intArray.length);
			intArray = temp;
		}
		intArray[pos] = value;
	}

	public void setNrOfValidElements(int nr)
	{
		nrOfObjects = nr;
	}

	public int getNrOfValidElements()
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

	public void add(int value)
	{
		set(nrOfObjects, value);
		nrOfObjects++;
	}
}
