/*
 * Records a display script by capturing the byte stream of a client session into a file. start()
 * first registers with the subsystem, then accepts one connection on the local port.
 * recordScript() copies every received byte into the shared static file stream. While recording, a
 * daemon thread waits for the user to press Enter and inserts marker records into the same stream.
 * Writes from both threads and closeFile lock ScriptRecorder.class, so a 5-byte marker record is
 * never split by a copied byte.
 */
package mvx.tst.common;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.util.KQLOG;

public class ScriptRecorder
{
  public static final int DEFAULT_LOCAL = 6900;
  public static PrintStream out = System.err;
  public static InputStream in = System.in;

  int localPort = DEFAULT_LOCAL;
  int port    = 6100;
  String address = "127.0.0.1";
  String clientAddr = "127.0.0.1";
  String dspScript = "script.dsp";
  String dbScript = "script.sql";

  MvxSocket sockClient = null;

  /**
   * The file is opened once and shared by all instances: openFile does nothing while it is open,
   * and closeFile sets it back to null.
   */
  private static BufferedOutputStream	script = null; 

  /**
   * An array is used so that it can serve as a lock and a shared flag at once; start() sets it
   * when recording ends or fails.
   */
  public static boolean	[]bReady = {false};

  /**
   * Writes a tag byte 3 and then x as 4 big-endian bytes. For example, 999999 is written as 3,
   * 0x00, 0x0F, 0x42, 0x3F. Nothing is written once the file is closed.
   */
  public void writeTestInt(int x)
  {
      try
      {
	  synchronized (ScriptRecorder.class)
	  {
	  if (script == null)
	      return;
	  script.write(3);
	  int y;

	  for (int i = 0; i < 4; ++i)
	  {
	      y = (x >> ((3 - i) * 8)) & 0xff;
	      script.write (y);
	  }
	  script.flush();
	  }

      } catch (Exception e)
      {
	  e.printStackTrace();
      }

  }
  /**
   * Each Enter pressed on the console adds the value 999999 and then 2 to the script, and a ':' is
   * echoed. It runs as a daemon so that it does not keep the JVM alive after recording ends.
   */
  private class ScriptMarker extends MvxThread
  {
    ScriptMarker()
    {
      setDaemon(true);
      start();
    }

    @Override
    public void runThread()
    {
      setName("ScriptMaker");
      try
      {
        while(true)
        {
          // Two bytes are consumed for each line end, so a platform with a one-byte line end would
          // need two presses per marker.
          if (ScriptRecorder.in.read() < 0) break; // CR, LF
          if (ScriptRecorder.in.read() < 0) break;
          writeTestInt(999999);
          writeTestInt(2);
          ScriptRecorder.out.print(":");
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace(ScriptRecorder.out);
      }
    }

  }

  public static void main(String[] args)
  {

    ScriptRecorder rec = new ScriptRecorder();
    for (int i = 0; i < args.length; ++i)
    {
      if (args[i].startsWith("/a") || args[i].startsWith("-a"))
      {
          rec.address = args[i].substring(2);
          println ("Subsystem address:" + rec.address);
      }
      else if (args[i].startsWith("/p") || args[i].startsWith("-p"))
      {
        try
        {
          rec.port = Integer.parseInt(args[i].substring(2));
          println ("Subsystem port:" + rec.port);
        }
        catch (NumberFormatException e)
        {
          println ("Invalid port: " + args[i]);
          printUsageInfo();
          return;
        }
      }
      else if (args[i].startsWith("/c") || args[i].startsWith("-c"))
      {
          rec.clientAddr = args[i].substring(2);
          println ("ME Client addr:"+rec.clientAddr);
      }
      else if (args[i].startsWith("/l") || args[i].startsWith("-l"))
      {
        try
        {
          rec.localPort = Integer.parseInt(args[i].substring(2));
          println ("LocalPort:"+rec.localPort);
        }
        catch (NumberFormatException e)
        {
          println ("Invalid localPort port: " + args[i]);
          printUsageInfo();
          return;
        }
      }
      else if (args[i].startsWith("/s") || args[i].startsWith("-s"))
      {
          rec.dspScript = args[i].substring(2);
          println ("Creating display script:"+rec.dspScript);
      }
      else if (args[i].startsWith("/b") || args[i].startsWith("-b"))
      {
          rec.dbScript = args[i].substring(2);
          KQLOG.E("Creating database script: " + rec.dbScript);
      }
      else
      {
        println ("Unknown option \"" + args[i] + "\"");
        printUsageInfo();
        return;
      }
    }
    // start() runs on this thread and sets bReady before it returns, so the wait below only blocks
    // if the flag is still unset.
    rec.start();

    synchronized(bReady)
    {
      if (!bReady[0])
        MvxThread.waitObject(bReady);
    }
  }

