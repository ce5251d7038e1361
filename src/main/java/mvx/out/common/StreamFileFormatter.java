/*
 * Writes a line-oriented stream in which each line holds a name, a tab and a value, all through a
 * GenericOUT writer. That writer must be set with setOutWriter before any other instance method
 * runs. The static block reads the date format, the time flag and the send-all flag from the
 * directory once, when the class loads. open writes the job header, then one group of output-media
 * fields for each spool entry that matches the job number and printer file. newEvent starts each
 * record with BEGIN and shared metadata, and writeField writes data fields under a two-character
 * prefix kept from the last format.
 */
package mvx.out.common;

public class StreamFileFormatter implements mvx.out.common.OUTFormatter{
	private GenericOUT gOut;
	/**
	 * Public, static and mutable, so one value holds for every instance; when true, writeField
	 * writes every field, even blank ones.
	 */
	public static boolean sendAllVars = false;
	/**
	 * Source of the padding in addLeadingZeros, so at most ten zeros can be added.
	 */
	public static final String zeros = "0000000000";

	private final static String eventBegin = "BEGIN";
	private static final String timeFieldName = "*TIME";
	/**
	 * Stays YMD unless the directory gives another supported format.
	 */
	private static String dateFormat = "YMD";
	private static boolean showTime = true;
	
	private final static String[] supportedDateFormats = new String[] {"YMD", "DMY", "MDY"};

	static {
		mvx.os.wm.MvxDirectoryShim directory = mvx.os.wm.MvxDirectoryProvider.getDirectory();
		// Upper-casing makes the match case-insensitive, so "dmy" is taken as DMY.
		String configuredFormat = directory.getMvxOutDateFormat(dateFormat).toUpperCase();
		boolean found = false;
		// Our supported date formats should include the default value,
		// but let's be smart about it and search all supported formats
		for (int i = 0; i < supportedDateFormats.length; i++) {
			if (configuredFormat.equals(supportedDateFormats[i])) {
				dateFormat = configuredFormat;
				found = true;
				break;
			}
		}
		// On no match, dateFormat keeps its YMD default, and the error lists the accepted formats
		// joined by commas, for example "YMD,DMY,MDY".
		if (!found) {
			String formats = "";
			for (int i = 0; i < supportedDateFormats.length; i++) {
				if (i != 0) {
					formats += ",";
				}
				formats += supportedDateFormats[i];
			}
			mvx.util.KQLOG.E("mvx.out.common.GenericOUT: "
				+ "Unsupported runtime.mvxout.dateformat:"
				+ configuredFormat + ". Using " + dateFormat
				+ ". Supported formats: " + formats);
		}
		showTime = directory.getMvxOutShowTime();

		sendAllVars = directory.getMvxOutStreamAllVars();
	}
	
