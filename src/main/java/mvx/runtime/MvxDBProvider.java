package mvx.runtime;

import java.util.Enumeration;
import java.util.StringTokenizer;

import brilalio.RLAFilePool;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.sql.DescriptionProvider;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxIndexHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Inits a provider handling MDB access.
 * <pre>
 * USAGE:
 *
 * 1. Create a Provider instance :
 *    <CODE>MvxDBProvider provider = new MvxDBProvider(MvxSession privateSession);</CODE>
 *
 * 2. Get instance :
 *    <CODE>MDB mdb = privider.getMDB("mdbname");</CODE>
 *
 * 3. Work on instance MDB.
 *
 * 4. A new callLevel is started when entering a program, procedure ...
 *    <CODE>privider.newCallLevel();</CODE>
 *
 * 5. CALL ends call level and cleans up the overrides and mdbs
 *    of the current callLevel.
 *     <CODE>privider.endCall();</CODE>
 *
 * </pre>
 */
public class MvxDBProvider {
   private static String SCHEMA_SEP=null;

   /**
    *    DB strategy variable
    */
   public static byte DB_STRATEGY=0;

   private int nrOfCallLevels = 256;
   private int callLevel = 0; // current call level
   private MvxSession session = null;

   /**
    * Hashtables of GenericMDBs
    */
   private MvxHashtable[] MDBInstances = new MvxHashtable[nrOfCallLevels];

   /**
    * Hash table of overrides
    */
   private MvxHashtable[] overrides = new MvxHashtable[nrOfCallLevels];

   /**
    * Hash table of duplicate objects
    */
   private MvxHashtable dupObjects = null;

   private static String[] cachedMDB=null;
   //Cached files for one running program
   private MvxIndexHashtable tempCachedMDB = null;

   /**
    * Hash table of OpenQueryFiles
    */
   private MvxHashtable[] oqfs = null;

   static
   {
      initParameters();
   }

   //Revision information
   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/33 $";

   public MvxDBProvider(MvxSession session)
   {
       this.session = session;
   }

   /**
    * This method indicates this mdb is duplicated and needed at one level above
    * the current call level
    */
   public void cacheMDB(String mdb)
   {
       if(tempCachedMDB==null)tempCachedMDB = new MvxIndexHashtable();
       tempCachedMDB.put(mdb, callLevel);
   }

   /**
    * Delivers an mdb instance with the given name.
    * If no such instance exists already, it is created.
    */
   public GenericMDB getMDB(String mdb)
   {
      return getMDB(mdb,null);
   }
   /**
    * Delivers an mdb instance with the given name.
    * If no such instance exists already, the given instance is reused
    * or a new one is created.
    */
   public GenericMDB getMDB(String mdb,GenericMDB db)
   {
     return getMDB(mdb,db,0);
   }

   public GenericMDB getMDB(String mdb,GenericMDB db,int relativeCallLevel)
   {
       //Get rid of trailing spaces
       if(mdb!=null &&
          mdb.charAt(mdb.length()-1)==' ')
          mdb=mdb.trim();

       GenericMDB gdb=null;
       String realMDBName = null;
       if(MDBInstances[callLevel + relativeCallLevel]==null)
       {
           MDBInstances[callLevel + relativeCallLevel]=new MvxHashtable();
       }
       else
       {
           if(tempCachedMDB!=null)
           {
              if(tempCachedMDB.get(mdb)!=-1)
              {
                gdb = createMDB(mdb,6);
                MDBInstances[callLevel].put(mdb,gdb);
                return gdb;
              }
           }

           if((gdb = (GenericMDB)MDBInstances[callLevel + relativeCallLevel].get(mdb)) != null)
           {

              return gdb;
           }
       }

      /**
       * If an override exists use realMDBName and shared status
       * from the override object
       */
      MvxOvrObject ovr = null;
      if(overrides[callLevel+relativeCallLevel]!=null)ovr =(MvxOvrObject)overrides[callLevel + relativeCallLevel].get(mdb);
      if(ovr != null)
      {
          if(ovr.isShared()==false)
          {
              realMDBName = ovr.getMDBName();
              String dupName = null;
              //Check for db duplicated by CPYF
              if(dupObjects != null)
              {
                  dupName = (String)dupObjects.get(realMDBName);
                  if(dupName != null)
                  {
                     gdb = createMDB( dupName,1);
                     if (ovr.getTable() != null)
                     {
                        gdb.setOVR(4,ovr.getLF());
                        gdb.setTable( ovr.getTable(), ovr.getLF());
                     }
                     MDBInstances[callLevel + relativeCallLevel].put(mdb,gdb);
                     return gdb;
                  }
              }
              else if(dupObjects==null || dupName==null)
              {
                  gdb = createMDB( realMDBName,4);
                  gdb.setOVR(4,ovr.getLF());
                  if (ovr.getTable() != null)
                  {
                    gdb.setOVR(4,ovr.getLF());
                    gdb.setTable( ovr.getTable(), ovr.getLF());
                  }
                  int delay=-1;
                  if((delay=ovr.getDelay())>=0)
                    gdb.setOvrDelay(ovr.getLF(),delay);
                  MDBInstances[callLevel + relativeCallLevel].put(mdb,gdb);
                  return gdb;
              }

              gdb=createMDB( realMDBName,DB_STRATEGY);

              if (ovr.getTable() != null && !ovr.getTable().startsWith("QTEMP"))
                  gdb.setTable( ovr.getTable(), ovr.getLF());
              int delay=-1;
              if((delay=ovr.getDelay())>=0)
                gdb.setOvrDelay(ovr.getLF(),delay);
              MDBInstances[callLevel + relativeCallLevel].put(mdb,gdb);
              return gdb;
          }
          else // for shared override the MDB must share the same RamDB
          {

              int lev = callLevel+relativeCallLevel;

              do {
                 if (lev > 0 && MDBInstances[--lev] != null)
                    gdb = (GenericMDB)MDBInstances[lev].get(mdb);
              } while (lev > 0 && gdb == null);
              if (gdb != null) // found a MDB instance to sync and share
              {
                 // if mdb-methods are called from a runable setTable etc should be called otherwise skip this.
                 if (db != null && db.getJobNr() == session.DSJNU)
                 {
                     MDBInstances[callLevel + relativeCallLevel].put(mdb,db);
                     db.session = session;
                     db.syncPosFromMDB(gdb,ovr.getLF(),true);
                     int lfn = gdb.getDefinition().getLFNumber(ovr.getLF());
                     if (lfn >= 0 && gdb.getOpen(lfn) > 0)
                        db.setOpen(lfn,gdb.getOpen(lfn));
                     if (ovr.getTable() != null)
                     {
                         /** Instead of setOVR --> */
                         if(ovr.getLF()==null)
                            gdb.setTable(ovr.getTable(),-1);
                         else
                            gdb.setTable(ovr.getTable(),ovr.getLF());
                         /* <-- */
                     }
                     return db;
                 }
                 GenericMDB tmpMDB = null;
                 if(dupObjects!=null && (realMDBName = (String)dupObjects.get(mdb))!=null)
                     tmpMDB = createMDB(realMDBName,1);
                 else
                 {
                     tmpMDB = createMDB(ovr.getMDBName(),4);
                     tmpMDB.setOVR(4,ovr.getLF());
                 }
                 tmpMDB.syncPosFromMDB(gdb,ovr.getLF(),true);
                 if (ovr.getTable() != null)
                 {
                    /** Instead of setOVR --> */
                    if(ovr.getLF()==null)
                       tmpMDB.setTable(ovr.getTable(),-1);
                    else
                       tmpMDB.setTable(ovr.getTable(),ovr.getLF());
                    /* <-- */
                 }
                 MDBInstances[callLevel + relativeCallLevel].put(mdb,tmpMDB);
                 return tmpMDB;
             }

          }
      }


      /**
       * Source has been duplicated. Thus replace source name
       * with duplicate name. mdb should not be the instance name in this case
       */
      if( dupObjects!=null )
      {
          realMDBName = (String)dupObjects.get(mdb);
          if(realMDBName != null)
          {
              gdb=createMDB( realMDBName,1);
              MDBInstances[callLevel + relativeCallLevel].put(mdb,gdb);
              return gdb;
          }
      }

      /**
       * The db has been created more than NEB.open() in the same job thread
       */
       if(db!=null)
       {
           boolean stratInited=false;
           if(db.getJobNr()!=session.DSJNU)
           {
                /**
                 * The MDB changed its table name
                 */
                if (db.tablesModified() ) {
                    if( db.getStratType() == 5 )
                        db = createMDB(mdb, 5);
                    else
                        db = createMDB(mdb, DB_STRATEGY);
                }

                db.reset();
                db.setJobNr(session.DSJNU);
                db.session = session;
                // For RAM databases, init with the create time mode.
                if( db.getStratType() == 5 )
                {
                    db.init(5);
                }
                else
                {
                    stratInited=true;
                    db.init(DB_STRATEGY);
                }
           }

           if(!stratInited
              && db.getStratType() == 1)
           db.init(DB_STRATEGY);

           /** Assign appropriate table name
            * based on strategy.
            * This method setTable() is overridden for every mode.
            **/
           if(session.getSimLIB()!=null)
           {
              int nrOfLFs=db.getNrOfLFs();
              for(int i=0;i<nrOfLFs;i++)
              {
                if(db.getStratType()==3
                   || db.getStratType()==2)
                     db.setTable(null,i);
              }
           }

           MDBInstances[callLevel + relativeCallLevel].put(mdb,db);
           return db;
       }
       gdb=createMDB( mdb, DB_STRATEGY);
       MDBInstances[callLevel + relativeCallLevel].put(mdb,gdb);
       return gdb;
   }


