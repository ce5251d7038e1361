/*
 * Builds table and index views in two ways, from live database metadata and from record
 * definitions supplied by DescriptionProvider, so the two can be compared or served to other
 * callers. Table names may be qualified as SCHEMA.TABLE. The schema part is split off, or, when it
 * is absent, resolved by searching the library list, which is read once from the directory service
 * and cached in static fields. Definition-side lookups log a message and return empty results when
 * no record definition exists. Database-side lookups go through the DatabaseMetaData singleton.
 */
package mvx.db.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import mvx.db.common.GenericDef;
import mvx.db.sql.DescriptionProvider;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * Gets table and index metadata from the database and from the record definitions.
 *
 * */

public class DBInfo {

	/**
	 * Fetches the database view and the definition view of the same table and compares them,
	 * passing the true flag through to TableView.equals.
	 */
	public static boolean checkTable(String tableName){
		TableView tableViewDatabase = DBInfo.getTableViewDatabase(tableName);
		TableView tableViewDescription = DBInfo.getTableViewDescription(tableName);
		return(tableViewDatabase.equals(tableViewDescription,true));
	}

	public static TableView getDefTable(String tableName){
		return DBInfo.getTableViewDescription(tableName);
	}

	public static String getDefTableDescription(String tableName){
		GenericDef def = DBInfo.getRecordDef(tableName);
		if (def == null) {
			KQLOG.I("RecordDef for table " + tableName + " does not exists");
			return null;
		}
		return def.getFileDescription();
	}

	public static TableView getDBTable(String tableName){
		return DBInfo.getTableViewDatabase(tableName);
	}


	/**
	 * A name such as LIB.ITEM yields LIB, taken from the text before the first dot. An unqualified
	 * name is resolved by DatabaseMetaData against the cached comma-separated library list.
	 */
	public static String getSchemaNameComponent(String tableName){
		String schema = null;
		if (tableName.indexOf('.') >= 0) {
			schema = tableName.substring(0, tableName.indexOf('.'));
		} else {
			String schemapath = DBInfo.getSchemaPath();
			DatabaseMetaData md = DatabaseMetaData.getInstance();
			schema = md.getSchemaForTable(schemapath, tableName);
		}
		return schema;
	}
	
	/**
	 * Keeps only the text after the first dot, so A.B.C gives B.C. An unqualified name is returned
	 * unchanged.
	 */
	public static String getTableNameComponent(String tableName){
		if (tableName.indexOf('.') >= 0){
			tableName = tableName.substring(tableName.indexOf('.')+1);
		}
		return tableName;
	}

	public static ArrayList getDBIndexes(String tableName){
		DatabaseMetaData md = DatabaseMetaData.getInstance();
		return md.getIndexesMetaData(getSchemaNameComponent(tableName), getTableNameComponent(tableName));
	}

	/**
	 * Matches the index name against the table name followed by each lfNames entry. For example,
	 * table ITEM with lfNames {"00","10"} matches ITEM10 at position 1, and that position is
	 * passed to IndexView. An unmatched name throws a runtime error carrying the FND0049 message.
	 */
	public static IndexView getDefIndex(String tableName,String indexName){
		IndexView defIndex=null;
		GenericDef recordDef = DescriptionProvider.getMDB(tableName);
		String [] lfNames=recordDef.lfNames;
		for(int i=0;i<lfNames.length;i++){
			String name=tableName+lfNames[i];
			if(name.equals(indexName)){
				defIndex=new IndexView(recordDef,i);
				break;
			}
		}
		if(defIndex==null){
			throw new RuntimeException(FNDMessage.FND0049(indexName));
		}
		return defIndex;		
	}	
	/**
	 * Adds one IndexView per lfNames entry in array order, then appends what getSorOpt returns.
	 * The schema for that extra lookup is resolved from the name CSYSOR, not from the requested
	 * table. A missing definition gives an empty list and skips the extra lookup.
	 */
	public static ArrayList getDefIndexes(String tableName){
		GenericDef recordDef = DescriptionProvider.getMDB(tableName);
		ArrayList indexes=new ArrayList();
		if (recordDef == null) {
			KQLOG.I("RecordDef for table " + tableName + " does not exists");
			return indexes;
		}
		String [] lfNames=recordDef.lfNames;
		for(int i=0;i<lfNames.length;i++){
			IndexView defIndex=new IndexView(recordDef,i);
			indexes.add(defIndex);
		}
		DatabaseMetaData dbm=DatabaseMetaData.getInstance();
		List sorOptIndexes=dbm.getSorOpt(getSchemaNameComponent("CSYSOR"),getTableNameComponent(tableName), recordDef);
		indexes.addAll(sorOptIndexes);
		return indexes;
	}
	
	
	public static int getTableRowCount(String table, String schema){
		return 0;
	}
	
	/**
	 * Returns one entry per library in path order: LIB.TABLE where the table exists, otherwise the
	 * bare library name, so a dot marks a hit. For example, path A,B with the table only in B
	 * gives [A, B.TABLE].
	 */
	public static ArrayList getTablesInSchemaPath(String table){
		ArrayList entries = new ArrayList();
		DatabaseMetaData md = DatabaseMetaData.getInstance();

		String[] schemas = getSchemaPathArray();
		for (int i=0; i<schemas.length; i++){
			if (md.tableExists(schemas[i], table)){
				entries.add(schemas[i] + "." + table);
			} else {
				entries.add(schemas[i]);
			}
		}

		return entries;
	}

	private static TableView getTableViewDatabase(String tableName){
		DatabaseMetaData md = DatabaseMetaData.getInstance();
		TableView tableViewDatabase = null;
		tableViewDatabase = md.getTableMetaData(getSchemaNameComponent(tableName), getTableNameComponent(tableName));
		return tableViewDatabase;
	}

	private static GenericDef getRecordDef(String tableName){
		GenericDef recordDef = DescriptionProvider.getMDB(tableName);
		return recordDef;
	}


	/**
	 * Record definitions are looked up by bare table name, so any schema prefix is removed first.
	 * When no definition exists, an empty TableView is returned, so this method never returns
	 * null.
	 */
	private static TableView getTableViewDescription(String tableName){
		if (tableName.indexOf('.') >= 0){
			tableName = tableName.substring(tableName.indexOf('.')+1);
		}
		GenericDef recordDef = getRecordDef(tableName);
		TableView tableView = null;
	    if(recordDef!=null)
	    	tableView = new TableView(tableName,recordDef);
	    else{
	    	KQLOG.I("RecordDef for table " + tableName + " does not exists");
	    	tableView = new TableView();
	    }
		return tableView;
	}
  
  



	/**
	 * Caches filled on first use; nothing here resets them, so a changed library list is not seen
	 * until the class is reloaded.
	 */
	private static String schemaPath = null;
	private static String[] schemaPathArray = null;

	private static String getSchemaPath(){
		if (schemaPath == null){
			MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
			schemaPath = mdir.getDbLibraryList();
		}

  
		return schemaPath;
	}

	/**
	 * Adjacent commas produce no entry because StringTokenizer skips empty tokens. A token made
	 * only of spaces still counts and becomes an empty string after trim.
	 */
	private static String[] getSchemaPathArray(){
		if (schemaPathArray != null) return schemaPathArray;

		String schemaPath = getSchemaPath();
		StringTokenizer st = new StringTokenizer(schemaPath, ",");

		String[] arr = new String[st.countTokens()];
		int i = 0;
		String schema;
		while (st.hasMoreTokens()){
			schema = st.nextToken().trim();

			arr[i++] = schema; 
		}

		schemaPathArray = arr;
		return schemaPathArray;
	}


	  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

}
