/*
 * Describes a table as a name, a schema and an ordered list of Column entries, each with a name,
 * type code, length, decimal count, byte size and description. A view is filled from a GenericDef
 * record layout, through addColumn, or by read from data that write produced. addColumn also
 * records whether any column is a BLOB. equals compares two views column by column in order,
 * ignoring the schema by default, and Column.equals decides each pair.
 */
package mvx.db.metadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import mvx.db.common.GenericDef;
import mvx.os.wm.SysInfo;

public class TableView {
    public TableView(String name, String schema) {
        this.name = name;
        this.schema = schema;
    }

    /**
     * Schema is whatever SysInfo.findClassFile returns for the def's class name. Each column's
     * byte size is the gap to the next field's offset, and the last one runs to the record size.
     * Example: offsets 0 and 10 with record size 25 give byte sizes 10 and 15. Every GenericDef
     * call here passes 0 as its last argument.
     */
    public TableView(String tableName, GenericDef recordDef) {
        name = tableName;
        schema = SysInfo.findClassFile(recordDef.getClass().getName());

        int fieldLength = recordDef.getNrOfFields(0);
        int fromOffs, toOffs;
        for (int i = 0; i < fieldLength; i++) {
            fromOffs = recordDef.getFieldOffset(i, 0);
            toOffs = i < fieldLength - 1 ? recordDef.getFieldOffset(i + 1, 0) :
                recordDef.getRecordSize(0);
            addColumn(recordDef.getFieldName(i, 0),
                      recordDef.getFieldType(i, 0),
                      recordDef.getFieldLength(i, 0),
                      recordDef.getFieldNrOfDecimals(i, 0),
                      toOffs - fromOffs,
                      recordDef.getFieldHeading(i, 0)
                );
        }
    }