   /**
    * Opens an mdb. A duplicated file is opened from its duplicate,
    * otherwise the instance is delivered by getMDB.
    * **/
   public GenericMDB open(String mdb)
    {
        int relativeCallLevel=0;
        if(dupObjects != null)
        {
            //Check whether the file has been duplicated
            String realMDBName = (String)dupObjects.get(mdb);
            if(realMDBName != null)
            {
                GenericMDB gdb = createMDB( realMDBName,1);
                MDBInstances[callLevel + relativeCallLevel].put(mdb, gdb);
                return gdb;
            }
        }
        return getMDB(mdb,null,0);
    }

   /**
    * Create an override entry for shared and non shared overrides
    * @param relativeCallLevel Override level relative to call level (0 for current)
    * @param table is the physical name of database
    */
   public boolean ovrdbf(String from, String to,
                         boolean shared,int relativeCallLevel,
                         String table)
    {
        int sepIndex=-1;
        String lf = null;
        /** System has long table names (>6)
         *  (System tables have mixed case. Clean up here */
        if (table != null &&
           ((table.length()>6
                &&(table.charAt(table.length()-1)>='0'
                   && table.charAt(table.length()-1)<='9'))
             ||table.endsWith("RR")) )
                  table = table.substring(0,table.length()-2);

        if((from.length()>6 && from.charAt(from.length()-1)>='0' && from.charAt(from.length()-1)<='9')||from.endsWith("RR"))
        {
            lf=from.substring(from.length()-2);
            from = from.substring(0,from.length()-2);
        }

    	if (from.length() > 6
       		   && from.charAt(from.length()-2) == 'J'
       		   && from.charAt(from.length()-1) >= 'A'
       		   && from.charAt(from.length()-1) <= 'Z')
    	{lf = from.substring(from.length() - 2);
       	 to = from;
       	 // If the table name doesn't include a library, the table name
       	 // is not used for the logical file.
       	 if (table != null
       		    && (table.indexOf(SCHEMA_SEP) < 0
       		    || table.indexOf('.') < 0))
       	 {
       		table = null;
       	  }
    	}

        if(from.endsWith("**"))
        {
            lf = null;
            from = from.substring(0, from.length()-2);
        }
        else
        	if(lf==null) lf = "RR";

        KQLOG.D ( "OVRDBF" );
        KQLOG.D("FROM: "+from);
        KQLOG.D("LF: "+lf);
        if(to == null)to = from;
        KQLOG.D("TO: "+to);

        if(overrides[callLevel + relativeCallLevel]==null)
        {
            overrides[callLevel + relativeCallLevel]=new MvxHashtable();
            if(relativeCallLevel==-1 && overrides[callLevel]==null) //Override should always be available at callLevel.
                overrides[callLevel] = new MvxHashtable();
        }

        String toMDB=null;
        if((sepIndex=to.indexOf(SCHEMA_SEP))>0
           || (sepIndex=to.indexOf("."))>0)
        {
          toMDB = to.substring(sepIndex+1);
          if (to.startsWith("QTEMP"))
          {
          	toMDB = to.substring(sepIndex+1);
          	to = to.substring(sepIndex+1);
          	sepIndex = -1;
          }
          else
          {
          	toMDB = from;
          }
        }
        else toMDB=to;

        if((toMDB.length()>6 && toMDB.charAt(toMDB.length()-1)>='0' && toMDB.charAt(toMDB.length()-1)<='9'))
        {
          toMDB=toMDB.substring(0,toMDB.length()-2);
          to=to.substring(0,to.length()-2);
        }

        String newTable=null;
		if (table != null)
		{
			newTable = table;
		}
		else if(sepIndex>0)
        {
          newTable=to.replace('.',SCHEMA_SEP.charAt(0));
        }
        else newTable=null;
        if (newTable == null && !to.equals(from) && newTable == null && to.indexOf("_OSS") < 0) // select file in different library,
        	// ovrdbf FROM=member, TO=library.file
        	newTable = to;
        MvxOvrObject obj = new MvxOvrObject(from,lf,newTable,shared,callLevel + relativeCallLevel);
        overrides[callLevel + relativeCallLevel].put(toMDB,obj);
        if(relativeCallLevel==-1)
            overrides[callLevel].put(toMDB,obj);

        GenericMDB gdb=null;

        if(MDBInstances[callLevel + relativeCallLevel]==null)
            MDBInstances[callLevel + relativeCallLevel]=new MvxHashtable();

        if(shared)
        {
             // If the RamDB instance belongs to a local duplicate it must be used
            if((dupObjects!=null && dupObjects.containsKey(toMDB)))
            {
              if(MDBInstances[callLevel + relativeCallLevel].get(toMDB)==null)
              {
                  gdb = createMDB(from,1);
                  MDBInstances[callLevel + relativeCallLevel].put(toMDB,gdb);
              }

            }
            else
            {

                if((gdb = (GenericMDB)MDBInstances[callLevel + relativeCallLevel].get(toMDB))==null)
                {
                    gdb=createMDB(from,4);
                    gdb.setOVR(4,lf);
                }
                if (newTable != null && !to.startsWith("QTEMP"))
                {
                    gdb.setOVR(4,lf);
                    gdb.setTable( newTable, lf );
                }
                else if (newTable == null && !to.startsWith("QTEMP"))
                {
                    gdb.setOVR(4,lf);
                }

                MDBInstances[callLevel + relativeCallLevel].put(toMDB,gdb);
            }

        }
        else
        {
            if((gdb = (GenericMDB)MDBInstances[callLevel + relativeCallLevel].get(from))!=null)
                if (newTable != null )
                {
                    gdb.setOVR(4,lf);
                    gdb.setTable( newTable, lf );
                }
        }

        return true;
    }


