/*
 * Translates between this adapter's control fields (plus fields of the GenericDSP and the
 * Interactive program it is given) and five fixed-layout control records that travel through a
 * BCIBuffer. Each load method packs the current field values, in layout order, into a pooled
 * buffer whose size comes from sysRecFmtLengths. Each unload method reads a received buffer back
 * into the same fields and returns that buffer to the pool. The command methods set record id,
 * command and data, then send an ICFCMD record, and some of them also read an ICFCMD reply. init
 * must run before initComm, which hands the pool on to the buffer, and both must run before any
 * send or receive.
 */
package mvx.dsp.common.bci;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

import mvx.app.common.Interactive;
import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.dsp.common.IDSP;
import mvx.os.MvxJob;
import mvx.os.bci.BCIBuffer;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class BCIDSPAdapter implements IDSP
{	private MvxRecord icfcmd                                                ;
	private MvxRecord icfctl                                                ;
	private MvxRecord meafmt                                                ;
	private MvxRecord meacon                                                ;
	private MvxRecord meafot                                                ;
	                                  
	/**
	 * Receives the MEACON, MEAFMT and MEAFOT fields on unload and supplies them on load;
	 * receiveFocus also sets its focus field.
	 */
	private GenericDSP GDSP = null;

    /**
     * Supplies the buffers the load methods fill and takes back the buffers the unload methods
     * have read; initComm passes it on to bciBuffer.
     */
    public MvxPool pool = null;

    /**
     * Program whose PXFKEY travels in the MEA* records and whose message queue, indicators and
     * subfile size feed write and clearSFL.
     */
    public Interactive WW = null;
    /**
     * Prefix joined to every record-format name placed in X0DATA or X0FMT1-5.
     */
    private String formatName = null;

    /**
     * Set only by initComm; every send and receive goes through it.
     */
    public BCIBuffer bciBuffer = null;
    
    /**
     * Layout per format, indexed by the format constants below. Each entry gives a type letter
     * with length (S for zoned with decimals), the field name and a 1-based start position, e.g.
     * "A10 X0CMDX 9" starts after the 8 positions of X0RCID; getSysRecordFormat and
     * dumpControlformat read it.
     */
    private String[] sysRecordFormats =
    {   "A8 X0RCID 1, A10 X0CMDX 9, A10 X0DATA 19",
        "A8 X0RCID 1, A2 X0PICC 9, A132 MSG 11, A99 X0INDI 143, A8 X0FMT1 242, A8 X0FMT2 250, A8 X0FMT3 258, A8 X0FMT4 266, A8 X0FMT5 274",
        "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9CCOL 10,A20 Z9CVIS 12,A20 Z9CRW 32,A20 Z9CINV 52,A20 Z9CRI 72,A20 Z9CHI 92",
        "A8 X0RCID 1,A1 PXFKEY 9,S3.0 Z9POS 10,S3.0 Z9LEN 13,A10 Z9SFLD 16,A10 Z9PFLD 26,A1 Z9ADJU 36,A10 Z9HFLD 37,A10 Z9MSGF 47,A1 Z9HTYP 57",
        "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9FCOL 10,A10 Z9FOT1 12,A10 Z9FOT2 22,A10 Z9FOT3 32,A10 Z9FOTF 42"
    };
    
    /**
     * Indexes into sysRecordFormats and the columns of sysRecFmtLengths, and the selectors for
     * loadControlformat, loadControlRecord and unloadControlformat.
     */
    public final static int ICFCMD = 0;
    public final static int ICFCTL = 1;
    public final static int MEACON = 2;
    public final static int MEAFMT = 3;
    public final static int MEAFOT = 4;
    
    /**
     * Buffer size in bytes per format. The MB row sums the field widths, e.g. ICFCTL
     * 8+2+132+99+5*8 = 281. The UNICODE row doubles every alphanumeric position and PXFKEY but
     * counts zoned digits once, e.g. MEACON 2*(8+1+100)+2 = 220.
     */
    private static int[][] sysRecFmtLengths =
    {	//                   ICFCMD   ICFCTL  MEACON  MEAFMT  MEAFOT
        /* MB */            {  28,    281,    111,     57,      51   },
        /* UNICODE */       {  56,    562,    220,     108,     100  } };
        
    // length of system formats depends on character mode and Alfa size:
    private static int lengthIndex = GenericDSP.charMode == 1 ? 0 : 1;

	/**
	 * The row is fixed once at class load by lengthIndex: charMode 1 gives the MB row, and any
	 * other mode gives the UNICODE row. An index outside 0-4 throws.
	 */
	private static final int getSysFmtLen(int fmt_index) { return sysRecFmtLengths[lengthIndex][fmt_index]; }

	/**
	 * Control fields shared by all commands; readICFCMD and unloadICFCTL overwrite them with
	 * received data.
	 */
	public MvxString 
		X0RCID,
		X0CMDX,
		X0DATA,
		X0PICC,
		MSG   ,
		X0INDI;
		
	public MvxString
		X0FMT1, X0FMT2, X0FMT3, X0FMT4, X0FMT5;


	/**
	 * Sizes each field to its width in the ICFCMD and ICFCTL layouts, e.g. MSG 132 and each X0FMTn
	 * 8.
	 */
	public BCIDSPAdapter()
	{
		X0RCID = new MvxString(  8 );
		X0CMDX = new MvxString( 10 );
		X0DATA = new MvxString( 10 );
		
		X0PICC = new MvxString( 2 );
		MSG    = new MvxString( 132 );
		X0INDI = new MvxString( 99 );
		
		X0FMT1 = new MvxString( 8 );
		X0FMT2 = new MvxString( 8 );
		X0FMT3 = new MvxString( 8 );
		X0FMT4 = new MvxString( 8 );
		X0FMT5 = new MvxString( 8 );
}


	/**
	 * Reads one record from bciBuffer and unpacks it as ICFCTL; a null read leaves the fields as
	 * they were.
	 */
	public void prep(){ readICFCTL(); }
	
	/** Initializes the object with the given parameters */
	public void init(MvxPool pool, String formatName, Interactive WW, GenericDSP GDSP)
	{	this.pool = pool;
		this.formatName = formatName;
		this.WW = WW;

		this.GDSP = GDSP;

		// Records start empty; each load replaces the contents with a pooled buffer, and each
		// unload replaces them with the received one.
		this.icfcmd = new MvxRecord(0)    ;
		this.icfctl = new MvxRecord(0)    ;
		this.meafmt = new MvxRecord(0)    ;
		this.meacon = new MvxRecord(0)    ;
		this.meafot = new MvxRecord(0)    ;

		// control records use the DSP character mode:
		icfcmd.setCharMode(GenericDSP.charMode);
		icfctl.setCharMode(GenericDSP.charMode);
		meafmt.setCharMode(GenericDSP.charMode);
		meacon.setCharMode(GenericDSP.charMode);
		meafot.setCharMode(GenericDSP.charMode);

	}


	public MvxPool getPool() { return pool; }

	public void setPool(MvxPool pool) { this.pool = pool; }

	
	/** Clears the control format fields */
	public void clear()
	{	X0RCID.clear()                            ;
		X0CMDX.clear()                            ;
		X0DATA.clear()                            ;
		X0PICC.clear()                            ;
		MSG   .clear()                            ;
		X0INDI.clear()                            ;
		
		X0FMT1.clear();
		X0FMT2.clear();
		X0FMT3.clear();
		X0FMT4.clear();
		X0FMT5.clear();
	}


	/**
	 * Finds the name's position in the space-separated list and maps that offset to a layout:
	 * ICFCMD at 0, ICFCTL at 7, MEAFMT at 14, MEACON at 21, MEAFOT at 28. A name found at any
	 * other offset, such as "CMD" at 3, is logged and gives null; a name not found gives null
	 * without a log.
	 */
	public String getSysRecordFormat(String formatName)
	{
        String sysFormats = "ICFCMD ICFCTL MEAFMT MEACON MEAFOT";
        int i = sysFormats.indexOf(formatName);
        // if found, attempt to return corresponding format record from sysRecordFormats array:
        if (i >= 0) { switch(i) 
        {	case 0: return sysRecordFormats[0];
            case 7: return sysRecordFormats[1];
            case 14: return sysRecordFormats[MEAFMT];
            case 21: return sysRecordFormats[MEACON];
            case 28: return sysRecordFormats[4];
            default: KQLOG.E("Invalid record format: " + formatName); return null;
        }}
		else return null;
	}

    /**
     * Sends the ICFCTL record that ends an output. X0FMT1-5 get the read formats, MSG gets the
     * program's queued message and X0INDI gets the indicators, and the message data is registered
     * with bciBuffer before the record is sent.
     */
    public void write(String formats, String readformats)
	{	WW.DSPSyncTo();

		// Commas and spaces both separate formats; readformats must be non-empty because its first
		// character is passed to addReadFormat.
		StringTokenizer reads = new StringTokenizer(readformats, ", ");

        MvxString[] s = {X0FMT1, X0FMT2, X0FMT3, X0FMT4, X0FMT5};
		// Up to five formats are kept: prefix P and "A1,B2" give X0FMT1 "PA1" and X0FMT2 "PB2",
		// and X0FMT3-5 are cleared; a sixth token is ignored.
		for (int i = 0; i < 5; i++)
		{	if(reads.hasMoreTokens())
			{	s[i].moveLeftPad(formatName + reads.nextToken());
			}
			else
			{	s[i].clear();
			}
		}

		// X0RCID leads the record that writeICFCTL builds at the end.
		X0RCID.moveLeftPad("ICFCTL");

		String program = WW.getProgramName();
		MSG.moveLeftPad(WW.session.pgmq.getMSG(program));

        String msgId = WW.session.pgmq.getMSGID(program);
        int errorLevl = WW.session.pgmq.getErrorLevl(program);

        // Passes the five format fields, the first character of readformats, the message text, its
        // id and its error level.
        bciBuffer.addReadFormat(s, readformats.charAt(0), MSG.toStringRTrim(), msgId, errorLevl);

        if (KQLOG.debF && !MSG.equals(""))
            KQLOG.C(128, "mvx.dsp.BCIAdapter.write() - Error:" + MSG.toStringRTrim() + ":" + msgId + " errorLevel:" + errorLevl);

		// Fills X0INDI from the program's indicators before the record is built.
		WW.moveFromIN(X0INDI, 1);

		writeICFCTL();
	}

    /** Sends a copy of the given message through the BCI buffer */
	public void send(byte[] buffer) { bciBuffer.write((byte[])buffer.clone()); }

	
	/** Sends a copy of the given control message through the BCI buffer */
	public void sendControl(byte[] buffer) { bciBuffer.writeControl((byte[])buffer.clone()); }


    /** dumps contents of the given buffer as control format */
	private void dumpControlFormat(byte[] buff)
	{
		// ONLY FOR DEBUG
		if(KQLOG.debF)
		{	KQLOG.C(128, "current ControlFormat:" + X0RCID);
			// Parses from a new record over buff and writes into this adapter's X0 fields,
			// WW.PXFKEY and the GDSP fields, so the dump changes the same state an unload does;
			// the buffer is not released.
			MvxRecord buffer = new MvxRecord(buff);
			buffer.setCharMode(GenericDSP.charMode);
			buffer.reset();
			KQLOG.C(128, "length in record = " + buff.length);
			// The first eight positions hold the record id that selects the layout below.
			MvxString testar = new MvxString(8);
			buffer.getStringAlfa(testar);
			X0RCID.moveLeftPad(testar);
			KQLOG.C(128, "X0RCID='" + X0RCID + "'");
			if (X0RCID.EQ("ICFCMD"))
			{	KQLOG.C(128, "-------------ICFCMD--------------");
				buffer.getStringAlfa(X0CMDX);
				buffer.getStringAlfa(X0DATA);

				KQLOG.C(128, "X0CMDX=" + X0CMDX);
				KQLOG.C(128, "X0DATA=" + X0DATA);
			}
			else if (X0RCID.EQ("ICFCTL"))
			{	KQLOG.C(128, "-------------ICFCTL--------------");
				// Logs the read position after each field so the layout widths can be checked.
				KQLOG.C(128, "" + buffer.bufferPointer);
				buffer.getStringAlfa(X0PICC);
				KQLOG.C(128, "" + buffer.bufferPointer);
				buffer.getStringAlfa(MSG);
				KQLOG.C(128, "" + buffer.bufferPointer);
				buffer.getStringAlfa(X0INDI);
				KQLOG.C(128, "" + buffer.bufferPointer);
				buffer.getStringAlfa(X0FMT1);
				buffer.getStringAlfa(X0FMT2);
				buffer.getStringAlfa(X0FMT3);
				buffer.getStringAlfa(X0FMT4);
				buffer.getStringAlfa(X0FMT5);

				KQLOG.C(128, "X0PICC=" + X0PICC);
				KQLOG.C(128, "MSG=" + MSG);
				KQLOG.C(128, "X0INDI=" + X0INDI);

				KQLOG.C(128, "X0FMT1=" + X0FMT1);
				KQLOG.C(128, "X0FMT2=" + X0FMT2);
				KQLOG.C(128, "X0FMT3=" + X0FMT3);
				KQLOG.C(128, "X0FMT4=" + X0FMT4);
				KQLOG.C(128, "X0FMT5=" + X0FMT5);
			}
			else if (X0RCID.EQ("MEACON"))
			{	KQLOG.C(128, "-------------MEACON--------------");

				// Same field order as unloadMEACON.
				WW.PXFKEY = getPXFKEY(buffer);
				GDSP.Z9CCOL = buffer.getIntZoned(2);
				buffer.getStringAlfa(GDSP.Z9CVIS);
				buffer.getStringAlfa(GDSP.Z9CRW);
				buffer.getStringAlfa(GDSP.Z9CINV);
				buffer.getStringAlfa(GDSP.Z9CRI);
				buffer.getStringAlfa(GDSP.Z9CHI);

				KQLOG.C(128, "WW.PXFKEY=" + WW.PXFKEY);
				KQLOG.C(128, "GDSP.Z9CCOL=" + GDSP.Z9CCOL);
				KQLOG.C(128, "GDSP.Z9CVIS=" + GDSP.Z9CVIS);
				KQLOG.C(128, "GDSP.Z9CRW=" + GDSP.Z9CRW);
				KQLOG.C(128, "GDSP.Z9CINV=" + GDSP.Z9CINV);
				KQLOG.C(128, "GDSP.Z9CRI=" + GDSP.Z9CRI);
				KQLOG.C(128, "GDSP.Z9CHI=" + GDSP.Z9CHI);
			}
			else if (X0RCID.EQ("MEAFMT"))
			{	KQLOG.C(128, "-------------MEAFMT--------------");
				WW.PXFKEY = getPXFKEY(buffer);
				GDSP.Z9POS = buffer.getIntZoned(3);
				GDSP.Z9LEN = buffer.getIntZoned(3);
				buffer.getStringAlfa(GDSP.Z9SFLD);
				buffer.getStringAlfa(GDSP.Z9PFLD);
				GDSP.Z9ADJU = buffer.getCharAlfa();
				buffer.getStringAlfa(GDSP.Z9HFLD);
				buffer.getStringAlfa(GDSP.Z9MSGF);
				GDSP.Z9HTYP = buffer.getCharAlfa();

				KQLOG.C(128, "WW.PXFKEY=" + WW.PXFKEY);
				KQLOG.C(128, "GDSP.Z9POS=" + GDSP.Z9POS);
				KQLOG.C(128, "GDSP.Z9LEN=" + GDSP.Z9LEN);
				KQLOG.C(128, "GDSP.Z9SFLD=" + GDSP.Z9SFLD);
				KQLOG.C(128, "GDSP.Z9PFLD=" + GDSP.Z9PFLD);
				KQLOG.C(128, "GDSP.Z9ADJU=" + GDSP.Z9ADJU);
				KQLOG.C(128, "GDSP.Z9HFLD=" + GDSP.Z9HFLD);
				KQLOG.C(128, "GDSP.Z9MSGF=" + GDSP.Z9MSGF);
				KQLOG.C(128, "GDSP.Z9HTYP=" + GDSP.Z9HTYP);
			}
			else if (X0RCID.EQ("MEAFOT"))
			{	KQLOG.C(128, "-------------MEAFOT--------------");
				WW.PXFKEY = getPXFKEY(buffer);
				GDSP.Z9FCOL = buffer.getIntZoned(2);
				buffer.getStringAlfa(GDSP.Z9FOT1);
				buffer.getStringAlfa(GDSP.Z9FOT2);
				buffer.getStringAlfa(GDSP.Z9FOT3);
				buffer.getStringAlfa(GDSP.Z9FOTF);

				KQLOG.C(128, "WW.PXFKEY=" + WW.PXFKEY);
				KQLOG.C(128, "GDSP.Z9FCOL=" + GDSP.Z9FCOL);
				KQLOG.C(128, "GDSP.Z9FOT1=" + GDSP.Z9FOT1);
				KQLOG.C(128, "GDSP.Z9FOT2=" + GDSP.Z9FOT2);
				KQLOG.C(128, "GDSP.Z9FOT3=" + GDSP.Z9FOT3);
				KQLOG.C(128, "GDSP.Z9FOTF=" + GDSP.Z9FOTF);
			}
		}
	}

	
	/** Reads a message from the BCI buffer */
	public byte[] receive()
	{		byte[] buffer = bciBuffer.read();
            return buffer;
	}

	/**
	 * Reads record id, command and data in layout order, then releases buffer to the pool, so the
	 * caller must not use the array afterwards.
	 */
	public void unloadICFCMD(byte[] buffer)
	{	icfcmd.setContents(buffer);
		icfcmd.reset();
		icfcmd.getStringAlfa(X0RCID);
		icfcmd.getStringAlfa(X0CMDX);
		icfcmd.getStringAlfa(X0DATA);
		pool.releaseBuff(buffer);
	}
	/**
	 * Wraps the receive and unpack in a job status when MvxJob.STAT is set; endDialog, endPrompt,
	 * endModal, showProgress and endText call it to take the reply to their command.
	 */
	private void readICFCMD()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP ICFCMD");
		unloadICFCMD(receive())                                                     ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

	/**
	 * Takes a pooled buffer of the ICFCMD length for the current char mode; the reset puts the
	 * three fields at the front of that new buffer.
	 */
	public MvxRecord loadICFCMD()
	{	icfcmd.setContents(pool.getBuff(getSysFmtLen(ICFCMD)));
		icfcmd.reset();
		icfcmd.setAlfa(X0RCID);
		icfcmd.setAlfa(X0CMDX);
		icfcmd.setAlfa(X0DATA);
		return icfcmd;
	}

	/**
	 * Sends a copy of the trimmed record, so later loads into icfcmd do not change what was sent.
	 */
	private void writeICFCMD()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP ICFCMD");
		sendControl(loadICFCMD().trim())                                                    ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

	/**
	 * A null buffer returns at once, leaving the fields and the pool untouched; otherwise the nine
	 * fields are read in layout order and the buffer is returned to the pool.
	 */
	public void unloadICFCTL(byte[] buffer)
	{	if (buffer == null) return;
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

		pool.releaseBuff(buffer);
	}
	private void readICFCTL()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP ICFCTL");
		unloadICFCTL(receive())                                                                    ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

	/**
	 * Writes the nine ICFCTL fields in the order of sysRecordFormats[ICFCTL] into a fresh pooled
	 * buffer of 281 bytes in MB mode or 562 otherwise.
	 */
	public MvxRecord loadICFCTL()
	{	icfctl.setContents(pool.getBuff(getSysFmtLen(ICFCTL)));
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
		return icfctl;
	}

	private void writeICFCTL()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP ICFCTL");
		sendControl(loadICFCTL().trim())                                                    ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

	/**
	 * After the record id, reads the function key through getPXFKEY, two 3-digit zoned numbers,
	 * then the alphanumeric and single-character GDSP fields in the MEAFMT layout order; the
	 * buffer then goes back to the pool.
	 */
	public void unloadMEAFMT(byte[] buffer)
	{	meafmt.setContents(buffer);
		meafmt.reset();
		meafmt.getStringAlfa(X0RCID);
		WW.PXFKEY = getPXFKEY(meafmt);
		GDSP.Z9POS = meafmt.getIntZoned(3);
		GDSP.Z9LEN = meafmt.getIntZoned(3);
		meafmt.getStringAlfa(GDSP.Z9SFLD);
		meafmt.getStringAlfa(GDSP.Z9PFLD);
		GDSP.Z9ADJU = meafmt.getCharAlfa();
		meafmt.getStringAlfa(GDSP.Z9HFLD);
		meafmt.getStringAlfa(GDSP.Z9MSGF);
		GDSP.Z9HTYP = meafmt.getCharAlfa();

		pool.releaseBuff(buffer);
	}
	private void readMEAFMT()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP MEAFMT");
		unloadMEAFMT(receive())                                                     ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

	/**
	 * Mirror of unloadMEAFMT, writing the same fields in the same order; a change to one must be
	 * matched in the other and in both layout tables.
	 */
	public MvxRecord loadMEAFMT()
	{	meafmt.setContents(pool.getBuff(getSysFmtLen(MEAFMT)));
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
		return meafmt;
	}

	private void writeMEAFMT()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP MEAFMT");
		sendControl(loadMEAFMT().trim())                                                    ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

	/**
	 * Reads PXFKEY, a 2-digit zoned column count and five alphanumeric GDSP fields after the
	 * record id, then releases the buffer.
	 */
	private void unloadMEACON(byte[] buffer)
	{	meacon.setContents(buffer);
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
	private void readMEACON()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP MEACON");
		unloadMEACON(receive())                                                     ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}


	/**
	 * Writes the MEACON fields in the order unloadMEACON reads them.
	 */
	private MvxRecord loadMEACON()
	{	meacon.setContents(pool.getBuff(getSysFmtLen(MEACON)));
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

	private void writeMEACON()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP MEACON");
		sendControl(loadMEACON().trim())                                                    ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

	/**
	 * Reads PXFKEY, a 2-digit zoned count and four alphanumeric GDSP fields after the record id,
	 * then releases the buffer.
	 */
	private void unloadMEAFOT(byte[] buffer)
	{	meafot.setContents(buffer);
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

	private void readMEAFOT()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP MEAFOT");
		unloadMEAFOT(receive())                                                     ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

	/**
	 * Writes the MEAFOT fields in the order unloadMEAFOT reads them.
	 */
	private MvxRecord loadMEAFOT()
	{	meafot.setContents(pool.getBuff(getSysFmtLen(MEAFOT)));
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

	private void writeMEAFOT()
	{	if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP MEAFOT");
		sendControl(loadMEAFOT().trim())                                                    ;
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

	/**
	 * Sends ADD with the prefixed format name and returns false whatever the send does.
	 */
	public boolean addSFL(String format)
	{	X0RCID.moveLeftPad("ICFCMD" );
		X0CMDX.moveLeftPad("ADD"    );
		X0DATA.moveLeftPad(formatName + format);
		writeICFCMD();
		return false;
	}

	/**
	 * Sends PMT without setting X0DATA, so the record carries whatever X0DATA held from the
	 * previous command or reply.
	 */
	public boolean promptSFL(String format)
	{	X0RCID.moveLeftPad("ICFCMD" );
		X0CMDX.moveLeftPad("PMT"    );
		writeICFCMD();
		return false;
	}

	public void promptDataSFL(String format)
	{	X0RCID.moveLeftPad("ICFCMD"   );
		X0CMDX.moveLeftPad("PMTDTA"   );
		X0DATA.moveLeftPad(formatName + format);
		writeICFCMD();
	}

	public void updateSFL(String format)
	{	X0RCID.moveLeftPad("ICFCMD"   );
		X0CMDX.moveLeftPad("UPD"      );
		X0DATA.moveLeftPad(formatName + format);
		writeICFCMD();
	}

	public void prepareCall(String pgmname) { }



	/**
	 * Sends two commands: CLR with the prefixed format, then SFLSIZ with the program's
	 * WW.LDAZD.MXSL as data.
	 */
	public void clearSFL(String format)
	{   if(format.equals("O0")) {
        WW.LDAZZ.FKEY = (char)0x20;
    }
		X0RCID.moveLeftPad("ICFCMD");
		X0CMDX.moveLeftPad("CLR");
		X0DATA.moveLeftPad(formatName + format);
		writeICFCMD();

		X0RCID.moveLeftPad("ICFCMD");
		X0CMDX.moveLeftPad("SFLSIZ");
		X0DATA.clear();
		X0DATA.move(WW.LDAZD.MXSL);
		writeICFCMD();
	}
	
	/**
	 * Sends the same two commands as clearSFL(String), but the subfile size comes from the caller
	 * and the O0 key reset is not done.
	 */
	public void clearSFL(String format, int sflsze)
	{   X0RCID.moveLeftPad("ICFCMD");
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
	 * Sends SFL with the prefixed format name and always returns true; nothing is read here.
	 */
	public boolean readSFL(String format)
	{	X0RCID.moveLeftPad("ICFCMD" );
		X0CMDX.moveLeftPad("SFL"    );
		X0DATA.moveLeftPad(formatName + format);
		writeICFCMD();

		return true;
	}

	/**
	 * Gives bciBuffer the unprefixed format name before sending SFLALL with the prefixed one.
	 */
	public void readAllSFL(String format)
	{	X0RCID.moveLeftPad("ICFCMD" );
		X0CMDX.moveLeftPad("SFLALL" );
		X0DATA.moveLeftPad(formatName + format);
        bciBuffer.setSFLFormatName(format);
		writeICFCMD();
	}

	public void endProgram()
	{	X0RCID.moveLeftPad("ICFCMD" );
		X0CMDX.moveLeftPad("ENDPGM" );
		// The ten-character text fills X0DATA exactly.
		X0DATA.moveLeftPad("GoodNight!");
		writeICFCMD();
	}

	/**
	 * Sends three ICFCMD records in order. The first is SFLFMT with the prefixed subfile record
	 * format, and the second is headerCommand with the header count moved into X0DATA. The third
	 * has the prefixed header format name as its command and the splitter attribute as its data.
	 */
	public void preparePanelHeading(String subfileRecordFormatName, String headerCommand, int nrOfHeaders, String subfileHeaderFormatName, String headerSplitterAttribute)
	{	X0RCID.moveLeftPad("ICFCMD"    );
		X0CMDX.moveLeftPad("SFLFMT"    );
		X0DATA.moveLeftPad(formatName + subfileRecordFormatName);
		writeICFCMD();

		X0RCID.moveLeftPad("ICFCMD"     );
		X0CMDX.moveLeftPad(headerCommand);
		X0DATA.move(nrOfHeaders);
		writeICFCMD();

		X0RCID.moveLeftPad("ICFCMD"  );
		X0CMDX.moveLeftPad(formatName + subfileHeaderFormatName);
		X0DATA.moveLeftPad(headerSplitterAttribute);
		writeICFCMD();
	}

	public void writePanelSequence(MvxString pseq) { }
	
	public void writeDateFormat(MvxString dateFormat) { }

	/**
	 * Sets the record id and sends the MEAFMT record built from WW.PXFKEY and the GDSP fields.
	 */
	public void putHeading() { X0RCID.moveLeftPad("MEAFMT" ); writeMEAFMT(); }

	public void putMEACON() { X0RCID.moveLeftPad("MEACON"); writeMEACON(); }

	public void putMEAFOT() { X0RCID.moveLeftPad("MEAFOT"); writeMEAFOT(); }

	/**
	 * For program MNS920, when its class name contains MNS920 at a position after the first, the
	 * public field PXMNS920.PXMID1 is read by reflection as the message id; any failure is logged
	 * and msgId stays null. bciBuffer.startDialog decides whether STRDLG is sent.
	 */
	public void startDialog()
	{	String msgId = null;
		if (WW.getProgramName().equals("MNS920") && WW.getClass().getName().indexOf("MNS920") > 0)
		{	try
			{	Field f = WW.getClass().getField("PXMNS920");
				Object o = f.get(WW);
				Field f2 = o.getClass().getField("PXMID1");
				Object o2 = f2.get(o);
				MvxString ms = (MvxString) o2;
				msgId = ms.toStringRTrim();
				KQLOG.C(128, "MNS920 message ID=" + msgId);
			}
			catch (Exception e)
			{	KQLOG.C(128, "MNS920 message is missing error:" + msgId); }
		}
		if (bciBuffer.startDialog(msgId))
		{	X0RCID.moveLeftPad("ICFCMD"     );
			X0CMDX.moveLeftPad("STRDLG"       );
			X0DATA.clear()                  ;
			writeICFCMD();
        }
	}

	/**
	 * Sends ICFDLG only when bciBuffer.advancedDialog returns true.
	 */
	public void advancedDialog()
	{	if (bciBuffer.advancedDialog())
		{	X0RCID.moveLeftPad("ICFCMD"     );
			X0CMDX.moveLeftPad("ICFDLG"       );
			X0DATA.clear()                  ;
			writeICFCMD();
		}
	}
	
	/**
	 * When bciBuffer agrees, sends ENDDLG and reads the ICFCMD reply, which replaces X0RCID,
	 * X0CMDX and X0DATA.
	 */
	public void endDialog()
	{	if (bciBuffer.endDialog())
		{	X0RCID.moveLeftPad("ICFCMD"    );
			X0CMDX.moveLeftPad("ENDDLG"      );
			X0DATA.clear()                 ;
			writeICFCMD();
			readICFCMD();
		}
	}

	/**
	 * Prompt mode is switched on in bciBuffer before STRPMT is written.
	 */
	public void startPrompt()
	{	X0RCID.moveLeftPad("ICFCMD"     );
		X0CMDX.moveLeftPad("STRPMT"      );
		X0DATA.clear()                 ;
		bciBuffer.setPromptMode(true);
		writeICFCMD();
	}

	/**
	 * Prompt mode stays on until the reply to ENDPMT has been read, then it is switched off.
	 */
	public void endPrompt()
	{	X0RCID.moveLeftPad("ICFCMD"    );
		X0CMDX.moveLeftPad("ENDPMT"      );
		X0DATA.clear()                 ;
		writeICFCMD();
		readICFCMD();

		bciBuffer.setPromptMode(false);
	}

	public void startModal(String data)
	{	X0RCID.moveLeftPad("ICFCMD"    );
		X0CMDX.moveLeftPad("STRMOD"      );
		X0DATA.moveLeftPad(data);
		writeICFCMD();
	}

	public void endModal()
	{	X0RCID.moveLeftPad("ICFCMD"    );
		X0CMDX.moveLeftPad("ENDMOD"      );
		X0DATA.clear()                 ;
		writeICFCMD();
		readICFCMD();
	}

	/**
	 * Sends STRPRO with the id, reads the reply, then sends ENDPRO. The ENDPRO record's X0DATA
	 * holds the data from that reply, because readICFCMD overwrote the id.
	 */
	public void showProgress(String progressID)
	{	X0RCID.moveLeftPad("ICFCMD"    );
		X0CMDX.moveLeftPad("STRPRO"      );
		X0DATA.moveLeftPad(progressID);
		writeICFCMD();
		readICFCMD();

		X0RCID.moveLeftPad("ICFCMD"    );
		X0CMDX.moveLeftPad("ENDPRO"      );
		writeICFCMD();
	}

	/**
	 * Sends STRTXT with empty data, then a second command named PXOPT2 carrying the option value.
	 */
	public void startText(MvxString PXOPT2)
	{	X0RCID.moveLeftPad("ICFCMD"     );
		X0CMDX.moveLeftPad("STRTXT"      );
		X0DATA.clear()                 ;
		writeICFCMD();

		X0RCID.moveLeftPad("ICFCMD"     );
		X0CMDX.moveLeftPad("PXOPT2"      );
		X0DATA.moveLeftPad(PXOPT2);
		writeICFCMD();
	}

	public void endText()
	{	X0RCID.moveLeftPad("ICFCMD"    );
		X0CMDX.moveLeftPad("ENDTXT"      );
		X0DATA.clear()                 ;
		writeICFCMD();
		readICFCMD();
	}

	/**
	 * Sends *FOCUS with the field name; receiveFocus reads this form back whole.
	 */
	public void writeFocus(String field)
	{	X0RCID.moveLeftPad("ICFCMD"     );
		X0CMDX.moveLeftPad("*FOCUS");
		X0DATA.moveLeftPad(field);
		writeICFCMD();
	}

	
	/**
	 * The command field is *SFLFOC_ followed at position 8 by the subfile name; the data field
	 * holds the row number in four positions, then the column name.
	 */
	public void writeSubfileFocus(String subfileName, String columnName, int rowNumber)
	{
		X0RCID.moveLeftPad("ICFCMD"     );
		X0CMDX.moveLeftPad("*SFLFOC_");
		X0CMDX.setAppendPos(8);
		X0CMDX.append(subfileName);
		X0DATA.clear();
		X0DATA.setAppendPos(0);
		X0DATA.append(rowNumber, 4);
		X0DATA.append(columnName);
		writeICFCMD();
	}
	
	
	/**
	 * Unpacks focusInfo as ICFCMD, which also releases it to the pool. A *FOCUS command gives the
	 * trimmed data as the focus field. Any other command is taken as the subfile form, and its
	 * first four positions, the row number, are dropped.
	 */
	public void receiveFocus(byte[] focusInfo)
	{	

		unloadICFCMD(focusInfo);
		if(X0CMDX.equals("*FOCUS"))
		{	GDSP.focusField = X0DATA.toStringRTrim();
		}
		else
		{	// extract focus field name from the X0DATA MvxString
			// Keeps positions 4 to the end, with no right trim.
			GDSP.focusField = X0DATA.substring(4, X0DATA.length()).toString();
		}
		
	}


	/**
	 * Reads one byte at the current position as an unsigned value from 0 to 255 and advances past
	 * it.
	 */
	private char getPXFKEY(MvxRecord mr)
	{
		// in two-byte character mode the key is held in the low byte
		if(GenericDSP.charMode == 0) mr.bufferPointer++;
		// The & 0377 mask stops a negative byte from sign-extending, e.g. byte -1 becomes 255.
		char c = (char)(mr.buffer[mr.bufferPointer++] & 0377);
		return c;
	}

	/**
	 * Mirror of getPXFKEY: in mode 0 the high byte is skipped, not written, and the char is cut to
	 * its low eight bits.
	 */
	private void setPXFKEY(char c, MvxRecord mr)
	{
		if(GenericDSP.charMode == 0) mr.bufferPointer++;
		mr.buffer[mr.bufferPointer++] = (byte)c;
	}


    /**
     * The BLComm must be a BCIBuffer, or the cast throws; pool must already be set by init or
     * setPool, since it is handed on here.
     */
    public void initComm(BLComm blComm)
    {	bciBuffer = (BCIBuffer)blComm;
		// also assign the pool:
		bciBuffer.setPool(pool);
    }
	
	
	/**
	 * Builds the selected record and returns trimNew of it; an unknown selector gives null.
	 */
	public byte[] loadControlformat(int format)
	{
		switch (format)
		{
		case ICFCMD: return loadICFCMD().trimNew();
		case ICFCTL: return loadICFCTL().trimNew();
		case MEACON: return loadMEACON().trimNew();
		case MEAFMT: return loadMEAFMT().trimNew();
		case MEAFOT: return loadMEAFOT().trimNew();
		default: return null;
		}
	}

	/**
	 * Returns the shared record object itself, which the next load of that format overwrites.
	 */
	public MvxRecord loadControlRecord(int format)
	{
		switch (format)
		{
			case ICFCMD: return loadICFCMD();
			case ICFCTL: return loadICFCTL();
			case MEACON: return loadMEACON();
			case MEAFMT: return loadMEAFMT();
			case MEAFOT: return loadMEAFOT();
			default: return null;
		}
	}


	/**
	 * Unpacks byteBuff as the selected format; an unknown selector does nothing and does not
	 * release the buffer.
	 */
	public void unloadControlformat(int format, byte[] byteBuff)
	{
		switch (format)
		{
			case ICFCMD: unloadICFCMD(byteBuff); break;
			case ICFCTL: unloadICFCTL(byteBuff); break;
			case MEACON: unloadMEACON(byteBuff); break;
			case MEAFMT: unloadMEAFMT(byteBuff); break;
			case MEAFOT: unloadMEAFOT(byteBuff); break;
			default: break;
		}

	}
	

	/** dumps given byte buffer contents as the given control format */
	public void dumpControlformat(String name, byte[] byteBuff)
	{
		// The name must be one of the five formats; any other gives -1, and the layout lookup
		// below then throws ArrayIndexOutOfBoundsException.
		int index = getControlformatIndex(name.trim());
		// Reads from a new record over byteBuff; nothing is written back to the adapter's fields
		// or released.
		MvxRecord record = new MvxRecord(byteBuff);
		record.setCharMode(GenericDSP.charMode);
		record.reset();
		// Splitting on commas leaves a leading space on some entries, which the space tokenizer
		// below skips.
		StringTokenizer fieldsMeta = new StringTokenizer(sysRecordFormats[index], ",");
		while(fieldsMeta.hasMoreTokens())
		{
			StringTokenizer fieldMeta = new StringTokenizer(fieldsMeta.nextToken(), " ");
			String fieldSize = fieldMeta.nextToken();
			// Length is the number after the type letter, up to any decimal point: "S3.0" gives 3
			// and "A132" gives 132.
			int length, dotIndex = fieldSize.indexOf('.');
			if(dotIndex == -1) length = Integer.parseInt(fieldSize.substring(1, fieldSize.length()));
			else length = Integer.parseInt(fieldSize.substring(1, dotIndex));
			String fieldName = fieldMeta.nextToken();
			// skip the field offset
			fieldMeta.nextToken();
            // The name and length go to standard output and the value goes to the log, so the two
            // parts of one field appear in different places.
            System.out.print(fieldName);
            System.out.print(":" + length + ":");
			switch (fieldSize.charAt(0))
			{
				case 'S': KQLOG.C(128, "(INT)=" + record.getIntZoned(length)); break;
				case 'A':
					// One-position alphanumeric fields are read as a single char, the same way the
					// unload methods read Z9ADJU and Z9HTYP.
					if(length == 1)
					{
						char val = record.getCharAlfa();
						KQLOG.C(128, "(CHAR)=" + new Character(val).toString() + "'");
						break;
					}
					MvxString str = new MvxString(length);
					record.getStringAlfa(str);
					KQLOG.C(128, "(STRING " + length + ")='" + str.toString() + "'");
					break;
			}
		}
	}
	
  /**
   * Exact, case-sensitive match on the five format names.
   */
  private int getControlformatIndex(String name)
  {
    if (name.equals("ICFCTL")) return ICFCTL;
    if (name.equals("ICFCMD")) return ICFCMD;
    if (name.equals("MEAFMT")) return MEAFMT;
    if (name.equals("MEACON")) return MEACON;
    if (name.equals("MEAFOT")) return MEAFOT;
    else
      return -1;
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/14 $";
}
