package mvx.db.dal;

/**  Factory to construct a connection
 *
 */
public abstract class MvxConnectionFactory {
    /**
     * The concrete connection class is chosen by DALObjectFactory from the driver type. A null
     * task gets the SHARED type.
     */
    protected final MvxConnection createInternal(DALTask task) {
        MvxConnection mvxCon =null;
        String driverName = DALProperties.getDriverType();
        mvxCon = (MvxConnection)DALObjectFactory.getClass("mvx.db.dal","MvxConnection", driverName);
        if (task != null)
            mvxCon.setType(task.getConnectionType());
        else
            mvxCon.setType(MvxConnection.SHARED);
        return mvxCon;
    }
    /**
     * Gets the native connection for the dal
     * @param task
     * @return
     */
    public MvxConnection createMvxConnection(DALTask task) {
    	return createInternal(task);
    }
    /**
     * This method verifies if a connection could be established with the database
     * using the defined properties.
     */
    public static boolean verifyConnection() {
        MvxConnection con;
    	
        // The factory implementation is selected by the DB vendor property.
        MvxConnectionFactory fac = 
                (MvxConnectionFactory)DALObjectFactory.getClass("mvx.db.dal","MvxConnectionFactory", DALProperties.getDBVendor(), true);
        con = fac.createMvxConnection(null);
        // Counts as success only if a JDBC connection was actually opened. The test connection is
        // closed again straight away.
        if (con != null && con.getConnection() != null) {
        	con.close();
        	con=null;
        	return true;
        } else {
        	return false;
        }
    }
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.MvxConnectionFactory",
                          MvxConnectionFactory.version);
	}
}
