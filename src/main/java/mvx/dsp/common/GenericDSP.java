/*
 * Manages the display-file state of one interactive program and moves its record formats between
 * the program and a client channel. The constructors store per-format and per-field metadata
 * arrays and start on an ME adapter. initDSP switches DSPImpl to a lazily built BCI adapter when
 * the channel is a BCIBuffer. write packs each format through the subclass's load and sends it via
 * DSPImpl, and read receives one buffer per format and hands it to unload. Subfile rows are cached
 * in SFL objects kept in SFLHandler and are fetched again from the client when marked dirty.
 * Packed metadata longs are decoded by bit-mask getters, and the typed get/set accessors use them
 * to point an MvxRecord at a field; buffers queued by write go back to the pool only in read.
 */
package mvx.dsp.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import mvx.app.common.Interactive;
import mvx.app.common.MvxLang;
import mvx.dsp.common.bci.BCIDSPAdapter;
import mvx.dsp.common.movexExplorer.MEDSPAdapter;
import mvx.os.MvxEndProgramException;
import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.bci.BCIBuffer;
import mvx.os.movexExplorer.MEConstants;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.PerfMon;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;
import mvx.util.WildcardDictionary;

/**
 * A abstract representation of what a Generic 
 * class must provide.
 */

public abstract class GenericDSP {

	// Performance Monitor Counters for panel switch time

	private static int panelSwitch_count;
	/**
	 * Sum of the ages of all counted panel switches, in the same unit the timer's getAge reports
	 * (the threshold warning calls it ms); divided by panelSwitch_count it gives the average
	 * counter.
	 */
	private static long panelSwitch_tot;
	/**
	 * Largest single panel switch age seen so far; it is only raised, never reset, so the max
	 * counter reports the peak since class load.
	 */
	private static int panelSwitch_max=0;
	
	static {
    // The counters are registered once, when the class loads; PerfMon calls getValue on demand, so
    // it always sees the current static totals.
    PerfMon.registerCounter("Interactive panel switch time, max", new PerfMon.ICounter() {
      public long getValue() {
  	    return panelSwitch_max;
      }
    });
    PerfMon.registerCounter("Interactive panel switch time, avg", new PerfMon.ICounter() {
      public long getValue() {
  	    // Integer average: a total of 900 over 3 switches reports 300. The zero check keeps the
  	    // counter at 0 and avoids a division by zero before any switch is counted.
  	    return panelSwitch_count==0 ? 0 : (int)(panelSwitch_tot / panelSwitch_count);
      }
    });
	}

  /**
   * A charMode of 0 selects the two-byte Unicode layout in getOffset, getFormatLength, getXORCID
   * and the buffer readers; any other value selects the single-byte EBCDIC layout.
   */
  public static final int charMode = MEConstants.MECHARMODE;
  /**
   * Maps charMode 1 to index 0 and every other mode to index 1.
   */
  public static final int charModeIndex = charMode==1? 0 : 1;
  /**
   * A packed subfile buffer of exactly this length (EBCDIC) is the short form read by getWBRRN,
   * which finds its row number at byte 9 instead of RRNA_EBCDIC.
   */
  private final int CRS980_LENGTH_EBCDIC = 85; 
  /**
   * Unicode counterpart of the short buffer length; such buffers carry the row number at byte 18,
   * and ensureSFLBufferSync does not release the cached row when one arrives.
   */
  private final int CRS980_LENGTH_UNICODE = 157; 
  /**
   * Byte offset of the row number in a full-length EBCDIC subfile buffer.
   */
  private static final int RRNA_EBCDIC = 108;
  /**
   * Byte offset of the row number in a full-length Unicode subfile buffer, twice the EBCDIC offset
   * because each character takes two bytes.
   */
  private static final int RRNA_UNICODE = 216;

	// Sequence dependent constants
	public static final long DATA_TYPE_CHAR = 0L;
	/**
	 * Bits 62-63 of a fieldMetadata entry hold the data type, so getDataType returns NUMERIC (1)
	 * for entries built with this constant and CHAR (0) otherwise.
	 */
	public static final long DATA_TYPE_NUMERIC = 1L << 62L;
	/**
	 * Bits 60-61 hold the field type read by getFieldType: 1 array, 2 MDB, 3 LDA.
	 */
	public static final long FIELD_TYPE_ARRAY = 1L << 60L;
	public static final long FIELD_TYPE_MDB = 2L << 60L;
	public static final long FIELD_TYPE_LDA = 3L << 60L;

  /**
   * Codes returned by getDataType and getFieldType. ARRAY and NUMERIC share the value 1 because
   * they come from different bit fields of the same long.
   */
  public static final int CHAR = 0;
	public static final int NUMERIC = 1;
	public static final int MDB = 2;
	public static final int ARRAY = 1;
	public static final int LDA = 3;
  /**
   * Byte layouts below count characters; multiply by UCS2_CHAR_LEN for bytes, so an 8-char format
   * name takes 16 bytes in the packed records.
   */
  public static final int FORMAT_NAME_LEN = 8;
  public static final int FIELD_NAME_LEN = 6;
  public static final int INT_BYTE_LEN = 4;
  public static final int UCS2_CHAR_LEN = 2;
  public static final int PANEL_SEQUENCE_LEN = 10;
  public static final int MAX_PIC = 60;

  /**
   * Codes returned by getJavaDataType; one-character fields return CHAR (0) from the set above
   * instead of STRING.
   */
  public static final int STRING = 1;
	public static final int INT = 2;
	public static final int LONG = 3;
	public static final int DOUBLE = 4;
	// Constants for display field types
	public static final int INPUT = 0; // Input
	/**
	 * These codes sit in the low four bits of a recFormats entry and are read by
	 * getDisplayFieldType.
	 */
	public static final int OUTPUT = 1; // Output
	public static final int BOTH = 2; // Output/Input
	public static final int HIDDEN = 3; // Hidden
	public static final int PROTECTED = 4; // Protected
	public static final int CONTROL = 5; // Control

	// Dialog handler
	private BLComm blcomm = null;

	public static final int MEMode = 0;
	public static final int BCIMode = 1;

	/**
	 * Buffers returned by load are handed back to this pool after read, when a subfile row is
	 * replaced, and when a subfile is cleared.
	 */
	protected MvxPool pool = null;
	/**
	 * Packed into and out of records through setPXFKEY and getPXFKEY.
	 */
	public char PXFKEY;

	/**
	 * Position i in this array is the format index passed to load and unload; lookups by name
	 * return -1 when a name is absent.
	 */
	private String[] formatNames = null;
  /**
   * Parallel to controlFormats: controlFormats[i] is the control format for subfile subFiles[i].
   */
  private String[] subFiles = null;
  private String[] controlFormats = null;
	private String[] fieldNames = null;
	private String[] mdbNames = null;
	/**
	 * One long per field: bits 62-63 data type, 60-61 field type, 44-59 array index, 32-43 MDB or
	 * array-name index, 8-31 length, 0-7 decimals.
	 */
	private long[] fieldMetadata = null;
	/**
	 * recFormats[format][i] packs field i of a format: bits 48-63 field index, 32-47 Unicode
	 * offset, 16-31 EBCDIC offset, 0-3 display field type.
	 */
	private long[][] recFormats = null;
	/**
	 * Row 0 holds EBCDIC format lengths and row 1 Unicode lengths, chosen in getFormatLength by
	 * charMode.
	 */
	private int[][] lengthOfFormats = null;
	private String[] fieldMessageIds = null;
	private String[] arrayNames = null;
	private int[][] sfs = null;
	private String[] sfVariables = null;
	private int[] sfVarsLength = null;
	/**
	 * Each entry packs a subfield index in the high 16 bits and its offset inside WSQTTP in the
	 * low 16 bits, one row per pack mode.
	 */
	private int[][] sfPackOrder = null;
	/**
	 * Passed to the SFL on every add, write and update of a row.
	 */
	public int packOrderMode = -1;

	/**
	 * One SFL per subfile name, created on first use by ensureSFL and found again by a linear
	 * search.
	 */
	private MvxVector SFLHandler = new MvxVector(5,5);
	/**
	 * Packed non-subfile buffers sent by write; read returns them to the pool and empties the
	 * list.
	 */
	private MvxVector soonRecycled = new MvxVector(5,5);
	/**
	 * The adapter every display call goes through; it is MEDSPImpl after construction and switches
	 * only in initDSP.
	 */
	public IDSP DSPImpl = null;
	public IDSP MEDSPImpl = null;
	/**
	 * Created the first time initDSP sees a BCIBuffer and reused afterwards.
	 */
	public IDSP BCIDSPImpl = null;

	public final boolean focusByName = true;
	/**
	 * Focus values are sent by writeFocus at the next write and then cleared, so a focus request
	 * applies to one write only.
	 */
	public boolean focusFieldValid = false;
	public String focusField = null;
	public String focusSubfileName = null;
	public int focusSubfileRow = 0;

	/**
	 * A value of -1 (the directory default) turns off the slow-switch warning in write; panel
	 * switches are still counted.
	 */
	private static int PANEL_TIME_THRESH = -1;
	/**
	 * Directory parameter paths read in the static block below; the lists hold panel patterns in
	 * the program,panel form built by getPgmPanelString.
	 */
	static String[] pn_enabledPanels = new String[]{"time", "interactive", "panelswitch", "include"};
	static String[] pn_disabledPanels = new String[]{"time", "interactive", "panelswitch", "exclude"};
	static String[] pn_panelSwitchThresh = new String[]{"log", "interactive", "panelswitch", "time"};
	/**
	 * Panels whose switch time is counted, unless they also match disabledPanels.
	 */
	private static WildcardDictionary enabledPanels = new WildcardDictionary();
	private static WildcardDictionary disabledPanels = new WildcardDictionary();
	/**
	 * When true, the rectangle overloads of hasFocus test the focus field name instead of cursor
	 * coordinates.
	 */
	private static boolean BIDI = false;

	// Panel switch timing and BiDi settings are read from the directory
	static {
		// Directory values are read once per class load; later directory changes are not picked
		// up.
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		BIDI = mdir.getBidi();
		String[] enP = mdir.getParameterListSilent("Stabilizer", pn_enabledPanels, null);
		// The null check in the loop condition lets a missing parameter list leave the dictionary
		// empty.
		for (int i = 0; enP != null && i < enP.length; i++) {
			enabledPanels.put(enP[i], "");
		}
		String[] disP = mdir.getParameterListSilent("Stabilizer", pn_disabledPanels, null);
		for (int i = 0; disP != null && i < disP.length; i++) {
			disabledPanels.put(disP[i], "");
		}
		// Missing or unreadable thresholds fall back to -1, which disables warnings.
		PANEL_TIME_THRESH = mdir.getParameterIntSilent("Stabilizer", pn_panelSwitchThresh, -1);
		version = "$Revision: /main/DEV_12/SP_12.4.6/31 $";
	}

