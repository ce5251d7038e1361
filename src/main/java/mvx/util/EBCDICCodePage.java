package mvx.util;

/**
 * EBCDIC conversion table, code page 037 (the charset IBM037 of the JDK).
 * [0..255] EBCDIC byte to char, [256 + c] char c (0..255) to EBCDIC byte.
 */
public class EBCDICCodePage
{
	private static char[] codePage = null;

	public static synchronized char[] getCodePage()
	{
		if (codePage == null)
		{
			char[] cp = new char[512];
			byte[] ebcdic = new byte[256];
			for (int i = 0; i < 256; i++)
				ebcdic[i] = (byte)i;
			try
			{
				String s = new String(ebcdic, "IBM037");
				s.getChars(0, 256, cp, 0);
				// the JDK reads both NL (0x15) and LF (0x25) as '\n'; CCSID 37 has NL = U+0085
				cp[0x15] = '\u0085';
				for (int i = 0; i < 256; i++)
				{
					if (cp[i] < 256)
						cp[256 + cp[i]] = (char)i;
				}
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				KQLOG.EX(e);
			}
			codePage = cp;
		}
		return codePage;
	}
}
