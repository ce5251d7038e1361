/*
 * Serves a binary command protocol over HTTP, where each request body starts with an int command
 * code that processCommand dispatches to one handler. Each handler reads its own arguments from
 * the request stream and writes a reply, which usually starts with an int status: 0 for success,
 * or a nonzero code followed by a UTF message. Most handlers open a supervisor proxy through
 * getASuper, or a VM proxy through getAGeneric, query it, release it and then write the result.
 * The din and dout fields are set by doPost before any handler runs, so handlers work only when
 * called from doPost. Directory settings such as the application root, standard view path and
 * schema list are read once in the static initializer.
 */
package mvx.os.wm.html.servlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mvx.os.wm.BatchDispatcher;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.MvxUserConfig;
import mvx.os.wm.RemoteJob;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.os.wm.html.SViewUtils;
import mvx.runtime.FNDMessage;

/**
 * This servlet exposes the work manager API over HTTP.
 * DataInputStream/DataOutputStream are used for communication
 * between client and servlet.
 * Strings are sent using writeUTF(String) from DataOutputStream
 * and read with readUTF() from DataInputStream.
 */
public class APIServlet extends HttpServlet
{
    /**
     * Command codes sent as the first int of every request; clients and the switch in
     * processCommand must use the same values, so renumbering breaks existing clients.
     */
    public static final int CMD_DEBUG_ENABLE_USER      =  1;
    public static final int CMD_DEBUG_DISABLE_USER     =  2;
    public static final int CMD_DEBUG_LIST_ENABLED_USERS  = 3;
    public static final int CMD_GET_SUBSKEY_FOR_CONTEXT   = 4;
    public static final int CMD_GET_DEFAULT_CONTEXT_FOR_USER   = 5;
    public static final int CMD_GET_DEBUG_SUBSYSTEM    =  6;
    public static final int CMD_GET_SUPERVISOR         =  7;
    public static final int CMD_SHUTDOWN_VM            =  8;
    public static final int CMD_GET_SUBSYSTEM          =  9;
    public static final int CMD_GET_STATIC_VM_INFO     = 10;
    public static final int CMD_GET_PROPERTY           = 11;
    public static final int CMD_SET_LDACACHE_VALUES    = 12;
    public static final int CMD_GET_LDACACHE_VALUES    = 13;
    public static final int CMD_LIST_CONFIGURATION_NAMES = 14;
    public static final int CMD_GET_CONFIGURATION      = 15;
    public static final int CMD_GET_VIEWPATH           = 16;
    public static final int CMD_LIST_SUBSYSTEMS        = 17;
    public static final int CMD_LIST_ALL_USERS         = 18;
    public static final int CMD_LIST_ALL_CONODIVIS     = 19;
    public static final int CMD_GET_SCHEMA_LIST        = 20;

    /**
     * This code and CMD_PING are the only ones that requiresAuthorization lets through without
     * credentials.
     */
    public static final int CMD_RELOAD_FAT             = 21;

    public static final int CMD_PING                   = 22;
    public static final int CMD_RUN_PROGRAM            = 23;

    /**
     * Set by doPost for the current request; every handler reads arguments and writes replies
     * through these fields rather than through parameters.
     */
    private DataInputStream din;
    private DataOutputStream dout;
    
    
    /**
     * Application root path, removed case-insensitively from class paths in getConfig.
     */
    private static final String NG_ROOT;
    /**
     * Standard view path, appended by getViewPath or used alone when a configuration has none.
     */
    private static final String viewPathStd;
    /**
     * Standard schema list, used by getSchemaList in the same way as viewPathStd.
     */
    private static final String schemaListStd;
	/**
	 * Text that replaces each occurrence of NG_ROOT when getConfig strips the root path.
	 */
	private static final String ROOT_PATH = "";
	/**
	 * Reported by doPing under the key boot.envname, with movexName under boot.movex.name.
	 */
	private static final String envName;
	private static final String movexName;

    /**
     * When false, checkAuthorization admits every request without reading any header.
     */
    private static boolean bRequireLogon;
	/**
	 * 1 when the directory reports debug enabled, else 0; the debug handlers use it to pick error
	 * code 1 when their request fails.
	 */
	private static final int debugEnabled;

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/21 $";

    /**
     * Runs once when the class is loaded, so directory values that change later are not seen by
     * this servlet.
     */
    static
    {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        debugEnabled = mdir.getDebugEnabled() ? 1 : 0;
        NG_ROOT = mdir.getAppRootPath();
        viewPathStd = mdir.getMexViewPath();
        schemaListStd = mdir.getDbLibraryList();
        bRequireLogon = mdir.getServerviewRequireLogon();
        envName = mdir.getEnvironmentName();
        movexName = mdir.getMovexName();
    }
    
