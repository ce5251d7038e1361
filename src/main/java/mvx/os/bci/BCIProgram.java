package mvx.os.bci;

import com.intentia.movex.mpd.common.MPDField;
import com.intentia.movex.mpd.common.MPDPanel;
import com.intentia.movex.mpd.common.MPDProgram;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;

import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxVector;

/**
 * The class contains the common properties of a MOVEX program. It also contains the logic for handling the "stateful"
 * feats of the MRS runtime such as the panel and format counters, the panel sequence and the collected errors.
 */
public class BCIProgram {
	/** The CONSTANT for the interactive mode. */
	public static final int INTERACTIVE = 998;
	/** The CONSTANT for the interactive mode on errors. */
	public static final int INTERACTIVE_ON_ERROR = 999;

	/** The current panel counter. */
	private int panelCounter = 0;
	/** The current format counter. */
	private int formatCounter = 0;
	/** The complete panel sequence string. */
	private char[] pseq;

	/**
	 * The currently active panel. Is refreshed each time with the panelCounter to reflect the panel we are currently on.
	 * Is used to retrieve values from the currently active panel and transferring data into the panel.
	 */
	private MPDPanel activePanel = null;

	/** The name of the program. */
	private String name = null;

	/** A reference to the program definition. */
	private MPDProgram pgm = null;

	/**
	 * Null for a top-level program. Only the two-argument constructor sets it, after the children
	 * of this program are already built.
	 */
	private BCIProgram parent = null;

	/**
	 * Created only when the definition has child programs and stays null otherwise, so every
	 * reader checks for null first.
	 */
	private LinkedList programs = null;

	/**
	 * Constructor.
	 * 
	 * @param pg The program definition
	 */
	public BCIProgram(MPDProgram pg) {
		pgm = pg;
		this.name = pg.Name;

		// Children are built recursively, so the whole program tree exists once the top-level
		// constructor returns.
		if (programs == null && pg.Programs.size() > 0) {
			programs = new LinkedList();
		}

		for (int i = 0; i < pg.Programs.size(); i++) {
			programs.add(new BCIProgram(this, (MPDProgram)pg.Programs.get(i)));
		}
	}

	public BCIProgram(BCIProgram parent, MPDProgram pgm) {
		this(pgm);
		this.parent = parent;
	}

	/**
	 * Accesses the MPDProgram instance of this program.
	 * 
	 * @return The MPDProgram instance
	 */
	public MPDProgram getProgram() {
		return pgm;
	}

	/**
	 * Returns the first child with an exactly equal name, or null when there is no match or no
	 * children.
	 */
	public BCIProgram getChildProgram(String pgmName) {
		if (programs != null) {
			for (int i = 0; i < programs.size(); i++) {
				if (((BCIProgram)programs.get(i)).name.equals(pgmName)) {
					return (BCIProgram)programs.get(i);
				}
			}
		}
		return null;
	}

	public BCIProgram getParent() {
		return parent;
	}

	/**
	 * Accesses the name of the program.
	 * 
	 * @return The name of the program
	 */
	public String getName() {
		return name;
	}

	/**
	 * Accesses the currently active panel, selected by the panelCounter. An invalid panelCounter is logged as an error.
	 * 
	 * @return The active panel
	 */
	public MPDPanel getActivePanel() {
		// The counter is 1-based: counter 1 selects the first panel, and the valid range is 1 to
		// the number of panels.
		if (panelCounter <= 0 || panelCounter > pgm.Panels.size())
			KQLOG.E("Error in BCI panelsequence! (counter=" + panelCounter + ")");
		// This caches the panel that setData writes into. Call this method again after changing
		// the counter, or setData fills the previously selected panel.
		activePanel = (MPDPanel)pgm.Panels.get(panelCounter - 1);
		return activePanel;
	}

	/**
	 * Returns the BCIMode for the specified panel.
	 * 
	 * @return The BCIMode
	 */
	public int getBCIMode(int panelCount) {
		// Panels are walked in definition order and matched on the first character of their name
		// against pseq[panelCount]. An exact position match returns at once. Otherwise the mode of
		// the last matching panel is returned, or -1 when none matches or panelCount is past the
		// sequence. pseq must already be set.
		ListIterator i = pgm.Panels.listIterator();
		MPDPanel p = null;
		int pMode = -1;
		int index = 0;
		while (i.hasNext()) {
			p = (MPDPanel)i.next();
			if (panelCount >= pseq.length)
				break;
			if (p.Name.charAt(0) == pseq[panelCount]) {
				pMode = p.Mode;
				if (index == panelCount)
					return pMode;
			}
			index++;
		}
		return pMode;
	}

