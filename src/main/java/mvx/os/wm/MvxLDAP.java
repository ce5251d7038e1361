package mvx.os.wm;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract Class MvxLDAP
 * This class provides the generic LDAP
 * methods needed for read, update and delete
 * LDAP client access.
 */
abstract public class MvxLDAP {
    /** Listeners */
    protected PropertyChangeSupport listeners;
    /** Manager/Guest login */
    protected boolean mg = false;
    /** Debug mode */
    protected boolean debugMode = false;
    /** Use LDAP_SCOPE_ONE(ONE) or LDAP_SCOPE_SUBORDINATE(SUB) when searching */
    protected boolean useSubordinates = false;
    /** use LDAP_MODRDN_OLDRDN, OLDRDN is "delete old DN" */
    protected boolean deleteOldDN = false;
    /** LDAP search limit */
    protected int limit;
    /** LDAP timeout */
    protected int timeout;
    /** LDAP internal protocol version */
    protected int internal_version;


    /** String serial version */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

    /**
     * Error and debug listeners share this one PropertyChangeSupport. Any listener added through
     * either method receives every event, and either remove method removes it.
     */
    public MvxLDAP() {
        listeners = new PropertyChangeSupport(this);
        timeout = 0;
        limit = 0;
    }

    /**
     * Print the MDS settings to standard out.
     */
    public void print() {
        System.out.println("******* MDS LDAP SETTINGS ***********");
        System.out.println(this.toString());
    }

    /**
     * Print MDS settings.
     * @return current mds settings as string.
     */
    @Override
    public String toString() {
        // One "label: value" line per setting. The "mode:" line shows debugMode. internal_version
        // is never set in this class.
        String tmp = new String();
        tmp += "Limit:         " + limit + "\n";
        tmp += "Timeout:       " + timeout + "\n";
        tmp += "Version:       " + internal_version + "\n";
        tmp += "Subordinates:  " + useSubordinates + "\n";
        tmp += "mode:    " + debugMode + "\n";
        tmp += "Manager login: " + mg + "\n";
        tmp += "Delete old DN: " + deleteOldDN + "\n";
        return tmp ;
    }

    /**
     * Print current search context.
     */
    public  abstract void printContext();

    /**
     * Get user used to bind to the LDAP server
     * @return login to ldap server
     */
    public abstract String getUser();

    /**
     * Adds an error object listener
     * @param ls listener
     */
    public void addErrorListener(PropertyChangeListener ls) {
        listeners.addPropertyChangeListener(ls);
    }

    /**
     * Removes an error object listener
     * @param ls listener
     */
    public void removeErrorListener(PropertyChangeListener ls) {
        listeners.removePropertyChangeListener(ls);
    }

    /**
     * Adds a debug listener
     * @param ls listener
     */
    public void addDebugListener(PropertyChangeListener ls) {
        listeners.addPropertyChangeListener(ls);
    }
    /**
     * Removes a debug listener
     * @param ls listener
     */
    public void removeDebugListener(PropertyChangeListener ls) {
        listeners.removePropertyChangeListener(ls);
    }

    /**
     * Is manager logged in.
     * @return true if logged in
     */
    public boolean managerLogin() {
        return mg;
    }
    /**
     * Set LDAP search limit.
     * @param limit_in
     */
    public void setLimit(int limit_in) {
        limit = limit_in;
    }

    /**
     * Set LDAP search timeout.
     * @param timeout_in
     */
    public void setTimeout(int timeout_in) {
        timeout = timeout_in;
    }

