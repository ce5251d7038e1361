/*
 * Reads the OS/400 job log of the current process through the IBM Toolbox for Java and turns its
 * messages into LogEntry records made of text fields. getJobLog finds the job from the process
 * name, then opens and loads its JobLog; on any other operating system it returns null.
 * getLogCount and listJobLog each open a log, read it, then close it and disconnect its services,
 * and they report failure as -1 or null after logging. Helpers format each message timestamp as a
 * date and a six-digit time and map message type codes to labels.
 */
package mvx.os.wm;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.QueuedMessage;

import java.util.Calendar;

import mvx.util.KQLOG;

public class SystemLog
{
   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

   /**
    * Plain record of one job log message; every field is text, so severity and the 1-based
    * position are stored as strings.
    */
   public static class LogEntry
   {
      public String no;
      public String id;
      public String severity;
      public String type;
      public String date;
      public String text;
      public String help;
   }

   private JobLog getJobLog() throws Exception
   {
      // Check OS/400
      String os = System.getProperty("os.name");
      
      // Only the exact os.name "OS/400" passes; anywhere else callers get null and report -1 or
      // null.
      if (!os.equals("OS/400"))
         return null;
      
      // Get job name to open JobLog
      MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
      String jobName = mdir.getProcessName();
      
      if (jobName == null)
         return null;

      // The process name is split as number/owner/name, e.g. "123456/OWNER/JOBNAME" gives number
      // "123456", owner "OWNER" and name "JOBNAME"; a name lacking either slash yields null.
      int ix = jobName.indexOf('/');
      
      if (ix < 0)
         return null;
      
      String number = jobName.substring(0, ix);
      
      int ox = ix;
      ix = jobName.indexOf('/', ix + 1);
      
      if (ix < 0)
         return null;
      
      String owner = jobName.substring(ox + 1, ix);
      // Everything after the second slash becomes the job name, including any further slashes.
      String name  = jobName.substring(ix + 1, jobName.length());
      
      // *CURRENT for user and password uses the credentials of the running job on the local
      // system.
      AS400 system = new AS400("localhost", "*CURRENT", "*CURRENT");
      JobLog log = new JobLog(system, name, owner, number);
      // load fetches the message list so its length and messages can be read.
      log.load();
      
      return log;      
   }
   
   public int getLogCount()
   {
      try
      {
         JobLog log = getJobLog();
         
         // Null means the system is not OS/400 or the job name could not be parsed.
         if (log == null)
            return -1;
         
         int count = getLogCount(log);
         
         log.close();
         log.getSystem().disconnectAllServices();
         
         return count;
      }
      catch(Exception e)
      {
         KQLOG.EX("Error while getting job log count", e);
         return -1;
      }
   }
   
   private int getLogCount(JobLog log)
   {
      int count = 0;

      try
      {
         // getLength reports the number of messages loaded.
         count = log.getLength();
         return count;
      }        
      catch(Exception e)      
      {
         KQLOG.EX("Error while getting job log count", e);
         return -1;
      }
   }
   
   private int movexTime(Calendar cal)
   {
      // Packs the time as HHMMSS in one int, e.g. 9:05:07 gives 90000+500+7 = 90507; the leading
      // zero is lost here and restored by movexTimeString.
      return cal.get(Calendar.HOUR_OF_DAY) * 10000 +
             cal.get(Calendar.MINUTE) * 100 +
             cal.get(Calendar.SECOND) * 1;      
   }
   
   private int movexDate(Calendar cal)
   {
      // Packs the date as YYYYMMDD; Calendar months count from zero, so MONTH 2 (March) adds 300.
      return (int)(cal.get(Calendar.YEAR) * 10000L + 
             (cal.get(Calendar.MONTH)+1) * 100L +
             cal.get(Calendar.DAY_OF_MONTH));      
   }
   
