/*
 * Packs the shared X0 fields and the GDSP Z9 fields into fixed-layout control records for a client
 * link, and unpacks the client's replies back into them. Each public command method fills X0RCID,
 * X0CMDX and X0DATA. A private write method then asks a load method for a pooled buffer of the
 * layout's length, writes the fields in order and sends the bytes through blcomm. The end methods
 * also block for a reply ICFCMD. Layouts and lengths depend on clientIndex, set from the client
 * version in initComm, and on GenericDSP.charMode. init must run before any load or unload, and
 * initComm before any send or receive.
 */
package mvx.dsp.common.movexExplorer;

import java.util.StringTokenizer;

import mvx.app.common.Interactive;
import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.dsp.common.IDSP;
import mvx.os.MvxJob;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Implements IDSP by turning each call into one or more control records. Every call works on this
 * one instance's fields and records, with no locking.
 */
public class MEDSPAdapter implements IDSP {

  /**
   * One reusable record per control layout. Each load or unload swaps in a new buffer and resets
   * the cursor, so fields are always read or written strictly in layout order.
   */
  private MvxRecord icfcmd;
  private MvxRecord icfctl;
  private MvxRecord meafmt;
  private MvxRecord meacon;
  private MvxRecord meafot;
  private GenericDSP GDSP = null;

  /**
   * Supplies the buffers the load methods fill and takes back the buffers the unload methods
   * consume.
   */
  public MvxPool pool = null;
  /**
   * Gives the program message queue, the indicators, the function key PXFKEY and the LDAZZ/LDAZD
   * values used by these commands.
   */
  public Interactive WW = null;
  /**
   * Prefix joined to every record format name sent in X0DATA or X0FMT1..X0FMT5; for example,
   * prefix P and format A1 give PA1.
   */
  private String formatName = null;
  /**
   * Null until initComm runs; send, sendControl and receive dereference it.
   */
  public BLComm blcomm = null;

  /**
   * Field layouts indexed first by client generation (clientIndex), then by control format
   * (ICFCMD..MEAFOT). Each entry gives type and length, name and start position. Generation 1 adds
   * X0MSID and X0LEVL to ICFCTL, and generation 2 also adds ten fields after Z9HTYP to MEAFMT.
   * Only dumpControlformat parses these strings, and it ignores the start positions.
   */
  private final static String[][] sysRecordFormats =
    {
    {
    "A8 X0RCID 1,A10 X0CMDX 9,A10 X0DATA 19",
    "A8 X0RCID 1,A2 X0PICC 9,A132 MSG 11,A99 X0INDI 143,A8 X0FMT1 242,A8 X0FMT2 250,A8 X0FMT3 258,A8 X0FMT4 266,A8 X0FMT5 274",
    "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9CCOL 10,A20 Z9CVIS 12,A20 Z9CRW 32,A20 Z9CINV 52,A20 Z9CRI 72,A20 Z9CHI 92",
    "A8 X0RCID 1,A1 PXFKEY 9,S3.0 Z9POS 10,S3.0 Z9LEN 13,A10 Z9SFLD 16,A10 Z9PFLD 26,A1 Z9ADJU 36,A10 Z9HFLD 37,A10 Z9MSGF 47,A1 Z9HTYP 57",
    "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9FCOL 10,A10 Z9FOT1 12,A10 Z9FOT2 22,A10 Z9FOT3 32,A10 Z9FOTF 42"
    },
    {
    "A8 X0RCID 1,A10 X0CMDX 9,A10 X0DATA 19",
    "A8 X0RCID 1,A2 X0PICC 9,A132 MSG 11,A99 X0INDI 143,A8 X0FMT1 242,A8 X0FMT2 250,A8 X0FMT3 258,A8 X0FMT4 266,A8 X0FMT5 274,A7 X0MSID 282,A2 X0LEVL 289",
    "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9CCOL 10,A20 Z9CVIS 12,A20 Z9CRW 32,A20 Z9CINV 52,A20 Z9CRI 72,A20 Z9CHI 92",
    "A8 X0RCID 1,A1 PXFKEY 9,S3.0 Z9POS 10,S3.0 Z9LEN 13,A10 Z9SFLD 16,A10 Z9PFLD 26,A1 Z9ADJU 36,A10 Z9HFLD 37,A10 Z9MSGF 47,A1 Z9HTYP 57",
    "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9FCOL 10,A10 Z9FOT1 12,A10 Z9FOT2 22,A10 Z9FOT3 32,A10 Z9FOTF 42"
    },
    {
    "A8 X0RCID 1,A10 X0CMDX 9,A10 X0DATA 19",
    "A8 X0RCID 1,A2 X0PICC 9,A132 MSG 11,A99 X0INDI 143,A8 X0FMT1 242,A8 X0FMT2 250,A8 X0FMT3 258,A8 X0FMT4 266,A8 X0FMT5 274,A7 X0MSID 282,A2 X0LEVL 289",
    "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9CCOL 10,A20 Z9CVIS 12,A20 Z9CRW 32,A20 Z9CINV 52,A20 Z9CRI 72,A20 Z9CHI 92",
    "A8 X0RCID 1,A1 PXFKEY 9,S3.0 Z9POS 10,S3.0 Z9LEN 13,A10 Z9SFLD 16,A10 Z9PFLD 26,A1 Z9ADJU 36,A10 Z9HFLD 37,A10 Z9MSGF 47,A1 Z9HTYP 57,A6 Z9OBJC 58,A1 Z9FTYP 64,A7 Z9MSID 65,A8 Z9FHID 72,A1 Z9FNDC 80,A20 Z9CTGY 81,S1.0 Z9PROM 101,S1.0 Z9AGGR 102,S2.0 Z9AGDR 103,S2.0 Z9AGUR 105",
    "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9FCOL 10,A10 Z9FOT1 12,A10 Z9FOT2 22,A10 Z9FOT3 32,A10 Z9FOTF 42"
    }
  };

