/*
 * Runs an interactive operator console on a daemon thread, reading one command line at a time from
 * standard input or, when built from an accepted socket, from that socket after a login check.
 * runThread dispatches on the first letter of each line, ignoring case, to helpers that work on
 * threads in the current thread group, toggle KQLOG flags and concepts, page RAM-database query
 * results, print diagnostics or shut down. All output goes through print and println to the one
 * stream the constructor chose. readln picks line-based or byte-by-byte input from the bCharMode
 * flag set there.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import mvx.db.common.RamDbTable;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.runtime.MvxSession;
import mvx.runtime.Version;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

public class MvxKbdMonitor extends MvxThread {

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/19 $";


    /**
     * Raw socket stream, read one byte at a time in character mode; never assigned by the console
     * constructor.
     */
    InputStream cin;
    /**
     * Line reader over standard input; used only when bCharMode is false.
     */
    LineNumberReader in;
    PrintStream out;
    /**
     * True only for socket sessions: selects byte-wise reading with echo, and makes any x command
     * close the session instead of exiting the JVM.
     */
    boolean bCharMode=false;
    MvxSocket sockClient;

    /**
     * Debug target shared by every monitor, set by setDebug and read in runThread.
     */
    static String debugAddr=null;
    static int debugPort=-1;

    /**
     * Stays set until one monitor's runThread consumes it, so only the next monitor to run gets
     * the debug session.
     */
    static boolean bActivateDebug = false;

    public static void setDebug(String addr, int port) {
       debugAddr = addr;
       debugPort = port;
       bActivateDebug = true;
       KQLOG.L("Activeted debug for "+addr+":"+port);
    }


    /**
     * Console mode: commands come from System.in and output goes to System.err; no socket is
     * involved.
     */
    public MvxKbdMonitor() {
        setDaemon(true);
        setName("MvxKbdMonitor");

        in = new LineNumberReader(new InputStreamReader(System.in));
        out = System.err;

    }

    /**
     * Socket mode: the login dialogue runs here, in the constructor, before the thread is started.
     * A failed login returns early with the socket closed, but the caller still gets the object.
     */
    public MvxKbdMonitor(MvxSocket sock) throws IOException {
        setDaemon(true);
        setName("MvxKbdMonitor");

        cin = sock.getInputStream();
        out = new PrintStream(sock.getOutputStream());
        sockClient = sock;
        bCharMode = true;
        // login...
        MvxDirectoryShim mdir =MvxDirectoryProvider.getDirectory();
        String name = mdir.getMovexName();
        String user;
        String password;

        print("\nlogin: ");
        user = readln();
        print("Password: ");
        // Passing false suppresses echo, so the password is not written back to the client.
        password = readln(false);
        println("");

        if (!MvxDirectoryProvider.validatePassword(user,password,"Console")) {
           // Each failed login costs the client four seconds before the rejection message and the
           // closed socket.
           MvxThread.sleepSeconds(4);
           println("Login incorrect");
           sock.close();
           return;
        }

        // Show banner
        println("\n"+name+" "+Version.getMvxVersion()+"."+Version.getVersion());
        // Output prompt
        print("%");
    }

    /**
     * Iterator of the last query result, kept across commands so a bare q shows the next page; it
     * is set to null once the result is exhausted.
     */
    Iterator lastSQL;

    @Override
    public void runThread() {

        // The debug hand-off replaces the command loop entirely and clears the shared flag, so
        // later monitors run normally.
        if (bActivateDebug) {
            KQLOG.L("Starting debug for "+debugAddr+":"+debugPort);
            new DebugActivator().run(sockClient,debugAddr,debugPort);
            bActivateDebug = false;
            return;
        }

        // The loop ends only when readln returns null, at end of input or on an I/O error.
        for (;;) {
            String cmdString = readln();
            if (cmdString == null) break;
            // An empty line just prints the prompt again.
            if (cmdString.length() == 0) {
                print("%");
                continue;
            }
            char cmd = cmdString.charAt(0);
            try {

                // Only the first letter picks the command; the helpers parse the rest of the line
                // as their argument, for example "j12" inspects job 12.
                switch (Character.toLowerCase(cmd)) {
                case 'a':
                    doRestartAutojobs();
                    break;
                case 't':
                    doListThreads(false,cmdString);
                    break;

                case 'j':
                    doListThreads(true,cmdString);
                    break;
                case 'u':
                    doSuspendJob(cmdString);
                    break;
                case 'v':
                    doResumeJob(cmdString);
                    break;

                case 'k':
                    doKillThread(false,cmdString);
                    break;

                case 'z':
                    doKillThread(true,cmdString);
                    break;

                case 'p':
                    PerfMon.updateCounters();
                    PerfMon.dumpInfo(out);
                    break;

                case 'm':
                    // Byte counts are divided by 1024 and truncated, so 1536000 bytes prints as
                    // 1500k.
                    println("Allocated heap: "+Runtime.getRuntime().totalMemory()/1024+"k");
                    println("Free heap     : "+Runtime.getRuntime().freeMemory()/1024+"k");
                    break;

                case 'g':
                    Runtime.getRuntime().gc();
                    println("GC called");
                    break;
                case 'd':
                    {
                        // s defaults to 'D', so a bare "d" toggles debF and reports it as
                        // "KQLOG.D".
                        char s='D';

                        // This is the toggled debF value that the bare "d" branch below produces;
                        // the sub-commands overwrite it with the flag they flip.
                        boolean newState = !KQLOG.debF;
                        if (cmdString.length() > 1) {
                            s = Character.toUpperCase(cmdString.charAt(1));

                            switch (s) {
                            case 'D':
                                KQLOG.debF = !KQLOG.debF;
                                newState = KQLOG.debF;
                                break;
                            case 'T':
                                KQLOG.trcF = !KQLOG.trcF;
                                newState = KQLOG.trcF;
                                break;
                            case 'I':
                                KQLOG.infF = !KQLOG.infF;
                                newState = KQLOG.infF;
                                break;
                            case 'L':
                                KQLOG.logF = !KQLOG.logF;
                                newState = KQLOG.logF;
                                break;
                            // "dc" alone flips comF between 0 and -1, and "dc5" sets it to 5. A
                            // non-numeric tail throws NumberFormatException, which the outer catch
                            // logs.
                            case 'C':
                                if (cmdString.length()>2) {
                                    KQLOG.comF = Integer.parseInt(cmdString.substring(2));
                                } else {
                                    KQLOG.comF = (KQLOG.comF != 0)? 0:-1;
                                }
                                break;
                            case 'A':
                                    // "da" lists every enabled concept with ON, then every
                                    // disabled one with OFF. The continue goes back to reading
                                    // without printing the "%" prompt.
                                    if (cmdString.length()==2) { // Like "DA"
                                        for(int j=0;j<2;j++) {
                                            String enabled = (j==0) ?
                                                "  ON" : "  OFF";
                                            ArrayList list =
                                                KQLOG.getConcepts(j==0);
                                            for(int i=0;i<list.size();i++) {
                                                String concept = (String)
                                                    list.get(i);
                                                println(concept + enabled);
                                            }
                                        }
                                        continue;
                                    }

                                    String concept;
                                    boolean setEn; // Set enabled or not
                                    // "da+X" enables concept X and "da-X" disables it; "daX" flips
                                    // its current state. For example, "DA-SQL" gives concept "SQL"
                                    // and setEn false.
                                    if((cmdString.charAt(2)=='+') ||
                                            (cmdString.charAt(2)=='-') ) {
                                        // DA+concept or DA-concept ...
                                        concept = cmdString.substring(3);
                                        setEn=(cmdString.charAt(2)=='+');
                                    } else {
                                        // DAconcept
                                        concept = cmdString.substring(2);
                                        setEn = !KQLOG.isConceptEnabled(concept);
                                    }

                                    KQLOG.enableConcept(concept,setEn);
                                    println("KQLOG concept " +concept+" set to "+
                                            (setEn ? "ON" : "OFF"));
                                    continue;

                            // An unknown second letter prints its own prompt, because the continue
                            // skips the prompt at the end of the loop.
                            default:
                                print("Cant switch on/off "+cmdString.charAt(1)+"\n%");
                                continue;
                            }
                        } else {
                            KQLOG.debF = !KQLOG.debF;
                        }

                        // For C the numeric comF is shown instead of an on/off state.
                        if (s != 'C')
                            println("KQLOG."+s+": "+(newState ? "on" : "off"));
                        else println("KQLOG.C="+Integer.toString(KQLOG.comF));
                        break;
                    }


                case 's':
                    doShutdown();
                    break;

                case 'l':
                    doPrintLog();
                    break;

                case 'c':
                    println("CLASSPATH="+System.getProperty("java.class.path"));
                    break;

                case 'f':
                    doFindFile(cmdString);
                    break;
                case 'i':
                    doPrintInfo();
                    break;

                case 'r':
                    doRunJob(cmdString);
                    break;

                case 'b':
                    // This line goes to the process's standard output, not to out, so a socket
                    // client does not see it.
                    System.out.println("********************** Here the new DBResourcePool will dumpStats");
                    break;

                case 'x':
                    // In a socket session any line starting with x ends the session: the socket is
                    // closed and runThread returns.
                    if (bCharMode) {
                        sockClient.close();
                        return;
                    }

                    // In console mode only exactly "xx" exits the JVM, with status 1. Any other x
                    // line falls through to the query case, which receives the whole line starting
                    // with x.
                    if ((cmdString.length() == 2)  && (Character.toLowerCase(cmdString.charAt(1)) == 'x')) {
                        println("Exiting...");
                        System.exit(1);
                        break;
                    }
                    // NO BREAK

                case 'q':
                    // A new query starts when none is pending or the line has text after the
                    // letter; the whole line, letter included, goes to RamDbTable.SELECT.
                    if (lastSQL == null || cmdString.length()>1) lastSQL = RamDbTable.SELECT(cmdString);
                    if (lastSQL != null) {
                         // Rows are shown in pages of 30: a 75-row result prints 30, then 30, then
                         // 15 after two further bare q commands, and is then cleared.
                         for(int i=0;i<30;i++) {
                             if (lastSQL.hasNext() == false) { lastSQL=null; break;}
                             println(lastSQL.next().toString());
                         }
                         if (lastSQL !=null) {
                             println("TYPE q TO CONTINUE...");
                             }
                    }
                    break;


                // Any unrecognised first letter prints the command list.
                default:
                    printUsageInfo();
                }

                print("%");
            } catch (Exception ex) {
                KQLOG.EX(ex);
            }

        }

    }
    void doRestartAutojobs() {
        MvxStarter.restartAutojobsCycler();
    }

    /**
     * The argument after r is program[:user], split at the first colon: "rabc:joe" runs program
     * "ABC" as user "joe". Without a colon the user comes from SysParms.getSYUSR().
     */
    void doRunJob(String cmdString) {
        int uo = cmdString.indexOf(":");
        String pgm, user;

        if (uo > 0) {
            pgm = cmdString.substring(1,uo);
            user = cmdString.substring(uo+1);
        }
        else {
            pgm = cmdString.substring(1);
            user = SysParms.getSYUSR();
        }

        pgm = pgm.toUpperCase();

        println("Running job "+pgm+" user "+user);

        new RemoteJob().start(pgm,1,"","GB",user,"");
    }

    /**
     * With no id after u, tno stays -1 and the not-found message is printed. Only MvxJob threads
     * in the current thread group are matched.
     */
    void doSuspendJob(String cmdString) {
        int tno = -1;
        if (cmdString.length()>1) {
            try {
                tno = Integer.parseInt(cmdString.substring(1));
            } catch (NumberFormatException ex) {
                println("Invalid thread id"+cmdString.substring(1));
                return;
            }
        }
        if (tno<0) {
            println("Thread id not found.");
            return;
        }
        // The array is sized by activeCount's estimate; slots that enumerate leaves unfilled stay
        // null, and instanceof skips them here.
        int count = activeCount();
        Thread[] tl = new Thread[count];
        enumerate(tl);
        for(int i=0;i<tl.length;i++) {
            if (! (tl[i] instanceof MvxJob))  continue;
            if (MvxThread.getThreadId(tl[i]) == tno) {
                 MvxJob mj = (MvxJob)tl[i];
                 // The "SUSPENDED" status string marks a suspended job; doResumeJob checks the
                 // same string.
                 if(mj.getStatus().equals( "SUSPENDED" ) == true) {
                    println("JOB already suspended.");
                    return;
                 }
                 // The status is set after suspending so that job listings show the job as
                 // SUSPENDED.
                 mj.suspend();
                 mj.setStatus("SUSPENDED", "SUSPENDED");
                 println("JOB (thread "+tno+") suspended");
                 return;
            }
        }
        println("Thread id "+tno+" not found");
    }

    /**
     * This is the counterpart of doSuspendJob, with the same id parsing. resetStatus clears the
     * SUSPENDED marker once the job is found to carry it.
     */
    void doResumeJob(String cmdString) {
        int tno = -1;
        if (cmdString.length()>1) {
            try {
                tno = Integer.parseInt(cmdString.substring(1));
            } catch (NumberFormatException ex) {
                println("Invalid thread id"+cmdString.substring(1));
                return;
            }
        }
        if (tno<0) {
            println("Thread id not found.");
            return;
        }
        int count = activeCount();
        Thread[] tl = new Thread[count];
        enumerate(tl);
        for(int i=0;i<tl.length;i++) {
            if (MvxThread.getThreadId(tl[i]) == tno && (tl[i] instanceof MvxJob) == true) {
                tl[i].resume();
                MvxJob mj = (MvxJob)tl[i];
                if(mj.getStatus().equals( "SUSPENDED" ) == false) {
                    println("JOB not suspended.");
                    return;
                 }
                 mj.resetStatus();
                 println("JOB (thread "+tno+") resumed");
                 return;
            }
        }
        println("Thread id "+tno+" not found");
    }

    /**
     * Without an id, one line is printed per thread, jobs only if bJobsOnly is set. Jobs show
     * their status, other MvxThreads their class, and plain threads the system user. With an id,
     * only a matching MvxJob prints its details and the program names on its session call stack.
     */
    void doListThreads(boolean bJobsOnly, String cmdString) {
        int tno = -1;
        if (cmdString.length()>1) {
            try {
                tno = Integer.parseInt(cmdString.substring(1));
            } catch (NumberFormatException ex) {
                 println("Invalid thread id"+cmdString.substring(1));
                return;
            }
        }

        int count  = activeCount();
        Thread[] tl = new Thread[count];
        enumerate(tl);
        println("Thread id, user, name, class");

        for(int i=0;i<count;i++) {
            if (bJobsOnly && ! (tl[i] instanceof MvxJob)) continue;
            if (tno<0) {
                if (tl[i] instanceof MvxThread) {
                    MvxThread mt = (MvxThread)tl[i];

                    if (tl[i] instanceof MvxJob) {
                        MvxJob mj = (MvxJob)tl[i];
                        println(""+mj.getThreadId()+"\t"+mj.getUid()+ " "+ mj.getName() + " " + mj.getStatus() + " " );
                    }
                    else println(""+mt.getThreadId()+"\t"+mt.getUid()+ " "+ mt.getName() + " " + mt.getClass().getName());
                } else {
                    if (tl[i] != null) {
                        println(MvxThread.getThreadId(tl[i])+"\t"+ SysParms.getSYUSR()+ " "+ tl[i].getName() + " " +tl[i].getClass().getName()+ " ");
                    }
                }
            }
            if (MvxThread.getThreadId(tl[i]) == tno) {
                if (tl[i] instanceof MvxJob) {
                    MvxJob mj = (MvxJob)tl[i];
                    println(mj.getThreadId()+"\t"+mj.getUid()+ " "+tl[i].getName()  + " "+ mj.getStatus() );
                    println("SessionId: "+ MvxJob.sidToString(mj.getJobId()));
                    println("Call stack:");
                    Enumeration enStack;
                    enStack = mj.getSession().getCallStack();
                    while(enStack.hasMoreElements()) {
                        Object pgm = enStack.nextElement();
                        println(MvxSession.getProgramName(pgm));
                    }
                }
            }
        }
    }

    /**
     * The id is required: a bare "k" gives an empty string, which fails parsing. Only the first
     * thread with that id is acted on. Zap interrupts and then stops the thread at once, while
     * kill hands the thread to ThreadKiller.
     */
    void doKillThread(boolean bZap, String cmdString) {
        int tno;

        try {
             tno = Integer.parseInt(cmdString.substring(1));
        } catch (NumberFormatException ex) {
             println("Invalid thread id"+cmdString.substring(1));
            return;
        }

        int count  = activeCount();
        Thread[] tl = new Thread[count];
        enumerate(tl);

        for(int i=0;i<count;i++) {
            if (MvxThread.getThreadId(tl[i]) == tno) {
                if (bZap) {
                    println("Zap thread "+tno);
                    tl[i].interrupt();
                    tl[i].stop();
                } else {
                    println("Kill thread "+tno);
                    ThreadKiller.kill(tl[i]);
                }
                return;
            }
        }
        println("Thread "+tno+" not found");
    }

    /**
     * The text after f is the name searched for; class versions are printed only when the file
     * list is not null.
     */
    void doFindFile(String cmdString) {
        String[] names;

        names = SysInfo.findClassFileList(cmdString.substring(1));
        if (names != null) {
            println("Found:");
            for(int i=0;i<names.length;i++) {
                println(names[i]);
            }
            names = SysInfo.getClassVersions(cmdString.substring(1));
            if (names != null) {
                println("Versions:");
                for(int i=0;i<names.length;i++) {
                    println(names[i]);
                }
            }

        } else {
            println("Not found");
        }
    }

    /**
     * If there is no local supervisor, nothing happens and nothing is printed.
     */
    void doShutdown() {
        MvxSupervisor supervisor = MvxSupervisor.getLocal();
        if (supervisor != null) {
            supervisor.doShutdown(null);
        }
    }

    /**
     * First prints the directory parameters, replacing the value with *** for any key that
     * contains "password", then every JVM system property.
     */
    void doPrintInfo() throws IOException{
        String key,name,value;
        Enumeration en;

        IMvxDirectory mdir =MvxDirectoryProvider.getDirectory(0);
        MvxHashtable.Enumerator enp = (MvxHashtable.Enumerator)mdir.getParameters().elements();
        println("* Movex properties");
        while (enp.hasMoreElements()) {
            // nextElement moves the enumerator, and getKey and getValue then read the entry it now
            // stands on.
            enp.nextElement();
            key = (String)enp.getKey();
            value = (String)enp.getValue();
            if (key.indexOf("password")>=0) value = "***";
            println(key+"="+value);
        }

        println("\n* JVM properties");
        en = System.getProperties().propertyNames();
        while(en.hasMoreElements()) {
            name = (String)en.nextElement();
            println(name+"="+System.getProperty(name));
        }

    }

    void printUsageInfo() {
        println("A   - (Re)start autojobs cycler");
        println("C   - Show CLASSPATH");
        println("D[S]- Flip KQLOG (S can be nothing, C[n], D, T, L or I )");
        println("Fn  - Find file n in CLASSPATH");
        println("G   - Call GC");
        println("I   - JVM properties");
        println("J   - List jobs");
        println("Jn  - Inspect job n");
        println("Kn  - Kill thread n");
        println("L   - Print back log");
        println("M   - Memory");
        println("P   - Performance couters");
        println("Rn  - Run job, n is job[:user]");
        println("S   - Shutdown");
        println("T   - List threads");
        println("Un  - Suspend thread n WARNING! Don't use if you're not sure what this does!");
        println("Vn  - Resume thread n WARNING! Don't use if you're not sure what this does!");
        println("Q   - Run query on RAM database.");
        println("Zn  - Zap thread n");
        println("XX  - Exit() JVM");
    }

    /**
     * Walks the backlog ring from bl.pos, the oldest slot once the ring has wrapped. A null slot
     * means the rest was never filled, so the walk jumps to 0. With 4 slots, pos 2 and slots 2 and
     * 3 empty, it prints 0 and 1 and stops back at 2.
     */
    void doPrintLog() {
        KQLOG.BackLog bl;

        bl = KQLOG.getBackLog();
        if (bl == null) {
            out.println("Backlogging not enabled.");
       }
       else {
           int p = bl.pos;
           do {
                 if (bl.log[p]==null) p = 0;
                 else {
                     out.println(KQLOG.timeLog(bl.time[p])+" "+bl.tid[p]+bl.logPref[p]+bl.log[p]);
                     out.flush();
                     p = (p+1)%bl.log.length;
                 }
             } while (p != bl.pos);
        }
    }

    /**
     * A carriage return is added before the stream's line separator, and each line is flushed so
     * socket clients see it at once.
     */
    void println(String str) {
        out.println(str+'\r');
        out.flush();
    }

    void print(String str) {
        out.print(str);
        out.flush();
    }

    String readln() {
        return readln(true);
    }

    /**
     * In character mode, backspace (8) or DEL (127) drops the last character and, when echoing,
     * erases it on screen with backspace-space-backspace. '\n' is ignored and '\r' ends the line.
     * Other bytes are appended one byte per char with no charset decoding, so typing "ab",
     * backspace, "c" and Enter gives "ac". End of stream or an IOException returns null.
     */
    String readln(boolean bEcho) {
        try {
            if (bCharMode == false) {
                return in.readLine();
            } else {
                int i;
                StringBuffer buf = new StringBuffer(100);

                for(;;) {
                    i = cin.read();
                    if (i == -1) return null;
                    else if (i == 8 || i == 127) {
                        if (buf.length() == 0) continue;
                        buf.setLength(buf.length()-1);
                        if (bEcho) {
                            out.write(8);
                            out.write(32);
                            out.write(8);
                            out.flush();
                        }
                    } else if (i == '\n') {
                    } else if (i == '\r') {
                        if (bEcho) {
                            out.write('\r');
                            out.write('\n');
                            out.flush();
                        }
                        return buf.toString();
                    } else {
                        buf.append((char)i);
                        if (bEcho) {
                            out.write(i);
                            out.flush();
                        }
                    }

                }
            }
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Closes the session socket held in sockClient.
     */
    @Override
    public void finalCleanup() {
        sockClient.close();
    }

}
