package mvx.os.wm;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Class to implement Directory Access/Admin using Sun JNDI library.
 *
 * All Internal methods access the MvxJNDI.Debug class. If needed debugging can
 * this class can be enabled at compile time.
 */

public class MvxJNDI extends MvxLDAP {

    /**
     * Default LDAP factory class
     */
    private final static String DEFAULT_CTX = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * Used as type by the javax.ldap search for including only a specific
     * object
     */
    private final static int BASE = 0;

    /**
     * Used as type by the javax.ldap search for including one level
     */
    private final static int ONE = 1;

    /**
     * Used as type by the javax.ldap search for including all levels
     */
    private final static int SUB = 2;

    /**
     * Debug.println and Debug.error(Object) only print when this is true. Debug.error(Object,
     * Exception) always prints.
     */
    private static final boolean debug = false;

    /**
     * Environment table
     */
    private Properties env = new Properties();

    /**
     * LDAP context
     */
    private DirContext ctx;

    /**
     * Internatl url object
     */
    private LdapUrl url;

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

    /**
     * Default constructor
     */
    public MvxJNDI() {
        Debug
                .println("Directory using Movex JNDI. Debug " + MvxJNDI.debug);

    }

    /**
     * Connect anonymously
     */
    public boolean connect(String host, int port) {
        // This is an LDAP v3 bind with null credentials, so no authentication properties are set.
        return connect(3, host, port, null, null);
    }

    /**
     * Return user that current connection uses.
     *
     * @return UserID
     */
    public String getUser() {
        // String.valueOf turns a missing principal into the text "null", e.g. before connect or
        // after disconnect.
        return String.valueOf(env.get("java.naming.security.principal"));
    }

    /**
     * Connect && authenticate connection to LDAP server
     *
     * @param host
     *            Host to connect to
     * @param port
     *            Port which server listen to
     * @param mgdn
     *            The DN to bind against
     * @param pwd
     *            The password to use
     * @return true if connection was established
     */
    public boolean connect(int ver, String host, int port, String mgdn,
                           String pwd) {
        String url = "ldap://" + host + ":" + port + "/";

        env.put(Context.INITIAL_CONTEXT_FACTORY, DEFAULT_CTX);
        env.put(Context.PROVIDER_URL, url);

        // Both values must be non-null for a simple bind. env is not cleared here, so keys from an
        // earlier connect stay unless disconnect or a failed connect removed them.
        if (mgdn != null && pwd != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");

            env.put(Context.SECURITY_PRINCIPAL, mgdn);

            env.put(Context.SECURITY_CREDENTIALS, pwd);

        }

        try {
            ctx = new InitialDirContext(env);
        } catch (NamingException e) {
            errorPrint("Failed to connect to " + host, e);
            // env is cleared so getUser and read(searchbase, filter), which builds its own context
            // from env, do not use the failed settings.
            env.clear();
            return false;
        }

        // internal_version is set only after a successful bind. list uses it to decide whether to
        // request numsubordinates.
        internal_version = ver;

        return true;
    }

    /**
     * Disconnect current connection
     *
     * @return true if disconnect
     */
    public boolean disconnect() {
        try {

            // ctx is null if connect never succeeded.
            if (ctx != null)
                ctx.close();
            Debug.println("LDAP Disconnected");
        } catch (NamingException e) {
            Debug.error("Disconnect failed", e);
        }

        // This always reports true. A close failure is only logged, and the state is reset anyway.
        ctx = null;

        env.clear();

        return true;
    }