	/**
	 * Accesses the value of the specified variable in the program definition.
	 * 
	 * @param variable The name of the variable
	 * @return The value in the field
	 */
	public String getFieldValue(String variable) {
		return pgm.getFieldValue(variable);
	}

	/**
	 * Sets the supplied values into the currently active panel.
	 * 
	 * @param table The variable/values to populate the panel with
	 */
	public void setData(MvxHashtable table) {
		String fName = null;
		String fValue = null;

		Enumeration e = table.keys();
		while (e.hasMoreElements()) {
			fName = (String)e.nextElement();
			fValue = (String)table.get(fName);
			activePanel.setFieldValue(fName, fValue);
		}
	}

	/**
	 * Returns <code>true</code> if the format is a return format, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the format is a return format, <code>false</code> otherwise
	 */
	public boolean isReturnFormat(char panel) {
		ListIterator i = pgm.Panels.listIterator();
		MPDPanel p = null;
		while (i.hasNext()) {
			p = (MPDPanel)i.next();
			// Any panel whose name starts with this character and has at least one field counts,
			// not only the active one.
			if (p.Name.charAt(0) == panel && p.Fields.size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the active panel is a return format, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the active panel is a return format, <code>false</code> otherwise
	 */
	public boolean isReturnFormat() {
		return getActivePanel().Fields.size() > 0;
	}

	/**
	 * Returns true if the field is present in the active panel.
	 * 
	 * @return true if the field is present in the active panel
	 */
	public boolean isReturnField(String fieldName) {
		ListIterator i = getActivePanel().Fields.listIterator();
		MPDField f = null;
		while (i.hasNext()) {
			f = (MPDField)i.next();
			// Names are compared exactly and case-sensitively.
			if (f.Name.equals(fieldName))
				return true;
		}
		return false;
	}

	/**
	 * Sets the panel sequence.
	 * 
	 * @param seq The sequence of panels
	 */
	public void setPanelSequence(char[] seq) {
		pseq = seq;
	}

	/**
	 * Accesses the current panel sequence.
	 * 
	 * @return The sequence of panels
	 */
	public char[] getPanelSequence() {
		// Once built or set, the sequence is cached and later changes to the panel list are not
		// reflected. For example, panels named "A1", "E1" and "B1" give {'A','E','B'}. Every panel
		// name must be non-empty.
		if (pseq != null)
			return pseq;
		char[] temp = new char[pgm.Panels.size()];
		int i = 0;
		for (i = 0; i < pgm.Panels.size(); i++) {
			temp[i] = ((MPDPanel)pgm.Panels.get(i)).Name.charAt(0);
		}
		pseq = new char[i];
		System.arraycopy(temp, 0, pseq, 0, i);
		return pseq;
	}

	/**
	 * Accesses the specified panel. For a top-level program a location past the end of the sequence wraps to the
	 * first panel.
	 * 
	 * @param i The location of the panel
	 * @return The panel sequence indicator
	 */
	public char getPanel(int i) {
		// Only a top-level program wraps to the first panel. A child program gets no wrap, so its
		// index must stay below the sequence length.
		if (i >= pseq.length && parent == null)
			i = 0;
		return pseq[i];
	}

	/**
	 * Accesses the panelCounter.
	 * 
	 * @return The panelCounter
	 */
	public int getPanelCounter() {
		return panelCounter;
	}

	/**
	 * Resets the panelCounter to 0.
	 */
	public void resetPanelCounter() {
		this.panelCounter = 0;
	}

	/**
	 * Increments the panelCounter by 1.
	 */
	public void incrementPanelCounter() {
		this.panelCounter++;
	}

	/**
	 * Decrements the panelCounter by 1.
	 */
	public void decrementPanelCounter() {
		this.panelCounter--;
	}

	/**
	 * Accesses the formatCounter.
	 * 
	 * @return The formatCounter
	 */
	public int getFormatCounter() {
		return formatCounter;
	}

	/**
	 * Resets the formatCounter to 0.
	 */
	public void resetFormatCounter() {
		this.formatCounter = 0;
	}

	/**
	 * Increments the formatCounter by 1.
	 */
	public void incrementFormatCounter() {
		this.formatCounter++;
	}

	/**
	 * Accesses the PXFKEY to use in this transaction. The PXFKEY of the active panel is converted to the MRS internal
	 * character representation.
	 * 
	 * @return The MRS internal character representation
	 */
	public char getPXFKEY() {
		// PXFKey must not be null. Any value not listed below returns the same code as F03.
		String pxfkey = getActivePanel().PXFKey;
		if (pxfkey.equals("ENTER"))
			return (char)241;
		if (pxfkey.equals("ROLLU"))
			return (char)245;
		if (pxfkey.equals("ROLLD"))
			return (char)244;
		if (pxfkey.equals("HELP"))
			return (char)243;
		if (pxfkey.equals("PRINT"))
			return (char)246;
		if (pxfkey.equals("BSPACE"))
			return (char)248;
		if (pxfkey.equals("CLEAR"))
			return (char)189;
		if (pxfkey.equals("F01"))
			return (char)49;
		if (pxfkey.equals("F02"))
			return (char)50;
		if (pxfkey.equals("F03"))
			return (char)51;
		if (pxfkey.equals("F04"))
			return (char)52;
		if (pxfkey.equals("F05"))
			return (char)53;
		if (pxfkey.equals("F06"))
			return (char)54;
		if (pxfkey.equals("F07"))
			return (char)55;
		if (pxfkey.equals("F08"))
			return (char)56;
		if (pxfkey.equals("F09"))
			return (char)57;
		if (pxfkey.equals("F10"))
			return (char)58;
		if (pxfkey.equals("F11"))
			return (char)59;
		if (pxfkey.equals("F12"))
			return (char)60;
		if (pxfkey.equals("F13"))
			return (char)177;
		if (pxfkey.equals("F14"))
			return (char)178;
		if (pxfkey.equals("F15"))
			return (char)179;
		if (pxfkey.equals("F16"))
			return (char)180;
		if (pxfkey.equals("F17"))
			return (char)181;
		if (pxfkey.equals("F18"))
			return (char)182;
		if (pxfkey.equals("F19"))
			return (char)183;
		if (pxfkey.equals("F20"))
			return (char)184;
		if (pxfkey.equals("F21"))
			return (char)185;
		if (pxfkey.equals("F22"))
			return (char)186;
		if (pxfkey.equals("F23"))
			return (char)187;
		if (pxfkey.equals("F24"))
			return (char)188;
		return (char)51;
	}

	private MvxVector scriptErr = null;
	private MvxVector businessErr = null;
	private MvxVector unknownErr = null;

	public String getError(int type) {
		StringBuffer buff = null;
		MvxVector err = null;
		String errStr = null;
		Enumeration e;

		// Get Vector
		switch (type) {
		case 8:
			err = scriptErr;
			break;
		case 512:
			err = businessErr;
			break;
		case 1024:
			err = unknownErr;
			break;
		default:
			break;
		}

		if (err != null) {
			e = err.elements();
			while (e.hasMoreElements()) {
				if (buff == null)
					buff = new StringBuffer();
				// Errors of this program are joined with no separator, while child results are
				// joined with "; ". The result is never null, and is empty when nothing was
				// collected.
				buff.append(((BCIException)e.nextElement()).getError());
			}
		}

		if (programs != null) {
			for (int i = 0; i < programs.size(); i++) {
				String errorS = ((BCIProgram)programs.get(i)).getError(type);
				if (!errorS.equals("")) {
					if (buff == null)
						buff = new StringBuffer();
					else
						buff.append("; ");
					buff.append(errorS);
				}
			}
		}

		if (buff == null)
			errStr = "";
		else
			errStr = buff.toString();
		return errStr;
	}

	public void setError(BCIException error) {
		// Bit 8 is tested first, so a type with both bits, such as 0x208, goes only to the script
		// list. Every type without either bit is stored as unknown and is read back with
		// getError(1024).
		if ((error.getType() & 8) != 0) {
			if (scriptErr == null)
				scriptErr = new MvxVector(5, 5);
			scriptErr.addElement(error);
		} else if ((error.getType() & 0x200) != 0) {
			if (businessErr == null)
				businessErr = new MvxVector(5, 5);
			businessErr.addElement(error);
		} else {
			if (unknownErr == null)
				unknownErr = new MvxVector(5, 5);
			unknownErr.addElement(error);
		}
	}

	/** The version header. */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";
}
