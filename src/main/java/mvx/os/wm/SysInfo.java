/*
 * Locates class and resource files on the JVM class path and reports version and modification data
 * that classes keep in static fields. A static initializer reads the server load order from the
 * directory and makes sure mvx.app.pgm is in it, and unqualified names are tried under each of
 * those packages. The class path is split lazily on the first lookup and shared by findClassFile
 * and findClassFileList. Both check plain files, and for qualified names they also check archive
 * entries through findInZip and its pool of open archives. The reflective readers turn missing or
 * unreadable fields into marker strings.
 */
package mvx.os.wm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import mvx.util.MvxHashtable;

public class SysInfo {
    /**
     * Null until the first lookup. After that, each entry is either a directory ending in the file
     * separator or a .jar or .zip path, so a relative file name can be appended directly.
     */
    static String[] classPath = null;
    /** 
     * Guards the lazy construction of classPath
     */
    static Object classLock = new Object();
    /**
     * used in findInZip to cache open zip files
     */
    static MvxHashtable zipPool = new MvxHashtable();

    /**
     * Package prefixes tried in order for unqualified names. getLoadOrder returns this array
     * itself, so writes to the returned array change later lookups.
     */
    private static String loadOrder[];

    static
    {
        //
        // Get the load order for all servers
        //
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        // Tokens are trimmed, and StringTokenizer skips empty ones, so "a,,b " gives {"a", "b"}.
        String lorder = mdir.getServersLoadOrder();

        StringTokenizer strTok = new StringTokenizer(lorder, ",");
        int nrOfPack = strTok.countTokens();

        loadOrder = new String[nrOfPack];
        for (int i = 0; i < nrOfPack; i++)
        {
            loadOrder[i] = strTok.nextToken().trim();
        }

        // Always add std servers to load list.
        boolean stdPackage = false;
        // mvx.app.pgm is appended when absent, so it is searched after every configured package;
        // {"a", "b"} becomes {"a", "b", "mvx.app.pgm"}.
        for(int i=0;i<loadOrder.length;i++)
        {
            if( loadOrder[i].equals("mvx.app.pgm") )
            {
                stdPackage = true;
                break;
            }
        }

        if(stdPackage == false)
        {
            String tmpLoadOrder[] = new String[loadOrder.length + 1];
            System.arraycopy(loadOrder, 0, tmpLoadOrder, 0, loadOrder.length);
            tmpLoadOrder[tmpLoadOrder.length - 1] = "mvx.app.pgm";
            loadOrder = tmpLoadOrder;
        }
    }

    /**
     * Splits java.class.path on the path separator; with no tokens, classPath stays null.
     * StringTokenizer skips empty segments, so the last-character test below always has a
     * character to read.
     */
    static void buildClassPath() {
        String strPath = System.getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(strPath, File.pathSeparator);

        int nTok = st.countTokens();
        if (nTok == 0)
            return;

        classPath = new String[nTok];
        int i = 0;
        while (st.hasMoreElements()) {
            classPath[i] = (String) st.nextElement();
            // Directories get a trailing separator ("/opt/classes" becomes "/opt/classes/") so
            // that concatenation forms a file path. Archives stay bare because findInZip opens
            // them by this exact name.
            if (classPath[i].charAt(classPath[i].length() - 1) != File.separatorChar
                && !classPath[i].endsWith(".zip")
                && !classPath[i].endsWith(".jar"))
                classPath[i] += new Character(File.separatorChar);
            i++;
        }
    }

    /**
     * Used to get a stream from a class by giving the classfile as parameter.
     * @param classFileName Name of the class file that is going to be sought
     * @return <code>null</code> if stream could not be found neither instantiated
     */
    public static InputStream findClassStream(String classFileName) {
        return ClassLoader.getSystemResourceAsStream(classFileName);
    }

