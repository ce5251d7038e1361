package mvx.os;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import mvx.util.KQLOG;

/** 
  MvxOutputStream creates a Datastream for writing to an OIS199 file.
  
  The output file will always be placed in "c:\MvxOutput".
  If this directory doesn't exist, it will be created.
*/
public class MvxOutputStream
{
    /**
     * If the directory check or the open fails, isOpen stays false and stream stays null. Callers
     * must check isOpen before any write or close, since those dereference stream.
     */
    public MvxOutputStream (String stmfName)
    {
		// Check the parent directory
		if (chkdir())
		{
		    // Save the print time
		    time = getTimeString();
		    // Compose the file path
		    File stmfPath = new File(parentDir + fileSep + stmfName);
		    try
		    {
			// Create the output stream to the file
			stream = new PrintWriter(new BufferedWriter(new FileWriter(stmfPath)));
			// Output some header information
			stream.println(streamStart);
		    }
		    catch (IOException e)
		    {
			KQLOG.E("IOException in MvxOutputStream");
			return;
		    }
		    isOpen = true;
		}
	else
	    KQLOG.E("chkdir failed");
    }
    
    /**
     * Writes one line: fieldPrefix, then fieldName, then a tab, then data.
     */
    public void writeField()
    {
		// Create a data record for this field
	stream.print(fieldPrefix);
	stream.print(fieldName);
	stream.print('\t');
	stream.println(data);
    }

    public void writeTime()
    {
	stream.print(fieldPrefix);
	stream.print(timeFieldName);
	stream.print('\t');
	stream.println(time);
    }
    
    /**
     * Writes one line: "BEGIN " followed by data.
     */
    public void newEvent()
    {
	stream.print(eventBegin);
	stream.println(data);
    }
    
    public void newLine()
    {
	stream.println();
    }

    /** Returns true if closed ok*/
    public boolean close ()
    {
	// The end marker is written first. The stream is closed in both branches.
	stream.println(streamEnd);
	// checkError flushes the stream before reporting whether an error occurred.
	if(stream.checkError())
	{
	    stream.close();
	    return false;
	}
	else
	    {
		stream.close();
		return true;
	    }
    }
    
    // Methods
    
    // Create a time string to store with the first field
    private String getTimeString ()
    {
		SimpleDateFormat dtfm = new SimpleDateFormat(dateFormat);
		return dtfm.format(new Date());
    }
    
    /**
     * mkdir creates only the last directory level. Returns false if its parent is missing or
     * access is denied.
     */
    private static boolean chkdir ()
    {
	try
	    {
		// If already created, say yes
		if (parentDir.isDirectory())
			return true;
		// Make one
		return parentDir.mkdir();
	    }
	catch(SecurityException e)
	    {
		return false;
	    }
    }

    public PrintWriter stream = null;
    public String time = null;
    public boolean isOpen   = false;
    public String fieldPrefix   = null;
    public String fieldName = null;
    public String data = null;
    
    
    // Constants

    // Class system dependant
    private static final String fileSep = System.getProperty("file.separator");
    // Class system dependant
    private static final File parentDir = new File("C:"+fileSep+"MvxOutput");

    private static final String streamStart   = "## Mvx Start V1.0 ##";
    private static final String streamEnd     = "## Mvx End ##";
    private static final String eventBegin    = "BEGIN ";
    private static final String timeFieldName = "_TIME";
    private static final String dateFormat    = "yyyyMMddHHmmss";

    public static void main(String[] argv)
    {
	KQLOG.DT("Start: ");
	// Make a OIS199PF
	MvxOutputStream ois199pf = new MvxOutputStream(PXBJNO + "OIS199PF");
	if(ois199pf.isOpen)
	{
	    // Skriv ett begin
	    int i = 0;
	    // Writes 10000 events, each with a time record, a header field and a line field.
	    while(++i <= 10000)
	    {
		ois199pf.data = "OIS1990H";
		ois199pf.newEvent();

		// writeTime uses 'fieldPrefix', so it must be set first.
		ois199pf.fieldPrefix = "0H";
		ois199pf.writeTime();

		// skriv varje fält __värde
		ois199pf.fieldPrefix = "0H";
		ois199pf.fieldName = "OKCUNM";
		ois199pf.data = "Kundnamn---------------------*";
		ois199pf.writeField();

		ois199pf.newLine();	// Multirec

		ois199pf.fieldPrefix = "0L";
		ois199pf.fieldName = "MMITDS";
		ois199pf.data = "Artikelben\u00f5mning-------------*";
		ois199pf.writeField();
	    }
	    
	    // skriv slut
	    if(ois199pf.close())
		KQLOG.DT("Close OIS199PF OK: ");
	    else
		KQLOG.DT("Close OIS199PF failed: ");
	}
	else
	    KQLOG.DT("Open OIS199PF failed: ");
    }
    
    static String PXBJNO = "123456121212121212"; // Dummy job number
    
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
