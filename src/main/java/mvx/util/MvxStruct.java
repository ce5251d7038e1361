/*
 * Lays out a fixed-width record as character rows, one per occurrence, and reads and writes text,
 * int, long, double and char values at offsets within the row chosen by the cursor. Each get and
 * set adds internalOffset to the caller's offset and hands the conversion to static MvxString
 * helpers. The new* methods return MvxString fields bound to a row's array and enroll them, so
 * setCursor can rebind them all to another occurrence and clear can reset them after blanking
 * every row to spaces.
 */
package mvx.util;

import java.io.Serializable;

import mvx.runtime.IClearable;

public final class MvxStruct implements IClearable, Serializable
{
	/**
	 * One char row per occurrence; currentCursor selects the row every get and set works on.
	 */
	private char[][] value;
	private int currentCursor = 0;
	/**
	 * Fields returned by the new* methods; only the first fieldIndex slots are in use.
	 */
	private MvxString[] fields = new MvxString[16];
	private int fieldIndex = 0;
	/**
	 * Start of this structure inside its row when it views part of a larger array; 0 when the
	 * structure allocates its own rows.
	 */
	private int internalOffset = 0;
	private int internalLength;
	/**
	 * Count of leading slots in fields that hold fields spanning the whole structure.
	 */
	private int wholeIndex = 0;

	public MvxStruct( int size )
	{
		this( size, 1 );
	}
	
	public MvxStruct( int size, int occur )
	{
		// MvxStruct(10, 3) gives three rows of ten chars, all filled with spaces.
		value = new char[occur][size];
		internalLength = size;
		blankStruct();
	}

	/**
	 * The caller's array becomes the only occurrence as it is, without blanking, so writes go
	 * straight into it.
	 */
	public MvxStruct( char[] c )
	{
		value = new char[1][];
		value[0] = c;
		internalLength = c.length;
	}

	/**
	 * Views length chars of c starting at offset; blanking is skipped so the shared array keeps
	 * its data.
	 */
	MvxStruct( char[] c, int offset, int length )
	{
		value = new char[1][];
		value[0] = c;
		internalOffset = offset;
		internalLength = length;
	}

	public void setContents( char[] contents )
	{
		// Copies all of contents into the current row from internalOffset; an array longer than
		// the room left in the row throws.
		System.arraycopy( contents, 0, value[currentCursor], internalOffset, contents.length );
	}

	public char[] getContents()
	{
		// Returns a new copy of the structure's internalLength chars from the current row.
		char[] val = new char[internalLength];
		System.arraycopy( value[currentCursor], internalOffset, val, 0, internalLength );
		return val;
	}

	private void ensureFields( int newSize )
	{
		int oldLen = fields.length;
		// Grows by half once newSize reaches the length: 16 slots become 24 when fieldIndex is 16.
		if( newSize + 1 > oldLen )
		{
			MvxString newFields[] = new MvxString[oldLen + oldLen / 2];
			System.arraycopy( fields, 0, newFields, 0, oldLen );
			fields = newFields;
		}
	}

	private MvxString enrollField( MvxString rs, int offset, int length )
	{
		// - Fields spanning the whole structure are kept at the front.
		ensureFields( fieldIndex );
		// A field at offset 0 with the full length is moved to the front: with fields A and B and
		// wholeIndex 0, a whole field W leaves W, B, A and wholeIndex 1. When every enrolled field
		// is already a whole one, W is just appended.
		if( offset == 0 && length == internalLength && wholeIndex < fieldIndex )
		{
			fields[fieldIndex++] = fields[wholeIndex];
			fields[wholeIndex++] = rs;
		}
		else
			fields[fieldIndex++] = rs;
			
		return rs;
	}

	public void set( int offset, String src, int length )
	{
		MvxString.set( src, length, value[currentCursor], offset + internalOffset );
	}

	public void set( int offset, MvxString src )
	{
		MvxString.set( src, src.length(), value[currentCursor], offset + internalOffset );
	}

	/**
	 * Element i goes to offset plus i times its own length, so elements of one shared length lie
	 * back to back.
	 */
	public void set( int offset, MvxString[] src )
	{
		for( int i = 0; i < src.length; i++ )
		{
			set( offset + i * src[i].length(), src[i] );
		}
	}

	public void set( int offset, int[] src, int length )
	{
		// With offset 4 and length 3 the values land at 4, 7, 10 and so on.
		for( int i = 0; i < src.length; i++ )
		{
			set( offset + i * length, src[i], length );
		}
	}

	public void set( int offset, final long[] src, int length )
	{
		for( int i = 0; i < src.length; i++ )
		{
			set( offset + i * length, src[i], length );
		}
	}

	public void set( int offset, double[] src, int length, int nrOfDecimals )
	{
		for( int i = 0; i < src.length; i++ )
		{
			set( offset + i * length, src[i], length, nrOfDecimals );
		}
	}

	public void set( int offset, int val, int length )
	{
		MvxString.set( val, length, value[currentCursor], offset + internalOffset );
	}

	public void set( int offset, long val, int length )
	{
		MvxString.set( val, length, value[currentCursor], offset + internalOffset );
	}

	public void set( int offset, double val, int length, int nrOfDecimals )
	{
		MvxString.set( val, length, nrOfDecimals, value[currentCursor], offset + internalOffset );
	}

	public void set( int offset, char c )
	{
		value[currentCursor][offset + internalOffset] = c;
	}

	public String getString( int offset, int length )
	{
		return new String( value[currentCursor], internalOffset + offset, length );
	}

