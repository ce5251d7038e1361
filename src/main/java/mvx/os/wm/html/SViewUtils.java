package mvx.os.wm.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Helpers shared by the ServerView servlets.
 */
public class SViewUtils {

	/**
	 * Decode a base64 string (the credentials of a Basic Authorization header).
	 * Characters outside the base64 alphabet are skipped.
	 * @param s base64 text
	 * @return the decoded text (UTF-8)
	 */
	public static String decode64(String s) {
		byte[] b = Base64.getMimeDecoder().decode(s);
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/**
	 * Copy everything from in to out; neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out)
		throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		out.flush();
	}
}