    /**
     * Return path/filename of the class
     *
     * @param className name of the class to search for.<br>
     *                  OBS: only first found instance will be returned.
     * @return name of full path/filename
     */
    public static String findClassFile(String className) {
        // Checked under classLock so that concurrent first callers build the class path only once.
        synchronized (classLock) {
            if (classPath == null)
                buildClassPath();
        }

        String ext = "";
        /* Unqualified name: search each package in the load order */
        if (className.indexOf('.') < 0) {
            ext = ".class";

            // Packages form the outer loop, so load order outranks class-path order. The name is
            // upper-cased, so "mms001" under mvx.app.pgm is looked for as
            // mvx/app/pgm/MMS001.class. Only plain files are checked here, not archive entries.
            for (int p = 0; p < loadOrder.length; p++) {
                String cn = loadOrder[p] + "." + className.toUpperCase();

                cn = cn.replace('.', File.separatorChar) + ext;
                for (int i = 0; i < classPath.length; i++) {
                    String fname = classPath[i] + cn;
                    File classf = new File(fname);
                    if (classf.exists())
                        return fname;
                }
            }
        }
            /* check if a classname is supplied, i.e. package qualified */
        else {
            // Check the extension
            int ep = className.lastIndexOf('.');
            // The text after the last dot picks the kind. "X.properties" becomes
            // mvx/res/X.properties, with mvx.res. added unless already present. "X.class" with no
            // other dot becomes mvx/app/pgm/X.class. Any other name, such as "com.a.B", is treated
            // as a whole class name and gives com/a/B.class.
            if (className.substring(ep).equals(".properties")) {
                ext = ".properties";
                className = className.substring(0, ep);
                if (!className.startsWith("mvx.res."))
                    className = "mvx.res." + className;
            }
            else if (className.substring(ep).equals(".class")) {
                ext = ".class";
                className = className.substring(0, ep);
                // Class has no package prefix, add default ...
                if (className.indexOf('.') < 0)
                    className = "mvx.app.pgm." + className;
            }
            else
                ext = ".class";

            className = className.replace('.', File.separatorChar) + ext;

            // Archive entries are searched through findInZip, and its "archive:entry" result is
            // returned on a hit. On a miss the plain-file check runs as well, and the first match
            // in class-path order wins.
            for (int i = 0; i < classPath.length; i++) {
                if (classPath[i].endsWith(".jar") || classPath[i].endsWith(".zip")) {
                    String fname = findInZip(classPath[i], className);
                    if (fname != null)
                        return fname;
                }

                String fname = classPath[i] + className;
                File classf = new File(fname);
                if (classf.exists())
                    return fname;
            }
        }

        return null;
    }

    /**
     * Resolves names exactly as findClassFile does but collects every distinct location in the
     * same search order, so the first element is what findClassFile would return. Returns null,
     * not an empty array, when nothing is found.
     */
    public static String[] findClassFileList(String className) {
        synchronized (classLock) {
            if (classPath == null)
                buildClassPath();
        }

        String ext = "";
        Vector classLoc = new Vector();

        /* Unqualified name: search each package in the load order */
        if (className.indexOf('.') < 0) {
            ext = ".class";

            for (int p = 0; p < loadOrder.length; p++) {
                String cn = loadOrder[p] + "." + className.toUpperCase();

                cn = cn.replace('.', File.separatorChar) + ext;
                for (int i = 0; i < classPath.length; i++) {
                    String fname = classPath[i] + cn;
                    File classf = new File(fname);
                    if (classf.exists() && !contains(classLoc, fname)) {
                        classLoc.addElement(fname);
                    }
                }
            }
        }
            /* check if a classname is supplied, i.e. package qualified */
        else {
            // Check the extension
            int ep = className.lastIndexOf('.');
            if (className.substring(ep).equals(".properties")) {
                ext = ".properties";
                className = className.substring(0, ep);
                if (!className.startsWith("mvx.res."))
                    className = "mvx.res." + className;
            }
            else if (className.substring(ep).equals(".class")) {
                ext = ".class";
                className = className.substring(0, ep);
                // Class has no package prefix, add default ...
                if (className.indexOf('.') < 0)
                    className = "mvx.app.pgm." + className;
            }
            else
                ext = ".class";

            className = className.replace('.', File.separatorChar) + ext;

            for (int i = 0; i < classPath.length; i++) {

                if (classPath[i].endsWith(".jar") || classPath[i].endsWith(".zip")) {
                    String fname = findInZip(classPath[i], className);
                    if (fname != null && !contains(classLoc, fname)) {
                        classLoc.addElement(fname);
                    }
                }

                String fname = classPath[i] + className;
                File classf = new File(fname);
                if (classf.exists() && !contains(classLoc, fname)) {
                    classLoc.addElement(fname);
                }
            }
        }

        if (classLoc.size() > 0) {
            String[] locs = new String[classLoc.size()];
            for (int i = 0; i < classLoc.size(); i++) {
                locs[i] = (String) classLoc.elementAt(i);
            }
            return locs;
        }
        return null;
    }

    /**
     * Linear String-equality scan that keeps results unique while preserving insertion order;
     * non-String elements are ignored.
     */
    static private boolean contains(Vector v, String s) {
        int len = v.size();
        for (int i = 0; i < len; i++) {
            Object o = v.elementAt(i);
            if (o instanceof String) {
                String t = (String) o;
                if (s.equals(t))
                    return true;
            }
        }
        return false;
    }

