// Stand-in for the application layer's MI program BCIDSPMI (panel meta data for BCI), which
// mvx.bci.DSPMeta calls by name through MvxSockJ for the BCI messages GetMPDAll and GetMPDInfo.
// It answers from the display objects of the interactive programs (mvx.dsp.obj.<PGM>DSP, the
// meta data GenericDSP holds), in the record layout DSPMeta reads.
package mvx.app.pgm;

import java.util.Vector;

import mvx.app.common.MIBatch;
import mvx.bci.DSPMeta;
import mvx.dsp.common.GenericDSP;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.MvxStruct;

public class BCIDSPMI extends MIBatch
{
	/** Transaction record: name (15), program (6), number (2), fields (15 each) */
	public MvxStruct rIN = new MvxStruct(999);
	public MvxString IN = rIN.newString(0, 999);
	public MvxString INTRNM = rIN.newString(0, 15);
	public MvxString INPGM = rIN.newString(15, 6);
	public MvxString INNUM = rIN.newString(21, 2);
	public MvxString INFLD = rIN.newString(23, 976);

	private static final int PROGRAMS_PER_RECORD = 15;
	private static final int TEXT_LENGTH = 15;

	public void movexMain()
	{
		if (ACCEPT())
		{
			while (true)
			{
				READ(IN);
				if (CMRTCD == 1) // CLOSE or the client is gone
				{
					break;
				}
				if (INTRNM.EQ("GetAllPrograms"))
				{
					getAllPrograms();
				}
				else if (INTRNM.EQ("GetAllPanels"))
				{
					getAllPanels();
				}
				else if (INTRNM.EQ("GetFields"))
				{
					getFields();
				}
				else if (INTRNM.EQ("GetDescription"))
				{
					getDescription();
				}
				else
				{
					WRITE("NOK            Transaction " + INTRNM.toStringRTrim() + " does not exist");
				}
			}
		}
		SETLR();
	}

	/**
	 * The programs with a display object, 15 names of 6 to a REP record, then OK. DSPMeta reads
	 * the first answer before it looks at its status, so there is always one REP record.
	 */
	private void getAllPrograms()
	{
		Vector all = DSPMeta.getAllPrograms();
		Vector names = new Vector();
		for (int i = 0; i < all.size(); i++)
		{
			if (!names.contains(all.elementAt(i)))
			{
				names.addElement(all.elementAt(i));
			}
		}
		int i = 0;
		do
		{
			StringBuffer rec = new StringBuffer("REP            ");
			for (int n = 0; n < PROGRAMS_PER_RECORD; n++, i++)
			{
				rec.append(pad(i < names.size() ? (String) names.elementAt(i) : "", 6));
			}
			if (WRITE(rec.toString()) < 0)
			{
				return;
			}
		}
		while (i < names.size());
		WRITE("OK             ");
	}

	/** Number of record formats (2), then the format names (2 each). */
	private void getAllPanels()
	{
		GenericDSP dsp = displayObject();
		StringBuffer rec = new StringBuffer("OK             ");
		if (dsp == null)
		{
			WRITE(rec.append(num(0, 2)).toString());
			return;
		}
		rec.append(num(dsp.getNrOfRecordFormats(), 2));
		for (int f = 0; f < dsp.getNrOfRecordFormats(); f++)
		{
			rec.append(pad(dsp.getFormatName(f), 2));
		}
		WRITE(rec.toString());
	}

	/**
	 * The fields of the panel (the formats that start with its letter), one REP record each:
	 * number of fields (2), name (6), message id of the description (6), display kind (2), data
	 * type (2), length (6); then OK.
	 */
	private void getFields()
	{
		GenericDSP dsp = displayObject();
		if (dsp == null)
		{
			WRITE("OK             ");
			return;
		}
		char panel = INNUM.charAt(0);
		Vector recs = new Vector();
		for (int f = 0; f < dsp.getNrOfRecordFormats(); f++)
		{
			if (dsp.getFormatName(f).length() == 0 || dsp.getFormatName(f).charAt(0) != panel)
			{
				continue;
			}
			for (int i = 0; i < dsp.getNrOfFieldsInRecFormat(f); i++)
			{
				int field = dsp.getFieldIndex(f, i);
				String msgId = dsp.getMessageId(field);
				recs.addElement(pad(dsp.getFieldName(field), 6) + pad(msgId == null ? "" : msgId, 6)
						+ num(dsp.getDisplayFieldType(f, i), 2) + num(dsp.getDataType(field), 2)
						+ num(dsp.getLength(field), 6));
			}
		}
		for (int i = 0; i < recs.size(); i++)
		{
			if (WRITE("REP            " + num(Math.min(recs.size(), 99), 2) + recs.elementAt(i)) < 0)
			{
				return;
			}
		}
		WRITE("OK             ");
	}

	/** The texts (15 each) of the messages in the 15 character entries of the record. */
	private void getDescription()
	{
		int count = Integer.parseInt("0" + INNUM.toString().trim());
		StringBuffer rec = new StringBuffer("OK             ");
		for (int i = 0; i < count && (i + 1) * TEXT_LENGTH <= INFLD.length(); i++)
		{
			COMRTM(INFLD.substring(i * TEXT_LENGTH, (i + 1) * TEXT_LENGTH).toString().trim(), INPGM.toStringRTrim());
			rec.append(pad(SRCOMRCM.MSG.toStringRTrim(), TEXT_LENGTH));
		}
		WRITE(rec.toString());
	}

	/**
	 * The display object of the program in the record; null when it has none, which is answered
	 * as a program without panels (DSPMeta parses the answer without looking at its status).
	 */
	private GenericDSP displayObject()
	{
		String name = "mvx.dsp.obj." + INPGM.toStringRTrim() + "DSP";
		try
		{
			return (GenericDSP) Class.forName(name).newInstance();
		}
		catch (Throwable t)
		{
			KQLOG.W("BCIDSPMI: no display object " + name + ": " + t);
			return null;
		}
	}

	private static String pad(String s, int len)
	{
		StringBuffer sb = new StringBuffer(s.length() > len ? s.substring(0, len) : s);
		while (sb.length() < len)
		{
			sb.append(' ');
		}
		return sb.toString();
	}

	private static String num(int n, int len)
	{
		return pad(Integer.toString(n), len);
	}
}
