/*
 * Gives programs a shared base layer on top of Modification: rounding wrappers, many overloads
 * that turn MvxString and char arguments into String before passing them to the SRCOMRCM message
 * object, a stream-file check, reflective lookup of table fields, and bookmark storage in the
 * session. It also declares a large set of public working fields and six module objects, each
 * built with this instance as its argument when the instance is created. Message state runs
 * through the MSGID and MSGDTA fields: COMASF writes its result code into MSGID, and the
 * no-argument COMPMQ reads both fields. getVarList reports the module objects, and clearInstance
 * resets the working fields after the superclass has done its own reset.
 */
package mvx.app.common;

import java.lang.reflect.Field;
import java.util.Vector;

import mvx.app.plist.cPXAUTCHK;
import mvx.app.util.cSRCOMADJ;
import mvx.app.util.cSRCOMDAT;
import mvx.app.util.cSRCOMDFM;
import mvx.app.util.cSRCOMNUM;
import mvx.app.util.cSRCOMRCM;
import mvx.db.common.GenericMDB;
import mvx.db.search.DbUtil;
import mvx.out.common.GenericOUT;
import mvx.runtime.Bookmark;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.MvxStruct;

public class MvxCoreFunc extends Modification {

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";

  /**
   * Passes straight to the SRCOMADJ module object; how the value is rounded to dec places is
   * decided there.
   */
  public double mvxHalfAdjust(double num, int dec) {
    return SRCOMADJ.halfAdjust(num, dec);
  }

  /**
   * The int overload casts whatever halfAdjust returns back to int, so any fractional part left in
   * that result is truncated toward zero.
   */
  public int mvxHalfAdjust(int num, int dec) {
    return (int) SRCOMADJ.halfAdjust(num, dec);
  }

  /**
   * Like mvxDownAdjust, this only delegates to the SRCOMADJ module object and adds no checks of
   * its own.
   */
  public double mvxUpAdjust(double num, int dec) {
    return SRCOMADJ.upAdjust(num, dec);
  }

  public double mvxDownAdjust(double num, int dec) {
    return SRCOMADJ.downAdjust(num, dec);
  }

  @Override
  protected void logTransactionAbort(String trans, String MSGID, String MSGDTA) {
    // The abort is always logged at debug level, even when MSGID is null.
    KQLOG.D("Transaction '" + trans + "' aborted [MSGID=" + MSGID + ", MSGDTA=" + MSGDTA +"]");
    // A return message is sent only when a message ID exists, and it uses an empty message-file
    // argument. A null MSGID produces just the log line above.
    if(MSGID != null) {
      COMRTM(MSGID, "", MSGDTA);
    }
  }


  public void COMDAT() {
    SRCOMDAT.COMDAT();
  }

  public void COMDFM() {
    SRCOMDFM.COMDFM();
  }

  /**
   * Uses the current contents of the MSGID and MSGDTA fields, so callers must fill them before
   * calling this overload.
   */
  public void COMPMQ() {
    SRCOMRCM.COMPMQ(MSGID.toString(), MSGDTA.toString());
  }

  public void COMPMQ(String messageID) {
    SRCOMRCM.COMPMQ(messageID);
  }

  /**
   * Each MvxString overload calls toString() on its arguments, so passing a null MvxString throws
   * NullPointerException before SRCOMRCM is reached.
   */
  public void COMPMQ(MvxString messageID) {
    SRCOMRCM.COMPMQ(messageID.toString());
  }

  public void COMPMQ(String messageID, String messageData) {
    SRCOMRCM.COMPMQ(messageID, messageData);
  }

  public void COMPMQ(String messageID, MvxString messageData) {
    SRCOMRCM.COMPMQ(messageID, messageData.toString());
  }

  public void COMPMQ(String messageID, MvxString messageData_1, MvxString messageData_2,
                     MvxString messageData_3, MvxString messageData_4) {
    SRCOMRCM.COMPMQ(
                    messageID,
                    messageData_1.toString(),
                    messageData_2.toString(),
                    messageData_3.toString(),
                    messageData_4.toString());
  }

  public void COMPMQ(MvxString messageID, String messageData) {
    SRCOMRCM.COMPMQ(messageID.toString(), messageData);
  }

  public void COMPMQ(MvxString messageID, MvxString messageData) {
    SRCOMRCM.COMPMQ(messageID.toString(), messageData.toString());
  }