    /**
     * GET is served exactly like POST, so the body must still begin with the command int.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        doPost(req, res);
    }
    
    /**
     * Reads a single integer from the request.
     * Depending on the function code,
     * the remaining communication can be quite
     * different for different commands.
     * See the CMD_XXX constants for the mapping
     * between function code and function.
     *
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_DEBUG_ENABLE_USER
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_DEBUG_DISABLE_USER
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_DEBUG_LIST_ENABLED_USERS
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_GET_DEBUG_SUBSYSTEM
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_GET_SUPERVISOR
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_SHUTDOWN_VM
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_GET_SUBSYSTEM
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_GET_STATIC_VM_INFO
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_GET_PROPERTY
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_SET_LDACACHE_VALUES
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_GET_LDACACHE_VALUES
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_LIST_CONFIGURATION_NAMES
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_GET_CONFIGURATION
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_GET_VIEWPATH
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_LIST_SUBSYSTEMS
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_LIST_ALL_USERS
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_LIST_ALL_CONODIVIS
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_GET_SCHEMA_LIST
     * @see mvx.os.wm.html.servlet.APIServlet#CMD_PING
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        // The command code is read before authorization because requiresAuthorization decides from
        // it whether credentials are needed.
        din = new DataInputStream(req.getInputStream());
        int cmd = din.readInt();

        if (requiresAuthorization(cmd))
        {
            // On failure checkAuthorization has already written a 401 reply, so the method returns
            // before dout is created or any binary data is written.
            if (!checkAuthorization(req, res))
                return;
        }
        
        dout = new DataOutputStream(res.getOutputStream());

        // Content headers are set before processCommand writes anything, so they go out with the
        // reply.
        res.setContentType("application/octet-stream");
        res.setHeader("Content-Transfer-Encoding", "binary");
        res.setHeader("Content-Encoding", "binary");
        
        // An IOException from a handler, such as a supervisor or VM that is not up, propagates out
        // of doPost, and no status int is written for it.
        processCommand(cmd, din, dout);
        
        // dout is flushed first and then the response buffer, so all reply bytes reach the client
        // before the method returns.
        dout.flush();
        res.flushBuffer();
    }
    
    /**
     * Returns false only for CMD_RELOAD_FAT and CMD_PING; every other code, including unknown
     * ones, goes through checkAuthorization.
     */
    private boolean requiresAuthorization(int cmd)
    {
        switch(cmd)
        {
            case CMD_RELOAD_FAT:
            case CMD_PING:
                return false;
        }
        return true;
    }
    
