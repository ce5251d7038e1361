package mvx.app.common;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class Interactive extends MvxCoreFunc {

  public int SQ;
  public MvxString XXOPT2 = rXXOPT2.newString(0,2);

  // X0FKEY holds the pressed key: '3'..'<' are F3..F12, 0xB1..0xBB are F13..F23,
  // 0xF1 is Enter, '7'/0xF4 roll down and '8'/0xF5 roll up.
  public void PCDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PCDSP_F03();
      break;
    }
    case '4': {
      PCDSP_F04();
      break;
    }
    case '5': {
      PCDSP_F05();
      break;
    }
    case '<': {
      PCDSP_F12();
      break;
    }
    case '\u00b1': {
      PCDSP_F13();
      break;
    }
    case '\u00b2': {
      PCDSP_F14();
      break;
    }
    case '\u00b3': {
      PCDSP_F15();
      break;
    }
    case '\u00b4': {
      PCDSP_F16();
      break;
    }
    case '\u00b5': {
      PCDSP_F17();
      break;
    }
    case '\u00b6': {
      PCDSP_F18();
      break;
    }
    case '\u00b7': {
      PCDSP_F19();
      break;
    }
    case '\u00b8': {
      PCDSP_F20();
      break;
    }
    case '\u00b9': {
      PCDSP_F21();
      break;
    }
    case '\u00ba': {
      PCDSP_F22();
      break;
    }
    case '\u00bb': {
      PCDSP_F23();
      break;
    }
    case '\u00f1': {
      PCDSP_ENTER();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PCDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PCDSP_F03() {
    PxDSP_F03();
  }

  public void PCDSP_F04() {
    PCPMT();
  }

  public boolean PCPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PCDSP_F05() {
    picSetMethod('I');
  }

  public void PCDSP_F09() {
  }

  public void PCDSP_F10() {
  }

  public void PCDSP_F11() {
  }

  public void PCDSP_F12() {
    PxDSP_F12();
  }

  public void PCDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PCDSP_F14() {
  }

  public void PCDSP_F15() {
  }

  public void PCDSP_F16() {
  }

  public void PCDSP_F17() {
  }

  public void PCDSP_F18() {
  }

  public void PCDSP_F19() {
  }

  public void PCDSP_F20() {
  }

  public void PCDSP_F21() {
  }

  public void PCDSP_F22() {
  }

  public void PCDSP_F23() {
  }

  public void PCDSP_ENTER() {
  }

  public void PCCHK() {
  }

  public void PCUPD() {
  }

  public void PDINZ() {
  }

  public void PDDSP() {
    PDDSP_INZ();
    COMICF1();
    syncIntoDSP();
    SDSP.write(PDDSP_getWriteNames(), PDDSP_getReadNames());
    SDSP.read(PDDSP_getReadNames());
    syncFromDSP();
    COMICF2();
    PDDSPpostExtra();
    PDDSP_CHK();
  }

  public void PDDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PDDSPpostExtra() {
  }

  public void PDDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PDDSP_F03();
      break;
    }
    case '4': {
      PDDSP_F04();
      break;
    }
    case '5': {
      PDDSP_F05();
      break;
    }
    case '6': {
      PDDSP_F06();
      break;
    }
    case '9': {
      PDDSP_F09();
      break;
    }
    case ':': {
      PDDSP_F10();
      break;
    }
    case ';': {
      PDDSP_F11();
      break;
    }
    case '<': {
      PDDSP_F12();
      break;
    }
    case '\u00b1': {
      PDDSP_F13();
      break;
    }
    case '\u00b2': {
      PDDSP_F14();
      break;
    }
    case '\u00b3': {
      PDDSP_F15();
      break;
    }
    case '\u00b4': {
      PDDSP_F16();
      break;
    }
    case '\u00b5': {
      PDDSP_F17();
      break;
    }
    case '\u00b6': {
      PDDSP_F18();
      break;
    }
    case '\u00b7': {
      PDDSP_F19();
      break;
    }
    case '\u00b8': {
      PDDSP_F20();
      break;
    }
    case '\u00b9': {
      PDDSP_F21();
      break;
    }
    case '\u00ba': {
      PDDSP_F22();
      break;
    }
    case '\u00bb': {
      PDDSP_F23();
      break;
    }
    case '\u00f1': {
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PDDSP_X0E78R();
      break;
    }
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      PDDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PDDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PDCHK() {
  }

  public void PDUPD() {
  }

  public void PDDSP_F01() {
  }

  public void PDDSP_F02() {
  }

  public void PDDSP_F03() {
    PxDSP_F03();
  }

  public void PDDSP_F04() {
    PDPMT();
  }

  public boolean PDPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PDDSP_F05() {
    picSetMethod('I');
  }

  public void PDDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PDDSP_F09() {
  }

  public void PDDSP_F10() {
  }

  public void PDDSP_F11() {
  }

  public void PDDSP_F12() {
    picPop();
  }

  public void PDDSP_F13() {
  }

  public void PDDSP_F14() {
  }

  public void PDDSP_F15() {
  }

  public void PDDSP_F16() {
  }

  public void PDDSP_F17() {
  }

  public void PDDSP_F18() {
  }

  public void PDDSP_F19() {
  }

  public void PDDSP_F20() {
  }

  public void PDDSP_F21() {
  }

  public void PDDSP_F22() {
  }

  public void PDDSP_F23() {
  }

  public void PDDSP_X0E78R() {
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PDDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PDDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PDDSP_FROLLU();
      break;
    }
    }
  }

  public void PDDSP_FROLLD() {
  }

  public void PDDSP_FROLLU() {
  }

  public void PDDSP_FENTER() {
  }

  public void PEINZ() {
  }

  public void PEROL() {
  }

  public void PEDSP() {
    PEDSP_INZ();
    COMICF1();
    syncIntoDSP();
    SDSP.write(PEDSP_getWriteNames(), PEDSP_getReadNames());

    SDSP.read(PEDSP_getReadNames());
    syncFromDSP();
    COMICF2();
    PEDSPpostExtra();
    PEDSP_CHK();
  }

  public void PEDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PEDSPpostExtra() {
  }

  public void PEDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PEDSP_F03();
      break;
    }
    case '4': {
      PEDSP_F04();
      break;
    }
    case '5': {
      PEDSP_F05();
      break;
    }
    case '6': {
      PEDSP_F06();
      break;
    }
    case '9': {
      PEDSP_F09();
      break;
    }
    case ':': {
      PEDSP_F10();
      break;
    }
    case ';': {
      PEDSP_F11();
      break;
    }
    case '<': {
      PEDSP_F12();
      break;
    }
    case '\u00b1': {
      PEDSP_F13();
      break;
    }
    case '\u00b2': {
      PEDSP_F14();
      break;
    }
    case '\u00b3': {
      PEDSP_F15();
      break;
    }
    case '\u00b4': {
      PEDSP_F16();
      break;
    }
    case '\u00b5': {
      PEDSP_F17();
      break;
    }
    case '\u00b6': {
      PEDSP_F18();
      break;
    }
    case '\u00b7': {
      PEDSP_F19();
      break;
    }
    case '\u00b8': {
      PEDSP_F20();
      break;
    }
    case '\u00b9': {
      PEDSP_F21();
      break;
    }
    case '\u00ba': {
      PEDSP_F22();
      break;
    }
    case '\u00bb': {
      PEDSP_F23();
      break;
    }
    case '\u00f1': {
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PEDSP_X0E78R();
      break;
    }
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      if (!SDSP.isSubfilePage(PEDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
        break;
      }
      PEDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PEDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PECHK() {
  }

  public void PEUPD() {
  }

  public void PEDSP_F01() {
  }

  public void PEDSP_F02() {
  }

  public void PEDSP_F03() {
    PxDSP_F03();
  }

  public void PEDSP_F04() {
    PEPMT();
  }

  public boolean PEPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PEDSP_F05() {
    picSetMethod('I');
  }

  public void PEDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PEDSP_F09() {
  }

  public void PEDSP_F10() {
  }

  public void PEDSP_F11() {
  }

  public void PEDSP_F12() {
    SQ--;
    picPop();
  }

  public void PEDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PEDSP_F14() {
  }

  public void PEDSP_F15() {
  }

  public void PEDSP_F16() {
  }

  public void PEDSP_F17() {
  }

  public void PEDSP_F18() {
  }

  public void PEDSP_F19() {
  }

  public void PEDSP_F20() {
  }

  public void PEDSP_F21() {
  }

  public void PEDSP_F22() {
  }

  public void PEDSP_F23() {
  }

  public void PEDSP_X0E78R() {
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PEDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PEDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PEDSP_FROLLU();
      break;
    }
    }
  }

  public void PEDSP_FROLLD() {
  }

  public void PEDSP_FROLLU() {
    picSetMethod('D');
    PEROL();
  }

  public void PEDSP_FENTER() {
  }

  public void PFINZ() {
  }

  public void PFDSP() {
    PFDSP_INZ();
    COMICF1();
    syncIntoDSP();

    SDSP.write(PFDSP_getWriteNames(), PFDSP_getReadNames());

    SDSP.read(PFDSP_getReadNames());
    syncFromDSP();
    COMICF2();
    PFDSPpostExtra();
    PFDSP_CHK();
  }

  public void PFDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PFDSPpostExtra() {
  }

  public void PFDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PFDSP_F03();
      break;
    }
    case '4': {
      PFDSP_F04();
      break;
    }
    case '5': {
      PFDSP_F05();
      break;
    }
    case '6': {
      PFDSP_F06();
      break;
    }
    case '9': {
      PFDSP_F09();
      break;
    }
    case ':': {
      PFDSP_F10();
      break;
    }
    case ';': {
      PFDSP_F11();
      break;
    }
    case '<': {
      PFDSP_F12();
      break;
    }
    case '\u00b1': {
      PFDSP_F13();
      break;
    }
    case '\u00b2': {
      PFDSP_F14();
      break;
    }
    case '\u00b3': {
      PFDSP_F15();
      break;
    }
    case '\u00b4': {
      PFDSP_F16();
      break;
    }
    case '\u00b5': {
      PFDSP_F17();
      break;
    }
    case '\u00b6': {
      PFDSP_F18();
      break;
    }
    case '\u00b7': {
      PFDSP_F19();
      break;
    }
    case '\u00b8': {
      PFDSP_F20();
      break;
    }
    case '\u00b9': {
      PFDSP_F21();
      break;
    }
    case '\u00ba': {
      PFDSP_F22();
      break;
    }
    case '\u00bb': {
      PFDSP_F23();
      break;
    }
    case '\u00f1': {
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PFDSP_X0E78R();
      break;
    }
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      if (!SDSP.isSubfilePage(PFDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
        break;
      }
      PFDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PFDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PFCHK() {
  }

  public void PFUPD() {
  }

  public void PFDSP_F03() {
    PxDSP_F03();
  }

  public void PFDSP_F04() {
    PFPMT();
  }

  public boolean PFPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PFDSP_F05() {
    picSetMethod('I');
  }

  public void PFDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PFDSP_F09() {
  }

  public void PFDSP_F10() {
  }

  public void PFDSP_F11() {
  }

  public void PFDSP_F12() {
    SQ--;
    picPop();
  }

  public void PFDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PFDSP_F14() {
  }

  public void PFDSP_F15() {
  }

  public void PFDSP_F16() {
  }

  public void PFDSP_F17() {
  }

  public void PFDSP_F18() {
  }

  public void PFDSP_F19() {
  }

  public void PFDSP_F20() {
  }

  public void PFDSP_F21() {
  }

  public void PFDSP_F22() {
  }

  public void PFDSP_F23() {
  }

  public void PFDSP_X0E78R() {
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PFDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PFDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PFDSP_FROLLU();
      break;
    }
    }
  }

  public void PFDSP_FROLLD() {
  }

  public void PFDSP_FROLLU() {
  }

  public void PFDSP_FENTER() {
  }

  public void PGINZ() {
  }

  public void PGDSP() {
    PGDSP_INZ();
    COMICF1();


    SDSP.write(PGDSP_getWriteNames(), PGDSP_getReadNames());

    SDSP.read(PGDSP_getReadNames());
    COMICF2();
    PGDSPpostExtra();
    PGDSP_CHK();
  }

  public void PGDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PGDSPpostExtra() {
  }

  public void PGDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PGDSP_F03();
      break;
    }
    case '4': {
      PGDSP_F04();
      break;
    }
    case '5': {
      PGDSP_F05();
      break;
    }
    case '6': {
      PGDSP_F06();
      break;
    }
    case '9': {
      PGDSP_F09();
      break;
    }
    case ':': {
      PGDSP_F10();
      break;
    }
    case ';': {
      PGDSP_F11();
      break;
    }
    case '<': {
      PGDSP_F12();
      break;
    }
    case '\u00b1': {
      PGDSP_F13();
      break;
    }
    case '\u00b2': {
      PGDSP_F14();
      break;
    }
    case '\u00b3': {
      PGDSP_F15();
      break;
    }
    case '\u00b4': {
      PGDSP_F16();
      break;
    }
    case '\u00b5': {
      PGDSP_F17();
      break;
    }
    case '\u00b6': {
      PGDSP_F18();
      break;
    }
    case '\u00b7': {
      PGDSP_F19();
      break;
    }
    case '\u00b8': {
      PGDSP_F20();
      break;
    }
    case '\u00b9': {
      PGDSP_F21();
      break;
    }
    case '\u00ba': {
      PGDSP_F22();
      break;
    }
    case '\u00bb': {
      PGDSP_F23();
      break;
    }
    case '\u00f1': {
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PGDSP_X0E78R();
      break;
    }
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      if (!SDSP.isSubfilePage(PGDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
        break;
      }
      PGDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PGDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PGCHK() {
  }

  public void PGUPD() {
  }

  public void PGDSP_F03() {
    PxDSP_F03();
  }

  public void PGDSP_F04() {
    PGPMT();
  }

  public boolean PGPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PGDSP_F05() {
    picSetMethod('I');
  }

  public void PGDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PGDSP_F09() {
  }

  public void PGDSP_F10() {
  }

  public void PGDSP_F11() {
  }

  public void PGDSP_F12() {
    SQ--;
    picPop();
  }

  public void PGDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PGDSP_F14() {
  }

  public void PGDSP_F15() {
  }

  public void PGDSP_F16() {
  }

  public void PGDSP_F17() {
  }

  public void PGDSP_F18() {
  }

  public void PGDSP_F19() {
  }

  public void PGDSP_F20() {
  }

  public void PGDSP_F21() {
  }

  public void PGDSP_F22() {
  }

  public void PGDSP_F23() {
  }

  public void PGDSP_X0E78R() {
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PGDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PGDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PGDSP_FROLLU();
      break;
    }
    }
  }

  public void PGDSP_FROLLD() {
  }

  public void PGDSP_FROLLU() {
  }

  public void PGDSP_FENTER() {
  }

  public void PHINZ() {
  }

  public void PHDSP() {
    PHDSP_INZ();
    COMICF1();

    SDSP.write(PHDSP_getWriteNames(), PHDSP_getReadNames());

    SDSP.read(PHDSP_getReadNames());
    COMICF2();
    PHDSPpostExtra();
    PHDSP_CHK();
  }

  public void PHDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PHDSPpostExtra() {
  }

  public void PHDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PHDSP_F03();
      break;
    }
    case '4': {
      PHDSP_F04();
      break;
    }
    case '5': {
      PHDSP_F05();
      break;
    }
    case '6': {
      PHDSP_F06();
      break;
    }
    case '9': {
      PHDSP_F09();
      break;
    }
    case ':': {
      PHDSP_F10();
      break;
    }
    case ';': {
      PHDSP_F11();
      break;
    }
    case '<': {
      PHDSP_F12();
      break;
    }
    case '\u00b1': {
      PHDSP_F13();
      break;
    }
    case '\u00b2': {
      PHDSP_F14();
      break;
    }
    case '\u00b3': {
      PHDSP_F15();
      break;
    }
    case '\u00b4': {
      PHDSP_F16();
      break;
    }
    case '\u00b5': {
      PHDSP_F17();
      break;
    }
    case '\u00b6': {
      PHDSP_F18();
      break;
    }
    case '\u00b7': {
      PHDSP_F19();
      break;
    }
    case '\u00b8': {
      PHDSP_F20();
      break;
    }
    case '\u00b9': {
      PHDSP_F21();
      break;
    }
    case '\u00ba': {
      PHDSP_F22();
      break;
    }
    case '\u00bb': {
      PHDSP_F23();
      break;
    }
    case '\u00f1': {
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PHDSP_X0E78R();
      break;
    }
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      if (!SDSP.isSubfilePage(PHDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
        break;
      }
      PHDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PHDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PHCHK() {
  }

  public void PHUPD() {
  }

  public void PHDSP_F03() {
    PxDSP_F03();
  }

  public void PHDSP_F04() {
    PHPMT();
  }

  public boolean PHPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PHDSP_F05() {
    picSetMethod('I');
  }

  public void PHDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PHDSP_F09() {
  }

  public void PHDSP_F10() {
  }

  public void PHDSP_F11() {
  }

  public void PHDSP_F12() {
    SQ--;
    picPop();
  }

  public void PHDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PHDSP_F14() {
  }

  public void PHDSP_F15() {
  }

  public void PHDSP_F16() {
  }

  public void PHDSP_F17() {
  }

  public void PHDSP_F18() {
  }

  public void PHDSP_F19() {
  }

  public void PHDSP_F20() {
  }

  public void PHDSP_F21() {
  }

  public void PHDSP_F22() {
  }

  public void PHDSP_F23() {
  }

  public void PHDSP_X0E78R() {
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PHDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PHDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PHDSP_FROLLU();
      break;
    }
    }
  }

  public void PHDSP_FROLLD() {
  }

}