  public void COMPMQ(String messageID, String messageData_1, MvxString messageData_2) {
    SRCOMRCM.COMPMQ(messageID, messageData_1, messageData_2.toString());
  }

  public void COMPMQ(MvxString messageID, String messageData_1, String messageData_2) {
    SRCOMRCM.COMPMQ(messageID.toString(), messageData_1, messageData_2);
  }

  public void COMPMQ(String messageID, String messageData_1, String messageData_2) {
    SRCOMRCM.COMPMQ(messageID, messageData_1, messageData_2);
  }

  public void COMPMQ(
                     String messageID,
                     String messageData_1,
                     String messageData_2,
                     String messageData_3) {
    SRCOMRCM.COMPMQ(messageID, messageData_1, messageData_2, messageData_3);
  }

  public void COMPMQ(
                     MvxString messageID,
                     String messageData_1,
                     String messageData_2,
                     String messageData_3) {
    SRCOMRCM.COMPMQ(
                    messageID.toString(),
                    messageData_1,
                    messageData_2,
                    messageData_3);
  }

  public void COMPMQ(
                     String messageID,
                     String messageData_1,
                     String messageData_2,
                     String messageData_3,
                     String messageData_4) {
    SRCOMRCM.COMPMQ(
                    messageID,
                    messageData_1,
                    messageData_2,
                    messageData_3,
                    messageData_4);
  }

  /**
   * Each char is turned into a one-character String by concatenation; for example, '1' is passed
   * as "1".
   */
  public void COMPMQ(String messageID, char messageData_1) {
    SRCOMRCM.COMPMQ(messageID, ""+messageData_1);
  }

  public void COMPMQ(String messageID, char messageData_1, char messageData_2) {
    SRCOMRCM.COMPMQ(messageID, ""+messageData_1, ""+messageData_2);
  }

  public void COMPMQ(String messageID, char messageData_1, char messageData_2, char messageData_3) {
    SRCOMRCM.COMPMQ(messageID, ""+messageData_1, ""+messageData_2, ""+messageData_3);
  }

  public void COMPMQ(String messageID, char messageData_1, char messageData_2,
                     char messageData_3,char messageData_4) {
    SRCOMRCM.COMPMQ(messageID, ""+messageData_1, ""+messageData_2, ""+messageData_3, ""+messageData_4);
  }

  public void COMPMQ_MSGLVL(String msgNr, String xPRV, String par1) {
  }


  /**
   * Like the COMRTM overloads below, this takes no arguments and works only through the SRCOMRCM
   * module object.
   */
  public void COMRCM() {
    SRCOMRCM.COMRCM();
  }


  public void COMRTM() {
    SRCOMRCM.COMRTM();
  }


  public void COMRTM(String MSGID, String MSGF) {
    SRCOMRCM.COMRTM(MSGID,MSGF);
  }


  public void COMRTM(String MSGID, String MSGF, String MSGDTA) {
    SRCOMRCM.COMRTM(MSGID,MSGF,MSGDTA);
  }

  /**
   * The MvxString overloads of COMRTM convert to String with toString() and otherwise match the
   * String versions, so the behaviour is identical whichever argument types are used.
   */
  public void COMRTM(String MSGID, String MSGF, MvxString MSGDTA) {
    SRCOMRCM.COMRTM(MSGID,MSGF,MSGDTA.toString());
  }


  public void COMRTM(MvxString MSGID, String MSGF) {
    SRCOMRCM.COMRTM(MSGID.toString(),MSGF);

  }

  public void COMRTM(MvxString MSGID, MvxString MSGF) {
    SRCOMRCM.COMRTM(MSGID.toString(),MSGF.toString());
  }


  public void COMRTM(MvxString MSGID, MvxString MSGF, String MSGDTA) {
    SRCOMRCM.COMRTM(MSGID.toString(),MSGF.toString(),MSGDTA);
  }

  public void COMRTM(MvxString MSGID, String MSGF, String MSGDTA) {
    SRCOMRCM.COMRTM(MSGID.toString(),MSGF,MSGDTA);
  }

  public void COMRTM(MvxString MSGID, String MSGF, MvxString MSGDTA) {
    SRCOMRCM.COMRTM(MSGID.toString(),MSGF, MSGDTA.toString());
  }


