package mvx.util;

import java.util.List;
import java.util.StringTokenizer;

public class MvxUtil
{
	/**
	 * Elements passed to sort must implement this. The int[] from sort is handed to compare
	 * unchanged.
	 */
	public interface ICompare
	{
		public int compare( final Object b );
		public int compare( final Object b, final int[] notupper );
	}

	/**
	 * Local version of string.compareTo
	 *
	 */
	public static int stringCompare( String s1, String s2 )
	{
		// Compares UTF-16 chars and returns only -1, 0 or 1. A proper prefix sorts first, so "ab"
		// < "abc".
		int len1 = s1.length();
		int len2 = s2.length();
		int len = len1 < len2 ? len1 : len2;
	
		for( int i = 0; i < len; i++ )
		{
			char c1 = s1.charAt( i );
			char c2 = s2.charAt( i );
		
			if( c1 < c2 )
				return -1;
			else if( c1 > c2 )
				return 1;
		}
	
		if( len1 == len2 )
			return 0;
		return ( len1 > len2 ? 1 : -1 );
	}

	/**
	 * Sorts a <code>List</code> of objects using the quicksort algorithm
	 * @see java.util.List
	 *
	 */
	public static void sort( final List l, final int length )
	{
		// Only the first length elements are sorted. A length of 0 or 1 does nothing.
		QuickSort(l, 0, length - 1, null );
	}

	public static void sort( final List l, final int length, final int[] comp )
	{
		QuickSort(l, 0, length - 1, comp );
	}

	// quicksort l[lo0] to l[hi0]
	static void QuickSort(final List l, final int lo0, final int hi0, final int[] comp )
	{
		int lo = lo0;
		int hi = hi0;
		if (hi0 > lo0)
		{
			// The pivot is held as an object, not an index, so swaps do not change what is
			// compared against.
			final ICompare mid = (ICompare)l.get((lo0 + hi0) / 2);
			while (lo <= hi)
			{
				while( lo < hi0 && ((ICompare)l.get(lo)).compare(mid, comp) < 0) lo++;
				while( hi > lo0 && ((ICompare)l.get(hi)).compare(mid, comp) > 0) hi--;
				if (lo <= hi) { swap(l, lo, hi); lo++; hi--; }
			}
			if (lo0 < hi) QuickSort(l, lo0, hi, comp);
			if (lo < hi0) QuickSort(l, lo, hi0, comp);
		}
	}

	private final static void swap(final List l, final int i, final int j)
	{
		final Object T = l.get(i);
		l.set(i, l.get(j));
		l.set(j, T);
	}

	private static boolean patternMatch( final String pattern, final String string)
	{
		final StringTokenizer st = new StringTokenizer(pattern,"*?",true);
		boolean wild = false;
		int s = 0;
	
		for(int i = st.countTokens(); i> 0; i--)
		{
			final String token = st.nextToken();
		
			if(token.equals("*"))
			{
				wild = true;
			}
			else
			{
				int ix;
				if (token.equals("?"))
				{
					s++;
				}
				else
				{
					// After '*', the last token is searched from the end so it matches a suffix.
					// Other tokens take the first hit at or after s. Without '*', the token must
					// start exactly at s.
					ix = wild ? ((i == 1) ? string.lastIndexOf(token, string.length()) : string.indexOf(token, s)) : s;
					// if index is too small, it has been found earlier, so the pattern does not match
					if (ix <s) ix = -1;
				
					s = ix + token.length();
					if (ix == -1 || s > string.length() || !token.equals(string.substring(ix,s)))
					{
						break;
					} else
					{
						wild = false;
					}
				}
			}
		
			if (s > string.length()) break;
		
			// Example: "a*c" against "abc". "a" matches at 0, then "c" is found at 2, so s becomes
			// 3, which is the length, and the result is true.
			if ((i == 1) && (wild || s == string.length()))
				return true;
		}
		// Reached only when no token completed a match. Here just an empty pattern against an
		// empty string succeeds.
		return pattern.length() == 0 && string.length() == 0;
	}
	
	public static boolean match( final String pattern, final String string )
	{
		return match( pattern, string, true );
	}

	/**
	 * Compare pattern with string with wildcard <code>"*"</code> or <code>"?"</code>.
	 * <code>"?"</code> means exactly one char. <code>"*"</code> means any number of chars.
	 * Pattern can consist of multiple substrings seperated by <code>"|"</code>
	 * @param pattern		The pattern where wildcards may be used.
	 * @param string		The string to compare with the pattern.
	 * @param multi		Tells if pattern can consist of multiple substrings.
	 * @return true			If something in pattern matches with string, otherwise false.
	 */
	public static boolean match( final String pattern, final String string, final boolean multi )
	{
		if (!multi) return patternMatch (pattern, string);
		
		// StringTokenizer skips empty alternatives, so an empty pattern in multi mode never
		// matches.
		final StringTokenizer tok = new StringTokenizer( pattern, "|" );
		for( int i = tok.countTokens(); i > 0; i-- )
			if( patternMatch( tok.nextToken(), string ) )
				return true;
	
		return false;
	}

	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

}