   public void removeLibrary(String lib)
   {
       RLAFilePool.removeLibrary(lib);
   }

   public boolean ovrdbf(String from, long delay, int relativeCallLevel)
    {
        String lf=null;
        KQLOG.D ( "OVRDBF with delay: "+delay);
        if((from.length()>6 && from.charAt(from.length()-1)>='0' && from.charAt(from.length()-1)<='9')||from.endsWith("RR"))
        {
            lf=from.substring(from.length()-2);
            from = from.substring(0,from.length()-2);
        }
        if(from.length()>6 && from.charAt(from.length()-2) == 'J'
           && from.charAt(from.length()-1) >= 'A'
           && from.charAt(from.length()-1) <= 'Z') lf = from.substring(from.length()-2);
        if(lf==null) lf = "RR";
        GenericMDB gdb = null;
        if(MDBInstances[callLevel + relativeCallLevel]!=null && (gdb = (GenericMDB)MDBInstances[callLevel + relativeCallLevel].get(from))!=null)
        {
            gdb.setOvrDelay(lf,(int)delay);
        }

        if(overrides[callLevel + relativeCallLevel]==null)
            overrides[callLevel + relativeCallLevel]=new MvxHashtable();
        overrides[callLevel + relativeCallLevel].put(from,new MvxOvrObject(from,
                                                                           from.replace('.',SCHEMA_SEP.charAt(0)),
                                                                           lf,
                                                                           false,callLevel + relativeCallLevel,
                                                                           (int) delay));
        return true;
    }



   /**
    * Create copy of file
    *
    */
   public void cdupobj(MvxRecord rec,int relativeCallLevel)
   {
	   MvxString sourceName = new MvxString(10);
	   rec.reset();
       sourceName.clear();
       rec.getString(sourceName);
       String str=sourceName.toStringRTrim();
       KQLOG.D("'"+str+"'");
       cdupobj(str,str,relativeCallLevel);
   }



   public void cdupobj(String from, String to,int relativeCallLevel)
   {
       KQLOG.D ( "CDUPOBJ:" );
       KQLOG.D("FROM: "+from);
       KQLOG.D("TO: "+to);
       if(to==null)to=from;
       GenericMDB gdb = null;

       /**
        * Hashtable of dupObjects could have a life time
        * longer than callLevel
        */
       if(dupObjects==null) dupObjects = new MvxHashtable();
       GenericMDB dup=null;
       /*
        * If (to) file has already been duplicated,
        * delete its content only
        */
       String dup_name=null;
       if( (dup_name=(String)dupObjects.get(to))!=null )
       {
         dup=getMDB(dup_name,null,relativeCallLevel);
         dup.DELET_ALL();
         return ;
       }
       /*
        * Register the file in duplication list
        */
       dupObjects.put(to,from);
       /*
        * If mdb for (to) was created in this callLevel use it
        * otherwise create it brand new at current callLevel
        */
       if(MDBInstances[callLevel +  relativeCallLevel]!=null
          && (gdb=(GenericMDB)MDBInstances[callLevel + relativeCallLevel].get(to))!=null )
       {
          (gdb).init(1);
       }
       else
       {
           gdb = createMDB(from, 1);
       }
       // Now check all previous call levels whether any instance of this file exists
       for(int i=0; i < callLevel + relativeCallLevel; i++)
       {
           GenericMDB g = null;
           if(MDBInstances[i]!=null && (g=(GenericMDB)MDBInstances[i].get(to))!=null)
            (g).init(1);
       }
       if(MDBInstances[callLevel+relativeCallLevel]==null)
           MDBInstances[callLevel+relativeCallLevel]=new MvxHashtable();
       MDBInstances[callLevel+relativeCallLevel].put(to,gdb);
   }

   /**
    * end the current level
    */
   public void endCall()
   {
      if(overrides[callLevel]!=null)
      {
          GenericMDB gdb = null;
          int level = callLevel;

          Enumeration e = overrides[callLevel].keys();

          while(e.hasMoreElements() )
          {
              GenericMDB synchToGdb = null;
              String mdb = (String)e.nextElement();
              MvxOvrObject moo = (MvxOvrObject)overrides[callLevel].get(mdb);
              if(moo.isShared())
              {
                level = callLevel;
                gdb = MDBInstances[callLevel]!=null ? (GenericMDB)MDBInstances[callLevel].get(mdb) : null;
                int ovrLevel = moo.getOvrLevel();
                //find the instance at a lower level to synchronize to
                while(synchToGdb==null && (level > ovrLevel))
                {
                    if(MDBInstances[--level]!=null)synchToGdb = (GenericMDB)MDBInstances[level].get(mdb);
                }


                if(synchToGdb != null && gdb != null)
                {
                    synchToGdb.syncPosFromMDB(gdb,moo.getLF(),false);
                }
            }
        }
    }
    //clear current overrides
    overrides[callLevel] = null;
    if(MDBInstances[callLevel]!=null)
        MDBInstances[callLevel].clear();

    // Close all opened database files

    if(oqfs != null)
    {
        Enumeration e;
        if(oqfs[callLevel]!=null)
        {
            e = oqfs[callLevel].keys();
            while(e.hasMoreElements())
            {
                String oqf = (String)e.nextElement();
                OQF o =  (OQF)oqfs[callLevel].get(oqf);
                int lf = -1;
                if(o != null) lf = o.getLF();
                //If the files are duplicated to RamDBs then don't consider them
                if(dupObjects!=null)
                {
                    if( dupObjects==null || dupObjects.containsKey(oqf))
                        continue;
                }
                session.openDBAccess.closeOQF(oqf,lf,callLevel);
            }
        }
        oqfs[callLevel] = null;
    }

    callLevel--;//end of life for current callLevel instances
   }


