/*
 * Picks the DB access strategy for a sub-task from defaults read once from DALProperties. Group 1
 * uses the select default, and group 2 uses a prepared statement when the LF has blobs and the
 * update default otherwise. Any other group uses the extended default.
 */
package mvx.db.dal;

import mvx.db.common.GenericDef;

public class DBAccessConfigurator {
	
	/**
	 * -1 until the static block loads the configured value.
	 */
	protected static int selectDefault = -1;
	protected static int updateDefault = -1;
	protected static int extendedDefault = -1;
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
	
	static {
		selectDefault = DALProperties.getSelectDefaultStrat();
	    updateDefault = DALProperties.getUpdatDefaultStrat();
	    extendedDefault = DALProperties.getExtendedDefaultStrat();
		DALObjectFactory.registerClass("mvx.db.dal.DBAccessConfigurator",version);
	}
	
	public void setAccessStrategy(DALSubTask task) {
		int accessGroup = task.getAccessGroup();
		switch(accessGroup){
		case 1:
			task.setDBAccessStrategy(selectDefault);
			break;
		case 2:
		{
			GenericDef def = task.getDef();
			int lf = task.getLF(); 
			if (def.getNumberOfBlobs(lf) > 0) {
				task.setDBAccessStrategy(DBHandle.PREP_STAT);
			}else{
				task.setDBAccessStrategy(updateDefault);
			}
			break;
		}
		default : task.setDBAccessStrategy(extendedDefault); break;
		}
	}
	
	/**
	 * Accepts an override but does nothing with it, so strategies stay at the defaults read at
	 * class load.
	 */
	public static void overrideAccessStrategy(int accessType, int strategy){
		// no-op
	}
	
	public static void overrideAccessStrategy(String table,int strategy){
		// no-op
	}

}