	public MvxRecord formatBuffer = new MvxRecord(0);
	
  /**
   * Both dictionaries are matched against the same key, so a panel matching the include list and
   * the exclude list is not timed.
   */
  private static boolean evalPanel(String pName) {
  	if (enabledPanels.get(pName) != null && disabledPanels.get(pName) == null) return true;
  	return false;
  }

  /**
   * Each constructor builds the ME adapter first and calls the abstract formatName() from inside
   * the constructor, so a subclass override must not depend on its own instance fields.
   */
  public GenericDSP(Interactive WW, String[] formats, String[] subFiles, String[] controlFormats,
					                                   MvxPool pool, String[] fieldNames,
					                                   String[] mdbNames, long[] fieldMetadata,
					                                   long[][] recFormats, int[][] lengthOfFormats, String[] fieldMessageIds,
					                                   String[] arrayNames) {
		DSPImpl = MEDSPImpl = new MEDSPAdapter();
		this.WW = WW;
		this.pool = pool;
		initMeta(formats, subFiles, controlFormats, fieldNames, mdbNames, fieldMetadata, recFormats, lengthOfFormats, fieldMessageIds, arrayNames);
		MEDSPImpl.init(pool, formatName(), WW, this);
	}

	/**
	 * WW is still null when the adapter is initialised here; initInteractive supplies it later and
	 * initialises the adapter again.
	 */
	public GenericDSP(String[] formats, String[] subFiles, String[] controlFormats, MvxPool pool,
					                                   String[] fieldNames, String[] mdbNames,
					                                   long[] fieldMetadata, long[][] recFormats, int[][] lengthOfFormats,
					                                   String[] fieldMessageIds, String[] arrayNames) {
		DSPImpl = MEDSPImpl = new MEDSPAdapter();
		this.pool = pool;
		initMeta(formats, subFiles, controlFormats, fieldNames, mdbNames, fieldMetadata, recFormats, lengthOfFormats, fieldMessageIds, arrayNames);
		MEDSPImpl.init(pool, formatName(), WW,this);
	}
	
  /**
   * Leaves lengthOfFormats, fieldMessageIds and arrayNames null, so getMessageId returns null and
   * getFormatLength and getArrayName cannot be used.
   */
  public GenericDSP(Interactive WW, String[] formats, String[] subFiles, String[] controlFormats, 
					                                   MvxPool pool, String[] fieldNames, 
					                                   String[] mdbNames, long[] fieldMetadata, 
					                                   long[][] recFormats) {
		DSPImpl = MEDSPImpl = new MEDSPAdapter();
		this.WW = WW;
		this.pool = pool;
		initMeta(formats, subFiles, controlFormats, fieldNames, mdbNames, fieldMetadata, recFormats, (int[][]) null, null,null);
		MEDSPImpl.init(pool, formatName(), WW,this);
	}

	/**
	 * Same as the preceding constructor, without the Interactive.
	 */
	public GenericDSP(String[] formats, String[] subFiles, String[] controlFormats, MvxPool pool,
					                                   String[] fieldNames, String[] mdbNames,
					                                   long[] fieldMetadata, long[][] recFormats) {
		DSPImpl = MEDSPImpl = new MEDSPAdapter();
		DSPImpl = MEDSPImpl;
		this.pool = pool;
		initMeta(formats, subFiles, controlFormats, fieldNames, mdbNames, fieldMetadata, recFormats, (int[][]) null, null,null);
		MEDSPImpl.init(pool, formatName(), WW,this);
	}

	/**
	 * Only the format, subfile and control-format tables are stored; the field metadata stays null
	 * until initMeta is called.
	 */
	public GenericDSP(Interactive WW, String[] formats, String[] subFiles, String[] controlFormats, MvxPool pool) {
		DSPImpl = MEDSPImpl = new MEDSPAdapter();
		this.WW = WW;
		this.formatNames = formats;
		this.subFiles = subFiles;
		this.controlFormats = controlFormats;
		this.pool = pool;
		MEDSPImpl.init(pool, formatName(), WW,this);
	}

	/**
	 * unload fills program fields from a received buffer and load packs them into a record. Both
	 * take the index found by getFormatIndex, which is -1 for an unknown name.
	 */
	public abstract void unload(int format, byte[] sf);
	public abstract MvxRecord load(int format);
	public abstract void moveDSintoSFLpre(String sf);
	public abstract void moveDSintoSFLpost(String sf);
	public abstract String formatName();
	public abstract void initMDB();

	/**
	 * Stores the caller's arrays by reference; any later change to them is seen by every getter.
	 */
	public void initMeta(String[] formats, String[] subFiles, String[] controlFormats,
			String[] fieldNames, String[] mdbNames, long[] fieldMetadata,
			long[][] recFormats, int[][] lengthOfFormats, String[] fieldMessageIds, String[] arrayNames) {
		this.formatNames = formats;
		this.subFiles = subFiles;
		this.controlFormats = controlFormats;
		this.fieldNames = fieldNames;
		this.mdbNames = mdbNames;
		this.fieldMetadata = fieldMetadata;
		this.recFormats = recFormats;
		this.lengthOfFormats = lengthOfFormats; 
		this.fieldMessageIds = fieldMessageIds;
		this.arrayNames = arrayNames;
	}

	public void initDSP(BLComm blcomm) {

		// Only a BCIBuffer channel selects the BCI adapter; any other channel returns to the ME
		// adapter.
		if (blcomm instanceof BCIBuffer) {

			// Create a new BCI DSPImpl lazily.

			if (BCIDSPImpl == null) {

				BCIDSPImpl = new BCIDSPAdapter();
				// The adapter is initialised once, with the WW current at that moment.
				BCIDSPImpl.init(pool, formatName(), WW, this);

			}

			DSPImpl = BCIDSPImpl;
			// Requires WW to be set, since its session is passed to the channel.
			blcomm.init(WW.session);

		}

		else {

			DSPImpl = MEDSPImpl;

		}

		this.blcomm = blcomm;
		// The selected adapter receives the channel after DSPImpl has been switched, so the
		// channel ends up on the adapter that will use it.
		DSPImpl.initComm(blcomm);

	}

	/**
	 * Re-initialises only the current adapter with the new Interactive and then lets the subclass
	 * set up its MDB fields.
	 */
	public void initInteractive(Interactive WW) {
		this.WW = WW;
		DSPImpl.init(pool,formatName(), WW, this);
		initMDB();
	}

	public String getRecordFormat(String format) {
		String s = null;
		// Returns the adapter's value unchanged, null included.
		s = DSPImpl.getSysRecordFormat(format);
		if (s != null) {
			return s;
		}
		return null;
	}

	public void write(String formats) {
		// Runs before focus is written and before any format is packed.
		WW.DSPSyncTo();
		writeFocus();

    // Tokens are split on commas and spaces, so "A1, B1" and "A1 B1" both give two formats.
    StringTokenizer format = new StringTokenizer(formats, ", ");
		while (format.hasMoreTokens()) {
			String s = format.nextToken();
      // Subfile records are sent but not queued; other buffers wait in soonRecycled until read
      // releases them.
      byte[] packedFormat = load(getFormatIndex(s)).trim();
      if (!isSubfile(s)) {
      	soonRecycled.add(packedFormat);	 
      }
      DSPImpl.send(packedFormat);
		}

	}
	
	public void prep() {
    DSPImpl.prep();
  }
	
	/**
	 * Builds the key "program,panel" used both as the timer's info and as the lookup key in
	 * evalPanel.
	 */
	private String getPgmPanelString() {
		return WW.getProgramName()+','+WW.picGetPanel();
	}

  public void write(String formats, String readformats) {
    // A blank format list stops with an FND0050 message naming the program and panel.
    if (formats.trim().length()==0 || formats.trim().length()==0) throw new RuntimeException(FNDMessage.FND0050(WW.toString(), WW.picGetPanel(), formats, readformats));

    int lc = WW.session.transactor.getLockCount();
		// Locked files only trigger a dump record; the write continues.
		if (lc!=0) WW.generateDumpInfo("Going into DSP-mode with "+lc+" file(s) locked!");
		// The timer is started at the end of read, so its age covers program work from the last
		// read up to this write; on the first write there is no timer and nothing is counted.
		MvxThread.TimerInfo ti = MvxThread.currentMvxThread().removeTimer("dsp.paneltime");
		if (ti!=null) {
			String fPanel = ti.getInfo();
			String tPanel = getPgmPanelString();
			// Counted when either the panel left or the panel entered is enabled.
			if (evalPanel(fPanel) || evalPanel(tPanel)) {
				int age = (int)ti.getAge();
				if (age>panelSwitch_max) panelSwitch_max = age;
				panelSwitch_tot+=age; 
				panelSwitch_count++;
				// With a threshold of 2000, a switch of age 2500 adds a warning and one of 1999
				// does not. The warning reaches the GenericVM only when the thread is an MvxJob
				// whose group owner is a GenericVM.
				if (PANEL_TIME_THRESH >=0 && age>=PANEL_TIME_THRESH) {
					MvxThread curMvxThread = MvxThread.currentMvxThread(); 
					if (curMvxThread instanceof MvxJob) {
						MvxJob curMvxJob = (MvxJob) curMvxThread; 
						ThreadGroup tg = curMvxJob.getThreadGroup();
						if (tg instanceof MvxThreadGroup) {
							MvxThreadGroup mtg = (MvxThreadGroup) tg;
							Object o = mtg.getOwner();
							if (o !=null && o instanceof GenericVM) {
								GenericVM vm = (GenericVM) o;
								vm.addWarning("4","301","Panel swtich time greater than or equal to threshhold: "+ fPanel+ " to "+ tPanel + " took "+age+"ms",
										"Job", MvxSupervisor.getTypeString(curMvxJob.getType()), vm.getAddr()+":"+vm.getPort(), MvxSession.getProgramName(curMvxJob.getSession().getStartPgm()), String.valueOf(curMvxJob.getThreadId()));
							}
						}
					}
				}
			}
		}

		// Unlike write(String), tokens are split on commas only and are not trimmed.
		StringTokenizer format = new StringTokenizer(formats, ",");
    // Holds each token so the format records can be packed again after DSPImpl.write.
    String[] writeFormats = new String[format.countTokens()];
		// Focus, panel sequence, date format and drop-down lists go out before any subfile rows.
		writeFocus();
		// Client version 2000 and later also gets panel sequence, date format and drop-down lists.
		if (blcomm.getClientVersion()>=2000) {
			writePanelSequence();
			writeDateFormat();
			writeDropDownLists();
		}

		int nrOfFormats = 0;
		while (format.hasMoreTokens()) {
			String s;
      s = writeFormats[nrOfFormats] = format.nextToken();
      // For a control format, its subfile's modified rows are sent before the format records.
      String sf = getSubFileExt(writeFormats[nrOfFormats]);
      if (sf != null) {
        if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP", getFormatName(s));

        SFL sfl = ensureSFL(sf);
        // Each modified row is announced first: added rows with addSFL, and updated rows not yet
        // written with updateSFL; then the row bytes are sent.
        sfl.resetReadPos();

				while(sfl.hasMoreModRowByBL()) {
          if (sfl.isAdded()) {
          	DSPImpl.addSFL(sf);
          }
          else if (!sfl.isWritten() && sfl.isUpdated()) {
          	DSPImpl.updateSFL(sf);
          }

          DSPImpl.send(sfl.getModRowByBL());
        }

       	// At end of subfile, PXIN93 is set before load, so the packed subfile record carries the
       	// end flag.
       	if (sfl.getEofStatus()) {
					PXIN93 = true;
					DSPImpl.send(load(getFormatIndex(sf)).trim());
				}

				// Marks the cache dirty so the next readSFL or getSFL fetches all rows from the
				// client through ensureSFLBufferSync.
				if (!sfl.isEmpty() && blcomm.interactiveSubFile()) {
        	sfl.markBufferDirty();
        }

        if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
      }

      nrOfFormats++;
    }

    // The adapter receives the write and read lists before the format records themselves are sent,
    // in token order.
    DSPImpl.write(formats, readformats);

    for (int i = 0; i < writeFormats.length; i++){
      byte[] packedFormat = load(getFormatIndex(writeFormats[i])).trim();
      DSPImpl.send(packedFormat);
      if (!isSubfile(writeFormats[i])) {
      	soonRecycled.add(packedFormat);
      }
    }
  }

