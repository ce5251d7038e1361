/*
 * Reads or writes one text file named by a directory and a file name, with a chosen character set
 * and line ending, and copies, moves or deletes it. setFile must come first; openWrite or openRead
 * then closes any open stream and opens a new one only when the directory exists and a name is
 * set. I/O failures are reported by returning false or null.
 */
package mvx.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import mvx.runtime.IClearable;

public class MvxTextFile implements IClearable
{
	//Extremely simple file access
	public static final int CRLF = 0;
	public static final int SYSTEM = 1;

	public MvxTextFile()
	{
		this( SYSTEM );
	}

	public MvxTextFile( int eol )
	{
		this.eol = getEndOfLine( eol );
	}

	public void setFile( String directory )
	{
		// No file name is set, so opening fails until a name is given.
		setFile( directory, null );
	}

	public void setFile( MvxString directory )
	{
		setFile( directory.toStringRTrim(), null );
	}

	public void setFile( String directory, String fileName )
	{
		this.directory = new File( directory );
		this.fileName = fileName;
	}

	public void setFile( MvxString directory, MvxString fileName )
	{
		setFile( directory.toStringRTrim(), fileName.toStringRTrim() );
	}

	public void setCodePage( String codePage )
	{
		this.codePage = codePage;
	}

	public boolean openWrite()
	{
		return openWrite( false );
	}

	public boolean openWrite( boolean append )
	{
		close();
		if( isDirectory() && fileName != null )
		{
			// The platform default charset is used and stored when none was set, so later opens
			// reuse it.
			if( codePage == null )
				codePage = System.getProperty("file.encoding");

			try
			{
				// The name is trimmed and joined to the directory; with append false an existing
				// file is replaced.
				String path =  new File( directory, fileName.trim() ).getCanonicalPath();
				out = new PrintWriter( new BufferedWriter( new OutputStreamWriter( new FileOutputStream( path, append ), codePage ) ) );
			}
			catch( IOException e )
			{
				return false;
			}
			// PrintWriter methods never throw IOException, so checkError, which also flushes,
			// reports whether the writer has hit an error.
			return !out.checkError();
		}
		return false;
	}

	public boolean openRead()
	{
		close();
		if( isDirectory() && fileName != null )
		{
			if( codePage == null )
				codePage = System.getProperty("file.encoding");

			try
			{
				String path =  new File( directory, fileName.trim() ).getCanonicalPath();
				in = new BufferedReader( new InputStreamReader( new FileInputStream( path ), codePage ) );
			}
			catch( Exception e )
			{
				return false;
			}
			return true;
		}
		return false;
	}

	public void close()
	{
		if( out != null )
		{
			out.flush();
			out.close();
		}
		if( in != null )
			try{ in.close(); }catch( IOException e ){}
	}

	public boolean isDirectory()
	{
		// Needs setFile first; directory is null before it and after clear.
		return directory.isDirectory();
	}

	public boolean createDirectory()
	{
		if( !isDirectory() )
			return directory.mkdirs();
		return true;
	}

	public boolean write( MvxString data )
	{
		return write( data.toString() );
	}

	public boolean write( String data )
	{
		// Returns false when no writer is open; PrintWriter swallows I/O errors, so true does not
		// prove the data reached the file.
		if( out != null )
		{
			try
			{
				out.print( data );
			}
			catch( NullPointerException e )
			{
				return false;
			}
			return true;
		}
		return false;
	}

	public boolean writeLine( MvxString data )
	{
		return writeLine( data.toString() );
	}

	public boolean writeLine()
	{
		return writeLine( "" );
	}

	public boolean writeLine( String data )
	{
		return write( data + eol );
	}

	public String readNextLine()
	{
		if( in != null )
		{
			try
			{
				// Returns null when the reader reports no input available without blocking, as
				// well as at end of file or on an I/O error.
				if( !in.ready() )
					return null;
				return in.readLine();
			}
			catch( IOException ioe ){}
		}
		return null;
	}

	public boolean delete()
	{
		close();
		return new File( directory, fileName ).delete();
	}

	public boolean copy( MvxString toDirectory )
	{
		return copy( toDirectory.toStringRTrim() );
	}

	public boolean copy( String toDirectory )
	{
		return copy( toDirectory, fileName );
	}

	public boolean copy( MvxString toDirectory, MvxString toName )
	{
		return copy( toDirectory.toStringRTrim(), toName.toStringRTrim() );
	}

	public boolean copy( String toDirectory, String toName )
	{
		// Fails without copying when the source is not a regular file or the target directory does
		// not exist.
		File fromFile = new File( directory, fileName );
		if( !fromFile.isFile() )
			return false;
			
		File toDir = new File( toDirectory );
		if( !toDir.isDirectory() )
			return false;
			
		File toFile = new File( toDir, toName );
		
		try
		{
			// Loads the whole source into one buffer sized by available and writes it to the
			// target, replacing any file of that name.
			FileInputStream fis = new FileInputStream( fromFile );
			byte[] _file = new byte[fis.available()];
			fis.read( _file );
			fis.close();
			
			FileOutputStream fos = new FileOutputStream( toFile );
			fos.write( _file );
			fos.flush();
			fos.close();
		} 
		catch( IOException ioe )
		{
			return false;
		}			
		
		return true;
	}

	public boolean move( MvxString toDirectory )
	{
		return move( toDirectory.toStringRTrim() );
	}

	public boolean move( String toDirectory )
	{
		return move( toDirectory, fileName );
	}

	public boolean move( MvxString toDirectory, MvxString toName )
	{
		return move( toDirectory.toStringRTrim(), toName.toStringRTrim() );
	}

	public boolean move( String toDirectory, String toName )
	{
		// The source is deleted only after a successful copy; if the delete fails the result is
		// false and both files remain.
		if( copy( toDirectory, toName ) )
			return delete();
		return false;
	}

	private String CrLf = new String( new char[] { (char)13, (char)10 } );
	private String eol;

	private String getEndOfLine( int i )
	{
		if( i == CRLF )
			return CrLf;
		return System.getProperty( "line.separator" );
	}

	public void clear()
	{
		// Forgets the file and closes streams; setFile is needed again before isDirectory or an
		// open.
		directory = null;
		fileName = null;
		close();
	}

	private File directory = null;
	private String fileName = null;
	private PrintWriter out;
	private BufferedReader in;
	private String codePage;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
