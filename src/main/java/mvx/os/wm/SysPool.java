/*
 * Keeps a pool of SysEntry objects grouped into stacks keyed by key plus flags, alongside a second
 * table of the same entries keyed by address plus port. addEntry pushes onto a group's stack and
 * wakes any waiters. findEntry pops the newest entry or, when an IVerify is set, takes the first
 * entry that passes verification, and waits up to a timeout when the stack is empty. Other lookups
 * scan every stack for an address, port or parent match and take that entry out. A separate table
 * holds one int pointer per key plus flags, set and read apart from the stacks.
 */
package mvx.os.wm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import mvx.util.MvxIntHashtable;

public class SysPool
{
   /**
    * Int value per key-plus-flags string, written by setBinPtr and read by findBinPtr; adding or
    * removing entries does not change it.
    */
   private MvxIntHashtable binTable = new MvxIntHashtable();
   /**
    * Maps key+flags strings to the Stack of entries for that group, e.g. key "A" with flags 3
    * gives "A3"; findEntry may create an empty stack on a miss.
    */
   private Hashtable pool = new Hashtable();
   /**
    * Maps addr+port strings to their entry, e.g. "host" with port 80 gives "host80"; size and
    * elements report this table, not the stacks.
    */
   private Hashtable addrPortIndex = new Hashtable();
   /**
    * When non-null, findEntry scans the stack for an entry this accepts instead of popping the top
    * one.
    */
   private IVerify verify = null;

   void setVerify(IVerify verify)
   {
      this.verify = verify;
   }

   public int size()
   {
      return addrPortIndex.size();
   }

   public Enumeration elements()
   {
      return addrPortIndex.elements();
   }

   public void addEntry(SysEntry se)
   {
      Stack s;

      synchronized(pool)
      {
         // Stack creation and push happen under the pool lock, so a concurrent findEntry cannot
         // create a second stack for the same key.
         String skey = se.key + se.flags;
         s = (Stack)pool.get(skey);

         if (s == null)
         {
            s = new Stack();
            pool.put(skey, s);
         }

         synchronized(s)
         {
            s.push(se);
            // Wakes threads blocked in findEntry's wait on this stack.
            s.notifyAll();
         }
      }

      // A later entry with the same addr+port replaces the earlier mapping in this table.
      addrPortIndex.put(se.addr + se.port, se);
   }

   public synchronized void removeEntry(SysEntry se)
   {
      Stack s;
      String skey = se.key + se.flags;

      s = (Stack) pool.get(skey);

      // Unknown group: nothing is removed, and the addr+port table is left unchanged too.
      if (s == null)
         return;

      removeEntry(s, se);
      addrPortIndex.remove(se.addr + se.port);
   }

   public synchronized SysEntry findEntry(String key, int flags)
   {
      // Default timeout of 1000 ms, waited in ten 100 ms slices.
      return findEntry(key, flags, 1000);
   }

   public synchronized Vector findBin(String key, int flags)
   {
      String skey  = key + flags;
      // Returns the group's live Stack, a Vector subclass, rather than a copy; null if the group
      // was never created.
      return (Vector)pool.get(skey);
   }

   public synchronized int findBinPtr(String key, int flags)
   {
      String skey  = key + flags;
      return binTable.getInt(skey);
   }

   public synchronized void setBinPtr(String key, int flags, int ptr)
   {
      String skey = key + flags;

      binTable.put(skey, ptr);
   }

   public synchronized SysEntry findEntry(String key, int flags, int timeout)
   {
      String skey = key + flags;
      Stack s = null;

      synchronized(pool)
      {
         s = (Stack)pool.get(skey);
         if (s == null)
         {
            s = new Stack();
            pool.put(skey, s);
            // The first lookup for a group only creates its empty stack and returns null without
            // waiting, so later addEntry calls and waiters share that stack.
            return null;
         }
      }

      synchronized(s)
      {
         if (s.isEmpty())                  // Is there an entry?
         {
            try
            {
               // Wait in ten slices for an entry to be added
               for (int i = 0; i < 10; i++)
               {
                  if (!s.isEmpty())
                     break;

                  // Each slice waits timeout/10 ms, so 1000 gives up to ten 100 ms waits, and the
                  // loop exits early once an entry appears; a timeout under 10 gives wait(0),
                  // which blocks until notified.
                  s.wait(timeout / 10);
               }

               if (s.isEmpty())
                  return null;
            }
            catch(Exception ex)
            {
               // An interrupt or any other failure while waiting yields null.
               return null;
            }
         }

         if (verify != null)
         {
            // The scan starts at the bottom of the stack, the oldest entry, and returns the first
            // accepted entry after removing it from the stack.
            Enumeration en = s.elements();

            while(en.hasMoreElements())
            {
               SysEntry se = (SysEntry)en.nextElement();

               try
               {
                  if (verify.verify(se))
                  {
                     removeEntry(s, se);
                     return se;
                  }
               }
               catch(Exception ex)
               {
                  ex.printStackTrace();
                  // An entry whose verification throws is dropped from the stack, and the scan
                  // goes on.
                  removeEntry(s, se);
               }
            }

            // Null when no entry passes verification, even though the stack was not empty.
            return null;
         }

         // Without a verifier the newest entry is taken; this path and the verify path remove from
         // the stack only, so the addr+port table still holds the entry.
         return (SysEntry)s.pop();
      }
   }