    /**
     * Checks the given credentials by binding to the server and disconnecting
     * again.
     */
    public boolean authenticateUser(String host, int port, String userDN,
                                    String passwd) {

        Debug.println("MvxJNDI.AuthenticateUser " + host + ":" + port
                + " user " + userDN);

        int ver = 3;

        // The local env shadows the field, so the main connection and its settings stay untouched.
        // The url field is still overwritten.
        Properties env = new Properties();

        url = new LdapUrl(host, port);

        Debug.println("MvxJNDI.AuthenticateUser on URL " + url.getBase());

        // The JNDI LDAP provider reads this property to pick the protocol version.
        env.put("java.naming.ldap.version", String.valueOf(ver));

        env.put(Context.INITIAL_CONTEXT_FACTORY, DEFAULT_CTX);

        env.put(Context.PROVIDER_URL, url.getBase());

        if (userDN != null && passwd != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");

            env.put(Context.SECURITY_PRINCIPAL, userDN);

            env.put(Context.SECURITY_CREDENTIALS, passwd);

            try {
                // printContext only prints the table, so a null ctx is accepted here.
                printContext(ctx, env);
                DirContext authCtx = new InitialDirContext(env);
                printContext(authCtx, env);
                // The test context is closed right away. Only a successful bind matters.
                authCtx.close();

                return true;

            } catch (NamingException e) {

                Debug.error("Failed to connect to " + host, e);
                env.clear();
                return false;
            }
        } else
            Debug.println("Nothing to authenticate ");

        // With no user or no password no bind is tried, so the answer is false.
        return false;

    }

    /**
     * List entries one level below the given search base
     */
    public String list(String dn, String searchbase) {

        String[] attrs = null;

        String tmp = null;

        // numsubordinates is requested only for v3 with useSubordinates. Otherwise objectclass is
        // requested just to keep the result small.
        if (internal_version == 3 && useSubordinates) {
            String[] tmp_attrs = { "numsubordinates" };

            attrs = tmp_attrs;
        } else {
            String[] tmp_attrs = { "objectclass" };

            attrs = tmp_attrs;
        }

        try {
            NamingEnumeration results = search(searchbase, "(objectclass=*)",
                    attrs, ONE);

            while (results != null && results.hasMoreElements()) {

                SearchResult si = (SearchResult) results.next();

                // Lines are joined with "\n", each as "name, searchbase". If nothing matches, the
                // result stays null.
                tmp = (tmp == null ? "" : tmp + "\n") + si.getName() + ", " + searchbase;

                BasicAttribute basicattrib = (BasicAttribute) si
                        .getAttributes().get("numsubordinates");

                if (basicattrib != null) {
                    // A non-numeric value throws NumberFormatException, which the NamingException
                    // handler does not catch.
                    Integer i = new Integer((String) basicattrib.get());
                    if (i.intValue() > 0)
                        tmp += (String) "nothing here";

                }else {
                    tmp += (String) "nothing here";
                }

            }

            return tmp;

        } catch (NamingException e) {
            Debug.error("Search failed", e);
            // On failure this fixed text is returned in place of a listing, not null.
            return "Search faild";
        }

    }

    /**
     * Subtree scope includes the base itself, whose empty relative name gives a line starting with
     * ", ".
     */
    public String list(String searchbase) {

        String[] attrs = null;

        String tmp = null;

        if (internal_version == 3 && useSubordinates) {
            String[] tmp_attrs = { "numsubordinates" };

            attrs = tmp_attrs;
        } else {
            String[] tmp_attrs = { "objectclass" };

            attrs = tmp_attrs;
        }

        try {
            NamingEnumeration results = search(searchbase, "(objectclass=*)",
                    attrs, SUB);

            while (results != null && results.hasMoreElements()) {

                SearchResult si = (SearchResult) results.next();

                tmp = (tmp == null ? "" : tmp + "\n") + si.getName() + ", " + searchbase;

                 BasicAttribute basicattrib = (BasicAttribute) si
                        .getAttributes().get("numsubordinates");

                if (basicattrib != null) {
                    Integer i = new Integer((String) basicattrib.get());
                    if (i.intValue() > 0)
                        tmp += (String) "nothing here";

                }else {
                    tmp += (String) "nothing here";
                }

            }

            return tmp;

        } catch (NamingException e) {
            Debug.error("Search failed", e);
            return "Search faild";
        }

    }