	public void getString( int offset, MvxString dest )
	{
		System.arraycopy( value[currentCursor], internalOffset + offset, dest.value(), dest.offset, dest.length() );
	}

	public void getStringArray( int offset, MvxString[] dest )
	{
		for( int i = 0; i < dest.length; i++ )
		{
			getString( offset + i * dest[i].length(), dest[i] );
		}
	}

	public void getIntArray( int offset, int[] dest, int length )
	{
		for( int i = 0; i < dest.length; i++ )
		{
			dest[i] = getInt( offset + i * length, length );
		}
	}

	public void getLongArray( int offset, long[] dest, int length )
	{
		for( int i = 0; i < dest.length; i++ )
		{
			dest[i] = getLong( offset + i * length, length );
		}
	}

	public void getDoubleArray( int offset, double[] dest, int length, int nrOfDecimals )
	{
		for( int i = 0; i < dest.length; i++ )
		{
			dest[i] = getDouble( offset + i * length, length, nrOfDecimals );
		}
	}

	public int getInt( int offset, int length )
	{
		return MvxString.getInt( length, value[currentCursor], internalOffset + offset );
	}

	public long getLong( int offset, int length )
	{
		return MvxString.getLong( length, value[currentCursor], internalOffset + offset );
	}

	public double getDouble( int offset, int length, int nrOfDecimals )
	{
		return MvxString.getDouble( length, nrOfDecimals, value[currentCursor], internalOffset + offset, 3 );
	}

	public char getChar( int offset )
	{
		return value[currentCursor][offset + internalOffset];
	}

	/**
	 * Fills internalLength chars from internalOffset with spaces in every occurrence, not only the
	 * current one.
	 */
	private void blankStruct()
	{
		for( int j = 0; j < value.length; j++ )
		{ 
			for( int i = 0; i < internalLength; i++ )
			{
				value[j][i + internalOffset] = ' ';
			}
		}
	}

	public void clear()
	{
		blankStruct();
		// After all rows are blank, fields whose type is non-zero are cleared as well.
		for( int i = 0; i < fieldIndex; i++ )
		{
			if( fields[i].type != 0 )
				fields[i].clear();
		}
	}

	public void setCursor( int c )
	{
		// An index outside 0 to occurrences minus one is ignored; otherwise every enrolled field
		// is rebound to the new row so it reads and writes that occurrence.
		if( c < value.length && c >= 0 )
		{
			currentCursor = c;
			for( int i = 0; i < fieldIndex; i++ )
				fields[i].setValueArray( value[c] );
		}
	}


	public int getNumberOfOccurances()
	{
		return value.length;
	}

	public int getCursor()
	{
		return currentCursor;
	}

	public MvxString newString( int offset, int length )
	{
		try
		{
			// Binds to the current row at offset plus internalOffset; any exception is logged with
			// the internal offset and null is returned instead of a field.
			return  enrollField( new MvxString( value[currentCursor], offset + internalOffset, length, 0, 0, this ), offset, length );
		}
		catch( Exception e )
		{
			KQLOG.D( "intOff: " + internalOffset );
			return null;
		}
		

	}

	public MvxString newInt( int offset, int length )
	{
		// Binds to row 0 and uses offset as given, without internalOffset; the array form adds
		// internalOffset before calling here.
		return enrollField( new MvxString( value[0], offset, length, 0, 1, this ), offset, length );
	}

	public MvxString newLong( int offset, int length )
	{
		return enrollField( new MvxString( value[0], offset, length, 0, 2, this ), offset, length );
	}

	public MvxString newDouble( int offset, int length, int nrOfDecimals )
	{
		return enrollField( new MvxString( value[0], offset, length, nrOfDecimals, 3, this ), offset, length );
	}

	public MvxString newChar( int offset )
	{
		return enrollField( new MvxString( value[0], offset, 1, 0, 0, this ), offset, 1 );
	}

	public MvxString[] newStringArray( int offset, int lengthPerElement, int nrOfElements )
	{
		MvxString[] ret = new MvxString[nrOfElements];
		for( int i = 0; i < nrOfElements; i++ )
			ret[i] = newString( offset + i * lengthPerElement, lengthPerElement );
		return ret;
	}

	public MvxString[] newIntArray( int offset, int lengthPerElement, int nrOfElements )
	{
		MvxString[] ret = new MvxString[nrOfElements];
		for( int i = 0; i < nrOfElements; i++ )
			ret[i] = newInt( internalOffset + offset + i * lengthPerElement, lengthPerElement );
		return ret;
	}

	public MvxString[] newLongArray( int offset, int lengthPerElement, int nrOfElements )
	{
		MvxString[] ret = new MvxString[nrOfElements];
		for( int i = 0; i < nrOfElements; i++ )
			ret[i] = newLong( internalOffset + offset + i * lengthPerElement, lengthPerElement );
		return ret;
	}

	public MvxString[] newCharArray( int offset, int nrOfElements )
	{
		MvxString[] ret = new MvxString[nrOfElements];
		for( int i = 0; i < nrOfElements; i++ )
			ret[i] = newChar( internalOffset + offset + i );
		return ret;
	}

	public MvxString[] newDoubleArray( int offset, int lengthPerElement, int nrOfDecimals, int nrOfElements )
	{
		MvxString[] ret = new MvxString[nrOfElements];
		for( int i = 0; i < nrOfElements; i++ )
			ret[i] = newDouble( internalOffset + offset + i * lengthPerElement, lengthPerElement, nrOfDecimals );
		return ret;
	}

	/**
	 * Moves the base that later get, set and new* calls add to caller offsets.
	 */
	void setInternalOffset( int offset )
	{
		internalOffset = offset;
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
}
