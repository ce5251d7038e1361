package mvx.os.wm;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Vector;

import mvx.os.MvxSocket;
import mvx.util.KQLOG;

/**
 * Has no instance fields: main creates one instance, and each view method takes the ViewEntry it
 * talks to as an argument, while the connection parameters, stdin and the debug toggle are static.
 */
public class ServerView {
    /**
     * The static initializer replaces this default with the directory's value, and an -a or /a
     * option replaces that in turn.
     */
    static String p_superAddr = "127.0.0.1"; // -aaddr
    /**
     * Overwritten the same way as the address, first by the directory and then by an -p or /p
     * option.
     */
    static int p_superPort = 6500; // -pport

    /**
     * Shared by every view level; each command is one line.
     */
    static LineNumberReader stdin = new LineNumberReader(
                                    new InputStreamReader(System.in));
    static void println(String str) {
	    System.out.println(str);
    }

    static void print(String str) {
	    System.out.print(str);
    }

    /**
     * Returns null at end of input as well as on a read error. Callers lowercase the result inside
     * a try that catches any Exception, so the resulting NullPointerException is what ends a view
     * when input runs out.
     */
    static String readln()  {
        try {
            return stdin.readLine();
        } catch (IOException ex) {
            return null;
        }
    }

    public static void main(String[] args) {
	    // Runs after the static initializer has loaded the directory values, so any options given
	    // here take precedence.
	    parseArgs(args);

        try {
            print("Connecting to supervisor: " + p_superAddr + ":" + 
                p_superPort + " ");

            // The supervisor entry is connected once here, and viewSupervisor then takes its
            // socket through getSocket at the start of each fetch.
            ViewEntry ve = new ViewEntry(p_superAddr, p_superPort);
            ve.connect();
            println("Ok");

            new ServerView().viewSupervisor(ve);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Each option is a two-character prefix, -p or /p for the port and -a or /a for the address,
     * glued to its value, as in -p6600. The first bad port or unknown option prints a message and
     * returns false: options before it stay applied and the ones after it are not read.
     */
    static boolean parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) { // parse args
            if ( args[i].startsWith("/p") ||
                    args[i].startsWith("-p")) {
                try {
                    // substring(2) drops the prefix, so -p6600 sets 6600, while a bare -p gives an
                    // empty string that fails to parse.
                    p_superPort = Integer.parseInt(args[i].substring(2));
                } catch (NumberFormatException e) {
                    System.err.println("Invalid server port: " + args[i]);
                    return false;
                }

            } else if (args[i].startsWith("/a") ||
                    args[i].startsWith("-a")) {
                p_superAddr = args[i].substring(2);
            } else {
                System.err.println("Unknown option \"" + args[i] + "\"");
                System.err.println("Use ServerView -aIPAddress -pPort");
                return false;
            }
        }
        return true;
    }

    /**
     * Lists the commands handled by doSysCmd; each view prints its own level-specific commands
     * before calling this.
     */
    private void doSysHelp() {
        println("* Commands available for all levels");
        println("C  - Show CLASSPATH");
        println("D  - Toggle KQLOG.D");
        println("Fn - Find class n");
        println("Kn - Kill thread n");
        println("P  - Performance counters");
        println("Rn - Run job, n is job[:user]");
        println("S  - Shutdown");
        println("T  - List threads");
        println("X  - Return to upper level");
        println("XX - Fall through all levels");
    }

    /**
     * The command is the letter r followed by the program and an optional :user. For example,
     * rabc:u1 runs program ABC as user u1, and without a colon the user comes from
     * SysParms.getSYUSR(). The test uo > 0 is enough because index 0 always holds the command
     * letter.
     */
    private void doRunJob(ViewEntry ve, String cmd) {
        int uo = cmd.indexOf(":");
        String pgm, user;

        if (uo > 0) {
            pgm = cmd.substring(1, uo);
            user = cmd.substring(uo + 1);
        } else {
            pgm = cmd.substring(1);
            user = SysParms.getSYUSR();
        }

        // Views lowercase every input line, so the program name is uppercased again here, while
        // the user part stays lowercase.
        pgm = pgm.toUpperCase();
        println("Running job " + pgm + " user " + user);
        new RemoteJob().start(pgm, 1, "", "GB", user, "");
    }

