package mvx.db.metadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import mvx.db.common.GenericDef;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * Retrieves metadata from the database.
 */
public class DatabaseMetaData{

	private static int bytesPerChar = 1;
	private static String user          = null;
	private static String password      = null;
	private static String driverName    = null;
	private static String standardUrl   = null;
	private static String schemaPath    = null;
	private static String dbType		= null;

	static private LinkedList conPool = new LinkedList();
	static private DatabaseMetaData instance = null;

	// Connection properties are read once from the MOVEX directory
	static {
		// Settings are read once, when the class loads, and shared by all instances.
		if(user == null){
			MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

			user = mdir.getDbConUser();
			password = mdir.getDbConPassword();
			driverName = mdir.getDbMetadataDriverName();
			standardUrl = mdir.getDbUrl();
			dbType = mdir.getDbType();
			// Only Oracle takes bytes per character from the directory. The check ignores case,
			// and every other type keeps 1.
			if( dbType.toUpperCase().equals("ORACLE") )
				bytesPerChar = mdir.getDbTableBytesPerChar();
			schemaPath = mdir.getDbLibraryList();
		}
	}

	/**
	 * Protected so subclasses can extend it; other callers use getInstance.
	 */
	protected DatabaseMetaData() {
	}

	public static DatabaseMetaData getInstance(){
		if( instance == null )
			instance = new DatabaseMetaData();
		return instance;
	}

	public class PooledCon{
		public Connection con;
		PreparedStatement verifyPS;
		private HashMap prepStmts = new HashMap();

		private PooledCon(Connection con){
			this.con = con;
		}

		/**
		 * Get a prepared statement from an existing prepared sql.
		 * @param key
		 * @return
		 */
		public PreparedStatement getPreparedStatement(String key){
			return (PreparedStatement) prepStmts.get(key);
		}

		/**
		 * Prepares a statement and stores it under the given key.
		 * @param key
		 * @param sqlQualified
		 * @return
		 */
		public PreparedStatement prepareStatement(String key, String sqlQualified) throws SQLException{
			PreparedStatement ps = con.prepareStatement(sqlQualified);
			prepStmts.put(key, ps);
			return ps;
		}

		/**
		 * Verifies if this connection is valid. If not, the PooledCon has to be closed.
		 * @return
		 */
		public boolean verify(){
			if( con == null )
				return false;
			try{
				if( verifyPS == null ){
					// verifySchemaTable is static, so the schema holding CMNDIV is looked up once,
					// through the first connection verified, and shared by every pooled connection
					// after that.
					if( verifySchemaTable == null ){
						String schema = getSchemaForTable(con, schemaPath, "CMNDIV");
						verifySchemaTable = schema + ".CMNDIV";
					}
					// "where 1 = 2" matches no rows, so running this checks that the connection
					// works and the table is reachable without reading any data. It is prepared
					// once per PooledCon and closed in close().
					verifyPS = con.prepareStatement("select * from " + verifySchemaTable + " where 1 = 2");
				}
				ResultSet rs = verifyPS.executeQuery();
				while( rs.next() );
				rs.close();
				return true;


			}catch(SQLException sqle){
				return false;
			}
		}

		/**
		 * Close the connection and any other objects belonging to it
		 */
		public void close(){
			if( verifyPS != null ){
				try{verifyPS.close();}catch(SQLException sqle){}
				verifyPS = null;
			}

			for( Iterator it = prepStmts.values().iterator(); it.hasNext(); ){
				PreparedStatement ps = (PreparedStatement) it.next();
				try{ps.close();}catch(SQLException sqle){}
			}
			prepStmts.clear();

			if( con != null ){
				try{con.close();}catch(SQLException sqle){}
				con = null;
			}
		}
	}


	static private String verifySchemaTable = null;
	public PooledCon getConnection(){
		return getConnection(true);
	}

