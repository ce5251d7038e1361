/*
 * Browses the API repository in three levels chosen by query parameters, reading data through
 * MIData. With no query string it lists all programs; with pgm alone it lists that program's
 * transactions; with pgm and trn it lists the transaction's inbound and outbound fields. Each
 * level links to the next by putting the program, transaction and text ids into the link's query
 * string. The pre and pos ids select text blocks printed before and after the tables.
 * getServletMenu uses the pgmpre and pgmpos values carried by transaction links to link back to
 * the program level.
 */
package mvx.os.wm.html.servlet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MIRepository extends GenericSView
{
	@Override
	protected String getServletMenuTitle(String addr, int port)
	{
		return cmdLink("mirep", "M3 API Repository");
	}



	/**
	 * Yields an entry only when both pgm and trn are present: one link back to the program's
	 * transaction list. In that link the name is URL-encoded in the href and HTML-escaped in the
	 * visible text, and the text ids come from pgmpre and pgmpos.
	 */
	@Override
	protected String[] getServletMenu(String addr, int port)
	{
		String mipgm = req.getParameter("pgm");
		String mitrn = req.getParameter("trn");
		String mipre = req.getParameter("pgmpre");
		String mipos = req.getParameter("pgmpos");
		if (mipgm == null || (mipgm != null && mitrn == null))
		{
			return new String[0];
		}
		else if (mipgm != null && mitrn == null)
		{
			return new String[] { cmdLink("mirep", "MI Repository") };
		}
		else
		{
			return new String[] { "<A HREF=mirep?pgm=" + urlParam(mipgm) + "&pre=" + urlParam(mipre) + "&pos=" + urlParam(mipos) + ">" + htmlText(mipgm) + "</A>" };
		}
	}



	/**
	 * Escapes the five HTML-special characters, so a<b becomes a&lt;b. String.valueOf turns null
	 * into the text null.
	 */
	private static String htmlText(String s)
	{
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++)
		{
			char c = v.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}



	/**
	 * URL-encodes in UTF-8, so a space becomes + and & becomes %26; null becomes the string null.
	 * Every Java platform must support UTF-8, so the checked exception is wrapped rather than
	 * declared.
	 */
	private static String urlParam(String s)
	{
		try
		{
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}



	/**
	 * The program list appears only when there is no query string at all. A query that has no pgm
	 * matches none of the branches and prints nothing.
	 */
	@Override
	void doShow()
	{
		String mipgm = req.getParameter("pgm");
		String mitrn = req.getParameter("trn");
		String mipre = req.getParameter("pre");
		String mipos = req.getParameter("pos");
		if (req.getQueryString() == null)
		{
			head("M3 API Repository");
			startTableBorder();
			{
				String[] apiHeader = { "API Name", "Description" };
				newRow();
				printColHeads(apiHeader);
				endRow();
			}
			{
				ArrayList pgms = MIData.listMIPrograms();
				for (int i = 0; i < pgms.size(); i++)
				{
					MIData.MIProgram pgm = (MIData.MIProgram) pgms.get(i);
					newRow();
					printCol("<A HREF=mirep?pgm=" + pgm.pgmName + "&pre=" + pgm.pre + "&pos=" + pgm.pos + ">" + pgm.pgmName + "</A>");
					printCol(pgm.description);
					endRow();
				}
			}
			endTable();
		}
		else if (mipgm != null && mitrn == null)
		{
			head(htmlText(mipgm) + " transactions");
			if (mipre != null)
			{
				ArrayList pretxt = MIData.listMITexts(mipre);
				boolean h = false;
				for (int i = 0; i < pretxt.size(); i++)
				{
					MIData.MIText t = (MIData.MIText) pretxt.get(i);
					if (i == 0)
					{
						if (t.text.compareToIgnoreCase("<html>") == 0)
						{
							h = true;
						}
					}
					print(t.text);
					if (!h)
					{
						printbr("");
					}
				}
				// Separates the text block from the table below.
				printbr("");
			}
			startTableBorder();
			{
				String[] trnHeader = { "Transaction", "Description" };
				newRow();
				printColHeads(trnHeader);
				endRow();
			}
			{
				ArrayList trns = MIData.listMITransactions(mipgm);
				for (int i = 0; i < trns.size(); i++)
				{
					MIData.MITransaction trn = (MIData.MITransaction) trns.get(i);
					newRow();
					// The program's own text ids ride along as pgmpre and pgmpos, so the menu on
					// the field page can rebuild the link back here.
					printCol("<A HREF=mirep?pgm=" + urlParam(mipgm) + "&trn=" + trn.trnName + "&pre=" + trn.pre + "&pos=" + trn.pos + "&pgmpre=" + urlParam(mipre) + "&pgmpos=" + urlParam(mipos)
							+ ">" + trn.trnName + "</A>");
					printCol(trn.description);
					endRow();
				}
			}
			endTable();
			if (mipos != null)
			{
				printbr("");
				ArrayList postxt = MIData.listMITexts(mipos);
				boolean h = false;
				for (int i = 0; i < postxt.size(); i++)
				{
					MIData.MIText t = (MIData.MIText) postxt.get(i);
					if (i == 0)
					{
						if (t.text.compareToIgnoreCase("<html>") == 0)
						{
							h = true;
						}
					}
					print(t.text);
					if (!h)
					{
						println("<br>");
					}
				}
			}
		}
		else if (mipgm != null && mitrn != null)
		{
			head("Fields for " + htmlText(mipgm) + "." + htmlText(mitrn));
			if (mipre != null)
			{
				ArrayList pretxt = MIData.listMITexts(mipre);
				boolean h = false;
				for (int i = 0; i < pretxt.size(); i++)
				{
					MIData.MIText t = (MIData.MIText) pretxt.get(i);
					if (i == 0)
					{
						if (t.text.compareToIgnoreCase("<html>") == 0)
						{
							h = true;
						}
					}

					print(t.text);
					if (!h)
					{
						printbr("");
					}
				}
				printbr("");
			}
			{
				// Inbound fields have type I. The heading and table print only when at least one
				// exists.
				ArrayList flds = MIData.listMIFields(mipgm, mitrn, "I");
				if (flds.size() > 0)
				{
					head("Inbound fields");
					startTableBorder();
					{
						String[] head =
						{ "Field", "Description", "From", "To", "Length", "Mandatory", "Type" };
						newRow();
						printColHeads(head);
						endRow();
					}
					for (int i = 0; i < flds.size(); i++)
					{
						MIData.MIField fld = (MIData.MIField) flds.get(i);
						newRow();
						printCol(fld.name);
						printCol(fld.desc);
						printColAttr(fld.from, "ALIGN=RIGHT");
						printColAttr(fld.to, "ALIGN=RIGHT");
						printColAttr(fld.len, "ALIGN=RIGHT");
						printColAttr(fld.mand, "ALIGN=CENTER");
						printColAttr(fld.type, "ALIGN=CENTER");
						endRow();
					}
					endTable();
				}
			}
			{
				// Outbound fields have type O and get no Mandatory column, so their header lists
				// six names to match the six cells per row.
				ArrayList flds = MIData.listMIFields(mipgm, mitrn, "O");
				if (flds.size() > 0)
				{
					printbr("");
					printbr("");
					head("Outbound fields");
					startTableBorder();
					{
						String[] ohead =
						{ "Field", "Description", "From", "To", "Length", "Type" };
						newRow();
						printColHeads(ohead);
						endRow();
					}
					for (int i = 0; i < flds.size(); i++)
					{
						MIData.MIField fld = (MIData.MIField) flds.get(i);
						newRow();
						printCol(fld.name);
						printCol(fld.desc);
						printColAttr(fld.from, "ALIGN=RIGHT");
						printColAttr(fld.to, "ALIGN=RIGHT");
						printColAttr(fld.len, "ALIGN=RIGHT");
						printColAttr(fld.type, "ALIGN=CENTER");
						endRow();
					}
					endTable();
				}
			}
			// Same text-block rule as the pre-text: the first line decides whether <br> follows
			// each line.
			if (mipos != null)
			{
				printbr("");
				ArrayList postxt = MIData.listMITexts(mipos);
				boolean h = false;
				for (int i = 0; i < postxt.size(); i++)
				{
					MIData.MIText t = (MIData.MIText) postxt.get(i);
					if (i == 0)
					{
						if (t.text.compareToIgnoreCase("<html>") == 0)
						{
							h = true;
						}
					}
					print(t.text);
					if (!h)
					{
						println("<br>");
					}
				}
			}
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
