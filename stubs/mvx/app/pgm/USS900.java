// Stand-in for a printing program of the Movex application (mvx.app.pgm), which is not part of this
// tree: USS900 "User. Print list", a Print program run as a batch job, loaded by name as
// mvx.app.pgm.USS900. It prints the users (CSYUSR) of the job's company and division through its
// printer file USS900PF. Before the file is opened it writes the file's control row in CCTLSF, as
// the output management of the application does: status PND, the output server and the output
// media type from the settings runtime.mvxout.serveraddr, .serverport and .mediatype, HOLD *NO,
// SAVE from runtime.mvxout.save (*NO: the row goes when the file is sent, *YES: it stays as SAV).
package mvx.app.pgm;

import java.util.Vector;

import mvx.app.common.Print;
import mvx.db.dta.CCTLSF;
import mvx.db.dta.CSYUSR;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.out.common.GenericOUT;
import mvx.out.obj.USS900PF;
import mvx.util.MvxRecord;

public class USS900 extends Print {

	public USS900PF OUT;
	public CCTLSF CTLSF;

	public void initMDB() {
		SYUSR = (CSYUSR) getMDB("CSYUSR", SYUSR);
		CTLSF = (CCTLSF) getMDB("CCTLSF", CTLSF);
	}

	/** The job number, when the job was started with one. */
	public void unpackEntryParams(Object o) {
		MvxRecord mr = (MvxRecord) o;
		mr.reset();
		mr.getString(PXBJNO);
	}

	/** The control row of the printer file, then the file (GenericOUT opens it). */
	public void initOUT() {
		if (PXBJNO.isBlank()) {
			PXBJNO.move(getBJNO());
		}
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		CTLSF.clear();
		CTLSF.setBJNO().move(PXBJNO);
		CTLSF.setPRTF().moveLeftPad("USS900PF");
		CTLSF.setSSTA().moveLeftPad("PND");
		CTLSF.setSVRA().moveLeftPad(mdir.getParameterStringSilent("runtime.mvxout.serveraddr", "NOSERVERDEF"));
		CTLSF.setPORT(mdir.getParameterIntSilent("runtime.mvxout.serverport", 0));
		CTLSF.setRESP().moveLeftPad(DSUSS);
		CTLSF.setMVIF().moveLeftPad(mdir.getParameterStringSilent("runtime.mvxout.mediatype", GenericOUT.STREAMFILE));
		CTLSF.setHOLD().moveLeftPad("*NO");
		CTLSF.setSAVE().moveLeftPad(mdir.getParameterStringSilent("runtime.mvxout.save", "*NO"));
		CTLSF.WRITE("00");
		if (OUT == null) {
			OUT = new USS900PF(this);
		}
	}

	public GenericOUT getOUT() {
		return OUT;
	}

	public void movexMain() {
		OUT.H1CONO = LDAZD.CONO;
		OUT.H1DIVI.moveLeftPad(LDAZD.DIVI);
		OUT.WRITE("USS900H1");
		SYUSR.setCONO(LDAZD.CONO);
		SYUSR.setDIVI().moveLeftPad(LDAZD.DIVI);
		SYUSR.SETLL("00", SYUSR.getKey("00", 2));
		while (SYUSR.READE("00", SYUSR.getKey("00", 2))) {
			OUT.L1RESP.moveLeftPad(SYUSR.getRESP());
			OUT.L1TX40.moveLeftPad(SYUSR.getTX40());
			OUT.L1LANC.moveLeftPad(SYUSR.getLANC());
			OUT.WRITE("USS900L1");
		}
		SETLR();
	}

	public String getVarList(Vector v) {
		super.getVarList(v);
		v.addElement(CTLSF);
		v.addElement(OUT);
		return "";
	}
}