	public PooledCon getConnection(boolean verify){
		synchronized( conPool ){
			// Two passes: the first drains the pool and then waits up to 50 ms for a
			// releaseConnection to notify; the second takes any connection released meanwhile.
			// Only after both find nothing is a new connection opened outside the lock. A pooled
			// connection that fails verify is closed and dropped, not put back.
			for( int i=0; i<2; i++ ){			// loop two times to handle possible thread in wait()
				while( conPool.size() > 0 ){
					PooledCon con = (PooledCon)conPool.removeFirst();
					if(!verify || con.verify() )
						return con;
					else
						con.close();
				}
				if( i == 0 )
					try{conPool.wait(50);}catch( InterruptedException e){}
			}
		}

		//No connection available, create one
		try{
			Connection con = null;
			// Loading the driver class lets DriverManager find it by URL.
			Class.forName(driverName);
			con = DriverManager.getConnection(standardUrl, user, password);
			return new PooledCon(con);
		} catch (Throwable t) {
			String error = null;
			if(driverName == null || driverName.equals("") )
				error = "Property 'db.con.metadatadrivername' is missing in MOVEX.properties";
			else if(standardUrl == null || standardUrl.equals(""))
				error = "Property 'db.con.url' is missing in MOVEX.properties";
			else
				error = "SQLConnection failed. Check the following MOVEX properties: db.con.metadatadrivername ["+driverName+"]" +
							"  db.con.url ["+standardUrl+"]  db.con.user ["+user+"]  db.con.password. Also make sure the specified driver is present in the classpath.";
			error = "mvx.db.metadata.DatabaseMetaData: " + error;
			KQLOG.E(error);
			throw new RuntimeException(FNDMessage.FND0037(error), t);
		}
	}

	/**
	 * Callers release in finally, so every connection taken by getConnection comes back to the
	 * pool or is closed.
	 */
	public void releaseConnection(PooledCon con){
		try{
			// Null or closed connections are never pooled, and an error from isClosed counts as
			// closed. This lets finally blocks pass a pcon that is still null because
			// getConnection threw.
			if( con == null || con.con == null || con.con.isClosed() )
				return;
		}catch(SQLException sqle){
			return;
		}
		synchronized( conPool ){
			// At most 5 idle connections are kept; any further released connection is closed.
			// addFirst with removeFirst in getConnection makes reuse last-in-first-out, so the
			// most recently released connection is handed out next.
			if( conPool.size() < 5 ){
				conPool.addFirst(con);
				conPool.notifyAll();
				return;
			}
		}
		con.close();
	}


	/**
	 * Checks if a schema exists.
	 *
	 * @param String schema: the name of the schema to check for existence.
	 * @return boolean, wether the schema exists or not.
	 */
	private final int S_NAME = 1;

	// determined the first time tableExists is called
	private static boolean caseInsensitive = false;
	private static boolean setCaseInsensitive = true;

	public boolean schemaExists(String schema){
		boolean found = false;
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;

			java.sql.DatabaseMetaData dbmd = con.getMetaData();

			ResultSet rs = dbmd.getSchemas();

			while (rs.next()){
				// Names are trimmed before the exact, case-sensitive comparison.
				String s = rs.getString(S_NAME).trim();

				if (schema.equals(s)){
					if (KQLOG.isLoggingC(8)){
						KQLOG.C("DatabaseMetaData: Schema " + schema + " exists");
					}
					found = true;
					break;
				}
			}

			rs.close();
		} catch (SQLException t){
			throw new RuntimeException(FNDMessage.FND0038(schema), t);
		} finally {
			releaseConnection(pcon);
		}