	public void read(String formats) {
		// One buffer is received for each comma-separated token, in the same order.
		StringTokenizer format = new StringTokenizer(formats, ",");
		while (format.hasMoreTokens()) {
      String s = format.nextToken().trim();
      if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP", getFormatName(s));
      byte[] b = DSPImpl.receive();
      if (b == null) {
        // A null buffer means the client is gone and ends the program with FND0051.
        throw conLostEx();
      }
      else if (getXORCID(b).equals("ICFCMD  ")) {
        DSPImpl.receiveFocus(b);
        b = DSPImpl.receive();
      }
      unload(getFormatIndex(s), b);
      if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
		}

    // Runs after every format has been unloaded.
    WW.DSPSyncFrom();
   	// Returns the buffers queued by the preceding write to the pool.
   	for (int i = 0; i < soonRecycled.getNrOfObjects(); i++) {
    		pool.releaseBuff((byte[]) ((byte[]) soonRecycled.get(i)));
    }
   	soonRecycled.clear();
   	MvxThread curMvxT = MvxThread.currentMvxThread();
  	// Starts the timer that the next write(String, String) stops and measures.
  	curMvxT.startTimer("dsp.paneltime",getPgmPanelString());
	}

	public void clearOption() {
		// Blanks the option field in WSOPT2.
		WSOPT2.clear();
	}

	public void restPosSFL() {
		// With no letter given, subfile B is used.
		restPosSFL('B');
	}
	
	public void restPosSFL(char sfletra) {
  	restPosSFL(sfletra, WW.LDAZD.MXSL);
  }

  /**
   * The page size always comes from WW.LDAZD.MXSL, since the argument is overwritten on entry.
   * XXSPGB becomes MXSL minus the remainder of that subfile's RRNM: MXSL 10 with XBRRNM 23 gives
   * 10-3=7. A page size of 0 throws ArithmeticException, and letters outside the cases leave
   * XXSPGB unchanged.
   */
  public void restPosSFL(char sfletra, int MXSL) {
    MXSL = WW.LDAZD.MXSL;
    switch (sfletra) {
    	case 'A' : WW.XXSPGB = MXSL-XARRNM%MXSL;
   			  		   break;
    	case 'B' : WW.XXSPGB = MXSL-XBRRNM%MXSL;
   			  		   break;
    	case 'C' : WW.XXSPGB = MXSL-XCRRNM%MXSL;
   			  		   break;
    	case 'D' : WW.XXSPGB = MXSL-XDRRNM%MXSL;
   			  		   break;
    	case 'E' : WW.XXSPGB = MXSL-XERRNM%MXSL;
   			  		   break;
    	case 'F' : WW.XXSPGB = MXSL-XFRRNM%MXSL;
   			  		   break;
    	case 'G' : WW.XXSPGB = MXSL-XGRRNM%MXSL;
   			  		   break;
    	case 'H' : WW.XXSPGB = MXSL-XHRRNM%MXSL;
   			  		   break;
    	case 'I' : WW.XXSPGB = MXSL-XIRRNM%MXSL;
   			             break;
    	case 'J' : WW.XXSPGB = MXSL-XJRRNM%MXSL;
   			  		   break;
    	case 'K' : WW.XXSPGB = MXSL-XKRRNM%MXSL;
   			  		   break;
    	case 'L' : WW.XXSPGB = MXSL-XLRRNM%MXSL;
   			  		   break;
    	case 'M' : WW.XXSPGB = MXSL-XMRRNM%MXSL;
   			  		   break;
    	case 'N' : WW.XXSPGB = MXSL-XNRRNM%MXSL;
   			  		   break;
    	case 'O' : WW.XXSPGB = MXSL-XORRNM%MXSL;
   			  		   break;
      case 'P' : WW.XXSPGB = MXSL-XPRRNM%MXSL;
   			  		   break;  
    	case 'S' : WW.XXSPGB = MXSL-XSRRNM%MXSL;
   			      	   break;
    	case '1' : WW.XXSPGB = MXSL-X1RRNM%MXSL;
   			      	   break;
    	case '2' : WW.XXSPGB = MXSL-X2RRNM%MXSL;
   			              break;
    	case '3' : WW.XXSPGB = MXSL-X3RRNM%MXSL;
   			              break;								
    }      			
  }

	public void trunkPosSFL() {
    trunkPosSFL('B');
  }

  public void trunkPosSFL(char sfletra) {
    trunkPosSFL(sfletra, WW.LDAZD.MXSL);
  }

  /**
   * Rounds the letter's RRNA down to a whole page, again using WW.LDAZD.MXSL: XBRRNA 23 with MXSL
   * 10 becomes 20, and 30 stays 30. Unknown letters change nothing.
   */
  public void trunkPosSFL(char sfletra, int MXSL) {
    MXSL = WW.LDAZD.MXSL;
    switch (sfletra) {
    	case 'A' : XARRNA -= (XARRNA%MXSL);
   			  	   break;
    	case 'B' : XBRRNA -= (XBRRNA%MXSL);
   			  	   break;
    	case 'C' : XCRRNA -= (XCRRNA%MXSL);
   			  	   break;
    	case 'D' : XDRRNA -= (XDRRNA%MXSL);
   			  	   break;
    	case 'E' : XERRNA -= (XERRNA%MXSL);
      		       break;
    	case 'F' : XFRRNA -= (XFRRNA%MXSL);
      		       break;
    	case 'G' : XGRRNA -= (XGRRNA%MXSL);
      		       break;
    	case 'H' : XHRRNA -= (XHRRNA%MXSL);
      		       break;
    	case 'I' : XIRRNA -= (XIRRNA%MXSL);
      		       break;
    	case 'J' : XJRRNA -= (XJRRNA%MXSL);
      		       break;
    	case 'K' : XKRRNA -= (XKRRNA%MXSL);
      		       break;
    	case 'L' : XLRRNA -= (XLRRNA%MXSL);
      		       break;
    	case 'M' : XMRRNA -= (XMRRNA%MXSL);
      		       break;
    	case 'N' : XNRRNA -= (XNRRNA%MXSL);
      		       break;
    	case 'O' : XORRNA -= (XORRNA%MXSL);
      		       break;
      case 'P' : XPRRNA -= (XPRRNA%MXSL);
      		       break;        
    	case 'S' : XSRRNA -= (XSRRNA%MXSL);
      		       break;
      case '1' : X1RRNA -= (X1RRNA%MXSL);
      		       break;
      case '2' : X2RRNA -= (X2RRNA%MXSL);
      		       break;  
      case '3' : X3RRNA -= (X3RRNA%MXSL);
      		       break;        
    }      			
  }

	public void updateSFL(String format) {
    // Update current IN60 indicator value in the DDS format
    WW.moveFromIN(X0INDI, 1);
    // The row number is read from the packed buffer itself by getWBRRN.
    byte[] buf = load(getFormatIndex(format)).trim();
    int RN = getWBRRN(buf);
    SFL sfl = ensureSFL(format);
    // The cached buffer for that row goes back to the pool before the new one replaces it.
    pool.releaseBuff(sfl.getSFL(RN));
    sfl.updateSFL(buf, RN, WW.IN60, packOrderMode);
	}

  public void writeEofSFL(String format) {
    ensureSFL(format).writeEofSFL();
  }

	// Call/Open main program
	public void prepareCall(String pgmname) {
	  DSPImpl.prepareCall(pgmname);
	}

	public void updateAndBlank(String format) {
		// The option field is blanked before packing, so the updated row is stored with an empty
		// option.
		clearOption();
		updateSFL(format);
	}

	// Clear a SFL
	public void clearSFL(String format) {
    // Only names listed in controlFormats are cleared; any other name is ignored.
    String sf = getSubFileExt(format);
    if (sf != null) {
      SFL sfl = ensureSFL(sf);
    	// The client is told first; then the local cache drops its rows and returns their buffers
    	// to the pool.
    	DSPImpl.clearSFL(format);
      sfl.clearSFL(pool);
    }
	}

	public void clearSFL(String format, int sflsze) {
    String sf = getSubFileExt(format);
    if (sf != null) {
      SFL sfl = ensureSFL(sf);
    	DSPImpl.clearSFL(format, sflsze);
      sfl.clearSFL(pool);
    }
	}

  public void dumpSFL(String format, int offset, int length) {
    ensureSFL(format).dumpSFL(offset, length);
  }

	// Read a subrecord sequentially.

	// Return true if no more modified subrecords

