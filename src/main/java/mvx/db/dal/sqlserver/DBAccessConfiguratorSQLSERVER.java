/*
 * Picks the database access strategy for a SQL Server subtask. Strategy 0 is used for access group
 * 1 definitions with several record formats and for access type 6008; all other cases use the base
 * configurator's choice.
 */
package mvx.db.dal.sqlserver;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBAccessConfigurator;

/**
 *          This class configures the access strategy
 */
public
class DBAccessConfiguratorSQLSERVER extends DBAccessConfigurator{
    public void setAccessStrategy(DALSubTask task){
        switch (task.getAccessGroup ()){
            // In group 1, a null definition or one with a single record format falls through to
            // the access-type check below.
            case 1:
                // definitions with more than one record format use strategy 0
                GenericDef def = task.getDef();
                if (def != null){
                    int nrRFs = def.getNrOfRFs ();
                    if (nrRFs > 1){
                        task.setDBAccessStrategy ( 0 );
                        return;
                    }
                }
            break;
        }
        switch (task.getAccessType ()){
            case 6008:
                task.setDBAccessStrategy ( 0 );
            break;
            default:
                // Every other access type goes to the inherited rule.
                super.setAccessStrategy (task);
        }
    }
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass( "mvx.db.dal.sql.DBAccessConfiguratorSQLSERVER", version );
	}
}
