package mvx.db.sql;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Specialized <code>java.sql.Statement</code> interface.
 * 
 * @see java.sql.Statement
 * 
 */
public interface MvxStatement extends Statement {

    /**
     * Version meta information.
     */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	
    /**
     * Set column data to statement.
     * @param data data to operate on
     * @param pos buffer descriptor
     * @param column column descriptor
     * @exception SQLException  if a database access error occurs
     */
    public void setColumnData(long[] data, int pos, int column) throws SQLException;
}