  public void COMRTM(String MSGID,String MSGF,String  MSGDT1,String  MSGDT2,String  MSGDT3){
    SRCOMRCM.COMRTM  (MSGID, MSGF, MSGDT1, MSGDT2, MSGDT3);
  }


  public void COMSTK(){
    // PXPGNM is a 10-character field, so its trailing blanks are trimmed first; a value "ABC"
    // padded to ten characters is looked up as "ABC".
    if ( existsInCallStack(PXPGNM.toStringRTrim() ) ) {
      // PXSTER is the result flag: '1' when the program is found in the call stack and '0' when it
      // is not. It is never left at its blank default after this call.
      PXSTER = '1';
    }
    else {
      PXSTER = '0';
    }
  }

  /**
   * Scratch buffer of 26 characters that COMASF reuses on every call, so its contents hold only
   * until the next call.
   */
  private MvxString COMASFFILE = new MvxString(26);
  public void COMASF(MvxString BJNO, MvxString fileName) {
    // Clearing the buffer and setting the append position back to 0 makes BJNO and fileName start
    // at the beginning of the buffer. Without this, the second call would append after the first
    // call's text.
    COMASFFILE.clear();
    COMASFFILE.setAppendPos(0);
    COMASFFILE.append(BJNO);
    COMASFFILE.append(fileName);
    // MSGID and MSGDTA are cleared first so that a blank MSGID afterward means the file exists and
    // is both readable and writable.
    MSGID.clear();
    MSGDTA.clear();
    String streamFile = COMASFFILE.toStringRTrim();
    if(!GenericOUT.streamFileExists(streamFile )) {
      // "CR_0027" is exactly seven characters, which fits MSGID's size of 7.
      MSGID.moveLeftPad("CR_0027");
    }else if(!GenericOUT.streamFileIsReadable(streamFile) || !GenericOUT.streamFileIsWritable(streamFile )) {
      MSGID.moveLeftPad("CR_0028");
    }
  }

  /**
   * Looks up the public field whose name is tableName without its first character; for example,
   * "ABC" is looked up as field "BC". tableName must have at least one character, because
   * substring(1) on an empty string throws StringIndexOutOfBoundsException, and no catch below
   * handles it.
   */
  public String getPrimaryKeyForTable(String tableName) {
    if(tableName == null) {
      return null;
    }
    try {
      // getField finds only public fields, including inherited ones, on the runtime class, so
      // subclasses can expose tables by declaring public GenericMDB fields.
      Field f = getClass().getField(tableName.substring(1));
      // If the field holds anything other than a GenericMDB, the cast throws ClassCastException,
      // which is not among the exceptions caught below.
      GenericMDB db = (GenericMDB) f.get(this);
      String key = DbUtil.extractKeyStringFromRecord(db);
      return key;
    } catch (SecurityException e) {
      KQLOG.EX("No access to field", e);
    } catch (NoSuchFieldException e) {
      KQLOG.EX("Unknown db field", e);
    } catch (IllegalArgumentException e) {
      KQLOG.EX("No access to field", e);
    } catch (IllegalAccessException e) {
      KQLOG.EX("No access to field", e);
    }
    // Every caught failure is logged with its exception and ends here, so callers get null both
    // for a null name and for a lookup that failed.
    return null;
  }

  /**
   * Uses the same first-character-dropping field lookup as getPrimaryKeyForTable, but returns the
   * record object itself rather than its key string.
   */
  public GenericMDB getTable(String tableName) {
    if(tableName == null) {
      return null;
    }
    try {
      Field f = getClass().getField(tableName.substring(1));
      GenericMDB db = (GenericMDB) f.get(this);
      return db;
    } catch (SecurityException e) {
      KQLOG.EX("No access to field", e);
    } catch (NoSuchFieldException e) {
      // A missing field counts as an ordinary "not found" result here: it is logged only when
      // KQLOG channel 1024 is enabled, and that check also avoids building the message otherwise.
      if(KQLOG.isLoggingC(1024)) {
        KQLOG.C(1024, "Table not found " + e);
      }
    } catch (IllegalArgumentException e) {
      KQLOG.EX("No access to field", e);
    } catch (IllegalAccessException e) {
      KQLOG.EX("No access to field", e);
    }
    return null;
  }

  /**
   * Concept name that controls the detailed log entry written when a bookmark is stored.
   */
  private static final String CONCEPT_FND_BOOKMARK_ADDTOSESSION = "fnd.bookmark.addToSession";

