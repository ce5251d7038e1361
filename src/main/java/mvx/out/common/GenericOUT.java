package mvx.out.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import mvx.app.common.MvxLang;
import mvx.app.common.Print;
import mvx.db.common.GenericDef;
import mvx.db.dta.CCTLSF;
import mvx.db.dta.CSFOUT;
import mvx.db.dta.CSYDOH;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.MvxString;

/**
 * Base for output writers that keep up to 11 stream files under MvxLang.getParentDir(), track each
 * one in a CCTLSF control record, and pass WRITE content to one OUTFormatter chosen from that
 * record's media type.
 */
public abstract class GenericOUT {

    public static final String DEFAULT = "DEFAULT";
    public static final String XMLOUT = "XMLOUT";
    public static final String STREAMFILE = "STREAM";
    public static final String XMLOUTMVX = "XMLOUTMVX";
    private OUTFormatter formatter;

    private String event;

    @SuppressWarnings("unused")
    private String listName = null;

    @SuppressWarnings("unused")
    private String lineName = null;

    @SuppressWarnings("unused")
    private char lineType = ' ';

    /**
     * Formatters are cached per media type and survive closeAll, which only clears them; a file
     * opened after closeAll reuses the cleared instance of the same type.
     */
    private Map<String, OUTFormatter> formatterCash = new HashMap<String, OUTFormatter>();

    public GenericOUT() {
    }

    public GenericOUT(Print caller, String stmfName, boolean explicitOpen) {
	init(caller, stmfName, explicitOpen);
    }

    public void init(Print caller, String stmfName, boolean explicitOpen) {
	this.explicitOpen = explicitOpen;
	this.stmfName = stmfName;
	PB = caller;
	initOUT();
    }

    public void initOUT() {
	initMDB();
	// crtFile splits names at position 18 into job number and printer file, so PXBJNO's text is
	// expected to fill exactly 18 characters.
	if (!explicitOpen)
	    crtFile(PB.PXBJNO.toString() + stmfName, 0);
    }

    private void createFormatter() {
	String formatterType = GenericOUT.STREAMFILE;

	// A blank media type means plain stream output.
	if (!CTLSF.getMVIF().isBlank())
	    formatterType = CTLSF.getMVIF().toStringRTrim();

	formatter = formatterCash.get(formatterType);

	if (formatter == null) {
	    // The base class accepts only STREAM; subclasses override supportedOutputMediaType to
	    // allow the other table entries.
	    if (!supportedOutputMediaType(formatterType)) {
		KQLOG.W("OutputMediaType " + formatterType + " not supported for " + stmfName + " using default: "
			+ GenericOUT.STREAMFILE);
		formatterType = GenericOUT.STREAMFILE;
	    }

	    try {
		Class<? extends OUTFormatter> formatterClass = formatterTable.get(formatterType);
		if (formatterClass != null) {
		    KQLOG.D("formatterType: " + formatterType + " formatterClassName: " + formatterClass);
		} else {
		    KQLOG.W("Formatter (" + formatterType
			    + ") not found, using default formatter: StreamFileFormatter");
		    formatterClass = formatterTable.get(GenericOUT.DEFAULT);
		}
		// Any failure to instantiate falls through to a plain StreamFileFormatter, so a formatter
		// always exists after this method.
		formatter = formatterClass.newInstance();
	    } catch (Exception e) {
		KQLOG.W("Formatter (" + formatterType
			+ ") not found or not usable, using default formatter: StreamFileFormatter");

		formatter = new StreamFileFormatter();
	    }

	    formatterCash.put(formatterType, formatter);
	    // Only a newly created formatter is bound here; a cached one keeps its earlier binding.
	    formatter.setOutWriter(this);
	}
    }

    public boolean supportedOutputMediaType(String mediaType) {
	return (GenericOUT.STREAMFILE.equals(mediaType));
    }

    public String getListName() {
	return listName;
    }

    public void setListName(String listName) {
	this.listName = listName;
    }

    public String getLineName() {
	return lineName;
    }

    public void setLineName(String lineName) {
	this.lineName = lineName;
    }

    /**
     * @return Returns the lineType.
     */
    public char getLineType() {
	return lineType;
    }

    /**
     * @param lineType
     *            The lineType to set.
     */
    public void setLineType(char lineType) {
	this.lineType = lineType;
    }

