/*
 * Holds the description of one database index: its name, schema, uniqueness flag, an optional
 * field expression and an ordered list of Key entries, each a column name with a sort direction.
 * Instances are filled from a GenericDef logical file, through the setters and addKey, or by read
 * from a stream that write produced. Several comparisons coexist. compareTo and equals(Object)
 * match names only by their common trailing part. equals(IndexView, boolean, boolean) reports
 * identical or leading-subset key lists. equals(IndexView) applies the limits set through
 * setCompareParameters, and cloneIndex gives a copy with its own Key objects.
 */
package mvx.db.metadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import mvx.db.common.GenericDef;

public class IndexView implements Comparable {

    /* MAIN attributes */
    private String name = "";
    private String schema = "";
    private boolean unique = false;
    private String fieldExpression = null;
    /**
     * Holds IndexView.Key objects in index column order; that position matters to every key
     * comparison below.
     */
    private ArrayList keys = new ArrayList();  // List of Key

    /**
     * Built on the first call to getDefinitionString and then kept; nothing in this class resets
     * it.
     */
    private String definitionString;

    /**
     * These two fields are read only by equals(IndexView); setCompareParameters sets them, and
     * they travel through write, read and cloneIndex. Integer.MAX_VALUE means no key limit.
     */
    private boolean ignoreFieldExpression = false;
    private int maxKeys = Integer.MAX_VALUE;


    // String value for RCS update during check-in/check-out in file system
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

    public IndexView(String schema, String name) {
        this.name = name;
        this.schema = schema;
    }

    /**
     * Constructor that accepts a GenericDef object.
     * @param lfn int The logical file number (0 for Native records)
     */

    public IndexView(GenericDef def, int lfn) {

        // Schema keeps its default "" here; only the name, flag, expression and keys are taken
        // from def. Each key's int sort order goes through addKey(String, int, String), where 0
        // means ascending.
        name = def.getLFName(lfn);     // Index name
        setUnique(def.isUnique(lfn));  // Uniqueness
        setFieldExpression(def.getSelectOmitCond(lfn));
        for (int i = 0; i < def.getNrOfKeysInLF(lfn); i++) {
            addKey(def.getKeyName(lfn, i), def.getKeySortorder(lfn, i),
                def.getKeyHeading(lfn, i));
        }
    }

    public IndexView() {
    }

    /**
     * Forms the name as tableName followed by indexName. It falls back to a numbered name when
     * indexName contains anything but letters and digits, or when the result already names an
     * entry of knownIndexes. knownIndexes must hold only IndexView objects, and null counts as
     * empty.
     */
    public void createValidName(String tableName, String indexName,
                                Collection knownIndexes) {

        name = tableName + indexName;

        ArrayList indexNames = new ArrayList();
        if (knownIndexes != null) {
            Iterator it = knownIndexes.iterator();
            while (it.hasNext()) {
                IndexView iv = (IndexView) it.next();
                indexNames.add(iv.getName());
            }
        }

        // Example: tableName CUST with indexName X-1 fails validIdentifier, so CUST0001, then
        // CUST0002 and so on are tried until one is not taken; the counter is padded to at least
        // four digits.
        if (!validIdentifier(indexName) || indexNames.contains(name)) {
            // Invalid or already used indexname given. Create sequence based name instead
            int seqno = 1;
            DecimalFormat df = new DecimalFormat("0000");
            do {
                name = tableName + df.format(seqno);
                seqno++;
            } while (indexNames.contains(name));
        }
    }

