/*
 * Builds DBHandle objects for a DALSubTask, choosing a plain, prepared or callable statement from
 * the task's access strategy and obtaining it from the resource's connection. When DAL statistics
 * are enabled, statement creation is timed as the PREP phase through the resource's stat object,
 * and the statically loaded QueryBuilder is called with the task first.
 */
package mvx.db.dal;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.Statement;

import mvx.util.KQLOG;

/**
 * Create DBHandle object.
 */

public class DBHandleFactory {
	
	/**
	 * Shared by every call; set once by the static block from the configured builder config and
	 * database vendor, and used only by setStat.
	 */
	private static QueryBuilder queryBuilder = null;
	static {	
		if ( queryBuilder == null ) {
			queryBuilder = (QueryBuilder) DALObjectFactory.getClass("mvx.db.dal", 
				"QueryBuilder", new String[] {DALProperties.getQueryBuilderConfig(),DALProperties.getDBVendor()},true);
		}
	}
	
	static public DBHandle createHandle( DBResource dbResource, DALSubTask task ) {
		DBHandle handle = null;
		
		// Starts the PREP measurement before the statement is built, so the timing covers
		// createStmt, createPS or createSP.
		setStat( dbResource, "MDX", DBHandleStat.PREP, task );

        // 0 = plain statement, 1 = prepared statement, 2 = stored procedure
        switch( task.getDBAccessStrategy() ) {
            case 0 :
                handle = new DBHandle( task.getQueryKey().toString(), 
                        dbResource, 
                        createStmt( dbResource, task ) );
                break;
            case 1 :
                handle = new DBHandle( task.getQueryKey().toString(), 
                        dbResource, 
                        createPS( dbResource, task ) );
                break;
            case 2 :
                handle = new DBHandle( task.getQueryKey().toString(),
                        dbResource,
                        createSP( dbResource, task ) );
                break;
        }
        
        // Runs whichever case matched; a strategy other than 0, 1 or 2 matches no case and leaves
        // handle null.
        resetStat( dbResource, DBHandleStat.PREP, task );
		
		// Null when the access strategy matched no case.
		return handle;
	}
		
	protected static PreparedStatement createPS( DBResource dbResource, DALSubTask task ) {
		
		return dbResource.getMvxConnection().prepareStatement( task );
	}
	
	protected static Statement createStmt( DBResource dbResource, DALSubTask task ) {

        return dbResource.getMvxConnection().createStatement( task );
	}
		
	protected static CallableStatement createSP( DBResource dbResource, DALSubTask task ){
        CallableStatement stmt = null;
        try{
            // The procedure is run with executeUpdate and the statement closed here, before it is
            // returned.
            stmt = dbResource.getMvxConnection().createStoredProcedure( task );
            
            stmt.executeUpdate();
            stmt.close();
        
        } catch( Throwable t ) {
            // Any Throwable, SQLException included, is logged and rethrown wrapped in
            // DALException.
            KQLOG.E("Error in DBHandleFactory.createSP:" + t.getMessage());
            throw new DALException( t );
        }
          
        return stmt; 
	}
	
    private static final void setStat( DBResource dbResource, String dbType, int type, DALSubTask task ) {
        // Statistics are gathered only when the configured level is above zero; otherwise setStat
        // and resetStat do nothing.
        if (DALProperties.getDALStatistics() > 0) {
            // The returned query is not used here.
            queryBuilder.getQuery(task);
            dbResource.getStatObject().startMeasure( task, type );
        }
    }
    
    private static final void resetStat( DBResource dbResource, int type, DALSubTask task ) {
        if (DALProperties.getDALStatistics() > 0) {
            dbResource.getStatObject().stopMeasure( task, type );
        }
    }
    	
    static public String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
    static {
        DALObjectFactory.registerClass("mvx.db.dal.DBHandleFactory",version );
    }
}