    public String getEvent() {
	return event;
    }

    /**
     * Perform a MV56 WRITE operation.
     */
    public abstract void WRITE(String eventName);

    /**
     * Perform a MV56 WRITE operation.
     */
    public abstract void WRITE();

    /**
     * Pre processor to the regular WRITE implementation. Re-implement this if you want to execute some specific code. 
     * either outside or inside the regular WRITE implementation.
     */
    public boolean preWrite(@SuppressWarnings("unused") String format) {
	return false;
    }

    /**
     * Post processor to the regular WRITE implementation. Re-implement this if you want to execute some specific code. 
     * either outside or inside the regular WRITE implementation.
     */
    public void postWrite(@SuppressWarnings("unused") String format) {
    }

    /**
     * Definition of the implicit method of opening the output stream-file.
     * 
     * @param stmfName
     * @param no
     */
    public void OPEN(String stmfName, int no) {
	crtFile(stmfName, no);

	// Slot 10 is a transit slot. The new file is opened there, then swapped into the slot 0-9 that
	// already writes the same printer file, and the earlier stream waits in slot 10 until CLOSE
	// with no 10 swaps it back.
	if (no == 10) {
	    int newNo = getIndexPRTF(stmfName);
	    // A printer file with no open slot 0-9 cannot be opened through slot 10.
	    if (newNo < 0)
		throw new RuntimeException(FNDMessage.FND0115(stmfName.substring(18)));

	    swapStreams(10, newNo);

	    setStream(newNo);
	}
    }

    /**
     * Writers, names and the formatter's per-slot state are swapped together, so all three stay
     * indexed alike.
     */
    private void swapStreams(int fromNo, int toNo) {
	PrintWriter temp = streamFile[toNo];
	streamFile[toNo] = streamFile[fromNo];
	streamFile[fromNo] = temp;
	String name = streamFileName[toNo];
	streamFileName[toNo] = streamFileName[fromNo];
	streamFileName[fromNo] = name;

	formatter.swapStreams(fromNo, toNo);
    }

    /**
     * Set reference to the current stream in the call scope of the generic
     * methods.
     * 
     * @param no
     */
    public void setStream(int no) {
	// The print helpers and close() act on this current stream, so it must be selected before they
	// are called.
	stream = streamFile[no];
	formatter.setStream(no);
    }

    public Writer getStream(int no) {
	return streamFile[no];
    }

    /**
     * allows the subclasses to write to the default stream without knowing its
     * name
     * 
     * @param c
     */
    void print(char c) {
	stream.print(c);
    }

    /**
     * allows the subclasses to write to the default stream without knowing its
     * name
     * 
     * @param s
     */
    void print(String s) {
	stream.print(s);
    }

    /**
     * allows the subclasses to write to the default stream without knowing its
     * name
     * 
     * @param s
     */
    void print(MvxString s) {
	stream.print(s);
    }

    /**
     * allows the subclasses to write to the default stream without knowing its
     * name
     * 
     * @param s
     */
    void println(String s) {
	stream.println(s);
    }

    /**
     * allows the subclasses to write to the default stream without knowing its
     * name
     * 
     * @param s
     */
    void println(MvxString s) {
	stream.println(s);
    }

    /**
     * allows the subclasses to write to the default stream without knowing its
     * name
     * 
     */
    void println() {
	stream.println();
    }

    /**
     * allows the subclasses to read the current stream writer's checkError
     * status without knowing its name
     */
    boolean checkError() {
	return stream.checkError();
    }