	public boolean readSFL(String format) {

    SFL sfl = ensureSFL(format);
    // Fetches all rows from the client first if write marked the cache dirty.
    ensureSFLBufferSync(sfl, format);

    // Returning a row leaves PXIN93 as it was; only running out of modified rows sets it true.
    if (sfl.hasMoreModRow()) {
			unload(getFormatIndex(format), sfl.getModRow());
		}
		else {
			PXIN93 = true;
		}

		return(PXIN93);
	}

	public boolean getSFL(String format, int RN) {

    SFL sfl = ensureSFL(format);
    ensureSFLBufferSync(sfl, format);
 
		// A row number with no cached row sets PXIN93; an existing row is unloaded and PXIN93
		// keeps its value.
		byte[] b = sfl.getSFL(RN);

		if (b != null) {
			unload(getFormatIndex(format), b);
    }
    else {
			PXIN93 = true;
		}

		return PXIN93;
  }
  
	public boolean writeSFL(String format) {
		// PXIN93 is reset before every write and add, and both methods always return false.
		PXIN93 = false;
    // Update current IN60 indicator value in the DDS format
    WW.moveFromIN(X0INDI, 1);
		byte[] buf = load(getFormatIndex(format)).trim();

		ensureSFL(format).writeSFL(buf, WW.IN60, packOrderMode);
		return false;
	}

	public boolean addSFL(String format) {
		PXIN93 = false;
    // Update current IN60 indicator value in the DDS format
    WW.moveFromIN(X0INDI, 1);
    byte[] buf = load(getFormatIndex(format)).trim();

		// The row is stored under the row number found inside the packed buffer.
		ensureSFL(format).addSFL(buf, getWBRRN(buf), packOrderMode);
		return false;
	}

	public boolean promptSFL(String format) {
		// The prompt is sent and the same format is then read back.
		DSPImpl.promptSFL(format);
		read(format);
		return false;
	}

	public void promptDataSFL(String format) {
		DSPImpl.promptDataSFL(format);
	}

	// Internal Subroutines
	private SFL ensureSFL(String format) {
		// sfl is set back to null on each miss, so it stays non-null only when a subfile with that
		// name was found; otherwise a new one is added.
		SFL sfl = null;
    
    int nrOfSubFiles = SFLHandler.getNrOfObjects();
      
    for (int i = 0; i < nrOfSubFiles; i++) {
      sfl = ((SFL) SFLHandler.get(i));
      if (format.equals(sfl.getSubFileName())) break;
      sfl=null;
    }
          
    if (sfl == null) {
    	sfl= new SFL(format);
      SFLHandler.add(sfl);
    }
		return sfl;
	}

  public void showProgress(String progressID) {
    DSPImpl.showProgress(progressID);
  }

 	public void preparePanelHeading(String subfileRecordFormatName,
 			String headerCommand, int nrOfHeaders,
 			String subfileHeaderFormatName, String headerSplitterAttribute) {
 		DSPImpl.preparePanelHeading(subfileRecordFormatName, headerCommand,
 				nrOfHeaders, subfileHeaderFormatName, headerSplitterAttribute);
 	}

  public void putHeading() {
    DSPImpl.putHeading();   
  }

	public void putMEACON() {
		DSPImpl.putMEACON();
	}

	public void putMEAFOT() {
		DSPImpl.putMEAFOT();
	}

	// Start a dialog
	public void startDialog() {
		DSPImpl.startDialog();
	}

	// Advanced Dialog Start
	public void advancedDialog() {
  	DSPImpl.advancedDialog();
  }

  public void endDialog() {
  	DSPImpl.endDialog();
  }

	// Start prompt
	public void startPrompt() {
		DSPImpl.startPrompt();
	}

	/* End prompt */
	public void endPrompt() {
		DSPImpl.endPrompt();
	}

  public void startModal(String data) {
  	DSPImpl.startModal(data);
	}

	public void endModal() {
		DSPImpl.endModal();
	}

  public void endProgram() {
    DSPImpl.endProgram();
  }

  public void setFocus(String field) {
    // Sent by the next write and then cleared.
    focusField = field;
    focusFieldValid = true;
  }

  /**
   * Does nothing; focus state is left unchanged.
   */
  public void setFocus(String field, String panel) {
  }
  
  public void setFocus(int lin, int pos, String field) {
  	// Also sets the cursor position sent with the write.
  	WWCLIN = lin;
    WWCPOS = pos;
    focusField = field;
    focusFieldValid = true;
  }

  public void setSubfileFocus(int subFileLin, int pos, int subfileSize, int firstLine, int rowsPerSubfileLine, int subfileRow, String field) {
  }

  public void setSubfileFocus(String subfileName, String columnName, int rowNumber) {
  	// A non-null subfile name makes writeFocus send the subfile form of the focus.
  	focusSubfileName = subfileName;
    focusField = columnName;    
    focusSubfileRow = rowNumber;
    focusFieldValid = true;
  }

  public void restoreFocus() {
  	// Copies the cursor last received from the client back into the position to send.
  	WWCLIN = X0CLIN;
    WWCPOS = X0CPOS;
  }

  public void setFocus(int lin, int pos, String field, String panel) {
  }

  public void setFocus(String field, int sflrow) {
  }	
  
  public void setFocus(String field, int sflrow, String panel) {
  }	
  
  public boolean hasFocus(String field) {
    // Matches only a focus set on this side, before writeFocus clears it.
    return focusField != null && focusField.equals(field);
  }

  public boolean hasFocus(String field, String panel) {
  return false;
  }
  
  // Used for activity-fields 
  public boolean hasFocus(int lin0, int pos0, int lin1, int pos1, String field, int IN60) {
  	if (BIDI) return hasFocus(field) && WW.getIN(IN60); 
  	else return X0CLIN >= lin0 && X0CLIN <= lin1 && X0CPOS >= pos0
    && X0CPOS <= pos1 && WW.getIN(IN60);
  }

  public boolean hasFocus(int lin0, int pos0, int lin1, int pos1, String field, String panel, int IN60) {
  return false;
  }

  // Used for activity-fields 
  public boolean hasFocus(int lin0, int pos0, int lin1, int pos1, String field) {
  	// Same test as the overload above, without the indicator.
  	if (BIDI) return hasFocus(field);
  	else return X0CLIN >= lin0 && X0CLIN <= lin1 && X0CPOS >= pos0
                    && X0CPOS <= pos1;
  }

  public boolean hasFocus(int lin0, int pos0, int lin1, int pos1, String field, String panel) {
  return false;
  }

  public boolean hasFocus(String field, int sflrow) {
  return false;
  }
    
  public boolean hasFocus(String field, int sflrow, String panel) {
  return false;
  }
    
  private boolean focusValid() {
    // A blank field or the literal text "null" counts as no focus.
    return focusFieldValid && focusField != null &&
           !focusField.trim().equals("") &&
           !focusField.trim().equals("null");
  }

  private void clearFocusFields() {
    focusField = null;
    focusSubfileName = null;
    focusSubfileRow = 0;
    focusFieldValid = false;
  }

  private void writeFocus() {
    if (focusValid()) {
      if (focusSubfileName != null) {
        DSPImpl.writeSubfileFocus(focusSubfileName, focusField, focusSubfileRow);
      }
      else {
        DSPImpl.writeFocus(focusField);
      }
    }
    // Clearing happens even when no focus was sent.
    clearFocusFields();
  }

	/**
	 * Record id of the last format; getXORCID decodes 8 characters.
	 */
	public MvxString X0RCID = new MvxString(8);
	public MvxString X0INDI = new MvxString(99);
  public MvxString WWPSEQ = new MvxString(10); // Panel Sequence

	/**
	 * Per-subfile counters by letter; trunkPosSFL adjusts the RRNA fields and restPosSFL reads the
	 * RRNM fields.
	 */
	public int XARRNT, XBRRNT, XCRRNT, XDRRNT, XERRNT, XFRRNT, XGRRNT,
				XHRRNT, XIRRNT, XJRRNT, XKRRNT, XLRRNT, XMRRNT, XNRRNT, XORRNT, 
        XSRRNT, XPRRNT, X1RRNT, X2RRNT, X3RRNT, X9RRNT; 
	public int XARRNA, XBRRNA, XCRRNA, XDRRNA, XERRNA, XFRRNA, XGRRNA,
				XHRRNA, XIRRNA, XJRRNA, XKRRNA, XLRRNA, XMRRNA, XNRRNA, XORRNA, 
        XSRRNA, XPRRNA, X1RRNA, X2RRNA, X3RRNA, X8RRNA, X9RRNA; 
	public int XARRNM, XBRRNM, XCRRNM, XDRRNM, XERRNM, XFRRNM, XGRRNM, 
				XHRRNM, XIRRNM, XJRRNM, XKRRNM, XLRRNM, XMRRNM, XNRRNM, XORRNM, 
        XSRRNM, XPRRNM, X1RRNM, X2RRNM, X3RRNM;
	/**
	 * WW cursor fields are what is sent; X0 cursor fields hold what was received.
	 */
	public int WWCLIN, WWCPOS, WWQTTP, X0CLIN, X0CPOS, X0CDSP;

  public char X0FKEY;
  /**
   * Set true at end of subfile by readSFL, getSFL and write; cleared by writeSFL and addSFL.
   */
  public boolean PXIN93;

  public MvxString WWDSEQ = new MvxString(10);
	public MvxString WSOPT2 = new MvxString(2);
	public MvxString WSDTTM = new MvxString(14);
  public char X0PIC1 = ' ';
  public char X0PIC2 = ' ';

	public MvxString X0RFMT = new MvxString(10);
	public MvxString X0FLDI = new MvxString(10);
	public MvxString X0USS = new MvxString(10);
	public MvxString X0PGM = new MvxString(10);
	public MvxString X0RFM = new MvxString(10);

	public Interactive WW;

	public MvxString DSJNA = new MvxString(10, "DFLT_JNAME"); // Jobname
	public int DSJNU = 9705; // Job id

  // VH Part ..
  public int Z9POS = 0;     // Position VHP
  public int Z9LEN = 0;     // Length of VH
  public MvxString Z9SFLD = new MvxString(10);  // Subfile
  public MvxString Z9PFLD = new MvxString(10);  // Parent field
  public char  Z9ADJU = ' ';
  public MvxString Z9HFLD = new MvxString(10);  //  VHFLD
  public MvxString Z9MSGF = new MvxString(10);   // Message file
  public char  Z9HTYP = ' ';             // Type
  public MvxString Z9OBJC = new MvxString(6);    // Object
  public MvxString Z9FTYP = new MvxString(1);    // Field type
  public MvxString Z9MSID = new MvxString(7);    // Message id
  public MvxString Z9FHID = new MvxString(8);    // Field id
  public MvxString Z9FNDC = new MvxString(1);    // Find VH
  public MvxString Z9CTGY = new MvxString(20);   // Category

