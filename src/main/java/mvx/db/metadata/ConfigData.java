/*
 * Reads system configuration, component, company/division and user rows from database tables and
 * returns them as plain holder objects, some of which can be written to and read back from a data
 * stream. Queries go through one of two helpers: executePreparedStatement for parameterised
 * queries on a pooled connection, retrying on a new connection when the old one no longer
 * verifies, and execQuery for plain statements. Both helpers prefix each table name with the
 * schema found on the library list and cache that schema per table. Each helper hands back the
 * pooled connection together with its result set, and the caller must pass that pair to release
 * once the rows are read. The number of numbered columns in the configuration tables is detected
 * once from table metadata and used to build the select lists.
 */
package mvx.db.metadata;

import com.lawson.m3.systools.SysInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mvx.os.MvxStarter;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

/**
 * $Revision: /main/DEV_12/SP_12.4.6/10 $<br
 */
public class ConfigData
{
   /** Library list searched when looking up the schema of a table.
    See <code>DatabaseMetaData</code>*/
   private static String schemaPath;

   /** For an Oracle database an empty string 
    is replaced by ' '
    */
   private static boolean oracleNoEmptyString;

   /**
    * Number of numbered SYCOC component columns in CMNSYC, which sets how many component names a
    * system configuration row can hold.
    */
   private static int getNrSYCOCs()
   {
      return getNrCol("CMNSYC", "SYCOC", nrSYCOCs);
   }

   /**
    * Number of numbered CODBL columns in CMNCOC, which sets how many database schema entries a
    * component row can hold.
    */
   private static int getNrCODBL()
   {
      return getNrCol("CMNCOC", "CODBL", nrCODBL);
   }

   /**
    * Number of numbered COSP0 columns in CMNCOC, which sets how many class path entries a
    * component row can hold.
    */
   private static int getNrCOSP0()
   {
      return getNrCol("CMNCOC", "COSP0", nrCOSP0);
   }

   /**
    * Number of numbered COVP0 columns in CMNCOC, which sets how many view path entries a component
    * row can hold.
    */
   private static int getNrCOVP0()
   {
      return getNrCol("CMNCOC", "COVP0", nrCOVP0);
   }

   /**
    * Finds the highest column number among six-character columns of table whose names start with
    * prefix, stores it in value[0] and returns it. The result is never below 5, and 5 is also used
    * when no schema on the library list holds the table. Example: columns SYCOC1 to SYCOC9 plus
    * SYCOCB give 9 from the digits and 'B' - 'A' + 10 = 11 from the letter, so 11 is returned and
    * the select list will name 11 columns.
    */
   private static int getNrCol(String table,
                               String prefix,
                               Integer[] value)
   {
      // The one-element array is both the lock and the cache slot, so concurrent first callers
      // compute the count once and later callers only read the stored value.
      synchronized(value)
      {
         if (value[0] == null)
         {
            String schema = DatabaseMetaData.getInstance()
               .getSchemaForTable(schemaPath, table);
            if (schema == null)
            {
               value[0] = 5;
            }
            else
            {
               TableView metaData = DatabaseMetaData.getInstance()
                  .getTableMetaData(
                     schema,
                     table);
               int max = 5;
               for (TableView.Column col : (ArrayList<TableView.Column>) metaData.getColumns())
               {
                  if (col.getName().startsWith(prefix))
                  {
                     // All prefixes passed in have five characters, so only names exactly one
                     // character longer carry a column number; longer or shorter names sharing the
                     // prefix are ignored.
                     if (col.getName().length() == 6)
                     {
                        /* Last character is the column number: 
                         a digit [0..9] or a letter counting on from 10
                         */
                        char c = col.getName().charAt(5);
                        if (c >= '0' && c <= '9')
                        {
                           max = Math.max((int) (c - '0'), max);
                        }
                        else
                        {
                           max = Math.max(
                              (int) (c - 'A') + 10, max);
                        }
                     }
                  }
               }
               value[0] = max;
            }
         }
         return value[0].intValue();
      }
   }

