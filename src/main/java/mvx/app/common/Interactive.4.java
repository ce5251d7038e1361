package mvx.app.common;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class Interactive extends MvxCoreFunc {
	public int SQ;
	public MvxString XXOPT2 = rXXOPT2.newString(0, 2);
	public void PHDSP_FROLLU() {

	}
	public void PHDSP_FENTER() {

	}
	public void PIINZ() {

	}
	public void PIDSP() {
		PIDSP_INZ();
		COMICF1();
		SDSP.write(PIDSP_getWriteNames(), PIDSP_getReadNames());
		SDSP.read(PIDSP_getReadNames());
		COMICF2();
		PIDSPpostExtra();
		PIDSP_CHK();
	}
	public void PIDSP_INZ() {

	}
	public void PIDSPpostExtra() {

	}
	public void PIDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PIDSP_F03();
			return;
		case 0x34:
			PIDSP_F04();
			return;
		case 0x35:
			PIDSP_F05();
			return;
		case 0x36:
			PIDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PIDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PIDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PIDSP_F09();
			return;
		case 0x3A:
			PIDSP_F10();
			return;
		case 0x3B:
			PIDSP_F11();
			return;
		case 0x3C:
			PIDSP_F12();
			return;
		case 0xB1:
			PIDSP_F13();
			return;
		case 0xB2:
			PIDSP_F14();
			return;
		case 0xB3:
			PIDSP_F15();
			return;
		case 0xB4:
			PIDSP_F16();
			return;
		case 0xB5:
			PIDSP_F17();
			return;
		case 0xB6:
			PIDSP_F18();
			return;
		case 0xB7:
			PIDSP_F19();
			return;
		case 0xB8:
			PIDSP_F20();
			return;
		case 0xB9:
			PIDSP_F21();
			return;
		case 0xBA:
			PIDSP_F22();
			return;
		case 0xBB:
			PIDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PIDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PIDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PICHK() {

	}
	public void PIUPD() {

	}
	public void PIDSP_F03() {
		PxDSP_F03();
	}
	public void PIDSP_F04() {
		PIPMT();
	}
	public boolean PIPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PIDSP_F05() {
		picSetMethod('I');
	}
	public void PIDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PIDSP_F09() {

	}
	public void PIDSP_F10() {

	}
	public void PIDSP_F11() {

	}
	public void PIDSP_F12() {
		SQ--;
		picPop();
	}
	public void PIDSP_F13() {

	}
	public void PIDSP_F14() {

	}
	public void PIDSP_F15() {

	}
	public void PIDSP_F16() {

	}
	public void PIDSP_F17() {

	}
	public void PIDSP_F18() {

	}
	public void PIDSP_F19() {

	}
	public void PIDSP_F20() {

	}
	public void PIDSP_F21() {

	}
	public void PIDSP_F22() {

	}
	public void PIDSP_F23() {

	}
	public void PIDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PIDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PIDSP_FROLLU();
			return;
		case 0xF1:
			PIDSP_FENTER();
			return;
		}
	}
	public void PIDSP_FROLLD() {

	}
	public void PIDSP_FROLLU() {

	}
	public void PIDSP_FENTER() {

	}
	public void PJINZ() {

	}
	public void PJDSP() {
		PJDSP_INZ();
		COMICF1();
		SDSP.write(PJDSP_getWriteNames(), PJDSP_getReadNames());
		SDSP.read(PJDSP_getReadNames());
		COMICF2();
		PJDSPpostExtra();
		PJDSP_CHK();
	}
	public void PJDSP_INZ() {

	}
	public void PJDSPpostExtra() {

	}
	public void PJDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PJDSP_F03();
			return;
		case 0x34:
			PJDSP_F04();
			return;
		case 0x35:
			PJDSP_F05();
			return;
		case 0x36:
			PJDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PJDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PJDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PJDSP_F09();
			return;
		case 0x3A:
			PJDSP_F10();
			return;
		case 0x3B:
			PJDSP_F11();
			return;
		case 0x3C:
			PJDSP_F12();
			return;
		case 0xB1:
			PJDSP_F13();
			return;
		case 0xB2:
			PJDSP_F14();
			return;
		case 0xB3:
			PJDSP_F15();
			return;
		case 0xB4:
			PJDSP_F16();
			return;
		case 0xB5:
			PJDSP_F17();
			return;
		case 0xB6:
			PJDSP_F18();
			return;
		case 0xB7:
			PJDSP_F19();
			return;
		case 0xB8:
			PJDSP_F20();
			return;
		case 0xB9:
			PJDSP_F21();
			return;
		case 0xBA:
			PJDSP_F22();
			return;
		case 0xBB:
			PJDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PJDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PJDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PJCHK() {

	}
	public void PJUPD() {

	}
	public void PJDSP_F03() {
		PxDSP_F03();
	}
	public void PJDSP_F04() {
		PJPMT();
	}
	public boolean PJPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PJDSP_F05() {
		picSetMethod('I');
	}
	public void PJDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PJDSP_F09() {

	}
	public void PJDSP_F10() {

	}
	public void PJDSP_F11() {

	}
	public void PJDSP_F12() {
		SQ--;
		picPop();
	}
	public void PJDSP_F13() {

	}
	public void PJDSP_F14() {

	}
	public void PJDSP_F15() {

	}
	public void PJDSP_F16() {

	}
	public void PJDSP_F17() {

	}
	public void PJDSP_F18() {

	}
	public void PJDSP_F19() {

	}
	public void PJDSP_F20() {

	}
	public void PJDSP_F21() {

	}
	public void PJDSP_F22() {

	}
	public void PJDSP_F23() {

	}
	public void PJDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PJDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PJDSP_FROLLU();
			return;
		case 0xF1:
			PJDSP_FENTER();
			return;
		}
	}
	public void PJDSP_FROLLD() {

	}
	public void PJDSP_FROLLU() {

	}
	public void PJDSP_FENTER() {

	}
	public void PKINZ() {

	}
	public void PKDSP() {
		PKDSP_INZ();
		COMICF1();
		SDSP.write(PKDSP_getWriteNames(), PKDSP_getReadNames());
		SDSP.read(PKDSP_getReadNames());
		COMICF2();
		PKDSPpostExtra();
		PKDSP_CHK();
	}
	public void PKDSP_INZ() {

	}
	public void PKDSPpostExtra() {

	}
	public void PKDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PKDSP_F03();
			return;
		case 0x34:
			PKDSP_F04();
			return;
		case 0x35:
			PKDSP_F05();
			return;
		case 0x36:
			PKDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PKDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PKDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PKDSP_F09();
			return;
		case 0x3A:
			PKDSP_F10();
			return;
		case 0x3B:
			PKDSP_F11();
			return;
		case 0x3C:
			PKDSP_F12();
			return;
		case 0xB1:
			PKDSP_F13();
			return;
		case 0xB2:
			PKDSP_F14();
			return;
		case 0xB3:
			PKDSP_F15();
			return;
		case 0xB4:
			PKDSP_F16();
			return;
		case 0xB5:
			PKDSP_F17();
			return;
		case 0xB6:
			PKDSP_F18();
			return;
		case 0xB7:
			PKDSP_F19();
			return;
		case 0xB8:
			PKDSP_F20();
			return;
		case 0xB9:
			PKDSP_F21();
			return;
		case 0xBA:
			PKDSP_F22();
			return;
		case 0xBB:
			PKDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PKDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PKDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PKCHK() {

	}
	public void PKUPD() {

	}
	public void PKDSP_F03() {
		PxDSP_F03();
	}
	public void PKDSP_F04() {
		PKPMT();
	}
	public boolean PKPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PKDSP_F05() {
		picSetMethod('I');
	}
	public void PKDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PKDSP_F09() {

	}
	public void PKDSP_F10() {

	}
	public void PKDSP_F11() {

	}
	public void PKDSP_F12() {
		SQ--;
		picPop();
	}
	public void PKDSP_F13() {

	}
	public void PKDSP_F14() {

	}
	public void PKDSP_F15() {

	}
	public void PKDSP_F16() {

	}
	public void PKDSP_F17() {

	}
	public void PKDSP_F18() {

	}
	public void PKDSP_F19() {

	}
	public void PKDSP_F20() {

	}
	public void PKDSP_F21() {

	}
	public void PKDSP_F22() {

	}
	public void PKDSP_F23() {

	}
	public void PKDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PKDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PKDSP_FROLLU();
			return;
		case 0xF1:
			PKDSP_FENTER();
			return;
		}
	}
	public void PKDSP_FROLLD() {

	}
	public void PKDSP_FROLLU() {

	}
	public void PKDSP_FENTER() {

	}
	public void PLINZ() {

	}
	public void PLDSP() {
		PLDSP_INZ();
		COMICF1();
		SDSP.write(PLDSP_getWriteNames(), PLDSP_getReadNames());
		SDSP.read(PLDSP_getReadNames());
		COMICF2();
		PLDSPpostExtra();
		PLDSP_CHK();
	}
	public void PLDSP_INZ() {

	}
	public void PLDSPpostExtra() {

	}
	public void PLDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PLDSP_F03();
			return;
		case 0x34:
			PLDSP_F04();
			return;
		case 0x35:
			PLDSP_F05();
			return;
		case 0x36:
			PLDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PLDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PLDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PLDSP_F09();
			return;
		case 0x3A:
			PLDSP_F10();
			return;
		case 0x3B:
			PLDSP_F11();
			return;
		case 0x3C:
			PLDSP_F12();
			return;
		case 0xB1:
			PLDSP_F13();
			return;
		case 0xB2:
			PLDSP_F14();
			return;
		case 0xB3:
			PLDSP_F15();
			return;
		case 0xB4:
			PLDSP_F16();
			return;
		case 0xB5:
			PLDSP_F17();
			return;
		case 0xB6:
			PLDSP_F18();
			return;
		case 0xB7:
			PLDSP_F19();
			return;
		case 0xB8:
			PLDSP_F20();
			return;
		case 0xB9:
			PLDSP_F21();
			return;
		case 0xBA:
			PLDSP_F22();
			return;
		case 0xBB:
			PLDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PLDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PLDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PLCHK() {

	}
	public void PLUPD() {

	}
	public void PLDSP_F03() {
		PxDSP_F03();
	}
	public void PLDSP_F04() {
		PLPMT();
	}
	public boolean PLPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PLDSP_F05() {
		picSetMethod('I');
	}
	public void PLDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PLDSP_F09() {

	}
	public void PLDSP_F10() {

	}
	public void PLDSP_F11() {

	}
	public void PLDSP_F12() {
		SQ--;
		picPop();
	}
	public void PLDSP_F13() {

	}
	public void PLDSP_F14() {

	}
	public void PLDSP_F15() {

	}
	public void PLDSP_F16() {

	}
	public void PLDSP_F17() {

	}
	public void PLDSP_F18() {

	}
	public void PLDSP_F19() {

	}
	public void PLDSP_F20() {

	}
	public void PLDSP_F21() {

	}
	public void PLDSP_F22() {

	}
	public void PLDSP_F23() {

	}
	public void PLDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PLDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PLDSP_FROLLU();
			return;
		case 0xF1:
			PLDSP_FENTER();
			return;
		}
	}
	public void PLDSP_FROLLD() {

	}
	public void PLDSP_FROLLU() {

	}
	public void PLDSP_FENTER() {

	}
	public void PMINZ() {

	}
	public void PMDSP() {
		PMDSP_INZ();
		COMICF1();
		SDSP.write(PMDSP_getWriteNames(), PMDSP_getReadNames());
		SDSP.read(PMDSP_getReadNames());
		COMICF2();
		PMDSPpostExtra();
		PMDSP_CHK();
	}
	public void PMDSP_INZ() {

	}
	public void PMDSPpostExtra() {

	}
	public void PMDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PMDSP_F03();
			return;
		case 0x34:
			PMDSP_F04();
			return;
		case 0x35:
			PMDSP_F05();
			return;
		case 0x36:
			PMDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PMDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PMDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PMDSP_F09();
			return;
		case 0x3A:
			PMDSP_F10();
			return;
		case 0x3B:
			PMDSP_F11();
			return;
		case 0x3C:
			PMDSP_F12();
			return;
		case 0xB1:
			PMDSP_F13();
			return;
		case 0xB2:
			PMDSP_F14();
			return;
		case 0xB3:
			PMDSP_F15();
			return;
		case 0xB4:
			PMDSP_F16();
			return;
		case 0xB5:
			PMDSP_F17();
			return;
		case 0xB6:
			PMDSP_F18();
			return;
		case 0xB7:
			PMDSP_F19();
			return;
		case 0xB8:
			PMDSP_F20();
			return;
		case 0xB9:
			PMDSP_F21();
			return;
		case 0xBA:
			PMDSP_F22();
			return;
		case 0xBB:
			PMDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PMDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PMDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PMCHK() {

	}
	public void PMUPD() {

	}
	public void PMDSP_F03() {
		PxDSP_F03();
	}
	public void PMDSP_F04() {
		PMPMT();
	}
	public boolean PMPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PMDSP_F05() {
		picSetMethod('I');
	}
	public void PMDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PMDSP_F09() {

	}
	public void PMDSP_F10() {

	}
	public void PMDSP_F11() {

	}
	public void PMDSP_F12() {
		SQ--;
		picPop();
	}
	public void PMDSP_F13() {

	}
	public void PMDSP_F14() {

	}
	public void PMDSP_F15() {

	}
	public void PMDSP_F16() {

	}
	public void PMDSP_F17() {

	}
	public void PMDSP_F18() {

	}
	public void PMDSP_F19() {

	}
	public void PMDSP_F20() {

	}
	public void PMDSP_F21() {

	}
	public void PMDSP_F22() {

	}
	public void PMDSP_F23() {

	}
	public void PMDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PMDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PMDSP_FROLLU();
			return;
		case 0xF1:
			PMDSP_FENTER();
			return;
		}
	}
	public void PMDSP_FROLLD() {

	}
	public void PMDSP_FROLLU() {

	}
	public void PMDSP_FENTER() {

	}
	public void PNINZ() {

	}
	public void PNDSP() {
		PNDSP_INZ();
		COMICF1();
		SDSP.write(PNDSP_getWriteNames(), PNDSP_getReadNames());
		SDSP.read(PNDSP_getReadNames());
		COMICF2();
		PNDSPpostExtra();
		PNDSP_CHK();
	}
	public void PNDSP_INZ() {

	}
	public void PNDSPpostExtra() {

	}
	public void PNDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PNDSP_F03();
			return;
		case 0x34:
			PNDSP_F04();
			return;
		case 0x35:
			PNDSP_F05();
			return;
		case 0x36:
			PNDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PNDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PNDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PNDSP_F09();
			return;
		case 0x3A:
			PNDSP_F10();
			return;
		case 0x3B:
			PNDSP_F11();
			return;
		case 0x3C:
			PNDSP_F12();
			return;
		case 0xB1:
			PNDSP_F13();
			return;
		case 0xB2:
			PNDSP_F14();
			return;
		case 0xB3:
			PNDSP_F15();
			return;
		case 0xB4:
			PNDSP_F16();
			return;
		case 0xB5:
			PNDSP_F17();
			return;
		case 0xB6:
			PNDSP_F18();
			return;
		case 0xB7:
			PNDSP_F19();
			return;
		case 0xB8:
			PNDSP_F20();
			return;
		case 0xB9:
			PNDSP_F21();
			return;
		case 0xBA:
			PNDSP_F22();
			return;
		case 0xBB:
			PNDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PNDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PNDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PNCHK() {

	}
	public void PNUPD() {

	}
	public void PNDSP_F03() {
		PxDSP_F03();
	}
	public void PNDSP_F04() {
		PNPMT();
	}
	public boolean PNPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PNDSP_F05() {
		picSetMethod('I');
	}

}