  public int Z9PROM, Z9AGGR, Z9AGDR, Z9AGUR;

  // Alt Color
  public int Z9CCOL = 0;
  public MvxString Z9CVIS = new MvxString(20);   // Color   Visible
  public MvxString Z9CRW = new MvxString(20);    // Color   Read
  public MvxString Z9CINV = new MvxString(20);   // Color   Invisible
  public MvxString Z9CRI = new MvxString(20);    // Color   Read/Invisible
  public MvxString Z9CHI = new MvxString(20);    // Color   Hi

  // Alt Font
  public int Z9FCOL = 0;
  public MvxString Z9FOT1 = new MvxString(10);   // HFont Input field
  public MvxString Z9FOT2 = new MvxString(10);   // HFont Hidden field
  public MvxString Z9FOT3 = new MvxString(10);   // HFont Protect field
  public MvxString Z9FOTF = new MvxString(10);   // HFont Focus

	/**
	 * Resets the per-letter counters from A to 3 but not the RRNT fields, X8RRNA or X9RRNA. It
	 * also resets cursor, focus, the current adapter, every SFL and the panel-sequence state;
	 * drop-down lists and soonRecycled are kept.
	 */
	public void clear() {
		XARRNA = 0;
		XBRRNA = 0;
		XCRRNA = 0;
		XDRRNA = 0;
		XERRNA = 0;
		XFRRNA = 0;
		XGRRNA = 0;
		XHRRNA = 0;
		XIRRNA = 0;
		XJRRNA = 0;
		XKRRNA = 0;
		XLRRNA = 0;
		XMRRNA = 0;
		XNRRNA = 0;
		XORRNA = 0;
		XSRRNA = 0;
    XPRRNA = 0;
    X1RRNA = 0;
    X2RRNA = 0;
    X3RRNA = 0;
		XARRNM = 0;
		XBRRNM = 0;
		XCRRNM = 0;
		XDRRNM = 0;
		XERRNM = 0;
		XFRRNM = 0;
		XGRRNM = 0;
		XHRRNM = 0;
		XIRRNM = 0;
		XJRRNM = 0;
		XKRRNM = 0;
		XLRRNM = 0;
		XMRRNM = 0;
		XNRRNM = 0;
		XORRNM = 0;
		XSRRNM = 0;
    XPRRNM = 0;
    X1RRNM = 0;
    X2RRNM = 0;
    X3RRNM = 0;
		WWCLIN = 0;
		WWCPOS = 0;
		WWQTTP = 0;
		X0CLIN = 0;
		X0CPOS = 0;
		X0CDSP = 0;
		X0FKEY = ' ';
		clearFocusFields();
		X0RCID.clear();
		X0INDI.clear();
    WWPSEQ.clear();
		WWDSEQ.clear();
		X0PIC1 = ' ';
		X0PIC2 = ' ';
		X0RFMT.clear();
		X0FLDI.clear();
		X0USS.clear();
		X0PGM.clear();
		// Only the adapter currently in DSPImpl is cleared.
		DSPImpl.clear();

		Z9POS = 0;     // Position VHP
		Z9LEN = 0;     // Length of VH
		Z9SFLD.clear();  // Subfile
		Z9PFLD.clear();  // Parent field
	  Z9ADJU = ' ';
		Z9HFLD.clear();  //  VHFLD
		Z9MSGF.clear();   // Message file
		Z9HTYP = ' ';             // Type
		Z9OBJC.clear();    // Object
		Z9FTYP.clear();    // Field type
		Z9MSID.clear();    // Message id
		Z9FHID.clear();    // Field id
		Z9FNDC.clear();    // Find VH
		Z9CTGY.clear();   // Category

		Z9PROM = 0;
		Z9AGGR = 0;
		Z9AGDR = 0;
		Z9AGUR = 0;


	  for (int i = 0; i < SFLHandler.getNrOfObjects(); i++) {
  		((SFL) SFLHandler.get(i)).clear();
    }

    // With startPanel blank again, the next writePanelSequence treats the current panel as a new
    // start panel.
    dateFormat = null;
    panelSequence = null;
    savedSequence = null;
    startPanel = ' ';
    latestPanel = ' ';

	}

	public void setSubfileFocus(int sfLin0, int sfPos0, int table, int direction,
			String colName) {}
	
	/**
	 * Conditions are tab separated: an empty rs with index 3 and value "AB*" becomes "3\tLK\tAB*",
	 * and a second condition is prefixed with a tab.
	 */
	private void addLikeCond(MvxString rs, int fieldIndex) {
		if (rs.getAppendPos()!=0) rs.append('\t');
		rs.append(fieldIndex); rs.append("\tLK\t");
	}
		
  protected void addLikeCond(MvxString rs, int fieldIndex, MvxString val) {
  	// Adds a condition only for a non-blank value containing '*'; a value without a wildcard adds
  	// nothing.
  	if (!val.isBlank() && val.indexOf('*')>=0) {
  		addLikeCond(rs, fieldIndex);
  		rs.append(val);
  	}
  }
  
  protected void addLikeCond(MvxString rs, int fieldIndex, int val) {
  	// Numeric values are always added, with no wildcard check.
  	addLikeCond(rs, fieldIndex);
		rs.append(val);
  }
  
  protected void addLikeCond(MvxString rs, int fieldIndex, long val) {
  	addLikeCond(rs, fieldIndex);
		rs.append(val);
  }
  
  protected void addLikeCond(MvxString rs, int fieldIndex, double val, int nrOfDecimals) {
  	KQLOG.E("Error! GenericDSP.addLikeCond for double NOT IMPLEMENTED!");
  }

  public void startText(MvxString PXOPT2) {
  	DSPImpl.startText(PXOPT2);
  }

  public void endText() {
  	DSPImpl.endText();
  }

  private int getFormatIndex(String s) {
    // Exact, case-sensitive match; -1 goes straight into load or unload.
    for (int i = 0; i < formatNames.length; i++) {
      if (formatNames[i].equals(s)) return i;
    }
    return -1;
  }

  private int getFormatIndex(MvxString s) {
    for (int i = 0; i < formatNames.length; i++) {
      if (s.EQ(formatNames[i])) return i;
    }
    return -1;
  }

  public void unloadFormat(String format, byte[] buffer) {
    unload(getFormatIndex(format), buffer);
  }

  public void unloadFormat(MvxString format, byte[] buffer) {
    unload(getFormatIndex(format), buffer);
  }

  public MvxRecord loadFormat(String format) {
    try {
      // A NullPointerException from the lookup or from load, for example when formatNames is null,
      // yields null.
      return load(getFormatIndex(format));
    } catch (NullPointerException npe) {
      return null;
    }
  }

  public MvxRecord loadFormat(MvxString format) {
    try {
      return load(getFormatIndex(format));
    } catch (NullPointerException npe) {
      return null;
    }
  }

  public void fieldSelect(String format) {
    // Sends the format, waits for the reply and then sets method 'D' on WW.
    write(format, format);
    read(format);
    WW.picSetMethod('D');
  }

  public void fieldSelect(String format, MvxString field) {
    write(format, format);
    read(format);
    WW.picSetMethod('D');
    // Fills the caller's field with '2' after the round trip.
    field.fill('2');
  }

  // Returns the subfile belonging to a subfile control format, or null
  public String getSubFileExt(String controlFormat) {
    // Depends on controlFormats and subFiles having the same order and length.
    if (controlFormats != null) {
      for (int i = 0; i < controlFormats.length; i++) {
        if (controlFormats[i].equals(controlFormat)) return subFiles[i];
      }
    }
    return null;
  }

  private int getSubFileIndex(String controlFormat) {
    if (controlFormats != null) {
      for (int i = 0; i < controlFormats.length; i++) {
        if (controlFormats[i].equals(controlFormat)) return i;
      }
    }
    return -1;
  }

  public boolean isSubfile(String format) {
    if (subFiles != null) {
      for (int i = 0; i < subFiles.length; i++) {
        if (subFiles[i].equals(format)) return true;
      }
    }
    return false;
  }

  public boolean isSubfilePage(String formats) {
    // True when any comma-separated token is a control format; null or empty input gives false.
    if (formats == null || formats.length() == 0) return false;
    StringTokenizer format = new StringTokenizer(formats, ",");
    while (format.hasMoreTokens()) {
      String page = format.nextToken();
      if (getSubFileIndex(page) != -1) return true;
    }
    return false;
  }

  public String getSubfileControlFormat(String format) {
    if (controlFormats != null) {
      for (int i = 0; i < controlFormats.length; i++) {
        // Bounded by controlFormats but indexes subFiles, so both arrays must be the same length.
        if (subFiles[i].equals(format)) return controlFormats[i];
      }
    }
    return null;
  }
  
  public String getFormatName(String format) {
		// The subclass's format name followed by the given format, used as status text.
		return formatName()+format;
	}

  public MvxPool getPool() {
    return pool;
	}

  public void setPool(MvxPool pool) {
		this.pool = pool;
	}

	public int getDataType(int fieldIndex) {
		// Unsigned shift of the top two bits; an entry built as (1L << 62) | (7 << 8) | 2 gives
		// NUMERIC, length 7 and 2 decimals.
		return (int) (fieldMetadata[fieldIndex] >>> 62L);
	}

	public int getNumberOfFields() {
		return fieldNames.length;
	}

	public String getFieldName(int fieldIndex) {
		return fieldNames[fieldIndex];
	}
	
  public String getMessageId(int fieldIndex) {
    if (fieldMessageIds == null) return null;
    return fieldMessageIds[fieldIndex];
  }

  //Returns field index based on field name 
  public int getFieldIndex(String name) {
    for (int i = 0; i < fieldNames.length; i++) {
      if (fieldNames[i].equals(name)) return i;
    }
    return -1;
  }

	public int getFieldType(int fieldIndex) {
		// Masks bits 60-61, so an entry containing FIELD_TYPE_MDB returns 2.
		return (int) ((fieldMetadata[fieldIndex] & 0x3000000000000000L) >>> 60L);
	}

	public int getMDBIndex(int fieldIndex) {
		// Reads the same 12 bits (32-43) as getArrayNameIndex; the field type decides which
		// meaning applies.
		return (int) ((fieldMetadata[fieldIndex] & 0x00000FFF00000000L) >>> 32L);
	}

  public String getMDBName(int MDBIndex) {
		return mdbNames[MDBIndex];
	}

	public int getArrayNameIndex(int fieldIndex) {
		return (int) ((fieldMetadata[fieldIndex] & 0x00000FFF00000000L) >>> 32L);
	}

	public String getArrayName(int arrayIndex) {
		return arrayNames[arrayIndex];
	}