  /**
   * Control-format indexes used by both tables and by the switch methods below; they follow the
   * order of names in sysFormats.
   */
  public final static int ICFCMD = 0;
  public final static int ICFCTL = 1;
  public final static int MEACON = 2;
  public final static int MEAFMT = 3;
  public final static int MEAFOT = 4;
  
  /**
   * Values for clientIndex, chosen in initComm from the client version.
   */
  public final static int ULTRAMODERN = 2;
  public final static int MODERN = 1;
  public final static int YEOLDE = 0;
  private int clientIndex = 0; // client generation, set by initComm (a script player has no BLComm)

  // Indexed by client generation, then by char mode, then by control format
  private final static int sysRecFmtLengths[][][] =
    {
    {
      {28,281,111,57,51},
      {56,562,220,108,100}
    },
    {
      {28,290,111,57,51},
      {56,580,220,108,100}
    },
    {
        {28,290,111,106,51},
        {56,580,220,200,100}
    }
  };

  /**
   * Row 0 when charMode is 1, row 1 otherwise. The row 1 totals match two bytes per alphanumeric
   * position and one per zoned digit. For example, MEACON has 109 alphanumeric positions and 2
   * digits, so it is 111 in row 0 and 218 + 2 = 220 in row 1.
   */
  private final static int lengthIndex =
    (GenericDSP.charMode == 1) ? 0 : 1;

  /**
   * Buffer size for a control format under the current generation and char mode. For example,
   * ICFCTL for a generation 1 client in char mode 1 is 290: the 281 base plus 7 for X0MSID and 2
   * for X0LEVL. fmt_index must be 0..4.
   */
  private final int getSysFmtLen(int fmt_index) {
    return sysRecFmtLengths[clientIndex][lengthIndex][fmt_index];
  }

  /**
   * Fields shared by all ICFCMD and ICFCTL traffic. Every command overwrites them and every unload
   * refills them, so a field a command doesn't set goes out with whatever it last held.
   */
  public MvxString X0RCID = new MvxString(8);
  public MvxString X0CMDX = new MvxString(10);
  public MvxString X0DATA = new MvxString(10);
  public MvxString X0PICC = new MvxString(2);
  public MvxString MSG = new MvxString(132);
  public MvxString X0INDI = new MvxString(99);
  public MvxString X0FMT1 = new MvxString(8);
  public MvxString X0FMT2 = new MvxString(8);
  public MvxString X0FMT3 = new MvxString(8);
  public MvxString X0FMT4 = new MvxString(8);
  public MvxString X0FMT5 = new MvxString(8);
  public MvxString X0MSID = new MvxString(7);
  public MvxString X0LEVL = new MvxString(2);

  /**
   * Names spaced seven apart, so an exact name found by indexOf starts at 0, 7, 14, 21 or 28.
   */
  private final static String sysFormats =
    "ICFCMD ICFCTL MEACON MEAFMT MEAFOT";

  /**
   * Blocks for one ICFCTL record from the client and unpacks it into the X0 fields, so initComm
   * must have run first.
   */
  public void prep() {
    readICFCTL();
  }

