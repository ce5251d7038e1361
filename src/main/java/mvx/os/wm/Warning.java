/*
 * Records a warning message with first-seen and last-seen times, an occurrence count and a
 * severity taken from the message text, and can be written to an MvxSocket and rebuilt from one.
 * Warnings sort by severity, then by most recent sighting.
 */
package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxSocket;

public class Warning implements Comparable
{
   private String message;
   private long firstSeen;
   private long lastSeen;
   private int count;
   private int severity;

   public Object clone()
   {
      // The constructor recomputes severity from the message and sets firstSeen, which is then
      // overwritten with the copied value.
      Warning warning = new Warning(message);

      warning.firstSeen = firstSeen;
      warning.lastSeen = lastSeen;
      warning.count = count;

      return warning;
   }

   public Warning(String message)
   {
      this.message = message;
      // count and lastSeen stay 0 until setSeen is called.
      this.firstSeen = System.currentTimeMillis();
      calcSeverity();
   }

   /**
    * Reads the fields in the same order write sends them; severity is not sent but recomputed from
    * the message.
    */
   public Warning(MvxSocket sock) throws IOException
   {
      message = sock.readUTF();
      firstSeen = sock.readLong();
      lastSeen = sock.readLong();
      count = sock.readInt();

      calcSeverity();
   }

   private void calcSeverity()
   {
      severity = 5;

      int ix = message.indexOf(';');

      // The prefix before the first ';' is the severity, e.g. "2;Disk low" gives 2; a ';' in first
      // position, no ';' at all or a non-numeric prefix keeps the default 5.
      if (ix > 0)
      {
         String s = message.substring(0, ix);

         try
         {
            severity = Integer.parseInt(s);
         }
         catch(NumberFormatException nfe)
         {}
      }
   }

   public int getSeverity()
   {
      return severity;
   }

   public int compareTo(Object o)
   {
      Warning w = (Warning)o;

      // Lower severity numbers sort first; on equal severity the later lastSeen comes first.
      if (severity < w.severity)
      {
         return -1;
      }

      if (severity > w.severity)
      {
         return 1;
      }

      if (lastSeen > w.lastSeen)
      {
         return -1;
      }

      if (lastSeen < w.lastSeen)
      {
         return 1;
      }

      return 0;
   }

   void write(MvxSocket sock) throws IOException
   {
      sock.writeUTF(message);
      sock.writeLong(firstSeen);
      sock.writeLong(lastSeen);
      sock.writeInt(count);
   }

   public long getFirstSeen()
   {
      return firstSeen;
   }

   public String getMessage()
   {
      return message;
   }

   public long getLastSeen()
   {
      return lastSeen;
   }

   public int getCount()
   {
      return count;
   }

   public void setSeen()
   {
      count++;
      lastSeen = System.currentTimeMillis();
   }

   public String toString()
   {
      return message;
   }

   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