		return found;
	}


	/**
	 * Retrieves all schemas in the database.
	 *
	 * @return ArrayList: a list of all schemas in the database.
	 */
	public ArrayList getAllSchemas(){
		ArrayList schemas = new ArrayList();
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;

			java.sql.DatabaseMetaData dbmd = con.getMetaData();


			ResultSet rs = dbmd.getSchemas();

			while (rs.next()) {
				String schema = rs.getString(S_NAME).trim();
				schemas.add(schema);
			}

			rs.close();
		}catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0039(), t);
		} finally {
			releaseConnection(pcon);
		}

		return schemas;
	}


	/**
	 * Finds which schema a specific table belongs to.
	 * @param String table: the name of the table.
	 * @return String: the name of the schema.
	 */
	public String getSchemaForTable(String schemaPath, String table){
		String s;
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			s = getSchemaForTable(pcon.con, schemaPath, table);
		}catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0040(schemaPath, table), t);
		} finally {
			releaseConnection(pcon);
		}
		return s;
	}

	/**
	 * Finds which schema a specific table belongs to.
	 * @param Connection con: the connection to use.
	 * @param String table: the name of the table.
	 * @return String: the name of the schema.
	 */
	private String getSchemaForTable(Connection con, String schemaPath, String table) throws SQLException{
		// Entries may be separated by spaces, commas or both. "A,B C" is tried as A, B, C, and the
		// first schema that holds the table wins. Returns "" when none does, or when schemaPath is
		// empty.
		StringTokenizer tok = new StringTokenizer(schemaPath, " ,");
		while(tok.hasMoreElements()){
			String schema = (String) tok.nextElement();
			if(tableExists(con, schema, table))
				return schema;
		}
		return "";
	}

	/**
	 * Checks if a table exists in a schema.
	 *
	 * @param String schema: the name of the schema to check.
	 * @param String table: the name of the table to check for existence.
	 * @return boolean, wether the table exists in the designated schema or not.
	 */
	public boolean tableExists(String schema, String table){
		boolean b;
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			b = tableExists(pcon.con, schema, table);
		}catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0040(schema, table), t);
		} finally {
			releaseConnection(pcon);
		}
		return b;
	}

	/**
	 * Checks if a table exists in a schema.
	 *
	 * @param Connection con: the connection to use.
	 * @param String schema: the name of the schema to check.
	 * @param String table: the name of the table to check for existence.
	 * @return boolean: wether the table exists in the designated schema
	 * or not.
	 */
	private boolean tableExists(Connection con, String schema, String table) throws SQLException{
		boolean found = false;
		java.sql.DatabaseMetaData dbmd = con.getMetaData();
		// Resolved once, from the first connection that reaches here, and kept in static fields.
		// If the database reports storing identifiers in lower, mixed or upper case, schema names
		// are compared ignoring case.
		if( setCaseInsensitive ){
			caseInsensitive = dbmd.storesLowerCaseIdentifiers() ||
					dbmd.storesMixedCaseIdentifiers() ||
					dbmd.storesUpperCaseIdentifiers();
			setCaseInsensitive = false;
		}

		ResultSet rs = dbmd.getTables(null, schema, table, new String[]{"TABLE"});
		while (rs != null && rs.next()){
			String _schema = rs.getString(C_SCHEMA);

			// getTables takes the schema as a LIKE pattern, so "_" and "%" in it can match other
			// schemas. This check keeps only rows whose schema really is the one asked for.
			if (caseInsensitive ? _schema.equalsIgnoreCase(schema) : _schema.equals(schema)) {
					if (KQLOG.isLoggingC(8)){
						KQLOG.C("DatabaseMetaData: Table " + table + " exists in schema " + schema);
					}
					found = true;
					break;
			}
		}
		rs.close();
		return found;
	}


	/**
	 * Finds all tables that belong to a schema.
	 *
	 * @param String schema: the name of the schema.
	 * @return ArrayList: a list of all tables that belong to the
	 * schema. Returns an empty list if no
	 * tables were found.
	 */
	private static final int C_SCHEMA = 2;
	public ArrayList getTablesInSchema(String schema)
	{
		ArrayList list = new ArrayList();
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;
			java.sql.DatabaseMetaData dbmd = con.getMetaData();

			ResultSet rs = dbmd.getTables(null, schema, null, new String[]{"TABLE"});

			while (rs != null && rs.next()){
				String _schema = rs.getString(C_SCHEMA);
				// Same recheck as in tableExists, but always case-sensitive here.
				if( _schema.equals(schema) ){
					String table = rs.getString(T_TABLE_NAME);
					list.add(table);
				}
			}
			rs.close();
		}catch(SQLException t) {
			throw new RuntimeException(FNDMessage.FND0041(schema), t);
		} finally {
			releaseConnection(pcon);
		}

		return list;
	}


	/**
	 * Retrieves metadata for a table view.
	 *
	 * @param String schema: the name of the schema that owns the
	 * table.
	 * @param String table: the name of the table.
	 * @return TableView tableView: the metadata for the table.
	 */
	public TableView getTableMetaData(String schema, String table){
		// UDB400 reads columns from an empty query result; every other type uses getColumns.
		// dbType comes from the static block, so a directory without a db type fails here.
		if( this.dbType.equals("UDB400") )
			return getTableMetaData2(schema, table);
		else
			return getTableMetaData1(schema, table);
	}


	private TableView getTableMetaData1(String schema, String table){
		TableView iv = null;
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;
			java.sql.DatabaseMetaData dbmd = con.getMetaData();


			ResultSet rs = dbmd.getColumns(null, schema, table, null);

			while (rs != null && rs.next()){
				String _schema = rs.getString(C_SCHEMA);

				// getColumns also treats schema as a pattern. With "MVX____R" each "_" matches any
				// character, so rows from other schemas are dropped here.
				if( _schema.equals(schema) ){
					String column = rs.getString(C_COLUMN);
					int type = rs.getInt(C_TYPE);
					// internal types: 0 alpha, 1 numeric, 3 binary, -1 unknown
					switch(type){
						case java.sql.Types.VARBINARY:
						case java.sql.Types.BINARY:
						case java.sql.Types.BLOB:
							type = 3; break;
						case java.sql.Types.DECIMAL:
						case java.sql.Types.NUMERIC:
							type = 1; break;
						case java.sql.Types.VARCHAR:
						case java.sql.Types.CHAR:
						case java.sql.Types.LONGVARCHAR:
						case java.sql.Types.CLOB:
							type = 0; break;
						default: type = -1; break;
					}
					int length  = rs.getInt(C_LENGTH);
					int nrOfDecs = rs.getInt(C_NR_OF_DECS);

					// Created only when a matching column is found, so a table with no matching
					// columns returns null.
					if (iv == null){
						iv = new TableView(table, schema);
					}

					// Alpha length is first divided by bytesPerChar, then doubled. With
					// bytesPerChar 3, a VARCHAR of length 30 gives length 10 and byteSize 20.
					// Numeric uses integer division: precision 15 gives 8, precision 7 gives 4.
					// Binary and unknown types keep byteSize equal to length.
					int byteSize = 0;
					if( type == 0){
						length = length / bytesPerChar;
						byteSize = length*2;
					}else if( type == 1){
						byteSize = (length/2)+1;
					}else{
						byteSize = length;
					}

					iv.addColumn(column, type, length, nrOfDecs, byteSize, "");
				}
			}
			rs.close();
		} catch (SQLException t){
			throw new RuntimeException(FNDMessage.FND0042(schema, table), t);
		} finally {
			releaseConnection(pcon);
		}

		return iv;
	}

	private static final int C_COLUMN = 4;
	private static final int C_TYPE = 5;
	private static final int C_LENGTH = 7;
	private static final int C_NR_OF_DECS = 9;

	private TableView getTableMetaData2(String schema, String table){
		TableView iv = null;
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;

			Statement statement = con.createStatement();

			// Performing a query for no data to get a ResultSetMetaData that we can interrogate for column info
			ResultSet resultSet = statement.executeQuery("SELECT * FROM " + schema + "." + table + " WHERE 1=2");
			ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

			// Iterating all columns and storing the values in a TableView instance
			int columns = resultSetMetaData.getColumnCount();
			for( int c=1; c<=columns; c++){
				String column = resultSetMetaData.getColumnName(c);
				int type = resultSetMetaData.getColumnType(c);
				// internal types: 0 alpha, 1 numeric, 3 binary, -1 unknown
				switch(type){
					case java.sql.Types.VARBINARY: type = 3; break;
					case java.sql.Types.BINARY: type = 3; break;
					case java.sql.Types.DECIMAL: type = 1; break;
					case java.sql.Types.NUMERIC: type = 1; break;
					case java.sql.Types.VARCHAR: type = 0; break;
					case java.sql.Types.LONGVARCHAR: type = 0; break;
					case java.sql.Types.CHAR: type = 0; break;
					default: type = -1; break;
				}

				int length;
				// Alpha length is the display size; every other type uses precision. The scale
				// gives the number of decimals.
				if( type == 0 ) length = resultSetMetaData.getColumnDisplaySize(c);
				else length = resultSetMetaData.getPrecision(c);

				int nrOfDecs = resultSetMetaData.getScale(c);

				if (iv == null){
					iv = new TableView(table, schema);
				}

				int byteSize = 0;
				if( type == 0){
					length = length / bytesPerChar;
					byteSize = length*2;
				}else if( type == 1){
					byteSize = (length/2)+1;
				}else{
					byteSize = length;
				}

				iv.addColumn(column, type, length, nrOfDecs, byteSize, "");
			}

			resultSet.close();
			statement.close();
		} catch (SQLException t){
			throw new RuntimeException(FNDMessage.FND0042(schema, table), t);
		} finally {
			releaseConnection(pcon);
		}

		return iv;
	}

	/**
	 * Finds in the client all additional sorting options for MMS tables
	 * @param String schema: the schema that owns the table
	 * @param String table: the name of the M3 table
	 * @param GenericDef def: the server definition to compare against
	 * @return a List of IndexView
	 */
	public List getSorOpt(String schema, String table, GenericDef def){
		List indexes = new ArrayList();
		PooledCon pcon = null;
		Statement statement = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;

			statement = con.createStatement();

			// Only CSYSOR rows with status '20' for this table are read.
			ResultSet rs = statement.executeQuery("select * from " + schema + ".CSYSOR " +
							"where CISTAT = '20' " +
							"and CIFILE = '" + table + "'");

			while(rs != null && rs.next()){
				StringBuffer types = null;
				List fields = null;
				List operators = null;
				List values = null;

				String name = rs.getString("CISOPT");

				// Skip if already existing on server
				if( def.getLFNumber(name) != -1 )
					continue;

				IndexView iv = new IndexView();
				iv.setSchema(schema);
				iv.setName(name);

				// All of following table must have key = CONO, put this first
				for(int i = 0; i < def.getNrOfFields(0); i++){
					if(def.getFieldName(i, 0).substring(2).equals("CONO")){
						iv.addKey(def.getFieldName(i, 0), true, "");
						break;
					}
				}

				if(table.equals("MMOPLP"))
					iv.addKey("ROFACI", true, "");
				else if(table.equals("MWOHED"))
					iv.addKey("VHFACI", true, "");
				else if(table.equals("MHDISH"))
					iv.addKey("OQINOU", true, "");

				for(int i = 1; i < 16; i++){
					// Keeps the column names six characters long: i = 1..9 gives CIKEY1..CIKEY9,
					// and i = 10..15 gives CIKE10..CIKE15. The same holds for CIDSCn and CIDSnn.
					String keyName = (i < 10) ? "CIKEY" + i : "CIKE" + i;
					String descName = (i < 10) ? "CIDSC" + i : "CIDS" + i;
					String colName = rs.getString(keyName);

					// Key columns are read in order, and the first blank one ends the list, so any
					// keys after a gap are ignored.
					if( colName == null || colName.trim().length() == 0 )
						break;

					iv.addKey(colName, rs.getInt(descName), null);
				}

				for(int i = 1; i < 7 ; i++){
					String typeColName = "CISEL" + i;
					String fieldColName = "CISOK" + i;
					String operatorColName = "CIOPR" + i;
					String valueColName = "CIVAL" + i;

					String fieldName = rs.getString(fieldColName);

					// Up to 6 select/omit conditions are read. The first blank CISOKn ends them.
					if( fieldName == null || fieldName.trim().length() == 0 )
						break;

					// the lists and the buffer are only created once a
					// select/omit field is found
					if(fields == null){
						fields = new ArrayList();
						values = new ArrayList();
						operators = new ArrayList();
						types = new StringBuffer();
					}

					fields.add(fieldName.trim());
					values.add(rs.getString(valueColName).trim());
					operators.add(rs.getString(operatorColName).trim());

					String typeStr = rs.getString(typeColName).trim();
					// A blank type becomes a single space, so position n of typesArray still lines
					// up with position n of the fields, operators and values arrays.
					types.append(typeStr.length() == 0 ? " " : typeStr);
				}

				// fields is null only when no condition was found, and then no field expression is
				// set.
				if(fields != null){
					char[] typesArray = types.toString().toCharArray();
					String[] fieldsArray = (String[])(String[])fields.toArray(new String[fields.size()]);
					String[] valuesArray = (String[])(String[])values.toArray(new String[values.size()]);
					String[] operatorsArray = (String[])(String[])operators.toArray(new String[operators.size()]);
					String selectOmit = def.getSelectOmitSql(typesArray, fieldsArray, operatorsArray, valuesArray);

					iv.setFieldExpression(selectOmit);
				}

				indexes.add(iv);
			}
			rs.close();
		} catch (SQLException t){
			throw new RuntimeException(FNDMessage.FND0043(schema, table), t);
		} finally {
			if( statement != null ){
				try{statement.close();}catch(SQLException sqle){}
			}
			releaseConnection(pcon);
		}
		return indexes;
	}

	/**
	 * Finds which indexes a specific table has.
	 *
	 * @param String tableSchema: the name of the schema that owns the
	 * table.
	 * @param String table: the name of the table.
	 * @return ArrayList: the names of the indexes in the table schema
	 * that the table has.
	 */

	private static final int T_TABLE_NAME = 3;

	public ArrayList getIndexesForTable(String tableSchema, String table){
		ArrayList list = new ArrayList();
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;

			java.sql.DatabaseMetaData dbmd = con.getMetaData();

			ResultSet rs = dbmd.getIndexInfo(null, tableSchema, table, false, false);

			while (rs != null && rs.next()){
				String currentIndex = rs.getString(I_INDEX_NAME);
				String indexSchema = evaluateIndexSchema(rs.getString(I_INDEX_SCHEMA),
					rs.getString(I_TABLE_SCHEMA),
					table);

				if (tableSchema.equals(indexSchema)){
					// getIndexInfo returns one row per key column, so each index name is added
					// only once.
					if (!list.contains(currentIndex)){
						list.add(currentIndex);
					}
				}
			}
			rs.close();
		} catch (SQLException t){
			throw new RuntimeException(FNDMessage.FND0044(tableSchema, table), t);

		} finally {
			releaseConnection(pcon);
		}
		return list;
	}

	public boolean indexExists(String schema, String table, String indexSchema, String index){
		boolean found = false;
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;

			java.sql.DatabaseMetaData dbmd = con.getMetaData();

			ResultSet rs = dbmd.getIndexInfo(null, schema, table, false, false);

			while (rs != null && rs.next()){
				String _indexSchema = evaluateIndexSchema(rs.getString(I_INDEX_SCHEMA),
					rs.getString(I_TABLE_SCHEMA),
					table);

				if (_indexSchema.equals(indexSchema) && rs.getString(I_INDEX_NAME).equals(index)){
					found = true;
					break;
				}
			}
			rs.close();
		} catch (SQLException t){
			throw new RuntimeException(FNDMessage.FND0045(schema, table, indexSchema, index), t);
		} finally {
			releaseConnection(pcon);
		}

		return found;
	}
	/**
	 * Set the compare parameters to the index view.
	 * @param view the index view to be set.
	 */
	protected void setCompareParameters(IndexView view){
		// Subclasses may override this to use other compare settings.
		view.setCompareParameters(true, 16);
	}

	/**
	 * Finds which fields belong to a specific index in a table.
	 *
	 * @param String tableSchema: the name of the schema that owns the
	 * table.
	 * @param String table: the name of the table.
	 * @param String indexSchema: the name of the schema that owns the
	 * index.
	 * @param String index: the name of the index.
	 * @return IndexView: the IndexView for the index. Returns null
	 * if the index does not exist.
	 */
	private static final int I_TABLE_SCHEMA = 2;
	private static final int I_NON_UNIQUE = 4;
	private static final int I_INDEX_SCHEMA = 5;
	private static final int I_INDEX_NAME = 6;
	private static final int I_INDEX_TYPE = 7;
	private static final int I_KEY = 9;
	private static final int I_SORT = 10;

	public IndexView getIndexMetaData(String tableSchema, String table, String indexSchema, String index){
		IndexView iv = null;
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;

			java.sql.DatabaseMetaData dbmd = con.getMetaData();

			ResultSet rs = dbmd.getIndexInfo(null, tableSchema, table, false, false);

			while(rs != null && rs.next()){
				String currentIndex = rs.getString(I_INDEX_NAME);

				// Rows without an index name, such as table statistics rows, are skipped.
				if( currentIndex == null )
					continue;

				String currentIndexSchema = evaluateIndexSchema(rs.getString(I_INDEX_SCHEMA),
					rs.getString(I_TABLE_SCHEMA),
					table);
				String key = rs.getString(I_KEY);
				String sorting = rs.getString(I_SORT);
				// A null sort order counts as ascending.
				boolean accending = (sorting == null || sorting.equals("A"));
				boolean unique = !rs.getBoolean(I_NON_UNIQUE);

				// Here the index schema is compared ignoring case. The other index methods compare
				// it exactly.
				if (currentIndex.equals(index) && currentIndexSchema.toLowerCase().equals(indexSchema.toLowerCase())){
					if (iv == null){
						iv = new IndexView(indexSchema, index);

						setCompareParameters(iv);
						iv.setFieldExpression(getSelectOmit(indexSchema, index));
						iv.setUnique(unique);
					}

					iv.addKey(key, accending, "");
				}else if(iv != null) break;
			}
			rs.close();
		} catch (Throwable t){
			throw new RuntimeException(FNDMessage.FND0046(tableSchema, table, indexSchema, index), t);
		} finally {
			releaseConnection(pcon);
		}
		return iv;
	}


	/**
	 * Retrieves the index metadata for a table.
	 *
	 * @param String tableSchema: the name of the schema that owns the
	 * table.
	 * @param String table: the name of the table.
	 * @return ArrayList: the indexes, returned as IndexView objects
	 */
	public ArrayList getIndexesMetaData(String tableSchema, String table){
		ArrayList list = new ArrayList();
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;

			java.sql.DatabaseMetaData dbmd = con.getMetaData();

			ResultSet rs = dbmd.getIndexInfo(null, tableSchema, table, false, false);
			String currentIndex = "";
			IndexView iv = null;

			while (rs != null && rs.next()){

				// Statistics rows describe no index and are skipped.
				if( rs.getShort(I_INDEX_TYPE) == java.sql.DatabaseMetaData.tableIndexStatistic )
					continue;

				String index = rs.getString(I_INDEX_NAME);
				String indexSchema  = evaluateIndexSchema(rs.getString(I_INDEX_SCHEMA),
					rs.getString(I_TABLE_SCHEMA),
					table);
				String key = rs.getString(I_KEY);

				if(indexSchema.equals(tableSchema)){
					boolean ascending = true;
					String sort = rs.getString(I_SORT);
					if( sort != null ){
						ascending = sort.equals("A");
					}

					boolean unique = !rs.getBoolean(I_NON_UNIQUE);
					// Rows are grouped by index name as they arrive. A new IndexView starts
					// whenever the name changes, and its unique flag comes from its first row.
					if(!currentIndex.equals(index)){
						currentIndex = index;
						iv = new IndexView(indexSchema, index);

						iv.setFieldExpression(getSelectOmit(indexSchema, index));
						setCompareParameters(iv);
						iv.setUnique(unique);

						list.add(iv);
					}
					iv.addKey(key, ascending, "");
				}
			}
			rs.close();

		}catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0047(tableSchema, table), t);
		} finally {
			releaseConnection(pcon);
		}
		return list;
	}


	/**
	 * The index schema may be null or the same as the table. If so return the table schema.
	 * @param indexSchema
	 * @param tableSchema
	 * @param table
	 * @return
	 */
	private String evaluateIndexSchema(String indexSchema, String tableSchema, String table){
		// A null index schema, or one equal to the table name, is replaced by the table schema.
		if(indexSchema == null || indexSchema.equals(table))
			return tableSchema;
		return indexSchema;
	}

	/**
	 * Returns no expression here, so index views get a null field expression unless a subclass
	 * overrides this.
	 */
	protected String getSelectOmit(String schema, String name){
		return null;
	}

	protected void execute(String sql){
		PooledCon pcon = null;

		try{
			pcon = getConnection();
			Connection con = pcon.con;

			execute(sql, con);
		} catch (Throwable t){
			throw new RuntimeException(FNDMessage.FND0048(sql), t);
		} finally {
			releaseConnection(pcon);
		}
	}

	protected void execute(String sql, Connection connection)throws SQLException{
		if (KQLOG.isLoggingC(32)){
			KQLOG.C("DatabaseMetaData: " + sql);
		}
		Statement stat = connection.createStatement();
		stat.execute(sql);
		stat.close();
	}

	protected ResultSet executeQuery(String sql, Statement stat) throws SQLException{
		if (KQLOG.isLoggingC(32)){
			KQLOG.C("DatabaseMetaData: " + sql);
		}

		return stat.executeQuery(sql);
	}


  /**
   * Reads one table through both column paths, prints whether the results are equal, and times
   * each path over nrTests calls.
   */
  public static void main(String[] args){
    DatabaseMetaData d = new DatabaseMetaData();

    String schema="MVX____R";
    String table="MITMAS";

    TableView t2 = d.getTableMetaData2(schema, table);
    TableView t1 = d.getTableMetaData(schema, table);

    System.out.println("Equals: " + t1.equals(t2));

    long now = System.currentTimeMillis();
    int nrTests = 2;
    for( int i=0; i<nrTests; i++ ){
      d.getTableMetaData(schema, table);
    }
    double time = (System.currentTimeMillis() - now)/(double)nrTests;
    System.out.println("type 1: " + time + " ms");

    now = System.currentTimeMillis();
    for( int i=0; i<nrTests; i++ ){
      d.getTableMetaData2(schema, table);
    }
    time = (System.currentTimeMillis() - now)/(double)nrTests;
    System.out.println("type 2: " + time + " ms");
  }

	public static final String version=
  "$Revision: /main/DEV_12/SP_12.4.6/21 $";

}
