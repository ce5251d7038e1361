/*
 * Shows and saves a user's display preferences, which are kept in a cookie. A static block builds
 * four parallel arrays of scheme names and colors: Default from the ServerView color properties
 * first, then each configured color.scheme entry, then CUSTOM as a copy of Default. doShowForm
 * fills the form from the instance preferences, overridden by a "prefs=" cookie when one is
 * present. A request carrying "set" is saved from setHeaders through doSetResult, which resolves
 * the scheme index and writes the cookie map.
 */
package mvx.os.wm.html.servlet;

import java.util.Map;
import java.util.StringTokenizer;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.SysParms;

/**
 *User preferences dialog view.
 */
public class SetPreferences extends GenericSView
{
	/**
	 * All four arrays share an index, so colorSchemes[i] names the colors at backColors[i],
	 * textColors[i] and linkColors[i].
	 */
	static final String[] colorSchemes;
	static final String[] backColors;
	static final String[] textColors;
	static final String[] linkColors;

	static
	{
		MvxDirectoryShim mdir = (MvxDirectoryShim)MvxDirectoryProvider.getDirectory(0);
		String[] schemes = mdir.getParameterList("ServerView", "color.scheme", null);

		// A missing list still yields arrays of length 2, Default and CUSTOM.
		if ( schemes==null ) schemes = new String[0];

		// Two configured schemes give length 4: index 0 Default, 1 and 2 configured, 3 CUSTOM.
		colorSchemes = new String[schemes.length + 2];
		backColors = new String[colorSchemes.length];
		textColors = new String[colorSchemes.length];
		linkColors = new String[colorSchemes.length];

		colorSchemes[0]	= "Default";
		backColors[0]		= mdir.getParameterStringSilent("ServerView", "color.back", "E8F0F0");
		textColors[0]		= mdir.getParameterStringSilent("ServerView", "color.text", "000070");
		linkColors[0]		= mdir.getParameterStringSilent("ServerView", "color.link", "000050");

		colorSchemes[colorSchemes.length-1]	= "CUSTOM";
		backColors[colorSchemes.length-1]	= backColors[0];
		textColors[colorSchemes.length-1]	= textColors[0];
		linkColors[colorSchemes.length-1]	= linkColors[0];

		for ( int i=0; i<schemes.length; i++ )
		{
			// Each entry reads "name,back,text,link", and missing fields keep their fallbacks;
			// "Dark,202020" gives back 202020 with text and link FFFFFF.
			StringTokenizer st = new StringTokenizer(schemes[i], ",");
			String name ="Scheme "+(i+1);
			String back ="000000";
			String text ="FFFFFF";
			String link ="FFFFFF";

			if ( st.hasMoreTokens() ) name = st.nextToken();
			if ( st.hasMoreTokens() ) back = st.nextToken();
			if ( st.hasMoreTokens() ) text = st.nextToken();
			if ( st.hasMoreTokens() ) link = st.nextToken();

			colorSchemes[i+1] = name;
			backColors[i+1]		= back;
			textColors[i+1]		= text;
			linkColors[i+1]		= link;
		}
	}

	void doShow()
	{
		doShowForm();
	}


	/**
	 * Saving happens in this header hook, not in doShow, and the hook returns false in every case.
	 */
	protected boolean setHeaders()
	{
		if ( req.getParameter("set")!=null )
		{
			doSetResult();
		}
		return false;
	}


