/*
 * Runs one script client on its own thread, and the constructor starts that thread at once. A
 * failure of any kind is added to the shared failed count, and FastRunner's waiting main thread is
 * then woken.
 */
package mvx.tst.common;

import java.util.Random;

import mvx.util.KQLOG;

/**
 * This class is a helper for the FastRunner class
 *
 */

class FastRunnerThread extends Thread
{
  String [] parms = null;
  int nr;
  String script;

  public static final String version =
  "$Revision: /main/DEV_12/SP_12.4.6/3 $";

  FastRunnerThread(String script, String [] parms, int nr)
  {
    this.script = script;
    this.parms = parms;
    this.nr = nr;
    start();
  }

  @Override
  public void run()
  {
    MEScriptPlayer mp;
    try
    {
      Random r = new Random(System.currentTimeMillis());
      // The delay lies in 0..100*nr ms after the sign is flipped, so thread 0 never sleeps and
      // thread 3 sleeps at most 300 ms.
      int n = r.nextInt()%(1+100*nr);
      if (n<0)n=-n;
      KQLOG.D("Sleep "+n);
      // Find class and instantiate
      try
      {
        // The script must be a MEScriptPlayer subclass in mvx.tst.script that has a no-argument
        // constructor.
        mp = (MEScriptPlayer)Class.forName("mvx.tst.script."+script).newInstance();
        mp.threadNo = nr;
        Thread.sleep(n);
        mp.parseArgs(parms);
        mp.runSession();
      }
      catch (Throwable t)
      {
        // Without the notifyAll, FastRunner's wait loop would not recheck its ready plus failed
        // total.
        synchronized(MEScriptPlayer.readyCount)
        {
          MEScriptPlayer.failedCount++;
          MEScriptPlayer.readyCount.notifyAll();
        }
        t.printStackTrace();
        KQLOG.E("Failed:"+MEScriptPlayer.failedCount);
      }

    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

  }
}
