/*
 * Gives the parameter count and the parameter metadata for CONFIG1 position conditions. For access
 * types 1001 to 1008 each record format needs 2*nrPos-1 values. The metadata is taken from key
 * buffers in the same forward-then-reverse order that the builder and binder use. The class
 * registers itself with DALObjectFactory when it is loaded.
 */
package mvx.db.dal.config1;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.KeyMetaData;
import mvx.db.sql.MvxPreparedStatement;

public class KeyMetaDataCONFIG1 extends KeyMetaData {


	
	protected int getNrPosParams(DALSubTask task) {

		GenericDef def = task.getDef();

		// If there is no definition, the count is for one record format.
		int nrOfRFs = 1;
		if (def != null)
			nrOfRFs = def.getNrOfRFs();

		switch (task.getAccessType()) {
				case 1001 :
				case 1002 :
				case 1003 :
				case 1004 :
				case 1005 :
				case 1006 :
				case 1007 :
				case 1008 :
					
					int nrPos = task.getNrOfPosVals() - task.getNrOfKeyVals();
					// When no position fields lie beyond the key fields, the parent's count is
					// used.
					if (nrPos <= 0) {
						return super.getNrPosParams(task);
					}
					

					// Example: 5 position values and 2 key values give nrPos 3, so 5 parameters
					// per record format; with 2 record formats the result is 10.
					return ((task.getNrOfPosVals() - task.getNrOfKeyVals())*2 - 1) * nrOfRFs;
			
				default :
					return 0; // all other access types have no position params
		}
		
	}	
	
	
	/**
		 * do parameter setting for all values that are in the query as params!
		 */
		protected int setPosFieldsMetaData(MvxPreparedStatement prep, int startIndex, DALSubTask task) {
			int nrSetVals = 0;
			GenericDef def = task.getDef();
			
			int lf = task.getLF();			
			int nrOfKeyVals =  task.getNrOfKeyVals();
			int nrOfPosVals =  task.getNrOfPosVals();
			
			try {
				for (int i = nrOfKeyVals ; i < nrOfPosVals ; i++) { 
				
					prep.setSingleParameterData(def.getKeyBuffer(lf, i), startIndex + nrSetVals);
					
					nrSetVals++;
				}
				
				// This mirrors the OR branches by going from index nrOfPosVals-2 down to
				// nrOfKeyVals.
				for (int i = nrOfPosVals - 2 ; i >= nrOfKeyVals ; i--) { 
				
					prep.setSingleParameterData(def.getKeyBuffer(lf, i), startIndex + nrSetVals);
					
					nrSetVals++;
				}
				
				return nrSetVals;
			} catch (Throwable t) {
				// Any failure, including errors, is rethrown wrapped in a DALException.
				throw new DALException(t);
			}
		}
		
		
	   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
		static {
			DALObjectFactory.registerClass("mvx.db.dal.config1.KeyMetaDataCONFIG1", version);	
		}	 		
	
}
