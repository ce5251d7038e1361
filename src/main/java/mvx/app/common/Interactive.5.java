package mvx.app.common;

import mvx.util.KQLOG;
import mvx.util.MvxString;

public class Interactive extends MvxCoreFunc {

    public int SQ;

    public MvxString XXOPT2 = rXXOPT2.newString(0, 2);

// ================================================================================
// Panel PN
// ================================================================================
    public void PNDSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PNDSP_F09() {
    }

    public void PNDSP_F10() {
    }

    public void PNDSP_F11() {
    }

    public void PNDSP_F12() {
        SQ--;
        picPop();
    }

    public void PNDSP_F13() {
    }

    public void PNDSP_F14() {
    }

    public void PNDSP_F15() {
    }

    public void PNDSP_F16() {
    }

    public void PNDSP_F17() {
    }

    public void PNDSP_F18() {
    }

    public void PNDSP_F19() {
    }

    public void PNDSP_F20() {
    }

    public void PNDSP_F21() {
    }

    public void PNDSP_F22() {
    }

    public void PNDSP_F23() {
    }

    // Roll down (F7), roll up (F8) and Enter
    public void PNDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PNDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PNDSP_FROLLU();
                break;
            case '\u00f1':
                PNDSP_FENTER();
                break;
        }
    }

    public void PNDSP_FROLLD() {
    }

    public void PNDSP_FROLLU() {
    }

    public void PNDSP_FENTER() {
    }