  /**
   * Stores the collaborators and creates the five empty records with the global char mode. It must
   * run before any load, unload or write, because those methods use these records.
   */
  public void init(MvxPool pool, String formatName, Interactive WW, GenericDSP GDSP) {

    this.pool = pool;
    this.formatName = formatName;
    this.WW = WW;
    this.GDSP = GDSP;

    icfcmd = new MvxRecord(0);
    icfctl = new MvxRecord(0);
    meafmt = new MvxRecord(0);
    meacon = new MvxRecord(0);
    meafot = new MvxRecord(0);

    icfcmd.setCharMode(GenericDSP.charMode);
    icfctl.setCharMode(GenericDSP.charMode);
    meafmt.setCharMode(GenericDSP.charMode);
    meacon.setCharMode(GenericDSP.charMode);
    meafot.setCharMode(GenericDSP.charMode);

  }

  public MvxPool getPool() {
    return pool;
  }

  /**
   * Only later load and unload calls see the new pool; blcomm keeps the pool it was given in
   * initComm.
   */
  public void setPool(MvxPool pool) {
    this.pool = pool;
  }


  /**
   * Blanks only the X0 and MSG fields; the GDSP Z9 fields and the records are left as they are.
   */
  public void clear() {

    X0RCID.clear();
    X0CMDX.clear();
    X0DATA.clear();
    X0PICC.clear();
    MSG.clear();
    X0INDI.clear();
    X0FMT1.clear();
    X0FMT2.clear();
    X0FMT3.clear();
    X0FMT4.clear();
    X0FMT5.clear();
    X0MSID.clear();
    X0LEVL.clear();

  }

  public String getSysRecordFormat(String s) {
    // The lookup is a substring search. A name that isn't found gives null without a log entry. A
    // fragment such as CFCMD matches at offset 1, falls to the default, is logged as invalid and
    // also returns null.
    int i = sysFormats.indexOf(s);
    if (i >= 0) {
      switch (i) {
        case 0:
          return sysRecordFormats[clientIndex][0];
        case 7:
          return sysRecordFormats[clientIndex][1];
        case 14:
          return sysRecordFormats[clientIndex][2];
        case 21:
          return sysRecordFormats[clientIndex][3];
        case 28:
          return sysRecordFormats[clientIndex][4];
        default:
          KQLOG.E("Invalid record format: " + s);
      }
    }
    return null;
  }

  /**
   * Sends one ICFCTL record carrying up to five prefixed format names, the current program's
   * message, message id and error level, and the indicators.
   */
  public void write(String formats, String readformats) {

    WW.DSPSyncTo();

    // Tokens are split on commas or spaces and fill X0FMT1..X0FMT5 in order. For example, prefix P
    // and "A1, B2" give PA1 and PB2, and the last three are cleared; tokens past the fifth are
    // ignored.
    StringTokenizer reads = new StringTokenizer(readformats, ", ");
    MvxString s[] = {
      X0FMT1, X0FMT2, X0FMT3, X0FMT4, X0FMT5
    };

    for (int i = 0; i < 5; i++) {
      if (reads.hasMoreTokens()) {
        s[i].moveLeftPad(formatName + reads.nextToken());
      } else {
        s[i].clear();
      }
    }

    X0RCID.moveLeftPad("ICFCTL");
    MSG.moveLeftPad(WW.session.pgmq.getMSG(WW.getProgramName()));
    X0MSID.moveLeftPad(WW.session.pgmq.getMSGID(WW.getProgramName()));
    X0LEVL.moveLeftPad(WW.session.pgmq.getErrorLevl(WW.getProgramName()), X0LEVL.length());
    WW.moveFromIN(X0INDI, 1);

    writeICFCTL();

  }

  //End write

  public void send(byte[] buffer) {
    // When bit 0x100 of KQLOG.comF is set, every buffer is dumped before it goes out; sendControl
    // and receive apply the same test.
    if((KQLOG.comF & 0x100) != 0)
      GDSP.dumpFormat(buffer,null,"Send");
    blcomm.write(buffer);
  }
  //End send
  
  public void sendControl(byte[] buffer) {
    if((KQLOG.comF & 0x100) != 0)
      GDSP.dumpFormat(buffer,null,"Send");
    blcomm.writeControl(buffer);
  }

  /**
   * Blocks on blcomm for the next buffer. Callers pass it to an unload method, which releases it
   * to the pool.
   */
  public byte[] receive() {
    byte[] buffer = blcomm.read();
    if((KQLOG.comF & 0x100) != 0)
      GDSP.dumpFormat(buffer,null,"Receive");
    return buffer;
  }

  /**
   * Reads the three fields from the cursor in layout order, then returns the buffer to the pool,
   * so the caller must not use it afterwards.
   */
  public void unloadICFCMD(byte[] buffer) {
    icfcmd.setContents(buffer);
    icfcmd.reset();
    icfcmd.getStringAlfa(X0RCID);
    icfcmd.getStringAlfa(X0CMDX);
    icfcmd.getStringAlfa(X0DATA);
    pool.releaseBuff(buffer);
  }

