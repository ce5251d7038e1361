package mvx.db.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import mvx.db.common.GenericDef;
import mvx.db.oss.OSSGenDef;
import mvx.os.MvxSocket;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

/**
 * A server side pool for mobile database objects.
 * 
 * <p>All mdbs are cached in the pool for performance reasons. Beneath, DescriptionProvider keeps
 * track of runtime changes.
 */
public class DescriptionProvider {
  /**
   * Hash for storing all mdbs being held in the pool in memory.
   */
  private static Hashtable descriptions = null;
  /**
   * Address and port of the Supervisor, used to send it requests about mdbs.
   */
  private static String addr;
  private static int port;

  /**
   * DescriptionProvider meta data: version.
   */
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

  /**
   * Static initialization. We need to get the Supervisor address and port from the directory
   * service.
   */
  static {
    // The pool is created once at class load, before the directory lookup. If the lookup throws,
    // the class cannot be initialised and every method here becomes unusable.
    descriptions = new Hashtable();
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    addr = mdir.getSupervisorAddress();
    port = mdir.getSupervisorPort();
  }

  /**
   * Remove mobile database object from all slaves servers.
   *
   * @param defName mdb name to be removed
   */
  public static void removeAllServerMDB(String defName) {
    try {
      // Each call opens its own connection. The request is written in a fixed order: the int 86,
      // the name, then the int 98. It is flushed before close.
      MvxSocket sock = new MvxSocket(1, addr, port);
      sock.writeInt(86);
      sock.writeUTF(defName);
      sock.writeInt(98);
      sock.flush();
      sock.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Remove mobile database object from memory.
   */
  public static void removeMDB(String name) {
    // The key must be the bare name that getMDB caches under. A qualified "LIB.TABLE" matches
    // nothing.
    descriptions.remove(name);
  }

  /**
   * Get a mobile database object (GenericDef object) from the pool.
   *
   * <p>If the mdb is currently not in the pool, it is dynamically loaded by instantiating its'
   * definition class.
   *
   * @param name of mdb
   * @return {@code GenericDef} the mobile database object
   */
  public static GenericDef getMDB(String name) {
    GenericDef temp = null;

    if (name == null)
      return null;

    // strip out location if absolute
    int dotIndex = name.indexOf('.');
    String table = null;

    // Only the part after the first dot is kept, so "LIB.TABLE" becomes "TABLE" and "A.B.C"
    // becomes "B.C". A name starting with a dot has dotIndex 0 and is used whole.
    if (dotIndex > 0) {
      table = name.substring(dotIndex + 1, name.length());
    } else {
      table = name;
    }

    // Hashtable makes get and put atomic one at a time, but not this check and the later create.
    // Two concurrent misses may each build an instance, and the later put wins.
    if ((temp = (GenericDef) descriptions.get(table)) != null) {
      // meta data has been found
      return temp;
    }

    // we have to search for the GenericDef class
    return createMDB(table);
  }

  /**
   * Instantiate the definition class for an mdb.
   *
   * <p>The definition class is supposed to have the following naming convention: {@code mvx.db.def}
   * package + a 'd' at the beginning.
   */
  private static GenericDef createMDB(String name) {
    GenericDef gdb = null;

    try {
      // For "TABLE" this loads mvx.db.def.dTABLE. Any failure returns null and caches nothing, so
      // the next call tries again: a missing class, a missing no-argument constructor, or a class
      // that is not a GenericDef.
      Class clazz = Class.forName("mvx.db.def.d" + name);
      gdb = (GenericDef) clazz.newInstance();
    } catch (Exception e) {
      // The miss is logged only when KQLOG.debF is set.
      if (KQLOG.debF) KQLOG.W("Definition file for mvx.db.def.d" + name + " not found");
      return null;
    }
    descriptions.put(name, gdb);
    return gdb;
  }

  /**
   * Get descriptions for databases which are created by open SQL only.
   */
  public static GenericDef getOpen_SQLMDB(String name) {
    GenericDef temp = null;

    if (name == null)
      return null;

    // strip out location if absolute
    int dotIndex = name.indexOf('.');
    String table = null;

    if (dotIndex > 0) {
      table = name.substring(dotIndex + 1, name.length());
    } else {
      table = name;
    }

    // This shares the pool with getMDB. Whichever method loads a name first supplies the cached
    // instance for both.
    if ((temp = (GenericDef) descriptions.get(table)) != null) {
      // meta data has been found
      return temp;
    }

    // we have to search for the GenericDef class
    return createOpen_SQLMDB(table);
  }

  /**
   * Instantiate the definition class for an open SQL mdb.
   *
   * <p>The definition class is supposed to have the following naming convention: {@code mvx.db.def}
   * package + a 'd' at the beginning.
   */
  private static GenericDef createOpen_SQLMDB(String name) {
    GenericDef gdb = null;

    try {
      Class clazz = Class.forName("mvx.db.def.d" + name);
      gdb = (GenericDef) clazz.newInstance();
    } catch (Exception e) {
      // Unlike createMDB, a miss here is never logged.
      return null;
    }
    descriptions.put(name, gdb);
    return gdb;
  }

  /**
   * Add a modified mdb to the pool.
   *
   * <p>The serializedMDB byte[] is expected to hold a serialized OSSGenDef class, which is then
   * deserialized on-the-fly.<br>
   */
  public static void addModifiedMDB(String name, byte[] serializedMDB) {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(serializedMDB);
      ObjectInputStream ois = new ObjectInputStream(bais);
      // A payload that is not an OSSGenDef fails the cast and is caught below, so the pool keeps
      // its previous entry.
      OSSGenDef def = (OSSGenDef) ois.readObject();
      // replace current definition
      setMDB(name, def);
    } catch (Exception e) {
      KQLOG.E(
          "DecriptionProvider.createMDBFromBLOB: Could not create definition class for " + name);
      e.printStackTrace();
    }
  }

  /**
   * Put a mobile database object to the pool.
   */
  public static void setMDB(String name, GenericDef def) {
    // Replaces any existing entry. Hashtable rejects a null name or def with a
    // NullPointerException.
    descriptions.put(name, def);
  }
}