   /**
    * One-element holders that stay null until getNrCol fills them; each count is computed once per
    * class load and never refreshed.
    */
   private static final Integer[] nrSYCOCs = new Integer[]
   {
      null
   };

   private static final Integer[] nrCODBL = new Integer[]
   {
      null
   };

   private static final Integer[] nrCOSP0 = new Integer[]
   {
      null
   };

   private static final Integer[] nrCOVP0 = new Integer[]
   {
      null
   };
   //-------------------------------------------------------------------------
   private static Map schemaCache =
      Collections.synchronizedMap(new HashMap());
   //-------------------------------------------------------------------------
   private static final String concept = "fnd.ConfigData";

   /**
    * Writes a trace line only when the concept is enabled, whereas loge always logs; loge is used
    * for failures reading configuration rows and for out-of-range column numbers.
    */
   private static void log(String msg)
   {
      if (KQLOG.isConceptEnabled(concept))
         KQLOG.concept(concept, msg);
   }

   private static void loge(String msg)
   {
      KQLOG.E(msg);
   }

   //-------------------------------------------------------------------------
   /**
    * Static initialization
    */
   static
   {
      // Runs once when the class loads, so the empty-string rule and the library list are fixed
      // before any rTrim call or schema lookup uses them; the database type is compared without
      // regard to case.
      MvxDirectoryShim directory = MvxDirectoryProvider.getDirectory();
      String dbType = directory.getDbType();
      if (dbType.toUpperCase().equals("ORACLE"))
      {
         oracleNoEmptyString = true;
      }
      else
      {
         oracleNoEmptyString = false;
      }
      MvxDirectoryShim libDirectory = MvxDirectoryProvider.getDirectory();
      schemaPath = libDirectory.getDbLibraryList();
   }

   //-------------------------------------------------------------------------
   public static boolean userHasConoDivi(String uid, int cono, String divi)
   {
      // Returns true when at least one row joins the user as responsible for the company and
      // division in CSYUSR with a company row in CMNCMP and a division row in CMNDIV; a schema,
      // query or read failure yields false. uid and divi are right-trimmed first so padded keys
      // still match.
      log("userHasConoDivi "
          + "uid="
          + uid
          + " cono="
          + cono
          + " divi="
          + divi);
      uid = rTrim(uid);
      divi = rTrim(divi);
      String[] tables =
      {
         "CSYUSR", "CMNCMP", "CMNDIV"
      };
      String query =
         "select CRCONO "
         + "from "
         + "CSYUSR, CMNCMP, CMNDIV "
         + "where "
         + "CRCONO=? and CRDIVI=? and CRRESP = ?"
         + " and JICONO=?"
         + " and CCCONO=? and CCDIVI=?";
      // Parameters follow the placeholders in order: CRCONO, CRDIVI, CRRESP, JICONO, CCCONO,
      // CCDIVI; company 100 and division AAA give 100, AAA, uid, 100, 100, AAA.
      String[] params =
      {
         String.valueOf(cono), divi, uid,
         String.valueOf(cono),
         String.valueOf(cono), divi
      };

      PCRS pcrs = executePreparedStatement(tables, query, params);
      boolean ok = false;
      if (pcrs != null)
      {
         ResultSet rs = pcrs.rs;
         try
         {
            // Any number of matching rows, including duplicates produced by the join, gives true.
            while (rs.next())
            {
               ok = true;
            }
         }
         catch (SQLException sqle)
         {
            log("userHasConoDivi exception while looping through resultset: "
                + sqle);
         }
         finally
         {
            // Returns the connection to the pool whether or not reading the rows failed.
            release(pcrs);
         }
      }
      log("userHasConoDivi returned " + ok);
      return ok;
   }

