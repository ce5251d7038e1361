package mvx.os.movexExplorer;

import java.net.InetAddress;
import java.util.StringTokenizer;

import mvx.os.MvxThread;
import mvx.os.PGC;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.cLDAZD;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/** The MEProgramRunner class is a special-purpose thread which runs Mex
 *  RPC commands received from a client.
 *
 */

public class MEProgramRunner extends MvxThread {
  private MESocket socket;
  private String uid;
  private cLDAZD LDAZD;

  public static int charMode = MEConstants.MECHARMODE;

  /** Instantiates an MEProgramRunner.
   *
   *  @param ip the IP address of the client
   *  @param port the port of the client to connect to
   *  @param uid the M3 User ID
   */

  public MEProgramRunner(InetAddress ip, int port, String uid,
                         boolean hb, boolean isTrusted, int clientVersion) {
    // On any failure in the connection setup below, the socket is closed and the constructor
    // returns before uid, name or LDAZD are set and before start(), so no thread runs for this
    // client.
    try {
      KQLOG.D("MEProgramRunner start: "+ip+":"+port);
      socket       = new MESocket(MEPGC.createSocket(ip,port));
      socket.setClientVersion(clientVersion);

      // Setting read time out
      if(hb)
        socket.getSocket().setSoTimeout(MEConstants.ME_HB_TIMEOUT_MS);

      // A 0 goes to the client before the certificate handshake, and the handshake runs only for
      // trusted clients.
      socket.writeInt(0);

      if(isTrusted)
          socket.serverHandshake(MEPGC.getCertificates());
    } catch(Exception e) {
      KQLOG.EX("Failed to negotiate a connection to a client",e);
      if(socket != null)
        socket.close();
      return;
    }

    this.uid     = uid;
    setName("MEProgramRunner");
    setUid(this.uid);

    // CSETLDA is run and joined here with no environment, to fill LDAZD before the thread starts.
    // If it fails, LDAZD keeps its previous value.
    PGC pgc = new PGC(null,"CSETLDA",uid,null);
    try{
      pgc.join();
      LDAZD = pgc.getLDAZD();
    } catch (Exception e) {
      KQLOG.EX(e);
    }

    start();
  }

  /** Here is the main loop of the MEProgramRunner.
   */

  @Override
  public void runThread() {
    boolean done = false;

    try{
      while(!done && !isCondemned()) {
        // Client command codes
        int cmd = socket.readInt();
        // Only 237523 runs a command. 3487634, 91289182 and any unknown code close the socket and
        // end the loop. 43112 is read and ignored.
        switch (cmd) {
            case 3487634:
            case 91289182:
              socket.close();
              done = true;
              break;
            case 237523:
              execute();
              break;
            case 43112:
              break;
            default:
              KQLOG.E("MEProgramRunner: bad command: "+cmd);
              socket.close();
              done = true;
              break;
        }
      }
    } catch (ClientLostException cle){
      KQLOG.E("MEProgramRunner ended abnormally: "+cle.getMessage());
    }
  }

  /** This is where the actual execution of the Mex commands take place. */