	public void setOutWriter(GenericOUT gOut){
		this.gOut=gOut;
	}
	/**
	 * Write the header fields and the output media settings of the spool entries.
	 * @param stmfName -- written as the job id when a job number is set.
	 */
	public void open(String stmfName){
		// The server and name are always written; port, user and job id are written only when they
		// are set.
		gOut.writeField("*SERVER", gOut.CTLSF.getSVRA());
		if (gOut.CTLSF.getPORT()>0)
			gOut.writeField("*PORT",gOut.CTLSF.getPORT(),5);
		gOut.writeField("*NAME",gOut.CTLSF.getPRTF());
		if (!gOut.CTLSF.getRESP().isBlank())
			gOut.writeField("*USER",gOut.CTLSF.getRESP());
		if (!gOut.CTLSF.getBJNO().isBlank())
			gOut.writeField("*JOBID",stmfName);
		// SFOUT is keyed by the job number and printer file just moved in, so SETLL and READE
		// below visit only the spool entries of this job and printer file.
		gOut.SFOUT.setBJNO().moveLeftPad(gOut.CTLSF.getBJNO());
		gOut.SFOUT.setPRTF().moveLeftPad(gOut.CTLSF.getPRTF());
		gOut.SFOUT.SETLL("00", gOut.SFOUT.getKey("00",2));
		gOuterloop:
		while(true) {
			// READE returns false once no record with an equal key remains, and that ends the
			// loop; with no matching entries, nothing past the header is written.
			if (!gOut.SFOUT.READE("00", gOut.SFOUT.getKey("00",2)))
				break gOuterloop;
			writeMedc: {
				// Field names take the entry's SEQN as a suffix, so two entries of the same medium
				// give distinct names such as *TOFAX1 and *TOFAX2. A flag such as *FAX=YES is
				// written again for each matching entry.
				if (gOut.SFOUT.getMEDC().EQ("*FAX")) {
					gOut.writeField("*FAX","YES");
					gOut.writeField("*TOFAX"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getTFNO());
					if (!gOut.SFOUT.getOUTP().isBlank())
						gOut.writeField("*FAXPRIO"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getOUTP());
					if (gOut.SFOUT.getFAXT()>0)
						gOut.writeField("*SENDTIME",gOut.SFOUT.getFAXT(),6);
					if (!gOut.SFOUT.getSUBJ().isBlank())
						gOut.writeField("*SUBJECT"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getSUBJ());
					if (!gOut.SFOUT.getNOTE().isBlank())
						gOut.writeField("*NOTE"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getNOTE());
					if (!gOut.SFOUT.getUDTA().isBlank())
						gOut.writeField("*COMMENTA"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getUDTA());
					if (!gOut.SFOUT.getUDTA().isBlank())
						gOut.writeField("*COMMENTB"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getUDTA());
					if (!gOut.SFOUT.getTFT1().isBlank())
						gOut.writeField("*COMMENTC"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getTFT1());
					gOut.writeField("*ARCHIVE"+gOut.SFOUT.getSEQN(),""+gOut.SFOUT.getARCH());
				} else if (gOut.SFOUT.getMEDC().EQ("*FILE")) {
					gOut.writeField("*FILE","YES");
					gOut.writeField("*FILEDEST"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getFDES());
					gOut.writeField("*FILETYPE"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getFSUX());
					gOut.writeField("*ARCHIVE"+gOut.SFOUT.getSEQN(),""+gOut.SFOUT.getARCH());
				} else if (gOut.SFOUT.getMEDC().EQ("*PRT")) {
					gOut.writeField("*PRT","YES");
					gOut.writeField("*DEVICE"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getDEV());
					if (!gOut.SFOUT.getFOVR().isBlank())
						gOut.writeField("*OVERLAY"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getFOVR());
					if (!gOut.SFOUT.getTRAY().isBlank())
						gOut.writeField("*TRAY"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getTRAY());
					if (!gOut.SFOUT.getFMTP().isBlank())
						gOut.writeField("*PAPERSIZE"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getFMTP());
					if (!gOut.SFOUT.getBINX().isBlank())
						gOut.writeField("*BIN"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getBINX());
					if (gOut.SFOUT.getCOPY()>0)
						gOut.writeField("*COPIES"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getCOPY(),3);
					gOut.writeField("*ARCHIVE"+gOut.SFOUT.getSEQN(),""+gOut.SFOUT.getARCH());
				} else if (gOut.SFOUT.getMEDC().EQ("*MAIL")) {
					gOut.writeField("*MAIL","YES");
					gOut.writeField("*TOMAIL"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getTOMA());
					gOut.writeField("*FRMAIL"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getFRMA());
					if (!gOut.SFOUT.getCCMA().isBlank())
						gOut.writeField("*CCMAIL"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getCCMA());
					if (!gOut.SFOUT.getSUBJ().isBlank())
						gOut.writeField("*SUBJECT"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getSUBJ());
					if (!gOut.SFOUT.getNOTE().isBlank())
						gOut.writeField("*NOTE"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getNOTE());
					if (!gOut.SFOUT.getTFT1().isBlank())
						gOut.writeField("*MAILTEXT"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getTFT1());
					if (!gOut.SFOUT.getFLRN().isBlank())
						gOut.writeField("*ATTACH"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getFLRN());
					gOut.writeField("*ARCHIVE"+gOut.SFOUT.getSEQN(),""+gOut.SFOUT.getARCH());
				}
			}
			// Written for every entry, whatever its medium, including media not matched above.
			if (!gOut.SFOUT.getMARI().isBlank())
				gOut.writeField("*COUNTRY"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getMARI());
			if (!gOut.SFOUT.getLAYC().isBlank())
				gOut.writeField("*MODIFICATION"+gOut.SFOUT.getSEQN(),gOut.SFOUT.getLAYC());
			gOut.writeField("*LANGUAGE",gOut.PB.LDAZD.LANC);
			writeLDAZD();
		}
	}
	public void closeActive(){}
	public void clear(){}

