package mvx.os.wm.html;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.html.servlet.GenericSView;
import mvx.util.KQLOG;
import mvx.util.KeyRing;

/**
 * Web server of the ServerView pages (embedded Jetty on the ServerView port).
 * The request path without its leading '/' (or "/") is an alias, mapped to a
 * servlet class by the "aliases" key of ServerView.properties; every request
 * is served by a new instance of that servlet.
 */
public class SViewServer {

	/** One-time tokens of the posted forms (ServerControl, RunJob). */
	public static Hashtable magics = new Hashtable();

	Server server;

	/**
	 * Starts listening on the ServerView port and returns at once.
	 * The request threads are created in the caller's thread group
	 * (the supervisor's).
	 */
	public SViewServer() {
		int port = MvxDirectoryProvider.getDirectory().getServerviewPort();

		QueuedThreadPool pool = new QueuedThreadPool(200, 8, 60000, null,
			Thread.currentThread().getThreadGroup());
		pool.setName("SViewServer");
		server = new Server(pool);

		ServerConnector conn;
		if (KeyRing.getMode_SSL(IMvxDirectory.SOCKET_TYPE_EXTERNAL_SVIEW)) {
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setSslContext(KeyRing.getSslContext());
			conn = new ServerConnector(server, ssl);
		} else {
			conn = new ServerConnector(server);
		}
		conn.setPort(port);
		server.addConnector(conn);

		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new Dispatcher()), "/");
		server.setHandler(context);
		try {
			server.start();
			if (KQLOG.debF) KQLOG.D("SViewServer:" + port);
		} catch (Exception ex) {
			KQLOG.EX("SViewServer: can not listen on port " + port, ex);
		}
	}

	/**
	 * Hands each request to a new instance of the servlet of its alias,
	 * or answers the generated images.
	 */
	static class Dispatcher extends HttpServlet {

		public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
			String alias = req.getServletPath();
			if (alias.length() > 1)
				alias = alias.substring(1);
			else
				alias = "/";

			if (alias.startsWith("img_") && alias.endsWith(".png")) {
				sendLogo(alias.substring(4, alias.length() - 4), res);
				return;
			}
			if (alias.equals("favicon.ico")) {
				sendIcon(res);
				return;
			}
			if (alias.equals("bg_button.gif")) {
				sendButton(res);
				return;
			}

			String className = (String) GenericSView.alias2ServletClass.get(alias);
			if (className == null) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND, "No servlet for " + alias);
				return;
			}
			Servlet servlet;
			try {
				servlet = (Servlet) Class.forName(className).newInstance();
			} catch (Exception ex) {
				throw new ServletException("Can not create " + className, ex);
			}
			servlet.init(getServletConfig());
			servlet.service(req, res);
		}
	}

	/** "movex", one character a pixel */
	static final String[] LOGO = {
		"XXXXXX   XXX  X   X  XXX  X   X",
		"X  X  X X   X X   X X   X  X X ",
		"X  X  X X   X X   X XXXXX   X  ",
		"X  X  X X   X  X X  X      X X ",
		"X  X  X  XXX    X    XXXX X   X" };

	/**
	 * Paint columns from..from+cols of LOGO, each character a scale x scale
	 * square, at x0,y0 of a w x h image in back colour.
	 */
	static int[] paint(int from, int cols, int scale, int x0, int y0,
		int w, int h, int back, int text) {
		int[] pix = new int[w * h];
		for (int i = 0; i < pix.length; i++)
			pix[i] = back;
		for (int r = 0; r < LOGO.length; r++) {
			for (int c = 0; c < cols; c++) {
				if (LOGO[r].charAt(from + c) == ' ')
					continue;
				for (int y = 0; y < scale; y++)
					for (int x = 0; x < scale; x++)
						pix[(y0 + r * scale + y) * w + x0 + c * scale + x] = text;
			}
		}
		return pix;
	}

	static int rgb(String hex) {
		return Integer.parseInt(GenericSView.to6Hex(hex), 16);
	}

	/** /img_<back>_<text>.png: the logo in text colour on back colour */
	static void sendLogo(String colors, HttpServletResponse res)
		throws IOException {
		int i = colors.indexOf('_');
		if (i < 0) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		int scale = 3;
		int cols = LOGO[0].length();
		int w = (cols + 2) * scale;
		int h = (LOGO.length + 2) * scale;
		int[] pix = paint(0, cols, scale, scale, scale, w, h,
			rgb(colors.substring(0, i)), rgb(colors.substring(i + 1)));
		res.setContentType("image/png");
		PNGEncoder.pngEncode(pix, w, h, res.getOutputStream());
	}

	/** favicon.ico: the "m" of the logo, a PNG in an icon directory */
	static void sendIcon(HttpServletResponse res) throws IOException {
		int[] pix = paint(0, 7, 2, 1, 3, 16, 16, rgb("FFFCF9"), rgb("0066A5"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		PNGEncoder.pngEncode(pix, 16, 16, png);
		int n = png.size();
		byte[] head = {
			0, 0, 1, 0, 1, 0, // icon, one image
			16, 16, 0, 0, 1, 0, 24, 0, // 16x16, 24 bits
			(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24),
			22, 0, 0, 0 }; // offset of the image
		res.setContentType("image/x-icon");
		OutputStream out = res.getOutputStream();
		out.write(head);
		png.writeTo(out);
	}

	/** bg_button.gif: background of the buttons, white to light grey */
	static void sendButton(HttpServletResponse res) throws IOException {
		int h = 20;
		BufferedImage img = new BufferedImage(1, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			int g = 0xFF - y * 0x23 / (h - 1);
			img.setRGB(0, y, (g << 16) | (g << 8) | g);
		}
		res.setContentType("image/gif");
		ImageIO.write(img, "gif", res.getOutputStream());
	}
}
