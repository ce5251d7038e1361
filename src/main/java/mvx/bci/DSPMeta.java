/*
 * Builds MPDMetaProgram descriptions of a program by querying an MI server, and lists program
 * names either from the class path or over MI. getProgramInfo drives the flow: getMIPanels returns
 * distinct panel letters, getAllMIFieldsForRecordFormat fetches the fields for each letter, and
 * getDesc replaces the fields' description keys with texts fetched in batches. Every MI method
 * logs on lazily through logonMI. Each then writes its command, program and number into views of
 * the fixed-layout send record MSGSND, and reads replies through views of the receive record
 * MSGREC. The socket and both records are static and shared by all instances, while LOGGED_ON
 * belongs to each instance.
 */
package mvx.bci;

import MvxAPI.MvxSockJ;

import com.intentia.movex.mpd.common.MPDMetaField;
import com.intentia.movex.mpd.common.MPDMetaPanel;
import com.intentia.movex.mpd.common.MPDMetaProgram;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxString;
import mvx.util.MvxStruct;
import mvx.util.MvxVector;

public class DSPMeta {

	public static final int GETMETADATA = 4;
	public static final int GETALLPROGRAMS_DEPRECATED = 5;
	public static final int GETALLPROGRAMS = 100;
	public static final int GET_VERSION = 101;
	public static final int GET_MVX_VERSION = 102;

	private	String programName = null;
	private	String user = null;
	private	String pwd = null;

	// CONSTRUCTORS
	//
	DSPMeta( String program, String user, String pwd ) throws RuntimeException 
	{
		// Throws NullPointerException if any argument is null. The program name is stored
		// uppercased and both credentials are trimmed before logonMI uses them.
		this.programName = program.toUpperCase();
		this.user = user.trim();
		this.pwd  = pwd.trim();
		
		// Rewrites the static address and port from the directory on every construction, so the
		// new values apply to all instances and to any later logon.
		initParameters();
	}
	
	/**
	 * Scans each class path entry for an mvx/dsp/obj directory and collects the first six
	 * characters of every file name in it. For example, a file named ABC123.class gives ABC123.
	 * Entries that are not directories make list() return null and are skipped, and names repeated
	 * across entries are kept.
	 */
	public static Vector getAllPrograms()
	{
		Vector table = new Vector();
		String [] names = null;
		
		String fileSep = java.io.File.separator;
		String pathSep = java.io.File.pathSeparator;
		StringTokenizer tok = new StringTokenizer(System.getProperty("java.class.path"), pathSep);
		while(tok.hasMoreElements())
		{
			File reader = new File( ((String)tok.nextElement()) + fileSep + "mvx" +
									fileSep + "dsp" + fileSep + "obj");
			names =  reader.list();
			if( names != null )
			{
				for( int i = 0; i < names.length; i++ )
				{
					String tmp = names[i].substring(0, 6);
					table.addElement( tmp );
				}
			}
		}
		return table;
	}
	
	/**
	 * When the panel query returns null, the result has only Name set. A panel is added only when
	 * its field query returned at least one field.
	 */
	public MPDMetaProgram getProgramInfo() 
	{
		MPDMetaProgram pgm = new MPDMetaProgram();
		pgm.Name = programName;
		
		String [] allPanels = getMIPanels( programName );
		if( allPanels == null ) {
			return pgm;
		}
		
		for (int i = 0; i < allPanels.length; i++)
		{
			MPDMetaPanel panel = new MPDMetaPanel();
			panel.Name = ""+allPanels[i].charAt(0);

			// A null vector comes back only when logon failed, and that panel is then skipped.
			MvxVector fieldsvec = getAllMIFieldsForRecordFormat(programName, allPanels[i].charAt(0) );
			if( fieldsvec == null ) {
				continue;
			}
			MvxHashtable fieldTable = getDesc( fieldsvec );
			
			for(int j = 0; j < fieldsvec.getNrOfObjects(); j++) 
			{
				MPDMetaField field = (MPDMetaField)fieldsvec.get(j);
				if (field.Description != null && fieldTable != null ) 
				{
					// Replaces the description key in place with the text getDesc found for it, so
					// a key with no entry becomes null; when getDesc returned null, the keys stay
					// as they were.
					field.Description = (String)fieldTable.get(field.Description);
				}
				panel.Fields.add(field);
			}
			
			//Add only panels with at least 1 field
			if( fieldsvec.getNrOfObjects() > 0 ) {
				pgm.Panels.add( panel );
			}
		}
		
		return pgm;
	}

	
    /**
     * Maps a field kind code to a name. Codes outside 0..5 give UNKNOWN_ followed by the number,
     * so 7 gives UNKNOWN_7.
     */
    private String getDisplayType(int type) 
    {
		switch (type) {
			case 0:
				return new String("INPUT");
			case 1:
				return new String("OUTPUT");
			case 2:
				return new String("BOTH");
			case 3:
				return new String("HIDDEN");
			case 4:
				return new String("PROTECTED");
			case 5:
				return new String("CONTROL");
			default:
				return new String("UNKNOWN_" + type);
		}
	}


