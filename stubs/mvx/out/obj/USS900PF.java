// Stand-in for the generated printer files of the Movex application (mvx.out.obj.*PF, subclasses of
// GenericOUT), which are not part of this tree: the printer file of USS900 (user list). Format
// USS900H1 starts the list (an event: company and division), USS900L1 is one line (a user). The
// formatter the control row CCTLSF names writes them (StreamFileFormatter, or XmlFormatter for
// XMLOUTMVX).
package mvx.out.obj;

import mvx.app.common.Print;
import mvx.out.common.GenericOUT;
import mvx.util.MvxString;

public class USS900PF extends GenericOUT {

	/** USS900H1: company, division */
	public int H1CONO;
	public MvxString H1DIVI = new MvxString(3);
	/** USS900L1: user, name, language */
	public MvxString L1RESP = new MvxString(10);
	public MvxString L1TX40 = new MvxString(40);
	public MvxString L1LANC = new MvxString(2);

	public USS900PF(Print caller) {
		super(caller, "USS900PF", false);
	}

	public boolean supportedOutputMediaType(String mediaType) {
		return super.supportedOutputMediaType(mediaType) || XMLOUTMVX.equals(mediaType);
	}

	public void WRITE(String format) {
		if (preWrite(format)) {
			return;
		}
		if (format.equals("USS900H1")) {
			newEvent(format);
			writeField("CONO", H1CONO, 3);
			writeField("DIVI", H1DIVI);
		} else {
			setListName("USERS");
			setLineName("USER");
			setLineType('L');
			newLine(format);
			writeField("RESP", L1RESP);
			writeField("TX40", L1TX40);
			writeField("LANC", L1LANC);
		}
		postWrite(format);
	}

	/** The format named in data, as the formatters take it for a WRITE without a format. */
	public void WRITE() {
		WRITE(data.toStringRTrim());
	}

	public void clear() {
		H1CONO = 0;
		H1DIVI.clear();
		L1RESP.clear();
		L1TX40.clear();
		L1LANC.clear();
	}
}