  public void execute(){

    // Read (RULES, Program, Library, Paramlist)
    byte[] buffer = socket.readData();

    MvxString pgm = new MvxString(10);
    MvxString lib = new MvxString(10);
    MvxRecord mr  = new MvxRecord(buffer);
    mr.setCharMode(charMode);
    mr.reset();
    // Read RULES
    mr.getIntZoned(2);
    // Request layout: a 2-digit zoned value (skipped), program name and library (10 characters
    // each), then a 2-digit parameter count.
    mr.getStringAlfa(pgm);
    mr.getStringAlfa(lib);

    int parameters = mr.getIntZoned(2);
    int pgmLen     = 0;
    int outputLen  = 0;
    int i          = 0;
    int nrOut      = 0;
    int inPtr      = 0; //The parameter buffer is Getting shorter...

    int pgmOffs[]  = new int[parameters];
    int pgmLens[]  = new int[parameters];
    int pgmTypes[] = new int[parameters];

    int inOffs[]   = new int[parameters];
    int outIndex[] = new int[parameters];

    // Read Parameters and calculate their lengths

    for(i = 0; i < parameters; i++) {
      // Each parameter is a 4-digit length and a 1-digit type: 0 is input only, 1 is output only,
      // 2 is both.
      int pLen  = mr.getIntZoned(4);
      int pType = mr.getIntZoned(1);

      String[] types  = {"IN","OUT","IN/OUT"};

      // Example with lengths 3 (type 0), 5 (type 1) and 4 (type 2): pgmOffs is 0, 3, 8 and pgmLen
      // is 12; outputLen is 9 and outIndex is {1, 2}; inOffs for the first and third are 0 and 3,
      // and inPtr ends at 7.
      pgmLens[i]      = pLen;
      pgmOffs[i]      = pgmLen;
      pgmLen         += pLen;
      pgmTypes[i]     = pType;

      if(pType >= 1){
        outIndex[nrOut++] = i;
        outputLen        += pLen;
      }

      // Output-only parameters carry no data in the request, so only the other types advance the
      // packed input offset.
      if(pType != 1) {
        inOffs[i] = inPtr;
        inPtr    += pLen;
      }
    }

    // From here on, all exit-paths through this procedure must be through
    // - do<RPC>
    // - call(<name> MvxRecord)
    // otherwise we forget to return the output parameters at the end...

    int parameterBlockStart = mr.bufferPointer;
    MvxRecord inRecord = null;

    // With no parameters or only zero lengths, inRecord stays null and the handler receives null.
    if(pgmLen > 0) {
      byte[] in = new byte[pgmLen];

      int ptr = 0;

      for(i = 0; i < parameters; i++) {
        if(pgmTypes[i] == 0 || pgmTypes[i] == 2)
          System.arraycopy(buffer,inOffs[i]+parameterBlockStart,in,ptr,pgmLens[i]);

        // Every parameter keeps its slot in the full-length record. Output-only slots stay
        // zero-filled.
        ptr+= pgmLens[i];
      }

      inRecord = new MvxRecord(in);
      inRecord.setCharMode(charMode);
      inRecord.reset();
    }

    // Call the called program.

    if(pgm.EQ("MES100")) {
      doMES100(inRecord,0);
    } else if(pgm.EQ("MES101")) {
      doMES100(inRecord,1);
    } else if(pgm.EQ("MES102")) {
      doMES100(inRecord,2);
    } else if(pgm.EQ("CGETLBL")) {
      doCGETLXX(inRecord,25,11);
    } else if(pgm.EQ("CGETL30")) {
      doCGETLXX(inRecord,25,30);
    } else if(pgm.EQ("CGETL50")) {
      doCGETLXX(inRecord,50,30);
    } else if(pgm.EQ("CGETL80")) {
      doCGETLXX(inRecord,80,30);
    } else if(pgm.EQ("CSETLBL")) {
      doCSETLBL(inRecord);
    } else if(pgm.EQ("MES020")) {
      doMES020(inRecord);
    } else if(pgm.EQ("MES030")) {
      doMES030(inRecord);
    } else if(pgm.EQ("MES040")) {
      doMES040(inRecord);
    } else if (pgm.EQ("CSETLDA")) {
      // CSETLDA is refused here. It only runs from the constructor and from doCSETLBL. The reply
      // below is still sent.
      KQLOG.E("Can't run CSETLDA directly in MEProgramRunner!");
    } else {
      call(pgm,inRecord);
    }

    // The reply starts with 2 bytes that are never written, followed by the output parameters in
    // their original order.
    byte[] outRecord = new byte[2+outputLen];

    // Return the values that are changed in the parameter list

    if(outputLen != 0 && inRecord != null) {
      // When the outputs cover the whole parameter length, the record is copied as a whole rather
      // than field by field.
      if(outputLen == pgmLen) {
        System.arraycopy(inRecord.trim(),0,outRecord,2,inRecord.trim().length);
      } else {
        int ptr = 2;

        for(i = 0; i < nrOut; i++) {
          System.arraycopy(inRecord.trim(),pgmOffs[outIndex[i]],outRecord,ptr,pgmLens[outIndex[i]]);
          ptr+= pgmLens[outIndex[i]];
        }
      }
    }

    // A 0 is written first, then the reply data.
    socket.writeInt(0);
    socket.writeData(outRecord);
  }