    /**
     * Gets the index of in the streamfile array where the given stmfName starts
     * printing to the prtf
     * 
     * @param stmfName
     * @return the index or -1 if not found
     */
    @SuppressWarnings("boxing")
    private int getIndexPRTF(String stmfName) {
	// Only the printer-file part after position 18 is compared, so a slot opened under another job
	// number also matches; slot 10 is never returned.
	String prtf = stmfName.substring(18);
	for (int i = 0; i < 10; i++) {
	    if (streamFileName[i] != null && prtf.equals(streamFileName[i].substring(18))) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Definition of the implicit method of closing the output stream.
     * 
     * @param stmfName
     * @param no
     */
    public void CLOSE(String stmfName, int no) {
	int newNo = -1;
	// Reverses the swap done by OPEN: the stream to close goes back to slot 10 and the earlier one
	// to its own slot, which becomes current again afterwards.
	if (no == 10) {
	    newNo = getIndexPRTF(stmfName);
	    swapStreams(10, newNo);
	}

	if (isOpen[no] && streamFile[no] != null) {
	    setStream(no);
	    stream.flush();
	    close(stmfName);
	    streamFile[no] = null;
	    isOpen[no] = false;

	    if (no == 10) {
		setStream(newNo);
	    }
	} else
	    KQLOG.W("GenericOUT: Close performed on not open streamfile: " + stmfName + ":" + no);
    }

    /**
     * Close all open stream files.
     */
    public void closeAll() {
	for (int i = 0; i < isOpen.length; i++) {
	    if (isOpen[i] && streamFile[i] != null) {
		streamFile[i].flush();
		// close() acts on the current stream, so the slot is selected first.
		setStream(i);
		close(streamFileName[i]);
		isOpen[i] = false;
	    }
	}
	if (formatter != null)
	{
	    formatter.clear();
	}
	formatter = null;
    }

    /**
     * Create new File
     * 
     */
    private void crtFile(String stmfName, int no) {

	// An already open slot is only made current; the control record is not read again.
	if (!isOpen[no]) {
	    // To avoid checking of directories for all open and close
	    // operations. These now check for the directory only the first
	    // time.
	    if (!chkdir())
		throw new RuntimeException(FNDMessage.FND0119(MvxLang.getParentDir().toString()));

	    KQLOG.D("GenericOUT.crtFile(OPEN) " + stmfName + " (" + no + ")");

	    // The record must exist and be in PND or SAV status to be opened; any other status is
	    // unlocked and rejected.
	    CTLSF.setBJNO().move(stmfName.substring(0, 18));
	    CTLSF.setPRTF().moveLeftPad(stmfName.substring(18));
	    IN91 = !CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00"));

	    if (IN91) {
		throw new RuntimeException(FNDMessage.FND0117(stmfName));
	    }
	    if (CTLSF.getSSTA().NE("PND") && CTLSF.getSSTA().NE("SAV")) {
		// release lock on record
		CTLSF.UNLOCK("00");
		throw new RuntimeException(FNDMessage.FND0116(CTLSF.getSSTA().toStringRTrim(), stmfName));
	    }
	    // update their status to be opened
	    CTLSF.setSSTA().moveLeftPad("OPN");

	    // The record is marked OPN and saved before the file is created, so an I/O failure below
	    // leaves it in OPN.
	    updateTrackingFields(CTLSF);
	    CTLSF.UPDAT("00");

	    // The formatter is chosen from the MVIF of the record just chained, so this must follow
	    // CHAIN_LOCK; later files reuse it until closeAll.
	    if (formatter == null) {
		createFormatter();
	    }

	    streamFileName[no] = stmfName;
	    try {
		streamFile[no] = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
			createStreamFile(stmfName), codePage)));
		setStream(no);
		formatter.open(stmfName);
		// isOpen is set only after the writer and formatter opened without exception.
		isOpen[no] = true;
	    } catch (IOException e) {
		throw new RuntimeException(FNDMessage.FND0118(stmfName), e);
	    }
	    // PrintWriter does not throw on write failures, so its error flag is the only sign that
	    // the new file is unusable.
	    if (stream.checkError())
		throw new RuntimeException(FNDMessage.FND0120(stmfName));
	} else {
	    setStream(no);
	}
    }

    /**
     * Stores the current job number, job name, program name and user in the
     * tracking fields of the record, where the file defines them.
     */
    public static void updateTrackingFields(CCTLSF CTLSF) {
	GenericDef def = CTLSF.getDefinition();
	int lfn = def.getLFNumber("00");
	String jobNo = "";
	String jobName = "";
	String pgmName = "";
	String usid = "";
	// Outside an MvxJob thread the four values stay empty and the fields are filled from them.
	if (Thread.currentThread() instanceof MvxJob) {
	    MvxJob job = MvxJob.currentMvxJob();
	    jobNo = job.getSession().getBatchBJNO().toString();
	    jobName = job.getName();
	    pgmName = job.getSession().getCurrentProgramName();
	    usid = job.getUid();
	}
	String[] fieldNames = new String[] { "C4CJNO", "C4JNA", "C4PGNM", "C4USID" };
	String[] values = new String[] { jobNo, jobName, pgmName, usid };
	for (int i = 0; i < fieldNames.length; i++) {
	    int fieldIndex = def.getFieldIndex(fieldNames[i], lfn);
	    // Fields missing from this file's definition are skipped, leaving such records unchanged.
	    if (fieldIndex >= 0) {
		MvxString field = CTLSF.getFieldAsMvxString(fieldIndex, lfn);
		if (field != null) {
		    field.moveLeftPad(values[i]);
		    CTLSF.set(fieldIndex, field, lfn);
		}
	    }
	}
    }

    /**
     * Write a line to the given stmfName
     * 
     * @param fileName
     *            - the name of the stream file
     * @param rs
     *            - a String containing the data
     */
    public void writeLine(MvxString fileName, MvxString rs) {
	// The search stops at the first empty name, so only slots filled from 0 without gaps are
	// searched; an unknown name is logged, not thrown.
	for (int i = 0; i < streamFileName.length && streamFileName[i] != null; i++) {
	    if (fileName.EQ(streamFileName[i])) {
		streamFile[i].println(rs.toString());
		return;
	    }
	}
	KQLOG.E("GenericOUT.writeLine: streamFileName " + fileName + " not found!");
    }

    /**
     * Functional equivalent to WRITE statement with no parameters within a
     * block.
     * 
     */
    public void newEvent() {
	formatter.newEvent();
    }

    /**
     * Functional equivalent to WRITE statement with a event name parameter
     * within a block.
     * 
     * @param format
     */
    public void newEvent(String format) {
	event = format;
	formatter.newEvent(format);
    }

    /**
     * Start a new line if no format is specified.
     * 
     */
    public void newLine() {
	formatter.newLine();
    }

    /**
     * Writes the caller's indicators for the given format.
     * 
     * @param formart
     */
    public void writeInd(String formart) {
	// Caller indicators from position 1 are copied into the 99-character buffer.
	PB.moveFromIN(ind, 1);
	formatter.writeInd(formart, ind.toString());
    }

    public void newLine(String format) {
	formatter.newLine(format);
    }

    private boolean chkdir() {
	// The directory is only checked once; a later deletion is not noticed.
	if (!directoryChecked) {
	    // Security exceptions count as a missing directory, and crtFile then throws FND0119; only
	    // success is cached, so a failure is retried on the next open.
	    try {
		if (streamFileDirectoryExists()) {
		    return (directoryChecked = true);
		}
		return (directoryChecked = ensureStreamFileDirectory());
	    } catch (SecurityException e) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Closes the current stream and sends, saves or deletes the stream file.
     */
    public boolean close(String stmfName) {
	boolean exist;
	// On a write error the file is closed without being sent, and the record keeps its status.
	if (stream.checkError()) {
	    KQLOG.E("GenericOUT.close: checkError = TRUE");
	    stream.close();
	    return false;
	}
	// The formatter writes its pending output before the writer is closed.
	formatter.closeActive();

	stream.close();
	CTLSF.setBJNO().move(stmfName.substring(0, 18));
	CTLSF.setPRTF().moveLeftPad(stmfName.substring(18));
	exist = CTLSF.CHAIN("00", CTLSF.getKey("00"));
	// HOLD *NO sends the file; a failed send returns false and keeps both file and record.
	if (exist && CTLSF.getHOLD().EQ("*NO")) {
	    CSNDSTMF sndstmf = new CSNDSTMF(CTLSF, stmfName);
	    if (!sndstmf.send())
		return false; // do not delete if not sent
	    // With NOSERVERDEF the record is marked MSG and kept along with the file, whatever SAVE
	    // says.
	    if (CTLSF.getSVRA().EQ("NOSERVERDEF") && CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00"))) {
		// dispatched, but not connected to outqueue
		CTLSF.setSSTA().moveLeftPad("MSG");
		CTLSF.UPDAT("00");
		return true;
	    }
	}

	// Save / Delete files
	if (CTLSF.getSAVE().EQ("*NO")) {
	    // SAVE *NO removes the CSFOUT rows for this job and printer file (two-field key), then the
	    // file and the control record; MSG records are left alone.
	    if (CTLSF.getSSTA().NE("MSG")) {
		SFOUT.setBJNO().moveLeftPad(CTLSF.getBJNO());
		SFOUT.setPRTF().moveLeftPad(CTLSF.getPRTF());
		SFOUT.DELET("00", SFOUT.getKey("00", 2));
		if (CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00"))) {
		    MvxLang.deleteSF(stmfName);
		    CTLSF.DELET("00");
		}
	    }
	} else if (CTLSF.getSSTA().NE("MSG") && CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00"))) {
	    // Files kept because SAVE is not *NO are marked SAV, which crtFile accepts for reopening.
	    CTLSF.setSSTA().moveLeftPad("SAV");
	    CTLSF.UPDAT("00");
	}
	return true;
    }

    public void writeField(String fieldname, String dat, boolean metaSend) {
	formatter.writeField(fieldname, dat, metaSend);
    }

    public void writeField(String string, MvxString dat) {
	writeField(string, dat, true);
    }

    public void writeField(String string, MvxString dat, boolean metaSend) {
	writeField(string, dat.toStringRTrim(), metaSend);
    }

    public void writeField(String string, String dat) {
	writeField(string, dat, true);
    }

    public void writeField(String string, char c) {
	writeField(string, c, true);
    }

    public void writeField(String string, char c, boolean metaSend) {
	// The char goes through the trimmed MvxString path, so trailing blanks are dropped.
	data.moveLeftPad(c);
	writeField(string, data, metaSend);
    }

    public void writeField(String string, int size, int dec, char c) {
	writeField(string, size, dec, c, true);
    }

    /**
     * Writes the value unedited if the edit code is blank, otherwise edited
     * with the given edit code.
     */
    public void writeField(String string, int size, int dec, char c, boolean metaSend) {
	int _size = 0;
	// A blank edit code writes the value unedited; otherwise it is edited as a whole number of dec
	// digits with no decimals.
	if (c == ' ') {
	    data.moveLeftPad(size, dec);
	    writeField(string, data, metaSend);
	} else {
	    _size = dec;

	    if (c == '3' || c == '4' || c == 'Z') {
		// no extra positions for these edit codes
	    } else {
		// extra position and thousands separators
		_size += 1 + (dec - 1) / 3;
	    }

	    // Example: dec 7 with code 1 gives 7 + 1 + 6/3 = 10, the last 10 of the 29 edited
	    // positions starting at 19; codes 3, 4 and Z keep 7.
	    writeField(string, size, 0, dec, c, 29 - _size, _size, metaSend);
	}
    }

    public void writeField(String string, long size, int dec, char c) {
	writeField(string, size, dec, c, true);
    }

    /**
     * Writes the value unedited if the edit code is blank, otherwise edited
     * with the given edit code.
     */
    public void writeField(String string, long size, int dec, char c, boolean metaSend) {
	int _size = 0;
	if (c == ' ') {
	    data.moveLeftPad(size, dec);
	    writeField(string, data, metaSend);
	} else {
	    _size = dec;

	    if (c == '3' || c == '4' || c == 'Z') {
		// no extra positions for these edit codes
	    } else {
		// extra position and thousands separators
		_size += 1 + (dec - 1) / 3;
	    }

	    writeField(string, size, 0, dec, c, 29 - _size, _size, metaSend);
	}
    }

    public void writeField(String fieldname, int dat, int size) {
	writeField(fieldname, dat, size, true);
    }

    /**
     * Writes the value edited with edit code M.
     */
    public void writeField(String fieldname, int dat, int size, boolean metaSend) {
	// Example: size 5 gives 5 + 1 + 4/3 = 7 positions, starting at 22 of the 29.
	int _size = size + 1 + (size - 1) / 3;
	writeField(fieldname, dat, 0, size, 'M', 29 - _size, _size, metaSend);
    }

    public void writeField(String fieldname, long dat, int size) {
	writeField(fieldname, dat, size, true);
    }

    /**
     * Writes the value edited with edit code M.
     */
    public void writeField(String fieldname, long dat, int size, boolean metaSend) {
	int _size = size + 1 + (size - 1) / 3;
	writeField(fieldname, dat, 0, size, 'M', 29 - _size, _size, metaSend);
    }

    public void writeField(String fieldname, double num, int dccd, int fldd, char edtc, int startindex, int length) {
	writeField(fieldname, num, dccd, fldd, edtc, startindex, length, true);
    }

    public void writeField(String fieldname, double num, int dccd, int fldd, char edtc) {
	writeField(fieldname, num, dccd, fldd, edtc, true);
    }

    /**
     * Writes the number edited with the given edit code; the length of the
     * edited value is derived from the edit code.
     */
    public void writeField(String fieldname, double num, int dccd, int fldd, char edtc, boolean metaSend) {
	int startindex = 0, length = fldd;

	// Length grows from fldd by one for a decimal point when dccd > 0, by one for a sign on J to
	// M, and by (fldd-dccd)/3 separators on 1, 2, J and K when there are more than three integer
	// digits; unlisted codes keep fldd.
	switch (edtc) // edit codes
	{
	case '1':
	    if (dccd > 0)
		length++;
	    // decimal point

	    if ((fldd - dccd) > 3)
		length += (fldd - dccd) / 3;
	    // 1000 seperator
	    break;

	case '2':
	    if (dccd > 0)
		length++;
	    // decimal point

	    if ((fldd - dccd) > 3)
		length += (fldd - dccd) / 3;
	    // 1000 seperator
	    break;

	case '3':

	    if (dccd > 0)
		length++;
	    // decimal point
	    break;

	case '4':
	    if (dccd > 0)
		length++;
	    // decimal point
	    break;

	case 'J':
	    length++;
	    // sign
	    if (dccd > 0)
		length++;
	    // decimal point
	    if ((fldd - dccd) > 3)
		length += (fldd - dccd) / 3;
	    // 1000 seperator
	    break;

	case 'K':
	    length++;
	    // sign
	    if (dccd > 0)
		length++;
	    // decimal point
	    if ((fldd - dccd) > 3)
		length += (fldd - dccd) / 3;
	    // 1000 seperator
	    break;

	case 'L':
	    length++;
	    // sign
	    if (dccd > 0)
		length++;
	    // decimal point
	    break;

	case 'M':
	    length++;
	    // sign
	    if (dccd > 0)
		length++;
	    // decimal point
	    break;

	case ' ':
	    break;
	}

	// Example: fldd 9, dccd 2, code J gives 9 + 1 + 1 + 7/3 = 13, so start 16 takes positions
	// 16-28.
	startindex = 29 - length;
	writeField(fieldname, num, dccd, fldd, edtc, startindex, length, metaSend);
    }

    private MvxString tmp_alph = new MvxString(29);

    /**
     * Edits the number through the caller's COMNUM routine and writes the
     * given part of the result; the caller's edit fields are restored
     * afterwards.
     */
    public void writeField(String fieldname, double num, int dccd, int fldd, char edtc, int startindex, int length,
	    boolean metaSend) {
	// PB's PX fields are shared with the caller's own COMNUM use, so they are saved here and
	// restored afterwards, leaving any edit in progress intact.
	int tmp_dccd = PB.PXDCCD;
	int tmp_fldd = PB.PXFLDD;
	char tmp_edtc = PB.PXEDTC;
	char tmp_dcfm = PB.PXDCFM;
	double tmp_num = PB.PXNUM;

	tmp_alph.move(PB.PXALPH);

	PB.PXDCCD = dccd;
	PB.PXFLDD = fldd;
	PB.PXEDTC = edtc;
	PB.PXDCFM = PB.LDAZD.DCFM;
	PB.PXNUM = num;

	// Cleared so that leftovers from a longer earlier result cannot appear in the slice.
	PB.PXALPH.clear();

	PB.SRCOMNUM.COMNUM(); // formats PB.PXNUM into PB.PXALPH

	data.clear();
	data.setSubstring(PB.PXALPH, startindex, length);

	PB.PXDCCD = tmp_dccd;
	PB.PXFLDD = tmp_fldd;
	PB.PXEDTC = tmp_edtc;
	PB.PXDCFM = tmp_dcfm;
	PB.PXNUM = tmp_num;

	PB.PXALPH.move(tmp_alph);

	writeField(fieldname, data, metaSend);
    }

    /**
     * Method clear.
     */
    public abstract void clear();

    // File array with max 10+1 names
    protected PrintWriter stream;
    /**
     * Slots 0-9 hold regular files and slot 10 is the transit slot for OPEN and CLOSE with no 10;
     * the stream, name and isOpen arrays share this index.
     */
    protected PrintWriter[] streamFile = new PrintWriter[11];
    protected boolean isOpen[] = new boolean[11];

    public Print PB;
    public CCTLSF CTLSF;
    public CSYDOH SYDOH;
    public CSFOUT SFOUT;

    /**
     * 
     * Method initMDB.
     */
    public void initMDB() {
	SYDOH = (CSYDOH) PB.getMDB("CSYDOH", SYDOH); //$NON-NLS-1$
	CTLSF = (CCTLSF) PB.getMDB("CCTLSF", CTLSF); //$NON-NLS-1$
	SFOUT = (CSFOUT) PB.getMDB("CSFOUT", SFOUT); //$NON-NLS-1$
	SYDOH.setAccessProfile("00", 'R');
	// Control and output records are updated and deleted, hence U; SYDOH is only read.
	CTLSF.setAccessProfile("00", 'U');
	SFOUT.setAccessProfile("00", 'U');
    }

    /**
     * One buffer is shared by all writeField overloads; its content is valid only until the next
     * call.
     */
    protected MvxString data = new MvxString(2000);

    private String[] streamFileName = new String[11];

    /**
     * Definition of the maximum number of files that can be opened at any time.
     */
    public static final int maxNbrOfFiles = 11;

    private boolean explicitOpen;
    private String stmfName;
    private boolean IN91; // indicator used for existence when chaining
    private MvxString ind = new MvxString(99);
    public MvxString LNRE = new MvxString(2);

    private boolean directoryChecked = false;

    public static String codePage;

    /**
     * Table for matching output media types (OUTQT) with formatter classes.
     */
    private static final Map<String, Class<? extends OUTFormatter>> formatterTable;

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/26 $";

    static {
	MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
	codePage = mdir.getMvxOutStreamServeCodepage("Default");
	KQLOG.D("mvx.out.common.GenericOUT: Using codepage " + codePage);
	try {
	    // Encoding the name with itself checks that the JVM supports it; this runs once per class
	    // load and applies to every instance.
	    codePage.getBytes(codePage);
	} catch (UnsupportedEncodingException uee) {
	    KQLOG
		    .E("mvx.out.common.GenericOUT: An unsupported codepage is given in the properties file 'runtime.mvxout.streamservecodepage="
			    + codePage + " '. Using 'Default' instead");
	    codePage = "Default";
	}
	
	formatterTable = new HashMap<String, Class<? extends OUTFormatter>>();
	formatterTable.put(DEFAULT, StreamFileFormatter.class);
	formatterTable.put(STREAMFILE, StreamFileFormatter.class);
	formatterTable.put(XMLOUTMVX, XmlFormatter.class);
	// XMLOUT maps to a formatter whose methods all do nothing.
	formatterTable.put(XMLOUT, MvxInitiator.class);
    }

    public static OutputStream createStreamFile(String streamFile) throws IOException {
	File stmfPath = new File(MvxLang.getParentDir(), streamFile);
	return new FileOutputStream(stmfPath);
    }

    public static InputStream getStreamFile(String streamFile) throws IOException {
	File stmfPath = new File(MvxLang.getParentDir(), streamFile);
	return new FileInputStream(stmfPath);
    }

    public static void deleteStreamFile(String streamFile) {
	File stmfPath = new File(MvxLang.getParentDir(), streamFile);
	try {
	    // A false result from delete is not reported; only exceptions are logged.
	    stmfPath.delete();
	} catch (Exception e) {
	    KQLOG.WX("Failed to delete stream file: " + stmfPath, e);
	}
    }

    public static long getStreamFileLength(String streamFile) throws IOException {
	File stmfPath = new File(MvxLang.getParentDir(), streamFile);
	// -1 marks a missing file, distinct from an empty one.
	return stmfPath.exists() ? stmfPath.length() : -1l;
    }

    public static boolean streamFileExists(String streamFile) {
	File stmfPath = new File(MvxLang.getParentDir(), streamFile);
	return stmfPath.exists();
    }

    public static boolean streamFileIsReadable(String streamFile) {
	File stmfPath = new File(MvxLang.getParentDir(), streamFile);
	return stmfPath.canRead();
    }

    public static boolean streamFileIsWritable(String streamFile) {
	File stmfPath = new File(MvxLang.getParentDir(), streamFile);
	return stmfPath.canWrite();
    }

    public static boolean streamFileDirectoryExists() {
	return MvxLang.getParentDir().exists();
    }

    public static boolean ensureStreamFileDirectory() {
	try {
	    MvxLang.getParentDir().mkdirs();
	} catch (Exception e) {
	    return false;
	}
	return true;
    }

}