   /**
    * Start a new call level for current level
    */
   public void newCallLevel()
   {
       callLevel++;
       if(overrides[callLevel - 1] != null)
       {
           overrides[callLevel] = (MvxHashtable)overrides[callLevel-1].clone();
       }
   }

   /**
    * Remove all overrides of the current call level
    * @return always true
    */
   public boolean dltovr()
   {
       overrides[callLevel] = null;
       if(MDBInstances[callLevel]!=null)
           MDBInstances[callLevel].clear();
       return true;
   }

   /**
    * Remove a override
    * @return false if no override was found
    */
   public boolean dltovr(String file,int relativeCallLevel)
   {
       if((file.length()>6
                && file.charAt(file.length()-1)>='0'
                && file.charAt(file.length()-1)<='9')
           || file.endsWith("RR"))
       {
           file=file.substring(0,file.length()-2);
       }
       KQLOG.D ( "DLTOVR: " +file);
       int level = callLevel;
       MvxOvrObject ovr = null;
       while( !((level+relativeCallLevel) < 0)&& overrides[level+relativeCallLevel]!=null)
       {
           ovr = (MvxOvrObject)overrides[level + relativeCallLevel].get(file);
           if( ovr!=null)break;
           level--;
       }
       int ovrCl=0;
       if( ovr==null )return false;

       ovrCl=ovr.getOvrLevel();
       for(int i=level+relativeCallLevel;i>=ovrCl;i--)
       {
           if(overrides[i]!=null)overrides[i].remove(file);
           if(MDBInstances[i]!=null)MDBInstances[i].remove(file);
       }

       return true;
   }

   /**
    *
    * Create a new duplicated db file in QTEMP or to library.
    * @return false if creating or copying the table failed
    */
   public boolean crtdupobj(String fromfile, String fromlib, String tolib, boolean data, String newName)
    {
       KQLOG.D ( "CRTDUPOBJ: " +fromfile+ "To Lib: "+tolib);
       if(tolib!=null && tolib.equals("*LIBL"))tolib=null;
       GenericMDB gdb = null;
       if(tolib!=null && tolib.startsWith("QTEMP"))
       {
           gdb = createMDB(fromfile,1);

           //insert file to dupObjects so that later opens of the same file will use the same MDB
           if(dupObjects==null) dupObjects = new MvxHashtable();
           if(newName!=null)
             dupObjects.put(newName,fromfile);
           else
             dupObjects.put(fromfile,fromfile);
           if(MDBInstances[callLevel]==null)
               MDBInstances[callLevel]=new MvxHashtable();
           MDBInstances[callLevel].put(fromfile,gdb);
       }
       else
       {
           if(newName!=null)
             if(tolib==null)
             {
               MvxJob.currentMvxJob().setStatus("MDB","CRTDUPOBJ.createTable",newName+"<-"+fromfile);
               boolean rc = session.openDBAccess.createTable(newName,fromfile);
               MvxJob.currentMvxJob().resetStatus();
               if( !rc  )return false;
             }
             else
             {
               MvxJob.currentMvxJob().setStatus("MDB","CRTDUPOBJ.createTable",tolib+SCHEMA_SEP+newName+"<-"+fromfile);
               boolean rc = session.openDBAccess.createTable(tolib+SCHEMA_SEP+newName,fromfile);
               MvxJob.currentMvxJob().resetStatus();
               if( !rc  )return false;
             }
           else
             if(tolib==null)
             {
               MvxJob.currentMvxJob().setStatus("MDB","CRTDUPOBJ.createTable",fromfile);
               boolean rc = session.openDBAccess.createTable(fromfile);
               MvxJob.currentMvxJob().resetStatus();
               if( !rc  )return false;
             }
             else
             {
               MvxJob.currentMvxJob().setStatus("MDB","CRTDUPOBJ.createTable",tolib+SCHEMA_SEP+fromfile);
               boolean rc = session.openDBAccess.createTable(tolib+SCHEMA_SEP+fromfile);
               MvxJob.currentMvxJob().resetStatus();
               if( !rc  )return false;
             }

            if(tolib==null || !tolib.startsWith("QTEMP"))
            {
              /*
               * Get unique key if exists
               */
              String mdb = fromfile;
              String table = null;
              gdb = createMDB(mdb,4);
              GenericDef def = gdb.getDefinition();
              if(newName!=null)
                table=newName;
              else
                table=fromfile;

              if(tolib!=null)
                table = tolib+"."+table;

              int nrLfs = def.getNrOfLFs();
              String uniqueLf = def.getUniqueLf();
              boolean uniqueCreated = false;

              if(uniqueLf!=null)
              {
                 int lfNumber = def.getLFNumber(uniqueLf);
                 if(lfNumber>=0)
                 {
                   MvxJob.currentMvxJob().setStatus("MDB","CRTDUPOBJ.createUniqueIndex",table+uniqueLf+"("+mdb+")");
                   session.openDBAccess.createIndex(mdb,table,lfNumber,true );
                   MvxJob.currentMvxJob().resetStatus();
                   uniqueCreated=true;
                 }
              }
              for(int i=0;i<nrLfs;i++)
              {
                String lfName = def.getLFName(i);

                if(!def.isRR() && lfName.equals("RR")) continue;

                if(lfName.equals(uniqueLf))
                {
                     if(!uniqueCreated)
                     {
                       MvxJob.currentMvxJob().setStatus("MDB","CRTDUPOBJ.createUniqueIndex",table+def.getLFName(i)+"("+mdb+")");
                       session.openDBAccess.createIndex(mdb,table,i,true );
                       MvxJob.currentMvxJob().resetStatus();
                     }
                }

                else
                {
                  MvxJob.currentMvxJob().setStatus("MDB","CRTDUPOBJ.createIndex",table+def.getLFName(i)+"("+mdb+")");
                  session.openDBAccess.createIndex(mdb,table,i,false);
                  MvxJob.currentMvxJob().resetStatus();
                }
              }
             }

           if(data)
           {
               String tmp="";
               String tofile=null;

               if(tolib!=null)
                 tmp+=tolib+SCHEMA_SEP;

               if(newName==null)
                 tmp+=fromfile;
               else
                 tmp+=newName;

               tofile=tmp;
               if(fromlib!=null) fromfile=fromlib+SCHEMA_SEP+fromfile;
               MvxJob.currentMvxJob().setStatus("MDB","CRTDUPOBJ.copyTable",tofile+"<-"+fromfile);
               boolean rc = session.openDBAccess.copyTable(fromfile,tofile);
               MvxJob.currentMvxJob().resetStatus();
               if( !rc  )return false;
           }
       }
        return true;
    }

