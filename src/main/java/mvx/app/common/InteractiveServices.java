/*
 * Shared behaviour for interactive panel programs. pgmAuthority loads the allowed-option flags
 * into PXO, and allowedOption and PCUPD_nextStep consult those flags. Option handling, subfile end
 * positioning and the text-panel call all steer the panel stack through picSetMethod, picPush and
 * picPop. The paired get*Names methods supply, for each panel, the names written and read.
 */
package mvx.app.common;

import java.util.Vector;

import mvx.app.plist.cPXCRS98X;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class InteractiveServices extends Interactive {

	/**
	 * Only single-digit options pass through the check: XXOP21 must be blank and XXOP22 must hold
	 * a digit from 1 to 9. For option " 3", a '0' at PXO.charAt(2) selects method D, raises IN60,
	 * queues XAU0001 and returns false.
	 */
	public boolean allowedOption() {
		if (XXOPT2.LT("10")) {
			// XI is zeroed first, so the expression below reduces to the numeric value of XXOP22's
			// character.
			XI = 0;
			XI = ((XI / 10) * 10) + toInt(XXOP22.getChar());
			if (XI >= 1 && XI <= 9 && XXOP21.getChar() == ' ' && PXO.charAt(XI - 1) == '0') {
				picSetMethod('D');
				IN60 = true;
				COMPMQ("XAU0001");
				return false;
			}
		}
		return true;
	}

	public void CAPGM(MvxString f1) {
	}

	/**
	 * For 'B' or 'E', IN93 triggers the end-of-file marker and IN96. A non-empty subfile is
	 * positioned with the relative record number lowered by one and then raised again: for
	 * example, XBRRNM 5 gives XBRRNA 4 during trunkPosSFL and 5 afterwards. Any other character is
	 * only logged.
	 */
	public void subfileEnd(char pict) {
		switch (pict) {
		case 'B':
			if (IN93) {
				IN96 = true;
				SDSP.writeEofSFL("BS");
			}

			if (SDSP.XBRRNM > 0) {
				IN95 = true;
				SDSP.XBRRNA = SDSP.XBRRNM - 1;
				SDSP.trunkPosSFL('B');
				SDSP.XBRRNA++;
			}
			break;

		case 'E':
			if (IN93) {
				IN96 = true;
				SDSP.writeEofSFL("ES");
			}
			if (SDSP.XERRNM > 0) {
				IN95 = true;
				SDSP.XERRNA = SDSP.XERRNM - 1;
				SDSP.trunkPosSFL('E');
				SDSP.XERRNA++;
			}
			break;
		default:
			KQLOG.E("Missing handler in subfileEnd for " + pict);
		}
	}

	/**
	 * Options above "10" are decided here. With jump false, CAPGM is called (it does nothing in
	 * this class) and the result is true. With jump true, IN60 is raised, alwField is queued as
	 * the message and the result is false. Other options return true.
	 */
	public boolean jumpToOtherPgm(boolean jump, String alwField) {
		if (XXOPT2.GT("10")) {
			if (!jump) {
				CAPGM(XXOPT2);
				picSetMethod('D');
				return true;
			}
			picSetMethod('D');
			IN60 = true;
			COMPMQ(alwField);
			return false;
		}
		return true;
	}

	public String PADSP_getWriteNames() {
		return "A0";
	}

	public String PADSP_getReadNames() {
		return "A0";
	}

	/**
	 * Panel B writes both BF and BC but reads only BC; the other panels read and write the same
	 * single name.
	 */
	public String PBDSP_getWriteNames() {
		return "BF,BC";
	}

	public String PBDSP_getReadNames() {
		return "BC";
	}

	public void PCDSP_F13() {
	}

	public String PCDSP_getWriteNames() {
		return "C0";
	}

	public String PCDSP_getReadNames() {
		return "C0";
	}

	public String PDDSP_getWriteNames() {
		return "D0";
	}

	public String PDDSP_getReadNames() {
		return "D0";
	}

	public String PEDSP_getWriteNames() {
		return "E0";
	}

	public String PEDSP_getReadNames() {
		return "E0";
	}

	public String PFDSP_getWriteNames() {
		return "F0";
	}

	public String PFDSP_getReadNames() {
		return "F0";
	}

	public String PGDSP_getWriteNames() {
		return "G0";
	}

	public String PGDSP_getReadNames() {
		return "G0";
	}

	public String PHDSP_getWriteNames() {
		return "H0";
	}

	public String PHDSP_getReadNames() {
		return "H0";
	}

	public String PIDSP_getWriteNames() {
		return "I0";
	}

	public String PIDSP_getReadNames() {
		return "I0";
	}

	public String PJDSP_getWriteNames() {
		return "J0";
	}

	public String PJDSP_getReadNames() {
		return "J0";
	}

	public String PVDSP_getWriteNames() {
		return "V0";
	}

	public String PVDSP_getReadNames() {
		return "V0";
	}

	public void PPDSP_F13() {
	}

	public String PPDSP_getWriteNames() {
		return "P0";
	}

	public String PPDSP_getReadNames() {
		return "P0";
	}

	/**
	 * When the second PXO flag is '1', the panel sequence restarts at its first entry in mode 'I'
	 * with IN42 on and IN43 off. Otherwise the previous panel is popped.
	 */
	public void PCUPD_nextStep() {
		if (PXO.charAt(1) == '1') {
			SQ = 1;
			picSet(SEQ.charAt(SQ - 1), 'I');
			IN42 = true;
			IN43 = false;
		} else {
			picPop();
		}
	}

	/**
	 * CRS980 runs with option 5 when IN45 is on and option 2 otherwise. LDAZZ.FPNM temporarily
	 * holds this program's name, and the caller's value is saved in XFPGNM and restored
	 * afterwards. After the call, key 6 pops back, '<' steps the sequence back and pops, and
	 * anything else pushes the next panel.
	 */
	public void openText() {
		if ('6' == SDSP.X0FKEY) {
			SDSP.restoreFocus();
		}

		PXPICC.moveLeft("EI");
		if (IN45) {
			PXOPT2.move(" 5");
		} else {
			PXOPT2.move(" 2");
		}
		XFPGNM.move(LDAZZ.FPNM);
		LDAZZ.FPNM.move(DSPGM);
		IN92 = PXCRS98X.CRS980();
		LDAZZ.FPNM.move(XFPGNM);
		if ('6' == SDSP.X0FKEY) {
			picPop();
		} else if ('<' == LDAZZ.FKEY) {
			if (IN41) {
				moveToIN(41, "01");
			}
			seqPrev();
			picPop();
		} else {
			picSetMethod('D');
			picPush(seqSwitchToNextPanel(), 'I');
		}
	}

	public void createCUDATE() {
		CUDATE = movexDate();
	}

	/**
	 * Checks authority for the current company and copies the allowed options into PXO. When
	 * PXALPG is 0, it fails with message XAU0002 at level *PRV. Otherwise it sets indicators from
	 * LDAZD.AUFI starting at indicator 1.
	 */
	public boolean pgmAuthority() {
		PXCONO = LDAZD.CONO;
		PXAUTCHK.CAUTCHK();
		PXO.move(PXALOP);
		if (PXALPG == 0) {
			SRCOMRCM.MSGLVL.moveLeft("*PRV");
			COMPMQ("XAU0002", DSPGM);
			return false;
		}
		moveToIN(1, LDAZD.AUFI);
		return true;
	}

	public MvxString XFPGNM = new MvxString(10);
	public cPXCRS98X PXCRS98X = new cPXCRS98X(this);

	@Override
	public String getVarList(Vector l) {
		super.getVarList(l);
		l.addElement(PXCRS98X);
		l.addElement(XFPGNM);
		return "";
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

}