	public int getArrayIndex(int fieldIndex) {
		// Reads the 16 bits from 44 to 59.
		return (int) ((fieldMetadata[fieldIndex] & 0xFFFF00000000000L) >>> 44L);
	}

	public int getLength(int fieldIndex) {
		// Bits 8-31 give up to 24 bits of length; bits 0-7 hold the decimals read below.
		return (int) ((fieldMetadata[fieldIndex] & 0x00000000FFFFFF00L) >>> 8L);
	}

	public int getNrOfDecimals(int fieldIndex) {
		return (int) (fieldMetadata[fieldIndex] & 0x00000000000000FFL);
	}

	public int getNrOfRecordFormats() {
		return formatNames.length;
	}

	public String getFormatName(int formatIndex) {
		return formatNames[formatIndex];
	}
	
  public int getRecFormatIndex(String format) {
    // Only the last two characters are compared, so a name such as "XYZB1" finds format "B1".
    if (format.length() > 2) {
      format = format.substring(format.length()-2);
    }
    for (int i = 0; i < formatNames.length; i++) {
      if (formatNames[i].equals(format)) return i;
    }
    return -1;
  }

	public int getNrOfFieldsInRecFormat(int formatIndex) {
		return recFormats[formatIndex].length;
	}

	public int getIndexForFieldInFormat(int formatIndex, String field) {
		// Returns the position of the field within the format, not its global field index.
		for (int i = 0; i < getNrOfFieldsInRecFormat(formatIndex); i++) {
			if (getFieldName(getFieldIndex(formatIndex, i)).equals(field)) return i;
		}
		return -1;
	}

	public int getIndexForSuffixFieldInFormat(int formatIndex, String suffix, int prefixLength) {
		final int suffixLength = suffix.length();
		for (int i = 0; i < getNrOfFieldsInRecFormat(formatIndex); i++) {
			final String field = getFieldName(getFieldIndex(formatIndex, i));
			final int fieldLength = field.length();
			// Compares the characters after prefixLength: with prefix 2 and suffix "ITNO",
			// "WWITNO" matches. A field shorter than prefix plus suffix throws
			// StringIndexOutOfBoundsException.
			if (field.substring(prefixLength, prefixLength+suffixLength).equals(suffix)) {
				return i;
			}
		}
		return -1;
	}

	public int getFieldIndex(int formatIndex, int indexForFieldInFormat) {
		// Bits 48-63 of the format entry give the global field index used with fieldMetadata.
		return (int) ((recFormats[formatIndex][indexForFieldInFormat] &
												0xFFFF000000000000L) >>> 48L);
	}

	public int getUNICODEOffset(int formatIndex, int indexForFieldInFormat) {
		return (int) ((recFormats[formatIndex][indexForFieldInFormat] &
												0x0000FFFF00000000L) >>> 32L);
	}
	public int getEBCDICOffset(int formatIndex, int indexForFieldInFormat) {
		return (int) ((recFormats[formatIndex][indexForFieldInFormat] &
												0x00000000FFFF0000L) >>> 16L);
	}

	public int getDisplayFieldType(int formatIndex, int indexForFieldInFormat) {
		// The low four bits hold one of INPUT through CONTROL.
		return (int) (recFormats[formatIndex][indexForFieldInFormat] &
										0x000000000000000FL);
	}
	
    // Get Data section
	
	public long getLong(MvxRecord rec, int formatIndex, int indexForFieldInFormat) {
		if(rec == null){
			// A null record redirects the access to the shared formatBuffer; either way
			// bufferPointer is overwritten, so accessors using the same record must not run
			// concurrently.
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			// Zoned decimal read over the field's full length in digits.
			return formatBuffer.getLongZoned(getLength(getFieldIndex(formatIndex, indexForFieldInFormat)));
		}
		rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
		return rec.getLongZoned(getLength(getFieldIndex(formatIndex, indexForFieldInFormat)));
	}

	public void setLong(MvxRecord rec, long value, int formatIndex, int indexForFieldInFormat) {
		if(rec== null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			formatBuffer.setZoned(value, getLength(getFieldIndex(formatIndex, indexForFieldInFormat)));
		}
		else{
			rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			rec.setZoned(value, getLength(getFieldIndex(formatIndex, indexForFieldInFormat)));
		}
	}

	public int getInt(MvxRecord rec, int formatIndex, int indexForFieldInFormat) {
		if(rec == null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			return formatBuffer.getIntZoned(getLength(getFieldIndex(formatIndex, indexForFieldInFormat)));
		}
		rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
		return rec.getIntZoned(getLength(getFieldIndex(formatIndex, indexForFieldInFormat)));
	}

	public void set(MvxRecord rec, int value, int formatIndex, int indexForFieldInFormat) {
		if(rec== null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			formatBuffer.setZoned(value, getLength(getFieldIndex(formatIndex, indexForFieldInFormat)));
		}
		else{
			rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			rec.setZoned(value, getLength(getFieldIndex(formatIndex, indexForFieldInFormat)));
		}
	}

	public double getDouble(MvxRecord rec, int formatIndex, int indexForFieldInFormat) {
		int fieldIndex;
		if (rec == null) {
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			fieldIndex = getFieldIndex(formatIndex, indexForFieldInFormat);
			// Length and decimals come from the field metadata; 7 digits with 2 decimals reads
			// 12345.67 from "1234567".
			return formatBuffer.getDoubleZoned(getLength(fieldIndex),
						getNrOfDecimals(fieldIndex));
		}
		rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
		fieldIndex = getFieldIndex(formatIndex, indexForFieldInFormat);
		return rec.getDoubleZoned(getLength(fieldIndex),
						getNrOfDecimals(fieldIndex));
	}

	public void set(MvxRecord rec, double value, int formatIndex, int indexForFieldInFormat) {
		int fieldIndex;
		if(rec== null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			fieldIndex = getFieldIndex(formatIndex, indexForFieldInFormat);
			formatBuffer.setZoned(value, getLength(fieldIndex), getNrOfDecimals(fieldIndex));
		}
		else{
			rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			fieldIndex = getFieldIndex(formatIndex, indexForFieldInFormat);
			rec.setZoned(value, getLength(fieldIndex), getNrOfDecimals(fieldIndex));
		}
	}

	public char getChar(MvxRecord rec, int formatIndex, int indexForFieldInFormat) {
		if(rec== null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			// Reads one character at the field's offset.
			return formatBuffer.getCharAlfa();
		}
		rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
		return rec.getCharAlfa();
	}

	public void set(MvxRecord rec, char value, int formatIndex, int indexForFieldInFormat) {
		if(rec== null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			formatBuffer.setAlfa(value);
		}
		else{
			rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			rec.setAlfa(value);
		}
	}

	public void getString(MvxRecord rec, MvxString str, int formatIndex, int indexForFieldInFormat) {
		if(rec== null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			formatBuffer.getStringAlfa(str);
		}
		else{
			rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			rec.getStringAlfa(str);
		}
	}

	public void set(MvxRecord rec, MvxString str, int formatIndex, int indexForFieldInFormat) {
		if(rec== null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			formatBuffer.setAlfa(str);
		}
		else{
			rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			rec.setAlfa(str);
		}
	}

	public void setPXFKEY(MvxRecord rec, char value, int formatIndex, int indexForFieldInFormat) {
		if(rec== null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			// The Unicode layout skips the high byte and writes only the low byte of the key.
			setPXFKEY(value, formatBuffer);
		}
		else{
			rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			setPXFKEY(value, rec);
		}
	}

	public char getPXFKEY(MvxRecord rec, int formatIndex, int indexForFieldInFormat) {
		if(rec== null){
			formatBuffer.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
			return getPXFKEY(formatBuffer);
		}
		rec.bufferPointer = getOffset(formatIndex, indexForFieldInFormat);
		return getPXFKEY(rec);
	}
 // Java data types of fields
	public int getJavaDataType(int formatIndex, int indexForFieldInFormat) {
		final int fieldIndex = getFieldIndex(formatIndex, indexForFieldInFormat);
		return getJavaDataType(fieldIndex);
	}

	public int getJavaDataType(int fieldIndex) {
		// Character fields of length 1 map to CHAR and longer ones to STRING. Numerics without
		// decimals map to INT up to 9 digits (any 9-digit value fits an int) and to LONG above;
		// numerics with decimals map to DOUBLE.
		if (getDataType(fieldIndex) == CHAR) {
			if (getLength(fieldIndex) == 1) {
				return CHAR;
			}
			return STRING;
		}
		else {
			if (getNrOfDecimals(fieldIndex) == 0) {
				if (getLength(fieldIndex) <= 9) return INT;
				return LONG;
			}
			return DOUBLE;
		}
	}

	public int getOffset(int formatIndex, int indexForFieldInFormat) {
		// Offsets differ per mode because Unicode characters take two bytes.
		if (charMode == 0) return getUNICODEOffset(formatIndex, indexForFieldInFormat);
		return getEBCDICOffset(formatIndex, indexForFieldInFormat);
	}

	// Meta data for records
	public int getFormatLength(int formatIndex) {
		// charMode 0 reads the Unicode row 1; any other mode reads row 0.
		if (charMode == 0) return lengthOfFormats[1][formatIndex];
		return lengthOfFormats[0][formatIndex];
  }

  public String getSubVarName(int sfIndex) {
  	return sfVariables[sfIndex];
  }

	public int getSubFieldIndex(String fieldSuffix) {
		for (int i = 0; i < sfVariables.length; i++) {
			// Returns -1 for an unknown suffix, which later fails as an array index.
			if (sfVariables[i].equals(fieldSuffix)) return i;
		}
		return -1;
	}

  public int getSubVarLength(int sfIndex) {
    return sfVarsLength[sfIndex];
  }

	// WSQTTP sub fields
  
  public int getNrOfFieldsInWSQTTP(int packMode) {
    // Number of subfields packed into WSQTTP for this pack mode.
    return sfPackOrder[packMode].length;
  }

	public int getNrOfSubFileFields() {
		return sfVariables.length;
	}

  public int getFieldOrderInWSQTTP(int packMode, int sfIndex) {
    final int nrOfFields = getNrOfFieldsInWSQTTP(packMode);
    for (int i = 0; i < nrOfFields; i++) {
      // Looks up where a subfield sits in the pack order; -1 when this mode does not pack it.
      if (getSubFieldIndex(packMode, i) == sfIndex) {
        return i;
      }
    }
    return -1;
  }

