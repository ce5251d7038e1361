package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.SysParms;
import mvx.os.wm.SysPool;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.os.wm.html.SViewUtils;
import mvx.util.KQLOG;
import mvx.util.MvxIntHashtable;
import mvx.util.MvxUtil;

/**
 * Class for simple server view web interface.
 */
public abstract class GenericSView extends HttpServlet {

	ServletOutputStream out;
	OutputStreamWriter sw;
	HttpServletRequest req;
	HttpServletResponse res;
	static String LineFeed = System.getProperty("line.separator");
	SimpleDateFormat ymd8 = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

	static SysPool sysPool = new SysPool();

	boolean mne = true; // Major New Exp Layout

	// supervisor address and port
	static String p_superAddr = "127.0.0.1";

	static int p_superPort = 6500;

	// local host and port (web interface)
	static String localHost = "127.0.0.1";

	static String localName;

	static int localPort = 6666;

	//	for "inactive" color
	final static double dark1Proc = 0.14;
	final static double dark2Proc = 0.20;

	// "Movex Java"
	static String movexName = "Movex Java";
	
	// require logon to access ServerView
	private static boolean bRequireLogon = false;
	private boolean bRequireLogonForThisServlet =
		bRequireLogon;

	// request variables
	String requestHost = localHost;
	int requestPort = localPort;
	String requestUser = null;
	String requestPasswd = "";
	int requestLevel = defaultLevel;
	String clientAddr = "127.0.0.1";

	static final String NBSP = "&nbsp;";
	static final String AMP = "&amp;";

	static boolean defaultUseColorLines = true;
	static int defaultBorderWidth = 0;
	static String backDefault = "000000";
	static String textDefault = "FFFFFF";
	static String linkDefault = "00FF00";
	static String dark1Default = backDefault; // calculated
	static String dark2Default = backDefault; // calculated

	// use user preferences (or default from properties file)
	//		application preference (from properties)
	static boolean p_useColor = true;
	static boolean p_limitUsers = false;
	//		current
	boolean useColor = p_useColor;
	boolean useMiniMenu = true;
	int mainsort = 1;

	// user preferences
	String prefUser = null;
	boolean useCustom = true;
	boolean prefUseColorLines = defaultUseColorLines;
	int prefBorderWidth = defaultBorderWidth;
	int prefColorScheme = 0;
	String prefBack = backDefault;
	String prefText = textDefault;
	String prefLink = linkDefault;
	String prefDark1 = dark1Default; // calculated
	String prefDark2 = dark2Default; // calculated

	// user levels
	static final int L_ADMIN = 1;
	static int defaultLevel = 1;
	static MvxIntHashtable userLevels = new MvxIntHashtable();
	static String propertyVersion = "0";

	/**
	 *Prints out some Hmtl style tags
	 */

	public void printStyle() {
		println("<style type=\"text/css\">");
		if (mne) {
			println(
				"body {background-color: #FFFCF9; color: #101010; font-family: Verdana, Arial, Helvetica, sans-serif; font-size: small; }");
			println("a {color: #101010; }");
			println(
				"input {background-color=#FFFFFF; border: 1px #787878 solid; padding-left: 2px; padding-right: 2px;}");
			println(
				".border {background-color=#FFFFFF; border: 1px #787878 solid; }");
			println(
				"select {background-color=#FFFFFF; border: 1px #787878 solid; font-size: small;}");
			println(
				"input:focus {background-color=#FFFFFF; border: 1px #000000 solid; }");
			println(
				"table { border-collapse: collapse; background:#FFFFFF; }");
			println(
				".table { border-collapse: collapse; background:#FFFFFF; }");
			println(
				"td { background-image: none; color: #101010; border: 1px #BEBEBE solid; }");
			println(
				".tdNoBorder { background:#FFFCF9; color: #101010; border: 0px #BEBEBE solid; }");
			println(
				".head { background-color: #DCDCDC; color: #101010; border: 1px #BEBEBE solid; }");
			println(
				".menuHead { background-color: #C0CCD8; color: #101010; border: 0px #BEBEBE solid; }");
			println(
				"span.menuLine:hover { background-color: #C0CCD8; color: #101010; border: 0px #BEBEBE solid;}");
			println(
				"span.menuLine { background-color: #DCE1E8; color: #101010; border: 0px #BEBEBE solid; }");
			println(
				"td.menuLine { background-color: #DCE1E8; color: #101010; border: 0px #BEBEBE solid; }");
			println(
				".title { background:#FFFCF9; color: #101010; border: 0px #000000 solid;}");
			println(
				"th { background-color: #DCDCDC; color: #101010; border: 1px #BEBEBE solid; }");
			println("tr { background-color: #FFFFFF; color: #101010; font-size: small;}");
			println(
				".button { font-size: 10px; background: url(bg_button.gif) repeat-x; color: #101010;}");
			println(
				"tr.tableRow2 {background-color: #F0F0F0; border: 1px #DCDCDC solid;}");
			println(
				".div {font-size: small; background-color: #FFFCF9;}");

		} else {
			println("a {color: #" + prefLink + "; }");
			println(
				"body {background-color: #"
					+ prefBack
					+ ";color: #"
					+ prefText
					+ "; font-family: arial;  }");
		}
		println("</style>");
		
	}

	/**
	 * Turns off the logon requirement for this servlet.
	 * @param b ignored; anonymous access is always allowed afterwards
	 */
	public void requreLogonForThisServlet(boolean b) {
		bRequireLogonForThisServlet = false;
	}

	//********************************************************************

	// escape
	public static String escape(String charData) {
		charData = rTrim(charData);
		if (charData.length() == 0)
			return "";
		StringBuffer out = new StringBuffer(charData.length());
		for (int i = 0; i < charData.length(); i++) {
			char c = charData.charAt(i);
			switch (c) {
				case '<' :
					out.append("&lt;");
					break;
				case '>' :
					out.append("&gt;");
					break;
				case '&' :
					out.append(AMP);
					break;
				case '"' :
					out.append("&quot;");
					break;
				case ' ' :
					out.append(NBSP);
					break;
				default :
					out.append(c);
					break;
			}
		}
		return out.toString();
	}
	//--------------------------------------------------------------------

	public final static String rTrim(String s) {
		for (int i = s.length() - 1; i >= 0; i--)
			if (s.charAt(i) != ' ')
				return s.substring(0, i + 1);
		return "";
	}

	//********************************************************************
	public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		out = res.getOutputStream();
		sw = new OutputStreamWriter(out, "UTF8");
		this.req = req;
		this.res = res;

		// tests for wrong version of propertiesfile -> Menu Strings may be wrong..
		if (MvxUtil.stringCompare(propertyVersion, "2") < 0) {
			res.setContentType("text/html");
			servletHead(
				"Too old ServerView.properties file - must be at least version 2");
			ruler();
			foot();
			return;
		}

		// determine requesting client
		clientAddr = req.getRemoteAddr();
		if (clientAddr.equals("127.0.0.1")) {
			clientAddr = InetAddress.getLocalHost().getHostAddress();
		}

		// by default: localhost is requester
		requestHost = localHost;
		requestPort = localPort;
		requestUser = null;
		requestPasswd = "";
		requestLevel = 0;