    /**
     * Simple wrapp to search
     */
    private NamingEnumeration search2(String dn, String filter,
                                      String[] attribs, int type) throws NamingException {

        // Unlike search, no count or time limit is set. deleteTree, exportToLDIF and renameTree
        // therefore see every entry.
        SearchControls constraints = new SearchControls();

        constraints.setSearchScope(type);

        constraints.setReturningAttributes(attribs);

        NamingEnumeration results = ctx.search(dn, filter, constraints);

        return results;
    }

    /**
     * Wrapp for ctx.search
     */
    private NamingEnumeration search(String dn, String filter,
                                     String[] attribs, int type) throws NamingException {

        SearchControls constraints = new SearchControls();

        Debug.println("MvxJNDI Search; " + dn + " filter  " + filter + " "

                + type + " , " + limit + ", " + timeout);

        constraints.setSearchScope(type);

        // In SearchControls, 0 means no count limit and no time limit.
        constraints.setCountLimit(limit);

        constraints.setTimeLimit(timeout);

        constraints.setReturningAttributes(attribs);

        NamingEnumeration results = ctx.search(dn, filter, constraints);

        return results;

    }

    /**
     * Search for a set of attributes
     *
     * @param dn
     *            Starr tree
     * @param filter
     *            Filter to use
     * @param attribs
     *            String arau with the LDAP attributes to return
     * @param one_level
     *            If true search one level else all levels
     * @return vector with the resulting entries
     */
    public Vector search(String dn, String filter, String[] attribs,
                         boolean one_level) {

        Vector tmp = new Vector();

        try {

            int scope = SUB;

            if (one_level)
                scope = ONE;

            // objectclass is always requested first, e.g. {"cn","mail"} becomes
            // {"objectclass","cn","mail"}. Rows still only hold the attributes the caller asked
            // for.
            String attrs[] = new String[attribs.length + 1];

            attrs[0] = "objectclass";
            System.arraycopy(attribs, 0, attrs, 1, attribs.length);

            NamingEnumeration results = search(dn, filter, attrs, scope);

            while (results != null && results.hasMoreElements()) {

                // Each row is the DN followed by one value per requested attribute in order. Only
                // the first value of a multi-valued attribute is kept. A missing attribute gives
                // "N/A", and binary data gives a size text.
                Vector vl = new Vector(attribs.length + 1);

                SearchResult si = (SearchResult) results.next();

                String name = si.getName().trim();

                // An empty relative name is the base entry itself.
                if (name.length() == 0) {
                    vl.addElement(dn);
                } else {
                    vl.addElement(name + ", " + dn);
                }

                for (int i = 0; i < attribs.length; i++) {
                    javax.naming.directory.Attribute a = si.getAttributes()
                            .get(attribs[i]);

                    if (a == null) {

                        vl.addElement("N/A");

                    } else {
                        Object v = a.get();
                        if (v instanceof byte[]) {
                            vl.addElement(format((byte[]) v));
                        } else {

                            vl.addElement(a.get().toString());
                        }
                    }

                }

                tmp.addElement(vl);
            }

            return tmp;

        } catch (NamingException e) {
            errorPrint("Search failed", e);
            // The result is null on failure and an empty Vector when nothing matches.
            return null;
        }

    }

    /**
     * Read Method reads the label of some propertieds and stores this to
     * hashtable accessed via HashTable get() method. Hashtables values are in
     * Object[] array because more than one values can exist behind a single
     * label.
     *
     * @return with the read data
     */
    public synchronized Hashtable read(String dn) {

        Object tmp = null;

        Hashtable new_attr = new Hashtable();

        try {
            String attrID = null;

            BasicAttributes attrs = (BasicAttributes) ctx.getAttributes(dn);

            if (attrs == null) {
                errorPrint("Failed to read", null);
                return null;
            }

            NamingEnumeration ae = attrs.getAll();

            while (ae.hasMoreElements()) {

                BasicAttribute attr = (BasicAttribute) ae.next();

                // IDs are lowercased, so callers must look up keys in lowercase. Two IDs differing
                // only in case end up under one key, and the later one wins.
                attrID = attr.getID().toLowerCase();

                // The array is sized from attr.size() and filled in the order the values are
                // enumerated.
                Object valuesA[] = new Object[attr.size()];

                int i = 0;

                Enumeration vals = attr.getAll();

                while (vals.hasMoreElements()) {

                    tmp = vals.nextElement();

                    valuesA[i] = tmp;

                    i++;
                }

                new_attr.put(attrID, valuesA);

            }

            return new_attr;

        } catch (NamingException e) {
            errorPrint("Failed to read attributes for " + dn, e);

            return null;
        }
    }

