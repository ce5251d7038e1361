package mvx.db.dal.uao;

import java.sql.PreparedStatement;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBResource;
import mvx.db.dal.KeyBinder;
import mvx.util.MvxRecord;

/**
 This class is based on the KeyBinder class.
 */
public class KeyBinderUAO extends KeyBinder {

/**
 * Populate the where condition with the actual values.
 */
public boolean bindKeys(PreparedStatement prep, DALSubTask task, DBResource dbResource) {
    
    int nrOfPosVals = task.getNrOfPosVals();
    int nrOfKeyVals = task.getNrOfKeyVals();
    // Position values beyond the key values. The per-level binding applies only when there are at
    // least two of them and the definition has no multiple record fields.
    int nrPos = nrOfPosVals - nrOfKeyVals;
    GenericDef def = task.getDef();
    
    // Only access group 1 gets per-level binding. Every other group uses the superclass binding.
    switch (task.getAccessGroup()) {
    case 1:
        if (nrPos>1 && !def.isMultipleRF()) {
            int index = 1;
            // One sub query per position level, each with its own key,
            // position and scan parts.
            for (int i=0; i < nrPos ; i++) {
                // The sub index must be set before binding, because bindPosParams reads it to
                // decide how many position values this level binds.
                task.setSubIndex(i);
                if (nrOfKeyVals > 0) {
                    // The index is the 1-based JDBC parameter number, advanced by the count each
                    // part sets. Key, position and scan parts must follow the same order as the
                    // query text.
                    index += bindSubKey(index
                                    ,prep
                                    ,task
                                    ,1);
                }
                index += bindSubKey(index
                                ,prep
                                ,task
                                ,2);
                if (task.getNrOfScanVals() > 0) {
                    index += bindSubKey(index
                                        ,prep
                                        ,task
                                        ,3);
                }
            }
            return true;
        } else {
            return super.bindKeys(prep, task, dbResource);
        }
    default:
        ;
    }
    
    return super.bindKeys(prep, task, dbResource);
}

/**
 * Populate the position fields.
 * @param startIndex the starting index.
 * @param prep the jdbc statement to populate.
 * @param task the task.
 * @return the number of params set.
 */
protected int bindPosParams(int startIndex
                    ,PreparedStatement prep
                    ,DALSubTask task) {
    
    int nrOfPosFields = task.getNrOfPosVals();
    int nrOfKeyFields = task.getNrOfKeyVals();
    int nrPos = nrOfPosFields - nrOfKeyFields;
    GenericDef def = task.getDef();
    
    if (nrPos > 1 && !def.isMultipleRF()) {
        int nrValsSet = 0;
        int[] scanFields = task.getScanFields();
        int lf = task.getLF();
        MvxRecord key = task.getPosVals();
        nrValsSet += setPartPosVals(startIndex + nrValsSet, prep, key,
            lf, def, scanFields,nrOfKeyFields, nrOfPosFields - task.getSubIndex() -1);   
        return nrValsSet;
    } else {
        return super.bindPosParams(startIndex, prep, task);
    }
}

/**
* Standard version string.
*/
public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

/**
 Register the class on the factory class.
 */
static {
    DALObjectFactory.registerClass(
        "mvx.db.dal.uao.KeyBinderUAO"
        ,KeyBinderUAO.version);
}
}