    /**
     * Each archive is opened once and kept open in zipPool, which is locked only while getting or
     * adding it. An archive that fails to open is not pooled and gives null. The entry is retried
     * with '/' when the platform separator does not match, so mvx\app\X.class is also tried as
     * mvx/app/X.class. A hit returns, for example, "lib/a.jar:mvx/app/X.class".
     */
    public static String findInZip(String zipName, String className) {
        try {

            ZipFile zipf = null;
            synchronized (zipPool) {
                zipf = (ZipFile) zipPool.get(zipName);
                if (zipf == null) {
                    zipf = new ZipFile(zipName);
                    zipPool.put(zipName, zipf);
                }
            }

            ZipEntry zipe = zipf.getEntry(className);
            if (zipe == null)
                className = className.replace(File.separatorChar, '/');

            zipe = zipf.getEntry(className);
            if (zipe == null)
                return null;

            return zipName + ':' + className;
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns one string per class in the superclass chain, from the class itself up to
     * java.lang.Object, each formatted "name : version ; guid". Names without a dot get the
     * mvx.app.pgm. prefix, and a class that cannot be loaded gives null. getDeclaredField sees
     * only a class's own fields, so each level reports its own values, and Object ends up as
     * "java.lang.Object : N/A ; N/A".
     */
    public static String[] getClassVersions(String className) {
        if (className.indexOf('.') < 0)
            className = "mvx.app.pgm." + className;

        Class c = null;

        // Get number of hierarchy levels in class structure
        int nSuper = 0;
        // This first walk only sizes the array: a class that extends Object directly gives 2.
        try {
            c = Class.forName(className);
            Class walker = c;
            while (walker != null) {
                walker = walker.getSuperclass();
                nSuper++;
            }
        }
        catch (ClassNotFoundException ex) {
            return null;
        }
        catch (NoClassDefFoundError ex) {
            return null;
        }

        String versions[] = new String[nSuper];
        nSuper = 0;

        Class current = c;
        while (current != null) {
            versions[nSuper] = current.getName();
            // Get version number field
            try {
                if (current.getName().startsWith("mvx.app.pgm")) {
                    // MOVEX application / Servers
                    Field f = current.getDeclaredField("_version");
                    Object o = f.get(null);
                    versions[nSuper] += " : " + (String) o;
                    f = current.getDeclaredField("_release");
                    o = f.get(null);
                    versions[nSuper] += "." + (String) o;
                    f = current.getDeclaredField("_spLevel");
                    o = f.get(null);
                    versions[nSuper] += "." + (String) o;
                    f = current.getDeclaredField("_spNumber");
                    o = f.get(null);
                    if (((String) o).length() > 0)
                        versions[nSuper] += "." + (String) o;
                }
                else {
                    // Not MOVEX Application / Servers
                    Field f = current.getDeclaredField("version");
                    Object o = f.get(null);
                    String v = (String) o;
                    // For "$Revision: 7 $", the ten leading characters and the last one are
                    // dropped, leaving " 7 ".
                    if (v.startsWith("$Revision:")) {
                        // Remove "$Revision:" and trailing "$"
                        v = v.substring(10);
                        v = v.substring(0, v.length() - 1);
                    }
                    if (v.trim().length() < 1)
                        v = "N/A";
                    versions[nSuper] += " : " + v;
                }
            }
            catch (IllegalAccessException ex) {
                // setAccessible is never called, so a non-public field reads as N/A, just like a
                // missing one.
                versions[nSuper] += " : N/A";
            }
            catch (NullPointerException ex) {
                versions[nSuper] += " : NULL";
            }
            catch (NoSuchFieldException ex) {
                versions[nSuper] += " : N/A";
            }

            // Get GUID field
            try {
                // Uses the same markers as the version: a blank value gives N/A, and a null value
                // or non-static field gives NULL.
                Field fg = current.getDeclaredField("_GUID");
                Object o = fg.get(null);
                String vg = (String) o;
                if (vg.trim().length() < 1)
                    vg = "N/A";
                versions[nSuper] += " ; " + vg;
            }
            catch (IllegalAccessException ex) {
                versions[nSuper] += " ; N/A";
            }
            catch (NullPointerException ex) {
                versions[nSuper] += " ; NULL";
            }
            catch (NoSuchFieldException ex) {
                versions[nSuper] += " ; N/A";
            }

            // Take parent class if any
            current = current.getSuperclass();
            nSuper++;
        }

        return versions;
    }

    /**
     * Returns the temp-fix comment followed by the standard, market and customer modification
     * tables, for a class resolved as in getClassVersions. Returns null if the class cannot be
     * loaded.
     */
    public static String[] getClassModifications(String className) {
        if (className.indexOf('.') < 0)
            className = "mvx.app.pgm." + className;

        Class c = null;
        try {
            c = Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            return null;
        }
        catch (NoClassDefFoundError ex) {
            return null;
        }

        String[] modifications = new String[4];

        modifications[0] = getClassTempFix(c);
        modifications[1] = getClassModField(c, "_standardModifications");
        modifications[2] = getClassModField(c, "_marketModifications");
        modifications[3] = getClassModField(c, "_customerModifications");

        return modifications;
    }

    /**
     * Flattens a static String[][] into rows joined by ':' and cells joined by '#'. Inside a cell,
     * '#' becomes 'n' and ':' becomes ';' so the separators stay unambiguous, and blank cells
     * become BLANK: {{"A","B:1"},{" "}} gives "A#B;1:BLANK". Rewritten cells are stored back into
     * the field's own arrays. A null field, row or cell appends NULL after any text already built,
     * and other failures, such as a missing or wrongly typed field, append N/A.
     */
    private static String getClassModField(Class c, String fieldname) {
        StringBuffer mod = new StringBuffer();

        try {
            Field f = c.getDeclaredField(fieldname);
            Object oo = f.get(null);

            String[][] filedstr = (String[][]) oo;
            boolean firstColon = true;
            for (int i = 0; i < filedstr.length; i++) {
                if (firstColon)
                    firstColon = false;
                else
                    mod.append(':');
                String[] rowstep = filedstr[i];
                boolean firstHash = true;
                for (int j = 0; j < rowstep.length; j++) {
                    if (rowstep[j].trim().length() == 0)
                        rowstep[j] = "BLANK";
                    else
                        rowstep[j] = rowstep[j].replace('#', 'n').replace(':', ';');

                    if (firstHash)
                        firstHash = false;
                    else
                        mod.append('#');
                    mod.append(rowstep[j]);
                }
            }
        }
        catch (NullPointerException ex) {
            mod.append("NULL");
        }
        catch (Throwable t) {
            mod.append("N/A");
        }

        return mod.toString();
    }

    /**
     * A blank value gives N/A, a null or non-static field gives NULL, and any other failure gives
     * N/A with the exception text.
     */
    private static String getClassTempFix(Class c) {
        try {
            Field fg = c.getDeclaredField("_tempFixComment");
            Object o = fg.get(null);
            String vg = (String) o;
            if (vg.trim().length() == 0)
                return "N/A";
            else
                return vg;
        }
        catch (NullPointerException ex) {
            return "NULL";
        }
        catch (Throwable t) {
            return "N/A (" + t + ")";
        }
    }

    /**
     * Rewrites the text, not path segments, in two passes: every "bindbg" becomes "src", then
     * every other "bin" becomes "src" unless it starts "binopt". For example, "/x/bin/A.class"
     * becomes "/x/src/A.class" before the last two characters are cut, so the rewritten text must
     * hold at least two characters. The parameter hides the classPath field, which is not used
     * here.
     */
    public static String getSourcePath(String classPath) {
        String sourcePath = classPath;
        StringBuffer sb = new StringBuffer(sourcePath.length());
        int i = 0, j = 0;

        /*
            File will be in a bindbg directory
            Change bindbg to src so we can find compiled source file
         */
        while ((i = sourcePath.indexOf("bindbg", j)) >= 0) {
            sb.append(sourcePath.substring(j, i));
            sb.append("src");
            j = i + "bindbg".length();
        }

        sb.append(sourcePath.substring(j, sourcePath.length()));

        sourcePath = sb.toString();

            /*
            File might be in a bin directory (not binopt)
            Change bin to src so we can find compiled source file
         */

        i = 0;
        j = 0;
        sb.setLength(0);
        while ((i = sourcePath.indexOf("bin", j)) >= 0) {
            if (sourcePath.indexOf("binopt", i) == i) {
                // binopt, don't change
                sb.append(sourcePath.substring(j, i + "binopt".length()));
                j = i + "binopt".length();
            }
            else {
                // simple bin, change it to src
                sb.append(sourcePath.substring(j, i));
                sb.append("src");
                j = i + "bin".length();
            }
        }

        sb.append(sourcePath.substring(j, sourcePath.length()));

        sb.setLength(sb.length() - 2);

        sourcePath = sb.toString();

        return sourcePath;
    }

    /**
     * Return the load order for MOVEX servers
     */
    public static String[] getLoadOrder() {
        return loadOrder;
    }


    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/13 $";
}
