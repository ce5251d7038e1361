/*
 * Holds ninety-nine numbered boolean indicators as public fields and gives number-based access to
 * them on top of the inherited environment. getIN and setIN map a number from 1 to 99 onto its
 * field through a switch. Every other routine goes through them, so a number outside that range is
 * only logged, reads as false and writes nothing. The moveToIN and moveFromIN overloads copy runs
 * of indicators to and from character strings, where '1' means on and any other character means
 * off. clearInstance resets the inherited state first and then turns every indicator off.
 */
package mvx.app.common;

import mvx.util.KQLOG;
import mvx.util.MvxString;

public class MvxInd extends MvxEnv {
	/**
	 * Indicator 1. The fields IN01 to IN99 are plain public flags, so code may read or set them
	 * directly as well as through getIN and setIN, and both ways see the same value.
	 */
	public boolean IN01;
	public boolean IN02;
	public boolean IN03;
	public boolean IN04;
	public boolean IN05;
	public boolean IN06;
	public boolean IN07;
	public boolean IN08;
	public boolean IN09;
	public boolean IN10;
	public boolean IN11;
	public boolean IN12;
	public boolean IN13;
	public boolean IN14;
	public boolean IN15;
	public boolean IN16;
	public boolean IN17;
	public boolean IN18;
	public boolean IN19;
	public boolean IN20;
	public boolean IN21;
	public boolean IN22;
	public boolean IN23;
	public boolean IN24;
	public boolean IN25;
	public boolean IN26;
	public boolean IN27;
	public boolean IN28;
	public boolean IN29;
	public boolean IN30;
	public boolean IN31;
	public boolean IN32;
	public boolean IN33;
	public boolean IN34;
	public boolean IN35;
	public boolean IN36;
	public boolean IN37;
	public boolean IN38;
	public boolean IN39;
	public boolean IN40;
	public boolean IN41;
	public boolean IN42;
	public boolean IN43;
	public boolean IN44;
	public boolean IN45;
	public boolean IN46;
	public boolean IN47;
	public boolean IN48;
	public boolean IN49;
	public boolean IN50;
	public boolean IN51;
	public boolean IN52;
	public boolean IN53;
	public boolean IN54;
	public boolean IN55;
	public boolean IN56;
	public boolean IN57;
	public boolean IN58;
	public boolean IN59;
	public boolean IN60;
	public boolean IN61;
	public boolean IN62;
	public boolean IN63;
	public boolean IN64;
	public boolean IN65;
	public boolean IN66;
	public boolean IN67;
	public boolean IN68;
	public boolean IN69;
	public boolean IN70;
	public boolean IN71;
	public boolean IN72;
	public boolean IN73;
	public boolean IN74;
	public boolean IN75;
	public boolean IN76;
	public boolean IN77;
	public boolean IN78;
	public boolean IN79;
	public boolean IN80;
	public boolean IN81;
	public boolean IN82;
	public boolean IN83;
	public boolean IN84;
	public boolean IN85;
	public boolean IN86;
	public boolean IN87;
	public boolean IN88;
	public boolean IN89;
	public boolean IN90;
	public boolean IN91;
	public boolean IN92;
	public boolean IN93;
	public boolean IN94;
	public boolean IN95;
	public boolean IN96;
	public boolean IN97;
	public boolean IN98;
	public boolean IN99;
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

	//RPG instructions and methods

	public void moveToIN(int dstOffset, MvxString src, int srcOffset) {
		// Copies as many characters as fit both the source after srcOffset and the slots from
		// dstOffset up to 99. For example, dstOffset 95 with a 10-character source and srcOffset 0
		// gives min(10, 5) = 5, filling indicators 95 to 99. A srcOffset past the end gives a
		// negative count and copies nothing.
		int len = (src.length() - srcOffset < 100-dstOffset ? src.length()-srcOffset : 100-dstOffset);
		
		for (int i=0; i < len; i++) {
			// Each character goes through setIN, so only '1' turns an indicator on. With dstOffset
			// 0 the first character targets number 0, which setIN logs and ignores.
			setIN(i+dstOffset, src.charAt(i+srcOffset));
		}
	}
	public void moveToIN(int dstOffset, MvxString src) {
		// Starts at the first source character, with the same clipping rule as the three-argument
		// form.
		moveToIN(dstOffset, src, 0);
	}
	