    /**
     * Copy from file to library using CPYF
     *
     */
    public boolean cpyf(String fromfile,String tofile, String mbropt,String increl)
    {
       KQLOG.D ( "CPYF: " + fromfile+" To: "+tofile);
       if(tofile.startsWith("QTEMP"))
       {
           if(dupObjects==null)
           {
               dupObjects = new MvxHashtable();
           }

           int index = tofile.indexOf(SCHEMA_SEP);
           if(index<0)index = tofile.indexOf(".");
           tofile=tofile.substring( index+1);

           if(!dupObjects.contains(tofile))cdupobj(tofile,tofile,0);

           GenericMDB tgtMdb = getMDB(tofile);
           if(mbropt != null && mbropt.equals("*REPLACE"))   tgtMdb.DELET_ALL();
           MvxJob.currentMvxJob().setStatus("MDB","CPYF.copyRecords",tofile+"<-"+fromfile);
           byte[][] records = session.openDBAccess.open_SQL( "SELECT * FROM "+fromfile,fromfile,0);
           tgtMdb.insertRecords( records );
           MvxJob.currentMvxJob().resetStatus();
       }
       else
       {
           if(!session.tableExists(tofile))
           {
               MvxJob.currentMvxJob().setStatus("MDB","CPYF.createTable",tofile+"<-"+fromfile);
               boolean rc = session.openDBAccess.createTable(tofile,fromfile);
               MvxJob.currentMvxJob().resetStatus();
               if( !rc  )return false;
           }
           if(mbropt!=null && mbropt.equals("*REPLACE"))
           {
               MvxJob.currentMvxJob().setStatus("MDB","CPYF.clearTable",tofile);
               session.openDBAccess.clearTable(tofile);
               MvxJob.currentMvxJob().resetStatus();
           }
           MvxJob.currentMvxJob().setStatus("MDB","CPYF.copyTable",tofile+"<-"+fromfile);
           boolean rc = session.openDBAccess.copyTable(fromfile,tofile);
           MvxJob.currentMvxJob().resetStatus();
           if( !rc  )return false;
       }

       return true;
    }


    /**
     * Delete a db file.
     * @param filename is the filename (member or full)
     * @return true if the RamDB copy was removed, else the result of deleting the table
     */
    public boolean dltf(String filename)
    {
        KQLOG.D ( "DLTF: " + filename);

        String name=null;
        String mdb=null;
        int level = callLevel;
        if(filename.indexOf('.')>0)
            name=filename.substring(filename.indexOf('.')+1);
        else if(filename.indexOf('/')>0)
            name=filename.substring(filename.indexOf('/')+1);
        else
            name=filename;

        if(dupObjects!=null && (mdb=(String)dupObjects.get(name))!=null)
        {
            KQLOG.D("Removes RamDB copy of : "+name);
            for(;level >= 0;level--)
            {
                if( MDBInstances[level]!=null) MDBInstances[level].remove(name);
            }
            dupObjects.remove(name);
        }
        else
        {
            filename = filename.replace('/','.');
            KQLOG.D("Removes physical copy of : "+filename);
            MvxJob.currentMvxJob().setStatus("MDB","DLTF.deleteTable",filename);
            boolean rc = session.openDBAccess.deleteTable(filename);
            MvxJob.currentMvxJob().resetStatus();
            return rc;
        }
        return true;
    }

    /**
     *  CPYFRMQRYF [MbrTo/] DbTo[(*[MbrTo LF])],[MbrTo/]
     *  DbFrom([MbrFrom LF]
     *  [Same FmtName],
     *  [WHERE(Predicate)],
     *  [KEYFLDSCRI *MAP],
     *  Add *MAP does not delete records from+ Db to;
     * */
    public boolean cpyfrmqryf(String fromfile,String tofile, String param1, String param2)
    {
        String srcmdb=null;
        String mdb=null;
        if(fromfile.indexOf('.')>0)
            srcmdb=fromfile.substring(fromfile.indexOf('.')+1);
        else if(fromfile.indexOf('/')>0)
            srcmdb=fromfile.substring(fromfile.indexOf('/')+1);
        else
            srcmdb=fromfile;

        if(tofile.indexOf('.')>0)
            mdb=tofile.substring(tofile.indexOf('.')+1);
        else if(tofile.indexOf('/')>0)
            mdb=tofile.substring(tofile.indexOf('/')+1);
        else
            mdb=tofile;

        if(!chkobj(tofile))
        {
            if(tofile.startsWith("QTEMP"))
            {
                cdupobj(mdb,mdb,0);
            }
            else
            {
              MvxJob.currentMvxJob().setStatus("MDB","CPYFRMQRYF.createTable",tofile);
              boolean rc = session.openDBAccess.createTable(tofile);
              MvxJob.currentMvxJob().resetStatus();
              if( !rc  )return false;
            }
        }

        if(param1 != null && param1.startsWith("*ADD"))
        {
            GenericMDB srcMDB=null;
            GenericMDB destMDB=null;
            GenericDef srcDef = null;
            GenericDef destDef =null;
            String srcLF = null;
            String destLF = null;

            if(param2 != null && param2.startsWith("*MAP"))
            {

                if((srcmdb.length()>6 && srcmdb.charAt(srcmdb.length()-1)>='0' && srcmdb.charAt(srcmdb.length()-1)<='9')||srcmdb.endsWith("RR"))
                {
                    srcLF=srcmdb.substring(srcmdb.length()-2);
                    srcmdb=srcmdb.substring(0,srcmdb.length()-2);
                }
                else srcLF="RR";

                if((mdb.length()>6 && mdb.charAt(mdb.length()-1)>='0' && mdb.charAt(mdb.length()-1)<='9')||mdb.endsWith("RR"))
                {
                    destLF=mdb.substring(mdb.length()-2);
                    mdb=mdb.substring(0,mdb.length()-2);
                }
                else destLF="RR";

                srcDef = DescriptionProvider.getMDB(srcmdb);
                destDef = DescriptionProvider.getMDB(mdb);
                srcMDB = createMDB(srcmdb,DB_STRATEGY);

                if(tofile.startsWith("QTEMP"))
                    destMDB = getMDB(mdb);
                else
                {
                    destMDB = createMDB(mdb,DB_STRATEGY);
                    destMDB.setTable(tofile.replace('.', SCHEMA_SEP.charAt(0)),-1);
                }

                int destLFIndex = destDef.getLFNumber(destLF);
                int srcLFIndex = srcDef.getLFNumber(srcLF);
                int nrOfFields = destDef.getNrOfFields(destLFIndex);
                int[] fieldIndex = new int[nrOfFields];
                int[] fieldType = new int[nrOfFields];
                int[] fieldLength = new int[nrOfFields];
                int[] fieldNrOfDec = new int[nrOfFields];
                //Find corresponding fields in src file
                for(int i=0;i<nrOfFields;i++)
                {
                    fieldIndex[i] = srcDef.getFieldIndex(destDef.getFieldName(i,destLFIndex),srcLFIndex);
                    fieldType[i] = srcDef.getFieldType(fieldIndex[i],srcLFIndex);
                    fieldLength[i] = srcDef.getFieldLength(fieldIndex[i],srcLFIndex);
                    fieldNrOfDec[i] = srcDef.getFieldNrOfDecimals(fieldIndex[i],srcLFIndex);
                }

                while(srcMDB.READ(srcLF))
                {
                    for(int j=0;j<nrOfFields;j++)
                    {
                        if(fieldIndex[j]<0) continue;
                        if(fieldType[j] == 0)
                        {
                            destMDB.set(j,srcMDB.getFieldAsMvxString(fieldIndex[j],srcLFIndex),destLFIndex);
                        }
                        else
                        {
                            if(fieldNrOfDec[j] == 0)
                            {
                                if(fieldLength[j] > 10)
                                {
                                    destMDB.set(j,srcMDB.getFieldAsLong(fieldIndex[j],srcLFIndex),destLFIndex);
                                }
                                else
                                {
                                    destMDB.set(j,srcMDB.getFieldAsInt(fieldIndex[j],srcLFIndex),destLFIndex);
                                }
                            }
                            else
                            {
                                destMDB.set(j,srcMDB.getFieldAsDouble(fieldIndex[j],srcLFIndex),destLFIndex);
                            }
                        }
                    }
                    destMDB.WRITE(destLF);
                }

                return true;
            }

            if(tofile.startsWith("QTEMP"))
            {
                //Simulation of CPYFROMQRY
                MvxString str = new MvxString(100);
                str.append("SELECT * FROM ");
                str.append(fromfile.replace('.', SCHEMA_SEP.charAt(0)));
                srcMDB = createMDB(srcmdb,DB_STRATEGY);
                byte[][] res = srcMDB.openQueryFile(str,"RR",0);
                destMDB = getMDB(mdb);
                destMDB.insertRecords(res);

                return true;
            }

            MvxJob.currentMvxJob().setStatus("MDB","CPYFRMQRYF.copyTable",tofile+"<-"+fromfile);
            boolean rc = session.openDBAccess.copyTable(fromfile,tofile);
            MvxJob.currentMvxJob().resetStatus();
            return rc;
        }

        KQLOG.D ( "CPYFRMQRYF: " + fromfile+" To: "+tofile);
        return false;
    }

