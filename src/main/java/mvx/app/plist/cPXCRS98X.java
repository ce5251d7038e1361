package mvx.app.plist;

import mvx.app.common.MvxCoreFunc;
import mvx.util.MvxRecord;

/**
 * Parameter list of the text programs CRS980-CRS989 (text of a record: file,
 * text id and version, language, key values). The parameters are the calling
 * program's fields; panel/method PXPICC and option PXOPT2 select what the text
 * program does, PXFKEY and PXTXID come back.
 */
public class cPXCRS98X extends GenericParm {

	private final MvxCoreFunc pgm;

	public cPXCRS98X(MvxCoreFunc pgm) {
		this.pgm = pgm;
	}

	/**
	 * Calls CRS980, the text editor.
	 * @return true when CRS980 could not be called
	 */
	public boolean CRS980() {
		return call(pgm, "CRS980");
	}

	protected void preCall(MvxRecord mr) {
		mr.set(pgm.PXCONO, 3);
		mr.set(pgm.PXDIVI);
		mr.set(pgm.PXFILE);
		mr.set(pgm.PXTXID, 13);
		mr.set(pgm.PXTXVR);
		mr.set(pgm.PXLNCD);
		mr.set(pgm.PXFTXL);
		mr.set(pgm.PXFTXH);
		mr.set(pgm.PXKFLD);
		mr.set(pgm.PXKTY);
		mr.set(pgm.PXKVA);
		mr.set(pgm.PXFLD);
		mr.set(pgm.PXFVA);
		mr.set(pgm.PXPICC);
		mr.set(pgm.PXOPT2);
		mr.set(pgm.PXFKEY);
	}

	protected void postCall(MvxRecord mr) {
		pgm.PXCONO = mr.getInt(3);
		mr.getString(pgm.PXDIVI);
		mr.getString(pgm.PXFILE);
		pgm.PXTXID = mr.getLong(13);
		mr.getString(pgm.PXTXVR);
		mr.getString(pgm.PXLNCD);
		mr.getString(pgm.PXFTXL);
		mr.getString(pgm.PXFTXH);
		mr.getString(pgm.PXKFLD);
		mr.getStringArray(pgm.PXKTY);
		mr.getStringArray(pgm.PXKVA);
		mr.getStringArray(pgm.PXFLD);
		mr.getStringArray(pgm.PXFVA);
		mr.getString(pgm.PXPICC);
		mr.getString(pgm.PXOPT2);
		pgm.PXFKEY = mr.getChar();
	}

	// The parameters are the calling program's fields and are cleared with them
	public void clear() {
	}
}
