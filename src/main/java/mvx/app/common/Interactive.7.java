package mvx.app.common;

import mvx.util.KQLOG;
import mvx.util.MvxString;

public class Interactive extends MvxCoreFunc
{

  public MvxString XXOPT2 = rXXOPT2.newString(0,2);
  //--- Panel methods ----------------------------------------------------------------
  // P1 panel
  ////////////////////////////////////////////////////////////////////////////////
  // P1 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P1DSP_F12()
  {
  }

  public void P1DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P1DSP_F14()
  {
  }

  public void P1DSP_F15()
  {
  }

  public void P1DSP_F16()
  {
  }

  public void P1DSP_F17()
  {
  }

  public void P1DSP_F18()
  {
  }

  public void P1DSP_F19()
  {
  }

  public void P1DSP_F20()
  {
  }

  public void P1DSP_F21()
  {
  }

  public void P1DSP_F22()
  {
  }

  public void P1DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P1 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P1 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P1DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P1DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P1DSP_FROLLU();
        break;
      case '\u00f1':
        P1DSP_FENTER();
        break;
    }
  }

  /**
  * P1 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P1DSP_FROLLD()
  {
  }

  /**
  * P1 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P1DSP_FROLLU()
  {
  }

  /**
  * P1 X0E78R - <ENTER> Handles enter key
  */
  public void P1DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P2 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P2DSP()
  {
    P2DSP_INZ();
    COMICF1();
    SDSP.write(P2DSP_getWriteNames(), P2DSP_getReadNames());
    SDSP.read(P2DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P2DSPpostExtra();
    P2DSP_CHK();
  }

  public void P2DSP_INZ()
  {
  }

  public void P2DSPpostExtra()
  {
  }

  /**
  * P2 CHK - dispatches the pressed function key
  */
  public void P2DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P2DSP_F03();
        break;
      case '4':
        P2DSP_F04();
        break;
      case '5':
        P2DSP_F05();
        break;
      case '6':
        P2DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P2DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P2DSP_X0E78R();
        break;
      case '9':
        P2DSP_F09();
        break;
      case ':':
        P2DSP_F10();
        break;
      case ';':
        P2DSP_F11();
        break;
      case '<':
        P2DSP_F12();
        break;
      case '\u00b1':
        P2DSP_F13();
        break;
      case '\u00b2':
        P2DSP_F14();
        break;
      case '\u00b3':
        P2DSP_F15();
        break;
      case '\u00b4':
        P2DSP_F16();
        break;
      case '\u00b5':
        P2DSP_F17();
        break;
      case '\u00b6':
        P2DSP_F18();
        break;
      case '\u00b7':
        P2DSP_F19();
        break;
      case '\u00b8':
        P2DSP_F20();
        break;
      case '\u00b9':
        P2DSP_F21();
        break;
      case '\u00ba':
        P2DSP_F22();
        break;
      case '\u00bb':
        P2DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P2DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P2DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P2 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P2DSP_F03()
  {
    PxDSP_F03();
  }

  public void P2DSP_F04()
  {
    P2PMT();
  }

  public boolean P2PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P2DSP_F05()
  {
    picSetMethod('I');
  }

  public void P2DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P2DSP_F09()
  {
  }

  public void P2DSP_F10()
  {
  }

  public void P2DSP_F11()
  {
  }

  public void P2DSP_F12()
  {
  }

  public void P2DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P2DSP_F14()
  {
  }

  public void P2DSP_F15()
  {
  }

  public void P2DSP_F16()
  {
  }

  public void P2DSP_F17()
  {
  }

  public void P2DSP_F18()
  {
  }

  public void P2DSP_F19()
  {
  }

  public void P2DSP_F20()
  {
  }

  public void P2DSP_F21()
  {
  }

  public void P2DSP_F22()
  {
  }

  public void P2DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P2 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P2 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P2DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P2DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P2DSP_FROLLU();
        break;
      case '\u00f1':
        P2DSP_FENTER();
        break;
    }
  }

  /**
  * P2 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P2DSP_FROLLD()
  {
  }

  /**
  * P2 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P2DSP_FROLLU()
  {
  }

  /**
  * P2 X0E78R - <ENTER> Handles enter key
  */
  public void P2DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P3 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P3DSP()
  {
    P3DSP_INZ();
    COMICF1();
    SDSP.write(P3DSP_getWriteNames(), P3DSP_getReadNames());
    SDSP.read(P3DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P3DSPpostExtra();
    P3DSP_CHK();
  }

  public void P3DSP_INZ()
  {
  }

  public void P3DSPpostExtra()
  {
  }

  /**
  * P3 CHK - dispatches the pressed function key
  */
  public void P3DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P3DSP_F03();
        break;
      case '4':
        P3DSP_F04();
        break;
      case '5':
        P3DSP_F05();
        break;
      case '6':
        P3DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P3DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P3DSP_X0E78R();
        break;
      case '9':
        P3DSP_F09();
        break;
      case ':':
        P3DSP_F10();
        break;
      case ';':
        P3DSP_F11();
        break;
      case '<':
        P3DSP_F12();
        break;
      case '\u00b1':
        P3DSP_F13();
        break;
      case '\u00b2':
        P3DSP_F14();
        break;
      case '\u00b3':
        P3DSP_F15();
        break;
      case '\u00b4':
        P3DSP_F16();
        break;
      case '\u00b5':
        P3DSP_F17();
        break;
      case '\u00b6':
        P3DSP_F18();
        break;
      case '\u00b7':
        P3DSP_F19();
        break;
      case '\u00b8':
        P3DSP_F20();
        break;
      case '\u00b9':
        P3DSP_F21();
        break;
      case '\u00ba':
        P3DSP_F22();
        break;
      case '\u00bb':
        P3DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P3DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P3DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P3 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P3DSP_F03()
  {
    PxDSP_F03();
  }

  public void P3DSP_F04()
  {
    P3PMT();
  }

  public boolean P3PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P3DSP_F05()
  {
    picSetMethod('I');
  }

  public void P3DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P3DSP_F09()
  {
  }

  public void P3DSP_F10()
  {
  }

  public void P3DSP_F11()
  {
  }

  public void P3DSP_F12()
  {
  }

  public void P3DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P3DSP_F14()
  {
  }

  public void P3DSP_F15()
  {
  }

  public void P3DSP_F16()
  {
  }

  public void P3DSP_F17()
  {
  }

  public void P3DSP_F18()
  {
  }

  public void P3DSP_F19()
  {
  }

  public void P3DSP_F20()
  {
  }

  public void P3DSP_F21()
  {
  }

  public void P3DSP_F22()
  {
  }

  public void P3DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P3 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P3 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P3DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P3DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P3DSP_FROLLU();
        break;
      case '\u00f1':
        P3DSP_FENTER();
        break;
    }
  }

  /**
  * P3 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P3DSP_FROLLD()
  {
  }

  /**
  * P3 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P3DSP_FROLLU()
  {
  }

  /**
  * P3 X0E78R - <ENTER> Handles enter key
  */
  public void P3DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P4 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P4DSP()
  {
    P4DSP_INZ();
    COMICF1();
    SDSP.write(P4DSP_getWriteNames(), P4DSP_getReadNames());
    SDSP.read(P4DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P4DSPpostExtra();
    P4DSP_CHK();
  }

  public void P4DSP_INZ()
  {
  }

  public void P4DSPpostExtra()
  {
  }

  /**
  * P4 CHK - dispatches the pressed function key
  */
  public void P4DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P4DSP_F03();
        break;
      case '4':
        P4DSP_F04();
        break;
      case '5':
        P4DSP_F05();
        break;
      case '6':
        P4DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P4DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P4DSP_X0E78R();
        break;
      case '9':
        P4DSP_F09();
        break;
      case ':':
        P4DSP_F10();
        break;
      case ';':
        P4DSP_F11();
        break;
      case '<':
        P4DSP_F12();
        break;
      case '\u00b1':
        P4DSP_F13();
        break;
      case '\u00b2':
        P4DSP_F14();
        break;
      case '\u00b3':
        P4DSP_F15();
        break;
      case '\u00b4':
        P4DSP_F16();
        break;
      case '\u00b5':
        P4DSP_F17();
        break;
      case '\u00b6':
        P4DSP_F18();
        break;
      case '\u00b7':
        P4DSP_F19();
        break;
      case '\u00b8':
        P4DSP_F20();
        break;
      case '\u00b9':
        P4DSP_F21();
        break;
      case '\u00ba':
        P4DSP_F22();
        break;
      case '\u00bb':
        P4DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P4DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P4DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P4 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P4DSP_F03()
  {
    PxDSP_F03();
  }

  public void P4DSP_F04()
  {
    P4PMT();
  }

  public boolean P4PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P4DSP_F05()
  {
    picSetMethod('I');
  }

  public void P4DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P4DSP_F09()
  {
  }

  public void P4DSP_F10()
  {
  }

  public void P4DSP_F11()
  {
  }

  public void P4DSP_F12()
  {
  }

  public void P4DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P4DSP_F14()
  {
  }

  public void P4DSP_F15()
  {
  }

  public void P4DSP_F16()
  {
  }

  public void P4DSP_F17()
  {
  }

  public void P4DSP_F18()
  {
  }

  public void P4DSP_F19()
  {
  }

  public void P4DSP_F20()
  {
  }

  public void P4DSP_F21()
  {
  }

  public void P4DSP_F22()
  {
  }

  public void P4DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P4 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P4 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P4DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P4DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P4DSP_FROLLU();
        break;
      case '\u00f1':
        P4DSP_FENTER();
        break;
    }
  }

  /**
  * P4 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P4DSP_FROLLD()
  {
  }

  /**
  * P4 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P4DSP_FROLLU()
  {
  }

  /**
  * P4 X0E78R - <ENTER> Handles enter key
  */
  public void P4DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P5 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P5DSP()
  {
    P5DSP_INZ();
    COMICF1();
    SDSP.write(P5DSP_getWriteNames(), P5DSP_getReadNames());
    SDSP.read(P5DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P5DSPpostExtra();
    P5DSP_CHK();
  }

  public void P5DSP_INZ()
  {
  }

  public void P5DSPpostExtra()
  {
  }

  /**
  * P5 CHK - dispatches the pressed function key
  */
  public void P5DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P5DSP_F03();
        break;
      case '4':
        P5DSP_F04();
        break;
      case '5':
        P5DSP_F05();
        break;
      case '6':
        P5DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P5DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P5DSP_X0E78R();
        break;
      case '9':
        P5DSP_F09();
        break;
      case ':':
        P5DSP_F10();
        break;
      case ';':
        P5DSP_F11();
        break;
      case '<':
        P5DSP_F12();
        break;
      case '\u00b1':
        P5DSP_F13();
        break;
      case '\u00b2':
        P5DSP_F14();
        break;
      case '\u00b3':
        P5DSP_F15();
        break;
      case '\u00b4':
        P5DSP_F16();
        break;
      case '\u00b5':
        P5DSP_F17();
        break;
      case '\u00b6':
        P5DSP_F18();
        break;
      case '\u00b7':
        P5DSP_F19();
        break;
      case '\u00b8':
        P5DSP_F20();
        break;
      case '\u00b9':
        P5DSP_F21();
        break;
      case '\u00ba':
        P5DSP_F22();
        break;
      case '\u00bb':
        P5DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P5DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P5DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P5 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P5DSP_F03()
  {
    PxDSP_F03();
  }

  public void P5DSP_F04()
  {
    P5PMT();
  }

  public boolean P5PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P5DSP_F05()
  {
    picSetMethod('I');
  }

  public void P5DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P5DSP_F09()
  {
  }

  public void P5DSP_F10()
  {
  }

  public void P5DSP_F11()
  {
  }

  public void P5DSP_F12()
  {
  }

  public void P5DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P5DSP_F14()
  {
  }

  public void P5DSP_F15()
  {
  }

  public void P5DSP_F16()
  {
  }

  public void P5DSP_F17()
  {
  }

  public void P5DSP_F18()
  {
  }

  public void P5DSP_F19()
  {
  }

  public void P5DSP_F20()
  {
  }

  public void P5DSP_F21()
  {
  }

  public void P5DSP_F22()
  {
  }

  public void P5DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P5 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P5 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P5DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P5DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P5DSP_FROLLU();
        break;
      case '\u00f1':
        P5DSP_FENTER();
        break;
    }
  }

  /**
  * P5 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P5DSP_FROLLD()
  {
  }

  /**
  * P5 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P5DSP_FROLLU()
  {
  }

  /**
  * P5 X0E78R - <ENTER> Handles enter key
  */
  public void P5DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P6 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P6DSP()
  {
    P6DSP_INZ();
    COMICF1();
    SDSP.write(P6DSP_getWriteNames(), P6DSP_getReadNames());
    SDSP.read(P6DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P6DSPpostExtra();
    P6DSP_CHK();
  }

  public void P6DSP_INZ()
  {
  }

  public void P6DSPpostExtra()
  {
  }

  /**
  * P6 CHK - dispatches the pressed function key
  */
  public void P6DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P6DSP_F03();
        break;
      case '4':
        P6DSP_F04();
        break;
      case '5':
        P6DSP_F05();
        break;
      case '6':
        P6DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P6DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P6DSP_X0E78R();
        break;
      case '9':
        P6DSP_F09();
        break;
      case ':':
        P6DSP_F10();
        break;
      case ';':
        P6DSP_F11();
        break;
      case '<':
        P6DSP_F12();
        break;
      case '\u00b1':
        P6DSP_F13();
        break;
      case '\u00b2':
        P6DSP_F14();
        break;
      case '\u00b3':
        P6DSP_F15();
        break;
      case '\u00b4':
        P6DSP_F16();
        break;
      case '\u00b5':
        P6DSP_F17();
        break;
      case '\u00b6':
        P6DSP_F18();
        break;
      case '\u00b7':
        P6DSP_F19();
        break;
      case '\u00b8':
        P6DSP_F20();
        break;
      case '\u00b9':
        P6DSP_F21();
        break;
      case '\u00ba':
        P6DSP_F22();
        break;
      case '\u00bb':
        P6DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P6DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P6DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P6 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P6DSP_F03()
  {
    PxDSP_F03();
  }

  public void P6DSP_F04()
  {
    P6PMT();
  }

  public boolean P6PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P6DSP_F05()
  {
    picSetMethod('I');
  }

  public void P6DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P6DSP_F09()
  {
  }

  public void P6DSP_F10()
  {
  }

  public void P6DSP_F11()
  {
  }

  public void P6DSP_F12()
  {
  }

  public void P6DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P6DSP_F14()
  {
  }

  public void P6DSP_F15()
  {
  }

  public void P6DSP_F16()
  {
  }

  public void P6DSP_F17()
  {
  }

  public void P6DSP_F18()
  {
  }

  public void P6DSP_F19()
  {
  }

  public void P6DSP_F20()
  {
  }

  public void P6DSP_F21()
  {
  }

  public void P6DSP_F22()
  {
  }

  public void P6DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P6 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P6 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P6DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P6DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P6DSP_FROLLU();
        break;
      case '\u00f1':
        P6DSP_FENTER();
        break;
    }
  }

  /**
  * P6 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P6DSP_FROLLD()
  {
  }

  /**
  * P6 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P6DSP_FROLLU()
  {
  }

  /**
  * P6 X0E78R - <ENTER> Handles enter key
  */
  public void P6DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P7 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P7DSP()
  {
    P7DSP_INZ();
    COMICF1();
    SDSP.write(P7DSP_getWriteNames(), P7DSP_getReadNames());
    SDSP.read(P7DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P7DSPpostExtra();
    P7DSP_CHK();
  }

  public void P7DSP_INZ()
  {
  }

  public void P7DSPpostExtra()
  {
  }

  /**
  * P7 CHK - dispatches the pressed function key
  */
  public void P7DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P7DSP_F03();
        break;
      case '4':
        P7DSP_F04();
        break;
      case '5':
        P7DSP_F05();
        break;
      case '6':
        P7DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P7DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P7DSP_X0E78R();
        break;
      case '9':
        P7DSP_F09();
        break;
      case ':':
        P7DSP_F10();
        break;
      case ';':
        P7DSP_F11();
        break;
      case '<':
        P7DSP_F12();
        break;
      case '\u00b1':
        P7DSP_F13();
        break;
      case '\u00b2':
        P7DSP_F14();
        break;
      case '\u00b3':
        P7DSP_F15();
        break;
      case '\u00b4':
        P7DSP_F16();
        break;
      case '\u00b5':
        P7DSP_F17();
        break;
      case '\u00b6':
        P7DSP_F18();
        break;
      case '\u00b7':
        P7DSP_F19();
        break;
      case '\u00b8':
        P7DSP_F20();
        break;
      case '\u00b9':
        P7DSP_F21();
        break;
      case '\u00ba':
        P7DSP_F22();
        break;
      case '\u00bb':
        P7DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P7DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P7DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }
}
