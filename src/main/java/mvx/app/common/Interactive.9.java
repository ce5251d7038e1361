package mvx.app.common;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import mvx.app.util.cSRCOMF04FW;
import mvx.app.util.cSRCOMF09FW;
import mvx.db.dta.CSYCAL;
import mvx.db.dta.CSYSTP;
import mvx.db.dta.CSYSTR;
import mvx.db.dta.CSYUSR;
import mvx.runtime.FNDMessage;
import mvx.runtime.Search;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class Interactive extends MvxCoreFunc {
	// databases
	public CSYCAL SYCAL;
	public CSYUSR SYUSR;
	public CSYSTR SYSTR;
	public CSYSTP SYSTP;

	public MvxString PXO = new MvxString(99);
	public MvxString XXOPT2 = rXXOPT2.newString(0,2);
	public MvxString XXOP22 = rXXOPT2.newString(1,1);
	public MvxString XXOP21 = rXXOPT2.newString(0,1);
	int XXQTTP = -1;
	int viewRefreshed = 0;

	public void checkInquiryType() {
		if (XXQTTP != SDSP.WWQTTP) {
			viewRefreshed = 0;
			XXQTTP = SDSP.WWQTTP;
		}
	}

	public void savePar(){
	}

	public void SETLR(boolean lr){
		if (SDSP != null) {
			   LDAZZ.FKEY = (SDSP.X0FKEY);
		}
		INLR = (lr);
		picPush("**");
		flgEXIT = (true);
	}

	public void SETLR() {
		SETLR(true);
	}

	public void PERROR(){
		if(PPDSP_getWriteNames().length() == 0 || PPDSP_getReadNames().length() == 0)
		   throw new RuntimeException(FNDMessage.FND0113(picGetPanel()));
		KQLOG.E("PERROR! Panel: " + picGetPanel() + " not handled! Switching to P");
		picSet("PI");
	}

	public boolean PxCHKoption(){
		if (XXOPT2.EQ(" 0")) {
			XXOP22.move(' ');
		}
		// right-align a single-character option
		if (XXOP22.EQ(" ")) {
			if (XXOP21.NE(" ")) {
				XXOPT2.setCharAt(1, XXOPT2.charAt(0));
				XXOPT2.setCharAt(0, ' ');
			}
		}
		if ( ! XXOPT2.isBlank()) {
			if (XXOPT2.NE(" 1")) {
				if (LDAZD.PERM == 1) {
					if (PXO.charAt(toInt(XXOPT2) - 1) == '0') {  //Check option
						picSetMethod('D');
						IN60 = (true);
						COMPMQ("XAU0001");
						return true;
					}

				}
			}

		}
		return false;
	}

	public String PADSP_getWriteNames() {
		return "A0";
	}

	public String PADSP_getReadNames() {
		return "A0";
	}

	public String PBDSP_getWriteNames() {
		return "BF,BC";
	}

	public String PBDSP_getReadNames() {
		return "BC";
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

	public String PKDSP_getWriteNames() {
		return "K0";
	}

	public String PKDSP_getReadNames() {
		return "K0";
	}

	public String PLDSP_getWriteNames() {
		return "L0";
	}

	public String PLDSP_getReadNames() {
		return "L0";
	}

	public String PMDSP_getWriteNames() {
		return "M0";
	}

	public String PMDSP_getReadNames() {
		return "M0";
	}

	public String PNDSP_getWriteNames() {
		return "N0";
	}

	public String PNDSP_getReadNames() {
		return "N0";
	}

	public String PODSP_getWriteNames() {
		return "O0";
	}

	public String PODSP_getReadNames() {
		return "O0";
	}

	public String PPDSP_getWriteNames() {
		return "P0";
	}

	public String PPDSP_getReadNames() {
		return "P0";
	}

	public String PQDSP_getWriteNames() {
		return "Q0";
	}

	public String PQDSP_getReadNames() {
		return "Q0";
	}

	public String PRDSP_getWriteNames() {
		return "R0";
	}

	public String PRDSP_getReadNames() {
		return "R0";
	}

	public String PSDSP_getWriteNames() {
		return "S0";
	}

	public String PSDSP_getReadNames() {
		return "S0";
	}

	public String PUDSP_getWriteNames() {
		return "U0";
	}

	public String PUDSP_getReadNames() {
		return "U0";
	}

	public String PVDSP_getWriteNames() {
		return "V0";
	}

	public String PVDSP_getReadNames() {
		return "V0";
	}

	public String PWDSP_getWriteNames() {
		return "W0";
	}

	public String PWDSP_getReadNames() {
		return "W0";
	}

	public String PTDSP_getWriteNames() {
		return "T0";
	}

	public String PTDSP_getReadNames() {
		return "T0";
	}

	public String PXDSP_getWriteNames() {
		return "X0";
	}

	public String PXDSP_getReadNames() {
		return "X0";
	}

	public String PYDSP_getWriteNames() {
		return "Y0";
	}

	public String PYDSP_getReadNames() {
		return "Y0";
	}

	public String PZDSP_getWriteNames() {
		return "Z0";
	}

	public String PZDSP_getReadNames() {
		return "Z0";
	}

	public String P1DSP_getWriteNames() {
		return "EP";
	}

	public String P1DSP_getReadNames() {
		return "EP";
	}

	public String P2DSP_getWriteNames() {
		return "FP";
	}

	public String P2DSP_getReadNames() {
		return "FP";
	}

	public String P3DSP_getWriteNames() {
		return "GP";
	}

	public String P3DSP_getReadNames() {
		return "GP";
	}

	public String P4DSP_getWriteNames() {
		return "HP";
	}

	public String P4DSP_getReadNames() {
		return "HP";
	}

	public String P5DSP_getWriteNames() {
		return "IP";
	}

	public String P5DSP_getReadNames() {
		return "IP";
	}

	public String P6DSP_getWriteNames() {
		return "JP";
	}

	public String P6DSP_getReadNames() {
		return "JP";
	}

	public String P7DSP_getWriteNames() {
		return "KP";
	}

	public String P7DSP_getReadNames() {
		return "KP";
	}

	public String P8DSP_getWriteNames() {
		return "LP";
	}

	public String P8DSP_getReadNames() {
		return "LP";
	}

	public String P9DSP_getWriteNames() {
		return "MP";
	}

	public String P9DSP_getReadNames() {
		return "MP";
	}

	public MvxString DSLRD = new MvxString(2);

	public void COMICF1() {
		if (LDAZD.FLSE == 1) {
			moveFromIN(aI0140, 1);
			if (aaFLSR != 1) {
				aaFLSR = 1;
				XaCONO = (LDAZD.CONO);
				XaDIVI.moveLeftPad(LDAZD.DIVI);
				XaPGM.moveLeftPad(DSPGM);
				XaUSS.moveLeftPad(DSUSS);
				pCCHKFLSpreCall();
				apCall("CCHKFLS", pCCHKFLS);
				pCCHKFLSpostCall();
			}
			switch (picGetPanel()) {   //Pick the field flags of the current panel
				case 65:   //A
					XaPIC.move(XaPICA);
					break;
				case 66:   //B
					XaPIC.move(XaPICB);
					break;
				case 67:   //C
					XaPIC.move(XaPICC);
					break;
				case 68:   //D
					XaPIC.move(XaPICD);
					break;
				case 69:   //E
					XaPIC.move(XaPICE);
					break;
				case 70:   //F
					XaPIC.move(XaPICF);
					break;
				case 71:   //G
					XaPIC.move(XaPICG);
					break;
				case 72:   //H
					XaPIC.move(XaPICH);
					break;
				case 73:   //I
					XaPIC.move(XaPICI);
					break;
				case 74:   //J
					XaPIC.move(XaPICJ);
					break;
				case 75:   //K
					XaPIC.move(XaPICK);
					break;
				case 76:   //L
					XaPIC.move(XaPICL);
					break;
				case 77:   //M
					XaPIC.move(XaPICM);
					break;
				case 78:   //N
					XaPIC.move(XaPICN);
					break;
				default:
					XaPIC.clear();
			}
			if (!(XaPIC.isBlank())) {
				for (int i = 0; i < XaPIC.length(); i++) {
					if (XaPIC.charAt(i) != ' ') {
						setIN(i + 1, true);
					}
				}
			}
		}
	}

	public void COMICF2() {
		IN60 = (false);
		X0E78R = 0;
		if ( ! IN60) {
			SDSP.X0FKEY=(PXFKEY);
		} else {
			SDSP.X0FKEY = ('5');
		}
		SDSP.X0CLIN = SDSP.WWCLIN;
		SDSP.X0CPOS = SDSP.WWCPOS;
		SDSP.WWCLIN = 0;
		SDSP.WWCPOS = 0;
		session.pgmq.clearMSG(getProgramName());
		if (PXALFK.length() != 0 && ! IN60) {
			char selected = ' ';
			int FKey = 0;
			switch(SDSP.X0FKEY){
			case '1':
				selected = (PXALFK.charAt(0));
				FKey = 1;
				break;
			case '2':
				selected = (PXALFK.charAt(1));
				FKey = 2;
				break;
			case '3':
				selected = (PXALFK.charAt(2));
				FKey = 3;
				break;
			case '4':
				selected = (PXALFK.charAt(3));
				FKey = 4;
				break;
			case '5':
				selected = (PXALFK.charAt(4));
				FKey = 5;
				break;
			case '6':
				selected = (PXALFK.charAt(5));
				FKey = 6;
				break;
			case '7':
				selected = (PXALFK.charAt(6));
				FKey = 7;
				break;
			case '8':
				selected = (PXALFK.charAt(7));
				FKey = 8;
				break;
			case '9':
				selected = (PXALFK.charAt(8));
				FKey = 9;
				break;
			case ':':
				selected = (PXALFK.charAt(9));
				FKey = 10;
				break;
			case ';':
				selected = (PXALFK.charAt(10));
				FKey = 11;
				break;
			case '<':
				selected = (PXALFK.charAt(11));
				FKey = 12;
				break;
			case '±':
				selected = (PXALFK.charAt(12));
				FKey = 13;
				break;
			case '²':
				selected = (PXALFK.charAt(13));
				FKey = 14;
				break;
			case '³':
				selected = (PXALFK.charAt(14));
				FKey = 15;
				break;
			case '´':
				selected = (PXALFK.charAt(15));
				FKey = 16;
				break;
			case 'µ':
				selected = (PXALFK.charAt(16));
				FKey = 17;
				break;
			case '¶':
				selected = (PXALFK.charAt(17));
				FKey = 18;
				break;
			case '·':
				selected = (PXALFK.charAt(18));
				FKey = 19;
				break;
			case '¸':
				selected = (PXALFK.charAt(19));
				FKey = 20;
				break;
			case '¹':
				selected = (PXALFK.charAt(20));
				FKey = 21;
				break;
			case 'º':
				selected = (PXALFK.charAt(21));
				FKey = 22;
				break;
			case '»':
				selected = (PXALFK.charAt(22));
				FKey = 23;
				break;
			case '¼':
				selected = (PXALFK.charAt(23));
				FKey = 24;
				break;
			}

			// function key not allowed
			if (selected == '0') {
				SDSP.X0FKEY = ('ñ');
				picSetMethod('D');
				IN60 = (true);
				SDSP.WWCLIN = SDSP.X0CLIN;
				SDSP.WWCPOS = SDSP.X0CPOS;
				COMPMQ("XF00001", formatToString(FKey, 2));
			}

		}
		if ( ! IN60) {
			if ('ñ' == SDSP.X0FKEY) {
				X0E78R = 1;
			} else if ('2' == SDSP.X0FKEY) {
			} else if ('4' == SDSP.X0FKEY) {
				picSetMethod('D');
				X0DPMQ = 1;
				if (DSPGM.NE("CRS990")) {
					PXKVA1.clear();
					PXKVA2.clear();
					PXKVA3.clear();
					PXKVA4.clear();
					PXKVA5.clear();
					PXKVA6.clear();
					PXKVA7.clear();
				}
			} else if ('5' == SDSP.X0FKEY) {
				picSetMethod('D');
				X0CDSP = 1;
			} else if ('7' == SDSP.X0FKEY) {
				X0E78R = 1;
			} else if ('8' == SDSP.X0FKEY) {
				X0E78R = 1;
			} else if ('9' == SDSP.X0FKEY) {
				COMF09();
			} else if ('¹' == SDSP.X0FKEY) {
			} else if ('º' == SDSP.X0FKEY) {
			} else if ('õ' == SDSP.X0FKEY) {
				X0E78R = 1;
			} else if ('ô' == SDSP.X0FKEY) {
				X0E78R = 1;
			}
		}
		//focus restoration
		if (SDSP.focusSubfileName == null && SDSP.focusField != null) {
			switch (SDSP.X0FKEY) {
			case '4': case '9': case ':': case ';':
			case '²': case '³': case '´': case 'µ':
			case '¶': case '·': case '¸': case '¹': case 'º': case '»':
				SDSP.setFocus(SDSP.focusField);
				break;
			}
		}

	}

	public void COMF04() {
		SRCOMF04FW.COMF04();
	}

	public void COMF09() {
		SRCOMF09FW.COMF09();
	}

	public cSRCOMF04FW SRCOMF04FW = new cSRCOMF04FW(this);
	public cSRCOMF09FW SRCOMF09FW = new cSRCOMF09FW(this);

	// variables
	protected String StackMess = "";           
	public int XXSPGB;
	public int X0DPMQ;
	public char XLPIC1;
	public int X0CDSP;
	public int X0E78R;
	public int X0LF24;
	public int X0PF09;
	public int XXCHNO;
	public long WSRGTM;
	public int SCR = 1;
	public int XaCONO;
	public MvxString XaDIVI = new MvxString(3);
	public MvxString XaUSS = new MvxString(10);
	public MvxString XaPGM = new MvxString(10);
	public MvxString XaIN90 = new MvxString(10);
	public MvxString XaPICN = new MvxString(40);
	public MvxString XaPICM = new MvxString(40);
	public MvxString XaPICL = new MvxString(40);
	public MvxString XaPICK = new MvxString(40);
	public MvxString XaPICJ = new MvxString(40);
	public MvxString XaPICI = new MvxString(40);
	public MvxString XaPICH = new MvxString(40);
	public MvxString XaPICG = new MvxString(40);
	public MvxString XaPICF = new MvxString(40);
	public MvxString XaPICE = new MvxString(40);
	public MvxString XaPICD = new MvxString(40);
	public MvxString XaPICC = new MvxString(40);
	public MvxString XaPICB = new MvxString(40);
	public MvxString XaPICA = new MvxString(40);
	//parameters for CCHKFLS
	public MvxRecord pCCHKFLS = new MvxRecord();
	//query editor
	public String searchQuery = "";
	public String sortFieldName = "";
	public boolean sortReverse = false;
	public String[] relatedTables = new String[0];
	public String[] filterFields = new String[0];

	public boolean isSearchActive() {
		return searchQuery != null && searchQuery.length() > 0;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public String[] getRelatedTables() {
		return relatedTables;
	}

	public String[] getFilterFields() {
		return filterFields;
	}

	public String getSortFieldName() {
		return sortFieldName;
	}

	public boolean isSortReverse() {
		return sortReverse;
	}


	//query editor state
	public Search search = null;
	public int inquiryType = -1;
	public boolean startSearch = false;
	public boolean stopSearch = false;
	List<String> resultParameters = new ArrayList<String>();

	public boolean isSearchStarted() {
		return searchQuery != null && searchQuery.length() > 0 && startSearch;
	}

	public void pCCHKFLSpreCall() {
		pCCHKFLS.reset();
		pCCHKFLS.set(XaCONO, 3);
		pCCHKFLS.set(XaDIVI);
		pCCHKFLS.set(XaPGM);
		pCCHKFLS.set(XaUSS);
		pCCHKFLS.set(XaPICA);
		pCCHKFLS.set(XaPICB);
		pCCHKFLS.set(XaPICC);
		pCCHKFLS.set(XaPICD);
		pCCHKFLS.set(XaPICE);
		pCCHKFLS.set(XaPICF);
		pCCHKFLS.set(XaPICG);
		pCCHKFLS.set(XaPICH);
		pCCHKFLS.set(XaPICI);
		pCCHKFLS.set(XaPICJ);
		pCCHKFLS.set(XaPICK);
		pCCHKFLS.set(XaPICL);
		pCCHKFLS.set(XaPICM);
		pCCHKFLS.set(XaPICN);
	}

	public void pCCHKFLSpostCall() {
		pCCHKFLS.reset();
		XaCONO = pCCHKFLS.getInt(3);
		pCCHKFLS.getString(XaDIVI);
		pCCHKFLS.getString(XaPGM);
		pCCHKFLS.getString(XaUSS);
		pCCHKFLS.getString(XaPICA);
		pCCHKFLS.getString(XaPICB);
		pCCHKFLS.getString(XaPICC);
		pCCHKFLS.getString(XaPICD);
		pCCHKFLS.getString(XaPICE);
		pCCHKFLS.getString(XaPICF);
		pCCHKFLS.getString(XaPICG);
		pCCHKFLS.getString(XaPICH);
		pCCHKFLS.getString(XaPICI);
		pCCHKFLS.getString(XaPICJ);
		pCCHKFLS.getString(XaPICK);
		pCCHKFLS.getString(XaPICL);
		pCCHKFLS.getString(XaPICM);
		pCCHKFLS.getString(XaPICN);
	}

	public MvxString X0INDI = new MvxString(99);

	public int Xa;
	public MvxString aI0140 = new MvxString(40);
	public int X0CPMQ;
	public MvxString XaPIC = new MvxString(40);
	public int aaFLSR;
	
	@Override
	public String getVarList(Vector v) {
		super.getVarList(v);
		v.addElement(SYCAL);
		v.addElement(SYUSR);
		v.addElement(SYSTR);
		v.addElement(SYSTP);
		return "";
	}
}
