package mvx.os.wm;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Writing LDIF (RFC 2849): attribute lines folded to 76 columns, binary values in base64.
 */
public class MvxLDIF {

	/** Longest line written; a continuation line starts with a space */
	private static final int WIDTH = 76;

	/**
	 * Writes "firstline value" (firstline is "name: " or "name:: " for a base64 value) as
	 * one folded line. A ": " value that is not a SAFE-STRING goes out as ":: " with its
	 * UTF-8 bytes in base64.
	 */
	public static void writeFormatted(PrintWriter w, String firstline, char[] value) throws IOException {
		if (firstline.endsWith(": ") && !firstline.endsWith(":: ") && !isSafe(value)) {
			firstline = firstline.substring(0, firstline.length() - 1) + ": ";
			value = encode(utf8(value));
		}
		StringBuffer sb = new StringBuffer(firstline.length() + value.length + value.length / WIDTH * 3 + 2);
		sb.append(firstline);
		int col = firstline.length();
		for (int i = 0; i < value.length; i++) {
			if (col >= WIDTH) {
				sb.append(System.getProperty("line.separator")).append(' ');
				col = 1;
			}
			sb.append(value[i]);
			col++;
		}
		w.println(sb.toString());
		if (w.checkError())
			throw new IOException("LDIF: write failed");
	}

	/** Base64 (RFC 4648) of the bytes, padded, without line breaks. */
	public static char[] encode(byte[] b) {
		return Base64.getEncoder().encodeToString(b).toCharArray();
	}

	/** SAFE-STRING of RFC 2849: ASCII without NUL, LF, CR, not starting with space, ':' or '<', not ending with space. */
	private static boolean isSafe(char[] v) {
		if (v.length == 0)
			return true;
		if (v[0] == ' ' || v[0] == ':' || v[0] == '<' || v[v.length - 1] == ' ')
			return false;
		for (int i = 0; i < v.length; i++) {
			char c = v[i];
			if (c == 0 || c == '\n' || c == '\r' || c > 127)
				return false;
		}
		return true;
	}

	private static byte[] utf8(char[] v) {
		try {
			return new String(v).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
