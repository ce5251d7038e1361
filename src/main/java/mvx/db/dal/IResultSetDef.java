/*
 * Read-only view of a result set definition: the field count, each field's type, length, offset
 * and decimals by field index, plus the record size, a field buffer and selection bytes.
 */
package mvx.db.dal;

/**
 * Provides a common read-only interface for ResultSetDefs
 * 
 */
public interface IResultSetDef {
    static public String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	public abstract int getNrOfFields();
	public abstract int getFieldType(int fieldIndex);
	public abstract int getFieldLength(int fieldIndex);
	public abstract int getFieldOffset(int fieldIndex);
	public abstract int getFieldNrOfDecimals(int fieldIndex);
	public abstract int getRecordSize();
	public abstract long[] getFieldBuffer();
	public abstract byte[] getSelection();
}