   //-------------------------------------------------------------------------
   public static ArrayList listConoDiviSysconfs()
   {
      // Lists every division row ordered by company then division; only the system configuration
      // name is trimmed, while divi keeps any padding it has in the table. Returns an empty list
      // when the query cannot be run.
      log("listConoDiviSysconfs");
      ArrayList conoDivis = new ArrayList();
      String sql =
         "select CCCONO, CCDIVI, CCLLID from CMNDIV order by CCCONO, CCDIVI";
      PCRS pcrs = execQuery("CMNDIV", sql);
      if (pcrs != null)
      {
         ResultSet rs = pcrs.rs;
         try
         {
            while (rs.next())
            {
               int cono = rs.getInt(1);
               String divi = rs.getString(2);
               String sysConf = rs.getString(3).trim();
               conoDivis.add(new ConoDivi(cono, divi, sysConf));
            }
         }
         catch (SQLException sqle)
         {
            log("listConoDiviSysconfs exception while looping through resultset: "
                + sqle);
         }
         finally
         {
            release(pcrs);
         }
      }
      log("listConoDiviSysconfs returned " + conoDivis.size()
          + " cono/divis");
      return conoDivis;
   }

   //-------------------------------------------------------------------------
   public static String toString(String prefix, int count)
   {
      // Builds a comma-separated column list numbered from 1: digits for 1 to 9, then letters A to
      // Y for 10 to 34. Example: prefix SYCOC with count 11 gives SYCOC1, SYCOC2, up to SYCOC9,
      // then SYCOCA, SYCOCB. A count of zero or less gives an empty string.
      StringBuilder sb = new StringBuilder();

      for (int i = 1; i <= count; i++)
      {
         if (i > 1)
         {
            sb.append(", ");
         }
         sb.append(prefix);
         if (i < 10)
         {
            sb.append(i);
         }
         else
         {
            if (i < 35)
            {
               sb.append((char) ('A' + (i - 10)));
            }
            else
            {
               // From 35 on, the loop stops and only the columns built so far are returned.
               loge("system config column names out of range: " + i);
               break;
            }
         }
      }
      return sb.toString();
   }

   //-------------------------------------------------------------------------
   public static class SysConfData
   {
      /**
       * Holds one system configuration: its name, its description and the components it lists.
       */
      public String sysConf;

      public String description;

      /**
       * Starts true; it is cleared only by a lookup that finds no row or by a stream entry that
       * carries false.
       */
      public boolean found = true;

      /**
       * Holds SysConfComponent objects; write casts each element to that type.
       */
      public ArrayList/*<SysConfComponent>*/ components = new ArrayList();

      public SysConfData()
      {
         this(null, null);
      }

      /**
       * Reads the layout that write produces: a UTF name, the found flag and, only when found, a
       * UTF description, an int count and that many components. Any change to either side must be
       * made to the other as well.
       */
      public SysConfData(DataInputStream dis)
            throws IOException
      {
         sysConf = dis.readUTF();
         found = dis.readBoolean();
         if (found)
         {
            description = dis.readUTF();
            int count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
               components.add(createSubComponent(dis));
            }
         }
      }

      /**
       * Each component is read through this method, so a subclass overriding it decides which
       * component objects the stream constructor builds.
       */
      public SysConfComponent createSubComponent(DataInputStream dis)
            throws IOException
      {
         return new SysConfComponent(dis);
      }

      public SysConfData(String sysConf)
      {
         this(sysConf, null);
      }

      public SysConfData(String sysConf, String desc)
      {
         this.sysConf = sysConf;
         this.description = desc;
      }

      public String toString()
      {
         return "SysConf="
                + sysConf
                + " "
                + (found
                   ? "desc=" + description + " components=" + components
                   : "Not Found!");
      }

