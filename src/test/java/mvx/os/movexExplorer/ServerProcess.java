package mvx.os.movexExplorer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mvx.bci.MEConnection;

/**
 * A Movex server for the session tests, started once per VM as a user starts it
 * (java mvx.os.MvxStarter, everything in one VM) in a directory target/mvx-server* of its own, on
 * free ports so that it meets no other server; it ends with the VM. Its database is the H2
 * stand-in in that directory.
 */
public final class ServerProcess {

	public static File dir;
	public static int mePort;
	public static int bciPort;
	/** the first subsystem takes this port */
	public static int subsPort;
	/** view path of the ME program runner (CGETL*) */
	public static final String VIEW_PATH = "MVXJDTA,MVXCDTA";

	private static Process process;

	public static synchronized void start() throws Exception {
		if (process != null)
			return;
		new File("target").mkdirs();
		dir = Files.createTempDirectory(new File("target").toPath(), "mvx-server").toFile().getAbsoluteFile();
		mePort = freePort(1);
		bciPort = freePort(1);
		subsPort = freePort(20);
		List cmd = new ArrayList();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("mvx.os.MvxStarter");
		cmd.add("-nomon");
		cmd.add("-noasj");
		cmd.add("-Dboot.supervisor.port:" + freePort(2));
		cmd.add("-Dboot.servers.port:" + freePort(2));
		cmd.add("-Dboot.subs.baseport:" + subsPort);
		cmd.add("-Dboot.batchdispatcher.port:" + freePort(3));
		cmd.add("-Dboot.medispatcher.port:" + mePort);
		cmd.add("-Dboot.MWSFFeatures.port:" + bciPort);
		cmd.add("-Dboot.wm.html.port:" + freePort(1));
		cmd.add("-Dboot.kbdserver.port:" + freePort(1));
		cmd.add("-Dtransaction.server.port:" + freePort(1));
		cmd.add("-Dmvx.os.movexExplorer.MEProgramRunner.viewPath:" + VIEW_PATH.replace(',', '+'));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(dir);
		pb.redirectErrorStream(true);
		File out = new File(dir, "server.out");
		pb.redirectOutput(out);
		final Process p = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				p.destroy();
			}
		});
		for (int i = 0; i < 600; i++) {
			if (!p.isAlive())
				throw new IllegalStateException("the server ended, see " + out);
			if (new String(Files.readAllBytes(out.toPath()), "UTF-8").indexOf("Movex Java started.") >= 0) {
				startSubsystem();
				process = p;
				return;
			}
			Thread.sleep(100);
		}
		p.destroy();
		throw new IllegalStateException("the server did not start in 60 s, see " + out);
	}

	/** The first session starts the interactive subsystem: a program runner, as BCI asks for one. */
	private static void startSubsystem() throws Exception {
		MESocket logon = MEConnection.connectMEPGC("127.0.0.1", mePort);
		if (MEConnection.logonMEPGC(logon, "MOVEX", "", "", false) != MEConstants.MVXVERIFIED)
			throw new IllegalStateException("logon refused");
		MEConnection.disconnect(MEConnection.getMEProgramRunner(logon));
		MEConnection.disconnect(logon);
	}

	/** A connection to the server's database. */
	public static Connection db() throws Exception {
		Class.forName("db2.Driver");
		return DriverManager.getConnection("jdbc:db2:" + new File(dir, "db/MVXDB").getPath(), "MVX", "MVX");
	}

	/**
	 * A port that is free with the n - 1 ports after it, below the range the system hands out
	 * to outgoing connections (32768 up), so that no connection takes it before the server does,
	 * and apart from the ports handed out before (a server binds some next to those it is given).
	 */
	private static int freePort(int n) {
		while (true) {
			int port = 20000 + random.nextInt(12000);
			boolean free = true;
			for (int i = 0; i < taken.size() && free; i++)
				free = Math.abs(port - ((Integer) taken.get(i)).intValue()) > 50;
			for (int i = 0; i < n && free; i++) {
				try {
					new ServerSocket(port + i).close();
				} catch (IOException used) {
					free = false;
				}
			}
			if (free) {
				taken.add(new Integer(port));
				return port;
			}
		}
	}

	private static final List taken = new ArrayList();
	private static final Random random = new Random();
}