    /**
     * Set debug mode.
     * @param debug, if true then debug on
     */
    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }
    /**
     * Should we work with subordinates
     * @param sub the new subordiante flag
     */
    public void enableSubordinates(boolean sub) {
        // Changes only this flag. Whether a search covers one level or the whole subtree also
        // depends on the bSubtreeSearch argument that implementations receive.
        useSubordinates = sub;
    }

    /**
     * Delete old DN when renaming.
     * @param delete
     */
    public void deleteOldDN(boolean delete) {
        // This sets a default flag only. renameTree also takes its own deleteOldDn argument.
        deleteOldDN = delete;
    }

    /**
     * Connect to a LDAP host
     * @param port LDAP server port
     * @param host LDAP server
     * @param version LDAP version
     * @param user LDAP login if null then anonymous
     * @param password LDAP login if null then anonymous
     * @return true if success
     */
    public abstract boolean connect(int port, String host, int version, String user, String password);

    /**
     * Disconnect from the LDAP server
     * @return true if disconnected
     */
    public abstract boolean disconnect();

    /**
     * authenticateUser verify the the user has access to the LDAP server.
     * @param user the ldap user id
     * @param version the ldap version
     * @param password the password
     * @param userRoot the subpart of the tree the user should be able to access
     * @return true if success
     */
    public abstract boolean authenticateUser(String user, int version, String password, String userRoot);

    /**
     * Wrapper for list dn and filter.
     * @param dn this sub tree we are interested in
     * @param filter specified which nodes of the subtree
     * @return string an xml result.
     */
    public abstract String list(String dn, String filter);

    /**
     * Test wrapper for list only dn.
     * @param dn
     * @return string xml .
     */

    public abstract String list(String dn);

    /**
     * Wrapper for test.
     * @param dn
     * @return Hashtable with the mvx attributes <b>mvxname, mvxtype, mvxclass</b>
     * as enties in the Hashtable.
     */
    public abstract Hashtable read(String dn);

    /**
     * Test wrapper for read with one attribute.
     * @param dn
     * @param attribute
     * @return Hashtable.
     * @see #read
     */
    public abstract Hashtable read(String dn,String attribute);

    /**
     * Main search method.<b>
     * Movex attributes query uses the following names:<b>
     * mxmainitm
     * mxorgunit
     * mxpsgorou
     * mxpsgprov
     * mxpsgprof
     * mxpsgrole
     * mxpsgexec
     * mxpsguser
     * Under construction.
     * @param baseDn search base
     * @param filter filter string.
     * @param attributes the attributes for the returned object.
     * @param bSubtreeSearch is the search to be done in the whole subtree.
     * @return result in a Vector with Hashtables.
     */
    public abstract Vector search(String baseDn, String filter, String[] attributes, boolean bSubtreeSearch);
    /**
     * Recursive delete of a tree
     * @param dn the delete context.
     * @param keepThis if true the start term is considered.
     * @return true if success.
     */
    public abstract boolean deleteTree(String dn, boolean keepThis);

    /**
     * Rename a LDAP Object.
     * @param oldDn. the old dn
     * @param newDn the new dn
     * @param deleteOldDn if true the old dn is deleted.
     * @return true if success.
     */
    public abstract boolean renameTree(String oldDn, String newDn, boolean deleteOldDn);

    /**
     * Objective to update an attribute in a LDAP object.<br><br>
     * Status: Under constrution. Not correctly implemented> Goal is to remove and addAttrib
     * Works only for on Object at a time
     * @param dn the object rdn
     * @param attribute the attribute to update
     * @param values the values to update.
     * @return true if success.
     */

    public abstract boolean updateAttrib(String dn, String attribute, Object[] values);

    /**
     * Add attributes to a not null attribute.
     * @param dn
     * @param attribute
     * @param values
     * @return true if success.
     */
    public abstract boolean addAttrib(String dn, String attribute, Object[] values);
    /**
     * Delete an attribute in a LDAP entry.
     * @param dn                 dn name
     * @param attribute          attribute
     * @param values             value
     * @return                   success
     */
    public abstract boolean deleteAttrib(String dn, String attribute, Object[] values);

    /**
     * Update an object.<br>
     * <br>Supposed to remove the object and then add
     * the stuff.
     * @param dn  dn Name
     * @param attributes  Attributes
     * @return                success
     */
    public abstract boolean updateObject(String dn, Hashtable attributes);

    /**
     * Add an object.
     * @param dn                 dn name
     * @param attributes         attributes
     * @return                success
     */
    public abstract boolean addObject(String dn, Hashtable attributes);

    /**
     * Delete an object.
     * @param dn                 dn name
     * @return                success
     */
    public abstract boolean deleteObject(String dn);

    /**
     * Rename an object.
     * @param oldDn              Old dn name
     * @param newDn              New dn name
     * @return                success
     */
    public abstract boolean renameObject(String oldDn,String newDn);

    /**
     * Exports LDAP data to LDIF file
     * @param out   PrintWriter to write LDIF to
     * @param dn    DN string of where to base the search
     * @param scope Scope, 1 (LDAP_SCOPE_ONELEVEL) or 2 (LDAP_SCOPE_SUB).
     * @param pcsupport PropertyChangeSupport for notifying on progress
     * @return      success
     * @throws java.io.IOException  If we were unable to write to 'out'
     */
    public abstract boolean exportToLDIF(PrintWriter out, String dn, int scope, PropertyChangeSupport pcsupport) throws IOException;
}