    /**
     * This is a effort to return the data from a given filter.
     */
    public Hashtable read(String searchbase, String filter) {

        Hashtable newhash = null;

        // For example, "cn=x" becomes "(cn=x)". Callers pass the filter without outer parentheses.
        filter = "(" + filter + ")";

        try {
            // This builds a separate context from env, so it needs the settings of an earlier
            // connect.
            DirContext _ctx = new InitialDirContext(env);

            SearchControls constrains = new SearchControls();
            constrains.setSearchScope(SUB);

            NamingEnumeration results = null;

            try {
                results = _ctx.search(searchbase, filter, constrains);
            } catch (NamingException e) {
                e.printStackTrace();
            }

            System.out.println("MvxJNDI.read Now entering while");

            while (results != null && results.hasMore()) {
                SearchResult sr = (SearchResult) results.next();
                String dn = sr.getName() + " ," + searchbase;

                System.out.println("MvxJNDI.read = " + dn);

                Attributes attrs = sr.getAttributes();

                NamingEnumeration ne = attrs.getAll();

                while (ne.hasMoreElements()) {

                    Attribute attr = (Attribute) ne.next();

                    String attrID = attr.getID();

                    System.out.println("MvxJNDI.read " + attrID + ":");

                    Enumeration vals = attr.getAll();

                    while (vals.hasMoreElements()) {

                        System.out.println("MvxJNDI.read\t"
                                + vals.nextElement());

                    }

                }

                System.out.println("MvxJNDI.read  \n");
            }
        } catch (Exception e) {
           Debug.error("", e);
        }

        return newhash;
    }

    public boolean deleteTree(String dn, boolean deleteItSelf) {

        Vector entries = new Vector();

        try {

            // The base entry is assumed to come back first, since it is the one removed when
            // deleteItSelf is false.
            NamingEnumeration results = search2(dn, "(objectclass=*)",
                    new String[] { "objectclass" }, SUB);

            while (results != null && results.hasMoreElements()) {

                SearchResult si = (SearchResult) results.next();

                String n = si.getName().trim();

                String adn;

                if (n == null || n == null || n.length() == 0) {
                    adn = dn;
                } else {
                    adn = n + ", " + dn;
                }

                entries.addElement(adn);
            }

            if (deleteItSelf == false && entries.size() > 0) {
                entries.removeElementAt(0);
            }

            int i;

            // Deleting in reverse result order removes children before their parents. A non-leaf
            // entry cannot be destroyed.
            for (i = entries.size() - 1; i >= 0; i--) {
                String adn = (String) entries.elementAt(i);
                // If one delete fails, the loop stops, entries already removed stay removed, and
                // false is returned.
                ctx.destroySubcontext(adn);
            }

            return true;

        } catch (NamingException e) {
            errorPrint("Failed to delete tree", e);
            return false;
        }

    }

    /**
     * Deletes an external object. Returns 'true' on success
     *
     * Please note that the object identified as dn must be a leaf
     */
    public boolean deleteObject(String dn) {

        try {
            // If dn still has children the delete fails and false is returned.
            ctx.destroySubcontext(dn);
            return true;
        } catch (NamingException e) {
            errorPrint("Failed to delete entry " + dn, e);
            return false;
        }
    }