	/**
	 * Same scheme for data type codes 0..4; for example, 9 gives UNKNOWN_9.
	 */
	private String getDataType(int type) 
	{
		switch (type) {
			case 0:
				return new String("CHAR");
			case 1:
				return new String("STRING");
			case 2:
				return new String("INT");
			case 3:
				return new String("LONG");
			case 4:
				return new String("DOUBLE");
			default:
				return new String("UNKNOWN_" + type);
		}
	}
	
	
	public boolean logonMI() 
	{
		int     useCrypt = 0;
		String  cryptKey = "";

		// Configures the shared socket for the current p_addr and p_port with encryption off, then
		// logs on with this instance's credentials. A nonzero return code is logged with the
		// socket's last error and reported as false.
		mSock.mvxSetup(p_addr, p_port, "MI-MWSF", useCrypt, cryptKey);
		int rc = mSock.mvxInit(p_addr, user, pwd, "BCIDSPMI");
		if (rc != 0) {
			KQLOG.E(mSock.mvxGetLastError());
			return false;
		}
		return true;
	}

	long time = 0;
    /**
     * Set by the lazy logon at the start of each MI method and cleared by loggOffMI; the socket it
     * refers to is static and shared with other instances.
     */
    boolean LOGGED_ON = false;
    
	//
	//
	//  MI INTERFACE
	//
	//
	public MvxVector getMIAllPrograms() 
	{
		String r;
		// Sends GetAllPrograms and gathers names from the first reply and from every further reply
		// read while the status field equals REP.
		MvxVector vec = new MvxVector(10,10);

		//OpenLogonSock
		if (!LOGGED_ON) {
			LOGGED_ON = logonMI();
		}

		if (LOGGED_ON) {
			// Unlike the other MI methods, no clear() precedes this, so the other send fields keep
			// whatever earlier calls left in them.
			MSGCMD.moveLeft("GetAllPrograms");
			r = mSock.mvxTrans(MSGSND.toString());
			MSGREC.clear();  MSGREC.moveLeft(r);
			do {
				// The check covers both the first mvxTrans and each mvxRecv; a null reply returns
				// null and discards any names already collected.
				if (r == null) {
					KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n");
					return null;
				}

				int getPos = 0;
				String pgm = null;

				// Each reply holds 15 six-character names at message offsets 0, 6, ..., 84, each
				// with its trailing blanks removed.
				for (int i = 0; i < 15; i++) {
					pgm = (MSGMSG.substring(getPos, getPos+6)).toStringRTrim();
					getPos += 6;
					vec.addElement( pgm );
				}
				//send receive
				r = mSock.mvxRecv();
				MSGREC.clear();  MSGREC.moveLeft(r);
			} while (MSGSTS.EQ("REP"));
			return vec;
		}
		else return null;
	}

	
	public String getVersion( String pgm ) 
	{
		// Sends GetVersion for the given program and returns the whole message area with trailing
		// blanks removed. It returns null when logon or the transfer fails.
		String version = "";
		
		//OpenLogonSock
		if (!LOGGED_ON) {
			LOGGED_ON = logonMI();
		}
		
		if (LOGGED_ON) {
			MSGREC.clear();  
			MSGSND.clear();
			
			MSGCMD.clear();
			MSGCMD.moveLeft("GetVersion");
			MSGPGM.moveLeft( pgm );
			
			String r = mSock.mvxTrans(MSGSND.toString());
			
			if( r == null ) {
				KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n");
				return null;
			}
			
			MSGREC.moveLeft(r);
			version = MSGMSG.substring(0).toStringRTrim();
			return version;
		}
		else return null;

	}
	
	
	public String[] getMIPanels(String pgm) 
	{
		// Reply layout: a two-character panel count, then one two-character entry per panel, of
		// which only the first character is kept.
		String r;
		int nrPanels = 0;
		MvxVector vec = new MvxVector(10,10);

		//OpenLogonSock
		if (!LOGGED_ON) {
			LOGGED_ON = logonMI();
		}

		if (LOGGED_ON) {
			MSGREC.clear();  MSGSND.clear();
			MSGCMD.clear();
			MSGCMD.moveLeft("GetAllPanels");
			MSGPGM.moveLeft(pgm);
			r = mSock.mvxTrans(MSGSND.toString());
			if (r == null) {
				KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n");
				return null;
			}
			MSGREC.moveLeft(r);
			
			// A blank or non-numeric count makes parseInt throw NumberFormatException.
			nrPanels = Integer.parseInt( (MSGMSG.substring(0, 2)).toStringRTrim() );
			int getPos = 2;
			char firstChar;
			char lastChar = ' ';
			String panel;
			for (int i = 0; i < nrPanels; i++) 
			{	
				panel = ((MSGMSG.substring(getPos, getPos+2)).toStringRTrim()).charAt(0) + "";
				getPos += 2;
			
				firstChar = panel.charAt(0);
				// Keeps only uppercase letters. For i of 0 or 1 a letter is taken even if it
				// repeats the previous one; after that an immediate repeat is skipped, and
				// contains() removes any other duplicates. Tracing the entries A, A, B, B, A gives
				// A added, A already present, B added, B skipped as a repeat, A already present,
				// so the result is [A, B].
				if (firstChar >= 'A' && firstChar <= 'Z' && (i <= 1 || lastChar != firstChar) ) {
					lastChar = firstChar;
					// only add if unique 
					if( !vec.contains(firstChar + "") ) {
						vec.addElement( firstChar + "" );
					}
				}
			}
			
		    String panels[] = new String[vec.getNrOfObjects()];
        	for( int i = 0; i < vec.getNrOfObjects(); i++ )
        		panels[i] = (String) vec.elementAt( i );
			
			return panels;
		}
		else return null;
	}

	
	private MvxVector getAllMIFieldsForRecordFormat(String programName, char outputFormat) 
	{
		// Sends GetFields for one panel letter and reads one field per reply while the status is
		// REP. Each reply message holds a two-character count, then the name (6), description key
		// (6), kind (2), data type (2) and length (6), that is 24 characters from offset 0.
		MPDMetaField	field;

		String r;
		int nrOfFields = 0;
		MvxVector vec = new MvxVector(10,10);

		//OpenLogonSock
		if (!LOGGED_ON) {
			LOGGED_ON = logonMI();
		}

		if (LOGGED_ON) {

			MSGSND.clear();  MSGREC.clear();
			MSGCMD.moveLeft("GetFields");
			MSGPGM.moveLeft(programName);
			MSGNUM.moveLeft(outputFormat);
			r = mSock.mvxTrans(MSGSND.toString());

			do {
				// A failed transfer or receive returns the fields collected so far, not null.
				if (r == null) {
					KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n");
					return vec;
				}
				int getPos = 0;

				// Handle message
				MSGREC.moveLeft(r);

				String nrText = MSGMSG.substring(getPos, getPos+2).toString();
				// A blank count ends the list early and returns the fields read up to that point.
				if (nrText.trim().equals("")) return vec;
                nrOfFields = Integer.parseInt( (MSGMSG.substring(getPos, getPos+2).toString()).trim() );
				getPos += 2;
								
				field = new MPDMetaField();

				field.Name = (MSGMSG.substring(getPos, getPos+6)).toString();
				getPos += 6;

				field.Description = (MSGMSG.substring(getPos, getPos+6)).toString();
				getPos += 6;

				field.Kind = Integer.parseInt( (MSGMSG.substring(getPos, getPos+2)).toString().trim() );
				getPos += 2;

				field.DataType = Integer.parseInt( (MSGMSG.substring(getPos, getPos+2)).toString().trim() );
				getPos += 2;

				field.Length = Integer.parseInt( (MSGMSG.substring(getPos, getPos+6)).toString().trim() );
				getPos += 6;

				vec.addElement(field);

				MSGREC.clear();
				r = mSock.mvxRecv();
				MSGREC.moveLeft(r);
			} while (MSGSTS.EQ("REP"));
			return vec;
		}
		else return null;
	}


