package mvx.app.common;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class Interactive extends MvxCoreFunc {
	// -------------------------------------------------------------------------------------------
	//
	// Interactive GUI display handler.
	//
	// -------------------------------------------------------------------------------------------
    public MvxString XXOPT2                  = rXXOPT2.newString(0, 2);
	public int SQ; 
	//
	// ---- PV
	//
	public void PVDSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': PVDSP_F03(); break;
		case '4': PVDSP_F04(); break;
		case '5': PVDSP_F05(); break;
		case '6': PVDSP_F06(); break;
		case '9': PVDSP_F09(); break;

		case ':': PVDSP_F10(); break;
		case ';': PVDSP_F11(); break;
		case '<': PVDSP_F12(); break;
		case '±': PVDSP_F13(); break;
		case '²': PVDSP_F14(); break;

		case '³': PVDSP_F15(); break;
		case '´': PVDSP_F16(); break;
		case 'µ': PVDSP_F17(); break;
		case '¶': PVDSP_F18(); break;
		case '·': PVDSP_F19(); break;
		case '¸': PVDSP_F20(); break;
		case '¹': PVDSP_F21(); break;
		case 'º': PVDSP_F22(); break;
		case '»': PVDSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		case 'õ': if (SDSP.isSubfilePage(PVDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PVDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PVDSP_X0E78R();
		}
		break;
		
		
		default:
			KQLOG.E("Missing handler in PVDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PVCHK() {}
	public void PVUPD() {}

	public void PVDSP_F03() {
		PxDSP_F03();
	}
	
	public void PVDSP_F04() {
		PVPMT();
	}
    public boolean PVPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PVDSP_F05() {
		picSetMethod('I');
	}
	
	public void PVDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PVDSP_F09() {}
	public void PVDSP_F10() {}
	public void PVDSP_F11() {}
	
	public void PVDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PVDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PVDSP_F14() {}
	public void PVDSP_F15() {}
	public void PVDSP_F16() {}
	public void PVDSP_F17() {}
	public void PVDSP_F18() {}
	public void PVDSP_F19() {}
	public void PVDSP_F20() {}
	public void PVDSP_F21() {}
	public void PVDSP_F22() {}
	public void PVDSP_F23() {}

	public void PVDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PVDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PVDSP_FROLLU();
			break;
		case 'ñ': PVDSP_FENTER();
			break;
			
			}
	}
	public void PVDSP_FROLLD()  {}
	public void PVDSP_FROLLU()  {}
	public void PVDSP_FENTER() {}

	//
	// ---- PW
	//
	public void PWINZ() {}
	
	public void PWDSP() {
		PWDSP_INZ();
		COMICF1();
		SDSP.write(PWDSP_getWriteNames(), PWDSP_getReadNames());
		SDSP.read(PWDSP_getReadNames());
		COMICF2();
		PWDSPpostExtra();
		PWDSP_CHK();
	}
	public void PWDSP_INZ() {}
	public void PWDSPpostExtra() {}
	public void PWDSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': PWDSP_F03(); break;
		case '4': PWDSP_F04(); break;
		case '5': PWDSP_F05(); break;
		case '6': PWDSP_F06(); break;
		case '9': PWDSP_F09(); break;

		case ':': PWDSP_F10(); break;
		case ';': PWDSP_F11(); break;
		case '<': PWDSP_F12(); break;
		case '±': PWDSP_F13(); break;
		case '²': PWDSP_F14(); break;

		case '³': PWDSP_F15(); break;
		case '´': PWDSP_F16(); break;
		case 'µ': PWDSP_F17(); break;
		case '¶': PWDSP_F18(); break;
		case '·': PWDSP_F19(); break;
		case '¸': PWDSP_F20(); break;
		case '¹': PWDSP_F21(); break;
		case 'º': PWDSP_F22(); break;
		case '»': PWDSP_F23(); break;

		case '7': 
		case '8': 
		case 'õ': 
			PWDSP_X0E78R();
			break;
		case 'ô': if (SDSP.isSubfilePage(PWDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PWDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PWDSP_X0E78R();
		}
		break;
		
		
		default:
			KQLOG.E("Missing handler in PWDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PWCHK() {}
	public void PWUPD() {}

	public void PWDSP_F03() {
		PxDSP_F03();
	}
	
	public void PWDSP_F04() {
		PWPMT();
	}
    public boolean PWPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PWDSP_F05() {
		picSetMethod('I');
	}
	
	public void PWDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PWDSP_F09() {}
	public void PWDSP_F10() {}
	public void PWDSP_F11() {}
	
	public void PWDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PWDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PWDSP_F14() {}
	public void PWDSP_F15() {}
	public void PWDSP_F16() {}
	public void PWDSP_F17() {}
	public void PWDSP_F18() {}
	public void PWDSP_F19() {}
	public void PWDSP_F20() {}
	public void PWDSP_F21() {}
	public void PWDSP_F22() {}
	public void PWDSP_F23() {}



	public void PWDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PWDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PWDSP_FROLLU();
			break;
		case 'ñ': PWDSP_FENTER();
			break;
			
			}
	}
	public void PWDSP_FROLLD()  {}
	public void PWDSP_FROLLU()  {}
	public void PWDSP_FENTER() {}

	//
	// ---- PX
	//
	public void PXINZ() {}
	
	public void PXDSP() {
		PXDSP_INZ();
		COMICF1();
		SDSP.write(PXDSP_getWriteNames(), PXDSP_getReadNames());
		SDSP.read(PXDSP_getReadNames());
		COMICF2();
		PXDSPpostExtra();
		PXDSP_CHK();
	}
	public void PXDSP_INZ() {}
	public void PXDSPpostExtra() {}
	public void PXDSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': PXDSP_F03(); break;
		case '4': PXDSP_F04(); break;
		case '5': PXDSP_F05(); break;
		case '6': PXDSP_F06(); break;
		case '9': PXDSP_F09(); break;

		case ':': PXDSP_F10(); break;
		case ';': PXDSP_F11(); break;
		case '<': PXDSP_F12(); break;
		case '±': PXDSP_F13(); break;
		case '²': PXDSP_F14(); break;

		case '³': PXDSP_F15(); break;
		case '´': PXDSP_F16(); break;
		case 'µ': PXDSP_F17(); break;
		case '¶': PXDSP_F18(); break;
		case '·': PXDSP_F19(); break;
		case '¸': PXDSP_F20(); break;
		case '¹': PXDSP_F21(); break;
		case 'º': PXDSP_F22(); break;
		case '»': PXDSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		case 'õ': if (SDSP.isSubfilePage(PXDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PXDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PXDSP_X0E78R();
		}
		break;
		
		
		default:
			KQLOG.E("Missing handler in PXDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PXCHK() {}
	public void PXUPD() {}

	public void PXDSP_F03() {
		PxDSP_F03();
	}
	
	public void PXDSP_F04() {
		PXPMT();
	}
    public boolean PXPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PXDSP_F05() {
		picSetMethod('I');
	}
	
	public void PXDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PXDSP_F09() {}
	public void PXDSP_F10() {}
	public void PXDSP_F11() {}
	
	public void PXDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PXDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PXDSP_F14() {}
	public void PXDSP_F15() {}
	public void PXDSP_F16() {}
	public void PXDSP_F17() {}
	public void PXDSP_F18() {}
	public void PXDSP_F19() {}
	public void PXDSP_F20() {}
	public void PXDSP_F21() {}
	public void PXDSP_F22() {}
	public void PXDSP_F23() {}

	public void PXDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PXDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PXDSP_FROLLU();
			break;
		case 'ñ': PXDSP_FENTER();
			break;
			
			}
	}
	public void PXDSP_FROLLD()  {}
	public void PXDSP_FROLLU()  {}
	public void PXDSP_FENTER() {}

	//
	// ---- PY
	//
	public void PYINZ() {}
	
	public void PYDSP() {
		PYDSP_INZ();
		COMICF1();
		SDSP.write(PYDSP_getWriteNames(), PYDSP_getReadNames());
		SDSP.read(PYDSP_getReadNames());
		COMICF2();
		PYDSPpostExtra();
		PYDSP_CHK();
	}
	public void PYDSP_INZ() {}
	public void PYDSPpostExtra() {}
	public void PYDSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': PYDSP_F03(); break;
		case '4': PYDSP_F04(); break;
		case '5': PYDSP_F05(); break;
		case '6': PYDSP_F06(); break;
		case '9': PYDSP_F09(); break;

		case ':': PYDSP_F10(); break;
		case ';': PYDSP_F11(); break;
		case '<': PYDSP_F12(); break;
		case '±': PYDSP_F13(); break;
		case '²': PYDSP_F14(); break;

		case '³': PYDSP_F15(); break;
		case '´': PYDSP_F16(); break;
		case 'µ': PYDSP_F17(); break;
		case '¶': PYDSP_F18(); break;
		case '·': PYDSP_F19(); break;
		case '¸': PYDSP_F20(); break;
		case '¹': PYDSP_F21(); break;
		case 'º': PYDSP_F22(); break;
		case '»': PYDSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		case 'õ': if (SDSP.isSubfilePage(PYDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PYDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PYDSP_X0E78R();
		}
		break;
		
		
		default:
			KQLOG.E("Missing handler in PYDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PYCHK() {}
	public void PYUPD() {}

	public void PYDSP_F03() {
		PxDSP_F03();
	}
	
	public void PYDSP_F04() {
		PYPMT();
	}
    public boolean PYPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PYDSP_F05() {
		picSetMethod('I');
	}
	
	public void PYDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PYDSP_F09() {}
	public void PYDSP_F10() {}
	public void PYDSP_F11() {}
	
	public void PYDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PYDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PYDSP_F14() {}
	public void PYDSP_F15() {}
	public void PYDSP_F16() {}
	public void PYDSP_F17() {}
	public void PYDSP_F18() {}
	public void PYDSP_F19() {}
	public void PYDSP_F20() {}
	public void PYDSP_F21() {}
	public void PYDSP_F22() {}
	public void PYDSP_F23() {}

	public void PYDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PYDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PYDSP_FROLLU();
			break;
		case 'ñ': PYDSP_FENTER();
			break;
			
			}
	}
	public void PYDSP_FROLLD()  {}
	public void PYDSP_FROLLU()  {}
	public void PYDSP_FENTER() {}

	//
	// ---- PZ
	//
	public void PZINZ() {}
	
	public void PZDSP() {
		PZDSP_INZ();
		COMICF1();
		SDSP.write(PZDSP_getWriteNames(), PZDSP_getReadNames());
		SDSP.read(PZDSP_getReadNames());
		COMICF2();
		PZDSPpostExtra();
		PZDSP_CHK();
	}
	public void PZDSP_INZ() {}
	public void PZDSPpostExtra() {}
	public void PZDSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': PZDSP_F03(); break;
		case '4': PZDSP_F04(); break;
		case '5': PZDSP_F05(); break;
		case '6': PZDSP_F06(); break;
		case '9': PZDSP_F09(); break;

		case ':': PZDSP_F10(); break;
		case ';': PZDSP_F11(); break;
		case '<': PZDSP_F12(); break;
		case '±': PZDSP_F13(); break;
		case '²': PZDSP_F14(); break;

		case '³': PZDSP_F15(); break;
		case '´': PZDSP_F16(); break;
		case 'µ': PZDSP_F17(); break;
		case '¶': PZDSP_F18(); break;
		case '·': PZDSP_F19(); break;
		case '¸': PZDSP_F20(); break;
		case '¹': PZDSP_F21(); break;
		case 'º': PZDSP_F22(); break;
		case '»': PZDSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		case 'õ': if (SDSP.isSubfilePage(PZDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PZDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PZDSP_X0E78R();
		}
		break;
		
		
		default:
			KQLOG.E("Missing handler in PZDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PZCHK() {}
	public void PZUPD() {}

	public void PZDSP_F03() {
		PxDSP_F03();
	}
	
	public void PZDSP_F04() {
		PZPMT();
	}
    public boolean PZPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PZDSP_F05() {
		picSetMethod('I');
	}
	
	public void PZDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PZDSP_F09() {}
	public void PZDSP_F10() {}
	public void PZDSP_F11() {}
	
	public void PZDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PZDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PZDSP_F14() {}
	public void PZDSP_F15() {}
	public void PZDSP_F16() {}
	public void PZDSP_F17() {}
	public void PZDSP_F18() {}
	public void PZDSP_F19() {}
	public void PZDSP_F20() {}
	public void PZDSP_F21() {}
	public void PZDSP_F22() {}
	public void PZDSP_F23() {}

	public void PZDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PZDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PZDSP_FROLLU();
			break;
		case 'ñ': PZDSP_FENTER();
			break;
			
			}
	}
	public void PZDSP_FROLLD()  {}
	public void PZDSP_FROLLU()  {}
	public void PZDSP_FENTER() {}

	//
	// ---- P1
	//
	public void P1DSP() {
		P1DSP_INZ();
		COMICF1();
		SDSP.write(P1DSP_getWriteNames(), P1DSP_getReadNames());
		SDSP.read(P1DSP_getReadNames());
		COMICF2();
		P1DSPpostExtra();
		P1DSP_CHK();
	}
	public void P1DSP_INZ() {}
	public void P1DSPpostExtra() {}
	public void P1DSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': P1DSP_F03(); break;
		case '4': P1DSP_F04(); break;
		case '5': P1DSP_F05(); break;
		case '6': P1DSP_F06(); break;
		case '9': P1DSP_F09(); break;

		case ':': P1DSP_F10(); break;
		case ';': P1DSP_F11(); break;
		case '<': P1DSP_F12(); break;
		case '±': P1DSP_F13(); break;
		case '²': P1DSP_F14(); break;

		case '³': P1DSP_F15(); break;
		case '´': P1DSP_F16(); break;
		case 'µ': P1DSP_F17(); break;
		case '¶': P1DSP_F18(); break;
		case '·': P1DSP_F19(); break;
		case '¸': P1DSP_F20(); break;
		case '¹': P1DSP_F21(); break;
		case 'º': P1DSP_F22(); break;
		case '»': P1DSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		case 'õ': if (SDSP.isSubfilePage(P1DSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			P1DSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			P1DSP_X0E78R();
		}
		break;
		
		
		default:
			KQLOG.E("Missing handler in P1DSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}

	public void P1DSP_F03() {
		PxDSP_F03();
	}
	
	public void P1DSP_F04() {
		P1PMT();
	}
    public boolean P1PMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void P1DSP_F05() {
		picSetMethod('I');
	}
	
	public void P1DSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void P1DSP_F09() {}
	public void P1DSP_F10() {}
	public void P1DSP_F11() {}
	
}
