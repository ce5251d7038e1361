package mvx.runtime;

import java.io.Serializable;

import mvx.util.MvxString;

/**
 * Local data area ZZ: the job's internal values (company, division, user, last
 * function key, calling program, simulation library). Filled by CSETLDA at job start.
 */
public class cLDAZZ implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fields kept in the supervisor between the sessions of a user in a
	 * company/division (PGC reads and restores them by name).
	 */
	public static final String[] cached = {"FACI", "WHLO"};

	public int CONO;
	public MvxString DIVI = new MvxString(3);
	public MvxString FACI = new MvxString(3);
	public MvxString WHLO = new MvxString(3);
	public MvxString USID = new MvxString(10);
	/** Program the current one was started from */
	public MvxString FPNM = new MvxString(10);
	/** Panel and method of the current program */
	public MvxString PICC = new MvxString(2);
	/** Last function key */
	public char FKEY = ' ';
	/** 1 when submitted jobs are started locally (debug mode) */
	public int DBGM;
	/** Simulation library and version */
	public MvxString MRPLIB = new MvxString(10);
	public MvxString MRPV = new MvxString(1);
}
