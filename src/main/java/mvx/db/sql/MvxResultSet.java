package mvx.db.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Specialized <code>java.sql.ResultSet</code> interface.
 * 
 * <p>This interface contains some methods in addition to those of
 * <code>java.sql.ResultSet</code>; refer to the JDBC specification for the
 * definitions of the methods typical to that interface.</p>
 * 
 * <p>Documentation for the additional methods is found below.
 */
public interface MvxResultSet extends ResultSet {

    /**
     * Version meta information.
     */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

    /**
     * Segmented variant of {@code getBytes} for a column.
     */
    public int getBytes(int columnIndex, byte[] x, int len, int segment) throws SQLException;
    
    /**
     * Segmented variant of {@code getBytes} for a row and column.
     */
    public int getBytesFromCol(int row, int column, byte[] x, int len, int segment) throws SQLException;
    
    /**
     * Segmented variant of {@code getBytes} for all columns at once.
     */
    public int getAllBytes(byte[] x, int len, int segment) throws SQLException;

}