    /**
     * Create new db file.
     * @param filename is the filename (member or full)
     * @return the result of creating the table, false for QTEMP
     */
    public boolean addpfm(String filename)
    {
        KQLOG.D ( "ADDPFM: " + filename);

        String name=null;
        if(filename.indexOf('.')>0)
            name=filename.substring(filename.indexOf('.')+1);
        else if(filename.indexOf('/')>0)
            name=filename.substring(filename.indexOf('/')+1);
        else
            name=filename;

        if(filename.startsWith("QTEMP"))
        {
            if(dupObjects==null)
                dupObjects = new MvxHashtable();
            dupObjects.put(name,name);
            GenericMDB gdb = createMDB(name,1);
            if(MDBInstances[callLevel]==null)
                MDBInstances[callLevel]=new MvxHashtable();
            MDBInstances[callLevel].put(name,gdb);
        }
        else
        {
            filename = filename.replace('/','.');
            MvxJob.currentMvxJob().setStatus("MDB","ADDPFM.createTable",filename);
            boolean rc = session.openDBAccess.createTable(filename);
            MvxJob.currentMvxJob().resetStatus();
            return rc;
        }
        return false;
    }

    /**
     * Check a db file.
     */
    public boolean chkobj(String fileName)
    {
        KQLOG.D("CHKOBJ: " + fileName);
        boolean b=false;
        if(fileName.startsWith("QTEMP") || fileName.indexOf('.')<0)
        {
            b=chkobjRam(fileName);
            if(fileName.startsWith("QTEMP"))
                return b;
            else
                if(b)return b;
        }

        return session.tableExists(fileName);
    }



    /**
     *  Check an db file in Ram
     */
    public boolean chkobjRam(String filename)
    {
        String name=null;
        String lib=null;
        int tmpIndex=0;

        if((tmpIndex=filename.indexOf('.'))>0)
        {
            name=filename.substring(tmpIndex+1);
            lib=filename.substring(0,tmpIndex);
        }
        else
            name=filename;

        if(lib==null || lib.equals("QTEMP") )
        {
            if(dupObjects!=null && dupObjects.contains(name))
                return true;
            if(lib!=null && lib.equals("QTEMP"))
                return false;
        }

        return false;
    }


    /**
     *  Position the mdb to a given position "param". The first entry for the MDB/"file" will be used.
     *  The method will perform same or similar logic as POSDBF used to do with position files.
     */
    public boolean posdbf(String mdb,String pos,int relativeCallLevel)
    {
        KQLOG.D("POSDBF: "+mdb+" param: "+pos);

        GenericMDB gdb=null;

        if(mdb.length()>6 && mdb.charAt(mdb.length()-1)>='0' && mdb.charAt(mdb.length()-1)<='9')
        {
            String lf=mdb.substring(mdb.length()-2,mdb.length());
            KQLOG.D("lf:"+lf);
            mdb=mdb.substring(0,mdb.length()-2);
            gdb=getMDB(mdb,null,relativeCallLevel);

            return gdb.posdbf(lf,pos);
        }
        else{
              gdb=getMDB(mdb);
              return gdb.posdbf(pos);
        }

    }

