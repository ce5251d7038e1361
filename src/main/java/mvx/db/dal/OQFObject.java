package mvx.db.dal;

/** An object of this class is used for each open query.
 * An OQF object holds the query, the Resultset definition and the current state of the resultset 
 * over which paging is performed for fetching new values
 *
 */
public class OQFObject {
	
	// Sort orders
	public static final int GENERIC_SORT_ORDER=1;
	public static final int LF_SORT_ORDER=2;
	
	protected String table;
	protected String mdb;
	protected int lf;
	protected String handleKey;
	protected String query;
	
	protected IResultSetDef def;
	
	/**
	 * Lower paging bound, starting at 0. ParamBinder.bindIDFields binds it as the first parameter.
	 */
	protected int currentFirstIndex=0;
	
	/**
	 * Neither init resets currentFirstIndex, so a reused object keeps its earlier paging position.
	 */
	public void init(String handleKey, String mdb, int lf, String table, IResultSetDef def, String query) {
        this.handleKey = handleKey;
		this.mdb = mdb;
		this.table = table;
		this.lf = lf;
		this.def = def;
		this.query = query;
	}
	/**
	 * Sets only mdb, lf and table. handleKey, def and query keep their previous values, which are
	 * null on a fresh object.
	 */
	public void init(String mdb, int lf, String table) {
		this.mdb = mdb;
		this.table = table;
		this.lf = lf;
	}
	/** Gets the table name */
	public String getTable() { return table; }
	
	/** Gets the key to find the handle */
	public String getHandleKey() { return handleKey; }
	
	/** Gets the used result set definition */
	public IResultSetDef getRSDef() { return def; }
	
	/** Gets the used query for this paging session */
	public String getQuery() { return query; }
	
	/** Gets the current index */
	public int getCurrentFirstIndex() { return currentFirstIndex; }
	
	/** Sets the current first index */
	public void setCurrentFirstIndex(int index) { currentFirstIndex=index; }
	
	/**
	 * Does nothing.
	 */
	public void end() {
	}
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.OQFObject",
                          OQFObject.version);
	}
}
