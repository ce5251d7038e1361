/*
 * Runs one daemon thread that ends condemned threads after a grace period. kill adds a live thread
 * to a shared condemned list; for an MvxThread it also sets the condemned flag and a grace count
 * and runs its preCleanup, and the first call starts the killer thread. Every second the killer
 * walks the list under its lock. For each MvxThread it counts the grace down, then arms a kill
 * flag with ten more passes, then calls kill, or impales a forced undead thread, while plain
 * Threads are interrupted on each pass. Threads that are no longer alive are dropped from the
 * list.
 */
package mvx.os.wm;

import java.util.Enumeration;
import java.util.Vector;

import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.util.KQLOG;

public class ThreadKiller extends MvxThread
{
   /**
    * Threads awaiting termination; also the lock that keeps kill calls apart from the killer's
    * pass over the list.
    */
   static Vector condemnedList = new Vector();
   /**
    * Set once the single killer thread is started; kill reads and writes it only under the
    * condemnedList lock.
    */
   static boolean isRunning = false;
   
   ThreadKiller()
   {
      super();
      
      setName("ThreadKiller");
      setDaemon(true);
      
      // The thread starts itself from the constructor, so creating a ThreadKiller is enough to
      // launch it.
      start();
   }
   
   @Override
   public void runThread()
   {
      KQLOG.D("ThreadKiller starting");
      
      try
      {
         // Runs until this killer is itself condemned; each pass ends with a one-second sleep, so
         // grace values count passes of about a second.
         while(!isCondemned())
         {
            try
            {
               // check condemnedList
               synchronized(condemnedList)
               {
                  if (condemnedList.size() > 0)
                  {
                     Enumeration en = condemnedList.elements();
                     
                     while(en.hasMoreElements())
                     {
                        boolean bStop = true;
                        Thread t = (Thread)en.nextElement();
                        
                        if (t instanceof MvxThread)
                        {
                           MvxThread mt = (MvxThread)t;
                           
                           // A positive grace is only decremented; nothing else happens to the
                           // thread in this pass.
                           if (mt.getGrace() > 0)
                           {
                              bStop = false;
                              mt.setGrace(mt.getGrace() - 1);
                           }
                        }
                        
                        if (bStop)
                        {
                           if (t.isAlive())
                           {
                              if (t instanceof MvxThread)
                              {
                                 MvxThread mt = (MvxThread)t;
                                 
                                 // Second stage: an earlier pass armed killMe, so the thread is
                                 // now killed.
                                 if (mt.getKillMe())
                                 {
                                    KQLOG.L("ThreadKiller: Stopping thread: " + mt.getThreadId() + " " + t.getName());
                                    
                                    // A forced, undead thread gets its owning GenericVM's status
                                    // set to 3 and is impaled; continue keeps it on the list so
                                    // later passes try again.
                                    if (mt.isUndead() && mt.getForceKill())
                                    {
                                       ThreadGroup tg = mt.getThreadGroup();
                                       
                                       if (tg instanceof MvxThreadGroup)
                                       {
                                          MvxThreadGroup mtg = (MvxThreadGroup)tg;
                                          
                                          GenericVM gvm = (GenericVM)mtg.getOwner();
                                          gvm.setStatus(3);
                                          
                                          KQLOG.L("ThreadKiller: Try to stop undead: " + t.getName());
                                          
                                          mt.impale(); // Try to kill it
                                       }
                                       
                                       continue;
                                    }
                                    
                                    // Grace is reset before kill, so the thread gets another full
                                    // grace period of passes before the next attempt.
                                    mt.setGrace(SysParms.getGRACE());
                                    mt.kill();
                                 }
                                 else
                                 {
                                    // First stage after the grace runs out: only arm killMe and
                                    // allow ten more passes before the real kill.
                                    mt.setKillMe(true);
                                    mt.setGrace(10);
                                 }
                              }
                              else
                              {
                                 KQLOG.L("ThreadKiller: Stopping thread: " + t.getName());
                                 // Threads that are not MvxThreads have no grace and are
                                 // interrupted on every pass while alive.
                                 t.interrupt();
                              }
                           }
                           else
                              condemnedList.removeElement(t);
                        }
                     }
                  }      
               }
               
            }
            catch(Exception ex)
            {
               // A failure during a pass is logged, and the loop keeps running.
               KQLOG.EX(ex);
            }
            
            // Interrupting the killer during this sleep ends runThread through the catch below.
            Thread.sleep(1000);
         }
      }
      catch(InterruptedException ex)
      {
         // This is fine
      }
      finally
      {
         KQLOG.D("ThreadKiller finished");
      }
   }

   public static void kill(Thread t)
   {
      // Uses the system-wide grace from SysParms, without forcing.
      kill(t, SysParms.getGRACE(), false);
   }
   
   public static void kill(Thread t, int grace)
   {
      kill(t, grace, false);
   }   
   
   static void kill(Thread t, int grace, boolean bForce)
   {
      synchronized(condemnedList)
      {
         // Starts the single killer on first use; the check and the start sit under the list lock,
         // so concurrent callers start only one.
         if (!isRunning)
         {
            new ThreadKiller();
            isRunning = true;
         }
            
         
         // Dead threads and the killer itself are ignored, though the killer is still started.
         if (!t.isAlive())
            return;
         
         if (t instanceof ThreadKiller) // Can not kill killer
            return;
         
         if (t instanceof MvxThread)
         {
            MvxThread mt = (MvxThread)t;
            
            // Only MvxThreads get the condemned flag, grace, force and preCleanup; other threads
            // are listed as they are.
            mt.setCondemned(true);
            mt.setGrace(grace);
            
            if (bForce)
               mt.setForceKill();
            
            mt.preCleanup();
            
            KQLOG.D("Grace period " + grace + " started for thread: " + mt.getName());
         }
         
         condemnedList.addElement(t);
      }
   }
   
   static void kill(Vector v, int grace, boolean bForce)
   {
      // Holding the lock across the batch means the killer sees none or all of these threads in a
      // pass; each per-thread kill re-enters the same monitor.
      synchronized(condemnedList)
      {
         Enumeration en = v.elements();
         
         while(en.hasMoreElements())
            kill((Thread)en.nextElement(), grace, bForce);
      }
   }   
   
   static void kill(Thread[] tl, int grace, boolean bForce)
   {
      synchronized(condemnedList)
      {
         for (int i = 0; i < tl.length; i++)
            kill(tl[i], grace, bForce);
      }
   }      
   
   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