  /**
   * While MvxJob.STAT is on, the job status names the wait and is reset once the record has been
   * unpacked. Every read and write method below follows this pattern.
   */
  private void readICFCMD() {
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP ICFCMD");
    }
    unloadICFCMD(receive());
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().resetStatus();
    }
  }

  //End readICFCMD

  public MvxRecord loadICFCMD() {

    // Takes a pool buffer sized for the current generation and char mode, then writes the fields
    // from its start.
    icfcmd.setContents(pool.getBuff(getSysFmtLen(ICFCMD)));

    icfcmd.reset();

    icfcmd.setAlfa(X0RCID);
    icfcmd.setAlfa(X0CMDX);
    icfcmd.setAlfa(X0DATA);

    return icfcmd;
  }

  private void writeICFCMD() {
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP ICFCMD");
    }
    // trim turns the loaded record into the bytes that go out as a control message.
    sendControl(loadICFCMD().trim());
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().resetStatus();
    }
  }

  public void unloadICFCTL(byte[] buffer) {
    icfctl.setContents(buffer);
    icfctl.reset();
    icfctl.getStringAlfa(X0RCID);
    icfctl.getStringAlfa(X0PICC);
    icfctl.getStringAlfa(MSG);
    icfctl.getStringAlfa(X0INDI);
    icfctl.getStringAlfa(X0FMT1);
    icfctl.getStringAlfa(X0FMT2);
    icfctl.getStringAlfa(X0FMT3);
    icfctl.getStringAlfa(X0FMT4);
    icfctl.getStringAlfa(X0FMT5);

    // The two trailing fields are read only for generation 1 or later, and only when the buffer
    // holds the full layout. Otherwise X0MSID and X0LEVL keep their previous values.
    if (clientIndex >= MODERN && buffer.length >= getSysFmtLen(ICFCTL)) {
      icfctl.getStringAlfa(X0MSID);
      icfctl.getStringAlfa(X0LEVL);
    }

    pool.releaseBuff(buffer);
  }

  private void readICFCTL() {
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP ICFCTL");
    }
    unloadICFCTL(receive());
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().resetStatus();
    }
  }

  public MvxRecord loadICFCTL() {

    icfctl.setContents(pool.getBuff(getSysFmtLen(ICFCTL)));

    icfctl.reset();
    icfctl.setAlfa(X0RCID);
    icfctl.setAlfa(X0PICC);
    icfctl.setAlfa(MSG);
    icfctl.setAlfa(X0INDI);
    icfctl.setAlfa(X0FMT1);
    icfctl.setAlfa(X0FMT2);
    icfctl.setAlfa(X0FMT3);
    icfctl.setAlfa(X0FMT4);
    icfctl.setAlfa(X0FMT5);

    // Unlike unloading, loading always writes the trailing fields when the generation allows,
    // because the buffer was sized to hold them.
    if (clientIndex >= MODERN) {
      icfctl.setAlfa(X0MSID);
      icfctl.setAlfa(X0LEVL);
    }

    return icfctl;
  }

  private void writeICFCTL() {
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP ICFCTL");
    }
    sendControl(loadICFCTL().trim());
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().resetStatus();
    }
  }

  public void unloadMEAFMT(byte[] buffer) {
    meafmt.setContents(buffer);
    meafmt.reset();

    meafmt.getStringAlfa(X0RCID);
    // The function key follows the record id; see getPXFKEY for the extra position in char mode 0.
    WW.PXFKEY = getPXFKEY(meafmt);

    // Zoned numbers are read by digit count, here three digits each for the position and the
    // length.
    GDSP.Z9POS = meafmt.getIntZoned(3);
    GDSP.Z9LEN = meafmt.getIntZoned(3);
    meafmt.getStringAlfa(GDSP.Z9SFLD);
    meafmt.getStringAlfa(GDSP.Z9PFLD);
    GDSP.Z9ADJU = meafmt.getCharAlfa();
    meafmt.getStringAlfa(GDSP.Z9HFLD);
    meafmt.getStringAlfa(GDSP.Z9MSGF);
    GDSP.Z9HTYP = meafmt.getCharAlfa();

    // The ten extra fields exist only for generation 2 clients, and are read only when the buffer
    // holds the full layout. A shorter buffer leaves the previous GDSP values in place.
    if (clientIndex == ULTRAMODERN && buffer.length >= getSysFmtLen(MEAFMT)) {
      meafmt.getStringAlfa(GDSP.Z9OBJC);
      meafmt.getStringAlfa(GDSP.Z9FTYP);
      meafmt.getStringAlfa(GDSP.Z9MSID);
      meafmt.getStringAlfa(GDSP.Z9FHID);
      meafmt.getStringAlfa(GDSP.Z9FNDC);
      meafmt.getStringAlfa(GDSP.Z9CTGY);
      GDSP.Z9PROM = meafmt.getIntZoned(1);
      GDSP.Z9AGGR = meafmt.getIntZoned(1);
      GDSP.Z9AGDR = meafmt.getIntZoned(2);
      GDSP.Z9AGUR = meafmt.getIntZoned(2);
    }

    pool.releaseBuff(buffer);

  }

  public MvxRecord loadMEAFMT() {

    meafmt.setContents(pool.getBuff(getSysFmtLen(MEAFMT)));
    meafmt.reset();
    meafmt.setAlfa(X0RCID);
    setPXFKEY(WW.PXFKEY, meafmt);
    meafmt.setZoned(GDSP.Z9POS, 3);
    meafmt.setZoned(GDSP.Z9LEN, 3);
    meafmt.setAlfa(GDSP.Z9SFLD);
    meafmt.setAlfa(GDSP.Z9PFLD);
    meafmt.setAlfa(GDSP.Z9ADJU);
    meafmt.setAlfa(GDSP.Z9HFLD);
    meafmt.setAlfa(GDSP.Z9MSGF);
    meafmt.setAlfa(GDSP.Z9HTYP);

    // Fields are written in exactly the order unloadMEAFMT reads them. Changing one side without
    // the other shifts every later field.
    if (clientIndex == ULTRAMODERN) {
      meafmt.setAlfa(GDSP.Z9OBJC);
      meafmt.setAlfa(GDSP.Z9FTYP);
      meafmt.setAlfa(GDSP.Z9MSID);
      meafmt.setAlfa(GDSP.Z9FHID);
      meafmt.setAlfa(GDSP.Z9FNDC);
      meafmt.setAlfa(GDSP.Z9CTGY);
      meafmt.setZoned(GDSP.Z9PROM, 1);
      meafmt.setZoned(GDSP.Z9AGGR, 1);
      meafmt.setZoned(GDSP.Z9AGDR, 2);
      meafmt.setZoned(GDSP.Z9AGUR, 2);
    }

    return meafmt;
  }

  private void writeMEAFMT() {
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP MEAFMT");
    }
    sendControl(loadMEAFMT().trim());
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().resetStatus();
    }
  }

  /**
   * Reads the MEACON fields in layout order into WW and GDSP; the column count is two zoned
   * digits.
   */
  private void unloadMEACON(byte[] buffer) {

    meacon.setContents(buffer);
    meacon.reset();
    meacon.getStringAlfa(X0RCID);

    WW.PXFKEY = getPXFKEY(meacon);

    GDSP.Z9CCOL = meacon.getIntZoned(2);
    meacon.getStringAlfa(GDSP.Z9CVIS);
    meacon.getStringAlfa(GDSP.Z9CRW);
    meacon.getStringAlfa(GDSP.Z9CINV);
    meacon.getStringAlfa(GDSP.Z9CRI);
    meacon.getStringAlfa(GDSP.Z9CHI);

    pool.releaseBuff(buffer);

  }

  private MvxRecord loadMEACON() {

    meacon.setContents(pool.getBuff(getSysFmtLen(MEACON)));
    meacon.reset();
    meacon.setAlfa(X0RCID);
    setPXFKEY(WW.PXFKEY, meacon);
    meacon.setZoned(GDSP.Z9CCOL, 2);
    meacon.setAlfa(GDSP.Z9CVIS);
    meacon.setAlfa(GDSP.Z9CRW);
    meacon.setAlfa(GDSP.Z9CINV);
    meacon.setAlfa(GDSP.Z9CRI);
    meacon.setAlfa(GDSP.Z9CHI);
    return meacon;
  }


  private void writeMEACON() {
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP MEACON");
    }
    sendControl(loadMEACON().trim());
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().resetStatus();
    }
  }

  /**
   * Reads the MEAFOT fields in layout order into WW and GDSP; the column count is two zoned
   * digits.
   */
  private void unloadMEAFOT(byte[] buffer) {

    meafot.setContents(buffer);
    meafot.reset();
    meafot.getStringAlfa(X0RCID);

    WW.PXFKEY = getPXFKEY(meafot);
    GDSP.Z9FCOL = meafot.getIntZoned(2);
    meafot.getStringAlfa(GDSP.Z9FOT1);
    meafot.getStringAlfa(GDSP.Z9FOT2);
    meafot.getStringAlfa(GDSP.Z9FOT3);
    meafot.getStringAlfa(GDSP.Z9FOTF);

    pool.releaseBuff(buffer);

  }

  private MvxRecord loadMEAFOT() {

    meafot.setContents(pool.getBuff(getSysFmtLen(MEAFOT)));
    meafot.reset();
    meafot.setAlfa(X0RCID);
    setPXFKEY(WW.PXFKEY, meafot);
    meafot.setZoned(GDSP.Z9FCOL, 2);
    meafot.setAlfa(GDSP.Z9FOT1);
    meafot.setAlfa(GDSP.Z9FOT2);
    meafot.setAlfa(GDSP.Z9FOT3);
    meafot.setAlfa(GDSP.Z9FOTF);
    return meafot;
  }


  private void writeMEAFOT() {
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP MEAFOT");
    }
    sendControl(loadMEAFOT().trim());
    if (MvxJob.STAT) {
      MvxJob.currentMvxJob().resetStatus();
    }
  }

  /*
   .................................................................................................
   *   To handel SFL Screen WRKSUB
   */

  public boolean addSFL(String format) { // Add SFL data to subfile
    // Only sends the ADD command with the prefixed format; the result is always false.
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("ADD");
    X0DATA.moveLeftPad(formatName + format);
    writeICFCMD();

    return(false);
  }

  /**
   * X0DATA isn't set here, so PMT goes out with whatever X0DATA last held. The result is always
   * false.
   */
  public boolean promptSFL(String format) {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("PMT");
    writeICFCMD();

    return(false);
  }
  //End prompSFL

  public void promptDataSFL(String format) {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("PMTDTA");
    X0DATA.moveLeftPad(formatName + format);
    writeICFCMD();
  }

  public void updateSFL(String format) { // Update SFL data on subfile
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("UPD");
    X0DATA.moveLeftPad(formatName + format);
    writeICFCMD();
  }

  public void prepareCall(String pgmname) {}

  public void clearSFL(String format) { // Clear subfile
    // The stored function key is blanked only for format O0.
    if (format.equals("O0")) {
      WW.LDAZZ.FKEY = ' ';
    }
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("CLR");
    X0DATA.moveLeftPad(formatName + format);
    writeICFCMD();
    // A second command sets the subfile size, taken from WW.LDAZD.MXSL. X0DATA is cleared first so
    // that no characters remain from the format name.
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("SFLSIZ");
    X0DATA.clear();
    X0DATA.move(WW.LDAZD.MXSL);
    writeICFCMD();
  }

  /**
   * Sends the same two commands as clearSFL(String), but takes the size from the caller and never
   * resets the function key.
   */
  public void clearSFL(String format, int sflsze) { // Clear subfile

    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("CLR");
    X0DATA.moveLeftPad(formatName + format);
    writeICFCMD();
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("SFLSIZ");
    X0DATA.clear();
    X0DATA.move(sflsze);
    writeICFCMD();
  }

  /**
   * Only asks the client for the subfile with SFL; it doesn't wait for any data and always returns
   * true.
   */
  public boolean readSFL(String format) {

    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("SFL");
    X0DATA.moveLeftPad(formatName + format);
    writeICFCMD();
    return(true);
  }

  public void readAllSFL(String format) {

    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("SFLALL");
    X0DATA.moveLeftPad(formatName + format);
    writeICFCMD();
  }

  /*
   .................................................................................................
   *   Panel Group data
   */

  public void endProgram() {

    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("ENDPGM");
    X0DATA.moveLeftPad("GoodNight!");
    writeICFCMD();
  }
  //End endProgram(

  public void preparePanelHeading(String subfileRecordFormatName,
    String headerCommand,
    int nrOfHeaders,
    String subfileHeaderFormatName,
    String headerSplitterAttribute) {
    // Sends three ICFCMD records in order. SFLFMT names the subfile record format. Then
    // headerCommand carries the header count in X0DATA. Finally the prefixed header format name
    // goes in the command field, with the splitter attribute as data.
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("SFLFMT");
    X0DATA.moveLeftPad(formatName + subfileRecordFormatName);
    writeICFCMD();
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad(headerCommand);
    X0DATA.move(nrOfHeaders);
    writeICFCMD();
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad(formatName + subfileHeaderFormatName);
    X0DATA.moveLeftPad(headerSplitterAttribute);
    writeICFCMD();
  }

  /**
   * The MEAFMT record takes its values from GDSP and WW.PXFKEY as they stand at the call.
   */
  public void putHeading() {
    X0RCID.moveLeftPad("MEAFMT");
    writeMEAFMT();
  }

  public void putMEACON() {
    X0RCID.moveLeftPad("MEACON");
    writeMEACON();
  }

  public void putMEAFOT() {
    X0RCID.moveLeftPad("MEAFOT");
    writeMEAFOT();
  }

  public void writeFocus(String field) {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("*FOCUS");
    X0DATA.moveLeftPad(field);
    writeICFCMD();
  }


  public void writeSubfileFocus(String subfileName, String columnName, int rowNumber) {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("*SFLFOC_");
    // The eight-character prefix leaves two of X0CMDX's ten positions for the subfile name; for
    // example, subfile S1 gives *SFLFOC_S1.
    X0CMDX.setAppendPos(8);
    X0CMDX.append(subfileName);
    X0DATA.clear();
    X0DATA.setAppendPos(0);
    // The row number takes the first four positions and the column name the remaining six, which
    // is the layout receiveFocus relies on.
    X0DATA.append(rowNumber,4);
    X0DATA.append(columnName);
    writeICFCMD();
  }


  public void receiveFocus(byte[] focusInfo) {
    unloadICFCMD(focusInfo);
    // A *FOCUS reply carries only the field name. Any other reply is treated as a subfile focus:
    // its first four positions hold the row number and are dropped, and the rest is kept
    // untrimmed.
    if (X0CMDX.equals("*FOCUS")) {
      GDSP.focusField = X0DATA.toStringRTrim();
    } else {
      GDSP.focusField = X0DATA.substring(4,X0DATA.length()).toString(); // SubfileFocus
    }
  }

  public void startDialog() {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("STRDLG");
    X0DATA.clear();
    writeICFCMD();
  }


  public void advancedDialog() {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("ICFDLG");
    X0DATA.clear();
    writeICFCMD();
  }


  public void endDialog() {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("ENDDLG");
    X0DATA.clear();
    writeICFCMD();

    // Blocks until the client answers with an ICFCMD record, which overwrites X0RCID, X0CMDX and
    // X0DATA. endModal, endPrompt and endText wait the same way.
    readICFCMD();
  }

  public void startModal(String data) {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("STRMOD");
    X0DATA.moveLeftPad(data);
    writeICFCMD();
  }


  public void endModal() {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("ENDMOD");
    X0DATA.clear();
    writeICFCMD();

    readICFCMD();
  }

  public void startPrompt() {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("STRPMT");
    X0DATA.clear();
    writeICFCMD();
  }


  public void endPrompt() {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("ENDPMT");
    X0DATA.clear();
    writeICFCMD();

    readICFCMD();
  }

  public void showProgress(String progressID) {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("STRPRO");
    X0DATA.moveLeftPad(progressID);
    writeICFCMD();

    // The reply overwrites the X0 fields, which is why X0RCID and X0CMDX are set again. ENDPRO
    // then goes out with X0DATA as it was received.
    readICFCMD();

    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("ENDPRO");
    writeICFCMD();
  }

  public void startText(MvxString PXOPT2) {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("STRTXT");
    X0DATA.clear();
    writeICFCMD();

    // A second record passes PXOPT2 as data under the command name PXOPT2.
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("PXOPT2");
    X0DATA.moveLeftPad(PXOPT2);
    writeICFCMD();
  }

  public void endText() {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("ENDTXT");
    X0DATA.clear();
    writeICFCMD();

    readICFCMD();
  }

  /**
   * Reads the function key at the record cursor and moves past it. In char mode 0 the key spans
   * two positions, and only the second is read, masked to 0..255.
   */
  private char getPXFKEY(MvxRecord mr) {
    if (GenericDSP.charMode == 0) {
      mr.bufferPointer++;
    }
    char c = (char)(mr.buffer[mr.bufferPointer++] & 0xff);
    return c;
  }

  /**
   * Mirrors getPXFKEY. In char mode 0 the first position is skipped and left as the buffer had it,
   * and only the low eight bits of c are stored.
   */
  private void setPXFKEY(char c, MvxRecord mr) {
    if (GenericDSP.charMode == 0) {
      mr.bufferPointer++;
    }
    mr.buffer[mr.bufferPointer++] = (byte)c;
  }

  /**
   * Must run before send or receive; it also hands this adapter's pool to blcomm.
   */
  public void initComm(BLComm blComm) {
    blcomm = blComm;
    blcomm.setPool(pool);
    // The thresholds pick the generation. For example, a client version of 2500 is at least 2000
    // but below 3000, so clientIndex becomes MODERN.
    if(blcomm.getClientVersion() >= 3000)
      clientIndex = ULTRAMODERN;
    else if(blcomm.getClientVersion() >= 2000)
      clientIndex = MODERN;
    else
      clientIndex = YEOLDE;

  }

  /**
   * Packs the current fields for a format and returns them as bytes; an unknown format gives null.
   */
  public byte[] loadControlformat(int format) {

    switch (format) {
      case ICFCMD: {
        return loadICFCMD().trimNew();
      }
      case ICFCTL: {
        return loadICFCTL().trimNew();
      }
      case MEACON: {
        return loadMEACON().trimNew();
      }
      case MEAFMT: {
        return loadMEAFMT().trimNew();
      }
      case MEAFOT: {
        return loadMEAFOT().trimNew();
      }
    } // End switch

    return null;
  }

  /**
   * Works like loadControlformat but returns the record itself; an unknown format gives null.
   */
  public MvxRecord loadControlRecord(int format) {

    switch (format) {
      case ICFCMD: {
        return loadICFCMD();
      }
      case ICFCTL: {
        return loadICFCTL();
      }
      case MEACON: {
        return loadMEACON();
      }
      case MEAFMT: {
        return loadMEAFMT();
      }
      case MEAFOT: {
        return loadMEAFOT();
      }
    } // End switch

    return null;
  }

  /**
   * Unpacks a buffer into the fields for the given format. An unknown format does nothing, and its
   * buffer isn't returned to the pool.
   */
  public void unloadControlformat(int format,byte[] byteBuff) {

    switch (format) {
      case ICFCMD: {
        unloadICFCMD(byteBuff);
        break;
      } case ICFCTL: {
        unloadICFCTL(byteBuff);
        break;
      } case MEACON: {
        unloadMEACON(byteBuff);
        break;
      } case MEAFMT: {
        unloadMEAFMT(byteBuff);
        break;
      } case MEAFOT: {
        unloadMEAFOT(byteBuff);
        break;
      }
    } // End switch
    return;
  }

  public void dumpControlformat(String name, byte[] byteBuff) {
    // The buffer is read through a separate record, so the shared fields stay untouched. An
    // unknown name gives index -1, and the array lookup then throws.
    int index = getControlformatIndex(name.trim());
    MvxRecord record = new MvxRecord(byteBuff);
    record.setCharMode(GenericDSP.charMode);
    record.reset();
    //A8 X0RCID 1,A10 X0CMDX 9,A10 X0DATA 19
    StringTokenizer fieldsMeta = new StringTokenizer(sysRecordFormats[clientIndex][index],",");
    while (fieldsMeta.hasMoreTokens()) {
      StringTokenizer fieldMeta = new StringTokenizer(fieldsMeta.nextToken()," ");
      String fieldSize = fieldMeta.nextToken();
      // The length is the digits after the type letter, up to any dot: S2.0 gives 2 and A132 gives
      // 132.
      int dotIndex = fieldSize.indexOf('.');
      int length;
      if (dotIndex == -1)
      length  = Integer.parseInt(fieldSize.substring(1,fieldSize.length()));
      else
      length = Integer.parseInt(fieldSize.substring(1,dotIndex));
      String fieldName = fieldMeta.nextToken();
      // The start position is skipped, and fields are read back to back from the cursor.
      fieldMeta.nextToken();
      String f = fieldName;
      // An alphanumeric field of length 1 is read as a single char; S fields are read as zoned
      // integers with that many digits.
      switch (fieldSize.charAt(0)) {
      case 'A' : {
        if (length == 1) {
          char val = record.getCharAlfa();
          f+= "(CHAR)=" + new Character(val).toString() + "'";
        }
        else {
          MvxString str = new MvxString(length);
          record.getStringAlfa(str);
          f+= "(STRING " + length +")='" + str.toString() + "'";
        }
        break;
      } case 'S': {
        f+= "(INT)=" + record.getIntZoned(length);
      }
      } // End switch
      KQLOG.C(256,f);
    } // End while
  }

  /**
   * Matches the trimmed name exactly; anything else gives -1.
   */
  private int getControlformatIndex(String name) {
    if (name.equals("ICFCTL"))
      return ICFCTL;
    if (name.equals("ICFCMD"))
      return ICFCMD;
    if (name.equals("MEAFMT"))
      return MEAFMT;
    if (name.equals("MEACON"))
      return MEACON;
    if (name.equals("MEAFOT"))
      return MEAFOT;
    return -1;
  }
  public void writeDateFormat(MvxString dateFormat) {
    X0RCID.moveLeftPad("ICFCMD");
    X0CMDX.moveLeftPad("*DTFM");
    X0DATA.moveLeftPad(dateFormat);
    writeICFCMD();
  }

  public static String version =
    "$Revision: /main/DEV_12/SP_12.4.6/18 $";
}