	public void swapStreams(int stream1, int stream2) {
		/* no-op */
	}
	
	public void setStream(int stream) {
		/* no-op */
	}

	
	public void newEvent(){
		// BEGIN is printed without a line end, so the data text ends up on the same line as it.
		gOut.print(this.eventBegin);
		gOut.println(gOut.data.toString());
		
		if (gOut.checkError()){
			mvx.util.KQLOG.D("GenericOUT.newEvent checkError = TRUE!");
		}
		// The calls run in this order, so each event header gives time, language, the ZZ values,
		// then layout and overlay.
		writeTime();
		writeLang();
		writeLDAZZ();
		writeLayout();
		writeGOVERLAY();
	}
	public void newEvent(String format){
		gOut.print(this.eventBegin);
		// The last two characters of the format become the prefix for later non-star fields; a
		// format shorter than two characters makes substring throw.
		this.fieldPrefix.move(format.substring(format.length()-2));
		gOut.println(format);
		writeTime();
		writeLang();
		writeLDAZZ();
		writeLayout();
		writeGOVERLAY();
		if (gOut.checkError()){
			mvx.util.KQLOG.D("GenericOUT. newEvent(String format) checkError = TRUE!");
		}
	}
	public void newLine(){
		gOut.println();
		if (gOut.checkError()){
			mvx.util.KQLOG.D("GenericOUT.newLine checkError = TRUE!");
		}
		
	}
	/**
	 * Write an indicator line holding the format name and the indicator value.
	 * @param format -- the name of the format
	 * @param ind -- the indicator value.
	 */
	public void writeInd(String format, String ind){
		// The format and INDCTR are joined with no separator, so format F1 with indicator 1 gives
		// the line "F1INDCTR" followed by a tab and 1.
		gOut.println(new StringBuilder().append(format).append("INDCTR\t").append(ind).toString());
	}
	public void newLine(String format){
		// Changes the prefix the same way as newEvent(String), but writes only an empty line.
		this.fieldPrefix.move(format.substring(format.length()-2));
		gOut.println();
		if (gOut.checkError()){
			mvx.util.KQLOG.D("GenericOUT.newLine(String format) checkError = TRUE!");
		}
	}
	
