/*
 * Neutral extension hooks for steps of panel handling. Every boolean hook here returns false and
 * passExtensionTable does nothing. A subclass overrides only the points it needs, and every other
 * hook keeps this default result for its caller.
 */
package mvx.app.common;

public class Modification extends MvxInd {


	public boolean PACHK_ValidateOption() {
		return false;
	}

	public boolean PBINZ_SETLL() {
		return false;
	}

	public boolean PBCHK_ValidateInquiry() {
		return false;
	}

	public boolean PBCHK_ValidateOption() {
		return false;
	}

	public boolean PBCHK_ExecuteOption() {
		return false;
	}

	public boolean PBCHK_CheckStartPosition() {
		return false;
	}

	public boolean PBROL_SETGT() {
		return false;
	}

	public boolean PBROL_READE1() {
		return false;
	}

	public boolean PBROL_PBMSF() {
		return false;
	}

	public boolean PBROL_READE2() {
		return false;
	}

	public boolean PBMSF_AfterSFLPre() {
		return false;
	}

	public boolean PBMSF_BeforeSFLPost() {
		return false;
	}

	public boolean PEUPD_BeforeUpdate() {
		return false;
	}

	public boolean SAVSTR_BeforeUpdate() {
		return false;
	}

	public boolean PBREA_READE() {
		return false;
	}

	public void passExtensionTable() {
	}


	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

}