  public String getSubVarValue(int orderInWSQTTP, MvxString WSQTTP, int packMode) {
    // An entry 0x00030005 means subfield 3 at offset 5; the value is that substring, with length
    // sfVarsLength[3].
    return WSQTTP.toString(getWSQTTPOffset(packMode, orderInWSQTTP), getSubVarLength(getSubFieldIndex(packMode, orderInWSQTTP)));
  }

  public String getSubVarValue(String fieldSuffix, MvxString WSQTTP, int packMode) {
    // Resolves the name to a subfield index, then to its position in the pack mode, then reads the
    // substring as above.
    int orderInWSQTTP = getFieldOrderInWSQTTP(packMode, getSubFieldIndex(fieldSuffix));
    return WSQTTP.toString(getWSQTTPOffset(packMode, orderInWSQTTP), getSubVarLength(getSubFieldIndex(packMode, orderInWSQTTP)));
  }

	public int getSubFieldIndex(int packMode, int orderInWSQTTP) {
		// High 16 bits of the pack entry.
		return (sfPackOrder[packMode][orderInWSQTTP] & 0xFFFF0000) >>> 16;
  }

	public int getWSQTTPOffset(int packMode, int packOrder) {
		// Low 16 bits of the pack entry.
		return sfPackOrder[packMode][packOrder] & 0x0000FFFF;
  }

  // Subfile buffer
  
  public SFL getSubFileBuffer(String sfSuffix) {
  	// Creates an empty buffer if the subfile has none yet.
  	return ensureSFL(sfSuffix);
  }

  public int getNrOfPackModes() {
		return sfPackOrder.length;
  }

  public final void dumpFormat(byte[] rec, String form, String message) {
		String format = getXORCID(rec);
		// Records without a readable record id are skipped, and so are records other than form
		// when form is given.
		if (format == null || (format = format.trim()).equals("")) {
			return;
		}
		
		if (form != null && !form.equals(format)) {
			return;
		}


		// dump begin of record:
		
		String start = "||||||||||||||||||||"+message+":"+format+":||||||||||||||||||||";
		// Log lines go out at level 256 through KQLOG.C.
		KQLOG.C(256,start);
		//Control formats
        if (format.equals("ICFCMD") || format.equals("ICFCTL") || format.equals("MEACON") || format.equals("MEAFMT") || format.equals("MEAFOT")){ 
        	// Control formats have no field metadata here, so the adapter formats them.
        	DSPImpl.dumpControlformat(format,rec);
		} else if (format.equals("DYNCMB")){
			char[] fieldName = new char[FIELD_NAME_LEN];
			// The field name starts right after the 8-character record id, matching the DYNCMB
			// layout built by packDropDownListFormat.
			MvxLang.getCharsFromBytes(fieldName,0,FIELD_NAME_LEN,rec,(FORMAT_NAME_LEN*2));
			dumpDropDownList(new String(fieldName));		
		} else if (format.equals("MEPSEQ")){
			// Panel sequence format is not dumped
		} else {
			// Any other record is decoded field by field with the same metadata the typed
			// accessors use.
			MvxRecord record = new MvxRecord(rec);
			record.setCharMode(charMode);
			int formatIndex = getRecFormatIndex(format);
			int nrOfFields = getNrOfFieldsInRecFormat(formatIndex);
			for (int i=0; i<nrOfFields; i++){
				int dataType = getJavaDataType(formatIndex, i);
				int fieldIndex = getFieldIndex(formatIndex,i);
				String fieldName = getFieldName(fieldIndex);
				int length = getLength(fieldIndex);
				String f = fieldName;
				switch (dataType) {
					case CHAR: 
						char c = getChar(record, formatIndex, i);
						String val = "";
						// The function key is shown in hex, because it may not be a printable
						// character.
						if (fieldName.equals("PXFKEY")) val = "0x"+Integer.toHexString((int) c);
						else val = "'"+c+"'";
						f+="(CHAR)="+val;
						break;
					case STRING:
						MvxString str = new MvxString(length);
						getString(record, str, formatIndex, i);
						f+="(STRING "+length+")='"+str.toString()+"'";
						break;
					case INT: 
						f+="(INT)="+getInt(record, formatIndex, i);
						break;
					case LONG:
						f+="(LONG)="+getLong(record, formatIndex, i);
						break;
					case DOUBLE:
						f+="(DOUBLE)="+getDouble(record, formatIndex, i);
						break;
				}
				KQLOG.C(256,f);
			}
		}
	
	}

	private MvxString panelSequence = null;
	private MvxString savedSequence = null;
	private char startPanel = ' ';
	private char latestPanel = ' ';
	
	/**
	 * Sends the panel sequence with each write to a client of version 2000 or later, keeping a
	 * saved copy so the sequence of the start panel can be restored.
	 */
	private void writePanelSequence() {
		int sequenceIndex = 0;
		// Both buffers are sized from WW.SEQ when first used and reused afterwards.
		if (panelSequence != null) panelSequence.clear();
		else panelSequence = new MvxString(WW.SEQ.length());
		if (savedSequence == null) savedSequence = new MvxString(WW.SEQ.length());
		// On panel 'D', WW.SEQ is not copied, so the sequence stays blank unless the saved one is
		// restored below.
		if (WW.picGetPanel() != 'D') {
			panelSequence.moveLeftPad(WW.SEQ);
		}
		// Panel 'P' drops the saved state. The first panel after a reset becomes the start panel
		// and saves WW.SEQ. Another panel saves WWPSEQ, and coming back to the start panel from
		// another panel restores the saved sequence.
		if (WW.picGetPanel() == 'P') {
			//When switching from P to D then no save
			startPanel = ' ';
			savedSequence.clear();
		} else if (startPanel == ' ') {
			// Start panel for a new application?
			startPanel = WW.picGetPanel();
			savedSequence.moveLeftPad(WW.SEQ);
		} else if (startPanel != WW.picGetPanel()) {
			// "dia" application which has just got a new start panel?
			savedSequence.moveLeftPad(WWPSEQ);
		} else if (startPanel == WW.picGetPanel() && startPanel != latestPanel && !savedSequence.isBlank()) {
			// Current start panel has just got input?
			panelSequence.moveLeftPad(savedSequence);
		}
		// Remembered so that a return to the start panel can be told apart from staying on it.
		latestPanel = WW.picGetPanel();
		// A blank sequence sends index -1. Otherwise index WW.SQ-1 is used: SEQ "EFG" with SQ 2
		// gives index 1 ('F'); an out-of-range index or one on ' ' or '-' falls back to 0.
		if (panelSequence.isBlank()) {
			sequenceIndex = -1;
		} else {
			sequenceIndex = WW.SQ-1;
			if (sequenceIndex < 0 || sequenceIndex>=panelSequence.length()) sequenceIndex = 0;
			else if (panelSequence.charAt(sequenceIndex) == ' ' || panelSequence.charAt(sequenceIndex) == '-') sequenceIndex = 0;
		}
		DSPImpl.send(packPanelSequenceFormat(panelSequence, sequenceIndex));
	}
	
	private byte[] panelSequenceBuffer = null;

	private byte[] packPanelSequenceFormat(MvxString panelSequence, int sequenceIndex) {
		int index = 0;
		// Record layout: 16 bytes id "MEPSEQ", 20 bytes sequence, 4-byte index, 120 bytes panel
		// string, 4-byte pointer, 164 bytes in total. The buffer is allocated once and overwritten
		// by every call.
		if (panelSequenceBuffer == null) panelSequenceBuffer = new byte[FORMAT_NAME_LEN*UCS2_CHAR_LEN+PANEL_SEQUENCE_LEN*UCS2_CHAR_LEN+INT_BYTE_LEN+MAX_PIC*UCS2_CHAR_LEN+INT_BYTE_LEN]; 
		MvxLang.setStringToBytes(panelSequenceBuffer,index,"MEPSEQ",FORMAT_NAME_LEN);
  	index+=FORMAT_NAME_LEN*2;
  	MvxLang.setStringToBytes(panelSequenceBuffer,index,panelSequence,PANEL_SEQUENCE_LEN);
  	index+=PANEL_SEQUENCE_LEN*2;
  	putBufferInt(sequenceIndex,panelSequenceBuffer,index);
  	index+=INT_BYTE_LEN;
  	MvxLang.setStringToBytes(panelSequenceBuffer,index,WW.picGetPanelString(),MAX_PIC);
  	index+=MAX_PIC*2;
  	putBufferInt(WW.picGetPointer(),panelSequenceBuffer,index);
  	index+=INT_BYTE_LEN;
  	return panelSequenceBuffer;
	}
	
	private MvxString dateFormat = null;
	
	private void writeDateFormat() {
		// Sent once; the value is dropped after sending, so setDateFormat must be called again for
		// the next write.
		if (dateFormat != null) {
			DSPImpl.writeDateFormat(dateFormat);
			dateFormat = null;
		}
	}
	
	public void setDateFormat(MvxString dateFormat) {
		// Only the eight listed codes are kept; anything else, or null, clears the pending format
		// without error.
		if (dateFormat == null) {
			this.dateFormat = null; return;
		}
		if (dateFormat.NE("YMD") && dateFormat.NE("YMD8") && 
				dateFormat.NE("DMY") && dateFormat.NE("DMY8") &&
				dateFormat.NE("MDY") && dateFormat.NE("MDY8") &&
				dateFormat.NE("YWD") && dateFormat.NE("YWD7")) {
			this.dateFormat = null; return;
		}
		// Keeps the caller's MvxString, not a copy.
		this.dateFormat = dateFormat;
	}
	
  private Map dropDownLists;
  private Map dropDownListActions;
  