// ================================================================================
// Panel PO
// ================================================================================
    public void POINZ() {
    }

    public void PODSP() {
        PODSP_INZ();
        COMICF1();
        SDSP.write(PODSP_getWriteNames(), PODSP_getReadNames());
        SDSP.read(PODSP_getReadNames());
        COMICF2();
        PODSPpostExtra();
        PODSP_CHK();
    }

    public void PODSP_INZ() {
    }

    public void PODSPpostExtra() {
    }

    public void PODSP_CHK() {
        // X0FKEY holds the pressed key: '3'..'<' are F3..F12, 0xB1..0xBB are F13..F23,
        // 0xF4/0xF5 roll down/up and 0xF1 Enter
        switch (SDSP.X0FKEY) {
            case '3':
                PODSP_F03();
                return;
            case '4':
                PODSP_F04();
                return;
            case '5':
                PODSP_F05();
                return;
            case '6':
                PODSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                if (!SDSP.isSubfilePage(PODSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PODSP_X0E78R();
                return;
            case '9':
                PODSP_F09();
                return;
            case ':':
                PODSP_F10();
                return;
            case ';':
                PODSP_F11();
                return;
            case '<':
                PODSP_F12();
                return;
            case '\u00b1':
                PODSP_F13();
                return;
            case '\u00b2':
                PODSP_F14();
                return;
            case '\u00b3':
                PODSP_F15();
                return;
            case '\u00b4':
                PODSP_F16();
                return;
            case '\u00b5':
                PODSP_F17();
                return;
            case '\u00b6':
                PODSP_F18();
                return;
            case '\u00b7':
                PODSP_F19();
                return;
            case '\u00b8':
                PODSP_F20();
                return;
            case '\u00b9':
                PODSP_F21();
                return;
            case '\u00ba':
                PODSP_F22();
                return;
            case '\u00bb':
                PODSP_F23();
                return;
            case '\u00f1':
                // Enter is only handled with option " 5"
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PODSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PODSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void POCHK() {
    }

    public void POUPD() {
    }

    public void PODSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PODSP_F03() {
        PxDSP_F03();
    }

    public void PODSP_F04() {
        POPMT();
    }

    public boolean POPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PODSP_F05() {
        picSetMethod('I');
    }

    public void PODSP_F09() {
    }

    public void PODSP_F10() {
    }

    public void PODSP_F11() {
    }

    public void PODSP_F12() {
        SQ--;
        picPop();
    }

    public void PODSP_F13() {
    }

    public void PODSP_F14() {
    }

    public void PODSP_F15() {
    }

    public void PODSP_F16() {
    }

    public void PODSP_F17() {
    }

    public void PODSP_F18() {
    }

    public void PODSP_F19() {
    }

    public void PODSP_F20() {
    }

    public void PODSP_F21() {
    }

    public void PODSP_F22() {
    }

    public void PODSP_F23() {
    }

    public void PODSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PODSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PODSP_FROLLU();
                break;
            case '\u00f1':
                PODSP_FENTER();
                break;
        }
    }

    public void PODSP_FROLLD() {
    }

    public void PODSP_FROLLU() {
    }

    public void PODSP_FENTER() {
    }

// ================================================================================
// Panel PQ
// ================================================================================
    public void PQINZ() {
    }

    public void PQDSP() {
        PQDSP_INZ();
        COMICF1();
        syncIntoDSP();
        SDSP.write(PQDSP_getWriteNames(), PQDSP_getReadNames());
        SDSP.read(PQDSP_getReadNames());
        syncFromDSP();
        COMICF2();
        PQDSPpostExtra();
        PQDSP_CHK();
    }

    public void PQDSP_INZ() {
    }

    public void PQDSPpostExtra() {
    }

    public void PQDSP_CHK() {
        switch (SDSP.X0FKEY) {
            case '3':
                PQDSP_F03();
                return;
            case '4':
                PQDSP_F04();
                return;
            case '5':
                PQDSP_F05();
                return;
            case '6':
                PQDSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                if (!SDSP.isSubfilePage(PQDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PQDSP_X0E78R();
                return;
            case '<':
                PQDSP_F12();
                return;
            case '\u00b1':
                PQDSP_F13();
                return;
            case '\u00b2':
                PQDSP_F14();
                return;
            case '\u00b3':
                PQDSP_F15();
                return;
            case '\u00b4':
                PQDSP_F16();
                return;
            case '\u00b5':
                PQDSP_F17();
                return;
            case '\u00b6':
                PQDSP_F18();
                return;
            case '\u00b7':
                PQDSP_F19();
                return;
            case '\u00b8':
                PQDSP_F20();
                return;
            case '\u00b9':
                PQDSP_F21();
                return;
            case '\u00ba':
                PQDSP_F22();
                return;
            case '\u00bb':
                PQDSP_F23();
                return;
            case '\u00f1':
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PQDSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PQDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void PQCHK() {
    }

    public void PQUPD() {
    }

    public void PQDSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PQDSP_F03() {
        PxDSP_F03();
    }

    public void PQDSP_F04() {
        PQPMT();
    }

    public boolean PQPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PQDSP_F05() {
        picSetMethod('I');
    }

    public void PQDSP_F09() {
    }

    public void PQDSP_F10() {
    }

    public void PQDSP_F11() {
    }

    public void PQDSP_F12() {
        SQ--;
        picPop();
    }

    public void PQDSP_F13() {
        picSetMethod('D');
        picPush("PI");
    }

    public void PQDSP_F14() {
    }

    public void PQDSP_F15() {
    }

    public void PQDSP_F16() {
    }

    public void PQDSP_F17() {
    }

    public void PQDSP_F18() {
    }

    public void PQDSP_F19() {
    }

    public void PQDSP_F20() {
    }

    public void PQDSP_F21() {
    }

    public void PQDSP_F22() {
    }

    public void PQDSP_F23() {
    }

    public void PQDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PQDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PQDSP_FROLLU();
                break;
            case '\u00f1':
                PQDSP_FENTER();
                break;
        }
    }

    public void PQDSP_FROLLD() {
    }

    public void PQDSP_FROLLU() {
    }

    public void PQDSP_FENTER() {
    }

// ================================================================================
// Panel PR
// ================================================================================
    public void PRINZ() {
    }

    public void PRDSP() {
        PRDSP_INZ();
        COMICF1();
        syncIntoDSP();
        SDSP.write(PRDSP_getWriteNames(), PRDSP_getReadNames());
        SDSP.read(PRDSP_getReadNames());
        syncFromDSP();
        COMICF2();
        PRDSPpostExtra();
        PRDSP_CHK();
    }

    public void PRDSP_INZ() {
    }

    public void PRDSPpostExtra() {
    }

    public void PRDSP_CHK() {
        switch (SDSP.X0FKEY) {
            case '3':
                PRDSP_F03();
                return;
            case '4':
                PRDSP_F04();
                return;
            case '5':
                PRDSP_F05();
                return;
            case '6':
                PRDSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                if (!SDSP.isSubfilePage(PRDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PRDSP_X0E78R();
                return;
            case '9':
                PRDSP_F09();
                return;
            case ':':
                PRDSP_F10();
                return;
            case ';':
                PRDSP_F11();
                return;
            case '<':
                PRDSP_F12();
                return;
            case '\u00b1':
                PRDSP_F13();
                return;
            case '\u00b2':
                PRDSP_F14();
                return;
            case '\u00b3':
                PRDSP_F15();
                return;
            case '\u00b4':
                PRDSP_F16();
                return;
            case '\u00b5':
                PRDSP_F17();
                return;
            case '\u00b6':
                PRDSP_F18();
                return;
            case '\u00b7':
                PRDSP_F19();
                return;
            case '\u00b8':
                PRDSP_F20();
                return;
            case '\u00b9':
                PRDSP_F21();
                return;
            case '\u00ba':
                PRDSP_F22();
                return;
            case '\u00bb':
                PRDSP_F23();
                return;
            case '\u00f1':
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PRDSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PRDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void PRCHK() {
    }

    public void PRUPD() {
    }

    public void PRDSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PRDSP_F03() {
        PxDSP_F03();
    }

    public void PRDSP_F04() {
        PRPMT();
    }

    public boolean PRPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PRDSP_F05() {
        picSetMethod('I');
    }

    public void PRDSP_F09() {
    }

    public void PRDSP_F10() {
    }

    public void PRDSP_F11() {
    }

    public void PRDSP_F12() {
        SQ--;
        picPop();
    }

    public void PRDSP_F13() {
        picSetMethod('D');
        picPush("PI");
    }

    public void PRDSP_F14() {
    }

    public void PRDSP_F15() {
    }

    public void PRDSP_F16() {
    }

    public void PRDSP_F17() {
    }

    public void PRDSP_F18() {
    }

    public void PRDSP_F19() {
    }

    public void PRDSP_F20() {
    }

    public void PRDSP_F21() {
    }

    public void PRDSP_F22() {
    }

    public void PRDSP_F23() {
    }

    public void PRDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PRDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PRDSP_FROLLU();
                break;
            case '\u00f1':
                PRDSP_FENTER();
                break;
        }
    }

    public void PRDSP_FROLLD() {
    }

    public void PRDSP_FROLLU() {
    }

    public void PRDSP_FENTER() {
    }

// ================================================================================
// Panel PS
// ================================================================================
    public void PSINZ() {
    }

    public void PSDSP() {
        PSDSP_INZ();
        COMICF1();
        syncIntoDSP();
        SDSP.write(PSDSP_getWriteNames(), PSDSP_getReadNames());
        SDSP.read(PSDSP_getReadNames());
        syncFromDSP();
        COMICF2();
        PSDSPpostExtra();
        PSDSP_CHK();
    }

    public void PSDSP_INZ() {
    }

    public void PSDSPpostExtra() {
    }

    public void PSDSP_CHK() {
        switch (SDSP.X0FKEY) {
            case '3':
                PSDSP_F03();
                return;
            case '4':
                PSDSP_F04();
                return;
            case '5':
                PSDSP_F05();
                return;
            case '6':
                PSDSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                if (!SDSP.isSubfilePage(PSDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PSDSP_X0E78R();
                return;
            case '9':
                PSDSP_F09();
                return;
            case ':':
                PSDSP_F10();
                return;
            case ';':
                PSDSP_F11();
                return;
            case '<':
                PSDSP_F12();
                return;
            case '\u00b1':
                PSDSP_F13();
                return;
            case '\u00b2':
                PSDSP_F14();
                return;
            case '\u00b3':
                PSDSP_F15();
                return;
            case '\u00b4':
                PSDSP_F16();
                return;
            case '\u00b5':
                PSDSP_F17();
                return;
            case '\u00b6':
                PSDSP_F18();
                return;
            case '\u00b7':
                PSDSP_F19();
                return;
            case '\u00b8':
                PSDSP_F20();
                return;
            case '\u00b9':
                PSDSP_F21();
                return;
            case '\u00ba':
                PSDSP_F22();
                return;
            case '\u00bb':
                PSDSP_F23();
                return;
            case '\u00f1':
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PSDSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PSDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void PSCHK() {
    }

    public void PSUPD() {
    }

    public void PSDSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PSDSP_F03() {
        PxDSP_F03();
    }

    public void PSDSP_F04() {
        PSPMT();
    }

    public boolean PSPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PSDSP_F05() {
        picSetMethod('I');
    }

    public void PSDSP_F09() {
    }

    public void PSDSP_F10() {
    }

    public void PSDSP_F11() {
    }

    public void PSDSP_F12() {
        SQ--;
        picPop();
    }

    public void PSDSP_F13() {
        picSetMethod('D');
        picPush("PI");
    }

    public void PSDSP_F14() {
    }

    public void PSDSP_F15() {
    }

    public void PSDSP_F16() {
    }

    public void PSDSP_F17() {
    }

    public void PSDSP_F18() {
    }

    public void PSDSP_F19() {
    }

    public void PSDSP_F20() {
    }

    public void PSDSP_F21() {
    }

    public void PSDSP_F22() {
    }

    public void PSDSP_F23() {
    }

    public void PSDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PSDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PSDSP_FROLLU();
                break;
            case '\u00f1':
                PSDSP_FENTER();
                break;
        }
    }

    public void PSDSP_FROLLD() {
    }

    public void PSDSP_FROLLU() {
    }

    public void PSDSP_FENTER() {
    }

// ================================================================================
// Panel PU
// ================================================================================
    public void PUINZ() {
    }

    public void PUDSP() {
        PUDSP_INZ();
        COMICF1();
        SDSP.write(PUDSP_getWriteNames(), PUDSP_getReadNames());
        SDSP.read(PUDSP_getReadNames());
        COMICF2();
        PUDSPpostExtra();
        PUDSP_CHK();
    }

    public void PUDSP_INZ() {
    }

    public void PUDSPpostExtra() {
    }

    public void PUDSP_CHK() {
        switch (SDSP.X0FKEY) {
            case '3':
                PUDSP_F03();
                return;
            case '4':
                PUDSP_F04();
                return;
            case '5':
                PUDSP_F05();
                return;
            case '6':
                PUDSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                if (!SDSP.isSubfilePage(PUDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PUDSP_X0E78R();
                return;
            case '9':
                PUDSP_F09();
                return;
            case ':':
                PUDSP_F10();
                return;
            case ';':
                PUDSP_F11();
                return;
            case '<':
                PUDSP_F12();
                return;
            case '\u00b1':
                PUDSP_F13();
                return;
            case '\u00b2':
                PUDSP_F14();
                return;
            case '\u00b3':
                PUDSP_F15();
                return;
            case '\u00b4':
                PUDSP_F16();
                return;
            case '\u00b5':
                PUDSP_F17();
                return;
            case '\u00b6':
                PUDSP_F18();
                return;
            case '\u00b7':
                PUDSP_F19();
                return;
            case '\u00b8':
                PUDSP_F20();
                return;
            case '\u00b9':
                PUDSP_F21();
                return;
            case '\u00ba':
                PUDSP_F22();
                return;
            case '\u00bb':
                PUDSP_F23();
                return;
            case '\u00f1':
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PUDSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PUDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void PUCHK() {
    }

    public void PUUPD() {
    }

    public void PUDSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PUDSP_F03() {
        PxDSP_F03();
    }

    public void PUDSP_F04() {
        PUPMT();
    }

    public boolean PUPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PUDSP_F05() {
        picSetMethod('I');
    }

    public void PUDSP_F09() {
    }

    public void PUDSP_F10() {
    }

    public void PUDSP_F11() {
    }

    public void PUDSP_F12() {
        SQ--;
        picPop();
    }

    public void PUDSP_F13() {
        picSetMethod('D');
        picPush("PI");
    }

    public void PUDSP_F14() {
    }

    public void PUDSP_F15() {
    }

    public void PUDSP_F16() {
    }

    public void PUDSP_F17() {
    }

    public void PUDSP_F18() {
    }

    public void PUDSP_F19() {
    }

    public void PUDSP_F20() {
    }

    public void PUDSP_F21() {
    }

    public void PUDSP_F22() {
    }

    public void PUDSP_F23() {
    }

    public void PUDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PUDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PUDSP_FROLLU();
                break;
            case '\u00f1':
                PUDSP_FENTER();
                break;
        }
    }

    public void PUDSP_FROLLD() {
    }

    public void PUDSP_FROLLU() {
    }

    public void PUDSP_FENTER() {
    }

// ================================================================================
// Panel PV
// ================================================================================
    public void PVINZ() {
    }

    public void PVDSP() {
        PVDSP_INZ();
        COMICF1();
        SDSP.write(PVDSP_getWriteNames(), PVDSP_getReadNames());
        SDSP.read(PVDSP_getReadNames());
        COMICF2();
        PVDSPpostExtra();
        PVDSP_CHK();
    }

    public void PVDSP_INZ() {
    }

    public void PVDSPpostExtra() {
    }

}