    /**
     * Open a database file (OPEN_CB)
     * Conditions for opening files in Genie/KQL:
     *
     * 1. Calculated keys
     * - the query matches mdb name
     * - order by has not been specified
     * - the default RR logical file will be used
     * - the ORDER BY clause will be added based on default logical file fields
     *
     * 2. LF
     * - the query keys match mdb name, e.g. selecting order_J01 asks the logical file for order
     * - order by has not been specified
     * - order by clause will be added with the logical file fields in the same order
     *
     * 3. LF
     * - the query does not match the logical file, ending selected keys for order_J01
     * - order by has been specified
     * - order by fields do not match to logical file key fields
     * - > a normal select * from order_J01 order order by supplied by the program is used
     *
     * **/
    public boolean opnQuery(String mdb,MvxString str,int relativeCallLevel)
    {
        boolean LFOrder=false;
        if(oqfs == null)oqfs = new MvxHashtable[nrOfCallLevels];
        if(oqfs[callLevel + relativeCallLevel] ==null) oqfs[callLevel + relativeCallLevel] = new MvxHashtable();
        String lf = null;

        //Get mdb from string if not given
        if(mdb.length()==0 || mdb.charAt(0)==' ' )
        {
            int startIndex = str.indexOf("FROM") + 5;
            int endIndex = str.indexOf("WHERE") - 1;

            if(endIndex < 0) endIndex = str.indexOf("ORDER BY") - 1;
            if(endIndex < 0) endIndex = str.length()-1;
            mdb = str.substring(startIndex,endIndex).toStringRTrim();
        }

        lf = GenericDef.getLFFromMDB(mdb);
        mdb = GenericDef.getTableFromMDB(mdb);

        //If no LF available use the default RR
        if(lf==null)lf="RR";

        if( lf!=null ) {
             KQLOG.D("lf: "+lf);
        }

        //Check for UNIQUEKEY
        if(str.indexOf("UNIQUEKEY(*ALL)")>0)
        {
            str.replaceLeft("UNIQUEKEY(*ALL)"," ");
            if(lf==null)str.replaceLeft("SELECT *","SELECT DISTINCT *");
        }
        else if(str.indexOf("UNIQUEKEY")>0)
        {
            KQLOG.D("MvxDBProvider.opnQuery: UNIQUEKEY(x) not yet implemented");
        }

        //Close existing query
        if(oqfs[callLevel + relativeCallLevel].get(mdb)!=null) clof(mdb,relativeCallLevel);

        GenericMDB gdb = getMDB(mdb,null,relativeCallLevel);

        int lfn = gdb.getLFNumber(lf);
        GenericDef def = gdb.getDefinition();
        int totNrOfKeyFields = def.getNrOfKeysInLF(lfn);
        if(str.indexOf("ORDER BY")<0)
        {
            String s = str.toStringRTrim();
            s += " ORDER BY ";

            //Dynamic File Join
            if(def!=null && def.isDynamicJoin())
            {
                s+=def.getFieldName(0,0); //Use NAME for def of join
                LFOrder=false;
            }
            else
            {
               for(int i=0;i<totNrOfKeyFields;i++)
               {
                 if(i!=0) s+=",";
                 s+=def.getKeyName(lfn,i);
                 if(def.getKeySortorder(lfn,i)==1) s+= " DESC";
               }
               LFOrder=true;
             }

            str.clear();
            str.setAppendPos(0);
            str.append(s);
        }

        if(!LFOrder)
	{
            if(!def.isDynamicJoin())
            {
                String orderBy = str.substring(str.indexOf("ORDER BY")+8).toStringRTrim();
                java.util.StringTokenizer tok = new java.util.StringTokenizer(orderBy,",");
                LFOrder=true;
                for(int i=0;tok.hasMoreTokens() && i<totNrOfKeyFields;i++)
                {
                    String field = tok.nextToken();
                    if(!(field.trim().equals(def.getKeyName(lfn,i))))
                    {
                        LFOrder=false;
                        break;
                    }
                }
            }
            else {
               LFOrder=false;
            }
       }

       KQLOG.D("opnQuery mdb: "+mdb+"\nquery: "+str.toStringRTrim());

       //Fixing the tables in select to the overriden table...
       String table = gdb.getTable(gdb.getLFNumber(lf));
       if(table.indexOf(".")>0)
       {
           int nextIndex=0;
           int index=str.indexOf("WHERE ");
           if(index<0)index = str.indexOf("ORDER BY");

           String t = str.substring(str.indexOf("FROM")+4,index-1).toString();

           //Logical file over dynamic file join: qualify every joined table with the schema
           if((table.charAt(table.length()-2)=='J' && table.charAt(table.length()-1)>='A' && table.charAt(table.length()-1)<='Z'))
           {
               int nrOfTables=0;
               String schema = table.substring(0,table.indexOf('.'));
               String[] tables = new String[10];
               //check for "table join table" or "table,table"
               if((index=t.indexOf("JOIN"))>0)
               {
                  index = str.indexOf(" FROM ")+6;
                  nextIndex = str.indexOf(" ",index);
                  tables[0] = str.substring(index,nextIndex).toStringRTrim();
                  nrOfTables++;

                  while( (index=str.indexOf(" JOIN",index))>0 )
                  {
                      index+=6;
                      nextIndex = str.indexOf(" ",index);
                      tables[nrOfTables]=str.substring(index,nextIndex).toStringRTrim();
                      nrOfTables++;
                  }

               }
               else
               {
                   index = 0;
                   while((nextIndex=t.indexOf(",",index+1))>0)
                   {
                      tables[nrOfTables]=t.substring(index,nextIndex);
                      nrOfTables++;
                      index=nextIndex+1;
                   }
                   tables[nrOfTables]=t.substring(index);
                   nrOfTables++;
               }

               for(int i=0;i<nrOfTables;i++)
                 str.replaceLeft(tables[i]," "+schema+"."+tables[i]);

           }
           else str.replaceLeft(t," "+table);

       }

       int oqfType = 0;

       //Use type 2 also within checkout if earlier ovr was in RR order
       if(overrides[callLevel + relativeCallLevel] != null && overrides[callLevel + relativeCallLevel].get(mdb)!=null)
       {
           if(LFOrder && !"RR".equals(lf)) oqfType = 2;
           else oqfType = 1;
       }
       else
       {
         if(LFOrder)
                oqfType = "RR".equals(lf)?1:2;
          else
                oqfType = 0;
       }

       oqfs[callLevel + relativeCallLevel].put(mdb,new OQF(gdb.getLFNumber(lf),oqfType));

       gdb.openQueryFile(str,lf,oqfType);

       gdb.setOpen(gdb.getLFNumber(lf),oqfType);

       return true;
    }


    public void setOVRTable(String mdb,String table)
    {
        MvxOvrObject ovr = null;
        if(overrides[callLevel]==null) return;
        if((ovr = (MvxOvrObject)overrides[callLevel].get(mdb))!=null)
           ovr.setTable(table.replace('.',SCHEMA_SEP.charAt(0)));
    }

    /**
     * Clear all members of a db file.
     * @param filename is the filename (member or full)
     * @return true if the RamDB copy was cleared, else the result of clearing the table
     */
    public boolean clrpfm(String filename)
    {
        KQLOG.D ( "CLRPFM: " + filename);
        GenericMDB gdb=null;
        String mdb=null;

        if(filename.indexOf('.')>0)
            mdb=filename.substring(filename.indexOf('.')+1);
        else if(filename.indexOf('/')>0)
            mdb=filename.substring(filename.indexOf('/')+1);
        else
            mdb=filename;

        if( dupObjects!=null && dupObjects.get(mdb)!=null)
        {
            gdb = getMDB(mdb);
            gdb.DELET_ALL();
            return true;
        }
        MvxJob.currentMvxJob().setStatus("MDB","CLRPFM.clearTable",filename);
        boolean rc = session.openDBAccess.clearTable( filename );
        MvxJob.currentMvxJob().resetStatus();
        return rc;
    }