		// authentication: get user.level from Authorization header string
		String auth = req.getHeader("Authorization");
		if (auth != null && auth.startsWith("Basic")) {
			auth = auth.substring(6);
			auth = SViewUtils.decode64(auth);
			int i = auth.indexOf(':');
			if (i > 0) {
				requestUser = auth.substring(0, i);
				requestPasswd = auth.substring(i + 1);
			}
		}

		if (bRequireLogonForThisServlet
			&& (requestUser == null
				|| MvxDirectoryProvider.validatePassword(
					requestUser,
					requestPasswd,
					"ServerView")
					== false)) {
			res.setStatus(res.SC_UNAUTHORIZED);

			res.setHeader(
				"WWW-Authenticate",
				"Basic realm=\"ServerView "
					+ p_superAddr
					+ ":"
					+ p_superPort
					+ "\"\n");
			out.println("404 Not authorized");
			return;
		}

		// authorization: check Movex userLevel table (from props) for the level of the requesting user
		requestLevel = defaultLevel;
		if (requestUser != null) {
			if (p_limitUsers && !userLevels.containsKey(requestUser)) {
				res.setStatus(res.SC_UNAUTHORIZED);
				res.setHeader(
					"WWW-Authenticate",
					"Basic realm=\"ServerView "
						+ p_superAddr
						+ ":"
						+ p_superPort
						+ "\"\n");
				out.println("404 Not authorized");
				return;
			}
			requestLevel = userLevels.getInt(requestUser);
			if (requestLevel == Integer.MIN_VALUE)
				requestLevel = defaultLevel;
		}

		res.setContentType("text/html; charset=UTF-8");
		// avoid client (or browser) caching
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setHeader("Expires", "0");

		KQLOG.C(
			2,
			"Servlet request from "
				+ clientAddr
				+ " "
				+ req.getServletPath()
				+ " "
				+ req.getQueryString());

		//Get current host:port
		requestHost = req.getHeader("Host");
		if (requestHost == null)
			requestHost = localHost;
		int ix = requestHost.indexOf(':');
		if (ix >= 0) {
			requestPort = Integer.parseInt(requestHost.substring(ix + 1));
			requestHost = requestHost.substring(0, ix);
		}

		if (prefUser == null) {
			if (requestUser != null)
				prefUser = requestUser;
			else
				prefUser = SysParms.getSYUSR();
		}

		boolean download = setHeaders();

		if (!download) {
			setPreferences();
			try {
				autoMenu();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		doShow();

		if (!download) {
			foot();
		}
	}

	private String tmpCookie = null;

	protected void setTempCookie(String tmp) {
		tmpCookie = tmp;
	}

	protected String getTempCookie() {
		return tmpCookie;
	}

	//********************************************************************
	abstract void doShow();

	protected boolean showMenu() {
		return true;
	}

	//********************************************************************
	static final boolean useImg = false;

	int rowCounter;

	private void autoMenu() {

		servletHead(
			movexName
				+ " - ServerView: "
				+ getFullName(localName)
				+ ":"
				+ localPort);

		if (!showMenu())
			return;

		int lowestMenu = 0;

		String addr = req.getParameter("addr");
		String sport = req.getParameter("port");
		int port = sport != null ? Integer.parseInt(sport) : 0;

		AGenericVM aVM = new AGenericVM(addr, port);

		int type = 0;
		String name = null;
		if (addr != null) {
			try {
				aVM.check();
				if (aVM.isUp()) {
					type = aVM.getVMType();
					name = aVM.getVMName();
					lowestMenu = 1;
				} else {
					addr = null;
				}
			} catch (Exception e) {
				addr = null;
			}
		}

		String servletMenuTitle = getServletMenuTitle(addr, port);
		String[] servletMenu = getServletMenu(addr, port);

		if (servletMenuTitle != null && servletMenu != null) {
			lowestMenu = 2;
		}

		StringBuffer navBuffer = null;

		if (!useMiniMenu) {
			lowestMenu = 0;
		} else {
			navBuffer = new StringBuffer();
		}

		ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);

		startTableWide();

		String servletMenuLink =
			_buildMenu(
				movexName,
				"mMain",
				aSuper,
				null,
				!useMiniMenu && lowestMenu <= 1,
				navBuffer);

		String newSML = null;
		String defMenu = "mMain";

		if (addr != null) {
			// VM type: 0 supervisor, 1 server, 2 subsystem, 3 transaction
			switch (type) {
				case 0 :
					defMenu = "mSuper";
					newSML =
						_buildMenu(
							name,
							"mSuper",
							aVM,
							null,
							!useMiniMenu && lowestMenu <= 1,
							navBuffer);
					break;
				case 1 :
					defMenu = "mServer";
					newSML =
						_buildMenu(
							name,
							"mServer",
							aVM,
							null,
							!useMiniMenu && lowestMenu <= 1,
							navBuffer);
					break;
				case 2 :
					defMenu = "mSubs";
					newSML =
						_buildMenu(
							name,
							"mSubs",
							aVM,
							null,
							!useMiniMenu && lowestMenu <= 1,
							navBuffer);
					break;
				case 3 :
					defMenu = "mTrans";
					newSML =
						_buildMenu(
							name,
							"mTrans",
							aVM,
							null,
							!useMiniMenu && lowestMenu <= 1,
							navBuffer);
					break;
			}
		}

		if (newSML != null) {
			servletMenuLink = newSML;
		}
		if (servletMenuTitle != null && servletMenu != null) {
			_showMenu(servletMenuTitle, servletMenu, navBuffer, true);
		} else if (servletMenuLink != null) {
			if (!useMiniMenu) {
				_showMenu(servletMenuLink, new String[0], navBuffer, true);
			} else {
				_buildMenu(servletMenuLink, defMenu, aVM, null, true, navBuffer);
			}
		} else {
			if (useMiniMenu && addr == null) {
				_buildMenu(
					movexName,
					"mMain",
					aSuper,
					null,
					true,
					new StringBuffer());
			} else if (useMiniMenu) {
				_buildMenu(servletMenuLink, defMenu, aVM, null, true, navBuffer);
			}
		}

		aVM.release();

		endTable();

		if (mne)
			printp("");
		else
			ruler();
		flush();

	}

	protected String getServletMenuTitle(String addr, int port) {
		return null;
	}

	protected String[] getServletMenu(String addr, int port) {
		return null;
	}

	protected boolean setHeaders() {
		return false;
	}

	private void _showMenu(
		String titleLink,
		ArrayList itemLinks,
		StringBuffer navBuffer,
		boolean show) {
		if (itemLinks == null) {
			_showMenu(titleLink, (String[]) null, navBuffer, show);
		} else {
			_showMenu(
				titleLink,
				(String[]) itemLinks.toArray(new String[itemLinks.size()]),
				navBuffer,
				show);
		}
	}
	private void _showMenu(
		String titleLink,
		String[] itemLinks,
		StringBuffer navBuffer,
		boolean show) {
		if (navBuffer == null) {
			if (show) {
				newRow();
				printColHeadAttr(titleLink, "class=\"menuHead\"");
			}
		} else {
			if (titleLink != null) {
				if (navBuffer.length() > 0) {
					navBuffer.append(" -> ");
				}
				navBuffer.append(titleLink);
			}
		}
		if (navBuffer != null && show && itemLinks != null) {
			newRow();
			printColHeadAttr(navBuffer.toString(), "class=\"menuHead\"");
			endRow();
			newRow();
		}
		if (itemLinks != null) {
			StringBuffer itemBuffer = new StringBuffer();
			for (int i = 0; i < itemLinks.length; i++) {
				if (i == 0) {
					itemBuffer.append("&nbsp;&nbsp;");
				}
				itemBuffer.append(getSpan(itemLinks[i], "class=\"menuLine\""));
				itemBuffer.append("&nbsp;&nbsp;");
			}
			if (show) {
				printColAttr(itemBuffer.toString(), "class=\"menuLine\"");
				endRow();
			}
		}
	}