	public void moveToIN(int dstOffset, String src, int srcOffset) {
		// Same clipping and per-character rule as the MvxString form, applied to a plain String.
		int len = (src.length() - srcOffset < 100-dstOffset ? src.length()-srcOffset : 100-dstOffset);
		
		for (int i=0; i < len; i++) {
			setIN(i+dstOffset, src.charAt(i+srcOffset));
		}
	}
	
	public void moveToIN(int dstOffset, String src) {
		moveToIN(dstOffset, src, 0);
	}

	public void moveFromIN(MvxString dst, int fromInd) {
		// Writes '1' or '0' for each indicator from fromInd onward into dst from position 0,
		// stopping at whichever runs out first. fromInd 98 with a 5-character dst gives min(5, 2)
		// = 2, so positions 0 and 1 receive indicators 98 and 99, and positions 2 to 4 keep their
		// old characters.
		int len = dst.length() < 100-fromInd ? dst.length() : 100-fromInd;
		for (int i=0; i < len; i++) {
			dst.setCharAt(i, getIN(fromInd+i) ? '1' : '0');
		}
		
	}
	
	public void moveFromIN(MvxString dst, int dstOffset, int fromInd) {
		// Works like the two-argument form but writes from dstOffset, so the room in dst is its
		// length minus dstOffset. A dst of length 10 with dstOffset 8 and fromInd 1 gives min(2,
		// 99) = 2 characters.
		int len = (dst.length() -dstOffset < 100-fromInd ? dst.length()-dstOffset : 100-fromInd);
		for (int i=0; i < len; i++) {
			dst.setCharAt(i+dstOffset, getIN(fromInd+i) ? '1' : '0');
		}
	}

	public void moveToIN(int index, boolean b) {
		setIN(index,b);
	}
	
	public void moveToIN(int index, char c) {
		setIN(index,c);
	}
	
	public void setIN(int nr, boolean b) {
		// Turns the boolean into '1' or '0' so that the char form of setIN holds the only field
		// mapping for writes.
		setIN(nr, b ? '1' : '0');
	}

