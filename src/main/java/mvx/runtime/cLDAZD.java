package mvx.runtime;

import java.io.Serializable;

import mvx.util.MvxString;

/**
 * Local data area ZD: the user's environment in the company/division of the
 * job (names, language, formats, defaults, menu settings). Filled by CSETLDA at
 * job start; the lengths match the MES100 parameter list.
 */
public class cLDAZD implements Serializable {

	private static final long serialVersionUID = 1L;

	public int CONO;
	public MvxString DIVI = new MvxString(3);
	public MvxString LANC = new MvxString(2);
	/** Company name */
	public MvxString COFN = new MvxString(40);
	/** Division name */
	public MvxString DIFN = new MvxString(36);
	public MvxString FACI = new MvxString(3);
	public MvxString WHLO = new MvxString(3);
	public MvxString CUNO = new MvxString(10);
	/** User and user name */
	public MvxString RESP = new MvxString(10);
	public MvxString USFN = new MvxString(40);
	/** Start menu, menu version and menu settings */
	public MvxString DFMN = new MvxString(10);
	public MvxString MNVR = new MvxString(10);
	public int MNLC;
	public int MNMN;
	public int TLVA;
	/** Date format (YMD, DMY, MDY, YWD) and decimal character */
	public MvxString DTFM = new MvxString(3);
	public char DCFM = '.';
	/** 1 when option authority is checked */
	public int PERM;
	/** 1 when field selection is active */
	public int FLSE;
	/** Maximum lines loaded into a subfile */
	public int MXSL = 30;
	/** Job type: the type the job was started with, '1' interactive */
	public char JOBT = ' ';
	/** Allowed function keys of the current program, one position per key */
	public MvxString AUFI = new MvxString(24);
}
