/*
 * Listens on a configured TCP port and starts one MvxKbdMonitor per accepted connection; each
 * monitor's constructor runs the login before it is started. The port is read once, when the class
 * loads: DEFAULT_PORT unless the directory's getKbdServerPort supplies another. Each instance
 * copies that value when constructed. checkParameters lets callers test that the port can be
 * opened before the server thread runs.
 */
package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.util.KQLOG;

/**
 * Serves a network monitor application
 */
public class MvxKbdServer extends MvxThread {
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

    final static int DEFAULT_PORT = 6060;
    static int p_port; static { initParameters(); }

    int port;
    MvxServerSocket sockServer;

    public MvxKbdServer() {
        setDaemon(true);
        setName("MvxKbdServer");
        port=p_port;
    }

    private void serverLoop() {
        try {
            sockServer = new MvxServerSocket(0,port,100);

            if (KQLOG.debF) KQLOG.D("MvxKbdServer:"+port);

            // Accepting stops when the thread is condemned or accept throws; an IOException is
            // logged only if the thread was not killed.
            while(isCondemned() == false) {
                MvxSocket sock = (MvxSocket) sockServer.accept();
                new MvxKbdMonitor(sock).start();
            }

        } catch (IOException ex) {
            if (isKilled() == false) {
                KQLOG.EX(ex);
            }
        }
    }

    @Override
    public void finalCleanup() {
        try {
            sockServer.close();
        } catch (IOException ex) {
            KQLOG.WX(ex);
        }
    }

    @Override
    public void runThread() {
        serverLoop();
    }

    public static boolean checkParameters() {
        if (KQLOG.debF) KQLOG.D("MvxKbdServer checking parameters...");
        try {
            MvxServerSocket sock = new MvxServerSocket(0,p_port,100);
            sock.close();
            if (KQLOG.debF) KQLOG.D("MvxKvxServer check OK.");
            return true;
        } catch (IOException ex) {
            KQLOG.EX("MvxKbdServer check failed.",ex);
            return false;
        }
    }

    private static void initParameters() {
        p_port = DEFAULT_PORT;
        MvxDirectoryShim mdir =MvxDirectoryProvider.getDirectory();
        p_port = mdir.getKbdServerPort(p_port);
    }
}
