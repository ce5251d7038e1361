package mvx.out.common;

public interface OUTFormatter {
     public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
    
	public void setOutWriter(GenericOUT out);
	

	/**
	 * Open a new file.
	 */
	public void open(String stmfName);

	/**
	 * Functional equivalent to WRITE statement with no parameters.
	 */
	public void newEvent();

	/**
	 * Functional equivalent to WRITE statement with format parameter.
	 * 
	 * @param formart
	 *            The name of the current format.
	 */
	public void newEvent(String formart);

	/**
	 * Starts a new line (i.e. it terminates the current line).
	 */
	public void newLine();

	/**
	 * Starts a new line (i.e. it terminates the current line) with formatname
	 * as arg.
	 */
	public void newLine(String formart);
	
	/**
	 * Write indicators
	 */
	public void writeInd(String format, String ind);
	
	/**
	 * Writes a field.
	 * 
	 * @param fieldname
	 *            The name of the field.
	 * @param dat
	 *            The value.
	 */
	public void writeField(String fieldname, String dat, boolean metaSend);

	/**
	 * Called after GenericOUT swaps its writer and name slots, so any per-slot state must move
	 * with them.
	 */
	public void swapStreams(int fromNo, int toNo);
	
	public void setStream(int no);

	/**
	 * Called from GenericOUT.close before the current stream is closed, so pending output can
	 * still be written.
	 */
	public void closeActive();

	/**
	 * Called by closeAll; the instance stays cached and may be reused for later files.
	 */
	public void clear();
	
}