	/**
	 * Reads indicator nr through a switch over 1 to 99. Any other number, such as 0, is logged as
	 * an error and reported as false instead of throwing.
	 */
	public boolean getIN(int nr)
	{
		switch(nr) {
			case    1 : return IN01;
			case    2 : return IN02;
			case    3 : return IN03;
			case    4 : return IN04;
			case    5 : return IN05;
			case    6 : return IN06;
			case    7 : return IN07;
			case    8 : return IN08;
			case    9 : return IN09;
			case   10 : return IN10;
			case   11 : return IN11;
			case   12 : return IN12;
			case   13 : return IN13;
			case   14 : return IN14;
			case   15 : return IN15;
			case   16 : return IN16;
			case   17 : return IN17;
			case   18 : return IN18;
			case   19 : return IN19;
			case   20 : return IN20;
			case   21 : return IN21;
			case   22 : return IN22;
			case   23 : return IN23;
			case   24 : return IN24;
			case   25 : return IN25;
			case   26 : return IN26;
			case   27 : return IN27;
			case   28 : return IN28;
			case   29 : return IN29;
			case   30 : return IN30;
			case   31 : return IN31;
			case   32 : return IN32;
			case   33 : return IN33;
			case   34 : return IN34;
			case   35 : return IN35;
			case   36 : return IN36;
			case   37 : return IN37;
			case   38 : return IN38;
			case   39 : return IN39;
			case   40 : return IN40;
			case   41 : return IN41;
			case   42 : return IN42;
			case   43 : return IN43;
			case   44 : return IN44;
			case   45 : return IN45;
			case   46 : return IN46;
			case   47 : return IN47;
			case   48 : return IN48;
			case   49 : return IN49;
			case   50 : return IN50;
			case   51 : return IN51;
			case   52 : return IN52;
			case   53 : return IN53;
			case   54 : return IN54;
			case   55 : return IN55;
			case   56 : return IN56;
			case   57 : return IN57;
			case   58 : return IN58;
			case   59 : return IN59;
			case   60 : return IN60;
			case   61 : return IN61;
			case   62 : return IN62;
			case   63 : return IN63;
			case   64 : return IN64;
			case   65 : return IN65;
			case   66 : return IN66;
			case   67 : return IN67;
			case   68 : return IN68;
			case   69 : return IN69;
			case   70 : return IN70;
			case   71 : return IN71;
			case   72 : return IN72;
			case   73 : return IN73;
			case   74 : return IN74;
			case   75 : return IN75;
			case   76 : return IN76;
			case   77 : return IN77;
			case   78 : return IN78;
			case   79 : return IN79;
			case   80 : return IN80;
			case   81 : return IN81;
			case   82 : return IN82;
			case   83 : return IN83;
			case   84 : return IN84;
			case   85 : return IN85;
			case   86 : return IN86;
			case   87 : return IN87;
			case   88 : return IN88;
			case   89 : return IN89;
			case   90 : return IN90;
			case   91 : return IN91;
			case   92 : return IN92;
			case   93 : return IN93;
			case   94 : return IN94;
			case   95 : return IN95;
			case   96 : return IN96;
			case   97 : return IN97;
			case   98 : return IN98;
			case   99 : return IN99;
			default:
				KQLOG.E("GenericBL.getIN: Unused indicator references: "+nr);
				return false;
		}
	}
	/**
	 * Turns indicator nr on only when c is '1'; '0', a blank or any other character turns it off.
	 * Numbers outside 1 to 99 are logged and leave every indicator unchanged.
	 */
	public void setIN(int nr, char c)
	{
		switch(nr) {
			case    1 : IN01 = (c == '1'); break;
			case    2 : IN02 = (c == '1'); break;
			case    3 : IN03 = (c == '1'); break;
			case    4 : IN04 = (c == '1'); break;
			case    5 : IN05 = (c == '1'); break;
			case    6 : IN06 = (c == '1'); break;
			case    7 : IN07 = (c == '1'); break;
			case    8 : IN08 = (c == '1'); break;
			case    9 : IN09 = (c == '1'); break;
			case   10 : IN10 = (c == '1'); break;
			case   11 : IN11 = (c == '1'); break;
			case   12 : IN12 = (c == '1'); break;
			case   13 : IN13 = (c == '1'); break;
			case   14 : IN14 = (c == '1'); break;
			case   15 : IN15 = (c == '1'); break;
			case   16 : IN16 = (c == '1'); break;
			case   17 : IN17 = (c == '1'); break;
			case   18 : IN18 = (c == '1'); break;
			case   19 : IN19 = (c == '1'); break;
			case   20 : IN20 = (c == '1'); break;
			case   21 : IN21 = (c == '1'); break;
			case   22 : IN22 = (c == '1'); break;
			case   23 : IN23 = (c == '1'); break;
			case   24 : IN24 = (c == '1'); break;
			case   25 : IN25 = (c == '1'); break;
			case   26 : IN26 = (c == '1'); break;
			case   27 : IN27 = (c == '1'); break;
			case   28 : IN28 = (c == '1'); break;
			case   29 : IN29 = (c == '1'); break;
			case   30 : IN30 = (c == '1'); break;
			case   31 : IN31 = (c == '1'); break;
			case   32 : IN32 = (c == '1'); break;
			case   33 : IN33 = (c == '1'); break;
			case   34 : IN34 = (c == '1'); break;
			case   35 : IN35 = (c == '1'); break;
			case   36 : IN36 = (c == '1'); break;
			case   37 : IN37 = (c == '1'); break;
			case   38 : IN38 = (c == '1'); break;
			case   39 : IN39 = (c == '1'); break;
			case   40 : IN40 = (c == '1'); break;
			case   41 : IN41 = (c == '1'); break;
			case   42 : IN42 = (c == '1'); break;
			case   43 : IN43 = (c == '1'); break;
			case   44 : IN44 = (c == '1'); break;
			case   45 : IN45 = (c == '1'); break;
			case   46 : IN46 = (c == '1'); break;
			case   47 : IN47 = (c == '1'); break;
			case   48 : IN48 = (c == '1'); break;
			case   49 : IN49 = (c == '1'); break;
			case   50 : IN50 = (c == '1'); break;
			case   51 : IN51 = (c == '1'); break;
			case   52 : IN52 = (c == '1'); break;
			case   53 : IN53 = (c == '1'); break;
			case   54 : IN54 = (c == '1'); break;
			case   55 : IN55 = (c == '1'); break;
			case   56 : IN56 = (c == '1'); break;
			case   57 : IN57 = (c == '1'); break;
			case   58 : IN58 = (c == '1'); break;
			case   59 : IN59 = (c == '1'); break;
			case   60 : IN60 = (c == '1'); break;
			case   61 : IN61 = (c == '1'); break;
			case   62 : IN62 = (c == '1'); break;
			case   63 : IN63 = (c == '1'); break;
			case   64 : IN64 = (c == '1'); break;
			case   65 : IN65 = (c == '1'); break;
			case   66 : IN66 = (c == '1'); break;
			case   67 : IN67 = (c == '1'); break;
			case   68 : IN68 = (c == '1'); break;
			case   69 : IN69 = (c == '1'); break;
			case   70 : IN70 = (c == '1'); break;
			case   71 : IN71 = (c == '1'); break;
			case   72 : IN72 = (c == '1'); break;
			case   73 : IN73 = (c == '1'); break;
			case   74 : IN74 = (c == '1'); break;
			case   75 : IN75 = (c == '1'); break;
			case   76 : IN76 = (c == '1'); break;
			case   77 : IN77 = (c == '1'); break;
			case   78 : IN78 = (c == '1'); break;
			case   79 : IN79 = (c == '1'); break;
			case   80 : IN80 = (c == '1'); break;
			case   81 : IN81 = (c == '1'); break;
			case   82 : IN82 = (c == '1'); break;
			case   83 : IN83 = (c == '1'); break;
			case   84 : IN84 = (c == '1'); break;
			case   85 : IN85 = (c == '1'); break;
			case   86 : IN86 = (c == '1'); break;
			case   87 : IN87 = (c == '1'); break;
			case   88 : IN88 = (c == '1'); break;
			case   89 : IN89 = (c == '1'); break;
			case   90 : IN90 = (c == '1'); break;
			case   91 : IN91 = (c == '1'); break;
			case   92 : IN92 = (c == '1'); break;
			case   93 : IN93 = (c == '1'); break;
			case   94 : IN94 = (c == '1'); break;
			case   95 : IN95 = (c == '1'); break;
			case   96 : IN96 = (c == '1'); break;
			case   97 : IN97 = (c == '1'); break;
			case   98 : IN98 = (c == '1'); break;
			case   99 : IN99 = (c == '1'); break;
			default:
				KQLOG.E("GenericBL.setIN: Unused indicator references: "+nr);
		}
	}

