package mvx.db.sql;

import mvx.util.MvxHashtable;

/**
 * Convert binary ids into an hashCode.
 *
 */
public class IdCalculator implements MvxHashtable.IHashCalculator {

    /**
     * Version MetaData.
     */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

    /**
     * Binary key optimized hash code computation.
     *
     */
    public int hashCode(Object obj) {
	byte[] val = (byte[]) obj;	
        int h = 0;
	int off = 0;
	int len = val.length;

        // Computes h = h * 37 + b over signed bytes (-128..127), letting int overflow wrap. For
        // {1, 2} that is 1 * 37 + 2 = 39. An empty array hashes to 0.
        for (int i = len; i > 0; i--) {
            h = (h * 37) + val[off++];
        }
        return h;
    }
    
    /**
     * Compare two binary blobs for equality.
     *
     */
    public boolean equals(Object obj1, Object obj2) {
    	byte[] val1 = (byte[]) obj1;	
    	byte[] val2 = (byte[]) obj2;	
    	
    	// Arrays of different length are never equal. Equal content always gives equal hashCode,
    	// as the hash table requires.
    	if (val1.length != val2.length) {
    	    return false;
    	}    	
        for (int i = 0; i < val1.length; i++) {
            if (val1[i] != val2[i]) {
            	return false;
            }
        }
        return true;
    }
        
}