      /**
       * Writes fields in the order the stream constructor reads them; a not-found entry is only
       * the name and false.
       */
      public void write(DataOutputStream dos) throws IOException
      {
         dos.writeUTF(sysConf);
         dos.writeBoolean(found);
         if (found)
         {
            dos.writeUTF(description);
            dos.writeInt(components.size());
            for (int i = 0; i < components.size(); i++)
            {
               ((SysConfComponent) components.get(i)).write(dos);
            }
         }
      }
   }

   //-------------------------------------------------------------------------
   public static class SysConfComponent
   {
      /**
       * One component of a system configuration, holding its class path, database schema and view
       * path entries as lists of strings, filled from the numbered columns of its table row or
       * from a stream.
       */
      public String sysConfComp;

      public String description;

      public ArrayList dbSchemas = new ArrayList();

      public ArrayList viewPathElements = new ArrayList();

      public ArrayList classPathElements = new ArrayList();

      public boolean found = true;

      public SysConfComponent()
      {
         this((String) null);
      }

      /**
       * Stream layout: UTF name, found flag and, only when found, a UTF description followed by
       * three int-counted UTF lists in the order database schemas, view path, class path. This
       * order differs from the column order of the query and must match write.
       */
      public SysConfComponent(DataInputStream dis) throws IOException
      {
         sysConfComp = dis.readUTF();
         found = dis.readBoolean();
         if (found)
         {
            description = dis.readUTF();
            int count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
               dbSchemas.add(dis.readUTF());
            }
            count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
               viewPathElements.add(dis.readUTF());
            }
            count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
               classPathElements.add(dis.readUTF());
            }
         }
      }

      public SysConfComponent(String sysConfComp)
      {
         this.sysConfComp = sysConfComp;
      }

      public String toString()
      {
         return "sysConfComp="
                + sysConfComp
                + (found
                   ? " desc="
                     + description
                     + " CP="
                     + classPathElements
                     + " DB="
                     + dbSchemas
                     + " VP="
                     + viewPathElements
                   : "Not Found!");
      }

      /**
       * Must mirror the stream constructor field for field; each list element is cast to String
       * before writing.
       */
      public void write(DataOutputStream dos) throws IOException
      {
         dos.writeUTF(sysConfComp);
         dos.writeBoolean(found);
         if (found)
         {
            dos.writeUTF(description);
            dos.writeInt(dbSchemas.size());
            for (int i = 0; i < dbSchemas.size(); i++)
            {
               dos.writeUTF((String) dbSchemas.get(i));
            }
            dos.writeInt(viewPathElements.size());
            for (int i = 0; i < viewPathElements.size(); i++)
            {
               dos.writeUTF((String) viewPathElements.get(i));
            }
            dos.writeInt(classPathElements.size());
            for (int i = 0; i < classPathElements.size(); i++)
            {
               dos.writeUTF((String) classPathElements.get(i));
            }
         }
      }
   }

   //-------------------------------------------------------------------------
   public static SysConfData getSysConfData(String sysConf)
   {
      // Looks up one system configuration row by right-trimmed name and, for each non-blank
      // component column, loads that component with getSysConfComponent. When no row matches,
      // found is set to false and no components are added.
      log("getSysConfData sysConf=" + sysConf);

      sysConf = rTrim(sysConf);
      // The select list depends on the detected count, so result columns 3 onward hold SYCOC1 to
      // SYCOCn in that order and the loop below reads exactly that many.
      int nrSYCOCs = getNrSYCOCs();
      String sql =
         "select SYENCO, SYTX40, "
         + toString("SYCOC", nrSYCOCs)
         + " from CMNSYC where SYENCO = ?";
      SysConfData scd = new SysConfData(sysConf);

      PCRS pcrs = executePreparedStatement("CMNSYC", sql, new String[]
      {
         sysConf
      });
      if (pcrs != null)
      {
         ResultSet rs = pcrs.rs;
         try
         {
            if (rs != null && rs.next())
            {
               sysConf = rs.getString(1).trim();
               scd.description = rs.getString(2).trim();
               ArrayList compNames = new ArrayList();
               for (int i = 0; i < nrSYCOCs; i++)
               {
                  String comp = rs.getString(3 + i).trim();
                  if (comp.length() > 0)
                  {
                     compNames.add(comp);
                  }
               }
               // Component lookups run only after all names are collected, each through its own
               // executePreparedStatement call, while this query's connection stays held until the
               // finally block releases it.
               rs = null;
               for (int i = 0; i < compNames.size(); i++)
               {
                  scd.components.add(getSysConfComponent((String) compNames.get(i)));
               }
            }
            else
            {
               scd.found = false;
            }
         }
         catch (SQLException sqle)
         {
            loge("getSysConfData exception while looping through resultset: "
                 + sqle);
         }
         finally
         {
            release(pcrs);
         }
      }
      log("getSysConfData returned " + scd);
      return scd;
   }

   /**
    * Loads one component row by right-trimmed name from CMNCOC. Columns come back as name,
    * description, then the class path, database schema and view path groups in that order; blank
    * entries are dropped and found becomes false when no row matches.
    */
   public static SysConfComponent getSysConfComponent(String sysConfComponent)
   {
      log("getSysConfComponent "
          + "sysConfComponent="
          + sysConfComponent);
      sysConfComponent = rTrim(sysConfComponent);
      SysConfComponent scc = new SysConfComponent(sysConfComponent);
      int nrCOSP0 = getNrCOSP0();
      int nrCODBL = getNrCODBL();
      int nrCOVP0 = getNrCOVP0();

      String sql =
         "select COCOCO, COTX40, "
         + toString("COSP0", nrCOSP0)
         + ", "
         + toString("CODBL", nrCODBL)
         + ", "
         + toString("COVP0", nrCOVP0)
         + " from CMNCOC where COCOCO=?";
      PCRS pcrs = executePreparedStatement("CMNCOC", sql, new String[]
      {
         sysConfComponent
      });

      if (pcrs != null)
      {
         ResultSet rs = pcrs.rs;
         // Offsets follow the select list built above. With 5 columns in each group, class path is
         // read from 3 to 7, schemas from 8 to 12 and view path from 13 to 17. The select string
         // and these offsets must change together.
         int classPathCol = 3;
         int dbSchemaCol = classPathCol + nrCOSP0;
         int viewPathCol = dbSchemaCol + nrCODBL;
         try
         {
            if (rs != null && rs.next())
            {
               sysConfComponent = rs.getString(1).trim();
               scc.description = rs.getString(2).trim();
               int i;
               for (i = 0; i < nrCOSP0; i++)
               {
                  String comp = rs.getString(classPathCol + i).trim();
                  if (comp.length() > 0)
                  {
                     scc.classPathElements.add(comp);
                  }
               }
               for (i = 0; i < nrCODBL; i++)
               {
                  String comp = rs.getString(dbSchemaCol + i).trim();
                  if (comp.length() > 0)
                  {
                     scc.dbSchemas.add(comp);
                  }
               }
               for (i = 0; i < nrCOVP0; i++)
               {
                  String comp = rs.getString(viewPathCol + i).trim();
                  if (comp.length() > 0)
                  {
                     scc.viewPathElements.add(comp);
                  }
               }
               rs = null;
            }
            else
            {
               scc.found = false;
            }
         }
         catch (SQLException sqle)
         {
            loge("getSysConfComponent exception while looping through resultset: "
                 + sqle);
         }
         finally
         {
            release(pcrs);
         }
      }
      log("getSysConfComponent returned " + scc);
      return scc;
   }

   //-------------------------------------------------------------------------
   public static ArrayList listSysConfs()
   {
      // Lists every configuration name and description ordered by name, without loading
      // components; each entry keeps found true.
      log("listSysConfs");
      ArrayList sysConfs = new ArrayList();
      String sql =
         "select SYENCO, SYTX40 from CMNSYC order by SYENCO";
      PCRS pcrs = execQuery("CMNSYC", sql);
      if (pcrs != null)
      {
         ResultSet rs = pcrs.rs;
         try
         {
            while (rs != null && rs.next())
            {
               String sysConf = rs.getString(1).trim();
               String desc = rs.getString(2).trim();
               sysConfs.add(new SysConfData(sysConf, desc));
            }
         }
         catch (SQLException sqle)
         {
            log("listSysConfs exception while looping through resultset: "
                + sqle);
         }
         // Runs after the catch, so it is reached both after a full read and after a logged
         // SQLException.
         release(pcrs);
      }
      log("listSysConfs returned " + sysConfs.size() + " sysConfs");
      return sysConfs;
   }

   //-------------------------------------------------------------------------
   public static class ConoDivi
   {
      /**
       * Company number, division and the system configuration assigned to that division; the
       * shorter constructors leave sysconf null, and the no-argument one also sets cono to 0 and
       * divi to null.
       */
      public int cono;

      public String divi;

      public String sysconf;

      public ConoDivi()
      {
         this(0, null, null);
      }

      public ConoDivi(int cono, String divi)
      {
         this(cono, divi, null);
      }

      public ConoDivi(int cono, String divi, String sysconf)
      {
         this.cono = cono;
         this.divi = divi;
         this.sysconf = sysconf;
      }

      public String toString()
      {
         return "Cono=" + cono + " Divi=" + divi + " sysConf=" + sysconf;
      }
   }

   public static class User
   {
      /**
       * Default company and division of a user, stamped at construction with the wall-clock time
       * in milliseconds.
       */
      public String user;

      public int defaultCono;

      public String defaultDivi;

      public long creationTimeStamp;

      public User(String user, int cono, String divi)
      {
         super();
         this.user = user;
         this.defaultCono = cono;
         this.defaultDivi = divi;
         creationTimeStamp = System.currentTimeMillis();
      }

      public String toString()
      {
         return "USER " + user + " [cono=" + defaultCono + " divi=" + defaultDivi
                + "]";
      }
   }

   public static User getUser(String usid)
   {
      // Reads the default company and division for a right-trimmed user id; returns null when no
      // row matches or the query fails, and when several rows match the last one read wins.
      log("getUser usid=" + usid);
      usid = rTrim(usid);

      User user = null;

      long ts0 = SysInfo.getTimeMicros();
      String sql =
         "select JUDFCO, JUDFDI from CMNUSR where JUUSID = ?";

      PCRS pcrs = executePreparedStatement("CMNUSR", sql, new String[]
      {
         usid
      });

      if (pcrs != null)
      {
         try
         {
            while (pcrs.rs.next())
            {
               int cono = pcrs.rs.getInt(1);
               String divi = pcrs.rs.getString(2);
               user = new User(usid, cono, divi);
            }
            long ts99 = SysInfo.getTimeMicros();
         }
         catch (SQLException sqle)
         {
            log("getUser "
                + "exception while looping through resultset: "
                + sqle);
         }
         finally
         {
            release(pcrs);
         }
      }
      log("getUser returned " + user);
      return user;
   }

   public static ArrayList listUsers()
   {
      // Lists every user ordered by id; the id is trimmed but the division is kept as stored.
      log("listUsers");
      ArrayList/*<User>*/ users = new ArrayList/*<User>*/();
      String sql = "select JUUSID, JUDFCO, JUDFDI from CMNUSR order by JUUSID";
      PCRS pcrs = execQuery("CMNUSR", sql);
      if (pcrs != null)
      {
         ResultSet rs = pcrs.rs;
         try
         {
            while (rs.next())
            {
               String user = rs.getString(1).trim();
               int cono = rs.getInt(2);
               String divi = rs.getString(3);
               users.add(new User(user, cono, divi));
            }
         }
         catch (SQLException sqle)
         {
            log("listUsers exception while looping through resultset: "
                + sqle);
         }
         release(pcrs);
      }
      log("listUsers returned " + users.size() + " users");
      return users;
   }

   /**
    * Strips trailing spaces only; leading spaces, tabs and other whitespace stay. A string made
    * only of spaces, or an empty one, becomes a single space when the database type is ORACLE and
    * an empty string otherwise. Examples: "AB  " gives "AB", "   " gives " " or "", and null stays
    * null. Input with no trailing spaces is returned as the same object.
    */
   private static String rTrim(String s)
   {
      if (s == null)
      {
         return null;
      }
      int len = s.length();
      while (len > 0 && s.charAt(len - 1) == ' ')
         len--;
      if (len == 0)
      {
         if (oracleNoEmptyString)
         {
            return " ";
         }
         else
         {
            return "";
         }
      }
      if (len != s.length())
      {
         return s.substring(0, len);
      }
      return s;
   }

   //-------------------------------------------------------------------------
   private static PCRS executePreparedStatement(String table,
                                                String sql,
                                                String[] params)
   {
      // Wraps the single table name in an array and delegates to the general overload.
      return executePreparedStatement(new String[]
      {
         table
      }, sql, params);
   }

   /**
    * Runs a parameterised query and returns the connection paired with its result set, or null. Up
    * to 15 connections are tried: each is first asked for a statement already prepared for this
    * exact sql, and only when none exists is the sql qualified with schemas and prepared. Failure
    * on a connection that still verifies ends the attempts with null; otherwise that connection is
    * closed and the next attempt takes another.
    */
   private static PCRS executePreparedStatement(String[] tables,
                                                String sql,
                                                String[] params)
   {
      DatabaseMetaData dmd = DatabaseMetaData.getInstance();
      for (int attempt = 0; attempt < 15; attempt++)
      {
         DatabaseMetaData.PooledCon pcon = dmd.getConnection(false);
         // The unqualified sql is what getPreparedStatement is asked for and what prepareStatement
         // receives beside the qualified text, so a statement found here needs no schema lookup.
         PreparedStatement ps = pcon.getPreparedStatement(sql);
         if (ps == null)
         {
            String sqlQualified = sql;
            for (int i = 0; i < tables.length; i++)
            {
               String table = tables[i];

               // Get the schema for this base table
               String schema = (String) schemaCache.get(table);
               // Schemas are cached per table name in the shared map, so the library list is
               // searched only on a miss.
               if (schema == null)
               {
                  schema = dmd.getSchemaForTable(schemaPath, table);
                  schemaCache.put(table, schema);
               }
               if (schema == null)
               {
                  log("execQuery "
                      + "schema lookup failed for table "
                      + table
                      + ". Searched schemas: "
                      + schemaPath);
                  // Without a schema the query cannot be qualified on any connection, so the
                  // connection goes back to the pool and no further attempt is made.
                  dmd.releaseConnection(pcon);
                  return null;
               }

               // Only the first occurrence of the table name is prefixed, so the name must not
               // appear earlier in the sql, for instance inside a column name. Example: with
               // schema S, "from CMNSYC where" becomes "from S.CMNSYC where".
               sqlQualified = sqlQualified.replaceFirst(table, schema + "."
                                                               + table);

            }
            log("executePreparedStatement prepare " + sqlQualified);
            try
            {
               ps = pcon.prepareStatement(sql, sqlQualified);
            }
            catch (SQLException sqle)
            {
               log("executePreparedStatement "
                   + "failed for query "
                   + sqlQualified
                   + ": "
                   + sqle);
            }
         }
         if (ps != null)
         {
            log("executePreparedStatement execute " + sql);
            if (params != null)
               for (int i = 0; i < params.length; i++)
               {
                  log("executePreparedStatement "
                      + "execute param"
                      + (i + 1)
                      + ": "
                      + params[i]);
               }
            try
            {
               // Every parameter is bound as a string, params[i] at position i + 1; a null params
               // array binds nothing.
               for (int i = 0; (params != null) && (i < params.length); i++)
               {
                  ps.setString(i + 1, params[i]);
               }
               ResultSet rs = ps.executeQuery();
               // On success the connection stays held inside the returned pair until the caller
               // passes it to release.
               return new PCRS(pcon, rs);
            }
            catch (SQLException sqle)
            {
               log("executePreparedStatement "
                   + "failed for query "
                   + sql
                   + ": "
                   + sqle);
            }
         }
         // A still valid connection means the failure was not the connection's; stop retrying
         if (pcon.verify())
         {
            dmd.releaseConnection(pcon);
            return null;
         }
         else
         {
            // A connection that fails verification is closed instead of being returned to the pool
            // before the next attempt.
            pcon.close();
         }
      }
      return null;
   }

   /**
    * Pairs a pooled connection with the result set read from it, so release can close the result
    * and give the connection back.
    */
   private static class PCRS
   {
      private ResultSet rs;

      private DatabaseMetaData.PooledCon pcon;

      private PreparedStatement ps;

      private PCRS(DatabaseMetaData.PooledCon pcon, ResultSet rs)
      {
         this.pcon = pcon;
         this.rs = rs;
      }

      private PCRS(DatabaseMetaData.PooledCon pcon, PreparedStatement ps)
      {
         this.pcon = pcon;
         this.ps = ps;
      }
   }

   /**
    * Runs a plain unparameterised query after prefixing the first occurrence of table with its
    * cached or looked-up schema; returns null when no schema is found or the query fails,
    * releasing the connection on failure. Unlike the prepared path, it makes a single attempt.
    */
   private static PCRS execQuery(String table, String sql)
   {
      PCRS pcrs = null;
      DatabaseMetaData dmd = DatabaseMetaData.getInstance();
      DatabaseMetaData.PooledCon pcon = null;
      try
      {
         String schema = (String) schemaCache.get(table);
         if (schema == null)
         {
            schema = dmd.getSchemaForTable(schemaPath, table);
            schemaCache.put(table, schema);
         }
         if (schema == null)
         {
            log("execQuery "
                + "schema lookup failed for table "
                + table
                + ". Searched schemas: "
                + schemaPath);
            return null;
         }
         // Rewrite the sql for the particular schema
         sql = sql.replaceFirst(table, schema + "." + table);
         pcon = dmd.getConnection();
         Statement stmt = pcon.con.createStatement();
         log("execQuery: " + sql);
         ResultSet rs = stmt.executeQuery(sql);
         pcrs = new PCRS(pcon, rs);
      }
      catch (SQLException sqle)
      {
         log("execQuery "
             + "failed for query "
             + sql
             + ": "
             + sqle);
         dmd.releaseConnection(pcon);
         return null;
      }
      return pcrs;
   }

   /**
    * Closes the result set and, for plain statements from execQuery, the statement too, then
    * returns the connection to the pool. Close errors are ignored so the connection is released in
    * every case; pcrs must not be null, which is why each caller tests it first.
    */
   private static void release(PCRS pcrs)
   {
      ResultSet rs = pcrs.rs;
      Statement stmt = null;
      if (rs != null)
      {
         try
         {
            Statement resultStmt = rs.getStatement();
            if (!(resultStmt instanceof PreparedStatement))
            {
               /* Only plain statements are closed; prepared ones are kept */
               stmt = resultStmt;
            }
         }
         catch (SQLException sqle)
         {
         }
      }
      if (rs != null)
      {
         try
         {
            rs.close();
         }
         catch (SQLException sqle)
         {
         }
      }
      if (stmt != null)
      {
         try
         {
            stmt.close();
         }
         catch (SQLException sqle)
         {
         }
      }
      DatabaseMetaData.getInstance().releaseConnection(pcrs.pcon);
   }

   //-------------------------------------------------------------------------
   // Start for check parameters
   public static void checkParameters(
                                      final MvxStarter.CheckToken ct)
   {
      // Runs the check on a new thread and returns at once; that thread marks the token done.
      Thread ckrs = new Thread()
      {

         public void run()
         {
            check(ct);
         }
      };
      ckrs.start();
   }

   /**
    * Takes one connection from the pool and releases it straight away; any Throwable is written to
    * the token's error log, and setDone is called whether or not the connection could be obtained.
    */
   private static void check(MvxStarter.CheckToken ct)
   {
      try
      {
         long timeMS = (long) 0;
         long now = System.currentTimeMillis();
         DatabaseMetaData.PooledCon pcon =
            DatabaseMetaData.getInstance().getConnection();
         DatabaseMetaData.getInstance().releaseConnection(pcon);
         timeMS = System.currentTimeMillis() - now;
      }
      catch (Throwable t)
      {
         ct.errorLog("mvx.db.metadata.ConfigData " + t.getMessage());
      }
      ct.setDone();
   }
   // End of check parameters

   //-------------------------------------------------------------------------
   public static final String version =
      "$Revision: /main/DEV_12/SP_12.4.6/10 $";
}