  /**
   * Short form that passes an empty view and null start-panel fields into the full setBookmark.
   */
  public void setBookmark(String program, String panelSequence, boolean includeStartPanel, char startPanel, int inquiryType, char panel, String focusFieldName, String tableName, String keyFields, String option) {
    setBookmark(program, panelSequence, includeStartPanel, startPanel, inquiryType, "", panel, focusFieldName, tableName, keyFields, null, option);
  }

  public void setBookmark(String program, String panelSequence, boolean includeStartPanel, char startPanel, int inquiryType, String view, char panel, String focusFieldName, String tableName, String keyFields, String startPanelFields, String option) {
    // Any existing bookmark is removed first, and the new one is stored under the same "bookmark"
    // key, so the session holds at most one bookmark through these methods.
    removeBookmark();
    Bookmark bookmark = new Bookmark();
    bookmark.set(program, panelSequence, includeStartPanel, startPanel, inquiryType, view, panel, focusFieldName, tableName, keyFields, startPanelFields, option);
    session.setSessionObject("bookmark", bookmark);
    // The concept check comes first so the long message string is built only when that concept is
    // enabled.
    if (KQLOG.isConceptEnabled(CONCEPT_FND_BOOKMARK_ADDTOSESSION)) {
      KQLOG.concept(CONCEPT_FND_BOOKMARK_ADDTOSESSION, "Bookmark added to the session - program: [" + program + "], " + "table name: [" + tableName + "], " + "key fields: [" + keyFields + "], " + "start panel fields: [" + startPanelFields + "], " + "option: [" + option + "], " + "panel sequence: [" + panelSequence + "], " + "include start panel: [" + includeStartPanel + "], " + "start panel: [" + startPanel + "], " + "inquiry type: [" + inquiryType + "], " + "view: [" + view + "], " + "panel: [" + panel + "]\n" + "focus field name: [" + focusFieldName + "]");
    }
  }

  public void removeBookmark() {
    session.removeSessionObject("bookmark");
  }

  /**
   * Reads the same "bookmark" session key that setBookmark writes and casts the object to
   * Bookmark.
   */
  public Bookmark getBookmark() {
    return (Bookmark) session.getSessionObject("bookmark");
  }

  public boolean bookmarkInSession() {
    return getBookmark() != null;
  }

  public boolean bookmarkInSession(String program) {
    Bookmark bookmark = getBookmark();
    // The null check short-circuits, so the program comparison runs only when a bookmark exists
    // and no NullPointerException can come from a missing bookmark.
    return bookmark != null && bookmark.getProgram().EQ(program);
  }

  public boolean bookmarkInSession(MvxString program) {
    Bookmark bookmark = getBookmark();
    return bookmark != null && bookmark.getProgram().EQ(program);
  }

  // Common module objects
  public cSRCOMNUM SRCOMNUM = new cSRCOMNUM(this);
  /**
   * These module objects are built with this instance during field initialization and are listed
   * again in getVarList, which must stay in step with them.
   */
  public cSRCOMADJ SRCOMADJ = new cSRCOMADJ(this);
  public cPXAUTCHK PXAUTCHK = new cPXAUTCHK(this);
  public cSRCOMRCM SRCOMRCM = new cSRCOMRCM(this);

