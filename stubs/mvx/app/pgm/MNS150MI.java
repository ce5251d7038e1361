// Stand-in for the MI programs of the Movex application layer (mvx.app.pgm.*MI, not part of this
// runtime), which PGC and MvxSession.call load by name: MNS150MI (users), transaction GetUserData
// only, answered from the user's CSYUSR record. The built-in transactions of MIBatch.checkTrans
// (LOOPB, GetServerTime, GetInLayout, SetLstMaxRec, ...) are answered before they reach it.
package mvx.app.pgm;

import mvx.app.common.MIBatch;
import mvx.util.MvxString;
import mvx.util.MvxStruct;

public class MNS150MI extends MIBatch
{
	/** Transaction record from the client: name (15), then the input fields */
	public MvxStruct rIN = new MvxStruct(5000);
	public MvxString IN = rIN.newString(0, 5000);
	public MvxString INTRNM = rIN.newString(0, 15);
	public MvxString INUSID = rIN.newString(15, 10);

	/** Output of GetUserData */
	public MvxStruct rOUT = new MvxStruct(88);
	public MvxString OUT = rOUT.newString(0, 88);
	public MvxString OUTUSID = rOUT.newString(0, 10);
	public MvxString OUTCONO = rOUT.newInt(10, 3);
	public MvxString OUTDIVI = rOUT.newString(13, 3);
	public MvxString OUTTX40 = rOUT.newString(16, 40);
	public MvxString OUTLANC = rOUT.newString(56, 2);
	public MvxString OUTDTFM = rOUT.newString(58, 3);
	public MvxString OUTDCFM = rOUT.newString(61, 1);
	public MvxString OUTFACI = rOUT.newString(62, 3);
	public MvxString OUTWHLO = rOUT.newString(65, 3);
	public MvxString OUTDFMN = rOUT.newString(68, 10);
	public MvxString OUTMNVR = rOUT.newString(78, 10);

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
				if (INTRNM.EQ("GetUserData"))
				{
					getUserData();
				}
				else
				{
					WRITE("NOK            Transaction " + INTRNM.toStringRTrim() + " does not exist");
				}
			}
		}
		SETLR();
	}

	/** Input USID (blank: the user of the job); the record of the job's company and division. */
	private void getUserData()
	{
		MvxString usid = INUSID.isBlank() ? DSUSS : INUSID;
		SYUSR.setCONO(LDAZD.CONO);
		SYUSR.setDIVI().moveLeftPad(LDAZD.DIVI);
		SYUSR.setRESP().moveLeftPad(usid);
		if (!SYUSR.CHAIN("00", SYUSR.getKey("00")))
		{
			WRITE("NOK            User " + usid.toStringRTrim() + " does not exist in company " + LDAZD.CONO
					+ " division " + LDAZD.DIVI.toStringRTrim());
			return;
		}
		rOUT.clear();
		OUTUSID.moveLeftPad(usid);
		OUTCONO.move(LDAZD.CONO);
		OUTDIVI.moveLeftPad(LDAZD.DIVI);
		OUTTX40.moveLeftPad(SYUSR.getTX40());
		OUTLANC.moveLeftPad(SYUSR.getLANC());
		OUTDTFM.moveLeftPad(SYUSR.getDTFM());
		OUTDCFM.moveLeftPad(SYUSR.getDCFM());
		OUTFACI.moveLeftPad(SYUSR.getFACI());
		OUTWHLO.moveLeftPad(SYUSR.getWHLO());
		OUTDFMN.moveLeftPad(SYUSR.getDFMN());
		OUTMNVR.moveLeftPad(SYUSR.getMNVR());
		WRITE("OK             " + OUT);
	}
}
