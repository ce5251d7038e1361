/*
 * Writes request and response XML messages into a log file kept as one document under a single Log
 * root element. addRequest and addResponse wrap the body in a REQUEST or RESPONSE element with the
 * user, an optional session and a timestamp from the shared static calendar, after removeXMLHead
 * strips embedded "<?...?>" blocks so the body can nest inside the log. write then inserts the
 * element just before the closing root tag.
 */
package mvx.bci.log;

import java.io.File;
import java.io.RandomAccessFile;

import mvx.util.MvxCalendar;

public class Log 
{
    public static String LF = 
                    System.getProperty("line.separator");
    private static MvxCalendar time = new MvxCalendar();
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";


	/**
	 * Copies the text outside every "<?...?>" block: first the part before the first "<?", then,
	 * after each "?>", the text up to the next "<?" or the end. For "a<?x?>b" it keeps "a", finds
	 * "?>" at 4, resumes at 6 and keeps "b", giving "ab". If a "<?" has no closing "?>",
	 * everything from that "<?" onward is kept.
	 */
	private static String removeXMLHead(String message) {

		StringBuffer str = new StringBuffer();
		int start = 0;
		int end = message.indexOf("<?", start);
		if (end < 0) end = message.length();
		str.append(message.substring(start,end));
		while (start >= 0 && end < message.length()) {
			start = message.indexOf("?>", end);
			if (start < 0) {
				str.append(message.substring(end));
				break;
			}
			start += 2;
			end = message.indexOf("<?", start);
			if (start < 0) {
				if (end == -1) break;
			}
			else {
				if (end == -1) end = message.length();
			}
			str.append(message.substring(start,end));
		}
		return str.toString();
	}	
   
  
 	public static void addRequest (String userId, String sessionId, String req, String fileName) {
		
		StringBuffer message = new StringBuffer("<REQUEST userId=\"");
		message.append(userId + "\"");
		// The sessionId attribute is left out when the id is null or empty.
		if (sessionId != null && !sessionId.equals("")) {
			message.append(" sessionId=\"" + sessionId + "\"");
		}
		message.append(" time=\"" + time.movexDateTime() + "\">" );
		message.append(removeXMLHead(req));
		message.append("</REQUEST>");
		write(fileName, message.toString());
	}
 	

 	public static void addResponse (String userId, String sessionId, String req, String fileName) {
		
		StringBuffer message = new StringBuffer("<RESPONSE userId=\"");
		message.append(userId + "\"");
		if (sessionId != null && !sessionId.equals("")) {
			message.append(" sessionId=\"" + sessionId + "\"");
		}
		message.append(" time=\"" + time.movexDateTime() + "\">" );

		message.append(removeXMLHead(req));
		message.append("</RESPONSE>");
		write(fileName, message.toString());
	}

	private static void write(String fileName, String message) {
		File log = null;
		try {
			System.out.println("fileName:"+fileName);
			log = new File(fileName);
			// Opening with "rw" creates the file when it is absent, so the first call sees length
			// 0 and writes the XML declaration and the opening Log tag itself.
			RandomAccessFile raf =
			new RandomAccessFile(log, "rw");
			long length = raf.length();
			if (length == 0) {
				message = "<?xml version='1.0'?><Log>"+message+"</Log>";
			}
			else {
				// overwrite the closing </Log> tag and append it again
				message = message+"</Log>";
				// The closing Log tag is six characters, so seeking to the length minus 6 writes
				// over it and the message adds it back; this needs the file to end exactly with
				// that tag.
				length = length-6;
			}
			if (log.isFile()) {
				raf.seek(length);
				// writeBytes keeps only the low eight bits of each char.
				raf.writeBytes(message);
			}
			raf.close();
		}
		catch (Exception e) {
			// Failures are printed and swallowed, so logging never throws to the caller.
			System.out.println("Error while logging.");
			e.printStackTrace();
		}

	}

	/**
	 * Runs removeXMLHead on a sample log and discards the result.
	 */
	public static void main(String[] args) {
		removeXMLHead("<?xml version='1.0'?><Log><REQUEST userId=\"\" sessionId=\"1001514183968\" time=\"20010926152729\"><BCI><Control> <Session>1001514183968</Session> <Program>POS015</Program> <CONO>1</CONO> <DIVI> </DIVI> <Language>GB</Language> <Mode>Auto</Mode></Control><BCI><Program><Name>POS015</Name><Data><WWOPT2>5</WWOPT2><WWPLEA>EXAMPLE</WWPLEA><WWPSEQ>E</WWPSEQ></Data><PanelSequence><Panel><Name>A</Name><PXFKEY>ENTER</PXFKEY></Panel><Panel><Name>E</Name><PXFKEY>ENTER</PXFKEY><Return><WWPLEA>*Output*</WWPLEA><WWUSID>*Output*</WWUSID><WWTX40>*Output*</WWTX40><WWTX15>*Output*</WWTX15><WWRECM>*Output*</WWRECM></Return></Panel><Panel><Name>A</Name><PXFKEY>F03</PXFKEY></Panel></PanelSequence><Programs></Programs></Program></BCI></BCI></REQUEST><RESPONSE userId=\"\" sessionId=\"1001514183968\" time=\"20010926152729\"><BCI>\t<Error>Bad sessionid</Error>\t<Session>1001514183968</Session></BCI></RESPONSE><REQUEST userId=\"null\" sessionId=\"1001514183968\" time=\"20010926152754\"><?xml version='1.0'?><Logoff><Usid>null</Usid> <Session>1001514183968</Session></Logoff></REQUEST><RESPONSE userId=\"null\" sessionId=\"1001514183968\" time=\"20010926152754\"><?xml version='1.0'?><BCI><Logoff>\t<Error>Bad session id</Error>\t<Session>1001514183968</Session></Logoff></BCI></RESPONSE></Log>");
	}
}