  public cSRCOMDAT SRCOMDAT = new cSRCOMDAT(this);
  public cSRCOMDFM SRCOMDFM = new cSRCOMDFM(this);
  /**
   * The PX and P fields below are public working fields; the module objects receive this instance,
   * so code holding it can read and set them directly. Their MvxString sizes fix how many
   * characters each field holds.
   */
  public char    PXFKEY   =  ' ';
  public MvxString  PXFILE  = new MvxString(10);
  public MvxString  PXMBR   = new MvxString(10);
  public char    PXOPT    =  ' ';
  public char    PXF11    =  ' ';
  public char    PXF12    =  ' ';
  public MvxString  PXTPGM  = new MvxString(10);
  public MvxString  PXCPOS  = new MvxString(3);
  public MvxString  PXCLIN  = new MvxString(3);
  public MvxString  PXMSGF  = new MvxString(10);
  public MvxString  PXRFMT  = new MvxString(10);
  public char    PXMUFP   = ' ';
  public MvxString  PXDALO  = new MvxString(10);
  public MvxString  PXDALI  = new MvxString(10);
  public MvxString  PXCALV  = new MvxString(6);
  public MvxString  PXTIMS  = new MvxString(17);
  public MvxString  PADAT   = new MvxString(8);
  public int      PDATE  ;
  public int      PTIME  ;
  public MvxString  PATIM   = new MvxString(8);
  public int      PXCONO ;
  public MvxString  PXDIVI  = new MvxString(3);
  public MvxString  PXDFMI  = new MvxString(4);
  public int      PXDATI ;
  public MvxString  PXDFMO  = new MvxString(4);
  public int      PXDATO ;
  public int      PXDTER ;
  public int      PXYMD8 ;
  public int      PXUDF8 ;
  public int      PXYMD6 ;
  public int      PXUDF6 ;
  public int      PXDMY6 ;
  public int      PXMDY6 ;
  public int      PXYWD5 ;
  public int      PXCDNO ;
  public int      PXWDNO ;
  public int      PXBDNO ;
  public int      PXYDNO ;
  public int      PXWDPC ;
  public int      PXBDAY ;
  public int      PXCYP1 ;
  public int      PXCYP2 ;
  public int      PXCYP3 ;
  public int      PXCYP4 ;
  public int      PXCYP5 ;
  public int      PXGDAY ;
  public int      PXGDNO ;
  public int      PXDDAY ;
  public int      PXDDNO ;
  public MvxString  PXDFM1  = new MvxString(3);
  public MvxString  PXDFM2  = new MvxString(3);
  public MvxString  PXDFMU  = new MvxString(4);
  public MvxString  PXALPH  = new MvxString(29);
  public double    PXNUM   = 0;
  public int      PXTIME ;
  public MvxString  PXPGNM  = new MvxString(10);
  public char    PXSTCL       =  ' ';
  public char    PXSTER       =  ' ';

  /**
   * MSGDTA is created from rMSGDTA with newString(0,256), so it spans the structure's whole
   * 256-character size.
   */
  public MvxStruct rMSGDTA = new MvxStruct(256);
  public MvxString MSGDTA  = rMSGDTA.newString(0,256);
  /**
   * Holds a seven-character message ID; COMASF, COMPMQ() and logTransactionAbort's forwarding all
   * work through this field or its counterpart argument.
   */
  public MvxString MSGID  = new MvxString(7);
  public MvxString PXUOPT = new MvxString(2);
  public char PXADJC;

  public int    PXOPRM;

  public MvxString  PXFTXL = new MvxString(10);
  public MvxString  PXFTXH = new MvxString(10);
  public MvxString  PXKFLD = new MvxString(30);
  public long       PXTXID;
  public MvxString  PXTXVR = new MvxString(10);
  public int        PXFLDD;
  public int        PXDCCD;
  public char       PXDCFM  =   ' ';
  public char       PXEDTC  =   ' ';
  public MvxString  PXALFK = new MvxString(24);
  public int        PXALPG;
  public MvxString  PXALOP = new MvxString(99);
  public MvxString  PXAUPF = new MvxString(10);
  public char       PXAUER = ' ';     /* Authorisation errors. */
  public char       PXPDSE  = ' ';
  public MvxString  PXPICC = new MvxString(2);
  public MvxString  PXOPT2 = new MvxString(2);
  public MvxString  PXFNID = new MvxString(10);
  public int        CUDATE;
  public MvxString  PXTTBL  = new MvxString(123);
  public int        XI;
  public MvxString  PXLNCD = new MvxString(2);
  /**
   * newMvxStrings(7,30) creates seven strings of 30 characters. PXKVA1 to PXKVA7 are references to
   * the same array elements, so a change through either name shows up through the other.
   */
  public MvxString  PXKVA [] = MvxLang.newMvxStrings(7,30);
    public MvxString  PXKVA1 = PXKVA[0];
    public MvxString  PXKVA2 = PXKVA[1];
    public MvxString  PXKVA3 = PXKVA[2];
    public MvxString  PXKVA4 = PXKVA[3];
    public MvxString  PXKVA5 = PXKVA[4];
    public MvxString  PXKVA6 = PXKVA[5];
    public MvxString  PXKVA7 = PXKVA[6];
  /**
   * Same pattern as PXKVA: seven two-character strings with numbered aliases for each element.
   */
  public MvxString  PXKTY[] = MvxLang.newMvxStrings(7,2);
    public MvxString  PXKTY1 = PXKTY[0];
    public MvxString  PXKTY2 = PXKTY[1];
    public MvxString  PXKTY3 = PXKTY[2];
    public MvxString  PXKTY4 = PXKTY[3];
    public MvxString  PXKTY5 = PXKTY[4];
    public MvxString  PXKTY6 = PXKTY[5];
    public MvxString  PXKTY7 = PXKTY[6];
  /**
   * Seven ten-character strings; PXFLD1 to PXFLD7 are references to the elements, not copies.
   */
  public MvxString  PXFLD[] = MvxLang.newMvxStrings(7,10) ;
    public MvxString  PXFLD1 = PXFLD[0];
    public MvxString  PXFLD2 = PXFLD[1];
    public MvxString  PXFLD3 = PXFLD[2];
    public MvxString  PXFLD4 = PXFLD[3];
    public MvxString  PXFLD5 = PXFLD[4];
    public MvxString  PXFLD6 = PXFLD[5];
    public MvxString  PXFLD7 = PXFLD[6];
  /**
   * Seven 50-character strings, again with numbered aliases that share the array elements.
   */
  public MvxString  PXFVA[] = MvxLang.newMvxStrings(7,50);
    public MvxString  PXFVA1 = PXFVA[0];
    public MvxString  PXFVA2 = PXFVA[1];
    public MvxString  PXFVA3 = PXFVA[2];
    public MvxString  PXFVA4 = PXFVA[3];
    public MvxString  PXFVA5 = PXFVA[4];
    public MvxString  PXFVA6 = PXFVA[5];
    public MvxString  PXFVA7 = PXFVA[6];