	public void writeField(String fieldname, String dat, boolean metaSend){
		//Check that we shall write this field.
		if (sendAllVars || (metaSend && dat.trim().length()>0)){
			// Names starting with * are written as they are; others take the prefix, so prefix AB
			// and field ITNO give "ABITNO", then a tab, then the value.
			if (fieldname.charAt(0)!='*')
				gOut.print(fieldPrefix.toString());
			gOut.print(fieldname);
			gOut.print('\t');
			//Non-meta fields get an empty value when all variables are sent
			if (sendAllVars && !metaSend){
				gOut.println();
			}
			else{
				gOut.println(dat);
			}
			if (gOut.checkError()){
				mvx.util.KQLOG.D("GenericOUT.writeField(String fieldname, String dat) checkError = TRUE!");
			}
		}
	}
	public void writeLayout(){
		// A blank FMTP leaves no *LAYOUT line.
		if (!gOut.CTLSF.getFMTP().isBlank()){
			gOut.print("*LAYOUT");
			gOut.print('\t');
			gOut.println(gOut.CTLSF.getFMTP());
			if (gOut.checkError()){
				mvx.util.KQLOG.D("GenericOUT.writeLayout() checkError = TRUE!");
			}
		}
	}
	public void writeGOVERLAY(){
		int overlayIndex;
		int colOffset=0;
		mvx.util.MvxString ovrl;
		// A negative index means CTLSF has no OSOLAY field, and then nothing is written.
		overlayIndex = gOut.CTLSF.getDefinition().getFieldIndex("OSOLAY", colOffset);
		if (overlayIndex >= 0) {
			ovrl = gOut.CTLSF.getFieldAsMvxString(overlayIndex, colOffset);
			if (!ovrl.isBlank()) {
				gOut.print("*GOVERLAY");
				gOut.print('\t');
				gOut.println(ovrl);
				if (gOut.checkError()){
					mvx.util.KQLOG.D("GenericOUT.writeLayout() checkError = TRUE!");
				}
			}
		}
	}
	public void writeTime() {
		gOut.print(this.timeFieldName);
		gOut.print('\t');

		// The date is reordered by digit groups; for example md 12345678 gives 78561234 under DMY
		// and 56781234 under MDY, while YMD keeps it as it is.
		int md = mvx.app.common.MvxLang.movexDate();
		if (dateFormat.equals("DMY")) {
			md = (md % 100) * 1000000 + ((md / 100) % 100) * 10000 + (md / 10000);
		}
		else if (dateFormat.equals("MDY")) {
			md = ((md / 100) % 100) * 1000000 + (md % 100) * 10000 + (md / 10000);
		}
		// Padding to eight digits, and to six for the time, keeps the widths fixed when leading
		// digits are zero; the time follows the date with no separator.
		String date = addLeadingZeros(Integer.toString(md), 8);
		if (showTime) {
			String time = addLeadingZeros(Integer.toString(mvx.app.common.MvxLang.movexTime()), 6);
			gOut.println(date + time);
		}
		else {
			gOut.println(date);
		}
		
		if (gOut.checkError()){
			mvx.util.KQLOG.D("GenericOUT.writeTime() checkError = TRUE!");
		}
	}
	public static final String addLeadingZeros(String arg, int len){
		// For example, "1234" with len 6 gives diff 2 and returns "001234"; when arg is already
		// len or longer, it is returned unchanged.
		int diff = len - arg.length();
		if (diff <= 0) return arg;
		return zeros.substring(0,diff) + arg;
	}
	public void writeLang() {
		gOut.print("*LANGUAGE");
		gOut.print('\t');
		// The first language found wins: the writer's own LNRE, then the SYDOH LNRE, and last the
		// LDAZD LANC.
		if (!gOut.LNRE.isBlank()) {
			gOut.println(gOut.LNRE);
		} else if (!gOut.SYDOH.getLNRE().isBlank()){
			gOut.println(gOut.SYDOH.getLNRE());
		} else {
			gOut.println(gOut.PB.LDAZD.LANC);
		}
		
		if (gOut.checkError()){
			mvx.util.KQLOG.D("GenericOUT.writeLang() checkError = TRUE!");
		}
	}
	public void writeLDAZZ() {
		// Always writes four lines from LDAZZ, whatever their values; writeLDAZD does the same
		// from LDAZD with ZD names.
		gOut.println("*ZZCONO\t"+gOut.PB.LDAZZ.CONO);
		gOut.println("*ZZDIVI\t"+gOut.PB.LDAZZ.DIVI);
		gOut.println("*ZZFACI\t"+gOut.PB.LDAZZ.FACI);
		gOut.println("*ZZWHLO\t"+gOut.PB.LDAZZ.WHLO);
		if (gOut.checkError()){
			mvx.util.KQLOG.D("GenericOUT.writeLDAZZ() checkError = TRUE!");
		}
		
	}
	public void writeLDAZD() {
		gOut.println("*ZDCONO\t"+gOut.PB.LDAZD.CONO);
		gOut.println("*ZDDIVI\t"+gOut.PB.LDAZD.DIVI);
		gOut.println("*ZDFACI\t"+gOut.PB.LDAZD.FACI);
		gOut.println("*ZDWHLO\t"+gOut.PB.LDAZD.WHLO);
		if (gOut.checkError()){
			mvx.util.KQLOG.D("GenericOUT.writeLDAZD() checkError = TRUE!");
		}
		
	}
	
	
	//Declare member variables
	protected mvx.util.MvxString fieldPrefix = new mvx.util.MvxString(2);
	//Version variable
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $";
	
}
