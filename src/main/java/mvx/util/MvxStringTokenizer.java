package mvx.util;

/**
 * Splits a string on either a multi-character delimiter or a single char. delim is null exactly
 * when the char constructor was used, and that decides the mode in every method. Adjacent
 * delimiters yield an empty token "".
 */
public class MvxStringTokenizer
{
	
	private String str = null;
	private String delim = null;
	private char charDelim;
	private int nrTokens = 0;
	private int currentOffset = 0;
	private int strLength = 0;
	
	public MvxStringTokenizer( String str, String delim )
	{
		this.str = str;
		strLength =  str.length();
		this.delim = delim;
	}

	public MvxStringTokenizer( String str, char delim )
	{
		this.str = str;
		strLength =  str.length();
		this.charDelim = delim;
	}
	
	public int countTokens()
	{
		// The result is cached in nrTokens after the first non-zero count, so it reflects the
		// whole string, not the tokens still left.
		if( nrTokens > 0 )
			return nrTokens;
		int offset = 0;
		int lastOffset = 0;
		
		if( delim != null )
		{
			// Example: "A,B,,C" with "," finds three delimiters plus the trailing "C", giving 4. A
			// trailing delimiter adds nothing, so "A," counts 1.
			while( ( offset = str.indexOf( delim, lastOffset ) ) >= 0 )
			{
				nrTokens++;
				lastOffset = offset + delim.length();
			}	
			
			// - Check if the offset is longer then the string
			// -   that is the case then the delimiter will not in the end of the string and there are no more tokens.
			if( lastOffset < strLength )
				nrTokens++;
				
			return nrTokens;
		}		
		else
		{
			while( ( offset = str.indexOf( charDelim, lastOffset ) ) >= 0 )
			{
				nrTokens++;
				lastOffset = offset + 1;
			}
			
			// - Check if the offset is longer then the string
			// -   that is the case then the delimiter will not in the end of the string and there are no more tokens.
			if( lastOffset < strLength )
				nrTokens++;
			return nrTokens;				
		}				

	}
	
	public boolean hasMoreTokens()
	{
		int offset;
		if( delim == null )
		{
			offset = str.indexOf( charDelim, currentOffset );
			if( offset > currentOffset )
				return true;
				
			// - Check if the offset is longer then the string
			// -   that is the case then the delimiter will not in the end of the string and there are no more tokens.
			if( currentOffset < strLength )
				return true;
			else
				return false;
		}
		else
		{
			offset = str.indexOf( delim, currentOffset );
			if( offset > currentOffset )
				return true;

			// - Check if the offset is longer then the string
			// -   that is the case then the delimiter will not in the end of the string and there are no more tokens.
			if( currentOffset < strLength )
				return true;
			else
				return false;				
		}				
	}
	
	public String nextToken()
	{
		String token = null;
		int offset;
		// Once the offset reaches the end, null is returned, so a trailing delimiter never
		// produces a final empty token.
		if( currentOffset >= strLength )
		{
			return null;
		}			

		if( delim == null )
		{
			offset = str.indexOf( charDelim, currentOffset );
			if( offset == currentOffset )
			{
				token = ""; 
			}				
			else if( offset > currentOffset )
			{
				token = str.substring( currentOffset, offset );
			}
			else if( offset < strLength )
			{
				// - No delimiter left, take the rest
				token = str.substring( currentOffset );
			}					
			else				
				return null;
		}
		else
		{
			offset = str.indexOf( delim, currentOffset );
			if( offset == currentOffset )
				token = ""; 				
			else if( offset > currentOffset )
				token = str.substring( currentOffset, offset );
			else if( offset < strLength )
			{
				// - No delimiter left, take the rest
				token = str.substring( currentOffset );
			}					
			else				
				return null;
		}

		// - Move offset
		if(  token != null )
		{
			// Skip the token and the delimiter after it. Example: "AAA\tBBB" moves from 0 to 4
			// after "AAA".
			if( delim == null )
				currentOffset = currentOffset + token.length() + 1;
			else
				currentOffset = currentOffset + token.length() + delim.length();
		}
		return token;
	}
	
	public static void main( String[] argv )
	{
		
		try { System.in.read(); } catch( Throwable t ){}
		MvxStringTokenizer tok = new MvxStringTokenizer( "AAA\tBBB\t\tCCC\tDDD\tA", (char)'\t' );
		System.out.println( "Count:" + tok.countTokens() );
		while( tok.hasMoreTokens() )
		{
			System.out.println( "Tok:'" + tok.nextToken() + "'" );
		}
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