	void doShowForm()
	{
		head("Set Preferences @"+getFullName(localName)+":"+localPort);

		int miniMenu=1;
		int color=1;


		String user = (requestUser==null) ? SysParms.getSYUSR() : requestUser;
		String back = prefBack;
		String text = prefText;
		String link = prefLink;
		boolean mne = this.mne;

		int colorscheme=prefColorScheme;


		// A temp cookie, when present, takes precedence over the request's Cookie header.
		String cook = getTempCookie() != null ? getTempCookie() : req.getHeader("Cookie");

		if ( cook != null && cook.indexOf("prefs=") >= 0 )
		{
			// The 6 skips "prefs="; everything after it is split on commas into key=value pairs.
			StringTokenizer st= new StringTokenizer(cook.substring(cook.indexOf("prefs=") + 6),",");
			while (st.hasMoreElements())
			{
				String s=(String)st.nextElement();
				if ( s.startsWith("color=") )
					color			= s.charAt(6)=='1' ? 1 : 0;

				if ( s.startsWith("minimenu=") )
					miniMenu	= s.charAt(9)=='1' ? 1 : 0;

				// user prefs
				if ( s.startsWith("user=") )
				{
					user	= s.substring(5);
				}
				else if ( s.startsWith("colorscheme=") )
				{
					try
					{
						// A malformed number is ignored and keeps the earlier scheme index.
						colorscheme = Integer.parseInt(s.substring(12));
					}
					catch ( Exception ex ) {}
				}
				else if ( s.startsWith("text=") )
				{
					text	= s.substring(5);
				}
				else if ( s.startsWith("back=") )
				{
					back	= s.substring(5);
				}
				else if ( s.startsWith("link=") )
				{
					link	= s.substring(5);
				}
				else if ( s.startsWith("mne=") )
				{
					mne	= s.substring(4).equals("1") ? true : false;
				}
			}

			// An index outside the arrays falls back to 0, Default.
			if ( colorscheme < 0 || colorscheme >= colorSchemes.length ) colorscheme = 0;
		}

		println("<form method=\"GET\" action=\"/setprefs\">");

		startTableNewRow();
			printColNB("Default User");
			printColNB(
			"<INPUT TYPE=TEXT NAME=user SIZE=16 MAXLENGTH=16 VALUE=\""+escape(user)+"\""+">"
			);
			endRowNewRow();

		printColNB("Use Compact Menu");
			printColNB(
				"<INPUT TYPE=\"CHECKBOX\" NAME=\"minimenu\""+
					(miniMenu==1 ? " CHECKED" : "")+" "+
					">");
			endRowNewRow();

			printColNB("");
			printColNB("");
			endRow();
			endTable();

			startTableNewRow();
			printCol(true, -1, -1, "UI Style", 4, null);
			endRowNewRow();
		printColNB("Workplace UI Style");
			printColNB(
				inputRadio("mne", mne, "wpui"));
			printColNBSpan("", 2);
			endRow();
			newRow();

		printColNB("Customizable UI Style");
			printColNB(
				inputRadio("mne", !mne, "cusui"));

			// The hidden field records the scheme name shown, so doSetResult can tell whether the
			// combo was changed.
			print(inputHidden("curscheme", colorSchemes[colorscheme]));
		printColNB("&nbsp&nbsp;Color Scheme");
			printColNB(
				inputCombo("colorscheme", colorSchemes, colorscheme));
			endRowNewRow();

			printColNBSpan("", 2);
		printColNB("&nbsp&nbsp;Custom Back Color");
			printColNB(
			"<INPUT TYPE=TEXT NAME=back SIZE=16 MAXLENGTH=16 VALUE=\""+escape(back)+"\"" +" "+">"
			);
			endRowNewRow();

			printColNBSpan("", 2);
		printColNB("&nbsp&nbsp;Custom Text Color");
			printColNB(
			"<INPUT TYPE=TEXT NAME=text SIZE=16 MAXLENGTH=16 VALUE=\""+escape(text)+"\"" +" "+">"
			);
			endRowNewRow();

			printColNBSpan("", 2);
		printColNB("&nbsp&nbsp;Custom Link Color");
			printColNB(
			"<INPUT TYPE=TEXT NAME=link SIZE=16 MAXLENGTH=16 VALUE=\""+escape(link)+"\"" +" "+">"
			);
			endRow();
			endTable();

			println( inputSubmit("set", "Set") );
			println("</form>");
	}


	/**
	 * Builds the preferences cookie from the submitted form. The checkboxes become '1' or '0' by
	 * presence alone, and custom is always '1'.
	 */
	void doSetResult()
	{
		char minimenu		= req.getParameter("minimenu")!=null ? '1' : '0';
		char color			= req.getParameter("color")!=null ? '1' : '0';
		char custom			= '1';

		String user = req.getParameter("user");

		String text = req.getParameter("text");
		String back = req.getParameter("back");
		String link = req.getParameter("link");

		char colorlines	= req.getParameter("colorlines")!=null ? '1' : '0';
		char borderwidth= req.getParameter("borderwidth")!=null ? '1' : '0';

		String colorscheme= req.getParameter("colorscheme");
		String curscheme= req.getParameter("curscheme");
		// A missing scheme is treated as CUSTOM.
		if ( colorscheme == null ) colorscheme="CUSTOM";

		StringBuffer stext= new StringBuffer();

		String mne = ("wpui".equals(req.getParameter("mne")) ? "1" : "0");


		int cs=0;
		// Match by name; a name not found leaves cs at 0, Default.
		for ( int i=0; i<colorSchemes.length; i++ )
		{
			if ( colorSchemes[i].equals(colorscheme) )
			{
				cs = i;
				break;
			}
		}

		// Select scheme colors
		if ( ! colorSchemes[cs].equals(curscheme) )
		{
			back = backColors[cs];
			text = textColors[cs];
			link = linkColors[cs];
		}
		else if ( ! back.equals(backColors[cs]) ||
							! text.equals(textColors[cs]) ||
							! link.equals(linkColors[cs])
			)
		{
			cs = colorSchemes.length-1;
		}

		Map cookie = getCookie();
		cookie.put("mne", String.valueOf(mne));
		cookie.put("user", String.valueOf(user));
		cookie.put("minimenu", String.valueOf(minimenu));
		cookie.put("color", String.valueOf(color));
		cookie.put("custom", String.valueOf(custom));

		// Colors pass through to6Hex before storage.
		cookie.put("text", to6Hex(text));
		cookie.put("back", to6Hex(back));
		cookie.put("link", to6Hex(link));

		cookie.put("colorlines", String.valueOf(colorlines));
		cookie.put("borderwidth", String.valueOf(borderwidth));

		// The scheme is stored as an index, which doShowForm reads back with Integer.parseInt.
		cookie.put("colorscheme", String.valueOf(cs));

		setCookie(cookie);
	}
	/** version */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/13 $";
}