    public MvxHashtable getDesc(MvxVector fields)
    {
		// Looks up texts for the fields' Description keys under program MVXCON, sending at most 50
		// keys per request. For example, 120 fields need three requests of 50, 50 and 20. Each key
		// is written into MSGFLD at a 15-character stride and followed by CA, and 50 × 15 = 750
		// characters fits in the 976-character field area.
		String r;

		//OpenLogonSock
		if (!LOGGED_ON) {
			LOGGED_ON = logonMI();
		}

		if (LOGGED_ON) 
		{
			MSGREC.clear();
			MSGCMD.moveLeft("GetDescription");

			MSGPGM.moveLeft("MVXCON");
			int fieldLength = 15;
			int appendPos = 0;
			int maxFields = 50;
			MvxHashtable descs = new MvxHashtable(); 
			
			Enumeration e = fields.elements();
			
			while( e.hasMoreElements() ) 
			{
				appendPos = 0;
			
				int nrOfFields = 0;
				
				while( nrOfFields < maxFields && e.hasMoreElements() ) 
				{
					String mid = ((MPDMetaField)e.nextElement()).Description;
	
					MSGFLD.setAppendPos( appendPos );
					nrOfFields++;
					MSGFLD.append( mid + "CA" );
					appendPos += fieldLength;
				}
				
				// Tells the server how many slots of this batch are filled.
				MSGNUM.move( nrOfFields );
				
				r = mSock.mvxTrans(MSGSND.toString());
	
				// A failure in any batch returns null, which drops the descriptions gathered from
				// earlier batches.
				if (r == null) {
					KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n");
					return null;
				}
				MSGREC.moveLeft(r);
				
				int getPos = 0;
				
				for (int i = 0 ;i < nrOfFields ; i++ ) {
	
					// The hash key is read back from the send area and is the first five
					// characters, trimmed, of what was written for this slot. The text comes from
					// the same offset in the reply message.
					String msid = (MSGFLD.substring(getPos, getPos+5)).toStringRTrim();
					String desc = (MSGMSG.substring(getPos, getPos+fieldLength)).toStringRTrim();
					getPos += fieldLength;
					
					descs.put( msid, desc );
				}
			}
			return descs;
		}
		else return null;
    }