	private void writeDropDownLists() {
		// One DYNCMB record per field is sent on every qualifying write; the lists are not emptied
		// after sending.
		if (dropDownLists == null || dropDownLists.size() == 0) return;
		Iterator it = dropDownLists.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry e = (Map.Entry)it.next();
		    String fieldName = (String) e.getKey();
		    List dropDownList = (List) e.getValue();
	    	DSPImpl.send(packDropDownListFormat(fieldName, dropDownList));
		}
	}
	
	private void dumpDropDownList(String fieldName) {
		// Logs the values and the action of one field; an unknown field logs nothing.
		if (dropDownLists == null || dropDownLists.size() == 0) return;
		Iterator it = dropDownLists.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry e = (Map.Entry)it.next();
		    if(((String) e.getKey()).equals(fieldName)){
		    	List values = (List) e.getValue();
		    	int size = values.size();
		    	KQLOG.C(256,"----------");
				KQLOG.C(256,fieldName+"("+size+")");
				KQLOG.C(256,"Action: "+getDropDownListAction(fieldName));
		    	KQLOG.C(256,"----------");
		    	for (int i=0; i<size; i++){
		    		String[] vd = (String[]) values.get(i);
		    		KQLOG.C(256,vd[0]+" = "+vd[1]);
		    	}
		    }
		}
	}

	private byte[] dropDownListBuffer = null;
	public static String version;
	
	private byte[] packDropDownListFormat(String fieldName, List values) {
		int index = 0;
		// Header of 34 bytes plus the entries; one entry with value "A" and description "Yes" adds
		// 4+2+4+6=16, giving 50 bytes. The buffer is reallocated only when the length changes.
		int bufferLength = getDropDownListLength(values)+FORMAT_NAME_LEN*2+FIELD_NAME_LEN*2+UCS2_CHAR_LEN+INT_BYTE_LEN;
		if (dropDownListBuffer == null || dropDownListBuffer.length != bufferLength) {
			dropDownListBuffer = new byte[bufferLength];
		}
  	// Layout: 16-byte id "DYNCMB", 12-byte field name, 2-byte action, 4-byte entry count, then for
  	// each entry a 4-byte length and the value chars, followed by a 4-byte length and the
  	// description chars.
  	MvxLang.setStringToBytes(dropDownListBuffer,index,"DYNCMB",FORMAT_NAME_LEN);
  	index+=FORMAT_NAME_LEN*2;
  	MvxLang.setStringToBytes(dropDownListBuffer,index,fieldName,FIELD_NAME_LEN);
  	index+=FIELD_NAME_LEN*2;
  	char[] action = {getDropDownListAction(fieldName)};
  	MvxLang.setCharsToBytes(dropDownListBuffer,index,action,0,1);
  	index+=UCS2_CHAR_LEN;
  	putBufferInt(values.size(),dropDownListBuffer,index);
  	index+=INT_BYTE_LEN;
  	for (int i=0; i<values.size(); i++){
  		String[] vd = (String[]) values.get(i);
  		// Lengths are in characters, and each character takes UCS2_CHAR_LEN bytes.
  		putBufferInt(vd[0].length(),dropDownListBuffer,index);
      	index+=INT_BYTE_LEN;
      	MvxLang.setStringToBytes(dropDownListBuffer,index,vd[0],vd[0].length());
      	index+=vd[0].length()*UCS2_CHAR_LEN;
  		putBufferInt(vd[1].length(),dropDownListBuffer,index);
      	index+=INT_BYTE_LEN;
      	MvxLang.setStringToBytes(dropDownListBuffer,index,vd[1],vd[1].length());
      	index+=vd[1].length()*UCS2_CHAR_LEN;
  	}
  	return dropDownListBuffer;
	}
	
	private int getDropDownListLength(List values) {
		// Adds two length words and the two-byte characters of each value and description.
		int length = 0;
		for (int i=0; i<values.size(); i++){
			String[] vd = (String[]) values.get(i);
			length+=(vd[0].length()*UCS2_CHAR_LEN);
			length+=INT_BYTE_LEN;
			length+=(vd[1].length()*UCS2_CHAR_LEN);
			length+=INT_BYTE_LEN;
		}
		return length;
	}
	
	// Interface Methods
	public boolean setDropDownListAction(String fieldName, char action) {
		// Only three action values are accepted, and the first action set for a field wins; later
		// calls return false until clearDropDownList removes it. Field names are trimmed before
		// use.
		if (fieldName == null || fieldName.trim().equals("")) return false;
		if (action != 0x00 && action != '\u00f1' && action != '5') return false;
		if (dropDownListActions == null){
			dropDownListActions = new HashMap();
		}
		Character dropDownListAction = (Character) dropDownListActions.get(fieldName.trim());
		if (dropDownListAction==null){
			dropDownListAction = new Character(action);
			dropDownListActions.put(fieldName.trim(),dropDownListAction);
			return true;
		}
		return false;
	}

	public boolean addDropDownListLine(String fieldName, String value, String description) { 
		// Null arguments or a blank field name are refused. Values and descriptions are stored
		// trimmed.
		if (fieldName == null || fieldName.trim().equals("")) return false;
		if (value == null) return false;
		if (description == null) return false;
		List dropDownList = getDropDownList(fieldName.trim(),true);
		// Each field holds at most 200 lines; the 201st is refused with false.
		if (dropDownList.size()>=200) return false;
		String[] vd = new String[]{value.trim(),description.trim()};
		dropDownList.add(vd);
		return true;
	}
	
	public void clearDropDownList(String fieldName) {
		if (fieldName == null || fieldName.trim().equals("")) return;
		List dropDownList = getDropDownList(fieldName.trim(),false);
		// The list is emptied but stays in the map, so the next write still sends the field's
		// record, with a count of 0.
		if (dropDownList!=null) dropDownList.clear();
		if (dropDownListActions != null) {
			dropDownListActions.remove(fieldName.trim());
		}
	}

	private void clearDropDownLists() {
		if (dropDownLists != null) {
			dropDownLists.clear();
		}
		if (dropDownListActions != null) {
			dropDownListActions.clear();
		}
	}

	public int getDropDownListCount(String fieldName) {
		// Unknown or blank field names give 0 without creating a list.
		if (fieldName == null || fieldName.trim().equals("")) return 0; 
		List dropDownList = getDropDownList(fieldName.trim(),false);
		return dropDownList!=null ? dropDownList.size() : 0;
	}
	
	// Private Methods
	private List getDropDownList(String fieldName, boolean create) {
		if (dropDownLists == null){
			dropDownLists = new HashMap();
		}
		// With create false, an unknown field gives null and nothing is added to the map.
		List dropDownList = (List) dropDownLists.get(fieldName);
		if (dropDownList==null && create){
			dropDownList = new ArrayList();
			dropDownLists.put(fieldName,dropDownList);
		}
		return dropDownList;
	}

	private char getDropDownListAction(String fieldName) {
		if (dropDownListActions != null) {
			Character dropDownListAction = (Character) dropDownListActions.get(fieldName);
			if (dropDownListAction != null) return dropDownListAction.charValue();
		}
		// Fields without an action send 0x00.
		return 0x00;
	}

	
	public static void putBufferInt(int value, byte[] buffer, int bufferPointer) {
		// Writes big-endian: 258 becomes bytes 00 00 01 02 at bufferPointer through
		// bufferPointer+3.
		bufferPointer+=3;
	        buffer[bufferPointer--] = (byte)(value & (int)0xFF); value=value >>= 8;
	        buffer[bufferPointer--] = (byte)(value & (int)0xFF); value=value >>= 8;
	        buffer[bufferPointer--] = (byte)(value & (int)0xFF); value=value >>= 8;
	        buffer[bufferPointer] = (byte)(value & (int)0xFF);
	}

  private boolean getPXIN93(byte[] buf) {
    // In the Unicode layout the flag is the character at bytes 16-17; in EBCDIC it is converted
    // from byte 8. Only '1' means no more rows.
    if (charMode == 0) {
      final char crs980 = (char)((buf[16] << 8) | buf[17]);
      return '1' == crs980;
    }
    return '1' == ASFormatConverter.EBCDICtoChar(buf, 8);
  }

  private int getWBRRN(byte[] buf) {
    if (charMode == 0) {
      // A buffer of the short Unicode length carries the 4-digit zoned row number at byte 18; any
      // other length carries it at RRNA_UNICODE.
      if (buf.length == CRS980_LENGTH_UNICODE) return MvxLang.getIntFromZonedBytes(buf,18,INT_BYTE_LEN);
      return MvxLang.getIntFromZonedBytes(buf,RRNA_UNICODE,INT_BYTE_LEN);
    }
    // The EBCDIC layout uses byte 9 for the short buffer and RRNA_EBCDIC otherwise.
    if (buf.length == CRS980_LENGTH_EBCDIC) return MvxLang.getIntFromZonedBytes(buf,9,INT_BYTE_LEN);
    return MvxLang.getIntFromZonedBytes(buf,RRNA_EBCDIC,INT_BYTE_LEN);
  }

  /**
   * Holds the id most recently decoded by getXORCID; ensureSFLBufferSync calls it only for this
   * side effect.
   */
  String newX0RCID = null;
  
  public String getXORCID(byte[] buf) {
  	// Buffers shorter than 8 bytes, and null, give null.
  	if (buf != null && buf.length >= 8) {
		if (charMode == 0) {
			char chars[] = new char[8];
			MvxLang.getCharsFromBytes(chars,0,chars.length,buf,0);
			newX0RCID = new String(chars);
		}
		else newX0RCID = ASFormatConverter.EBCDICToString(buf, 1, 8);
		return newX0RCID;
  	}
  	return null;
  }

  public char getPXFKEY(MvxRecord mr) {
  	if (charMode == 0) {
  		// Both key methods advance bufferPointer past the key, by two bytes in Unicode mode and by
  		// one byte otherwise.
  		mr.bufferPointer++; // Skip high byte.
    }
    // Masked to 0-255 so a negative byte does not produce a large char.
    return (char)(mr.buffer[mr.bufferPointer++] & 0xff);
  }
  public void setPXFKEY(char value, MvxRecord mr) {
  	if (charMode == 0) {
  		mr.bufferPointer++; // Skip high byte.
    }
    mr.buffer[mr.bufferPointer++] = (byte)value;
  }
  
   private MvxEndProgramException conLostEx() {
     return new MvxEndProgramException(FNDMessage.FND0051());
  }

   public void ensureSFLBufferSync(SFL sfl, String format) {

     // A clean cache skips the round trip.
     if (sfl.getDirtyStatus()) {

         // The cache is marked clean as soon as the request is sent, before any row arrives.
         DSPImpl.readAllSFL(format);
         sfl.markBufferClean();

         boolean noMoreRows = false;
         int rn;
         byte[] buf = null;

         // Rows are received until one carries the end flag; that last buffer is not stored. A
         // null buffer ends the program with FND0051.
         while (!noMoreRows) {

           buf = DSPImpl.receive();

           if (buf == null) {
             throw conLostEx();
           }

           getXORCID(buf); // Sets newX0RCID
           noMoreRows = getPXIN93(buf); 

           if (!noMoreRows) {
             rn = getWBRRN(buf);
             if ( charMode == 0) {
               // A full-length row releases the cached buffer it replaces; a short-length buffer
               // keeps it in the pool's hands.
               if(buf.length != CRS980_LENGTH_UNICODE) pool.releaseBuff(sfl.getSFL(rn)); //release a SFL if exsist in the pool
             }
             else {
               if(buf.length != CRS980_LENGTH_EBCDIC) pool.releaseBuff(sfl.getSFL(rn)); //release a SFL if exsist in the pool
             }
             // The received buffer itself is stored as the row; it is not copied.
             sfl.setSFL(rn, buf);
           }

         }
       }
     }

}