	public void clearInstance() {
		// Resets the inherited state before the indicators, so a cleared instance ends with all 99
		// indicators off, as a newly built one starts.
		super.clearInstance();
		
		IN01 = IN02 = IN03 = IN04 = IN05 = IN06 = IN07 = IN08 = IN09 = false;
		IN10 = IN11 = IN12 = IN13 = IN14 = IN15 = IN16 = IN17 = IN18 = IN19 = false;
		IN20 = IN21 = IN22 = IN23 = IN24 = IN25 = IN26 = IN27 = IN28 = IN29 = false;
		IN30 = IN31 = IN32 = IN33 = IN34 = IN35 = IN36 = IN37 = IN38 = IN39 = false;
		IN40 = IN41 = IN42 = IN43 = IN44 = IN45 = IN46 = IN47 = IN48 = IN49 = false;
		IN50 = IN51 = IN52 = IN53 = IN54 = IN55 = IN56 = IN57 = IN58 = IN59 = false;
		IN60 = IN61 = IN62 = IN63 = IN64 = IN65 = IN66 = IN67 = IN68 = IN69 = false;
		IN70 = IN71 = IN72 = IN73 = IN74 = IN75 = IN76 = IN77 = IN78 = IN79 = false;
		IN80 = IN81 = IN82 = IN83 = IN84 = IN85 = IN86 = IN87 = IN88 = IN89 = false;
		IN90 = IN91 = IN92 = IN93 = IN94 = IN95 = IN96 = IN97 = IN98 = IN99 = false;
		
	}

}