  private static void printUsageInfo()
  {
    KQLOG.E ("Usage: java ScriptRecorder [options]");
    KQLOG.E ("  /a<address>");
    KQLOG.E ("  /p<port number>");
    KQLOG.E ("  /l<localPort port number>");
    KQLOG.E ("  /s<display script name>");
    KQLOG.E ("  /b<database script name>");
  }

  void start()
  {
    try
    {
      println ("Connecting:"+address+":"+port);
      // The values 7, the local port, the client address and 98 are sent in this fixed order
      // before any script connection is accepted.
      MvxSocket sockSubs = new MvxSocket(1, address, port);
      sockSubs.writeInt(7);
      sockSubs.writeInt(localPort);
      sockSubs.writeUTF(clientAddr);
      sockSubs.writeInt(98);
      sockSubs.flush();
      sockSubs.close();

      MvxServerSocket sockServ = new MvxServerSocket(0, localPort);
      println("ScriptRecorder:"+localPort);
      println("Waiting for script connection");

      // Only one client connection is accepted, so each run records a single session.
      sockClient = (MvxSocket)sockServ.accept();
      println("Accepted");

      recordScript();
    }
    catch (IOException ex)
    {
      ex.printStackTrace(out);
    }
    synchronized(bReady)
    {
      bReady[0] = true;
      bReady.notify();
    }
    println("ScriptRecorder finished.");
  }

  int counter = 0;
  public static final String version =
  "$Revision: /main/DEV_12/SP_12.4.6/3 $";

  void recordScript()
  {
    byte [] buf = new byte[1];
    int      bytes = 0;
    int      len   = 0;
    try
    {
      openFile(dspScript);

      new ScriptMarker();

      // Reads one byte at a time, so len is 0 or 1. A negative result means the stream has ended
      // and stops the recording.
      while ((len = sockClient.readx(buf, 0, buf.length))>=0)
      {
        synchronized (ScriptRecorder.class)
        {
          script.write (buf, 0, len);
        }
        // A dot is printed at bytes 0, 255, 510 and so on. The check counter++ == 40 starts a new
        // line after every 41st dot.
        if ((bytes++) % 255 == 0)
        {
          out.print(".");
          out.flush();
          if (counter++ == 40) {counter = 0;println("");}
        }
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace(out);
    }
    println("");
    closeFile();
  }

  /**
   * Locks the same class monitor as the writes, so closing cannot interleave with a marker or a
   * copied byte.
   */
  static synchronized void closeFile()
  {
      try
      {
	  script.flush();
	  script.close();
	  script = null;
      } catch (Exception e)
      {
	  e.printStackTrace();
      }
  }

  public void flush()
  {
      try
      {
	  script.flush();
      } catch (IOException ex)
      {
	  ex.printStackTrace(out);
      }
  }

  static void openFile(String fileName) throws IOException
  {
    println("Open " + fileName);
    // A second call leaves the file that is already open in place and ignores the new name.
    if (script != null)
      return;

    OutputStream fileStream = new FileOutputStream (fileName);
    script = new BufferedOutputStream (fileStream);
  }

  public static void println(String str)
  {
    out.println(str);
    out.flush();
  }

  public static void print(String str)
  {
    out.print(str);
  }

}
