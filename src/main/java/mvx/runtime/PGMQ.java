package mvx.runtime;

import java.util.Enumeration;

import mvx.util.MvxHashtable;
import mvx.util.MvxIndexHashtable;

/**
 * Queues message texts, message ids and error levels per program.
 */
public class PGMQ {

	MvxHashtable pgmQueue = new MvxHashtable(10);

	MvxHashtable idQueue = new MvxHashtable(10);	
		
	MvxIndexHashtable errorLevlQueue = new MvxIndexHashtable(10);

	/*
	 * Adds a Program - MsgText Pair into the Hashtable. If the same program
	 * already has a message queued, the new message is ignored, so the
	 * first message put stays in the queue until it is popped.
	 */
	public void putMSG(String pgm, String msg) {
		// No message id is stored, so getMSGID may return the "*" id or "".
		putMSG(pgm, null, msg);
	}

	/**
	 * @param pgm
	 * @param msgid
	 * @param msg
	 */
	public void putMSG(String pgm, String msgid, String msg) {
		
		//Only put a msg when no msg is already queued for the program
		if(pgmQueue.containsKey(pgm))
		    return;
		
		pgmQueue.put(pgm, msg);
		if (msgid != null)
			idQueue.put(pgm,msgid);
	}

	/**
	 * Adds a Program - MsgText Pair into the Hashtable. If the
	 * same program was already inserted the new message is ignored
	 * @param pgm
	 * @param msgid
	 * @param msg
	 * @param errorLevl
	 */
	public void putMSG(String pgm, String msgid, String msg, int errorLevl) {
		if(pgmQueue.containsKey(pgm))
		    return;
		
		pgmQueue.put(pgm, msg);
		if (msgid != null)
			idQueue.put(pgm,msgid);
		// Only this overload stores an error level.
		errorLevlQueue.put(pgm, errorLevl);	
	}

	/**
	 * Removes and returns the queued Msg text for the program, or the one
	 * queued for "*"; an empty string if there is none.
	 * @param pgm
	 * @return String Message
	 */
	public String getMSG(String pgm) {
		String msg = (String) pgmQueue.remove(pgm);
		if (msg == null) {
			// Consumes the "*" text, so only one program can receive it.
			msg = (String) pgmQueue.remove("*");
		}
		if (msg == null)
			return "";
		else
			return msg;
	}

	/**
	 * Removes and returns the queued msgid for the program, or the one
	 * queued for "*"; an empty string if there is none.
	 * @param pgm
	 * @return String MessageId
	 */
	public String getMSGID(String pgm) {

		String id = (String) idQueue.remove(pgm);
		if (id == null) {
			// Checked independently of the text, so a program whose own text had no id receives
			// the "*" id.
			id = (String) idQueue.remove("*");
		}
		if (id == null)
			return "";
		else
			return id;
	}

	/**
	 * Removes and returns the queued ErrorLevl for the program.
	 * @param pgm
	 * @return Int ErrorLevel
	 */
	public int getErrorLevl(String pgm) {
		// Only levels stored by the four-argument putMSG are held here.
		return errorLevlQueue.remove(pgm);
	}

	/**
	 * Debug representation of the queue
	 */
	@Override
	public String toString() {
		String s = "";
		String key;

		for (Enumeration e = pgmQueue.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			s += key+": ";
			String id= (String) idQueue.get(key); 		
			if (id!=null) 
				s=s+"["+id+"] "; 
			else
				s=s+"[NO_Q_ID] "; 
			
			s+=(String) pgmQueue.get(key)+"\n";
		}
		return s;
	}
	
	/**
	 * Removes everything queued for a pgm
	 * @param pgm
	 */
	public void clearMSG(String pgm) {		
		// Clears all three tables, so a later put for this program is accepted again.
		pgmQueue.remove(pgm);	
		idQueue.remove(pgm);	
		errorLevlQueue.remove(pgm);
	}

	public static String version="$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