    /**
     * Request 96 answers with a name and a long value per record, each record preceded by 1, and
     * the list ends with any other int. Each pair is printed on one line.
     */
    private void doListInfo(ViewEntry ve, String cmd) {
        try {
            ve.sock.writeInt(96);
            ve.sock.flush();
            while (ve.sock.readInt() == 1) {                   
                println(ve.sock.readUTF() + " " +
                    ve.sock.readLong());
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    private void doShutdown(ViewEntry ve, String cmd) {
        // Any text after s must parse as an int, otherwise nothing is sent. The request itself is
        // code 99 followed by 0.
        if (cmd.length() > 1) {
            try {
                Integer.parseInt(cmd.substring(1));
            } catch (NumberFormatException ex) {
                println("Invalid grace" + cmd.substring(1));
                return;
            }
        }

        try {
            ve.sock.writeInt(99);
            ve.sock.writeInt(0);
            ve.sock.flush();

        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * The thread number follows the letter. For example, k12 sends request 89 with 12,
     * Thread.MAX_PRIORITY (10) and 0, while a bare k leaves an empty number that fails to parse,
     * so nothing is sent.
     */
    private void doKillThread(ViewEntry ve, String cmd) {
        int tno;

        try {
            tno = Integer.parseInt(cmd.substring(1));
        } catch (NumberFormatException ex) {
            println("Invalid thread id" + cmd.substring(1));
            return;
        }

        try {
            ve.sock.writeInt(89);
            ve.sock.writeInt(tno);
            ve.sock.writeInt(Thread.MAX_PRIORITY);
            ve.sock.writeInt(0);
            ve.sock.flush();

        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    // local state of the KQLOG.D toggle
    static boolean bKQLOG = true;

    static {
        initParameters();
    }

    public static String version =
        "$Revision: /main/DEV_12/SP_12.4.6/8 $";

    /**
     * Only d is handled. It reads the current log value and a companion word with a GETINFO
     * request for GenericVM.I_KQLOG, flips bit 0, and writes both back with request 88 and index
     * 0, so all other bits keep their values.
     */
    void doSetParam(ViewEntry ve, String cmd) {
        int ino = 0, val, com;

        try {
            switch (cmd.charAt(0)) {
            case 'd': // toggle KQLOG.D, the VM's other levels kept
                ve.sock.writeInt(MvxConst.GETINFO);
                ve.sock.writeInt(GenericVM.I_KQLOG);
                ve.sock.flush();
                val = ve.sock.readInt();
                com = ve.sock.readInt();
                ino = 0;
                // The new state is the inverse of the bit just read. Example: a value of 6 has bit
                // 0 clear, so bKQLOG becomes true and 7 is sent back; a value of 7 gives false and
                // 6 is sent.
                bKQLOG = (val & 1) == 0;
                val = bKQLOG ? val | 1 : val & ~1;
                println("KQLOG.D = " + bKQLOG);
                break;
            default:
                return;
            }

            ve.sock.writeInt(88);
            ve.sock.writeInt(ino);
            ve.sock.writeInt(val);
            ve.sock.writeInt(com);
            ve.sock.flush();

        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Maps c, f and v to info index 0, 1 and 2 for request 92. Only f sends extra text, the rest
     * of the line, so fmypkg.myclass sends mypkg.myclass in lowercase because views lowercase
     * input.
     */
    void doGetInfo(ViewEntry ve, String cmd) {
        int ino = 0;
        String name = "", sparm = null;

        try {
            switch (cmd.charAt(0)) {
                case 'c':
                    ino = 0;
                    name = "CLASSPATH";
                    break;
                case 'f':
                    ino = 1;
                    sparm = cmd.substring(1);
                    name = "File";
                    break;
               case 'v':
                   ino = 2;
                   name = "VM";
                   break;
               default:
                   return;
            }

            ve.sock.writeInt(92);
            ve.sock.writeInt(ino);
            if (sparm != null) {
                ve.sock.writeUTF(sparm);
            }
            ve.sock.flush();

            // Index 2 answers with a list of key and value pairs, each preceded by 1. The other
            // indexes answer with a single string.
            if (ino == 2) { // list of properties
                while (ve.sock.readInt() == 1) {
                    println(ve.sock.readUTF() + "=" + ve.sock.readUTF());
                }
            } else {
                println(name + "=" + ve.sock.readUTF());
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }
    
    /* get thread list */
    void doListThreads(ViewEntry ve, String cmd, boolean bAll) {
        try {
            // Sends 1 to request all threads and 0 for the shorter list. The j and t commands in
            // doSysCmd choose between the two.
            ve.sock.writeInt(90);
            ve.sock.writeInt(bAll ? 1 : 0);
            ve.sock.flush();
            
            // Each record has ten fields in a fixed order, and every one is read, including the
            // cpu, profiler and debugger ints that are thrown away. Skipping any of them would
            // misalign the next leading int with the stream.
            while (ve.sock.readInt() == 1) {
                String name = ve.sock.readUTF();
                int id = ve.sock.readInt();
                String uid = ve.sock.readUTF();
                int type = ve.sock.readInt();
                String status = ve.sock.readUTF();
                int job = ve.sock.readInt();
                ve.sock.readInt(); // cpu
                long tm = ve.sock.readLong();
                ve.sock.readInt(); // profiler
                ve.sock.readInt(); // debugger

                ThreadEntry te = new ThreadEntry(name, status, id, uid, type);
                String typeStr;

                // Type codes 1, 2, 4 and 8 get job labels. Any other code, including a combination
                // such as 3, prints as Thread.
                switch(te.type) {
                case 1:
                    typeStr = "I Job";
                    break;
                case 2:
                    typeStr = "B Job";
                    break;
                case 4:
                    typeStr = "M Job";
                    break;
                case 8:
                    typeStr = "A Job";
                    break;
                default:
                    typeStr = "Thread";
                    break;
                }
                println(te.id + " " + typeStr + " " + te.name + " " + te.uid + " " + te.status);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    ///////////////////////////////////
    /* internal commands (1 line long) */
    void doSysCmd(ViewEntry ve, String cmd) {
        // Dispatches on the first character only, so the rest of the line reaches the handler: a
        // number for k, a name for f, or a job and user for r. j lists threads without bAll and t
        // lists them with it, and characters without a case do nothing.
        switch (cmd.charAt(0)) {
            case 'c': // Show CLASSPATH
            case 'f': // Find class file
            case 'v': // Show VM info
                doGetInfo(ve, cmd);
                break;
            case 'd': // Set debug flags
                doSetParam(ve, cmd);
                break;
            case 'p':
                doListInfo(ve, cmd);
                break;
            case 'r':
                doRunJob(ve, cmd);
                break;
            case 'j':
                doListThreads(ve, cmd, false);
                break;
            case 't':
                doListThreads(ve, cmd, true);
                break;
            case 'k':
                doKillThread(ve, cmd);
                break;
            case 's':
                doShutdown(ve, cmd);
                break;
            case 'h':
            case '?':
                doSysHelp();
            default:
                break;
        }
    }

    /**
     * Each pass of the fetch loop gets the supervisor socket, disconnects the server entries from
     * the previous pass, and sends request 1. Its records carry address, port, flags and status,
     * and only the address and port are kept.
     */
    void viewSupervisor(ViewEntry veSuper) {
        Vector serverList = new Vector();
    	MvxSocket sockSuper;

    fetch:
        for(;(sockSuper = veSuper.getSocket()) != null;) {
            removeAll(serverList);
            int count = 0;
            /* get server list from supervisor */
            try {
                sockSuper.writeInt(1);
                sockSuper.flush();

                while (sockSuper.readInt() == 1) {
                    String addr = sockSuper.readUTF();
                    int port = sockSuper.readInt();
                    sockSuper.readInt(); // flags
                    sockSuper.readInt(); // status

                    ViewEntry ve = new ViewEntry(addr, port);
                    // check opens a socket to each server and marks it up only if it answers the
                    // ping with 0. These sockets are closed by removeAll on the next refetch or on
                    // exit.
                    ve.check();
                    serverList.addElement(ve);
                    count++;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }

            // An empty cmd causes the list to be printed. After a command handled inside this
            // loop, cmd is non-empty, so the list is not repeated before the next prompt.
            String cmd = "";
            int no = -1;
            for (;;) {
                if (cmd.length() == 0) {
                    println("Supervisor view: " + sockSuper.getInetAddress() +
                        ":" + sockSuper.getPort() + " ");
                    for (int i = 0; i < count; i++) {
                        ViewEntry ve = (ViewEntry)serverList.elementAt(i);
                        println("" + i + ". Server: " +
                            ve.getAddr() + ":" + ve.getPort() +
                            " " + (ve.up ? "Up" : "Down"));
                    }
                }

                ServerView.print("%");
                try {
                    cmd = ServerView.readln().toLowerCase();
                } catch (Exception ex) {
                    break fetch;
                }
                // An empty line returns to the fetch loop, which refetches and reprints the server
                // list.
                if (cmd.length() == 0)
                    continue fetch;

                switch (cmd.charAt(0)) {
                // A line starting with x breaks out of the switch, the command loop and the fetch
                // loop in turn, reaching the cleanup after the loop.
                case 'x':
                    break;
                case 'h':
                case '?':
                    println("* Commands available for this level");
                    ServerView.println("nr - View server nr");
                    doSysHelp();
                    continue;
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    try {
                        // The whole line must be a number, so 1a prints an error and refetches. An
                        // index past the end is ignored without reprinting: with five servers, 5
                        // fails because 5 + 1 > 5.
                        no = Integer.parseInt(cmd);
                    } catch (NumberFormatException ex) {
                        println("Invalid number" + cmd);
                        continue fetch;
                    }
                    if (no + 1 > serverList.size())
                        continue;
                    // false from viewServer means the user asked to leave every level, so this
                    // view exits as well. true refetches the server list.
                    if (!viewServer((ViewEntry)serverList.elementAt(no)))
                        break;
                    continue fetch;
                default:
                    doSysCmd(veSuper, cmd);
                    continue;
                }

                break;
            }
            break;
        }

        // Disconnects every server entry, then sends request 98 over the supervisor socket before
        // closing it.
        removeAll(serverList);
        try {
            sockSuper.writeInt(98);
            sockSuper.flush();
            sockSuper.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Lists a server's subsystems, each reachable at the server's address on its own port and
     * tagged with the key it reported. The list is fetched only while the server is up, otherwise
     * just the header is shown. Returns false when input ends or a deeper view returned false, and
     * true otherwise, including after x or a fetch error.
     */
    boolean viewServer(ViewEntry veServer) {
        boolean bRet = true;

        Vector subsList = new Vector();

    fetch:
        for (;veServer.getSocket() != null;) {
            int count = 0;

            if (veServer.up) {
                removeAll(subsList);
                try {
                    // Request 3 answers with records of port, connection count, key and status.
                    // The count and the status are read only to keep the stream aligned.
                    veServer.sock.writeInt(3);
                    veServer.sock.flush();
                    while (veServer.sock.readInt() == 1) {                   
                        int port = veServer.sock.readInt();
                        int nconn = veServer.sock.readInt();
                        String key = veServer.sock.readUTF();
                        veServer.sock.readInt(); // status
                        // Subsystem entries reuse the server's address and differ only in port and
                        // key.
                        ViewEntry veSubs = new ViewEntry(veServer.addr, port);
                        veSubs.key = key;
                        veSubs.check();
                        subsList.addElement(veSubs);
                        count++;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return true;
                }
            }

            String cmd = "";
            int no = -1;
            for (;;) {
                if (cmd.length() == 0) {
                    print("Server view: " + veServer.sock.getInetAddress() +
                        ":" + veServer.port);
                    println(" " + (veServer.up ? "Up" : "Down"));
                    for (int i = 0; i < count; i++) {
                        ViewEntry ve = (ViewEntry)subsList.elementAt(i);
                        println("" + i + ". Subsystem: " +
                            ve.addr + ":" + ve.port +
                            " " + (ve.up ? "Up" : "Down"));
                    }
                }

               
                ServerView.print("%");
                try {
                    cmd = ServerView.readln().toLowerCase();
                } catch (Exception ex) {
                    bRet = false;
                    break fetch;
                }
                if (cmd.length() == 0)
                    continue fetch;

                switch (cmd.charAt(0)) {
                // Any line starting with x ends both loops, so the method returns bRet, which is
                // still true unless a deeper view set it to false.
                case 'x':
                    break;
                case 'h':
                case '?':
                    println("* Commands available for this level");
                    ServerView.println("nr\t- View subsystem nr");
                    doSysHelp();
                    continue;
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    try {
                        no = Integer.parseInt(cmd);
                    } catch (NumberFormatException ex) {
                        println("Invalid number" + cmd);
                        continue fetch;
                    }
                    if (no + 1 > subsList.size())
                        continue;
                    // A false from viewSubs is passed up through bRet after the subsystem entries
                    // are disconnected below.
                    if (!viewSubs((ViewEntry)subsList.elementAt(no))) {
                        bRet = false;
                        break;
                    }
                    continue fetch;
                default:
                    doSysCmd(veServer, cmd);
                    continue;
                }

                /* this is a return from Server View */
                break;
            }
            break;
        }

        // Closes the sockets that check opened for the subsystems of the last fetch.
        removeAll(subsList);
        return bRet;
    }

    // bAll - all threads
    boolean viewSubs(ViewEntry veSubs) {
        // Lists a subsystem's threads using request 90 and the same ten-field records as
        // doListThreads. The bAll flag it sends is never changed in this method, so it always asks
        // for the shorter list.
        Vector threadList = new Vector();
        boolean bAll = false;
        boolean bRet = true;
        ThreadEntry te;

    fetch:
        for (;veSubs.getSocket() != null;) {
            int count = 0;

            if (veSubs.up) {
                // Clears the list with removeAllElements rather than removeAll, because
                // ThreadEntry is not a SysEntry and removeAll casts every element to one.
                threadList.removeAllElements();
                try {
                    veSubs.sock.writeInt(90);
                    veSubs.sock.writeInt(bAll ? 1 : 0);
                    veSubs.sock.flush();
                    
                    while (veSubs.sock.readInt() == 1) {
                        String name = veSubs.sock.readUTF();
                        int id = veSubs.sock.readInt();
                        String uid = veSubs.sock.readUTF();
                        int type = veSubs.sock.readInt();
                        String status = veSubs.sock.readUTF();
                        int job = veSubs.sock.readInt();
                        veSubs.sock.readInt(); // cpu
                        long tm = veSubs.sock.readLong();
                        veSubs.sock.readInt(); // profiler
                        veSubs.sock.readInt(); // debugger

                        te = new ThreadEntry(name, status, id, uid, type);
                        threadList.addElement(te);
                        count++;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return true;
                }
            }

            String cmd = "";
            int no = -1;
            for (;;) {
                if (cmd.length() == 0) {
                    print("Subsystem view: " +
                        veSubs.sock.getInetAddress() + ":" + veSubs.port);
                    println(" " + (veSubs.up ? "Up" : "Down"));
                    for (int i = 0; i < count; i++) {
                        te = (ThreadEntry)threadList.elementAt(i);
                        String typeStr;

                        // Same type mapping as doListThreads, printed in a different format.
                        switch(te.type) {
                            case 1:
                                typeStr = "Job:I";
                                break;
                            case 2:
                                typeStr = "Job:B";
                                break;
                            case 4:
                                typeStr = "Job:M";
                                break;
                            case 8:
                                typeStr = "Job:A";
                                break;
                            default:
                                typeStr = "Thread";
                                break;
                        }
                        println("" + i + ". " + typeStr + ": " +
                            te.id + " " + te.name + " " + te.uid + " " + te.status);
                    }
                }

                ServerView.print("%");
                try {
                    cmd = ServerView.readln().toLowerCase();
                } catch (Exception ex) {
                    return false;
                }
                // An empty line ends only the command loop. Nothing after that loop breaks out of
                // the fetch loop, so it runs again and refetches the thread list.
                if (cmd.length() == 0)
                    break;

                switch (cmd.charAt(0)) {
                // x returns true to the server view, which then refetches. xx returns false, so
                // every level above unwinds.
                case 'x':
                	if (cmd.equals("xx"))
                		bRet = false;
                    return bRet;
                case 'h':
                case '?':
                    println("* Commands available for this level");
                    ServerView.println("nr - View thread nr");
                    doSysHelp();
                    continue;
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    try {
                        no = Integer.parseInt(cmd);
                    } catch (NumberFormatException ex) {
                        println("Invalid number" + cmd);
                        continue fetch;
                    }
                    if (no + 1 > threadList.size())
                        continue;
                    // The index was checked against threadList.size() just above, so elementAt
                    // cannot run past the end.
                    if (!viewThread(veSubs, (ThreadEntry)threadList.elementAt(no))) {
                        bRet = false;
                        return bRet;
                    }
                    continue fetch;
                default:
                    doSysCmd(veSubs, cmd);
                    continue;
                }
            }
        }

        // Reached only when getSocket yields null.
        return bRet;
    }

    // shows properties and job stack of one thread
    boolean viewThread(ViewEntry veSubs, ThreadEntry te) {
        // Request 3, sent with the thread id over the subsystem socket, answers with a status int,
        // then properties, then job-stack entries. A nonzero status prints a notice and leaves the
        // fetch loop, so the method returns true.
        Vector stackList = new Vector();
        Vector infoList = new Vector();
        boolean bRet = true;

    fetch:
        for (;;) {
            int count = 0;
            stackList.removeAllElements();
            infoList.removeAllElements();
            /* get thread properties and stack elements */
            try {
                veSubs.sock.writeInt(3);
                veSubs.sock.writeInt(te.id);
                veSubs.sock.flush();

                int res = veSubs.sock.readInt();
                if (res != 0) {
                    println("Thread view: Thread no more available");
                    break;
                }
                // Properties come as 1-prefixed key and value pairs and stack entries as
                // 1-prefixed name and id pairs. Each list ends with its own non-1 marker, and they
                // must be read in this order to stay in step with the stream.
                while (veSubs.sock.readInt() == 1) {
                    String key = veSubs.sock.readUTF();
                    String value = veSubs.sock.readUTF();
                    infoList.addElement(key + "=" + value);
                }
                while (veSubs.sock.readInt() == 1) {
                    stackList.addElement(new StackEntry(veSubs.sock.readUTF(),
                        veSubs.sock.readInt()));
                    count++;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return true;
            }

            String cmd = "";
            int no = -1;
    
            for (;;) {
                if (cmd.length() == 0) {

                    println("Thread view: " + te.id + ":" + te.name);

                    if (!infoList.isEmpty()) {
                        println("Properties:");
                        for (int i = 0; i < infoList.size(); i++) {
                            println((String)infoList.elementAt(i));
                        }
                    }

                    println("Job stack:");
                    if (stackList.isEmpty()) {
                        println("N/A");
                    } else {
                        for (int i = 0; i < count; i++) {
                            String pgm = ((StackEntry)stackList.elementAt(i)).name;
                            println("" + i + ". " + pgm);
                        }
                    }
                }

                ServerView.print("%");
                try {
                    cmd = ServerView.readln().toLowerCase();
                } catch (Exception ex) {
                    return false;
                }
                // As in viewSubs, an empty line ends only the command loop, so the fetch loop
                // reloads properties and stack.
                if (cmd.length() == 0)
                    break;

                switch (cmd.charAt(0)) {
                case 'x':
                	if (cmd.equals("xx"))
                		bRet = false;
                    return bRet;
                case 'k':
                    // A bare k kills the viewed thread by building k followed by its id, so a
                    // thread with id 17 gives k17. A longer k command kills whichever thread it
                    // names. Either way, the view then refetches.
                    if (cmd.length() == 1)
                        doKillThread(veSubs, "k" + te.id);
                    else 
                        doKillThread(veSubs, cmd);
                    continue fetch;
                case 'h':
                case '?':
                    println("* Commands available for this level");
                    ServerView.println("nr - View thread nr");
                    ServerView.println("Kn - Kill thread n");
                    doSysHelp();
                    continue;
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    try {
                        no = Integer.parseInt(cmd);
                    } catch (NumberFormatException ex) {
                        println("Invalid number" + cmd);
                        continue fetch;
                    }
                    if (no + 1 > stackList.size())
                        continue;
                    // The stack entry's id, not its list position, is what viewObject sends to the
                    // subsystem.
                    if (!viewObject(veSubs, te, (StackEntry)stackList.elementAt(no))) {
                        bRet = false;
                        return bRet;
                    }
                    continue fetch;
                default:
                    doSysCmd(veSubs, cmd);
                    continue;
                }
            }
        }
        return bRet;
    }

    /**
     * Shows the variables of one stack entry of a thread using request 5, which carries the thread
     * id, the stack entry id and the superclass flag. Records are name, value and id, and a
     * nonzero status ends the view with true.
     */
    boolean viewObject(ViewEntry veSubs, ThreadEntry te, StackEntry se) {
        Vector varList = new Vector();
        boolean bAll = false;
        boolean bRet = true;

    fetch:
        for (;;) {
            int count = 0;
            varList.removeAllElements();
            /* get object inspector list */
            try {
                veSubs.sock.writeInt(5);
                veSubs.sock.writeInt(te.id);
                veSubs.sock.writeInt(se.id);
                veSubs.sock.writeInt(bAll ? 1 : 0);
                veSubs.sock.flush();

                int res = veSubs.sock.readInt();
                if (res != 0) {
                    println("Object view: Thread not available");
                    break;
                }
                while (veSubs.sock.readInt() == 1) {
                    varList.addElement(new VarEntry(veSubs.sock.readUTF(),
                        veSubs.sock.readUTF(),
                        veSubs.sock.readInt()));
                    count++;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return true;
            }

            String cmd = "";
            int no = -1;
            for (;;) {
                if (cmd.length() == 0) {
                    println("Object view: " + se.id + ":" + se.name);

                    println("Variables:");
                    if (varList.isEmpty()) {
                        println("N/A");
                    } else {
                        for (int i = 0; i < count; i++) {
                            VarEntry o = (VarEntry)varList.elementAt(i);
                            println("" + i + ". " + o.name + ":[" + o.value + "]");
                        }
                    }
                }
                ServerView.print("%");

                try {
                    cmd = ServerView.readln().toLowerCase();
                } catch (Exception ex) {
                    return false;
                }
                if (cmd.length() == 0)
                    break;

                switch (cmd.charAt(0)) {
                case 's':
                    // s is handled here before doSysCmd would see it. The toggled flag is only
                    // sent on the next fetch, which happens after an empty line or a return from
                    // viewSubObject.
                    bAll = !bAll;
                    println("Superclass:" + bAll);
                    continue;
                case 'x':
                	if (cmd.equals("xx"))
                		bRet = false;
                    return bRet;
                case 'h':
                case '?':
                    println("* Commands available for this level");
                    ServerView.println("nr - View variable nr");
                    ServerView.println("S  - Toggle supervlass variables");
                    doSysHelp();
                    continue;
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    try {
                        no = Integer.parseInt(cmd);
                    } catch (NumberFormatException ex) {
                        println("Invalid number" + cmd);
                        continue fetch;
                    }
                    if (no + 1 > varList.size())
                        continue;
                    // The chosen variable's id, with the thread and stack entry ids, is what
                    // viewSubObject needs to address it.
                    if (!viewSubObject(veSubs, te, se, (VarEntry)varList.elementAt(no))) {
                        bRet = false;
                        return bRet;
                    }
                    continue fetch;
                default:
                    doSysCmd(veSubs, cmd);
                    continue;
                }
            }
        }
        return bRet;
    }

    /**
     * Works like viewObject one level deeper: request 6 also sends the chosen variable's id. There
     * is no deeper level, so numbers fall through to doSysCmd, which has no case for digits and
     * ignores them.
     */
    boolean viewSubObject(ViewEntry veSubs, ThreadEntry te, StackEntry se, VarEntry ve) {
        Vector varList = new Vector();
        boolean bAll = false;
        boolean bRet = true;

        for (;;) {
            int count = 0;
            varList.removeAllElements();
            /* get object inspector list of a variable */
            try {
                veSubs.sock.writeInt(6);
                veSubs.sock.writeInt(te.id);
                veSubs.sock.writeInt(se.id);
                veSubs.sock.writeInt(ve.id);
                veSubs.sock.writeInt(bAll ? 1 : 0);
                veSubs.sock.flush();

                int res = veSubs.sock.readInt();
                // A nonzero status leaves the only loop, so the method returns true.
                if (res != 0) {
                    println("SubObject view: Thread not available");
                    break;
                }
                while (veSubs.sock.readInt() == 1) {
                    varList.addElement(new VarEntry(veSubs.sock.readUTF(), 
                        veSubs.sock.readUTF(),
                        veSubs.sock.readInt()));
                    count++;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return true;
            }

            String cmd = "";
            for (;;) {
                if (cmd.length() == 0) {
                    println("SubObject view: " + ve.id + ":" + ve.name);

                    println("Variables:");
                    if (varList.isEmpty()) {
                        println("N/A");
                    } else {
                        for (int i = 0; i < count; i++) {
                            VarEntry o = (VarEntry)varList.elementAt(i);
                            println("" + i + ". " + o.name + ":[" + o.value + "]");
                        }
                    }
                }
                ServerView.print("%");

                try {
                    cmd = ServerView.readln().toLowerCase();
                } catch (Exception ex) {
                    return false;
                }
                // An empty line ends the command loop, and the unlabeled outer loop refetches with
                // the current superclass flag.
                if (cmd.length() == 0)
                    break;

                switch (cmd.charAt(0)) {
                case 's':
                    bAll = !bAll;
                    println("Superclass:" + bAll);
                    continue;
                case 'x':
                	if (cmd.equals("xx"))
                		bRet = false;
                    return bRet;
                case 'h':
                case '?':
                    println("* Commands available for this level");
                    ServerView.println("S\t- Toggle supervlass variables");
                    doSysHelp();
                    continue;
                default:
                    doSysCmd(veSubs, cmd);
                    continue;
                }
            }
        }
        return bRet;
    }

    /**
     * Meant for Vectors of SysEntry objects, such as the server and subsystem lists: each entry is
     * disconnected and then the Vector is cleared. Any other element type fails the cast.
     */
    public void removeAll(Vector v) {
        for (Enumeration en = v.elements(); en.hasMoreElements();) {
            SysEntry se = (SysEntry)en.nextElement();
            se.disconnect();
        }
        v.removeAllElements();
    }

    /**
     * One row of a thread list as decoded from the stream. type is the 1, 2, 4 or 8 job code, or
     * another value for a plain thread, and id is sent back to address the thread.
     */
    private class ThreadEntry {
        String name;
        String status;
        int id;
        String uid;
        int type;

        ThreadEntry(String name, String status, int id, String uid, int type) {
            this.name = name;
            this.status = status;
            this.id = id;
            this.uid = uid;
            this.type = type;
        }
    }

    /**
     * One job-stack element: name is printed, and id is sent with requests 5 and 6 to address the
     * entry.
     */
    private class StackEntry {
        String name;
        int id;

        StackEntry(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * One variable row: name and value are printed, and id is sent with request 6 to open that
     * variable.
     */
    private class VarEntry {
        String name, value;
        int id;

        VarEntry(String name, String value, int id) {
            this.name = name;
            this.value = value;
            this.id = id;
        }
    }


/**
 * Connection entry used at every level (supervisor, server and subsystem) that adds a reachability
 * flag to SysEntry. The flag is set by the ping in check and by a successful getSocket.
 */
public static class ViewEntry extends SysEntry {
    /**
     * Read timeout applied only for the duration of the ping in check.
     */
    static final int PING_TIMEOUT = 5000;
    boolean up = false;
    int type;

    public ViewEntry(String addr, int port, boolean up) {
        super(addr, port);
        this.up = up;
    }
    public ViewEntry(String addr, int port) {
        super(addr, port);
        up = false;
    }

    @Override
    public boolean isUp() { return up; }

    /**
     * Opens a socket if none is held, then sends ping 97 under PING_TIMEOUT and counts the entry
     * as up only if the reply is 0, restoring the previous timeout afterwards. On an IOException
     * it returns false and leaves up unchanged.
     */
    @Override
    public boolean check() {
        try {
            if (sock == null)
                sock = new MvxSocket(1, addr, port);
            int to = sock.getSoTimeout();
            sock.setSoTimeout(PING_TIMEOUT);
            sock.writeInt(97);
            sock.flush();
            up = (sock.readInt() == 0);
            sock.setSoTimeout(to);
        } catch (IOException ex) {
            return false;
        }
        return up;
    }

    /**
     * Defers to the base getSocket, then marks the entry up if a socket is held. An IOException is
     * logged with KQLOG.WX, and whatever sock holds is returned. A null return ends the fetch loop
     * of viewSupervisor, viewServer and viewSubs.
     */
    @Override
    public MvxSocket getSocket() {
        try {
            super.getSocket();
            if (sock != null)
                up = true;
        } catch (IOException ex) {
            KQLOG.WX(ex);
        }
        return sock;
    }
}

	/**
	 * Called from the static initializer, so these directory values replace the field defaults
	 * before main parses its options.
	 */
	private static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

        p_superAddr = mdir.getSupervisorAddress();
        p_superPort = mdir.getSupervisorPort();
    }
}