    /**
     * Accepts letters A to Z in either case and any character that Character.isDigit accepts; an
     * empty name passes.
     */
    private boolean validIdentifier(String name) {
        char ch;
        for (int i = 0; i < name.length(); i++) {
            ch = Character.toUpperCase(name.charAt(i));
            if (ch < 'A' || ch > 'Z') {
                if (!Character.isDigit(name.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cached after the first call, so keys added afterwards do not appear in the returned string.
     */
    public String getDefinitionString() {
        // e.g. UID A, TSTM D
        if (definitionString == null) {
            StringBuffer sb = new StringBuffer();
            Key k;
            for (int i = 0; i < keys.size(); i++) {
                k = (Key) keys.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(k.name);
                sb.append(' ');
                sb.append(k.ascending ? "A" : "D");
            }
            definitionString = sb.toString();
        }
        return definitionString;
    }

    /**
     * Maps an int sort order onto the boolean form: 0 becomes ascending, and any other value
     * becomes descending.
     */
    public void addKey(String name, int sortOrder, String description) {
        addKey(name, sortOrder == 0, description);
    }

    public void addKey(String name, boolean ascending, String description) {
        keys.add(new IndexView.Key(name, ascending, description));
    }

    public void addKey(IndexView.Key key) {
        keys.add(key);
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public void setFieldExpression(String exp) {
        this.fieldExpression = exp;
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * Returns the live list, so changes made through it alter this index.
     */
    public ArrayList getKeys() {
        return keys;
    }

    public IndexView.Key getKey(int index) {
        return (IndexView.Key) keys.get(index);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public int getKeyCount() {
        return keys.size();
    }

    public String getFieldExpression() {
        return fieldExpression;
    }

    /**
     * Returns -1 for any argument that is not an IndexView, null included.
     */
    public int compareTo(Object o) {
        if (o instanceof IndexView) {
            return compareTo((IndexView) o);
        } else {
            return -1;
        }
    }

    /**
     * Java picks this overload only when the argument's static type is not IndexView, as inside
     * collections. It then uses the name-suffix comparison, not equals(IndexView).
     */
    public boolean equals(Object o) {
        if (o instanceof IndexView) {
            return compareTo((IndexView) o) == 0;
        } else {
            return false;
        }
    }

    /**
     * Compares for resemblance, not strict equality.
     * Compares the trailing parts of both names over the length of the shorter name.
     * @param index IndexView
     * @return int
     */
    public int compareTo(IndexView index) {
        // Example: TBLIDX1 against IDX1 compares the last four characters of each, IDX1 with IDX1,
        // giving 0. An empty name on either side always gives 0.
        int length = Math.min(index.getName().length(), getName().length());
        int rc = getName().substring(getName().length() - length)
            .compareTo(index.getName().substring(index.getName().
                length() - length));
        return rc;
    }

    /**
     * Compares two indexes to see if they are equal.
     * @param keyView IndexView
     * @param ignoreName boolean - only match components, not name
     * @param ignoreFieldExpression boolean - ignore selection criteria
     * @return int - zero if not equal, 1 if the keys of this are a leading subset of those of keyView, 2 if identical.
     */
    public int equals(IndexView keyView, boolean ignoreName,
                      boolean ignoreFieldExpression) {
        // Uniqueness, maxKeys and the ignoreFieldExpression field play no part here; the parameter
        // of that name hides the field.
        if (keyView == null) {
            return 0;
        }

        if (!ignoreName && !getName().equals(keyView.getName())) {
            return 0;
        }
        // Two expressions match only when both are null or both are equal strings.
        if (!ignoreFieldExpression) {
            if ( (getFieldExpression() == null) ^
                (keyView.getFieldExpression() == null)) {
                return 0;
            } else if (getFieldExpression() != null &&
                       !getFieldExpression().equals(keyView.getFieldExpression())) {
                return 0;
            }
        }

        // Example: this index has A ascending and B ascending, and keyView has those plus C
        // descending. Only the first two positions are compared, giving 1; with the same three
        // keys on each side the result is 2. In both cases len equals this index's key count.
        int okCode = 2;
        int len = getKeyCount();
        if (getKeyCount() > keyView.getKeyCount()) // Index has more components than
        // candidate. Does not qualify.
        {
            return 0;
        } else if (getKeyCount() < keyView.getKeyCount()) // Index has fewer components than
        // candidate. Index may be a
        // subset, check the first components
        // then.
        {
            okCode = 1;
            len = Math.min(getKeyCount(), keyView.getKeyCount());
        }

        Key k1, k2;
        for (int i = 0; i < len; i++) {
            k1 = getKey(i);
            k2 = keyView.getKey(i);
            // Key.equals compares name and direction only; descriptions are ignored.
            if (!k1.equals(k2)) {
                return 0;
            }
        }
        return okCode;
    }

    /**
     * Compares two indexes to see if they are equal.
     * @param keyView IndexView
     * @return boolean
     * If name are equal in last two characters, uniqueness is the same,
     * and all components (<= MaxKeys) are the same sequence, namewise,
     * order, or sortorder these indexes qualify as equal.
     */
    public boolean equals(IndexView keyView) {
        if (this == null || keyView == null) {
            return false;
        }

        // Names must agree in their last two characters. Both must be at least two characters
        // long, or substring throws StringIndexOutOfBoundsException.
        if (!keyView.getName().substring(keyView.getName().length() - 2).
            equals(getName().substring(getName().length() - 2))) {
            return false;
        }

        // The expression check is skipped when either side has ignoreFieldExpression set.
        if (!ignoreFieldExpression && !keyView.ignoreFieldExpression) {
            if ( (getFieldExpression() == null) ^
                (keyView.getFieldExpression() == null)) {
                return false;
            } else if (getFieldExpression() != null &&
                       !getFieldExpression().equals(keyView.getFieldExpression())) {
                return false;
            }
        }

        // The smaller of the two limits applies to both sides. Example: limits 2 and unlimited
        // with 3 and 5 keys trim both to 2, so only the first two keys decide. With 1 and 5 keys
        // and no limit, the lengths differ and the result is false.
        int maxKeyCount = (maxKeys < keyView.maxKeys) ? maxKeys :
            keyView.maxKeys;

        // Uniqueness is important!
        if (isUnique() == keyView.isUnique()) {

            // Only the first maxKeyCount components of each index are compared.
            int lenS1 = (getKeyCount() > maxKeyCount) ? maxKeyCount :
                getKeyCount();
            int lenS2 = (keyView.getKeyCount() > maxKeyCount) ? maxKeyCount :
                keyView.getKeyCount();
            if (lenS1 == lenS2) {
                IndexView.Key key1, key2;
                for (int i = 0; i < lenS1; i++) {
                    key1 = getKey(i);
                    key2 = keyView.getKey(i);

                    if (!key1.equals(key2)) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("IndexView schema=" + schema + ", name=" + name +
                   ", keys=[");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(getKey(i).toString());
        }
        buf.append("] ");

        if (fieldExpression != null) {
            buf.append("FieldExpression = " + fieldExpression);
        }
        return buf.toString();
    }

    /**
     * Writes name, schema, unique, ignoreFieldExpression, maxKeys, a presence flag with the
     * expression when present, the key count, then each key. read must consume that same order,
     * and writeUTF needs name and schema to be non-null.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.writeUTF(name);
        dos.writeUTF(schema);
        dos.writeBoolean(unique);
        dos.writeBoolean(ignoreFieldExpression);
        dos.writeInt(maxKeys);
        dos.writeBoolean(fieldExpression != null);
        if (fieldExpression != null) {
            dos.writeUTF(fieldExpression);
        }
        dos.writeInt(getKeyCount());
        for (int i = 0; i < getKeyCount(); i++) {
            getKey(i).write(dos);
        }
    }

    /**
     * Keys are appended to those already held, and fieldExpression is left as it was when the flag
     * is false, so this expects a freshly constructed instance.
     */
    public void read(DataInputStream dis) throws IOException {
        name = dis.readUTF();
        schema = dis.readUTF();
        unique = dis.readBoolean();
        ignoreFieldExpression = dis.readBoolean();
        maxKeys = dis.readInt();
        if (dis.readBoolean()) {
            fieldExpression = dis.readUTF();
        }
        IndexView.Key kf;
        int length = dis.readInt();
        for (int i = 0; i < length; i++) {
            kf = new IndexView.Key();
            kf.read(dis);
            addKey(kf);
        }
    }

    /**
     * Strings are shared, each Key is copied through cloneKey, and definitionString stays null so
     * the copy rebuilds it.
     */
    public IndexView cloneIndex() {
        IndexView index = new IndexView();

        index.name = this.name;
        index.schema = this.schema;
        index.unique = this.unique;
        index.ignoreFieldExpression = this.ignoreFieldExpression;
        index.maxKeys = this.maxKeys;

        if (this.fieldExpression != null) {
            index.fieldExpression = this.fieldExpression;
        }

        int length = getKeyCount();
        for (int i = 0; i < length; i++) {
            index.addKey(this.getKey(i).cloneKey());
        }
        return index;

    }

    /**
     *
     * @param ignoreExpression boolean
     * @param keyLimit int
     */
    public void setCompareParameters(boolean ignoreExpression, int keyLimit) {
        // keyLimit caps how many leading keys equals(IndexView) compares on each side.
        ignoreFieldExpression = ignoreExpression;
        maxKeys = keyLimit;
    }

    //////////////////////////////////////////////////////////////////////////

    public static class Key {

        private String name = "";
        private boolean ascending = true;
        private String description = "";

        public Key() {
        }

        /**
         * A null description is stored as "" so that write can always pass it to writeUTF.
         */
        public Key(String name, boolean ascending, String description) {
            this.name = name;
            this.ascending = ascending;
            if (description != null) {
                this.description = description;
            }
        }

        public boolean isAscending() {
            return ascending;
        }

        public void setAscending(boolean ascending) {
            this.ascending = ascending;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            if (description != null) {
                this.description = description;
            } else {
                this.description = "";
            }
        }

        /**
         * Matches on name and direction; the description plays no part.
         */
        public boolean equals(IndexView.Key key) {
            return key.getName().equals(getName()) &&
                key.isAscending() == isAscending();
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("Key name=" + name);
            buf.append(", " + (ascending ? "Ascending" : "Descending"));
            return buf.toString();
        }

        /**
         * Writes name, direction and description in the order read expects; name must not be null.
         */
        public void write(DataOutputStream dos) throws IOException {
            dos.writeUTF(name);
            dos.writeBoolean(ascending);
            dos.writeUTF(description);
        }

        public void read(DataInputStream dis) throws IOException {
            name = dis.readUTF();
            ascending = dis.readBoolean();
            description = dis.readUTF();
        }

        public IndexView.Key cloneKey() {
            return new IndexView.Key(this.name, this.ascending,
                                     this.description);
        }

    }

}