  //--------------------------------------------------------------------------
  // Definition of constant Variables
  //--------------------------------------------------------------------------
  public static final char FENTER  =  (char)241;  // X'F1'  Enter Key
  public static final char FROLLU  =  (char)245;  // X'F5'  Rollup Key
  public static final char FROLLD  =  (char)244;  // X'F4'  Rolldown Key
  public static final char HELP    =  (char)243;  // X'F3'  Help Key
  public static final char PRint   =  (char)246;  // X'F6'  Print Key
  public static final char BSPACE  =  (char)248;  // X'F8'  Backspace Key
  public static final char CLEAR   =  (char)189;  // X'BD'  Clear Key

  /**
   * F01 to F12 are consecutive character codes starting at '1', so F10 to F12 fall on ':', ';' and
   * '<' rather than on digits. F13 to F24 are likewise consecutive, from 177 to 188.
   */
  public static final char F01     =  '1';        // X'31'  PF Key 1
  public static final char F02     =  '2';        // X'32'  PF Key 2
  public static final char F03     =  '3';        // X'33'  PF Key 3
  public static final char F04     =  '4';        // X'34'  PF Key 4
  public static final char F05     =  '5';        // X'35'  PF Key 5
  public static final char F06     =  '6';        // X'36'  PF Key 6
  public static final char F07     =  '7';        // X'37'  PF Key 7
  public static final char F08     =  '8';        // X'38'  PF Key 8
  public static final char F09     =  '9';        // X'39'  PF Key 9
  public static final char F10     =  ':';        // X'3A'  PF Key 10
  public static final char F11     =  ';';        // X'3B'  PF Key 11
  public static final char F12     =  '<';        // X'3C'  PF Key 12
  public static final char F13     =  (char)177;  // X'B1'  PF Key 13
  public static final char F14     =  (char)178;  // X'B2'  PF Key 14
  public static final char F15     =  (char)179;  // X'B3'  PF Key 15
  public static final char F16     =  (char)180;  // X'B4'  PF Key 16
  public static final char F17     =  (char)181;  // X'B5'  PF Key 17
  public static final char F18     =  (char)182;  // X'B6'  PF Key 18
  public static final char F19     =  (char)183;  // X'B7'  PF Key 19
  public static final char F20     =  (char)184;  // X'B8'  PF Key 20
  public static final char F21     =  (char)185;  // X'B9'  PF Key 21
  public static final char F22     =  (char)186;  // X'BA'  PF Key 22
  public static final char F23     =  (char)187;  // X'BB'  PF Key 23
  public static final char F24     =  (char)188;  // X'BC'  PF Key 24

  public char    PXDSEP = ' ';
  public char    PXTSEP = ' ';
  public char    PXSUBT = ' ';
  public char    PXJOBT = ' ';