  /** Calls a Program Called Class.
   *
   *  @param pgm the name of the program
   *  @param params the parameter list for the called program
   */

  private void call(MvxString pgm, MvxRecord params) {
    call(pgm.toStringRTrim(),params);
  }

  /** Calls a Program Called Class.
   *
   *  @param pgm the name of the program
   *  @param params the parameter list for the called program
   */

  private void call(String pgm, MvxRecord params) {
    // The call blocks until the program thread ends. A failure is only logged.
    PGC pgc = new PGC(pgm,params,LDAZD);
    try {
      pgc.join();
    } catch (Exception e) {
      KQLOG.EX(e);
    }
  }

  /** Handles the CGETLxx programs.
   *
   *  @param params the parameter list for the called program
   *  @param count the number of entries we deliver
   *  @param length the length of each entry
   */

  public void doCGETLXX(MvxRecord params, int count, int length) {
    MvxDirectoryShim mdir  = MvxDirectoryProvider.getDirectory();
    String libs  = mdir.getMexViewPath();
    MvxString ms = new MvxString(length);

    // Tell this horrid COBOL program that we don't have a clue whatsoever
    // regarding the dimension of the LIBS/PGMS tables, up to 15 in each...

    for(int i=0; i< 15; i++)
      params.setAlfa(ms);

    // Entries come from the view path, split on space, comma or tab. Tokens beyond count are
    // dropped, and missing entries are sent blank.
    StringTokenizer st = new StringTokenizer(libs," ,\t");
    // Now the meaningful part...
    for(int i=0; i< count; i++){
      if(st.hasMoreTokens())
        ms.moveLeftPad(st.nextToken());
      else
        ms.clear();

      params.setAlfa(ms);
    }
  }

  /** Handles CSETLBL
   *
   *  @param param the parameter list for the called program
   */

  public void doCSETLBL(MvxRecord param) {
    MvxString cono = new MvxString(3);
    MvxString divi = new MvxString(3);
    char erpv = ' ';
    MvxString lanc = new MvxString(2);;

    // Layout: one skipped character, a 3-digit company, a 3-character division, one character,
    // then a 2-character language.
    param.getCharAlfa();

    int cono_ = param.getInt(3);

    cono.append(cono_,3);

    param.getStringAlfa(divi);
    erpv = param.getCharAlfa();
    param.getStringAlfa(lanc);

    // See to that we don't start from IL otherwise CSETLDA will smack us
    // on the ear as an invalid cono/divi combination

    for(int i=0; i<3 && cono.charAt(i) == '0'; i++)
      cono.setCharAt(i,' ');

    // The environment order is company, division, language and then the single character, which is
    // not the order in which they were read.
    String env = cono.toString()+divi+lanc+erpv;

    // LDAZD is replaced only if CSETLDA joins without an exception. Example: company 1 becomes
    // "001", then "  1"; company 100 stays "100".
    PGC pgc = new PGC(null,"CSETLDA",uid,env);
    try {
      pgc.join();
      LDAZD = pgc.getLDAZD();
    } catch (Exception e) {
      KQLOG.EX(e);
    }
  }

  /** Not implemented; only logs a warning.
   *
   *  @param param the parameter list for the called program
   */

  public void doMES020(MvxRecord param) {
    KQLOG.W("MES020 not implemented");
  }

  boolean bLANC        = false;
  MvxString keyLANC = new MvxString(2);

