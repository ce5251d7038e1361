/*
 * Binds the prepared-statement values for the position part of a CONFIG1 key. It uses the same
 * order in which KeyBuilderCONFIG1 writes that part: every position field once, then each leading
 * position field again, from the second-last back to the first. The class registers itself with
 * DALObjectFactory when it is loaded.
 */
package mvx.db.dal.config1;

import java.sql.PreparedStatement;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.KeyBinder;
import mvx.util.MvxRecord;

public class KeyBinderCONFIG1 extends KeyBinder {

	protected int bindPosParams(int startIndex, PreparedStatement prep, DALSubTask task) {

		int nrValsSet = 0;
		
		int nrOfPosFields = task.getNrOfPosVals();
		int nrOfKeyFields = task.getNrOfKeyVals();
		
		int[] scanFields = task.getScanFields();
		int lf = task.getLF();
		GenericDef def = task.getDef();
		MvxRecord key = task.getPosVals();		
		
		// bind all position fields once, then the leading ones again in reverse order for the OR branches
		int nrPos = nrOfPosFields - nrOfKeyFields;
		// This call covers the key indexes from nrOfKeyFields to nrOfPosFields - 1. Example: with
		// 2 key fields and 5 position fields, nrPos is 3, so indexes 2 to 4 are bound here and the
		// loop below binds 3 and then 2. That makes 5 values, which matches the 2*nrPos-1 count in
		// KeyMetaDataCONFIG1.
		nrValsSet += setPartPosVals(startIndex + nrValsSet, prep, key, lf, def, scanFields, nrOfKeyFields, nrOfPosFields - 1);		
		for (int i = nrPos - 2; i >= 0; i--) {
			
			nrValsSet += pb.bindKeyField(startIndex + nrValsSet, prep, key.trim(), nrOfKeyFields + i, def, lf);
		}
		
		// The count lets the caller move its parameter index past the values bound here.
		return nrValsSet;		
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass("mvx.db.dal.config1.KeyBinderCONFIG1", version);	
	}	 	
	
	
}
