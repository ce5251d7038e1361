package mvx.os;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import mvx.db.dta.CJBLOG;
import mvx.runtime.MvxSession;

/**
 *  Mainly used for logging. Writes messages to the CJBLOG database table.
 */
public class MvxLog
{

  /**
   * Message id used by the overloads that take no id. It can be changed with setUserMessage.
   */
  private static String userMessage = "AAAAAAA";
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

  /**
   * Writes a fixed test message to standard output.
   * @param id not used.
   */
   
  public static final void D(String id)
  {
    D(1, 1, "test for now");
  }
  
  /**
   *  Writes a fixed test message out to the database for further processing at a later time.
   *
   *  @param id The ID of the message to write.
   */  
  
  public static final void L(String id)
  {
    L(1, 1, "test for now", id);
  }
    
  
  /**
   * Writes a desired message to standard output.
   * @param severity The severity level of the message. The higher this is, the
   * more severe the message is.
   * @param msgType The type of message.
   * @param msgText The text of the message.
   */
  public static final void D(int severity, int msgType, String msgText)
  {
    D(severity, msgType, msgText, userMessage);
  }
  
  /**
   * Writes a desired message to standard output.
   * @param severity The severity level of the message. The higher this is, the
   * more severe the message is.
   * @param msgType The type of message.
   * @param msgText The text of the message.
   * @param msgID The ID of the message.
   */
  public static final void D(int severity, int msgType, String msgText, String msgID)
  {
    MvxSession session = getCurrentSession();
    System.out.println("MESSAGE AT:       " + getCurrentTime() + " on " + getCurrentDate());
    System.out.println("==================================================");
    try
    {
      System.out.println("PROGRAM NAME:    " + getProgramName(session));
      // A null session from getCurrentSession throws NullPointerException here, and the catch
      // reports that instead.
      System.out.println("JOB NUMBER:      " + session.getCallLevel());
    }
    catch (NullPointerException e)
    {
      System.out.println("***CALLER IS NOT IN AN INSTANCE OF MVX THREAD***");
    }
    
    System.out.println("MSG TYPE:        " + msgType);
    System.out.println("SEVERITY:        " + severity);
    System.out.println("TEXT:            " + msgText);
    System.out.println("==================================================");
    System.out.println("END\n");
  }
  
  /**
   *  Writes a message out to the database for further processing at a later time.
   *  The call level is taken from the current MvxSession.
   *
   *  @param severity The severity of the message. Higher is worse.
   *  @param msgType The type of message.
   *  @param msgText The message's text.
   */

  public static final void L(int severity, int msgType, String msgText)
  {
    L(severity, msgType, msgText, userMessage);
  }
  
  /**
   * Writes one row to CJBLOG through the job's session. Without a session the message goes to
   * standard output instead.
   */
  public static final void L(int severity, int msgType, String msgText, String msgID)
  {
    MvxSession session = getCurrentSession();
    if (session == null)
    {
      D(severity, msgType, msgText, msgID);
      return;
    }
    CJBLOG log = (CJBLOG) session.getMDB("CJBLOG"); // through the job's session, as programs open tables
    log.setSEVL(severity);
    log.setMSID().move(msgType);
    log.setMSGD().move(msgText);
    log.setRGDT(getCurrentDate());
    log.setRGTM(getCurrentTime());
    
    log.setCHNO(session.getCallLevel()); 
    log.setCHID().move(getProgramName(session));
 
    log.WRITE("00");
  }
  
  /** Currently does nothing.
    @param out a PrintStream
    */
    
  public static void setStandardOutput(PrintStream out)
  {
  }
  
  /** Currently does nothing.
    @param err a PrintStream
    */
    
  public static void setErrorOutput(PrintStream err)
  {
  }
  
  /** Currently does nothing.
    @param localeSuffix string specifying the locale.
  */
  
  public static void setLocale(String localeSuffix)
  {
  }
  
  /** Sets the default message ID used when no message ID is given. */
  
  public static void setUserMessage(String id)
  {
     userMessage = id;
  }
 
  private static MvxSession getCurrentSession()
  {
    try
    {
      // Returns null when the current thread is not an MvxJob, and whatever getSession returns
      // otherwise, which may be null.
      return ((MvxJob)Thread.currentThread()).getSession();
    }
    catch(ClassCastException e)
    {
      System.out.println("Caller is not a valid instance of MvxThread");
      return null;
    }
  }
 
  /**
   * Returns the date as an eight-digit yyyyMMdd integer. A new formatter is made per call because
   * SimpleDateFormat is not thread-safe.
   */
  private static int getCurrentDate()
  {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    Date d = new Date();
    
    return Integer.parseInt(formatter.format(d));
  }
  
  /**
   * Returns the time as an HHmmss integer, so 14:05:09 gives 140509.
   */
  private static int getCurrentTime()
  {
    SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
    Date d = new Date();
    return Integer.parseInt(formatter.format(d));
  }
  
  private final static String getProgramName(MvxSession session)
  {
      return "NOT DONE";
  }

  // test
  public static void main(String[] args)
  {
    D("test");
  }
}
