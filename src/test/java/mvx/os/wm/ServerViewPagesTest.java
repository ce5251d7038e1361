package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import mvx.os.wm.api.ASupervisor;

/**
 * The web Server View of the running program: mvx.os.MvxStarter in a VM of its own (supervisor,
 * server and one MI subsystem, ports as SupervisorTest lays them out), logon required and checked
 * against the database (PSWVALID SQL, user MOVEX / SECRET in CMNPWD). The pages, APIServlet and
 * MonitorServlet are asked over HTTP; at the end the supervisor is shut down from its page.
 */
public class ServerViewPagesTest {

	static final String AUTH = "MOVEX:SECRET";

	static File dir;
	static Process server;
	static int base, superPort, serverPort, webPort, subsPort;
	static long started;

	@BeforeClass
	public static void startServer() throws Exception {
		started = System.currentTimeMillis();
		base = SupervisorTest.freePorts();
		superPort = base;
		serverPort = base + 2;
		webPort = base + 9;
		subsPort = base + 11;
		dir = File.createTempFile("ServerViewPagesTest", "");
		dir.delete();
		dir.mkdirs();
		String db = new File(dir, "MVXDB").getAbsolutePath();

		// the database with its shipped rows, and the password of MOVEX (CMNPWD of the user MVX)
		Class.forName("db2.Driver");
		Connection c = DriverManager.getConnection("jdbc:db2:" + db, "MVX", "MVX");
		Statement st = c.createStatement();
		st.executeUpdate("INSERT INTO CMNPWD VALUES ('MOVEX', 'SECRET')");
		c.close();

		String[] cmd = {
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "mvx.os.MvxStarter",
				"-nomon", "-noasj", "-strsm", "-dKQLOG:0", "-dLOGCOM:0", "-dBACKLOG:200", "-dPSWVALID:SQL",
				"-Dboot.wm.html.requireLogon:1",
				"-Dboot.supervisor.addr:127.0.0.1", "-Dboot.supervisor.port:" + superPort,
				"-Dboot.servers.addr:127.0.0.1", "-Dboot.servers.port:" + serverPort,
				"-Dtransaction.server.port:" + (base + 4), "-Dboot.medispatcher.port:" + (base + 5),
				"-Dboot.batchdispatcher.port:" + (base + 6), "-Dboot.MWSFFeatures.port:" + (base + 8),
				"-Dboot.wm.html.port:" + webPort, "-Dboot.kbdserver.port:" + (base + 10),
				"-Dboot.subs.baseport:" + subsPort,
				"-Ddb.con.source:" + db, "-Ddb.con.url:jdbc:db2:" + db };
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "server.out"));
		server = pb.start();

		// up when the main view lists the MI subsystem
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(500)) {
			try {
				if (get("/", AUTH).indexOf(":" + subsPort + "<") >= 0)
					break;
			} catch (Throwable notYet) {
			}
			if (System.currentTimeMillis() > end)
				fail("server did not come up:\n" + new String(read(new FileInputStream(new File(dir, "server.out"))), "UTF-8"));
		}
	}

	/** The supervisor's shutdown page ends the program. */
	@AfterClass
	public static void shutdown() throws Exception {
		if (server == null) {
			SupervisorTest.deleteAll(dir);
			return;
		}
		boolean ended = false;
		try {
			String vm = "addr=127.0.0.1&port=" + superPort;
			String form = get("/shutdown?" + vm + "&p1=Supervisor", AUTH);
			get("/shutdown?" + vm + "&delay=0&magic=" + magic(form), AUTH);
			for (long end = System.currentTimeMillis() + 30000; !ended && System.currentTimeMillis() < end; Thread.sleep(200))
				ended = !isAlive();
		} finally {
			if (!ended)
				server.destroyForcibly().waitFor();
			SupervisorTest.deleteAll(dir);
		}
		assertTrue("the server did not end after its shutdown", ended);
		assertEquals(0, server.exitValue());
	}

	/** Main view, a subsystem and the job page of one of its threads, its trace, the menus, the log, settings, an FND message. */
	@Test
	public void pagesAnswerFromTheRunningServer() throws Exception {
		String main = get("/", AUTH);
		assertTrue(main, main.indexOf("Supervisor") >= 0 && main.indexOf(":" + superPort + "<") >= 0);
		assertTrue(main, main.indexOf(":" + serverPort + "<") >= 0);
		assertTrue(main, main.indexOf("Sub:M") >= 0);

		String vm = "addr=127.0.0.1&port=" + subsPort;
		String subs = get("/subs?" + vm, AUTH);
		Matcher m = Pattern.compile("p1=(\\d+)&p2=Subs.LifeCheck").matcher(subs);
		assertTrue(subs, m.find());
		String job = get("/job?" + vm + "&p1=" + m.group(1), AUTH);
		assertTrue(job, job.indexOf("Job id=" + m.group(1)) >= 0);
		assertTrue(job, job.indexOf("mvx.os.wm.MvxSubs$LifeCheck") >= 0); // its call stack
		// a thread that is no job gets no job trace, but an answer
		String trc = get("/trc/start?" + vm + "&p1=" + m.group(1), AUTH);
		assertTrue(trc, trc.indexOf("Could not start trace") >= 0);
		trc = get("/trc/stop?" + vm + "&p1=" + m.group(1), AUTH);
		assertTrue(trc, trc.indexOf("Could not stop trace") >= 0);
		// the profiler lives in subsystems: the supervisor's and the server's menus offer none
		assertTrue(get("/super?addr=127.0.0.1&port=" + superPort, AUTH).indexOf("prof/show") < 0);
		assertTrue(get("/server?addr=127.0.0.1&port=" + serverPort, AUTH).indexOf("prof/show") < 0);

		String log = get("/showlog?addr=127.0.0.1&port=" + superPort, AUTH);
		assertTrue(log, log.indexOf("Server:RunSubs") >= 0);

		assertTrue(get("/properties?p1=DAL", AUTH).indexOf("dal.config.selectdefault=1<br>") >= 0);
		assertTrue(get("/properties?p1=Transaction", AUTH).indexOf("transaction.server.port=4269<br>") >= 0);

		String fnd = get("/fndmessage?p1=FND0057", AUTH);
		assertTrue(fnd, fnd.indexOf("Unable to connect to GenericVM %1:%2") >= 0);
		assertTrue(fnd, fnd.indexOf("mvx.os.wm.html.servlet.APIServlet") >= 0);
	}

	/** 22 ping (no logon needed) and 17 list subsystems of type M. */
	@Test
	public void apiServletAnswersCommands() throws Exception {
		DataInputStream in = api(AUTH, 22, new Object[] { "ping" });
		assertEquals(0, in.readInt());
		int n = in.readInt();
		ArrayList props = new ArrayList();
		for (int i = 0; i < 2 * n; i++)
			props.add(in.readUTF());
		assertTrue(props.toString(), props.indexOf("Movex Java") == props.indexOf("boot.movex.name") + 1);

		in = api(AUTH, 17, new Object[] { Integer.valueOf(4), "<null>" });
		assertEquals(0, in.readInt());
		assertEquals(1, in.readInt());
		assertEquals("127.0.0.1", in.readUTF());
		assertEquals(subsPort, in.readInt());
		assertEquals(4, in.readInt() & 4);
	}

	/** The output viewer names a file that is not XML with its markup shown; a company entered picks the system configuration. */
	@Test
	public void outputViewerAndMetaDataPages() throws Exception {
		FileOutputStream f = new FileOutputStream(new File(dir, "<b>note"));
		f.write("plain text".getBytes("UTF-8"));
		f.close();
		String page = get("/mvxout?file=%3Cb%3Enote&parsexml=true", AUTH);
		assertTrue(page, page.indexOf("Not a XML document : ./&lt;b>note") >= 0);

		page = get("/dbmetadata?p1=CMNDIV&sysconf=&cono=1&divi=&check=Find", AUTH); // the form's [blank] left chosen
		assertTrue(page, page.indexOf("Company: 1 Division: ''") >= 0);
	}

	/** M3Monitors by category; news only between from and to. */
	@Test
	public void monitorServletXml() throws Exception {
		Element doc = xml("/monitor?category=jvms");
		assertNull(open("/monitor?category=jvms", AUTH).getHeaderField("Content-Encoding")); // the body is not compressed
		assertEquals("M3Monitors", doc.getTagName());
		NodeList jvms = doc.getElementsByTagName("jvm");
		String types = "";
		for (int i = 0; i < jvms.getLength(); i++) {
			Element j = (Element) jvms.item(i);
			types += j.getAttribute("type") + " ";
			if (j.getAttribute("type").equals("Supervisor"))
				assertEquals("127.0.0.1:" + superPort, j.getAttribute("address"));
		}
		assertTrue(types, types.startsWith("Supervisor Server ") && types.indexOf("mijobs") >= 0);
		assertTrue(Integer.parseInt(((Element) jvms.item(0)).getAttribute("pid")) > 0); // the supervisor's process

		// the supervisor warns at its start that it has no license server
		String before = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(started - 60000));
		Element news = xml("/monitor?category=news&from=" + before);
		assertTrue(news.getElementsByTagName("news").getLength() > 0);
		news = xml("/monitor?category=news&to=" + before);
		assertEquals(0, news.getElementsByTagName("news").getLength());
	}

	/** A warning that ends at its address field is listed on /news and /rssnews beside the licence warning. */
	@Test
	public void newsPagesListAShortWarning() throws Exception {
		ASupervisor s = new ASupervisor("127.0.0.1", superPort);
		s.connect();
		s.addWarning("2;999;Disk almost full;;;");
		for (Enumeration e = s.listWarnings(); e.hasMoreElements();)
			e.nextElement(); // the warning is kept once the list is read
		s.close();
		String news = get("/news", AUTH);
		assertTrue(news, news.indexOf("No license server detected") >= 0 && news.indexOf("<td>Disk almost full</td>") >= 0);
		String rss = get("/rssnews", AUTH);
		assertTrue(rss, rss.indexOf("No license server detected") >= 0 && rss.indexOf("IMPORTANT - 999: Disk almost full") >= 0);
	}

	/** The browser sends the cookies of other pages of the host too; the news page reads only its own. */
	@Test
	public void newsPageWithAnotherCookie() throws Exception {
		HttpURLConnection c = open("/news", AUTH);
		c.setRequestProperty("Cookie", "lang=sv");
		assertEquals(200, c.getResponseCode());
		String news = new String(read(c.getInputStream()), "UTF-8");
		assertTrue(news, news.indexOf("No license server detected") >= 0);
	}

	/** With boot.wm.html.requireLogon the password is checked for pages and API alike. */
	@Test
	public void logonRefusesWrongPassword() throws Exception {
		assertEquals(401, code("/", null));
		assertEquals(401, code("/", "MOVEX:WRONG"));
		assertEquals(200, code("/", AUTH));
		HttpURLConnection c = post("MOVEX:WRONG", 17, new Object[] { Integer.valueOf(0), "<null>" });
		assertEquals(401, c.getResponseCode());
	}

	/** A shutdown runs only with the token of its form, once; here it is canceled again. */
	@Test
	public void serverControlTakesEachFormTokenOnce() throws Exception {
		String vm = "addr=127.0.0.1&port=" + subsPort;
		String refused = "Shutdown command already issued or did not originate from a valid link.";
		assertTrue(get("/shutdown?" + vm + "&delay=600", AUTH).indexOf(refused) >= 0);

		String token = magic(get("/shutdown?" + vm + "&p1=SubsM", AUTH));
		String done = get("/shutdown?" + vm + "&delay=600&magic=" + token, AUTH);
		assertTrue(done, done.indexOf(":" + subsPort + " starting in 600 seconds") >= 0);
		assertTrue(get("/shutdown?" + vm + "&delay=600&magic=" + token, AUTH).indexOf(refused) >= 0);
		assertTrue(statusOfSubs().startsWith("Shutdown"));

		get("/cancelshutdown?" + vm, AUTH);
		assertTrue(statusOfSubs().startsWith("Up"));
	}

	/** The status column of the subsystem's row in the main view. */
	static String statusOfSubs() throws Exception {
		String main = get("/", AUTH);
		int i = main.indexOf(":" + subsPort + "<");
		Matcher m = Pattern.compile("(Up|Shutdown|Suspended|Locked)</").matcher(main);
		assertTrue(main, i >= 0 && m.find(i));
		return m.group(1);
	}

	static String magic(String form) {
		Matcher m = Pattern.compile("NAME=magic VALUE=\"(-?\\d+)\"").matcher(form);
		assertTrue(form, m.find());
		return m.group(1);
	}

	static boolean isAlive() {
		try {
			server.exitValue();
			return false;
		} catch (IllegalThreadStateException ex) {
			return true;
		}
	}

	static HttpURLConnection open(String path, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + path).openConnection();
		c.setReadTimeout(30000);
		if (auth != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
		return c;
	}

	static int code(String path, String auth) throws Exception {
		HttpURLConnection c = open(path, auth);
		int rc = c.getResponseCode();
		c.disconnect();
		return rc;
	}

	static String get(String path, String auth) throws Exception {
		HttpURLConnection c = open(path, auth);
		assertEquals(path, 200, c.getResponseCode());
		return new String(read(c.getInputStream()), "UTF-8");
	}

	static Element xml(String path) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(open(path, AUTH).getInputStream()).getDocumentElement();
	}

	/** POSTs the command and its arguments (Integer or String) as APIServlet reads them. */
	static HttpURLConnection post(String auth, int cmd, Object[] args) throws Exception {
		HttpURLConnection c = open("/api", auth);
		c.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(c.getOutputStream());
		out.writeInt(cmd);
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Integer)
				out.writeInt(((Integer) args[i]).intValue());
			else
				out.writeUTF((String) args[i]);
		}
		out.close();
		return c;
	}

	static DataInputStream api(String auth, int cmd, Object[] args) throws Exception {
		HttpURLConnection c = post(auth, cmd, args);
		assertEquals(200, c.getResponseCode());
		return new DataInputStream(new ByteArrayInputStream(read(c.getInputStream())));
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}
}