   public synchronized SysEntry findByParent(String key, int flags, SysEntry seParent)
   {
      Enumeration en;
      // Unlike findEntry, a missing group here returns null without creating a stack.
      Stack s = (Stack)pool.get(key + flags);

      if (s == null)
         return null;

      synchronized(s)
      {
         en = s.elements();

         while(en.hasMoreElements())
         {
            SysEntry se = (SysEntry)en.nextElement();

            if (!se.parentAddr.equals(seParent.addr)) continue;
            if (se.parentPort != seParent.port)       continue;

            // Goes through the public removeEntry, which also drops the addr+port mapping, and
            // returns at once without touching the rest of the enumeration.
            removeEntry(se);
            return se;
         }

         return null;
      }
   }

   public synchronized SysEntry findLocation(SysEntry seLoc)
   {
      return findLocation(seLoc.addr, seLoc.port);
   }

   /**
    * Scans every group in turn and takes out the first entry whose address and port match, from
    * both its stack and the addr+port table.
    */
   public synchronized SysEntry findLocation(String addr, int port)
   {
      Enumeration en = pool.elements();

      while(en.hasMoreElements())
      {
         Stack s = (Stack)en.nextElement();

         if (!s.isEmpty())
         {
            Enumeration ens = s.elements();

            while(ens.hasMoreElements())
            {
               SysEntry se = (SysEntry)ens.nextElement();

               if (se.addr.equals(addr) && (se.port == port))
               {
                  removeEntry(s, se);
                  addrPortIndex.remove(se.addr + se.port);
                  return se;
               }
            }
         }
      }

      return null;
   }

   public synchronized void removeAll()
   {
      Enumeration en = pool.elements();

      while(en.hasMoreElements())
      {
         Stack s = (Stack)en.nextElement();

         if (!s.isEmpty())
         {
            Enumeration ens = s.elements();

            while(ens.hasMoreElements())
            {
               SysEntry se = (SysEntry)ens.nextElement();
               // Every pooled entry is disconnected before both tables are cleared; the bin
               // pointer table is kept.
               se.disconnect();
            }
         }
      }

      addrPortIndex.clear();
      pool.clear();
   }

   public synchronized void removeByParent(String parentAddr, int parentPort)
   {
      Enumeration en = pool.elements();

      while(en.hasMoreElements())
      {
         Stack s = (Stack)en.nextElement();

         if (!s.isEmpty())
         {
            // Walks a clone, so entries can be removed from the real stack during the walk; every
            // match is disconnected and removed, not just the first.
            Enumeration ens = ((Stack)s.clone()).elements();

            while(ens.hasMoreElements())
            {
               SysEntry se = (SysEntry)ens.nextElement();

               if (se.parentAddr.equals(parentAddr) && (se.parentPort == parentPort))
               {
                  se.disconnect();
                  removeEntry(s, se);
                  addrPortIndex.remove(se.addr + se.port);
               }
            }
         }
      }
   }

   public synchronized void removeByAddr(String addr, int port)
   {
      Enumeration en = pool.elements();

      while(en.hasMoreElements())
      {
         Stack s = (Stack)en.nextElement();

         if (!s.isEmpty())
         {
            // Same clone-and-remove walk as removeByParent, but matching the entry's own address
            // and port.
            Enumeration ens = ((Stack)s.clone()).elements();

            while(ens.hasMoreElements())
            {
               SysEntry se = (SysEntry)ens.nextElement();

               if (se.addr.equals(addr) && (se.port == port))
               {
                  se.disconnect();
                  removeEntry(s, se);
                  addrPortIndex.remove(se.addr + se.port);
               }
            }
         }
      }
   }

   /**
    * Removes the first element identical to se by reference, not merely equal to it; if se is not
    * present the vector is left unchanged.
    */
   synchronized void removeEntry(Vector v, SysEntry se)
   {
      int l = v.size();

      for (int i = 0; i < l; i++)
      {
         SysEntry sev = (SysEntry)v.elementAt(i);
         if (sev == se)
         {
            v.removeElementAt(i);
            break;
         }
      }
   }

   /**
    * Callback used by findEntry: true accepts an entry, and an exception drops that entry from its
    * stack.
    */
   interface IVerify
   {
      public boolean verify(SysEntry se) throws Exception;
   }

   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