	String _buildMenu(
		String title,
		String menuName,
		AGenericVM vm,
		String[] aparm,
		boolean showItems,
		StringBuffer navBuffer) {

		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);

		String servletAutoLink = null;

		boolean servletAutoOFF = false;

		String menu[] =
			mdir.getParameterList("ServerView", new String[] { menuName }, null);
		if (menu == null) {
			KQLOG.E(
				"mvx.os.wm.html.servlet.GenericSView: "
					+ "ServerView aliases not found for menu "
					+ menuName);
			return null;
		}

		String titleLink =
			mdir.getParameterString(
				"ServerView",
				new String[] { menuName, "default" },
				null);

		if (titleLink != null && title != null) {
			String[] s = menu2Link(title, titleLink, vm, null);
			if (s == null) {
				return null;
			}
			titleLink = s[0];
			if (s[1] != null) {
				servletAutoOFF = true;
			}
		} else {
			titleLink = null;
		}

		ArrayList items = null;

		if (useMiniMenu || showItems) {
			items = new ArrayList();
			for (int i = 0; i < menu.length; i++) {
				if (menu[i] == null)
					continue;
				String[] links = menu2Link(null, menu[i], vm, aparm);
				if (links != null) {
					if (!servletAutoOFF && links[1] != null) {
						servletAutoLink = links[1];
					}
					String link = links[0];
					if (link != null) {
						items.add(link);
					}
				}
			}
		}

		_showMenu(titleLink, items, navBuffer, showItems);

