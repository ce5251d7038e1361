package mvx.db.dal;

import java.sql.PreparedStatement;

import mvx.db.common.GenericDef;
import mvx.util.MvxRecord;

/**
 * KeyBinder is used to bind a given set of key fields to the provided Prepared Statement
 * The nr of bound fields therefore dependent on the the type of access to be supported
 * The order of binding the key fields a.o. dependant on order of key fields and types in the corrresponding DML
 * The specific implementation of key fields binding can depend on the fielddefinition or contents of its provided values
 * E.g. format of date values, formatting or convertion of values
 * 
 */
public class KeyBinder {
	
	protected ParamBinder pb = null;
	
	public void init(ParamBinder provider){
		pb = provider;
	}	
	
	
	public boolean bindKeys(PreparedStatement prep, DALSubTask task, DBResource dbResource) {
		
		switch (task.getAccessGroup()) {
			case 1:
			case 2:
			{
        // JDBC parameter indexes are 1-based. Each bind helper returns how many values it bound,
        // so the next one starts after them.
        int index = 1;
        // MOP access binds the whole subkey sequence once per RF of the definition and skips new
        // values.
        if(task.isMOPAccess()){ //for MOP access, bind every subkey !
          for(int i=0;i<task.getDef().getNrOfRFs();i++){
            index += bindKey(index, prep, task);
          }
        }else{ //subkeys can not be overruled
          // New values are bound before the subkeys, so they take the lowest parameter indexes.
          if(task.getNrOfNewVals()>0){//to support prepStats for Insert/Update/Upsert
            index += pb.bindNewParams(index,prep,task);
          }
          index += bindKey(index, prep, task);
        }
				return true;
			}
			case 3:
				// Group 3 binds ID fields only for access type 3005. All other cases bind nothing,
				// and the method always returns true.
				if (task.getAccessType() == 3005) {
					pb.bindIDFields(prep, task, dbResource);
					return true;
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Binds all subkeys in the configured order, starting at the given parameter index.
	 *
	 * @return the number of bound values
	 */
	private int bindKey(int idx, PreparedStatement prep, DALSubTask task) {
		int index = 0;
		//determine order for binding subkeys
  		int[] subKeyOrder = DALProperties.getKeyOrder();
  		// For example, if the order is 1,2,3 and key params bind 2 values, position params start
  		// at idx + 2.
  		for (int j = 0 ; j < subKeyOrder.length ; j++) {
  			index = index + bindSubKey(idx + index, prep, task, subKeyOrder[j]);
  		}
  		return index;
	}


	protected int bindSubKey(int index, PreparedStatement ps, DALSubTask task, int subKey) {
		
		switch (subKey) {
			case 1:
				if(task.getNrOfKeyVals() > 0)
					return bindKeyParams(index, ps, task);
				break;
				
			case 2:
				// Only position values beyond the key values are bound.
				if (task.getNrOfPosVals() > task.getNrOfKeyVals()) {
					switch (task.getDBAccessStrategy()) {
					case 2 :
						return bindPosParamsSP(index, ps, task);
					default:
						return bindPosParams(index, ps, task);
					}
				}
				break;
			case 3:
				if(task.getNrOfScanVals() > 0)
					return bindScanParams(index, ps, task);
				break;
			case 4:
				break;
		}
		return 0;
	}

	protected int bindKeyParams(int idx, PreparedStatement prep, DALSubTask task) {
		int nrValsSet = 0;
		int nrOfKeyFields = task.getNrOfKeyVals();
		int lf = task.getLF();
		GenericDef def = task.getDef();
		MvxRecord key = task.getKeyVals();
		nrValsSet += pb.bindKeyFields(idx, prep, key.trim(), 0, nrOfKeyFields, def, lf);
		return nrValsSet;
	}


	protected int bindPosParams(int idx, PreparedStatement prep, DALSubTask task) {
		int nrValsSet = 0;
		int nrOfPosFields = task.getNrOfPosVals();
		int nrOfKeyFields = task.getNrOfKeyVals();
		int[] scanFields = task.getScanFields();
		int lf = task.getLF();
		GenericDef def = task.getDef();
		MvxRecord key = task.getPosVals();

		int nrPos = nrOfPosFields - nrOfKeyFields;
		
		boolean split = DALProperties.splitPositionKeyQuery();
		// Split mode binds a single range, ending at nrOfPosFields - subIndex - 1.
		if ((nrPos > 0) && (split)) {
			nrValsSet += setPartPosVals(idx + nrValsSet, prep, key, lf, def, scanFields, nrOfKeyFields, nrOfPosFields-task.getSubIndex()-1);
		}
		else {
			int posFieldOrder = DALProperties.getPosFieldsOrder();
			// With order 123 the position ranges grow. For example, with 1 key field and 3
			// position fields, j=1 binds 1 value and j=2 binds 2, so 3 values in total.
			if (posFieldOrder == 123) {
				for (int j = 0; j < nrOfPosFields; j++) {
					nrValsSet += setPartPosVals(idx + nrValsSet, prep, key, lf, def, scanFields, nrOfKeyFields, j);
				}
			}
			else {
				for (int j = nrOfPosFields-1; j >= 0; j--) {
					nrValsSet += setPartPosVals(idx + nrValsSet, prep, key, lf, def, scanFields, nrOfKeyFields, j);
				}
			}
		}
		return nrValsSet;
	}

	protected int bindPosParamsSP(int idx, PreparedStatement prep, DALSubTask task) {
		int nrValsSet = 0;
		int nrOfPosFields = task.getNrOfPosVals();
		int nrOfKeyFields = task.getNrOfKeyVals();
		int[] scanFields = task.getScanFields();
		int lf = task.getLF();
		GenericDef def = task.getDef();
		MvxRecord key = task.getPosVals();

		DALProperties.getPosFieldsOrder();

		// This strategy always binds the full position range once, whatever the configured order.
		nrValsSet += setPartPosVals(idx + nrValsSet, prep, key, lf, def, scanFields, nrOfKeyFields, nrOfPosFields - 1);
		
		return nrValsSet;
	}
	
	protected int setPartPosVals(int idx, PreparedStatement prep, MvxRecord key, int lf, GenericDef def, int[] scanFields, int nrOfKeyFields, int lastIndex) {
		// Binds fields nrOfKeyFields..lastIndex. For example, with 2 key fields and lastIndex 4, 3
		// values are bound. It binds nothing when lastIndex is below the key count.
		if (lastIndex >= nrOfKeyFields) {
		  return pb.bindKeyFields(idx, prep, key.trim(), nrOfKeyFields, lastIndex - nrOfKeyFields + 1, def, lf);
		}
		return 0;
	}

	protected int bindScanParams(int idx, PreparedStatement prep, DALSubTask task) {
		int nrValsSet = 0;
		task.getNrOfPosVals();
		task.getNrOfKeyVals();
		int[] scanFields = task.getScanFields();
		String[][] scanVals = task.getScanVals();
		int lf = task.getLF();
		GenericDef def = task.getDef();
		task.getKeyVals();

		for (int i = 0; i < scanFields.length; i++) {
			// scanVals[i] holds the values for scanFields[i]. Each value is bound in order, and
			// scanVals needs at least scanFields.length rows.
			for (int j = 0; j < scanVals[i].length; j++) {
				nrValsSet += pb.bindField(idx + nrValsSet, prep, scanVals[i][j], scanFields[i], def, lf);
			}
		}
		return nrValsSet;
	}

	/**
	 *
	 * The keyIndex can reference fields not represented in the scanFields array,
	 * so -1 is returned.
	 *
	 * @param scanFields
	 * @param keyIndex
	 * @return index of the entry in scanFields keyIndex refers to
	 */
	protected int getScanIndex(int[] scanFields, int keyIndex) {
		// Returns the first match.
		for (int i = 0; i < scanFields.length; i++) {
			if (keyIndex == scanFields[i])
				return i;
		}
		return -1;
	}

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

    static {
      DALObjectFactory.registerClass("mvx.db.dal.KeyBinder", version);
    }
};
