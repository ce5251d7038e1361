/*
 * A thread group that carries a raw byte id and an arbitrary owner object, with a static helper
 * that renders a byte id as text.
 */
package mvx.os;

import mvx.util.MvxString;

public class MvxThreadGroup extends ThreadGroup {

    private byte[] id;
    private Object owner;

    /**
     * Creates a new instance of MvxThreadGroup
     */
    public MvxThreadGroup(String name) {
        super(name);
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    public byte[] getId() {
        return this.id;
    }

    /**
     * Translate a byte[] into a Movex compatible group ID.
     */
    public static String gidToString(byte[] sid) {
        // Reads only the first six bytes and throws if the array is shorter or null. The first
        // four bytes become unsigned dotted decimals.
        MvxString sidstr = new MvxString(40);
        sidstr.append(sid[0] & 255);
        sidstr.append('.');
        sidstr.append(sid[1] & 255);
        sidstr.append('.');
        sidstr.append(sid[2] & 255);
        sidstr.append('.');
        sidstr.append(sid[3] & 255);
        sidstr.append('_');

        sidstr.append(((sid[4] & 255) << 8) + (sid[5] & 255));

        return sidstr.toStringRTrim();
    }

    /**
     * Store the "owner" of this group.
     */
    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return this.owner;
    }
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
