package mvx.db.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Specialized <code>java.sql.PreparedStatement</code> interface.
 * 
 * <p>This interface contains some methods in addition to those of
 * <code>java.sql.PreparedStatement</code>; refer to the JDBC specification for the
 * definitions of the methods typical to that interface.</p>
 * 
 * <p>Documentation for the additional methods is found below.
 */
public interface MvxPreparedStatement extends PreparedStatement {

    /**
     * Version meta information.
     */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	
    /**
     * Segmented variant of {@code setBytes} for a parameter.
     */
    public int setBytes(int parameterIndex, byte[] x, int len, int segment) throws SQLException;

    /**
     * Segmented variant of {@code setBytes} for a row and column.
     */
    public int setBytesToCol(int row, int column, byte[] x, int len, int segment) throws SQLException;

    /**
     * Segmented variant of {@code setBytes} for all parameters at once.
     */
    public int setAllBytes(byte[] x, int len, int segment) throws SQLException;
	
    /**
     * Used to create the resultdata for <tt>BLOB</tt> and <tt>CLOB</tt> parameters in <tt>SELECT</tt>
     * or <tt>CALL</tt> statements to support user defined resultsets.
     * 
     * @param  columns number of columns in the resultdata
     * @exception SQLException  if a database access error occurs
     */
	public void createResultData(int columns) throws SQLException;

    /**
     * Used to create the resultdata record for <tt>BLOB</tt> and <tt>CLOB</tt> parameters in <tt>SELECT</tt>
     * or <tt>CALL</tt> statements to support user defined resultsets.
     * 
     * @param  recordid record ids to set resultdata for
     * @param  len number of lobs in resultdata
     * @param  segmentid segment index for lob
     * @param  columnid column of the resultdata
     * @exception SQLException  if a database access error occurs
     */
	public void setResultData(long[] recordid, int len, int segmentid, int columnid) throws SQLException;

	/**
     * Used to create single entries for <tt>BLOB</tt> and <tt>CLOB</tt> parameters in <tt>SELECT</tt>
     * or <tt>CALL</tt> statements.
     * 
     * @param   id of record to be set as resultdata
     * @param   columnid column of the resultdata
     * @exception SQLException  if a database access error occurs
     */
    public void setSingleResultData(long id, int columnid) throws SQLException;

    /**
     * Used to create the parameterdata for <tt>BLOB</tt> and <tt>CLOB</tt> parameters in <tt>CALL</tt>
     * statements to support user defined resultsets.
     * 
     * @param  columns count of parameterdata
     * @exception SQLException  if a database access error occurs
     */
	public void createParameterData(int columns) throws SQLException;

	/**
	 * Used to create the parameterdata records for <tt>BLOB</tt> and <tt>CLOB</tt> parameters in <tt>CALL</tt>
	 * statements to support user defined resultsets.
	 * 
	 * @param  recordid record ids to set parameterdata for
	 * @param  len recordid length
	 * @param  segmentid segment of recordid
	 * @param  columnid column of recordid
	 * @exception SQLException  if a database access error occurs
	 */
	public void setParameterData(long[] recordid, int len, int segmentid, int columnid) throws SQLException;

	/**
     * Used to create single parameterdata for <tt>BLOB</tt> and <tt>CLOB</tt> parameters in <tt>CALL</tt>
     * statements.
     * 
     * @param   id of record to be set as parameterdata
     * @param   columnid column of the parameterdata
     * @exception SQLException  if a database access error occurs
     */
    public void setSingleParameterData(long id, int columnid) throws SQLException;
}
