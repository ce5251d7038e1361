package mvx.db.dal.uao;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.KeyBuilder;
import mvx.util.DBString;

/**
 * This class builds the sub query keys for the read access. This extended
 * version handles the 321 option.
 */
public class KeyBuilderUAO extends KeyBuilder {

/**
 * Populate the position fields.
 * 
 * @param operator the compare operator.
 * @param startIndex the starting index.
 * @param task the task.
 * @param query the query.
 * @return the number of params added.
 */
protected int appendPosFields(
        DBString operator
        ,int startIndex
        ,DALSubTask task
        ,DBString query) {

    int nrOfPosVals = task.getNrOfPosVals();
    int nrOfKeyVals = task.getNrOfKeyVals();
    int nrPos = nrOfPosVals - nrOfKeyVals;
    GenericDef def = task.getDef();
    
    if (nrPos > 1 && !def.isMultipleRF()) {
        int nrValsSet = 0;
        query.append(' ' + operator.toString() + ' ');
        // After the first condition keyword starting with 'W', the caller's operator buffer is
        // rewritten to "AND". Later conditions are then joined with AND.
        if (operator.charAt(0) == 'W') {
            operator.setAppendPos(0);
            operator.append("AND");
        }
        boolean reverse = task.isReverseAccess();
        boolean include = task.includePosRecord();
        
        // With a prepared statement, only the current level's condition is appended, covering
        // nrPos minus the sub index values. With 3 levels, sub indexes 0, 1 and 2 give 3, 2 and 1.
        if (nrPos > 0 && 
            task.getDBAccessStrategy() != 2) {
            // We have a preparedStatement.
            nrValsSet += appendPosValCond(startIndex
                              ,nrPos - task.getSubIndex()
                              ,reverse
                              ,include
                              ,task
                              ,query
                              ,321);
            return nrValsSet;
        }
        // Otherwise all position conditions are appended, OR'ed together.
        if (nrOfPosVals > 1) {
            // The parentheses keep the OR'ed group from mixing with the surrounding AND
            // conditions.
            query.append('(');
        }
        
        // Order 123 emits levels 1 to nrPos ascending, and any other value emits them descending.
        // Both emit the same conditions, so only the parameter order changes.
        int posFieldsOrder = DALProperties.getPosFieldsOrder();
        if (posFieldsOrder == 123) {
            for (int i=0 ;i < nrPos;i++) {
                if (i != 0) {
                    query.append(" OR ");
                }
                nrValsSet += appendPosValCond(startIndex
                                              ,i+1
                                              ,reverse
                                              ,include
                                              ,task
                                              ,query
                                              ,posFieldsOrder);
            }
        } else {
            for (int i= nrPos ;i > 0;i--) {
                if (i != nrPos) {
                    query.append(" OR ");
                }
                nrValsSet += appendPosValCond(startIndex
                                              ,i
                                              ,reverse
                                              ,include
                                              ,task
                                              ,query
                                              ,posFieldsOrder);
            }   
        }
        if (nrOfPosVals > 1) {
            query.append(')');
        }
        return nrValsSet;
    } else {
        return super.appendPosFields(operator, startIndex, task, query);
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
            "mvx.db.dal.uao.KeyBuilderUAO"
            ,KeyBuilderUAO.version);
}
}
