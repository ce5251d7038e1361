/*
 * Keeps open RLAFile objects for reuse, grouped by a name string in one shared table that maps
 * each name to an RLAStack. setFP creates the stack for a name the first time it is seen, sized by
 * numberOfCachedFP, and pushes the file. getFP pops a file back, or returns null when nothing was
 * ever stored under that name. removeLibrary detaches every stack whose name starts with a prefix
 * and closes the files it held. The table is locked while stacks are created or removed, and each
 * stack is locked on its own for push and pop.
 */
package brilalio;

import java.util.ArrayList;
import java.util.Enumeration;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

/**
 * The RLAFilePool class allows for reuse of open rla files.
 * <p>
 * The number of open files retained per file name is read from the
 * directory's RLA file pool setting; values outside 1..500 fall back to 10.
 *
 * <p>
 * $Revision: /main/DEV_12/SP_12.4.6/5 $
 *
 */
public class RLAFilePool
  {
  /**
   * Capacity given to each new RLAStack; setFP reads it only when a name is first stored, so a
   * later change affects only stacks created after it.
   */
  private static int numberOfCachedFP;
  
    private static MvxHashtable freeFilesContainer = new MvxHashtable();
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

    static
      {
      MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
      int value = mdir.getDbRLAFilePool();
      if (value<1 || value > 500)
        value=10;
      numberOfCachedFP=value;
      }

    /**
     * Unlike the static block, no 1..500 range check is applied here; stacks that already exist
     * keep the size they were built with.
     */
    public static void init (int nrCachedFiles)
      {
      numberOfCachedFP = nrCachedFiles;
      KQLOG.D("RLAFilePool.init: numberOfCachedFP="+numberOfCachedFP);
      }

    public static RLAFile getFP(String mdbName)
      {
      // A name with no stack yields null; a name whose stack exists yields whatever pop returns,
      // which removeLibrary treats as empty once it gives null.
      if (freeFilesContainer.containsKey(mdbName))
        {
        RLAStack stack = (RLAStack)freeFilesContainer.get(mdbName);
        synchronized (stack)
          { 
          return stack.pop();
          }        
        }
      return null;
      }

    public static boolean setFP(String mdbName, RLAFile fp)
      {
      // The containsKey check and the put share the table lock, so two callers storing the same
      // new name cannot each build a stack and lose one.
      synchronized (freeFilesContainer)
        {
        if (!freeFilesContainer.containsKey(mdbName))
          {
          freeFilesContainer.put(mdbName,new RLAStack(numberOfCachedFP));
          }
        } 

      RLAStack stack = (RLAStack)freeFilesContainer.get(mdbName);
      synchronized (stack)
        {
        // The result of push is passed back to the caller unchanged.
        return stack.push(fp);
        }
      }


    public static void removeLibrary(String lib)
      {
      ArrayList keys   = new ArrayList();
      ArrayList stacks = new ArrayList();
      // Matching is a plain prefix test, so lib "AB" removes both "AB" and "ABC" entries; keys are
      // gathered first and removed in a second loop, so the enumeration is not walked while
      // entries are deleted.
      synchronized (freeFilesContainer)
        {
        for(Enumeration en = freeFilesContainer.keys(); en.hasMoreElements();)
          {
	  String mdbName=(String)en.nextElement();
          if (mdbName.startsWith(lib))
            {
	    keys.add(mdbName);
	    stacks.add(freeFilesContainer.get(mdbName));
            }
         }
        for (int keyIndex=0;keyIndex<keys.size();keyIndex++)
          {
          freeFilesContainer.remove(keys.get(keyIndex));
          }
        }
      // Files are closed after the table lock is released, and a failing close is ignored so the
      // remaining files in every detached stack still get closed.
      RLAFile file;
      for (int i=0;i<stacks.size();i++)
        {
        RLAStack stack = (RLAStack)stacks.get(i);
        while ((file = stack.pop()) != null)
          {
          try
            {
            file.close();
            }
          catch (RLAException rlae)
            {
            }
          }         
        }
      }
    
    public static void poolNodeStatus(String mdbName)
      {
      RLAStack stack = (RLAStack)freeFilesContainer.get(mdbName);
      if (stack==null)
        return;
      System.out.println("**   name="+mdbName+"      nrInStack="+stack.nrInStack());

      }

    public static void poolStatus()
      {
      int i=0;
      int nrInContainer = freeFilesContainer.size();
      Enumeration enumContainer = freeFilesContainer.keys();
      System.out.println("*********************************");
      System.out.println("**   nrInContainer="+nrInContainer);
      // Names print four to a line: while i is 0, 1 or 2 the name is printed and i grows, and at
      // i==3 the fourth name ends the line and i resets, so six names give a line of four and a
      // line of two.
      while(enumContainer.hasMoreElements())
        {
        final String mdbName=(String)enumContainer.nextElement();
	freeFilesContainer.get(mdbName);
        if (i!= 3)
          {
          System.out.print(mdbName+"   ");
          i++;
          }
        else
          {
	  System.out.println(mdbName+"  ");
          i=0;
          }
        }
      System.out.println("*********************************");
      }
  }