    public TableView() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True once any BLOB column has been added; no method here sets it back to false.
     */
    public boolean hasBlob() {
        return hasBlob;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void addColumn(String fieldName, int fieldType, int fieldLength,
                          int fieldNrOfDecimals, int byteSize, String description) {
        addColumn(new Column(fieldName, fieldType, fieldLength,
                             fieldNrOfDecimals, byteSize, description));
    }

    /**
     * Columns must come through here for hasBlob to stay in step with the list.
     */
    public void addColumn(Column c) {
        if (c.getType() == Column.TYPE_BLOB) {
            hasBlob = true;
        }
        columns.add(c);
    }

    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Returns the live list; adding to it directly bypasses the hasBlob update in addColumn.
     */
    public ArrayList getColumns() {
        return columns;
    }

    public Column getColumn(int index) {
        return (Column) columns.get(index);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("TableView schema=" + schema + ", tablename=" + name +
                   ", columns=[");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(getColumn(i).toString());
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Writes a null name or schema as "", so a view read back holds "" where this one held null.
     * The order is name, schema, column count, then each column.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.writeUTF(name == null ? "" : name);
        dos.writeUTF(schema == null ? "" : schema);
        dos.writeInt(getColumnCount());

        for (int i = 0; i < getColumnCount(); i++) {
            getColumn(i).write(dos);
        }
    }

    /**
     * Columns are appended after any already held, and each goes through addColumn so hasBlob
     * reflects the stream.
     */
    public void read(DataInputStream dis) throws IOException {
        name = dis.readUTF();
        schema = dis.readUTF();
        Column c;
        int nrOfColumns = dis.readInt();
        for (int i = 0; i < nrOfColumns; i++) {
            c = new Column();
            c.read(dis);
            addColumn(c);
        }
    }

    /**
     * The one-argument form ignores the schema.
     */
    public boolean equals(TableView table) {
        return equals(table, true);
    }

    /**
     * String values for RCS updates during check-in/check-out in file system
     */
    public static final String version =
        "$Revision: /main/DEV_12/SP_12.4.6/1 $";


    public boolean equals(TableView table, boolean ignoreSchema) {
        // Names must match exactly, and with ignoreSchema false the schemas must too. The column
        // counts must then be equal, and columns are matched in pairs by position, so the same
        // columns in another order make the views unequal.
        if (table.getName().equals(name) &&
            (
                ignoreSchema ||
                table.getSchema().equals(schema))) {
            if (getColumnCount() == table.getColumnCount()) {
                for (int i = 0; i < columns.size(); i++) {
                    if (! ( (Column) columns.get(i)).equals(table.getColumn(i))) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    //////////////////////////////////////////////////////////////////////////

    public static class Column {

        private String name;
        private int type;
        private int length;
        private int nrOfDecimals;

        /**
         * These codes are written by write and tested by typeToString, toString, isTimeStamp and
         * equals. Any other code prints as UNKNOWN or Unknown.
         */
        public final static int TYPE_CHAR = 0;
        public final static int TYPE_DECIMAL = 1;
        public final static int TYPE_BLOB = 3;

        private String description;
        private int byteSize;

        /**
         * Gives CHAR, DECIMAL, BLOB or UNKNOWN; these labels differ from the ones toString prints.
         */
        public static String typeToString(int type) {
            if (type == Column.TYPE_CHAR) {
                return "CHAR";
            } else if (type == Column.TYPE_DECIMAL) {
                return "DECIMAL";
            } else if (type == Column.TYPE_BLOB) {
                return "BLOB";
            } else {
                return "UNKNOWN";
            }
        }

        public Column() {
        }

        public Column(String name, int type, int length, int nrOfDecimals,
                      int byteSize, String description) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.nrOfDecimals = nrOfDecimals;
            this.byteSize = byteSize;
            this.description = description;
        }

        public int getByteSize() {
            return byteSize;
        }

        public void setByteSize(int offset) {
            this.byteSize = offset;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getNrOfDecimals() {
            return nrOfDecimals;
        }

        public void setNrOfDecimals(int nrOfDecimals) {
            this.nrOfDecimals = nrOfDecimals;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("Column name=" + name);
            switch (type) {
                case TYPE_CHAR:
                    buf.append(", type=String");
                    break;
                case TYPE_DECIMAL:
                    buf.append(", type=Decimal");
                    break;
                case TYPE_BLOB:
                    buf.append(", type=BLOB");
                    break;
                default:
                    buf.append(", type=Unknown");
                    break;
            }
            buf.append(", length=" + length);
            // The decimal count is shown only for TYPE_DECIMAL columns.
            if (type == TYPE_DECIMAL) {
                buf.append(", nrOfDecs=" + nrOfDecimals);
            }
            return buf.toString();
        }

        /**
         * A column counts only when all three hold: type TYPE_CHAR, length exactly 26, and a name
         * ending in TSTM. Example: ORDTSTM as CHAR of length 26 qualifies, while the same column
         * with length 20 does not.
         */
        public static boolean isTimeStamp(TableView.Column c) {
            return c.getLength() == 26 && c.getType() == Column.TYPE_CHAR &&
                c.getName().endsWith("TSTM");
        }

        /**
         * A null name or description is written as "". The field order must match read.
         */
        public void write(DataOutputStream dos) throws IOException {
            dos.writeUTF(name == null ? "" : name);
            dos.writeInt(type);
            dos.writeInt(length);
            dos.writeInt(nrOfDecimals);
            dos.writeInt(byteSize);
            dos.writeUTF(description == null ? "" : description);
        }

        public void read(DataInputStream dis) throws IOException {
            name = dis.readUTF();
            type = dis.readInt();
            length = dis.readInt();
            nrOfDecimals = dis.readInt();
            byteSize = dis.readInt();
            description = dis.readUTF();
        }

        /**
         * Names must match. After that, a BLOB on either side is enough, whatever the other
         * attributes. Otherwise type, decimals, length and byte size must all agree, and
         * description is never compared. Example: two DECIMAL columns named AMT, both length 9
         * with 2 decimals but byte sizes 5 and 9, are unequal.
         */
        public boolean equals(TableView.Column col) {
            if (col.getName().equals(name)) {
                if (type == Column.TYPE_BLOB || col.getType() == Column.TYPE_BLOB) {
                    return true;
                }

                if (col.getType() == type &&
                    col.getNrOfDecimals() == nrOfDecimals &&
                    col.getLength() == length &&
                    col.getByteSize() == byteSize) {
                    return true;
                }
            }

            return false;
        }
    }

    private String name = "";
    private String schema = "";
    private boolean hasBlob = false;

    /**
     * Holds Column objects in the order they were added, which equals relies on when matching
     * positions.
     */
    private ArrayList columns = new ArrayList();  // List of Column
}
