package garsano;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import mvx.db.sql.MvxResultSetAdapter;
import mvx.runtime.FNDMessage;

/**
 * Cursor of an OCIStatement. The rows are fetched by the native library
 * mvxoci; one instance is reused by its statement (see restart()).
 * Methods not implemented here throw an SQLException (MvxResultSetAdapter).
 */
public class OCIResultSet extends MvxResultSetAdapter {

    // statement handle of the parent statement
    private int hstmt;

    // indicator whether the cursor is open
    private boolean bOpen = true;

    // cached instance of result set meta data
    private MetaData md = null;

    private native boolean OCINext(int hstmt);

    private native int OCIGetAllBytes(int hstmt, byte[] buf, int offset, int len);

    private native String OCIGetString(int hstmt, int column);

    private native void OCICloseCursor(int hstmt);

    private native int OCIGetColumnCount(int hstmt);

    private native String OCIGetColumnName(int hstmt, int column);

    public OCIResultSet(OCIStatement stmt) {
        hstmt = stmt.hstmt;
        bOpen = true;
    }

    /**
     * the statement has been executed again, the cursor is open again
     */
    void restart() {
        bOpen = true;
    }

    public boolean next() throws SQLException {
        return OCINext(hstmt);
    }

    /**
     * copies the current row into buf as laid out by the result data of the
     * statement
     */
    public int getAllBytes(byte[] buf, int offset, int len) throws SQLException {
        return OCIGetAllBytes(hstmt, buf, offset, len);
    }

    public String getString(int column) throws SQLException {
        return OCIGetString(hstmt, column);
    }

    public synchronized void close() throws SQLException {
        // can close only once per execution
        if (bOpen) {
            OCICloseCursor(hstmt);
            bOpen = false;
        }
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        if (md == null) {
            md = new MetaData();
        }

        return md;
    }

    /**
     * Column count and names of the cursor, as the native layer knows them.
     */
    private class MetaData implements ResultSetMetaData {

        public int getColumnCount() throws SQLException {
            return OCIGetColumnCount(hstmt);
        }

        public boolean isAutoIncrement(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public boolean isCaseSensitive(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public boolean isSearchable(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public boolean isCurrency(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public int isNullable(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public boolean isSigned(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public int getColumnDisplaySize(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public String getColumnLabel(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public String getColumnName(int column) throws SQLException {
            return OCIGetColumnName(hstmt, column);
        }

        public String getSchemaName(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public int getPrecision(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public int getScale(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public String getTableName(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public String getCatalogName(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public int getColumnType(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public String getColumnTypeName(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public boolean isReadOnly(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public boolean isWritable(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public boolean isDefinitelyWritable(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public String getColumnClassName(int column) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }

        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            throw new SQLException(FNDMessage.FND0035());
        }
    }
}