  @Override
  public void clearInstance() {
    // The superclass reset runs first, before this class resets its own fields.
    super.clearInstance();
    PXFKEY = ' ';
    PXFILE.clear();
    PXMBR.clear();
    PXOPT = ' ';
    PXF11 = ' ';
    PXF12 = ' ';
    PXTPGM.clear();
    PXCPOS.clear();
    PXCLIN.clear();
    PXMSGF.clear();
    PXRFMT.clear();
    PXMUFP = ' ';
    PXDALO.clear();
    PXDALI.clear();
    PXCALV.clear();
    PXTIMS.clear();
    PXCONO = 0;
    PXDIVI.clear();
    PXDFMI.clear();
    PXDATI = 0;
    PXDFMO.clear();
    PXDATO = 0;
    PXDTER = 0;
    PXYMD8 = 0;
    PXUDF8 = 0;
    PXYMD6 = 0;
    PXUDF6 = 0;
    PXDMY6 = 0;
    PXMDY6 = 0;
    PXYWD5 = 0;
    PXCDNO = 0;
    PXWDNO = 0;
    PXBDNO = 0;
    PXYDNO = 0;
    PXWDPC = 0;
    PXBDAY = 0;
    PXCYP1 = 0;
    PXCYP2 = 0;
    PXCYP3 = 0;
    PXCYP4 = 0;
    PXCYP5 = 0;
    PXGDAY = 0;
    PXGDNO = 0;
    PXDDAY = 0;
    PXDDNO = 0;
    PXDFM1.clear();
    PXDFM2.clear();
    PXDFMU.clear();
    PXALPH.clear();
    PXNUM = 0;
    PXTIME = 0;
    PXPGNM.clear();
    PXSTCL = ' ';
    PXSTER = ' ';
    // rMSGDTA and MSGDTA are both cleared even though MSGDTA was created from rMSGDTA.
    rMSGDTA.clear();
    MSGDTA.clear();
    MSGID.clear();
    PXUOPT.clear();
    // PXADJC goes back to char 0, its default value as a field, whereas most other char fields
    // here go back to a blank.
    PXADJC = 0;
    PXOPRM = 0;
    PXFTXL.clear();
    PXFTXH.clear();
    PXKFLD.clear();
    PXTXID = 0;
    PXPDSE = ' ';
    PXLNCD.clear();
    PXEDTC = ' ';
    PXDCFM = ' ';
    PXFLDD = 0;
    PXDCCD = 0;
    PXALPG = 0;
    PXAUER = ' ';
    PXALOP.clear();
    PXAUPF.clear();
    PXTXVR.clear();
    PXPICC.clear();
    PXOPT2.clear();
    PXFNID.clear();
    // Clearing through the numbered aliases clears the array elements themselves, since both names
    // refer to the same strings.
    PXKVA1.clear();
    PXKVA2.clear();
    PXKVA3.clear();
    PXKVA4.clear();
    PXKVA5.clear();
    PXKVA6.clear();
    PXKVA7.clear();
    PXKTY1.clear();
    PXKTY2.clear();
    PXKTY3.clear();
    PXKTY4.clear();
    PXKTY5.clear();
    PXKTY6.clear();
    PXKTY7.clear();
    PXFLD1.clear();
    PXFLD2.clear();
    PXFLD3.clear();
    PXFLD4.clear();
    PXFLD5.clear();
    PXFLD6.clear();
    PXFLD7.clear();
    PXFVA1.clear();
    PXFVA2.clear();
    PXFVA3.clear();
    PXFVA4.clear();
    PXFVA5.clear();
    PXFVA6.clear();
    PXFVA7.clear();
    PADAT.clear();
    PDATE= 0 ;
    PTIME= 0;
    // PXDSEP, PXTSEP, PXSUBT, PXJOBT, PXALFK, PXTTBL, XI, CUDATE and the six module objects are
    // not touched here and keep their values across a clear.
    PATIM.clear();
  }

  @Override
  public String getVarList(Vector v) {
    // Adds the six module objects to the caller's vector, in the order they are declared, and
    // returns an empty string.
    v.addElement(SRCOMNUM);
    v.addElement(SRCOMADJ);
    v.addElement(PXAUTCHK);
    v.addElement(SRCOMRCM);
    v.addElement(SRCOMDAT);
    v.addElement(SRCOMDFM);
    return "";
  }
}