	public void loggOffMI() 
	{
		// Closes the shared socket only when this instance's flag says it logged on.
		if( LOGGED_ON ) {
			mSock.mvxClose();
			LOGGED_ON = false;
		}
	}


	//
	// Socket (MvxSock, MvxServerSock)
	//
	static int    p_port = 6800;
	/**
	 * Defaults that stay in use only until initParameters replaces them from the directory, which
	 * every constructor does.
	 */
	static String p_addr = "127.0.0.1";
	static final String[] pn_addr = {"boot",  "supervisor", "addr"};
	static final String[] pn_port = {"boot", "batchdispatcher", "port" };
	
	
	private static void initParameters()
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory(); 
		p_addr = mdir.getSupervisorAddress();
		p_port = mdir.getBatchDispatcherPort_MI();
	}


	/**
	 * A single socket for the whole class, shared by all instances together with the send and
	 * receive records below.
	 */
	private static MvxSockJ mSock = new MvxSockJ(); 


	//
	// Private variables for Movex
	//
    private static MvxStruct rMSGREC= new MvxStruct(999);
	/**
	 * These views overlay one 999-byte receive record: status at 0 (13 characters), code at 13 (2)
	 * and message at 15 (984). Moving a reply into MSGREC therefore fills all of them.
	 */
	private static MvxString MSGREC= rMSGREC.newString(0, 999);
	private static MvxString MSGSTS= rMSGREC.newString( 0, 13);
	private static MvxString MSGCDE= rMSGREC.newString(13,  2);
	private static MvxString MSGMSG= rMSGREC.newString(15,984);

	/**
	 * Send record layout: command at 0 to 14, program at 15 to 20, number at 21 to 22 and field
	 * area at 23 to 998. MSGSND spans the whole record and is the string that gets transmitted.
	 */
	public static MvxStruct rMSGSND = new MvxStruct(999);
	public static MvxString MSGSND = rMSGSND.newString( 0, 999);
	public static MvxString MSGCMD = rMSGSND.newString( 0, 15);
	public static MvxString MSGPGM = rMSGSND.newString(15,  6);
	public static MvxString MSGNUM = rMSGSND.newInt(   21,  2);
	public static MvxString MSGFLD = rMSGSND.newString(23,976);

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/13 $";
}
