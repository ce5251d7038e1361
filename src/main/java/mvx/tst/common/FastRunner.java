/*
 * Runs a script class for a chosen number of clients in parallel and waits until every client has
 * finished. It builds an argument array for each client and starts one FastRunnerThread per
 * client. Main then waits on the shared MEScriptPlayer.readyCount lock until the ready count plus
 * failedCount reaches the client count, and prints a summary.
 */
package mvx.tst.common;

import mvx.util.KQLOG;

/**
 * This class is a small skeleton that can be used
 * to run several ME script sessions in parallel.
 *
 */

class FastRunner
{
  public static final String version =
  "$Revision: /main/DEV_12/SP_12.4.6/2 $";

  public static void main(String[] args)
  {
    if (args.length <2)
    {
      KQLOG.E("use FastRunner <script> <clientsNo> [Scriptargs]");
      System.exit(1);
    }

    int cono = -1;
    int local = 19999;
    int sc = 2;

    // args[0] names the script class and args[1] gives the client count; a count that is not a
    // number throws NumberFormatException.
    int nClients = Integer.parseInt(args[1]);
    if (args.length>2)
    {
      if (args[2].startsWith("/C") ||args[2].startsWith("-C") )
      {
        cono = Integer.parseInt(args[2].substring(2));
      }
      if (args[2].startsWith("/L") ||args[2].startsWith("-L"))
      {
        local = Integer.parseInt(args[2].substring(2));
        // Only /L moves the first pass-through script argument to index 3; a /C option is skipped
        // for each client by first++ below.
        sc++;
      }
    }

    KQLOG.D("Running: "+ nClients);

    long time = System.currentTimeMillis();

    // Wait for the user before starting the clients
    try
    {
      System.out.println ("Press <enter>...");
      System.in.read ();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }


    for (int i = 0; i < nClients; ++i)
    {
      //Start clients
      int pc = 0;
      int first = sc;
      String [] parms =new String[args.length-sc + 1];
      // Each client gets a local port counting down from local: with the default 19999, client 2
      // gets /l19997. cono is counted up the same way, so /C100 gives /c100, /c101, and so on.
      parms[pc++] = "/l"+Integer.toString(local-i);
      if (cono>-1)
      {
        parms[pc++] = "/c"+Integer.toString(cono++);
        first++;
      }
      for (int j = first; j<args.length; ++j)
      {
        parms[pc++] = args[j];
      }

      new FastRunnerThread(args[0], parms,i);
    }

    // Wait until all clients are ready or failed
    synchronized(MEScriptPlayer.readyCount)
    {
      while ((MEScriptPlayer.readyCount[0] + MEScriptPlayer.failedCount) < nClients)
      {
        try
        {
          MEScriptPlayer.readyCount.wait();
        } catch (Exception ex)
        {
          break;
        }
      }
    }

// Generate summary

    int total = (int) (System.currentTimeMillis() - time);

    // The time is measured from before the Enter prompt, so it includes that wait, and it is
    // printed in whole seconds.
    System.err.println("Total ready: " + MEScriptPlayer.readyCount[0] +
		    " failed: " + MEScriptPlayer.failedCount + " time: " + total / 1000);
  }
}