    /**
     * Remove a database member.
     * @param filename is the filename (member or full)
     * @return true if the RamDB copy was removed, else the result of deleting the table
     */
    public boolean rmvm(String filename)
    {
        KQLOG.D ( "RMVM: " + filename);
        if(filename.indexOf('.')>0)
            filename=filename.substring(filename.indexOf('.')+1);
        if(filename.indexOf('/')>0)
            filename=filename.substring(filename.indexOf('/')+1);

        int level = callLevel;
        if(dupObjects!=null && dupObjects.get(filename)!=null)
        {
           for(;level >= 0;level--) if(MDBInstances[level]!=null)MDBInstances[level].remove(filename);
           dupObjects.remove(filename);
           return true;
        }

        MvxJob.currentMvxJob().setStatus("MDB","RMVM.deleteTable",filename);
        boolean rc = session.openDBAccess.deleteTable(filename);
        MvxJob.currentMvxJob().resetStatus();
        return rc;
    }

    /**
     * Check if an MDB exists.
     * @param mdb is the mdb (member or full)
     * @return true if an instance exists at the current or a lower call level
     */
    public boolean existsMDB(String mdb)
    {
        int cl = callLevel;
        boolean foundMDB = false;
        while(!foundMDB && cl >= 0)
        {
            if(MDBInstances[cl]!=null)
                if(MDBInstances[cl].get(mdb)!=null)
                    foundMDB = true;
                cl--;
        }

        return foundMDB;
    }

    /**
     * Instantiates the generated MDB class for the given name
     * and inits it with the given type.
     * **/

    private GenericMDB createMDB(String name,int DBType)
    {
        if(name!=null && name.charAt(name.length()-1)==' ')name=name.trim();
        GenericMDB gdb = null;
        try{

            /**
             * Types 4 and 2 use cache memory for cached MDBs
             **/
            if(DBType==4 || DBType==2)
            {
                boolean found=false;
                int count=0;
                while(!found && count<cachedMDB.length)
                {
                    if(name.equals(cachedMDB[count++]))
                    {
                        found=true;
                        DBType=5;
                    }
                }
            }

            Class getMDB = Class.forName("mvx.db.dta."+name);
            gdb=(GenericMDB)getMDB.newInstance();
            gdb.setJobNr(session.DSJNU);
            gdb.session = session;

            if(DBType==2 && session.getSimLIB()==null)
            {
                 /** If table name length is greater
                  * than 6 then allow it as a relational table
                  * i.e. grep_order_J01_OSS
                  */
                if (name.length() > 6
                 	&& name.charAt(name.length()-2) == 'J'
                 	&& name.charAt(name.length()-1) >= 'A'
                 	&& name.charAt(name.length()-1) <= 'Z')
                {
                    gdb.init(4);
                    gdb.setOVR(4,null);
                }
                else
                gdb.init(DBType);
            }
            else
            gdb.init(DBType);

            if(session.getSimLIB()!=null)
            {
                int nrOfLFs=gdb.getNrOfLFs();
                for(int i=0;i<nrOfLFs;i++)
                {
                    if(gdb.getStratType()==3
                       || gdb.getStratType()==2)
                         gdb.setTable(null,i);
                }
            }

            int cl = callLevel;
            if(oqfs!=null)
            {
              while(cl >= 0)
              {
                if(oqfs[cl] != null)
                {
                    OQF o = (OQF)oqfs[cl].get(name);
                    if( o!=null )
                    {
                      gdb.setOpen(o.getLF(),o.getOQFType());
                      return gdb;
                    }
                }
                cl--;
              }
            }
        }
        catch (Throwable e)
        {
            KQLOG.E("Exception when instantiating mvx.db.dta."+name+": "+e);
            throw new RuntimeException(FNDMessage.FND0095(name, e.getMessage()), e);
        }

        return gdb;
    }

   /**
    * Reads the schema separator, db strategy and cached MDBs from settings.
    * Sets static variables.
    */
   private static void initParameters()
   {

       MvxDirectoryShim mdir=MvxDirectoryProvider.getDirectory();

       SCHEMA_SEP=mdir.getDbSchemaSeparator();

       String s=mdir.getDbStrategy();
       switch(0)
       {
           default:
               if(s.equals("SQL"))
                   DB_STRATEGY=4;
               else if(s.equals("HYBRID"))
                   DB_STRATEGY=3;
               else if(s.equals("RLAAS400"))
                   DB_STRATEGY=2;
               else
                   KQLOG.D("Error in property file for db.con.strategy= '"+s+"'");
       }

       KQLOG.D("DB strategy set to '" + s +"'");

       //Initializing cached files
       java.util.StringTokenizer st = new java.util.StringTokenizer(mdir.getDbCache(),",");
       cachedMDB=new String[st.countTokens()];
       int count=0;
       while(st.hasMoreElements())cachedMDB[count++]=st.nextToken();
   }

   /**
     * Closes the given open logical file.
     * @param file is (member or full)
     * @param relativeCallLevel
     */
   public void clof(String file,int relativeCallLevel)
   {
       file = file.trim();
       file = GenericDef.getTableFromMDB(file);
       if(oqfs!=null && oqfs[callLevel + relativeCallLevel]!=null)
       {
           OQF o =  (OQF)oqfs[callLevel + relativeCallLevel].remove(file);
           if(o != null)
           {
               //If the files are duplicated to RamDBs then don't consider them
               if(dupObjects==null || (dupObjects!=null && !dupObjects.containsKey(file)))
                                   session.openDBAccess.closeOQF(file,o.getLF(),callLevel + relativeCallLevel);

               //Notify mdbs at lower callLevels that LF is closed.
               int i = callLevel+relativeCallLevel;
               while(i>=0)
               {
                   if(MDBInstances[i] != null)
                   {
                       GenericMDB gdb = (GenericMDB)MDBInstances[i].get(file);
                       if(gdb!=null) gdb.setOpen(o.getLF(),0);
                   }
                   i--;
               }
           }
       }

       //Close any file, that is copy from other database

       int cl = callLevel+relativeCallLevel;
       for(int i=cl;i>=0;i--)
       {
           if(MDBInstances[i] != null)  MDBInstances[i].remove(file);
       }

       //Remove file from dupObject list
       if(dupObjects != null) dupObjects.remove(file);
       //Removed file from cache list
       if(tempCachedMDB!=null) tempCachedMDB.remove(file);
   }
}
