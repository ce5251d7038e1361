/*
 * Hashes a DBString key by folding in each character before its append position: multiply, then
 * XOR. Equality is delegated to the key's own equals.
 */
package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.util.DBString;
import mvx.util.MvxHashtable;

/**
 *          A hash algorithm mainly for the Query key class
 */
public final 
class QKeyHashCalculator implements MvxHashtable.IHashCalculator {
    final static int FNV_HASH_OFFSET = 0x811c9dc5; // 32-bit
    final static int FNV_HASH_MULTIPLIER = 6777619;
    
    public int hashCode (Object o){
        int currentChar,strLen,idx,hashValue=FNV_HASH_OFFSET;
        DBString theString = (DBString)o;
        // Only characters before the append position count, so unused buffer space does not change
        // the hash.
        strLen = theString.getAppendPos();
        for (idx=0;idx < strLen;idx++){
            currentChar = theString.charAt (idx);
            // int multiplication wraps on overflow, so the hash stays within 32 bits.
            hashValue = (hashValue * FNV_HASH_MULTIPLIER) ^ currentChar;
        }
        return hashValue;
    }
    
    public boolean equals (Object o1,Object o2){
        return o1.equals (o2);
    }
    
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass( "mvx.db.dal.pool.QKeyHashCalculator", version );
	}
}
