package mvx.runtime;

/** OQF info */
public class OQF {

	/**
	 * Both values are fixed at construction; there are no setters.
	 */
	private int lf;
	private int OQFType;
	
	/** Create an OQF */
	public OQF(int lf, int OQFType) {
		this.lf = lf;
		this.OQFType = OQFType;
	}

	/** Return file number */
	public int getLF() {
		return lf;
	}

	/** Return the OQFType. */
	public int getOQFType() {
		return OQFType;
	}
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