   private String movexTimeString(Calendar cal)
   {
      String time = Integer.toString(movexTime(cal));
      
      if (time.length() == 6)
         return time;
      else if (time.length() > 6)
         return time.substring(0, 6);
      else
      {
         // Shorter values are right-aligned into six zero characters, e.g. "90507" becomes
         // "090507".
         char [] c = {'0','0','0','0','0','0'};
         int offs = 5;
         
         for (int  i = time.length()-1; i >= 0; i--)         
            c[offs--] = time.charAt(i);
         
         return new String(c);         
      }      
   }
   
   private String movexDateString(Calendar cal)
   {
      String date = Integer.toString(movexDate(cal));
      
      return date;      
   }
      
   public LogEntry [] listJobLog(int firstIndex, int count)
   {
      try
      {
         JobLog log = getJobLog();
         
         // getLogCount opens its own log to count messages; a count of -1 makes
         // logCount-firstIndex non-positive for any firstIndex of -1 or more, so the method
         // returns null.
         int logCount = getLogCount();
         
         if (logCount - firstIndex <= 0)
         {
            if (log != null)
            {
               log.close();
               log.getSystem().disconnectAllServices();
            }
            return null;
         }
         
         // Clamps the page to the messages left, e.g. 50 messages, firstIndex 40 and count 20 give
         // size 10.
         int size = (firstIndex + count) > logCount ? (logCount - firstIndex) : count;
         
         LogEntry []ret = new LogEntry[size];

         // true lists the messages in forward order, so firstIndex counts from the oldest message.
         log.setListDirection(true);
         
         QueuedMessage[] messages = log.getMessages(firstIndex, size);
                  
         for (int i = 0; i < size; i++)
         {
            LogEntry entry = new LogEntry();
            
            // 1-based position in the log, e.g. firstIndex 40 gives "41" for the first entry.
            entry.no = Integer.toString(firstIndex + i + 1);
            entry.id = messages[i].getID();
            entry.severity = Integer.toString(messages[i].getSeverity());
            entry.type = typeString(messages[i].getType());
            
            Calendar cal = messages[i].getDate();
            
            // Timestamp text in the form YYYYMMDD-HHMMSS.
            entry.date = movexDateString(cal) + "-" + movexTimeString(cal);            
            entry.text = messages[i].getText();
            entry.help = messages[i].getHelp();
            
            ret[i] = entry;
         }
         
         log.close();
         log.getSystem().disconnectAllServices();
         
         return ret;
      }
      catch(Exception e)
      {
         KQLOG.EX("Error while getting job log", e);
         // Any failure is logged and yields null.
         return null;
      }
   }
   
   private String typeString(int type)
   {
      // Maps Toolbox AS400Message type constants to display labels; unlisted values give
      // "Unknown".
      switch(type)
      {
         case AS400Message.COMPLETION:
            return "Completion";
         case AS400Message.DIAGNOSTIC:
            return "Diagnostic";
         case AS400Message.INFORMATIONAL:
            return "Informational";
         case AS400Message.INQUIRY:
            return "Inquiry";
         case AS400Message.SENDERS_COPY:
            return "Senders Copy";
         case AS400Message.REQUEST:
            return "Request";
         case AS400Message.REQUEST_WITH_PROMPTING:
            return "Request With Prompting";
         case AS400Message.NOTIFY:
            return "Notify";
         case AS400Message.ESCAPE:
            return "Escape";
         case AS400Message.NOTIFY_NOT_HANDLED:
            return "Notify Not Handled";
         case AS400Message.ESCAPE_NOT_HANDLED:
            return "Escape Not Handled";
         case AS400Message.REPLY_NOT_VALIDITY_CHECKED:
            return "Reply Not Validity Checked";
         case AS400Message.REPLY_VALIDITY_CHECKED:
            return "Reply Validity Checked";
         case AS400Message.REPLY_MESSAGE_DEFAULT_USED:
            return "Reply Message Default Used";
         case AS400Message.REPLY_SYSTEM_DEFAULT_USED:
            return "Reply System Default Used";
         case AS400Message.REPLY_FROM_SYSTEM_REPLY_LIST:
            return "Reply From System Reply List";
      }
      
      return "Unknown";
   }
}
