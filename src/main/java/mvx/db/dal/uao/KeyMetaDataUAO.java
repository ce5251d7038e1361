/*
 * Supplies JDBC parameter metadata for read statements whose position part is split into one sub
 * query per position level, used only when more than one position value lies beyond the key values
 * and the definition has no multiple record fields; otherwise each method defers to KeyMetaData.
 * setParameterMetaData sizes the statement's parameter array through getNrOfParams, then walks the
 * position levels and lays out key, position and scan metadata for each level in that order. The
 * task's sub index is shared state: it is set before each level, and setPosFieldsMetaData reads it
 * to drop one trailing position field per level.
 */
package mvx.db.dal.uao;

import java.sql.PreparedStatement;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.KeyMetaData;
import mvx.db.sql.MvxPreparedStatement;
import mvx.util.KQLOG;

/**
 * This class is based on the KeyMetaData class.
 */
public class KeyMetaDataUAO extends KeyMetaData {

    public void setParameterMetaData(PreparedStatement ps, DALSubTask task) {
        GenericDef def = task.getDef();
        int nrOfPosVals = task.getNrOfPosVals();
        int nrOfKeyVals = task.getNrOfKeyVals();
        int nrPos = nrOfPosVals - nrOfKeyVals;

        if (nrPos > 1 && !def.isMultipleRF()) {
            try {
                switch (task.getAccessType()) {
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                    // The statement must be an MvxPreparedStatement; any other type fails this
                    // cast, and the catch below rethrows that as a DALException.
                    MvxPreparedStatement mps = (MvxPreparedStatement) ps;
                    // Create the parameter metadata array.
                    int totNrOfParams = 0;

                    totNrOfParams = getNrOfParams(task);
                    // With a count of zero no metadata array is created, though the level loop
                    // below still runs.
                    if (totNrOfParams > 0) {
                        mps.createParameterData(totNrOfParams);
                    }
                    // Add the key fields.
                    int index = 1;
                    for (int i=0;i < nrPos ;i++) {
                        // The sub index must be set before the three calls, because
                        // setPosFieldsMetaData reads it to decide how many position fields this
                        // level carries.
                        task.setSubIndex(i);
                        if (nrOfKeyVals > 0) {
                            // Each helper returns how many parameters it filled, so index always
                            // points at the next free slot, and each level's slots follow on from
                            // the previous level's.
                            index += setKeyFieldsMetaData(mps, index, task);
                        }
                        index += setPosFieldsMetaData(mps, index, task);
                        if (task.getNrOfScanVals() > 0) {
                            index += setScanFieldsMetaData(mps,index, task);
                        } 
                    }
                    return;
                default:
                    super.setParameterMetaData(ps, task);
                }
            } catch (Throwable t) {
                KQLOG.E("Error in mvx.db.dal.uao.KeyMetaDataUAO.setParameterMetaData:" + t.getMessage());
                throw new DALException(t);
            }
        } else {
            super.setParameterMetaData(ps, task);
        }
    }

    /***
     Populate the position fields.
     @param prep the jdbc statement to populate.
     @param startIndex the starting index.
     @param task the task.
     @return the number of params set.
     */
    protected int setPosFieldsMetaData(MvxPreparedStatement prep, 
                                       int startIndex,
                                       DALSubTask task) {

        int nrOfPosVals = task.getNrOfPosVals();
        int nrOfKeyVals = task.getNrOfKeyVals();
        int nrPos = nrOfPosVals - nrOfKeyVals;
        GenericDef def = task.getDef();

        if (nrPos > 1 && !def.isMultipleRF()) {
            int nrSetVals = 0;
            int lf = task.getLF();
            try {
                int subIndex = task.getSubIndex();
                // Position fields run from key index nrOfKeyVals up to nrOfPosVals minus subIndex.
                // With 2 key values and 5 position values, levels 0, 1 and 2 give 3, 2 and 1
                // fields.
                for (int j = nrOfKeyVals;j < nrOfPosVals - subIndex; j++) {
                    prep.setSingleParameterData(def.getKeyBuffer(lf, j), 
                                                startIndex + nrSetVals);
                    nrSetVals++;
                }    
                return nrSetVals;
            } catch (Throwable t) {
                KQLOG.E("Error in mvx.db.dal.uao.KeyMetaDataUAO.setPosFieldsMetaData:" + t.getMessage());
                throw new DALException(t);
            }
        } else {
            return super.setPosFieldsMetaData(prep, startIndex, task);
        }
    }
    
    /**
     * Key parameter count for the split case: every level repeats the key condition, so 2 key
     * values over 3 levels gives 6.
     */
    protected int getNrKeyParams(DALSubTask task) {
        
        int nrOfPosFields = task.getNrOfPosVals();
        int nrOfKeyFields = task.getNrOfKeyVals();
        int nrPos = nrOfPosFields - nrOfKeyFields;
        GenericDef def = task.getDef();
        if (nrPos > 1 && !def.isMultipleRF()) {
            switch (task.getAccessType()) {
                case 1000:
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                case 1009:
                case 1010:
                    return task.getNrOfKeyVals() * nrPos;
                case 2000:
                case 2003:
                case 2004:
                    // These access types use the key values only once and do not multiply them by
                    // the number of levels.
                    return task.getNrOfKeyVals();
                default:
            }
        } else {
            return super.getNrKeyParams(task);
        }            
        // Access types with no case above get no key parameters.
        return 0;
    }

    protected int getNrPosParams(DALSubTask task) {
        int nrOfPosFields = task.getNrOfPosVals();
        int nrOfKeyFields = task.getNrOfKeyVals();
        int nrPos = nrOfPosFields - nrOfKeyFields;
        GenericDef def = task.getDef();
        if (nrPos > 1 && !def.isMultipleRF()) {
            int nrOfParams = 0;
            switch (task.getAccessType()) {
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                    // Sums 1 through nrPos, which matches the shrinking field count per level in
                    // setPosFieldsMetaData: with nrPos 3 this gives 1+2+3 = 6.
                    for (int i = 1;i <= nrPos;i++) {
                        nrOfParams += i;
                    }
                    return nrOfParams;
                default:
            }
            return 0;
        } else {
            return super.getNrPosParams(task);
        }
    }

    protected int getNrScanParams(DALSubTask task) {
        int nrOfPosFields = task.getNrOfPosVals();
        int nrOfKeyFields = task.getNrOfKeyVals();
        int nrPos = nrOfPosFields - nrOfKeyFields;
        GenericDef def = task.getDef();
        if (nrPos > 1 && !def.isMultipleRF()) {
            // Defaults to one record field when there is no definition.
            int nrOfRFs = 1;
            if (def != null) {
                nrOfRFs = def.getNrOfRFs();
            }
            switch (task.getAccessType()) {
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                    // Every level repeats the scan condition once per record field, so 2 scan
                    // values, 1 record field and 3 levels gives 6.
                    return task.getNrOfScanVals() * nrOfRFs * nrPos;
                default:
            }
        } else {
            return super.getNrScanParams(task);
            
        }
        // Access types outside 1001 to 1008 fall back to the superclass count.
        return super.getNrScanParams(task);
    }
    
    /**
    * Standard version string.
    */
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

    /**
     Register the class on the factory class.
     */
    static {
    	DALObjectFactory.registerClass(
            "mvx.db.dal.uao.KeyMetaDataUAO"
            ,KeyMetaDataUAO.version);
    }
}
