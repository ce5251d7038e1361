package mvx.runtime;

/**
 * Holds references to external LDA:s.
 */
public class LDARef {

	/**
	 * Both fields are null until they are assigned; nothing in this class creates them.
	 */
	public cLDAZZ ldaZZ;
	public cLDAZD ldaZD;
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