		return servletAutoLink;

	}

	//********************************************************************************************************
	//********************************************************************************************************
	//------------------------------------------------------------------------------------
	public void setEncoding(String enc) {
		try {
			sw = new OutputStreamWriter(out, enc);
		} catch (UnsupportedEncodingException e) {
			KQLOG.E("Encoding " + enc + " not supported. " + e);
		}
	}

	//------------------------------------------------------------------------------------
	Map getCookie() {
		String cook;
		if (tmpCookie != null) {
			cook = tmpCookie;
			tmpCookie = null;
		} else {
			cook = req.getHeader("Cookie");
		}
		HashMap cookie = new HashMap();
		if (cook == null || cook.indexOf("prefs=") < 0)
			return cookie;
		StringTokenizer st = new StringTokenizer(cook.substring(cook.indexOf("prefs=") + 6), ",");
		while (st.hasMoreElements()) {
			String s = (String) st.nextElement();
			int idx = s.indexOf('=');
			if (idx > 0) {
				String name = s.substring(0, idx);
				String value = s.substring(idx + 1);
				cookie.put(name, value);
			}
		}
		return cookie;
	}
	//------------------------------------------------------------------------------------
	void setCookie(Map cookie) {
		Iterator it = cookie.entrySet().iterator();
		StringBuffer prefs = new StringBuffer();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			prefs.append(",");
			prefs.append(name);
			prefs.append("=");
			prefs.append(value);
		}
		String tmpCook = "prefs=" + prefs;
		setTempCookie(tmpCook);

		res.setHeader(
			"Set-Cookie",
			"prefs="
				+ prefs
				+ "; path=/; expires=Thu, 26-Dec-2019 13:46:00 GMT;");
	}

	//------------------------------------------------------------------------------------
	void setPreferences() {
		String cook;
		if (tmpCookie != null) {
			cook = tmpCookie;
		} else {
			cook = req.getHeader("Cookie");
		}
		if (cook == null || cook.indexOf("prefs=") < 0)
			return;
		StringTokenizer st = new StringTokenizer(cook.substring(cook.indexOf("prefs=") + 6), ",");
		while (st.hasMoreElements()) {
			String s = (String) st.nextElement();
			if (s.startsWith("minimenu=")) {
				useMiniMenu = s.charAt(9) == '1';
			} else if (s.startsWith("mainsort=")) {
				try {
					mainsort = Integer.parseInt(s.substring(9));
				} catch (Exception e) {
				}
			} else if (s.startsWith("color=")) {
				useColor = (s.charAt(6) == '1');
			} else if (s.startsWith("custom=")) {
				useCustom = (s.charAt(7) == '1');
			} else if (useCustom) {
				if (s.startsWith("user="))
					prefUser = s.substring(5);
				if (s.startsWith("text="))
					prefText = s.substring(5);
				else if (s.startsWith("back="))
					prefBack = s.substring(5);
				else if (s.startsWith("link="))
					prefLink = s.substring(5);
				else if (s.startsWith("colorlines="))
					prefUseColorLines = (s.charAt(11) == '1');
				else if (s.startsWith("mne="))
					mne = (s.charAt(4) == '1');
				else if (s.startsWith("borderwidth="))
					try {
						prefBorderWidth = Integer.parseInt(s.substring(12));
					} catch (Exception e) {
					}
				prefDark1 = getInterpolatedColor(prefBack, prefText, dark1Proc);
				prefDark2 = getInterpolatedColor(prefBack, prefText, dark2Proc);
			}
		}
		prefUseColorLines = true;
		prefBorderWidth = mne & !useMiniMenu ? 1 : 0;
		useColor = true;
	}

	/**
	 * print big text
	 */
	void printBig(String s) {
		println("<font size=\"+1\"><b>" + s + "</b></font>");
	}
	void print(String s) {
		try {
			sw.write(s);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	void println(String s) {
		try {
			sw.write(s + LineFeed);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	void printbr(String s) {
		try {
			sw.write(s + "<br>" + LineFeed);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	void printp(String s) {
		try {
			sw.write(s + "<p>" + LineFeed);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	void printb(String s) {
		try {
			sw.write("<b>" + s + "</b>" + LineFeed);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	void flush() {
		try {
			sw.flush();
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	void head(String s) {
		println("<font size=\"+1\"><b>" + s + "</b></font>");
		printbr("");
		printbr("");
		flush();
	}
	private void servletHead(String s) {
		println(
			"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		println("<html>");
		println("<head>");
		println("<title>" + movexName + " ServerView</title>");
		println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">");
		println(
			"<link rel=\"icon\" href=\"favicon.ico\" type=\"image/x-icon\">");
		println(
			"<link rel=\"shortcut icon\" href=\"favicon.ico\" type=\"image/x-icon\">");
		println(
			"<link rel=\"alternate\" title=\"Movex Current Events\" href=\""
				+ req.getScheme()
				+ "://"
				+ requestHost
				+ ":"
				+ requestPort
				+ "/"
				+ "rssnews"
				+ "\" type=\"application/rss+xml\">");

		if (mne || useColor)
			printStyle();
		println("</head>");
		println("<body>");
		println("<div class=\"div\">");
		startTableClass("title");
		// print logo
		if (mne) {
			newRow();
			println(
				"<td class=\"title\" valign=MIDDLE rowspan=2><IMG SRC=\"/img_FFFCF9_0066A5.png\" BORDER=0></td>");
			printColAttr(
				"<font size=\"+1\"><b>" + s + "</b></font>",
				"class=\"title\" background=\"#FFFCF9\"");
			endRow();
			newRow();
			printColAttr(
				textSmall("Local Server Time " + new Date(), true),
				"class=\"title\"");
			endRow();
		} else if (useColor) {
			newRow();
			println(
				"<td valign=MIDDLE rowspan=2><IMG SRC=\"/img_"
					+ prefBack
					+ "_"
					+ prefText
					+ ".png\" BORDER=0></td>");
			printColAttr(
				"<font size=\"+1\"><b><u>" + s + "</u></b></font>",
				"class=\"title\"");
			endRow();
			newRow();
			printColAttr(
				textSmall("Local Server Time " + new Date(), true),
				"class=\"title\"");
			endRow();
		} else {
			printCol("<font size=\"+1\"><b>" + s + "</b></font>");
			printCol(textSmall("Local Server Time " + new Date(), false));
		}
		endTable();
		println("<br>");
		flush();
	}

	String textSmall(String s, boolean weakColor) {
		if (weakColor) {
			if (mne) {
				return "<font color=#708C98 size=\"-1\">" + s + "</font>";
			} else {
				return "<font color=#" + getInterpolatedColor(prefBack, prefText, 0.5)
				+ " size=\"-1\">"
					+ s
					+ "</font>";
			}
		} else {
			return "<font size=\"-1\">" + s + "</font>";
		}
	}
	private void foot() {
		println("</div>");
		println("</body>");
		println("</html>");
		flush();
	}

	//-----------------------------------------------
	String getName(String addr) {
		try {
			return InetAddress.getByName(addr).getHostName();
		} catch (UnknownHostException ex) {
			return addr;
		}
	}
	String getFullName(String addr) {
		try {
			return InetAddress.getByName(addr).toString();
		} catch (UnknownHostException ex) {
			return addr;
		}
	}

	//--------------------------------------------------------------------
	/**
	 * Return a string representing shutdown flags.
	 * 
	 * @param subsFlags
	 *            shutdown flags
	 * @return a string containing the shutdown flags
	 */
	public static String getFlagsBuf(int subsFlags) {
		StringBuffer flagsBuf = new StringBuffer(10);

		if (subsFlags == 0xFF) { // Exceptional case: 'All' ==0xFF
			return ":All";
		}

		if (subsFlags != 0) { // Else, the buffer just stays empty.
			flagsBuf.append(':');

			if ((subsFlags & 0x40) != 0) {
				flagsBuf.append('D');
			}
			if ((subsFlags & 2) != 0) {
				flagsBuf.append('B');
			}
			if ((subsFlags & 1) != 0) {
				flagsBuf.append('I');
			}
			if ((subsFlags & 4) != 0) {
				flagsBuf.append('M');
			}
			if ((subsFlags & 8) != 0) {
				flagsBuf.append('A');
			}
			if ((subsFlags & 0x10) != 0) {
				flagsBuf.append('S');
			}
			if ((subsFlags & 0x20) != 0) {
				flagsBuf.append('R');
			}

			if ((subsFlags & 0x80) != 0) {
				flagsBuf.append('X');
			}

			if ((subsFlags & 0x100) != 0) {
				flagsBuf.append('Y');
			}
			if ((subsFlags & 0x200) != 0) {
				flagsBuf.append('Z');
			}
			if ((subsFlags & 0x400) != 0) {
				flagsBuf.append('T');
			}

		}

		return flagsBuf.toString();
	}
	//***********************************************************************************
	String getStatusCmd(AGenericVM vm, String name) throws IOException {
		return getStatusCmd(vm, name, NBSP);
	}

	//---------------------------------------------------------------------------
	String getStatusCmd(AGenericVM vm, String name, String downCmd)
		throws IOException {
		return getStatusCmd(vm, name, downCmd, null);
	}
	String getStatusCmd(
		AGenericVM vm,
		String name,
		String downCmd,
		String debugCmd)
		throws IOException {
		String cmdStr;
		if (vm.isUp()) {
			int status = vm.getStatus();
			switch (status) {
				case 0 : // up
					cmdStr = "<td>Up</td>";
					if (requestLevel == L_ADMIN) {
						if (vm instanceof ASubs) {
							ASubs aSubs = (ASubs) vm;
							cmdStr
								+= "<td>"
									+ cmdLink("lock", "Lock", vm, name)
									+ " "
									+ cmdLink("shutdown", "Shutdown", vm, name)
									+ (((aSubs.getFlags()
										& 0x40)
										!= 0
										&& debugCmd != null)
										? debugCmd
										: "")
									+ "</td>";
						} else {
							cmdStr
								+= "<td>"
									+ cmdLink("lock", "Lock", vm, name)
									+ " "
									+ cmdLink("shutdown", "Shutdown", vm, name)
									+ "</td>";
						}
					} else {
						if (vm instanceof ASubs) {
							ASubs aSubs = (ASubs) vm;
							if ((aSubs.getFlags() & 0x40) != 0
								&& debugCmd != null) {
								cmdStr += "<td>" + debugCmd + "</td>";
							}
						}
					}
					break;

				case 1 : // suspended
					cmdStr =
						"<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Suspended</td>";
					if (requestLevel == L_ADMIN) {
						cmdStr
							+= "<td>"
								+ cmdLink("resume", "Resume", vm, name)
								+ "</td>";
					}
					break;

				case 2 : // shutdown
					cmdStr =
						"<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Shutdown</td>";
					if (requestLevel == L_ADMIN) {
						cmdStr
							+= "<td>"
								+ cmdLink(
									"cancelshutdown",
									"Cancel shutdown",
									vm)
								+ "</td>";
					}
					break;

				case 3 : // condemned
					cmdStr =
						"<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Condemned</td>";
					if (requestLevel == L_ADMIN) {
						cmdStr
							+= "<td>"
								+ cmdLink("shutdown", "Shutdown", vm, name)
								+ " "
								+ "</td>";
					}
					break;

				case 4 : // idle
					cmdStr =
						"<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Idle</td>";
					if (requestLevel == L_ADMIN) {
						cmdStr
							+= "<td>"
								+ cmdLink("shutdown", "Shutdown", vm, name)
								+ " "
								+ "</td>";
					}
					break;

				case 5 : // lost
					cmdStr =
						"<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Lost</td>";
					if (requestLevel == L_ADMIN) {
						cmdStr
							+= "<td>"
								+ cmdLink("shutdown", "Shutdown", vm, name)
								+ " "
								+ "</td>";
					}
					break;

				case 6 : // critical
					cmdStr =
						"<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Critical</td>";
					if (requestLevel == L_ADMIN) {
						cmdStr
							+= "<td>"
								+ cmdLink("override", "Override", vm, name)
								+ " "
								+ cmdLink("shutdown", "Shutdown", vm, name)
								+ "</td>";
					}
					break;

				case 7 : // locked
					cmdStr =
						"<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Locked</td>";
					if (requestLevel == L_ADMIN) {
						cmdStr
							+= "<td>"
								+ cmdLink("unlock", "Unlock", vm, name)
								+ " "
								+ cmdLink("shutdown", "Shutdown", vm, name)
								+ "</td>";
					}
					break;

				case 8 : // override
					cmdStr =
						"<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Override</td>";
					if (requestLevel == L_ADMIN) {
						cmdStr
							+= "<td>"
								+ cmdLink("lock", "Lock", vm, name)
								+ " "
								+ cmdLink("shutdown", "Shutdown", vm, name)
								+ " "
								+ "</td>";
					}
					break;

				case 9 : // stale
					cmdStr =
						"<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Stale</td>";
					if (requestLevel == L_ADMIN) {
						cmdStr
							+= "<td>"
								+ cmdLink("shutdown", "Shutdown", vm, name)
								+ " "
								+ "</td>";
					}
					break;

				case 10 : // type lock
					if (vm instanceof ASupervisor) {
						ASupervisor aSuper = (ASupervisor) vm;

						int lockFlags = aSuper.getLockFlags();

						StringBuffer flagsBuf = new StringBuffer(10);
						if (lockFlags != 0) {
							flagsBuf.append(':');

							if ((lockFlags & 0x400) != 0) {
								flagsBuf.append('T');
							}

							if ((lockFlags & 0x40) != 0) {
								flagsBuf.append('D');
							}
							if ((lockFlags & 2) != 0) {
								flagsBuf.append('B');
							}
							if ((lockFlags & 1) != 0) {
								flagsBuf.append('I');
							}
							if ((lockFlags & 4) != 0) {
								flagsBuf.append('M');
							}
							if ((lockFlags & 8) != 0) {
								flagsBuf.append('A');
							}
						}
						cmdStr =
							"<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Typelock"
								+ flagsBuf
								+ "</td>";
						if (requestLevel == L_ADMIN) {
							cmdStr
								+= "<td>"
									+ cmdLink("override", "Override", vm, name)
									+ " "
									+ cmdLink(
										"shutdown",
										"Shutdown",
										vm,
										name)
									+ "</td>";
						}
						break;
					} else {
						cmdStr =
							"<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Typelock</td>";
						if (requestLevel == L_ADMIN) {
							cmdStr
								+= "<td>"
									+ cmdLink("shutdown", "Shutdown", vm, name)
									+ "</td>";
						}
						break;
					}

				default :
					cmdStr =
						"<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Unknown</td>";
			}
		} else {
			cmdStr = "<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Down</td>";
			if (requestLevel == L_ADMIN && downCmd != null) {
				cmdStr += "<td>" + downCmd + "</td>";
			}
		}
		return cmdStr;
	}
	//****************************************************************************************************
	void _buildMenu(
		String menuName,
		AGenericVM vm,
		String[] aparm) {

		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);

		String menu[] =
			mdir.getParameterList("ServerView", new String[] { menuName }, null);
		if (menu == null) {
			KQLOG.E("ServerView aliases not found");
			return;
		}

		if (menu != null)
			return;

		startTable();
		newRow();

		for (int i = 0; i < menu.length; i++) {
			int a = menu[i].indexOf(',');
			if (a >= 0) {
				int level = Integer.parseInt(menu[i].substring(0, a));
				if ((level & requestLevel) != 0) {
					String rest = menu[i].substring(a + 1);
					a = rest.indexOf(',');
					if (a >= 0) {
						String text = rest.substring(0, a);
						String link = rest.substring(a + 1);

						StringBuffer buf = new StringBuffer(255);
						buf.append(
							"<a href=\""
								+ req.getScheme()
								+ "://"
								+ requestHost
								+ ":"
								+ requestPort
								+ "/");
						a = link.indexOf("%");
						if (a < 0) {
							buf.append(link + "\">" + textImg(text) + "</a>");
							printCol(buf.toString());

						} else {
							buf.append(link.substring(0, a));
							buf.append('?');
							link = link.substring(a + 1);
							int parmCount = 0;
							int pCount = 1;
							do {
								a = link.indexOf("%");
								String par;
								if (a >= 0) {
									par = link.substring(0, a);
									link = link.substring(a + 1);
								} else {
									par = link;
									link = null;
								}
								switch (par.charAt(0)) {
									case 'S' :
									case 's' :
										buf.append(
											"addr="
												+ p_superAddr
												+ "&port="
												+ p_superPort);
										break;
									case 'A' :
									case 'a' :
										buf.append(
											"addr="
												+ vm.getAddr()
												+ "&port="
												+ vm.getPort());
										break;
									case 'U' :
									case 'u' :
										buf.append(
											"p" + pCount++ + "=" + prefUser);
										break;
									case 'P' :
									case 'p' :
										buf.append(
											"p"
												+ pCount++
												+ "="
												+ aparm[parmCount++]);
										break;
									case 'N' :
									case 'n' :
										buf.append(
											"p" + pCount++ + "=" + par.substring(1));
										break;
									case 'X' :
									case 'x' :
										buf.append(par.substring(1));
										if (link != null)
											continue;
										break;
									case 'W' :
									case 'w' :
										buf.append(prefUser);
										break;
								}
								if (link != null)
									buf.append('&');
							} while (link != null);
							buf.append("\">" + textImg(text) + "</a>");
							printCol(buf.toString());
						}
					}
				}
			}
		}

		endRowEndTable();

	}
	//**************************************************************************************
	String[] menu2Link(
		String overrideTitle,
		String menuString,
		AGenericVM vm,
		String[] aparm) {
		int level = 7;

		int levelIdx = menuString.indexOf(',');
		if (levelIdx >= 0) {
			try {
				level = Integer.parseInt(menuString.substring(0, levelIdx));
			} catch (NumberFormatException nfe) {
				KQLOG.E(
					"mvx.os.wm.html.servlet.GenericSView.menu2Link():ServerView.properties has a bad menu entry: "
						+ menuString);
				level = 7;
			}
			menuString = menuString.substring(levelIdx + 1);
		}

		if ((level & requestLevel) != 0) {

			String text = overrideTitle;
			int textIdx = menuString.indexOf(',');
			if (textIdx >= 0) {
				if (text == null) {
					text = menuString.substring(0, textIdx);
				}
				menuString = menuString.substring(textIdx + 1);
			}
			String link = menuString;
			StringBuffer buf = new StringBuffer(255);
			buf.append(
				"<a href=\""
					+ req.getScheme()
					+ "://"
					+ requestHost
					+ ":"
					+ requestPort
					+ "/");
			int a = link.indexOf("%");
			String servlet;
			if (a < 0) {
				servlet = link;
				buf.append(link + "\">" + textImg(text) + "</a>");

			} else {
				servlet = link.substring(0, a);
				buf.append(servlet);
				buf.append('?');
				link = link.substring(a + 1);
				int parmCount = 0;
				int pCount = 1;
				do {
					a = link.indexOf("%");
					String par;
					if (a >= 0) {
						par = link.substring(0, a);
						link = link.substring(a + 1);
					} else {
						par = link;
						link = null;
					}
					switch (par.charAt(0)) {
						case 'S' :
						case 's' :
							buf.append(
								"addr="
									+ p_superAddr
									+ "&port="
									+ p_superPort);
							break;
						case 'A' :
						case 'a' :
							buf.append(
								"addr="
									+ vm.getAddr()
									+ "&port="
									+ vm.getPort());
							break;
						case 'U' :
						case 'u' :
							buf.append("p" + pCount++ + "=" + prefUser);
							break;
						case 'P' :
						case 'p' :
							buf.append(
								"p" + pCount++ + "=" + aparm[parmCount++]);
							break;
						case 'N' :
						case 'n' :
							buf.append(
								"p" + pCount++ + "=" + par.substring(1));
							break;
						case 'X' :
						case 'x' :
							buf.append(par.substring(1));
							if (link != null)
								continue;
							break;
						case 'W' :
						case 'w' :
							buf.append(prefUser);
							break;
					}
					if (link != null)
						buf.append('&');
				} while (link != null);
				buf.append("\">" + textImg(text) + "</a>");
			}
			if (servlet.length() == 0)
				servlet = "/";
			String servletMenu = null;
			String className = (String) alias2ServletClass.get(servlet);
			if (className != null
				&& className.equals(this.getClass().getName())) {
				servletMenu = buf.toString();
			}
			return new String[] { buf.toString(), servletMenu };
		}
		return null;
	}
	//***********************************************************************************
	void ruler() {
		println("<hr WIDTH=\"100%\">");
	}
	String link(String text) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/\">"
			+ textImg(text)
			+ "</a>";
	}
	String link(String typeCmd, String text) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ typeCmd
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	String link(String typeCmd, AGenericVM vm) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ typeCmd
			+ "?"
			+ "addr="
			+ vm.getAddr()
			+ "&"
			+ "port="
			+ vm.getPort()
			+ "\">"
			+ textImg(getName(vm.getAddr()) + ":" + vm.getPort())
			+ "</a>";
	}
	// **************************************************************
	String link(String typeCmd, String addr, int port) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ typeCmd
			+ "?"
			+ "addr="
			+ addr
			+ "&"
			+ "port="
			+ port
			+ "\">"
			+ textImg(getName(addr) + ":" + port)
			+ "</a>";
	}
	//**************************************************************
	String cmdFullLink(String cmd, String text) {
		return "<a href=\"" + cmd + "\">" + textImg(text) + "</a>";
	}
	// **************************************************************
	String cmdLink(String cmd, String text) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(String cmd, String text, String parm) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "p1="
			+ parm
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(String cmd, String text, String parm1, String parm2) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "p1="
			+ parm1
			+ "&p2="
			+ parm2
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(
		String cmd,
		String text,
		String parm1,
		String parm2,
		String parm3) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "p1="
			+ parm1
			+ "&p2="
			+ parm2
			+ "&p3="
			+ parm3
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(
		String cmd,
		String text,
		String parm1,
		String parm2,
		String parm3,
		String parm4) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "p1="
			+ parm1
			+ "&p2="
			+ parm2
			+ "&p3="
			+ parm3
			+ "&p4="
			+ parm4
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(String cmd, String text, AGenericVM vm) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ vm.getAddr()
			+ "&port="
			+ vm.getPort()
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	String cmdLink(String cmd, String text, AGenericVM vm, String parm) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ vm.getAddr()
			+ "&port="
			+ vm.getPort()
			+ "&p1="
			+ parm
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(
		String cmd,
		String text,
		String addr,
		int port,
		String parm) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ addr
			+ "&port="
			+ port
			+ "&p1="
			+ parm
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(
		String cmd,
		String text,
		String addr,
		int port,
		String parm1,
		String parm2) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ addr
			+ "&port="
			+ port
			+ "&p1="
			+ parm1
			+ "&p2="
			+ parm2
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(
		String cmd,
		String text,
		String addr,
		int port,
		String parm1,
		String parm2,
		String parm3) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ addr
			+ "&port="
			+ port
			+ "&p1="
			+ parm1
			+ "&p2="
			+ parm2
			+ "&p3="
			+ parm3
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(String cmd, String text, String addr, int port) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ addr
			+ "&port="
			+ port
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLink(
		String cmd,
		String text,
		String addr,
		int port,
		String parm1,
		String parm2,
		String parm3,
		String parm4) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ addr
			+ "&port="
			+ port
			+ "&p1="
			+ parm1
			+ "&p2="
			+ parm2
			+ "&p3="
			+ parm3
			+ "&p4="
			+ parm4
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLinkParm(
		String cmd,
		String text,
		AGenericVM vm,
		String parms) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ vm.getAddr()
			+ "&port="
			+ vm.getPort()
			+ "&"
			+ parms
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	String cmdLinkParm(
		String cmd,
		String text,
		String parms) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ parms
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}	
	// **************************************************************
	String cmdLink(
		String cmd,
		String text,
		AGenericVM vm,
		String parm1,
		String parm2) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ vm.getAddr()
			+ "&port="
			+ vm.getPort()
			+ "&p1="
			+ parm1
			+ "&p2="
			+ parm2
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	String cmdLink(
		String cmd,
		String text,
		AGenericVM vm,
		String parm1,
		String parm2,
		String parm3) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ vm.getAddr()
			+ "&port="
			+ vm.getPort()
			+ "&p1="
			+ parm1
			+ "&p2="
			+ parm2
			+ "&p3="
			+ parm3
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}
	// **************************************************************
	String cmdLinkParam(
		String cmd,
		String text,
		AGenericVM vm,
		String pName1,
		String pValue1) {
		return cmdLinkParam(
			cmd,
			text,
			vm.getAddr(),
			vm.getPort(),
			pName1,
			pValue1);
	}
	String cmdLinkParam(
		String cmd,
		String text,
		String addr,
		int port,
		String pName1,
		String pValue1) {
		return "<a href=\""
			+ req.getScheme()
			+ "://"
			+ requestHost
			+ ":"
			+ requestPort
			+ "/"
			+ cmd
			+ "?"
			+ "addr="
			+ addr
			+ "&port="
			+ port
			+ "&"
			+ pName1
			+ "="
			+ pValue1
			+ "\">"
			+ textImg(text)
			+ "</a>";
	}

	String textImg(String text) {
		return text;
	}

	void startForm(String action) {
		println("<form method=\"GET\" action=\"" + action + "\">");
	}

	void endForm() {
		println("</form>");
	}

	public String inputCheck(String name, boolean bChecked) {
		return "<INPUT TYPE=CHECKBOX NAME="
			+ name
			+ (bChecked ? " CHECKED" : "")
			+ ">";
	}

	//read only state -> all-in-one disabled and readonly
	public String inputCheckReadOnly(boolean bChecked, boolean disabled) {
		return "<INPUT READONLY TYPE=CHECKBOX"
			+ (bChecked ? " CHECKED" : "")
			+ (disabled ? " DISABLED" : "")
			+ ">";
	}

	public String inputRadio(String name, boolean bChecked, String value) {
		return "<INPUT TYPE=RADIO NAME="
			+ name
			+ " VALUE=\""
			+ value
			+ "\""
			+ (bChecked ? " CHECKED" : "")
			+ ">";
	}

	public String inputHidden(String name, int value) {
		return inputHidden(name, Integer.toString(value));
	}

	public String inputHidden(String name, String value) {
		return "<INPUT TYPE=hidden NAME=" + name + " VALUE=\"" + value + "\">";
	}

	public String inputText(String name, int value, int size, int maxlen) {
		return inputText(name, Integer.toString(value), size, maxlen);
	}

	public String inputText(String name, String value, int size, int maxlen) {
		return "<input type=text name="
			+ name
			+ " size="
			+ size
			+ " maxlength="
			+ maxlen
			+ " value=\""
			+ value
			+ "\">";
	}

	public String inputSubmit(String name, int value) {
		return inputSubmit(name, Integer.toString(value));
	}
	public String inputSubmit(String name, String value) {
		String pad = "                    ";
		if (value.length() < 20) {
			String padd = pad.substring(0, (20 - value.length()) / 2);
			value = padd + value + padd;
		}
		return "<INPUT class=\"button\" TYPE=submit name="
			+ name
			+ " VALUE=\""
			+ value
			+ "\">";
	}
	public String inputCombo(
		String name,
		String[] values,
		int selectedIndex) {
		String s = "<SELECT NAME=\"" + name + "\">";
		for (int i = 0; i < values.length; i++) {
			if (i != selectedIndex)
				s += "<OPTION>" + values[i] + "</OPTION>";
			else
				s += "<OPTION SELECTED>" + values[i] + "</OPTION>";
		}
		return s;
	}

	//***********************************************************************************

	/**
	 * Starts a new table, without border or width.
	 */
	void startTable() {
		startTable(0, false, 0, false);
	}

	/**
	 * Starts a new table, without border, but width.
	 * @param width % (0->unspecified)
	 */
	void startTable(int width) {
		startTable(width, false, 0, false);
	}

	/**
	 * Starts a new table, without border or width, plus a new row.
	 */
	void startTableNewRow() {
		startTable(0, false, 0, true);
	}

	/**
	 * Starts a new table, with border, but no width
	 */
	void startTableBorder() {
		startTable(0, true, 0, false);
	}

	/**
	 * Starts a new table, with border and number of cols, but no width
	 */
	void startTableBorderCols(int cols) {
		startTable(0, true, cols, false);
	}

	/**
	 * Starts a new table with colored (if using colored
	 * scheme) border, but no width
	 */
	void startColoredTableWide() {
		startTable(0, true, 0, false);
	}

	/**
	 * Starts a new table with border and 100% width
	 */
	void startTableWide() {
		startTable(100, true, 0, false);
	}

	/**
	 * Starts a new table without border and with 100% width
	 */
	void startTableWideNoBorder() {
		startTable(100, false, 0, false);
	}

	boolean borderMode = false;

	/**
	 * Starts html table with class style command and empty width, without border.
	 */
	void startTableClass(String style) {
		print("<table class=\"" + style + "\">");
	}

	/**
	 * Starts html table using all parameters
	 */
	void startTable(
		int width,
		boolean border,
		int cols,
		boolean newRow) {
		print("<table cellpadding=\"1\" cellspacing=\"1\"");
		if (width > 0) {
			print(" WIDTH=\"" + width + "%\"");
		}
		if (border) {
			borderMode = prefUseColorLines;
			print(" BORDER=\"" + prefBorderWidth + "\"");
		} else {
			borderMode = false;
			print(" BORDER=\"0\"");
		}
		if (cols > 0) {
			print(" COLS=" + cols);
		}
		print(">");
		rowCounter = 0;
		if (newRow)
			newRow();
	}

	/**
	 * Ends the current table row (&lt;/tr&gt;) and starts a new.
	 */
	void endRowNewRow() {
		endRow();
		newRow();
	}
	/**
	 * Starts a new html-table row (&lt;tr&gt;), with class.
	 */
	void newRowClass(String style) {
		if (!mne)
			newRow();
		else
			print("<tr class=\"" + style + "\">");
	}

	/**
	 * Starts a new html-table row (&lt;tr&gt;).
	 */
	void newRow() {
		rowCounter++;
		print("<tr");
		if (!mne && borderMode) {
			if (useColor) {
				if (rowCounter % 2 == 0) {
					print(" bgcolor=\"#" + prefDark1 + "\"");
				} else {
					print(" bgcolor=\"#" + prefDark2 + "\"");
				}
			}
		}
		print(">");
	}
	/**
	 * Ends current row (&lt;tr&gt;)
	 */
	void endRow() {
		print("</tr>\n");
	}

	/**
	 * Ends current row (&lt;tr&gt;) and table (&lt;/table;)
	 */
	void endRowEndTable() {
		endRow();
		endTable();
	}

	/**
	 * Ends current table (&lt;/table&gt;)
	 */
	void endTable() {
		println("</table>\n");
	}

	/**
	 * returns a html text acronym (acr)
	 */
	String altText(String text, String alt) {
		return "<acronym title=\"" + alt + "\">" + text + "</acronym>";
	}

	/**
	 * Continues table column (&lt;td&gt;)
	 */
	void printCol(String col) {
		printCol(false, -1, -1, col, 0, null);
	}
	void printColNB(String col) {
		printCol(false, -1, -1, col, 0, "class=\"tdNoBorder\"");
	}
	void printColNBSpan(String col, int span) {
		printCol(false, -1, -1, col, span, "class=\"tdNoBorder\"");
	}
	void printColWrap(String col, int wrap) {
		printCol(false, -1, -1, col, 0, "WIDTH=" + wrap);
	}

	void printColAlt(String col, String alt) {
		printCol(
			false,
			-1,
			-1,
			"<acronym title=\"" + alt + "\">" + col + "</acronym>",
			0,
			null);
	}
	void printColAttr(String col, String attr) {
		printCol(false, -1, -1, col, 0, attr);
	}
	/**
	 * Continues table column (&lt;td&gt;) spanning several columns
	 */
	void printColSpan(String col, int span) {
		printCol(false, -1, -1, col, span, null);
	}

	/**
	 * Continues table header column (&lt;th&gt;)
	 */
	void printColHead(String col) {
		printCol(true, -1, -1, col, 0, null);
	}
	void printColHeadAttr(String col, String attr) {
		printCol(true, -1, -1, col, 0, attr);
	}
	void printColHeadSpan(String col, int span) {
		printCol(true, -1, -1, col, span, null);
	}
	void printCol(int col) {
		printCol(false, -1, -1, Integer.toString(col), 0, null);
	}
	void printColHeads(String[] acol) {
		for (int i = 0; i < acol.length; i++)
			printCol(true, -1, -1, acol[i], 0, null);
	}
	void printCol(String[] acol) {
		for (int i = 0; i < acol.length; i++)
			printCol(false, -1, -1, acol[i], 0, null);
	}
	String getSpan(String text, String divAttr) {
		String s = "";
		if (text.length() == 0)
			text = "&nbsp;";
		s += "<span";
		if (divAttr != null)
			s += " " + divAttr;
		s += ">" + text + "</span>";
		return s;
	}
	void printCol(
		boolean heading,
		int fontColor,
		int bgColor,
		String text,
		int span,
		String attr) {
		print(heading ? "<th align=\"left\"" : "<td");
		if (bgColor >= 0) {
			print(" BGCOLOR=\"#");
			print(toHex(bgColor));
			print("\"");
		}
		if (span > 0) {
			print(" colspan=");
			print(Integer.toString(span));
		}
		if (attr != null) {
			print(" ");
			print(attr);
		}
		print(">");
		if (fontColor >= 0) {
			print("<FONT COLOR=\"#");
			print(toHex(fontColor));
			print("\">");
		}
		if (text.length() == 0)
			text = "&nbsp;";
		print(text);
		print(heading ? "</th>" : "</td>");
	}
	void printCol(int fontColor, int bgColor, String text) {
		printCol(false, fontColor, bgColor, text, 0, null);
	}
	String toHex(int val) {
		char[] c = { '0', '0', '0', '0', '0', '0' };
		String s = Integer.toHexString(val);
		int len = s.length();
		for (int i = len - 1; i >= 0; i--)
			c[6 - len + i] = s.charAt(i);
		return new String(c);

	}
	static String toHex(int val, int length) {
		char[] c = new char[length];
		String s = Integer.toHexString(val);
		int len = s.length();
		int dif = length - len;
		for (int i = 0; i < dif; i++)
			c[i] = '0';
		for (int i = 0; i < len; i++)
			c[i + dif] = s.charAt(i);
		return new String(c);

	}
	void printCol(int fontColor, int bgColor, int text) {
		print(
			"<td BGCOLOR=\"#"
				+ toHex(bgColor)
				+ "\"><FONT COLOR=\"#"
				+ toHex(fontColor)
				+ "\">"
				+ text
				+ "</td>");
	}
	void printColEndRow(String[] acol) {
		for (int i = 0; i < acol.length; i++)
			print("<td>" + acol[i] + "</td>");
		print("</tr>\n");
	}
	//*******************************************************************************

	final static String[] pn_superAddr = { "boot", "supervisor", "addr" };
	final static String[] pn_superPort = { "boot", "supervisor", "port" };
	final static String[] pn_port = { "boot", "wm", "html", "port" };
	final static String[] pn_dumpLogPath = { "runtime", "log", "path" };
	final static String[] pn_requireLogon = {
		"boot",
		"wm",
		"html",
		"requireLogon" };
	final static String[] pn_movexName = { "boot", "movex", "name" };
	final static String[] pn_version = { "version" };
	final static String[] pn_userLevel = { "userLevel" };
	final static String[] pn_defaultLevel = { "userLevel", "default" };
	final static String[] pn_backColor = { "color", "back" };
	final static String[] pn_textColor = { "color", "text" };
	final static String[] pn_linkColor = { "color", "link" };
	final static String[] pn_useColor = { "use", "color" };
	final static String[] pn_limitUsers = { "limitUsers" };

	static String dumpLogPath = null;
	public static HashMap alias2ServletClass = new HashMap();

	static {
		initParameters();
	}

	private static void initParameters() {

		// read parms and set globals
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

		// aliases
		String aliases[] =
			mdir.getParameterList(
				"ServerView",
				new String[] { "aliases" },
				null);
		String className;
		String alias;
		for (int i = 0; aliases != null && i < aliases.length; i++) {
			StringTokenizer st = new StringTokenizer(aliases[i], ",");
			className = (String) st.nextElement();
			if (className.indexOf('.') < 0) {
				className = "mvx.os.wm.html.servlet." + className;
			}
			while (st.hasMoreElements()) {
				alias = (String) st.nextElement();
				alias2ServletClass.put(alias, className);
			}
		}

		p_superAddr = mdir.getSupervisorAddress();
		p_superPort = mdir.getSupervisorPort();
		localPort = mdir.getServerviewPort();

		dumpLogPath = mdir.getLogPath();
		
		movexName = mdir.getMovexName();
		bRequireLogon = mdir.getServerviewRequireLogon();

		try {
			localHost = InetAddress.getLocalHost().getHostAddress();
			localName = InetAddress.getLocalHost().toString();
			if (p_superAddr.equals("127.0.0.1")) {
				p_superAddr = InetAddress.getLocalHost().getHostAddress();
			}
		} catch (Exception ex) {
			KQLOG.WX(ex);
		}

		textDefault =
			mdir.getParameterString("ServerView", pn_textColor, textDefault);
		linkDefault =
			mdir.getParameterString("ServerView", pn_linkColor, linkDefault);
		backDefault =
			mdir.getParameterString("ServerView", pn_backColor, backDefault);
		propertyVersion =
			mdir.getParameterString("ServerView", pn_version, propertyVersion);

		String levels[] =
			mdir.getParameterList("ServerView", pn_userLevel, null);

		p_useColor =
			mdir.getParameterInt(
				"ServerView",
				pn_useColor,
				p_useColor ? 1 : 0)
				== 1;
		p_limitUsers =
			mdir.getParameterInt(
				"ServerView",
				pn_limitUsers,
				p_limitUsers ? 1 : 0)
				== 1;
		dark1Default = getInterpolatedColor(backDefault, textDefault, GenericSView.dark1Proc);
		dark2Default = getInterpolatedColor(backDefault, textDefault, GenericSView.dark2Proc);

		if (levels != null) {
			String name;
			for (int i = 0; i < levels.length; i++) {
				StringTokenizer st = new StringTokenizer(levels[i], ",");
				while (st.hasMoreElements()) {
					name = (String) st.nextElement();
					userLevels.put(name, 1 << i);
				}
			}
		}
		defaultLevel =
			1 << mdir.getParameterInt("ServerView", pn_defaultLevel, 0);

	}

	static int toIntFromHex(String hex, int offs, int length){
		int v = 0;
		for(int i=0; i<length; i++){
			char c = Character.toLowerCase(hex.charAt(offs+i));
			int val = 0;
			if(c>='0' && c<='9')
				val = c-'0';
			else if(c>='a' && c<='f')
				val = c-'a'+10;
			v = v*16+val;
		}
		return v;
	}

	/**
	 * Get a color mixture between two colors, specified as hex strings.
	 * @param fromCol color as hex string, eg: FF0000
	 * @param toCol color as hex string
	 * @param perc from 0 (= same color as fromCol) to 1 (= same color as toCol)
	 * @return color as hex string
	 */
	public static String getInterpolatedColor(String fromCol, String toCol, double perc){
		if(perc < 0)
			return fromCol;
		if(perc > 1)
			return toCol;

		fromCol = to6Hex(fromCol);
		toCol = to6Hex(toCol);

		char[] c = new char[6];
		for(int i=0; i<6; i+=2){
			int f = toIntFromHex(fromCol, i, 2);
			int t = toIntFromHex(toCol, i, 2);
			int d = (int)(f + (t - f)*perc);
			c[i] = toHexChar(d/16);
			c[i+1] = toHexChar(d%16);
		}
		return new String(c);
	}

	/**
	 * Convert string to six-digit uppercase hex.
	 * Allow only 0-9, A-F and a-f, other values => '0'.
	 * @param hex value to be converted
	 * @return six-digit hex value
	 */
	public final static String to6Hex(String hex){
		int len = hex.length();
		if(len == 6){
			boolean ok = true;
			for(int i=0; i<6; i++){
				char c = hex.charAt(i);
				if((c < '0' || c > '9') && (c < 'A' || c > 'F')){
					ok = false;
					break;
				}
			}
			if(ok)
				return hex;
		}

		char[] chars = new char[6];
		if(len > 6)
			len = 6;

		for(int i=0; i<len; i++){
			char c = Character.toUpperCase(hex.charAt(i));
			if(c>='0' && c<='9' || c>='A' && c<='F')
				chars[i] = c;
			else
				chars[i] = '0';
		}
		for(int i=len; i<6; i++)
			chars[i] = '0';

		return new String(chars);
	}

	static char toHexChar(int v){
		if(v < 0 || v > 15)
			return 'X';
		else if(v < 10)
			return (char)('0'+v);
		else
			return (char)('A'+(v-10));
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/55 $";


}
