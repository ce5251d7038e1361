// Stand-in for the application layer's MI program CJBCTLMI (batch job control), which the
// supervisor calls by name through QuickMICall for command 3 (list the batch job queue):
// transaction GETRECORDS with an owner answers one REP record per queued job of CJBCTL, then OK.
package mvx.app.pgm;

import mvx.app.common.MIBatch;
import mvx.db.dta.CJBCTL;
import mvx.util.MvxString;
import mvx.util.MvxStruct;

public class CJBCTLMI extends MIBatch
{
	/** Transaction record: name (15), owner (10, blank: all) */
	public MvxStruct rIN = new MvxStruct(5000);
	public MvxString IN = rIN.newString(0, 5000);
	public MvxString INTRNM = rIN.newString(0, 15);
	public MvxString INCHID = rIN.newString(15, 10);

	/**
	 * Fields of a queue record in the order MvxSupervisor.doListBatchQ cuts them (CONO, DIVI, SVRA,
	 * CLIA, JOBQ, JBPR, STAT, BJNO, JNA, JNU, RGDT, RGTM, LMDT, CHNO, CHID: 208 characters), as
	 * field numbers of CJBCTL.
	 */
	private static final int[] QUEUE_FIELDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 15, 16};
	private static final int STAT = 6;
	private static final int CHID = 16;

	public CJBCTL JBCTL;

	public void initMDB()
	{
		JBCTL = (CJBCTL) getMDB("CJBCTL", JBCTL);
	}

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
				if (INTRNM.EQ("GETRECORDS"))
				{
					getRecords();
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
	 * Jobs in the queue: status below 20 (not started yet; PGC sets 30 when a job has run, 25 when
	 * it failed), of the owner (CHID) when one is given.
	 */
	private void getRecords()
	{
		String owner = INCHID.toStringRTrim();
		JBCTL.SETLL("00");
		while (JBCTL.READ("00"))
		{
			if (JBCTL.getFieldAsMvxString(STAT, 0).toString().compareTo("20") >= 0)
			{
				continue;
			}
			if (owner.length() > 0 && !JBCTL.getFieldAsMvxString(CHID, 0).toStringRTrim().equals(owner))
			{
				continue;
			}
			StringBuffer rec = new StringBuffer("REP            ");
			for (int i = 0; i < QUEUE_FIELDS.length; i++)
			{
				rec.append(JBCTL.getFieldAsMvxString(QUEUE_FIELDS[i], 0).toString());
			}
			if (WRITE(rec.toString()) < 0)
			{
				return;
			}
		}
		WRITE("OK             ");
	}
}