  public void doMES030(MvxRecord params) {
    // The key saved by the previous call is written into this call's list at character position 12
    // (byte 12 or 22).
    if(bLANC) {
      if(params.getCharMode() == 1)
        params.bufferPointer = 12;
      else
        params.bufferPointer = 22;

      params.setAlfa(keyLANC);
    }

    call("MES030",params);

    int nrOfKeys;

    // Offsets double outside char mode 1 because each character takes two bytes there.
    if(params.getCharMode() == 1) {
      params.bufferPointer = 10;
      nrOfKeys = params.getInt(3);
      params.bufferPointer = 480;
    } else {
      params.bufferPointer = 20;
      nrOfKeys = params.getInt(3);
      params.bufferPointer = 958;
    }

    // Only a returned count of exactly 10 keeps a key for the next call. Any other count drops it.
    if(nrOfKeys == 10) {
      params.getStringAlfa(keyLANC);
      bLANC = true;
    } else {
      bLANC = false;
    }
  }

  /**
   * The MES040 key fields persist between calls in the same way as the MES030 key.
   */
  boolean key                  = false;
  MvxString PAD             = new MvxString(9);
  MvxString RESP            = new MvxString(10);
  int CONO;
  MvxString TX40            = new MvxString(40);
  MvxString DIVI            = new MvxString(3);

  public void doMES040(MvxRecord params) {
    if(key) {
      if(params.getCharMode() == 1)
        params.bufferPointer = 12;
      else
        params.bufferPointer = 22;

      params.setAlfa(PAD);
      params.setAlfa(RESP);
      params.setZoned(CONO,3);
      params.setAlfa(TX40);
      params.setAlfa(DIVI);
    }

    call("MES040",params);

    int nrOfKeys,mlen;

    if(params.getCharMode() == 1) {
      params.bufferPointer = 10;
      nrOfKeys = params.getInt(3);
      // Position of the last key entry. Examples: a count of 50 in char mode 1 gives 12+101*49 =
      // 4961, and a count of 40 otherwise gives 22+199*39 = 7783.
      params.bufferPointer = 12 + 101*(nrOfKeys-1);
      mlen = 50;
    } else {
      params.bufferPointer = 20;
      nrOfKeys = params.getInt(3);
      params.bufferPointer = 22 + 199*(nrOfKeys-1);
      mlen = 40;
    }

    // The key fields are read and kept only when the count equals 50 (char mode 1) or 40
    // (otherwise).
    if(nrOfKeys == mlen) {
      params.getStringAlfa(PAD);
      params.getStringAlfa(RESP);
      CONO = params.getIntZoned(3);
      params.getStringAlfa(TX40);
      params.getStringAlfa(DIVI);
      key  = true;
    } else {
      key  = false;
    }
  }

  /** Fills the parameter list with values from the local data area.
   *
   *  @param params the parameter list for the called program
   */

  public void doMES100(MvxRecord params, int mes10v) {
    params.set(LDAZD.CONO,3);
    params.setAlfa(LDAZD.DIVI);
    // A 3-character blank field sits between DIVI and LANC.
    MvxString ms = new MvxString(3);
    params.setAlfa(ms);
    params.setAlfa(LDAZD.LANC);
    params.setAlfa(LDAZD.COFN);
    params.setAlfa(LDAZD.DIFN);
    params.setAlfa(LDAZD.WHLO);
    params.setAlfa(LDAZD.USFN);
    params.setAlfa(LDAZD.DFMN);
    params.setAlfa(LDAZD.MNVR);
    params.set(LDAZD.MNLC,1);
    params.set(LDAZD.MNMN,1);

    if (mes10v >= 1)
        params.set(LDAZD.TLVA,2);

    // MES101 adds TLVA and MES102 adds DCFM as well. MES100 sends neither.
    if (mes10v >= 2) {
        // A zero DCFM is replaced by '.' in the shared LDAZD, so later calls see '.' too.
        if (LDAZD.DCFM == 0) {
            KQLOG.E("mvx.os.movexExplorer.doMES100(): LDA.ZDDCFM is corrupt. Bad configuration.");
            LDAZD.DCFM = '.';
        }

        params.setAlfa(LDAZD.DCFM);
    }
  }


  @Override
  public void finalCleanup() {
    socket.close();
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/16 $";

}
