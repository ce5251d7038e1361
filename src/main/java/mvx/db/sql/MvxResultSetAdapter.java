package mvx.db.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import mvx.runtime.FNDMessage;

/**
 * Default implementation of {@code MvxResultSet}; every method throws an {@code SQLException}.
 *
 */
public abstract class MvxResultSetAdapter implements MvxResultSet {

    /**
     * Version MetaData.
     */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
    /**
     * Default implementation of {@code java.sql.ResultSet.absolute()}.
     */
    public boolean absolute(int row) throws SQLException {
        // Every cursor movement throws here. A subclass supplies whatever navigation it supports;
        // methods it leaves alone fail at call time.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.afterLast()}.
     */
    public void afterLast() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.beforeFirst()}.
     */
    public void beforeFirst() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.cancelRowUpdates()}.
     */
    public void cancelRowUpdates() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.clearWarnings()}.
     */
    public void clearWarnings() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.close()}.
     */
    public void close() throws SQLException {
        // close() also throws. A subclass used in try-with-resources must override it, or every
        // such block ends with this SQLException.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.deleteRow()}.
     */
    public void deleteRow() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.findColumn()}.
     */
    public int findColumn(String columnName) throws SQLException {
        // The column-name overloads do not route through findColumn to the index overloads.
        // Overriding getString(int) still leaves getString(String) throwing, and each must be
        // overridden separately.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.first()}.
     */
    public boolean first() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code MvxResultSet.getAllBytes()}.
     */
    public int getAllBytes(byte[] x, int len, int segment) throws SQLException {
        // The segmented MvxResultSet reads also throw by default. A subclass that serves LOB data
        // overrides the ones it needs.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getArray()}.
     */
    public Array getArray(int i) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getArray()}.
     */
    public Array getArray(String colName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getAsciiStream()}.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getAsciiStream()}.
     */
    public InputStream getAsciiStream(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBigDecimal()}.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBigDecimal()}.
     */
    public BigDecimal getBigDecimal(String columnName)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBinaryStream()}.
     */
    public InputStream getBinaryStream(int columnIndex)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBinaryStream()}.
     */
    public InputStream getBinaryStream(String columnName)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBlob()}.
     */
    public Blob getBlob(int i) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBlob()}.
     */
    public Blob getBlob(String colName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBoolean()}.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBoolean()}.
     */
    public boolean getBoolean(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getByte()}.
     */
    public byte getByte(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getByte()}.
     */
    public byte getByte(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBytes()}.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code MvxResultSet.getBytes()}.
     */
    public int getBytes(int columnIndex, byte[] x, int len, int segment) throws SQLException {
        // This is an overload of getBytes(int) with a different return type. Overriding one leaves
        // the other throwing.
        throw new SQLException(FNDMessage.FND0035());
    }
    
    /**
     * Default implementation of {@code java.sql.ResultSet.getBytes()}.
     */
    public byte[] getBytes(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }
    
    /**
     * Default implementation of {@code MvxResultSet.getBytesFromCol()}.
     */
    public int getBytesFromCol(int row, int column, byte[] x, int len, int segment) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getCharacterStream()}.
     */
    public Reader getCharacterStream(int columnIndex)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getCharacterStream()}.
     */
    public Reader getCharacterStream(String columnName)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getClob()}.
     */
    public Clob getClob(int i) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getClob()}.
     */
    public Clob getClob(String colName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getConcurrency()}.
     */
    public int getConcurrency() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getCursorName()}.
     */
    public String getCursorName() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getDate()}.
     */
    public Date getDate(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getDate()}.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getDate()}.
     */
    public Date getDate(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getDate()}.
     */
    public Date getDate(String columnName, Calendar cal)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getDouble()}.
     */
    public double getDouble(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getDouble()}.
     */
    public double getDouble(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getFetchDirection()}.
     */
    public int getFetchDirection() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getFetchSize()}.
     */
    public int getFetchSize() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getFloat()}.
     */
    public float getFloat(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getFloat()}.
     */
    public float getFloat(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getInt()}.
     */
    public int getInt(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getInt()}.
     */
    public int getInt(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getLong()}.
     */
    public long getLong(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getLong()}.
     */
    public long getLong(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getMetaData()}.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        // Generic JDBC tools usually call getMetaData first, so a subclass used with them needs
        // this overridden.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getObject()}.
     */
    public Object getObject(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getObject()}.
     */
    public Object getObject(int i, Map map) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getObject()}.
     */
    public Object getObject(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getObject()}.
     */
    public Object getObject(String colName, Map map)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getRef()}.
     */
    public Ref getRef(int i) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getRef()}.
     */
    public Ref getRef(String colName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getRow()}.
     */
    public int getRow() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getShort()}.
     */
    public short getShort(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getShort()}.
     */
    public short getShort(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getStatement()}.
     */
    public Statement getStatement() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getString()}.
     */
    public String getString(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getString()}.
     */
    public String getString(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getTime()}.
     */
    public Time getTime(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getTime()}.
     */
    public Time getTime(int columnIndex, Calendar cal)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getTime()}.
     */
    public Time getTime(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getTime()}.
     */
    public Time getTime(String columnName, Calendar cal)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getTimestamp()}.
     */
    public Timestamp getTimestamp(int columnIndex)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getTimestamp()}.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getTimestamp()}.
     */
    public Timestamp getTimestamp(String columnName)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getTimestamp()}.
     */
    public Timestamp getTimestamp(String columnName, Calendar cal)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getType()}.
     */
    public int getType() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getWarnings()}.
     */
    public SQLWarning getWarnings() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.insertRow()}.
     */
    public void insertRow() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.isAfterLast()}.
     */
    public boolean isAfterLast() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.isBeforeFirst()}.
     */
    public boolean isBeforeFirst() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.isFirst()}.
     */
    public boolean isFirst() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.isLast()}.
     */
    public boolean isLast() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.last()}.
     */
    public boolean last() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.moveToCurrentRow()}.
     */
    public void moveToCurrentRow() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.moveToInsertRow()}.
     */
    public void moveToInsertRow() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.next()}.
     */
    public boolean next() throws SQLException {
        // A standard while (rs.next()) loop throws on its first call unless the subclass provides
        // next().
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.previous()}.
     */
    public boolean previous() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.refreshRow()}.
     */
    public void refreshRow() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.relative()}.
     */
    public boolean relative(int rows) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.rowDeleted()}.
     */
    public boolean rowDeleted() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.rowInserted()}.
     */
    public boolean rowInserted() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.rowUpdated()}.
     */
    public boolean rowUpdated() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.setFetchDirection()}.
     */
    public void setFetchDirection(int direction) throws SQLException {
        // Fetch hints throw as well instead of being ignored. Callers that set them routinely need
        // an override.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.setFetchSize()}.
     */
    public void setFetchSize(int rows) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateAsciiStream()}.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        // updateAsciiStream has three separate overloads: int length, long length, and no length.
        // Each throws on its own.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateAsciiStream()}.
     */
    public void updateAsciiStream(String columnName, InputStream x,
            int length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBigDecimal()}.
     */
    public void updateBigDecimal(int columnIndex, BigDecimal x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBigDecimal()}.
     */
    public void updateBigDecimal(String columnName, BigDecimal x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBinaryStream()}.
     */
    public void updateBinaryStream(int columnIndex, InputStream x,
            int length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBinaryStream()}.
     */
    public void updateBinaryStream(String columnName, InputStream x,
            int length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBoolean()}.
     */
    public void updateBoolean(int columnIndex, boolean x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBoolean()}.
     */
    public void updateBoolean(String columnName, boolean x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateByte()}.
     */
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateByte()}.
     */
    public void updateByte(String columnName, byte x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBytes()}.
     */
    public void updateBytes(int columnIndex, byte[] x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBytes()}.
     */
    public void updateBytes(String columnName, byte[] x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateCharacterStream()}.
     */
    public void updateCharacterStream(int columnIndex, Reader x,
            int length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateCharacterStream()}.
     */
    public void updateCharacterStream(String columnName, Reader x,
            int length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateDate()}.
     */
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateDate()}.
     */
    public void updateDate(String columnName, Date x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateDouble()}.
     */
    public void updateDouble(int columnIndex, double x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateDouble()}.
     */
    public void updateDouble(String columnName, double x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateFloat()}.
     */
    public void updateFloat(int columnIndex, float x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateFloat()}.
     */
    public void updateFloat(String columnName, float x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateInt()}.
     */
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateInt()}.
     */
    public void updateInt(String columnName, int x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateLong()}.
     */
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateLong()}.
     */
    public void updateLong(String columnName, long x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNull()}.
     */
    public void updateNull(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNull()}.
     */
    public void updateNull(String columnName) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateObject()}.
     */
    public void updateObject(int columnIndex, Object x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateObject()}.
     */
    public void updateObject(int columnIndex, Object x, int scale)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateObject()}.
     */
    public void updateObject(String columnName, Object x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateObject()}.
     */
    public void updateObject(String columnName, Object x, int scale)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateRow()}.
     */
    public void updateRow() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateShort()}.
     */
    public void updateShort(int columnIndex, short x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateShort()}.
     */
    public void updateShort(String columnName, short x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateString()}.
     */
    public void updateString(int columnIndex, String x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateString()}.
     */
    public void updateString(String columnName, String x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateTime()}.
     */
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateTime()}.
     */
    public void updateTime(String columnName, Time x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateTimestamp()}.
     */
    public void updateTimestamp(int columnIndex, Timestamp x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateTimestamp()}.
     */
    public void updateTimestamp(String columnName, Timestamp x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.wasNull()}.
     */
    public boolean wasNull() throws SQLException {
        // A caller testing wasNull after a getter needs both the getter and this method
        // overridden.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBigDecimal()}.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The scale overloads of getBigDecimal are separate methods from the one-argument ones and
        // need their own overrides.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getUnicodeStream()}.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getBigDecimal()}.
     */
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getUnicodeStream()}.
     */
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getURL()}.
     */
    public URL getURL(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getURL()}.
     */
    public URL getURL(String columnLabel) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateRef()}.
     */
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateRef()}.
     */
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBlob()}.
     */
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBlob()}.
     */
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateClob()}.
     */
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateClob()}.
     */
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateArray()}.
     */
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateArray()}.
     */
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getRowId()}.
     */
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getRowId()}.
     */
    public RowId getRowId(String columnLabel) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateRowId()}.
     */
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateRowId()}.
     */
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getHoldability()}.
     */
    public int getHoldability() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.isClosed()}.
     */
    public boolean isClosed() throws SQLException {
        // isClosed throws rather than returning a state. Code that checks it before closing fails
        // here first.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNString()}.
     */
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNString()}.
     */
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNClob()}.
     */
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNClob()}.
     */
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getNClob()}.
     */
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getNClob()}.
     */
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getSQLXML()}.
     */
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getSQLXML()}.
     */
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateSQLXML()}.
     */
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateSQLXML()}.
     */
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getNString()}.
     */
    public String getNString(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getNString()}.
     */
    public String getNString(String columnLabel) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getNCharacterStream()}.
     */
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getNCharacterStream()}.
     */
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNCharacterStream()}.
     */
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNCharacterStream()}.
     */
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateAsciiStream()}.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBinaryStream()}.
     */
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateCharacterStream()}.
     */
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateAsciiStream()}.
     */
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBinaryStream()}.
     */
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateCharacterStream()}.
     */
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBlob()}.
     */
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBlob()}.
     */
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateClob()}.
     */
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateClob()}.
     */
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNClob()}.
     */
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNClob()}.
     */
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNCharacterStream()}.
     */
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNCharacterStream()}.
     */
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateAsciiStream()}.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBinaryStream()}.
     */
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateCharacterStream()}.
     */
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateAsciiStream()}.
     */
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBinaryStream()}.
     */
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateCharacterStream()}.
     */
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBlob()}.
     */
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateBlob()}.
     */
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateClob()}.
     */
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateClob()}.
     */
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNClob()}.
     */
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.updateNClob()}.
     */
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getObject()}.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // The typed getObject overloads are independent of getObject(int) and getObject(String).
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.ResultSet.getObject()}.
     */
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.Wrapper.unwrap()}.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap throws for every interface, even one this object implements.
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Default implementation of {@code java.sql.Wrapper.isWrapperFor()}.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // isWrapperFor throws rather than answering false, so callers probing for a wrapper get an
        // SQLException.
        throw new SQLException(FNDMessage.FND0035());
    }
}