    /**
     * Reply is status 0, the count 2, then two name/value UTF pairs; the pair order follows
     * HashMap iteration, so clients must match entries by name.
     */
    private void doPing() throws IOException
    {
        din.readUTF();        // message is read but not used
        Map p = new HashMap();
        p.put("boot.envname", envName);
        p.put("boot.movex.name", movexName);
        dout.writeInt(0);
        dout.writeInt(p.size());
        Iterator it = p.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            dout.writeUTF((String)e.getKey());
            dout.writeUTF(e.getValue().toString());
        }
    }
    
    /**
     * Each case consumes exactly the arguments its handler expects; an unknown code reads nothing
     * more and gets status 1 with a message naming the code.
     */
    private void processCommand(int cmd, DataInputStream din, DataOutputStream dout) throws IOException
    {
        switch (cmd)
        {
            case CMD_DEBUG_ENABLE_USER:
                debugEnableUser(true);
                break;
            case CMD_DEBUG_DISABLE_USER:
                debugEnableUser(false);
                break;
            case CMD_DEBUG_LIST_ENABLED_USERS:
                debugListEnabledUsers();
                break;
            case CMD_GET_SUBSKEY_FOR_CONTEXT:
                getSubsKeyForContext();
                break;
            case CMD_GET_DEFAULT_CONTEXT_FOR_USER:
                getDefaultContextForUser();
                break;
            case CMD_GET_DEBUG_SUBSYSTEM:
                getDebugSubsystem();
                break;
            case CMD_GET_SUPERVISOR:
                getSupervisorAddrPort();
                break;
            case CMD_SHUTDOWN_VM:
                shutdownVM();
                break;
            case CMD_GET_SUBSYSTEM:
                getSubsystem();
                break;
            case CMD_GET_STATIC_VM_INFO:
                getStaticVMInfo();
                break;
            case CMD_GET_PROPERTY:
                getProperty();
                break;
            case CMD_SET_LDACACHE_VALUES:
                setLDACacheValues();
                break;
            case CMD_GET_LDACACHE_VALUES:
                getLDACacheValues();
                break;
            case CMD_LIST_CONFIGURATION_NAMES:
                listConfigurationNames();
                break;
            case CMD_GET_CONFIGURATION:
                getConfiguration();
                break;
            case CMD_GET_VIEWPATH:
                getViewPath();
                break;
            case CMD_LIST_SUBSYSTEMS:
                listSubsystems();
                break;
            case CMD_LIST_ALL_USERS:
                listAllUsers();
                break;
            case CMD_LIST_ALL_CONODIVIS:
                listAllConoDivis();
                break;
            case CMD_GET_SCHEMA_LIST:
                getSchemaList();
                break;
            case CMD_RELOAD_FAT:
                reloadFAT();
                break;
            case CMD_PING:
                doPing();
                break;
            case CMD_RUN_PROGRAM:
                runProgram();
                break;
            default:
                dout.writeInt(1);
                dout.writeUTF("APIServlet: unknown command "+cmd);
        }
    }
    
    /**
     * Reply is status 0, the supervisor address and its port; the proxy is released before
     * anything is written.
     */
    private void getSupervisorAddrPort() throws IOException
    {
        ASupervisor aSuper = getASuper();
        String addr = aSuper.getAddr();
        int port = aSuper.getPort();
        release(aSuper);

        dout.writeInt(0);
        dout.writeUTF(addr);
        dout.writeInt(port);
    }

    /**
     * Request is user, cono, divi, then a count and that many name/value pairs; a duplicate name
     * keeps its last value, and a count of zero or less sends an empty map.
     */
    private void setLDACacheValues() throws IOException
    {
        String user = din.readUTF();
        int cono = din.readInt();
        String divi = din.readUTF();

        int count = din.readInt();
        Map map = new HashMap();
        for (int i=0 ; i<count ; i++)
        {
            String name = din.readUTF();
            String value = din.readUTF();
            map.put(name, value);
        }

        // The supervisor is contacted only after the whole request has been read, so a down
        // supervisor fails with an IOException after the input is consumed.
        ASupervisor aSuper = getASuper();
        aSuper.setCacheValues(user, cono, divi, map);
        dout.writeInt(0);
        release(aSuper);
    }

    /**
     * Reply is status 0, the entry count, then key and value per entry; both are cast to String,
     * so the supervisor's map must hold only strings.
     */
    private void getLDACacheValues() throws IOException
    {
        String user = din.readUTF();
        int cono = din.readInt();
        String divi = din.readUTF();

        ASupervisor aSuper = getASuper();
        Map map = aSuper.getCacheValues(user, cono, divi);
        release(aSuper);

        dout.writeInt(0);
        dout.writeInt(map.size());
        Iterator it = map.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            dout.writeUTF((String)entry.getKey());
            dout.writeUTF((String)entry.getValue());
        }
    }

    /**
     * Request is address, port and grace value; getAGeneric throws when the VM is not up, so
     * status 0 is written only after shutdown was requested and the proxy released.
     */
    private void shutdownVM() throws IOException
    {
        String addr = din.readUTF();
        int port = din.readInt();
        int grace = din.readInt();

        AGenericVM aVM = getAGeneric(addr, port);
        aVM.shutdown(grace);
        release(aVM);
        dout.writeInt(0);
    }
    
    /**
     * Reply is status 0, pid, VM name, start time, then the entry count and entries, each tagged 0
     * for a plain name and value or 2 for a name, list size and list elements.
     */
    private void getStaticVMInfo() throws IOException
    {
        String addr = din.readUTF();
        int port = din.readInt();

        AGenericVM aVM = getAGeneric(addr, port);
        if (aVM != null)
        {
            dout.writeInt(0);
            dout.writeInt(aVM.getPid());
            dout.writeUTF(aVM.getVMName());
            dout.writeLong(aVM.getStartTime());
            
            // collect Movex.xxx properties in a map
            Enumeration props = aVM.listTypedMovexInfo();
            HashMap moreProps = new HashMap();
            // Holds the name prefix of the list being collected, or null; a name ending in
            // ".count" starts a list stored under that name minus its six-character suffix.
            String listMode = null;
            // Example: "a.count" starts list "a", then "a.0" and "a.1" are added to it, and the
            // first name not starting with "a" ends the list and is handled as a plain entry in
            // the same pass.
            while (props.hasMoreElements())
            {
                AGenericVM.NameValue prop = (AGenericVM.NameValue) props.nextElement();
                
                // check if we are collecting list elements
                if (listMode != null)
                {
                    // check if we are still in list mode
                    if (prop.name.startsWith(listMode))
                    {
                        // keep collecting elements
                        ((ArrayList)moreProps.get(listMode)).add(prop.value);
                    }
                    else
                    {
                        // not in list mode any more
                        listMode = null;
                    }
                }
                
                // if not collecting list elements
                if (listMode == null)
                {
                    // check if we've reached the end mark for a list:
                    if (prop.name.endsWith(".count"))
                    {
                        // new list - save old prop name for all list elements
                        listMode = prop.name.substring(0, prop.name.length()-6);
                        // initialize list
                        moreProps.put(listMode, new ArrayList());
                        
                        // skip the count property
                        continue;
                    }
    
                    // just a plain old property
                    moreProps.put(prop.name, prop.value);
                }
            }

            // collect JVM properties in a map
            props = aVM.listJVMInfo();
            while (props.hasMoreElements())
            {
                AGenericVM.NameValue prop = (AGenericVM.NameValue) props.nextElement();
                // JVM entries get a "JVM:" prefix and environment entries an "ENV:" prefix, so the
                // client can tell them apart from typed entries in the one map.
                moreProps.put("JVM:"+prop.name, prop.value);
            }

            // collect environment variables in a map (put them into the same map; they're prefixed with 'ENV:')
            props = aVM.listEnvVars();
            while (props.hasMoreElements())
            {
                AGenericVM.NameValue prop = (AGenericVM.NameValue) props.nextElement();
                moreProps.put("ENV:"+prop.name, prop.value);
            }
            
            // A collected list counts as one entry here, matching the single tagged record written
            // for it below.
            dout.writeInt(moreProps.size());
            Iterator it = moreProps.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getValue() instanceof String)
                {
                    dout.writeInt(0);
                    dout.writeUTF((String)entry.getKey());
                    dout.writeUTF((String)entry.getValue());
                }
                else if (entry.getValue() instanceof ArrayList)
                {
                    // Tag 2 marks a list record, the same tag getProperty uses for multi-valued
                    // properties.
                    dout.writeInt(2);
                    dout.writeUTF((String)entry.getKey());
                    ArrayList list = (ArrayList)entry.getValue();
                    dout.writeInt(list.size());
                    for (int i=0 ; i<list.size() ; i++)
                        dout.writeUTF((String)list.get(i));
                }
            }
        }
    }
    
    /**
     * Request is address, port, type name and property name; the reply names the property as
     * type:name, like the entries of getStaticVMInfo.
     */
    private void getProperty() throws IOException
    {
        String addr = din.readUTF();
        int port = din.readInt();
        String typeName = din.readUTF();
        String propName = din.readUTF();

        AGenericVM aVM = getAGeneric(addr, port);
        String[] prop = aVM.getProperty(typeName, propName);
        release(aVM);

        if (prop != null && prop.length>0)
        {
            dout.writeInt(0);
            // A one-element array is sent as a plain entry with tag 0; a longer array is sent as a
            // list that skips index 0, so {"x","a","b","c"} becomes tag 2, count 3, then "a", "b",
            // "c".
            if (prop.length == 1)
            {
                dout.writeInt(0);
                dout.writeUTF(typeName+":"+propName);
                dout.writeUTF(prop[0]);
            }
            else
            {
                dout.writeInt(2);
                dout.writeUTF(typeName+":"+propName);
                // A null second element is sent as an empty list rather than as its values.
                if (prop[1] == null)
                {
                    dout.writeInt(0);
                }
                else
                {
                    dout.writeInt(prop.length-1);
                    for (int i=1 ; i<prop.length ; i++)
                        dout.writeUTF(prop[i]);
                }
            }
        }
        else
        {
            // A null or empty result gives status 1 and a message naming the property and the VM
            // address.
            dout.writeInt(1);
            dout.writeUTF("Property "+typeName+":"+propName+" not found in GenericVM "+addr+":"+port);
        }
    }
    
    /**
     * Request is a user; reply is status 0 with cono and divi, or status 1 when the supervisor has
     * no default context for that user.
     */
    private void getDefaultContextForUser() throws IOException
    {
        String user = din.readUTF();
        
        ASupervisor aSuper = getASuper();
        ASupervisor.ConoDivi cd = aSuper.getDefaultContextForUser(user);
        release(aSuper);
        
        if (cd != null)
        {
            dout.writeInt(0);
            dout.writeInt(cd.cono);
            dout.writeUTF(cd.divi);
        }
        else
        {
            dout.writeInt(1);
            dout.writeUTF("User '"+user+"' not valid.");
        }
    }
    
    /**
     * Request is type flags, a create flag and a sysconf string, where the text "<null>" is turned
     * into null before the supervisor call.
     */
    private void getSubsystem() throws IOException
    {
        int type = din.readInt();
        boolean create = din.readBoolean();
        String sysconf = din.readUTF();
        if (sysconf.equals("<null>"))
            sysconf = null;

        ASupervisor aSuper = getASuper();
        // User, cono and divi are passed as null, 0 and null, so the subsystem is chosen by type
        // and sysconf alone.
        ASubs aSubs = aSuper.getSubsystem(type, null, sysconf, 0, null, create);
        
        if (aSubs != null)
        {
            dout.writeInt(0);
            writeSubs(getSubsInfo(aSubs));
        }
        else
        {
            dout.writeInt(1);
            dout.writeUTF("Unable to find/create subsystem type "
                          +MvxSupervisor.getFlagsBuf(type)+", sysConf '"+sysconf+"'");
        }
    }
    
    /**
     * Calls reloadFAT on the supervisor, then on each server that answers check as up, then on
     * each up subsystem of that server; down servers and subsystems are skipped.
     */
    private void reloadFAT() throws IOException
    {
        // "master reload" command - tell *everybody* to reload their FAT
        
        // reload supervisor
        ASupervisor aSuper = getASuper();
        aSuper.reloadFAT();
        
        // then iterate servers and reload servers and subsystems as well
        for (Enumeration enServers = aSuper.listServers() ; enServers.hasMoreElements() ; )
        {
            AServer aServer = (AServer) enServers.nextElement();
            aServer.check();
            if (!aServer.isUp())
                continue;
            
            // reload server
            aServer.reloadFAT();
            
            // then iterate subsystems on this server
            for (Enumeration enSubs = aServer.listSubsystems() ; enSubs.hasMoreElements() ; )
            {
                ASubs aSubs = (ASubs) enSubs.nextElement();
                aSubs.check();
                if (!aSubs.isUp())
                    continue;
                
                // and reload subsystem
                aSubs.reloadFAT();
                aSubs.release();
            }
            
            aServer.release();
        }
        
        aSuper.release();

        // Only status 0 is returned; the outcome for each server or subsystem is not reported.
        dout.writeInt(0);
    }
    
    /**
     * Request is a type mask and a sysconf; a subsystem is listed when it is up, the mask is 0 or
     * shares a bit with its flags, and sysconf is null or equals its key, a null key counting as
     * empty.
     */
    private void listSubsystems() throws IOException
    {
        int type = din.readInt();
        String sysconf = din.readUTF();

        if (sysconf.equals("<null>"))
            sysconf = null;

        ASupervisor aSuper = getASuper();
        
        Enumeration enServers = aSuper.listServers();
        ArrayList subs = new ArrayList();
        while (enServers.hasMoreElements())
        {
            AServer aServer = (AServer) enServers.nextElement();
            aServer.check();
            if (!aServer.isUp())
                continue;
            
            Enumeration enSubs = aServer.listSubsystems();
            while (enSubs.hasMoreElements())
            {
                ASubs aSubs = (ASubs) enSubs.nextElement();
                aSubs.check();
                if (!aSubs.isUp())
                    continue;
                
                int flags = aSubs.getFlags();
                // Example: mask 0x40 passes a subsystem with flags 0x41 but skips one with flags
                // 0x01.
                if (type != 0 && (type & flags) == 0)
                    continue;
                
                String key = aSubs.key != null ? aSubs.key : "";
                if (sysconf != null && !sysconf.equals(key))
                    continue;
                
                // Subsystem data is gathered into maps first so the total count can be written
                // before any record.
                HashMap map = getSubsInfo(aSubs);
                subs.add(map);

                aSubs.release();
            }
            aServer.release();
        }
        aSuper.release();
        
        dout.writeInt(0);
        dout.writeInt(subs.size());
        for (int i=0 ; i<subs.size() ; i++)
        {
            HashMap subsInfo = (HashMap) subs.get(i);
            writeSubs(subsInfo);
        }
    }
    
    /**
     * Builds the map that writeSubs reads; the dbgport entry is present only when flag bit 0x40 is
     * set.
     */
    private HashMap getSubsInfo(ASubs aSubs) throws IOException
    {
        HashMap map = new HashMap();
        map.put("addr",aSubs.getAddr());
        map.put("port",new Integer(aSubs.getPort()));
        map.put("flags",new Integer(aSubs.getFlags()));
        map.put("key",aSubs.getSysKey());
        // debug subsystems also report their debug port
        if ((aSubs.getFlags() & 0x40) != 0)
            map.put("dbgport", new Integer(aSubs.getDebugPort()));
        return map;
    }
    
    /**
     * Every record has five fields in the same order, with -1 in place of the debug port when the
     * map has none.
     */
    private void writeSubs(HashMap subsInfo) throws IOException
    {
        dout.writeUTF((String)subsInfo.get("addr"));
        dout.writeInt(((Integer)subsInfo.get("port")).intValue());
        dout.writeInt(((Integer)subsInfo.get("flags")).intValue());
        dout.writeUTF((String)subsInfo.get("key"));
        if (subsInfo.get("dbgport") != null)
            dout.writeInt(((Integer)subsInfo.get("dbgport")).intValue());
        else
            dout.writeInt(-1);
    }
    
    /**
     * Request is a user and a sysconf; an unknown user skips the supervisor and falls through to
     * the error reply with code 4.
     */
    private void getDebugSubsystem() throws IOException
    {
        String user = din.readUTF();
        String sysconf = din.readUTF();
        ASubs aSubs = null;
        ASupervisor.ConoDivi cd = null;
        boolean userExists = true;
        
        if (MvxUserConfig.getUser(user) == null)
        {
            userExists = false;
        }
        else
        {
            ASupervisor aSuper = getASuper();
            // For a non-empty sysconf the contexts are copied into a list and cd becomes the first
            // one whose sysconf matches; an empty sysconf leaves cd null.
            if (sysconf.length() > 0)
            {
                Enumeration en = aSuper.listConoDivis();
                List list = new ArrayList();
                while (en.hasMoreElements())
                {
                    cd = (ASupervisor.ConoDivi) en.nextElement();
                    list.add(cd);
                }
                // The break skips the reset to null, so cd stays non-null only when a match was
                // found.
                for (int i=0 ; i<list.size() ; i++)
                {
                    cd = (ASupervisor.ConoDivi) list.get(i);
                    if (cd.sysconf.equals(sysconf))
                        break;
                    cd = null;
                }
            }
            // 64 is the 0x40 flag that getSubsInfo treats as debug, and true asks the supervisor
            // to create the subsystem if needed; without a matched context cono 0 and divi null
            // are sent.
            aSubs = aSuper.getSubsystem(64, user, sysconf, (cd == null ? 0 : cd.cono), (cd == null ? null : cd.divi), true);
            release(aSuper);
        }

        if (aSubs != null)
        {
            // The CSETLDA job runs for an empty sysconf or a matched context; a sysconf without a
            // match still returns the subsystem but starts no job.
            if (sysconf.length() == 0 || cd != null)
            {
                RemoteJob rj = new RemoteJob();
                rj.startExternal("CSETLDA", (cd!= null ? cd.cono : 0), (cd!=null ? cd.divi : ""), "", user);
            }
            
            dout.writeInt(0);
            writeSubs(getSubsInfo(aSubs));
        }
        else
        {
            // The nonzero status distinguishes the cause, and the checks run in this order: 1 when
            // debug is disabled, then 2, then 4 for an unknown user, else 3.
            String act = "Unable to find/create debug subsystem for user '"+user+"', sysConf '"+sysconf+"'. ";

            if (APIServlet.debugEnabled == 0)
                {
                    dout.writeInt(1);
                    dout.writeUTF(act
                                  +"Debug is not enabled in MOVEX.properties. "
                                  +"Set the property '"+ "boot.debug.enable" +"=1'");
                }
            else if (APIServlet.debugEnabled < 0)
            {
                dout.writeInt(2);
                dout.writeUTF(act
                              +"The property '"+ "boot.debug.enable" +"' is missing in MOVEX.properties");
            }
            else if (!userExists)
            {
                dout.writeInt(4);
                dout.writeUTF(act+"User does not exist.");
            }
            else
            {
                dout.writeInt(3);
                dout.writeUTF(act+"Internal error - unable to communicate with Supervisor");
            }
        }
    }
    
    /**
     * Request is cono and divi; reply is status 0 with the sysconf for that context, or status 1
     * when the supervisor returns null.
     */
    private void getSubsKeyForContext() throws IOException
    {
        int cono = din.readInt();
        String divi = din.readUTF();
        
        ASupervisor aSuper = getASuper();
        String s = aSuper.getSysconfFor(cono, divi);
        release(aSuper);
        
        if (s != null)
        {
            dout.writeInt(0);
            dout.writeUTF(s);
        }
        else
        {
            dout.writeInt(1);
            dout.writeUTF("Company="+cono+"/Division='"+divi+"' not valid.");
        }
    }
    
    /**
     * Serves both enable and disable; activate changes only the supervisor call and the message
     * wording, and failure codes follow the same order as in getDebugSubsystem.
     */
    private void debugEnableUser(boolean activate) throws IOException
    {
        String user = din.readUTF();
        
        ASupervisor aSuper = getASuper();
        boolean ok = aSuper.setDebugUser(user, activate);
        release(aSuper);

        if (ok)
        {
            dout.writeInt(0);
        }
        else
        {
            String act = "Unable to "+(activate ? "activate" : "deactivate")+" user "+user+" for debug. ";
            if (APIServlet.debugEnabled == 0)
            {
                dout.writeInt(1);
                dout.writeUTF(act
                              +"Debug is not enabled in MOVEX.properties. "
                              +"Set the property '"+ "boot.debug.enable" +"=1'");
            }
            else if (APIServlet.debugEnabled < 0)
            {
                dout.writeInt(2);
                dout.writeUTF(act
                              +"The property '"+ "boot.debug.enable" +"' is missing in MOVEX.properties");
            }
            else if (MvxUserConfig.getUser(user) == null)
            {
                dout.writeInt(4);
                dout.writeUTF(act+"User does not exist.");
            }
            else
            {
                dout.writeInt(3);
                dout.writeUTF(act+"Internal error - unable to communicate with Supervisor");
            }
        }
    }
    
    /**
     * Names are sorted in natural String order before sending; reply is status 0, the count and
     * one UTF name each.
     */
    private void debugListEnabledUsers() throws IOException
    {
        ASupervisor aSuper = getASuper();
        Enumeration en = aSuper.listDebugUsers();
        ArrayList users = new ArrayList();
        while (en.hasMoreElements())
        {
            String user = (String) en.nextElement();
            users.add(user);
        }
        release(aSuper);

        Collections.sort(users);
        
        dout.writeInt(0);
        dout.writeInt(users.size());
        for (int i=0 ; i<users.size() ; i++)
            dout.writeUTF( (String) users.get(i));
    }

    /**
     * Each configuration contributes its name and value to the flat list, so the list size is
     * twice the count: three configurations give six strings and a written count of 3.
     */
    private void listConfigurationNames() throws IOException
    {
        ASupervisor aSuper = getASuper();
        Enumeration en = aSuper.listSysConfs();
        ArrayList list = new ArrayList();
        while (en.hasMoreElements())
        {
            AGenericVM.NameValue nv = (AGenericVM.NameValue) en.nextElement();
            list.add(nv.name);
            list.add(nv.value);
        }
        release(aSuper);

        dout.writeInt(0);

        int count = list.size();
        dout.writeInt(count/2);
        for (int i=0 ; i<count ; i++)
            dout.writeUTF( (String) list.get(i));
    }

    /**
     * Reply is status 0, the count, then each user id in the order the supervisor lists them.
     */
    private void listAllUsers() throws IOException
    {
        ASupervisor aSuper = getASuper();
        Enumeration en = aSuper.listUsers();
        List list = new ArrayList();
        while (en.hasMoreElements())
        {
            ASupervisor.User user = (ASupervisor.User) en.nextElement();
            list.add(user.usid);
        }
        release(aSuper);

        dout.writeInt(0);

        int count = list.size();
        dout.writeInt(count);
        for (int i=0 ; i<count ; i++)
            dout.writeUTF( (String) list.get(i));
    }

    /**
     * Reply is status 0, the count, then an int cono and a UTF divi for each context.
     */
    private void listAllConoDivis() throws IOException
    {
        ASupervisor aSuper = getASuper();
        Enumeration en = aSuper.listConoDivis();
        List list = new ArrayList();
        while (en.hasMoreElements())
		{
			ASupervisor.ConoDivi cd = (ASupervisor.ConoDivi) en.nextElement();
			list.add(cd);
		}
        release(aSuper);

        dout.writeInt(0);

        int count = list.size();
        dout.writeInt(count);
        for (int i=0 ; i<count ; i++)
		{
			ASupervisor.ConoDivi cd = (ASupervisor.ConoDivi) list.get(i);
			dout.writeInt(cd.cono);
			dout.writeUTF(cd.divi);
		}
    }

    /**
     * Collects up to three strings from the supervisor: index 0 is returned by getConfiguration,
     * index 1 feeds getSchemaList and index 2 getViewPath. Returns null when the first is null,
     * which the callers turn into status 1.
     */
    private String[] getConfig(String configName) throws IOException
    {
        String[] config = { null, null, null };

        ASupervisor aSuper = getASuper();
        Enumeration conf = aSuper.getConfigData(configName);
        int counter = 0;
        while ( conf.hasMoreElements() )
        {
            config[counter++] = (String)conf.nextElement();            
        }
        release(aSuper);

        if (config[0] != null)
        {
            // strip the application root path from the configured class path
            int index = 0;        
            int length = NG_ROOT.length();
            // The length check stops the loop when NG_ROOT has no characters, since indexOf then
            // always finds index 0; otherwise each pass removes one occurrence regardless of case.
            while ( length > 0 && (index = config[0].toLowerCase().indexOf(NG_ROOT.toLowerCase()) ) >= 0)
            {
                config[0] = config[0].substring(0, index) + ROOT_PATH + config[0].substring(index+length);
            }
            index = 0;
            // The JVM class path, with a leading separator, is split into entries; an entry is
            // kept only if it starts with NG_ROOT, ignoring case, and is at least two characters
            // longer.
            String classpath_std = System.getProperty("path.separator")+System.getProperty("java.class.path");
            StringTokenizer st = new StringTokenizer( classpath_std, System.getProperty("path.separator") );
            String elem = null;
            StringBuffer buf = new StringBuffer();
            while (st.hasMoreElements())
            {
                elem = (String)st.nextElement();
                // Example with root "/app": "/app/lib/x.jar" is kept, while "/app", "/app/" and
                // "/other/y.jar" are dropped.
                if (elem.toLowerCase().indexOf(NG_ROOT.toLowerCase()) == 0 && elem.length() != NG_ROOT.length() &&
                    (elem.length()-1) != NG_ROOT.length())
                {
                    buf.append(System.getProperty("path.separator"));
                    buf.append(elem);
                }
            }
            classpath_std = buf.toString();
            // The root is removed from the kept entries as well, and the result, still starting
            // with a separator, is appended to config[0].
            while ( length > 0 && (index = classpath_std.toLowerCase().indexOf(NG_ROOT.toLowerCase()) ) >= 0)
            {
                classpath_std = classpath_std.substring(0, index) + ROOT_PATH + classpath_std.substring(index+length);
            }
            config[0] += classpath_std;
            return config;
        }

        return null;
    }

    /**
     * Request is a configuration name; reply is status 0 with the combined class path from
     * getConfig, or status 1.
     */
    private void getConfiguration() throws IOException
    {
        String configName = din.readUTF();

        String[] confs = getConfig(configName);

        if (confs != null)
        {
            dout.writeInt(0);
            dout.writeUTF(confs[0]);
        }
        else
        {
            dout.writeInt(1);
            dout.writeUTF("Unable to get configuration data for "+configName);
        }        
    }

    /**
     * Uses the third configuration string; for names other than "MVX" and "" the standard view
     * path is appended after a comma, so "V1" with standard "S" gives "V1,S", and a missing or
     * empty value gives the standard path alone.
     */
    private void getViewPath() throws IOException
    {
        String configName = din.readUTF();

        String[] confs = getConfig(configName);

        if (confs != null)
        {
            String viewpath = null;
            
            if (confs != null && confs[2] != null && confs[2].length() > 0)
            {
                viewpath = confs[2];
                if (!configName.equals("MVX") && !configName.equals("")) 
                    viewpath += ","+viewPathStd;
            }
            else
                viewpath = viewPathStd;
            
            dout.writeInt(0);
            dout.writeUTF(viewpath);
        }
        else
        {
            dout.writeInt(1);
            dout.writeUTF("Unable to get viewpath for "+configName);
        }
    }

    /**
     * Works like getViewPath on the second configuration string, with schemaListStd as the
     * standard list.
     */
    private void getSchemaList() throws IOException
    {
        String configName = din.readUTF();

        String[] confs = getConfig(configName);

        if (confs != null)
        {
            String schemaList = null;
            
            if (confs != null && confs[1] != null && confs[1].length() > 0)
            {
                schemaList = confs[1];
                if ( ! configName.equals("MVX") && ! configName.equals("")) 
                    schemaList += ","+schemaListStd;
            }
            else
                schemaList = schemaListStd;
            
            dout.writeInt(0);
            dout.writeUTF(schemaList);
        }
        else
        {
            dout.writeInt(1);
            dout.writeUTF("Unable to get schema list for "+configName);
        }
    }

    /**
     * Returns the subsystem proxy only after check confirms it is up; otherwise check throws.
     */
    private ASubs getASubs(String addr, int port) throws IOException
    {
        ASubs aSubs = new ASubs(addr, port);
        check(aSubs);
        return aSubs;
    }

    /**
     * check already throws when the VM is not up, so callers get either an up proxy or an
     * IOException, never null.
     */
    private AGenericVM getAGeneric(String addr, int port) throws IOException
    {
        AGenericVM aVM = new AGenericVM(addr, port);
        check(aVM);
        if (aVM.isUp())
            return aVM;
        
        throw new IOException(FNDMessage.FND0057(addr, port));
    }

    /**
     * Uses the default supervisor proxy; the FND0058 message carries its address and port when it
     * is not up.
     */
    private ASupervisor getASuper() throws IOException
    {
        ASupervisor aSuper = new ASupervisor();
        check(aSuper);
        if (aSuper.isUp())
            return aSuper;
        
        throw new IOException(FNDMessage.FND0058(aSuper.getAddr(), aSuper.getPort()));
    }
    
    /**
     * Request fields are read in a fixed order that clients must match; the reply is only the int
     * returned by startExternal, with no message.
     */
    private void runProgram() throws IOException
    {
        String pgm = din.readUTF();
        int cono = din.readInt();
        String divi = din.readUTF();
        String lanc = din.readUTF();
        String usid = din.readUTF();
        String bjno = din.readUTF();
        String jna = din.readUTF();
        String mrpLib = din.readUTF();
        boolean blocking = din.readBoolean();

        RemoteJob rj = new RemoteJob();
        // A new supervisor proxy is used only for its address, with no check that it is up; the
        // port comes from BatchDispatcher.
        String addr = new ASupervisor().getAddr();
        int port = BatchDispatcher.getEffectivePort();
        int rc = rj.startExternal(addr, port, pgm, cono, divi, lanc, usid, bjno, jna, mrpLib, blocking);
        
        dout.writeInt(rc);
    }

    /**
     * Calls vm.check and throws an IOException naming the proxy class, address and port when the
     * VM is not up afterwards.
     */
    private void check(AGenericVM vm) throws IOException
    {
        vm.check();
        if (vm.isUp())
            return;

        throw new IOException(FNDMessage.FND0059(vm.getClass().getName(), vm.getAddr(), vm.getPort() ));
    }

    private void release(AGenericVM vm)
    {
        vm.release();
    }

    /**
     * Turns an empty string into null and returns any other value, including null, unchanged.
     */
    private static String nullIfBlank(String s)
    {
        if (s != null)
        {
            if (s.length() == 0)
                return null;
        }
        return s;
    }

	/**
	 * Returns true when logon is not required or when Basic credentials validate for the "API"
	 * context; otherwise writes a 401 reply with a challenge header and returns false, and the
	 * caller must then stop.
	 */
	public static boolean checkAuthorization(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		if ( ! bRequireLogon)
			return true;
        
		// Get Authorization: header from request
		String auth = req.getHeader("Authorization");
		String requestUser = null;
		String requestPasswd = null;
		if (auth != null && auth.startsWith("Basic")) 
		{
			// Skips the five letters of "Basic" and the following space before the credentials are
			// base64-decoded.
			auth = auth.substring(6);
			auth = SViewUtils.decode64(auth);
            
			// the string uses the format "user:passwd"        
			int i = auth.indexOf(':');
			// Only the first colon splits, and i > 0 requires a non-empty user name, so "u:p:q"
			// gives user "u" and password "p:q", while ":p" gives no credentials.
			if (i > 0) 
			{
				requestUser   = auth.substring(0,i);
				requestPasswd = auth.substring(i+1);
			}
		}

		// VALIDATE
		if (requestUser != null && requestPasswd != null) 
		{
			if (MvxDirectoryProvider.validatePassword(requestUser, requestPasswd, "API"))
				return true;            
		}

		// Don't let them in
		res.setStatus(401);
		// The realm value in the challenge header tells clients which credentials to prompt for on
		// the next attempt.
		res.setHeader("WWW-Authenticate", "Basic realm=\"ServerView APIServlet\"\n");
		ServletOutputStream out = res.getOutputStream();            
		out.println("401 Not Authorized");
		res.flushBuffer();

		return false;
    
	}

    
}