    /**
     * Rename an objects DN
     */
    public boolean renameObject(String oldDN, String newDN) {

        try {
            ctx.rename(oldDN, newDN);
            return true;
        } catch (NamingException e) {
            errorPrint("Failed to rename entry " + oldDN, e);
            return false;
        }
    }

    /**
     * Add a new object to the LDAP tree
     */
    public boolean addObject(String dn, Hashtable atts) {

        try {

            Attributes ats = convertHashtable(atts);

            // Every value in atts must be an Object[]. convertHashtable casts each one.
            ctx.createSubcontext(dn, ats);

            return true;
        } catch (NamingException e) {

            errorPrint("Failed to add new entry " + dn, e);
        }

        return false;
    }

    /**
     * Modify object attributes. Ideal for modifying 'object class' attributes.
     *
     * Keys in atts are the LDAP attribute and the value is the FULL new value
     * for that attribute.
     */
    public boolean updateObject(String dn, Hashtable atts) {
        try {
            Attributes at = convertHashtable(atts);

            // Each attribute in the table has all its values replaced. Attributes not listed are
            // left unchanged.
            ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, at);

            return true;
        } catch (NamingException e) {
            errorPrint("Failed to update entry " + dn, e);
        }

        return false;
    }

    /**
     * Modify object for a single attribute
     */
    private void modifyObject(String dn, int mod_type, String attr,
                              Object values[]) throws NamingException {

        ModificationItem mods[] = new ModificationItem[1];

        BasicAttribute mod1;

        // A null values array gives an attribute with no values. With REMOVE_ATTRIBUTE this drops
        // the whole attribute, and with REPLACE_ATTRIBUTE it drops all values.
        if (values == null) {
            mod1 = new BasicAttribute(attr);
        } else {
            mod1 = convertValues(attr, values);
        }

        mods[0] = new ModificationItem(mod_type, mod1);

        ctx.modifyAttributes(dn, mods);

    }

    /**
     * Delete an Attribute from the db
     */
    public boolean deleteAttrib(String dn, String attr, Object values[]) {

        try {
            modifyObject(dn, DirContext.REMOVE_ATTRIBUTE, attr, values);

            return true;
        } catch (NamingException e) {
            errorPrint("Failed to delete '" + attr + "' attribute for " + dn, e);
            return false;
        }
    }

    /**
     * Update an existing attribute with new values
     *
     * This will also include add new attrs.
     */
    public boolean updateAttrib(String dn, String attr, Object values[]) {
        try {
            // Replace also creates the attribute if the entry does not have it yet.
            modifyObject(dn, DirContext.REPLACE_ATTRIBUTE, attr, values);

            return true;
        } catch (NamingException e) {
            errorPrint("Failed to update '" + attr + "' attribute for " + dn,
                    e);

            return false;
        }
    }

    /**
     * Add an attribute/ attributes to an object
     */
    public boolean addAttrib(String dn, String attr, Object values[]) {

        try {
            modifyObject(dn, DirContext.ADD_ATTRIBUTE, attr, values);

            return true;
        } catch (NamingException e) {
            errorPrint("Failed to add '" + attr + "' attribute for " + dn, e);

            return false;
        }
    }

    /**
     * Utility method to convert a Object[] array to a BasicAttribute
     *
     * @param name
     *            The name of the attribute
     * @param values
     *            An array of values that are stored under name
     * @return A BasicAttribute instance
     */
     private BasicAttribute convertValues(String name, Object values[]) {

        BasicAttribute att = new BasicAttribute(name);

        for (int i = 0; i < values.length; i++) {
            // BasicAttribute is unordered here, so adding a value that is already present does
            // nothing and duplicates collapse.
            att.add(values[i]);
        }

        return att;
    }

    /**
     * Utiliy method to convert a hashtable to BasicAttributes
     *
     */
    private BasicAttributes convertHashtable(Hashtable tmp) {

        Attributes atts = new BasicAttributes();

        Enumeration e = tmp.keys();

        while (e.hasMoreElements()) {

            String key = (String) e.nextElement();

            Object[] values = (Object[]) tmp.get(key);

            BasicAttribute at = convertValues(key, values);

            atts.put(at);
        }

        return (BasicAttributes) atts;
    }

    /**
     * Reports an error to the registered listeners
     *
     * @param msg
     *            The error message
     * @param e
     *            The cause, may be null
     */

       public void errorPrint(String msg, Exception e) {

           String detail;

           if(e == null ) {
               detail = null;
           }else {
               detail = e.getMessage();
           }

           // The message is sent as the old value and the exception text as the new value.
           // PropertyChangeSupport sends no event when both are equal and non-null.
           listeners.firePropertyChange("errorPrint", msg, detail);

       }

    /**
     * Export tree to a file. type should be either:<br>
     * * 0 (base only)<br>
     * * 1 (one level)<br>
     * * 2 (subtree)
     *
     * @param w
     *            PrintWriter to write the export
     * @param dn
     *            DN of the tree to export
     * @param type
     *            0 for base only, 1 for one level, 2 for subtree
     * @return boolean if export was successfull
     */
    public boolean exportToLDIF(PrintWriter w, String dn, int type,

                                PropertyChangeSupport ls) throws IOException {

        long exported = 0;

        // Any type other than 0, 1 or 2 falls back to one-level scope.
        int scope = ONE;

        if (type == 0)
            scope = BASE;
        else if (type == 1)
            scope = ONE;
        else if (type == 2)
            scope = SUB;

        try {

            // A null attribute list returns all attributes of each entry.
            NamingEnumeration results = search2(dn, "(objectclass=*)", null,
                    scope);

            while (results != null && results.hasMoreElements()) {

                SearchResult si = (SearchResult) results.next();

                String n = si.getName().trim();

                String adn;

                if (n == null || n == null || n.length() == 0) {
                    adn = dn;
                } else {
                    adn = n + ", " + dn;
                }

                writeLDIF(w, adn, (BasicAttributes) si.getAttributes());
                // The blank line separates LDIF records.
                w.println();

                ls.firePropertyChange("export", null, "Exporting: "

                        + adn);

                // This counts the entry even when writeLDIF wrote nothing, because its result is
                // ignored.
                exported++;
            }

        } catch (NamingException e) {
            errorPrint("Failure during exporting!", e);
            return false;
        }

        // The "Done" event is only sent when the whole search completed.
        ls.firePropertyChange("export", null, "Done. Exported "

                + exported + " entries.");

        return true;
    }

    /**
     * Write one LDIF entry to PrintWriter
     */
    private boolean writeLDIF(PrintWriter w, String dn, BasicAttributes set)

            throws IOException {

        // A null set writes nothing, not even the dn line.
        if (set == null)
            return false;

        try {
            MvxLDIF.writeFormatted(w, "dn: ", dn.toCharArray());
            NamingEnumeration ae = set.getAll();

            while (ae.hasMoreElements()) {

                BasicAttribute attr = (BasicAttribute) ae.next();

                String attrName = attr.getID();

                Enumeration vals = attr.getAll();
                while (vals.hasMoreElements()) {

                    Object tmp = (Object) vals.nextElement();

                    if (tmp instanceof byte[]) {
                        // LDIF marks an encoded, non-text value with a double colon.
                        String firstline = attrName + ":: ";

                        MvxLDIF.writeFormatted(w, firstline, MvxLDIF
                                .encode((byte[]) tmp));
                    } else {
                        String firstline = attrName + ": ";

                        MvxLDIF.writeFormatted(w, firstline, tmp.toString()
                                .toCharArray());
                    }

                }

            }
        } catch (NamingException e) {
            // Some lines of this entry may already have been written to w.
            return false;
        }

        return true;

    }

    /**
     * Rename or move a whole tree
     *
     * @param oldDN
     *            old DN
     * @param newDN
     *            newDN
     * @param move
     *            If True than move else copy
     * @return true on success
     */
    public boolean renameTree(String oldDN, String newDN, boolean move) {

        Vector entries = new Vector();

        try {

            NamingEnumeration results = search2(oldDN, "(objectclass=*)", null,
                    SUB);

            while (results != null && results.hasMoreElements()) {

                SearchResult si = (SearchResult) results.next();

                // Entries are stored in pairs: the relative name at even indexes and its
                // attributes at the next index.
                entries.addElement(si.getName().trim());

                entries.addElement(si.getAttributes());
            }

            int i;

            // Entries are created in search order, so parents must come back before their
            // children.
            for (i = 0; i < entries.size(); i += 2) {

                String dnTmp = (String) entries.elementAt(i);

                BasicAttributes attr = (BasicAttributes) entries
                        .elementAt(i + 1);

                String dnN;

                if (dnTmp.length() == 0) {
                    dnN = newDN;
                } else {
                    dnN = dnTmp + ", " + newDN;
                }

                // Every occurrence of oldDN in text values is rewritten, case-insensitively, so
                // references into the moved tree follow it.
                attr = renameAttr(oldDN, newDN, attr);

                ctx.createSubcontext(dnN, attr);

            }

            if (move == true) {
                // Old entries are removed in reverse only after every copy exists. size() - 2 is
                // the index of the last name.
                for (i = entries.size() - 2; i >= 0; i -= 2) {

                    String dnTmp = (String) entries.elementAt(i);

                    if (dnTmp.length() == 0) {
                        ctx.destroySubcontext(oldDN);
                    } else {
                        ctx.destroySubcontext(dnTmp + ", " + oldDN);
                    }
                }

            }

            return true;

        } catch (NamingException e) {

            // A failure partway leaves the entries created so far under newDN, and for a move also
            // the old ones not yet removed.
            if (move == true)
                errorPrint("Failed during tree move!", e);
            else
                errorPrint("Failed during tree copy!", e);

            return false;
        }
    }

    /**
     * Replace attributes with a new value
     */
    public BasicAttributes renameAttr(String o, String n, BasicAttributes attr)
            throws NamingException {

        BasicAttributes newAttrib = new BasicAttributes();

        NamingEnumeration ae = attr.getAll();

        while (ae.hasMoreElements()) {

            BasicAttribute at = (BasicAttribute) ae.next();

            String attrName = at.getID();

            Enumeration vals = at.getAll();

            BasicAttribute newAt = new BasicAttribute(

                    attrName);

            while (vals.hasMoreElements()) {

                Object tmp = (Object) vals.nextElement();

                if (tmp instanceof byte[]) {

                    // Binary values are copied as they are, without any replacement.
                    newAt.add(tmp);

                } else {

                    String value = (String) tmp.toString();

                    value = replace(o, n, value);

                    newAt.add(value);

                }

            }

            newAttrib.put(newAt);

        }

        return newAttrib;
    }

    /**
     * Create printable representation of datas
     *
     * @param value
     *            input Array
     * @return A string with name size
     */
    public static String format(byte[] value) {

        return format(value, true);

    }

    /**
     * Create printable representation of datas
     *
     * @param value
     *            input Array
     * @param showText
     *            If true show the prints the prefix string
     * @return A string with category, name and size if showText is true else
     *         only the size is returned
     */
    public static String format(byte[] value, boolean showText) {

        String str;

        if (showText) {
            str = "BINARY (";
        } else {
            str = " ";
        }

        // For example, 500 bytes gives "BINARY (500b)" and 2560 bytes gives "BINARY (2Kb)",
        // because the division truncates. When showText is false the result is " 2Kb".
        if (value.length < (1024)) {
            str += (value.length + "b");

        } else {
            str += value.length / 1024 + "Kb";
        }

        if (showText) {
            str += ")";
        }

        return str;

    }

    /**
     * Debug
     *
     * @param pctx
     * @param henv
     */
    public static void printContext(Context pctx, Hashtable henv) {

        // Only henv is read. pctx is ignored, so a null context is fine.
        Debug.println("*********** PRINTING CURENT MvxJNDI CONTREXT *********");

        Debug.println("  SECURITY_AUTHENTICATION "

                + henv.get(Context.SECURITY_AUTHENTICATION));

        Debug.println("  INITIAL_CONTEXT_FACTORY "

                + henv.get(Context.INITIAL_CONTEXT_FACTORY));

        Debug.println("  DNS_URL " + henv.get(Context.DNS_URL));

        Debug.println("  SECURITY_PROTOCOL "

                + henv.get(Context.SECURITY_PROTOCOL));

        Debug.println("  SECURITY_PRINCIPAL "

                + henv.get(Context.SECURITY_PRINCIPAL));

        // Credentials are never printed in clear text
        Debug.println("  SECURITY_CREDENTIALS "

                + (henv.get(Context.SECURITY_CREDENTIALS) == null ? null : "********"));

        Debug.println("  PROVIDER_URL " + henv.get(Context.PROVIDER_URL));

        Debug.println("  REFERRAL " + henv.get(Context.REFERRAL));

        Debug.println("  URL_PKG_PREFIXES "

                + henv.get(Context.URL_PKG_PREFIXES));

        Debug.println("********** END CONTEXT **************");

    }

    /**
     * Debug
     *
     */
    public void printContext() {

        Debug.println("*********** PRINTING CURENT MvxJNDI CONTREXT *********");

        Debug.println("  SECURITY_AUTHENTICATION "

                + env.get(Context.SECURITY_AUTHENTICATION));

        Debug.println("  INITIAL_CONTEXT_FACTORY "

                + env.get(Context.INITIAL_CONTEXT_FACTORY));

        Debug.println("  DNS_URL " + env.get(Context.DNS_URL));

        Debug.println("  SECURITY_PROTOCOL "

                + env.get(Context.SECURITY_PROTOCOL));

        Debug.println("  SECURITY_PRINCIPAL "

                + env.get(Context.SECURITY_PRINCIPAL));

        // Credentials are never printed in clear text
        Debug.println("  SECURITY_CREDENTIALS "

                + (env.get(Context.SECURITY_CREDENTIALS) == null ? null : "********"));

        Debug.println("  PROVIDER_URL " + env.get(Context.PROVIDER_URL));

        Debug.println("  REFERRAL " + env.get(Context.REFERRAL));

        Debug.println("  URL_PKG_PREFIXES "

                + env.get(Context.URL_PKG_PREFIXES));

        Debug.println("********** END CONTEXT **************");

    }

    /**
     * Repace one string with another in a string
     *
     * @param o
     *            String to replace
     * @param n
     *            The new string to insert
     * @param msg
     *            The old message
     * @return New message where string o is replaced by n
     */
    public static String replace(String o, String n, String msg) {

        StringBuffer nmsg = new StringBuffer();

        int to = o.length();

        // When o is longer than msg, msg is returned unchanged.
        if (to > msg.length())
            return msg;

        for (int i = 0; i < msg.length(); i++) {

            // A tail shorter than o cannot match, so it is copied verbatim.
            if (i + to > msg.length()) {
                nmsg.append(msg.substring(i));
                break;
            }

            String tmp = msg.substring(i, i + to);

            // Matching ignores case, e.g. replacing "ou=a" with "ou=b" in "cn=x, OU=A" gives
            // "cn=x, ou=b".
            if (tmp.equalsIgnoreCase(o)) {
                nmsg.append(n);
                // This skips the rest of the match. It is -1 because the loop adds one more.
                i += to - 1;
            } else {
                nmsg.append(msg.charAt(i));
            }

        }

        return nmsg.toString();
    }

    static class Debug {

        public static void error(Object out) {
            if (MvxJNDI.debug) {
                System.err.println(out.toString());
            }
        }

        public static void error(Object out, Exception e) {
            // This prints regardless of the debug flag.
            e.printStackTrace();
            System.err.println(out.toString());
        }

        public static void println(Object out) {
            if (MvxJNDI.debug) {
                System.out.println(out.toString());
            }
        }

    }

}
