package mvx.runtime;

import mvx.os.AsyncCounter;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.SysParms;

/**
 * Builds the numbered runtime error texts. Each FNDnnnn method turns its arguments into strings
 * and passes them to resolve together with its own number. resolve adds a "[FNDnnnn] " prefix,
 * fills the %n placeholders and, when counting is enabled, counts the error for the current user.
 */
public class FNDMessage 
{
	// Enables error message counting; the actual setting is read from the directory
	private static boolean enableMsgCount=false;
	
	/**
	 * Revision tag only; nothing in this class reads it.
	 */
	static final public String version = "$Revision: /main/DEV_12/SP_12.4.6/14 $";

	/**
	 * The array index is the message id. Entry n must stay in slot n, and the FNDnnnn method with
	 * the same number must pass n to resolve. Slot 0 is null, so id 0 takes the not-found branch
	 * of resolve. Add new messages at the end, because inserting one shifts every later id.
	 * Placeholders must be %1 to %9, since resolve replaces exactly two characters per match.
	 */
	public static final	String[]   idStrings= 	{
												null,
										
												/* 1 */	"Illegal initial capacity: %1",
												/* 2 */	"Illegal load factor: %1",
												/* 3 */	"Illegal number of partitions. partitions: %1 Legal interval is %2 to %3",
												/* 4 */	"MvxIntHashtable: Integer.MIN_VALUE not allowed",
												/* 5 */	"Mode already set %1",
												/* 6 */	"Invalid key mode %1",
												/* 7 */	"Transaction nesting level exceeds maximum (which is 3).",
												/* 8 */	"Invalid transaction server call sequence (internal).",
												/* 9 */	"TRANSACTION TERMINATED",
												/* 10 */ "It is not possible to read from a join file (%1) when one or more of its inner tables (%2) have been modified in a transaction context.",
												/* 11 */ "It is not possible to read from a multiple record format file (%1) when one or more of its inner tables (%2) have been modified (specifically: records have been deleted) in a transaction context.",
												/* 12 */  "Update with non-unique key is not allowed.",
												/* 13 */  "Attempt to restart transaction %1 failed, transaction already in progress.",
												/* 14 */  "Attempt to end transaction failed, no explicit transaction in progress.",
												/* 15 */  "Attempt to start transaction %1 failed, transaction already in progress.",
												/* 16 */  "Database operation failed %1",
												/* 17 */  "TransactionClient: TRANSACTION SERVER NOT RESPONDING",
												/* 18 */  "TransactionClient: CONNECTION TO SERVER LOST: %1", 
												/* 19 */  "SmartCache.Key: immutable instance modified", 
												/* 20 */  "Trying to release a null token.",																
												/* 21 */  "Error when updating record in RAM. Index out of bounds!", 
												/* 22 */  "Error when updating record in RAM. Record format mismatch", 
												/* 23 */  "Record LOCK timeout: %1", 
												/* 24 */  "%1 UPDAT FAILURE, DUPLICATE KEY!\nTried to UPDAT file:%2", 
												/* 25 */  "%1 RLA checkErrno() an unknown error occured:%2 %3", 
												/* 26 */  "Failed to aggregate: no column named '%1' in %2",
												/* 27 */  "Attempt to update unlocked record.", 
												/* 28*/ 	"Probably duplicate key on WRITE %1 Error message from database:%2",
												/* 29 */  	"Attempt to delete unlocked record.",
												/* 30 */  	"Open queries (on join files and/or modified files) are not permitted in a transaction context.",
												/* 31 */  	"Hybrid/RLA executeRead() unexpected operation",
												/* 32 */  	"MOP database interface %1 is too old, new interface must be generated using generator version 12.1.9 or higher.",
												/* 33 */ 	"String conversion error",
												/* 34 */    "GenericDef.checkFieldSelectionScanVals NOT IMPLEMENTED!",
												/* 35 */	"Function not implemented",
												/* 36 */	"SQL Database Access Layer Error: %1",
												/* 37 */	"DatabaseMetaData connection error: %1",
												/* 38 */	"DatabaseMetaData: Error in schemaExists for schema %1",
												/* 39 */	"DatabaseMetaData: Error in getAllSchemasForTable",
												/* 40 */	"DatabaseMetaData: Error in tableExists for schema %1, table %2",
												/* 41 */	"DatabaseMetaData: Error in getTablesInSchema for schema %1",
												/* 42 */	"DatabaseMetaData: Error in getTableMetaData for schema %1, table %2",
												/* 43 */	"DatabaseMetaData: Error in getTableMetaData for schema %1, tale %2",
												/* 44 */	"DatabaseMetaData: Error in getIndexForTable for schema %1, table %2",
												/* 45 */	"DatabaseMetaData: Error in indexExists for table schema %1, table %2, index schema %3, index %4",
												/* 46 */	"DatabaseMetaData: Error in getIndexMetaData for table schema %1, table %2, index schema %3, index %4",
												/* 47 */	"DatabaseMetaData: Error in getIndexesMetaData for table schema %1, table %2",
												/* 48 */	"DatabaseMetaData: query failed: %1",
												/* 49 */	"Index not found: %1",
												/* 50 */	"The program:%1 is on an undefined panel:%2  WriteFormats=%3  ReadFormats=%4",
												/* 51 */	"Client communication failure",
												/* 52 */	"Client connection to %2 lost: %1",
												/* 53 */	"Connection closed by remote peer",
												/* 54 */	"Handshake failed for incoming connection from %1", 
												/* 55 */	"Unable to create ProxyThread - range full! (%1-%2)",
												/* 56 */	"Failed to connect to Supervisor",
												/* 57 */	"Unable to connect to GenericVM %1:%2",
												/* 58 */	"Unable to connect to Supervisor %1:%2",
												/* 59 */ 	"Unable to connect to %1@%2:%3",
												/* 60 */	"HTTP post too long %1",
												/* 61 */	"The class %1 could not be instantiated.",
												/* 62 */	"The class %1 could not be found.",
												/* 63 */	"SysEntry.getSocket: Ping failed for: %1:%2",
												/* 64 */	"Embedded database error",
												/* 65 */	"Unknown scheme for URI %1",
												/* 66 */	"Attribute is required: %1",											
												/* 67 */	"A '?' must follow the attribute%1",											
												/* 68 */	"Only 'sub' and 'one' is allowed as scope: %1",											
												/* 69 */	"A '?' must follow the scope: %1",											
												/* 70 */	"connectSubs:Timeout while connecting to subsystem",
												/* 71 */	"connectServer:Could not connect to server type %1",
												/* 72 */	"runSubs:All ports in use",
												/* 73 */	"Missing '[protocol]://'",
												/* 74 */	"Invalid port number: %1",
												/* 75 */	"BCI Error: No error message specified in call to MNS920",
												/* 76 */	"Panel %1 could not be located (should be panel %2)",
												/* 77 */	"Record for %1 is null",
												/* 78 */	"BCI Error: %1",
												/* 79 */	"BCI Error",
												/* 80 */	"Loop on panel %1 in Movex, check if option parameter is correct set.",
												/* 81 */	"BCI Mismatch in panelsequence, trying to get panel %1 instead of panel %2.",
												/* 82 */	"BCISession.returnMessage() - Cannot return data from BCISession :",
												/* 83 */	"Unable to run in simulation in batch - CSETLDA needs to be updated!",
												/* 84 */	"End of stream reached after %1 bytes read.",
												/* 85 */	"String length > 65535",
												/* 86 */	"Thread killed on user request",
												/* 87 */	"Failed to create class instance %1, cause: %2",
												/* 88 */	"Failed to open streams",
												/* 89 */	"Could not open OUT socket",
												/* 90 */	"Service %1 not open.",
												/* 91 */	"ClientConnection: Terminated",
												/* 92 */	"Queue overflow",
												/* 93 */	"CHKOBJ called for programs WITH specified library",
												/* 94 */	"RLA File Access: %1",
												/* 95 */	"Error in MvxDBProvider.createMDB when creating mvx.db.dta.%1: %2",
												/* 96 */	"executeTransaction(\"%1\"): no method found matching: public void %2()",
												/* 97 */	"executeTransaction(%1): illegal access",
												/* 98 */	"TRANSACTION ERROR: ",
												/* 99 */	"abortTransaction: no explicit transaction in progress",
												/* 100*/	"TRANSACTION ABORTED",
												/* 101*/	"Transaction lockcounter mismatch! (lc = %1 when calling %2 and lc = %3 when returning to %4)",
												/* 102*/	"No fields in class %1 %2",						
												/* 103*/	"No serializable field %1 in class %2:%3",						
												/* 104*/	"Non serializable field %1 in class %2:%3",						
												/* 105*/	"REQUESTED DUMPLOG: %1",						
												/* 106*/	"Method P%1INZ not found",						
												/* 107*/	"Method P%1DSP not found",						
												/* 108*/	"Method P%1CHK not found",						
												/* 109*/	"Method P%1UPD not found",						
												/* 110*/	"Interactive.PxUPD() - Failed to save state",
												/* 111 */	"The program:%1 is on a picMethod that does not exist. On panel:%2 method:%3",
												/* 112 */	"Current panel is 'P', but PPINZ() is not declared by %1",
												/* 113 */	"PERROR: The panel %1 nor the panel P exist.",
												/* 114 */	"StackDump",
												/* 115 */	"Unable to open Partner-referenced file stream to unopened stream type: %1",
												/* 116 */	"Could not create streamfile (wrong status in CCTLSF - MNS204: %1) for %2",
												/* 117 */	"Could not create streamfile (no record found in CCTLSF - MNS204) for %1",
												/* 118 */	"Unable to create streamfile on disk (%1)",
												/* 119 */	"Unable to create streamfile, unable to write in directory %1",												
												/* 120 */	"The output stream (streamfile) %1 returned error",
												/* 121 */	"Deprecated: setColumnData( long [] desc, int offset, int count)",
												/* 122 */	"Deprecated: setParameterData( long [] desc, int offset, int count)",
												/* 123 */	"Schema must be not null",
												/* 124 */	"Table name must be not null",
												/* 125 */	"Could not load connection library: %1",
												/* 126 */	"Too old version (%1) of MVXSQL detected, please update to at least %2",
												/* 127 */	"Too old version (%1) of MVXOCI detected, please update to at least 1.28",
												/* 128 */	"RLA library not loaded",
												/* 129 */  "Program parameter mismatch (caller: %1, callee: %2)",
												/* 130 */  "RLAFile.open:%1\nDatabase interface recordLen=%2.\nCheck physical file %3 and compare record length against interface!",
												/* 131 */  "MvxStarter: %1 is configured, but no certificate dname is specified",
												/* 132 */  "Handshake failed for outgoing connection to %1",
												/* 133 */  "Unexpected end of stream (blob read stream) while sending streamed blob with known size",
												/* 134 */  "Unable to decompress zipped MI transaction data",
												/* 135 */  "Aggregate is not possible on file %1 since it has been modified in a transaction context",
												/* 136 */  "Aggregate is not possible on %1 for the target file type (%2)",
												/* 137 */  "FieldSelection/Expression refers to field (%1) that doesn't exist in %2",
												/* 138 */  "The database interface %1 doesn't have a logical file named '%2'",
												/* 139 */  "Unable to perform cleanup of OUT interface"

										};

	/**
	 * Runs once, when the class loads. A later change to the directory setting is not picked up by
	 * this class.
	 */
	static 
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();		
		enableMsgCount = mdir.getPersistentCountersCountErrorMsg();
	}

/***** FND0001 *************************************************
* Illegal initial capacity: %1
*	arg1 : same as %1
**************************************************************/

	public static String	FND0001(	int	arg1	)
	{
		// The int is converted here. For example, -5 gives "[FND0001] Illegal initial capacity:
		// -5".
		return
			resolve(1, new String[]
			{
				String.valueOf( arg1 )
			});
	}

/***** FND0002 *************************************************
* Illegal load factor: %1
*	arg1 : same as %1
**************************************************************/

	public static String	FND0002(	float	arg1	)
	{
		// The float is formatted by String.valueOf, so 0.75f shows as "0.75" and NaN shows as
		// "NaN".
		return
			resolve(2, new String[]
			{
				String.valueOf( arg1 )
			});
	}

/***** FND0003 *************************************************
* Illegal number of partitions. partitions: %1 Legal interval is %2 to %3
*	arg1 : same as %1
*	arg2 : same as %2
*	arg3 : same as %3
**************************************************************/

	public static String	FND0003(	String	arg1,
														String	arg2,
														String	arg3	)
	{
		// The arguments fill %1, %2 and %3 in that order. String.valueOf turns a null argument
		// into the text "null" instead of failing.
		return
			resolve(3, new String[]
			{
				String.valueOf( arg1 ),
				String.valueOf( arg2 ),
				String.valueOf( arg3 )
			});
	}

/***** FND0004 *************************************************
* MvxIntHashtable: Integer.MIN_VALUE not allowed
**************************************************************/

	public static String	FND0004(	)
	{
		// A null parameter array skips substitution, so the text is returned exactly as stored,
		// after the "[FND0004] " prefix.
		return
			resolve(4, null );
	}

/***** FND0005 *************************************************
* Mode already set %1
*	arg1 : same as %1
**************************************************************/

	public static String	FND0005(	int	arg1	)
	{
		return
			resolve(5, new String[]
			{
				String.valueOf( arg1 )
			});
	}

/***** FND0006 *************************************************
* Invalid key mode %1
*	arg1 : same as %1
**************************************************************/

	public static String	FND0006(	int	arg1	)
	{
		// The key mode is printed as a plain decimal int.
		return
			resolve(6, new String[]
			{
				String.valueOf( arg1 )
			});
	}

/***** FND0007 *************************************************
* Transaction nesting level exceeds maximum (which is 3).
**************************************************************/

	public static String	FND0007(	)
	{
		// The limit of 3 is fixed in the stored text and is not passed in. A different limit needs
		// the idStrings entry changed as well.
		return
			resolve(7, null );
	}

/***** FND0008 *************************************************
* Invalid transaction server call sequence (internal).
**************************************************************/

	public static String	FND0008(	)
	{
		return
			resolve(8, null );
	}
	
/***** FND0009 *************************************************
* TRANSACTION TERMINATED
**************************************************************/

	public static String	FND0009(	)
	{
		return
			resolve(9, null );
	}	


/***** FND0010 *************************************************
* It is not possible to read from a join file (%1) when one or more of its inner tables (%2) have been modified in a transaction context.
* 	arg1	file	
*	arg2	innerTable
**************************************************************/

	public static String	FND0010(	String	arg1	
									,	String	arg2	)
	{
		// arg1 fills the file slot and arg2 fills the inner table slot. Swapping them swaps the
		// names in the text.
		return
			resolve(10, new String[]
			{
				String.valueOf( arg1 )
			,	String.valueOf( arg2 )
			});
	}

/***** FND0011 *************************************************
* It is not possible to read from a multiple record format file (%1) when one or more of its inner tables (%2) have been modified (specifically: records have been deleted) in a transaction context.
* 	arg1	file	
*	arg2	innerTable
**************************************************************/
	public static String	FND0011(	String	arg1	
										,	String	arg2	)
	{
		// Same argument order as FND0010: the file first, then the inner table.
		return
			resolve(11, new String[]
			{
				String.valueOf( arg1 )
			,	String.valueOf( arg2 )
			});
	}

/***** FND0012 *************************************************
* Update with non-unique key is not allowed.
**************************************************************/

	public static String	FND0012(	)
	{
		return
			resolve(12, null );
	}

/***** FND0013 *************************************************
* Attempt to restart transaction %1 failed, transaction already in progress.
*	arg1 : same as %1
**************************************************************/

	public static String	FND0013(	String	arg1	)
	{
		// Differs from FND0015 only in saying "restart", so pick the id that matches the operation
		// that failed.
		return
			resolve(13, new String[]
			{
				String.valueOf( arg1 )
			});
	}

/***** FND0014 *************************************************
* Attempt to end transaction failed, no explicit transaction in progress.
**************************************************************/

	public static String	FND0014(	)
	{
		return
			resolve(14, null );
	}

/***** FND0015 *************************************************
* Attempt to start transaction %1 failed, transaction already in progress.
*	arg1 : same as %1
**************************************************************/

	public static String	FND0015(	String	arg1	)
	{
		// A null transaction name appears as "null".
		return
			resolve(15, new String[]
			{
				String.valueOf( arg1 )
			});
	}

/***** FND0016 *************************************************
* Database operation failed %1
*	arg1 : same as %1
**************************************************************/

	public static String	FND0016(	String	arg1	)
	{
		return
			resolve(16, new String[]
			{
				String.valueOf( arg1 )
			});
	}

/***** FND0017 *************************************************
* TransactionClient: TRANSACTION SERVER NOT RESPONDING
**************************************************************/

	public static String	FND0017(	)
	{
		return
			resolve(17, null );
	}

/***** FND0018 *************************************************
* TransactionClient: CONNECTION TO SERVER LOST: %1
*	arg1 : same as %1
**************************************************************/

	public static String	FND0018(	String	arg1	)
	{
		// The lost-connection detail is passed as given; it can contain any text.
		return
			resolve(18, new String[]
			{
				String.valueOf( arg1 )
			});
	}

/***** FND0019 *************************************************
* SmartCache.Key: immutable instance modified
**************************************************************/

	public static String	FND0019(	)
	{
		return
			resolve(19, null );
	}


/***** FND0020 *************************************************
* Trying to release a null token.
**************************************************************/

	public static String	FND0020(	)
	{
		return
			resolve(20, null );
	}
			
/***** FND0021 *************************************************
* Error when updating record in RAM. Index out of bounds!
**************************************************************/

	public static String	FND0021()
	{
		return
			resolve(21, null );
	}
	
/***** FND0022 *************************************************
* Error when updating record in RAM. Record format mismatch
**************************************************************/

	public static String	FND0022()
	{
		return
			resolve(22, null );
	}	
	
	/***** FND0023 *************************************************
	* Record LOCK timeout: %1
	*	arg1 : same as %1
	**************************************************************/

	public static String	FND0023(	String	arg1	)
	{
		// The timeout detail is inserted unchanged.
		return
			resolve(23, new String[]
			{
				String.valueOf( arg1 )
			});
	}
		
	
	/***** FND0024 *************************************************
	* %1 UPDAT FAILURE, DUPLICATE KEY!\nTried to UPDAT file:%2
	*	arg1	dbName	
	*	arg2	fileName
	**************************************************************/

	public static String	FND0024(String dbName, String fileName	)
	{
		// The stored text holds a newline, so the result spans two lines. For example, ("DB1",
		// "F1") gives "[FND0024] DB1 UPDAT FAILURE, DUPLICATE KEY!" followed by "Tried to UPDAT
		// file:F1".
		return
			resolve(24, new String[]
			{
				String.valueOf( dbName )
			,	String.valueOf( fileName )
			});
	}
	
	/***** FND0025 *************************************************
	* %1 RLA checkErrno() an unknown error occured:%2 %3
	**************************************************************/

	public static String	FND0025(String msg, int errno,String dbError )
	{
		// The order is message, errno, database error. errno is printed as a decimal int, for
		// example 42 gives "occured:42 ".
		return
			resolve(25, new String[]
			{
				String.valueOf( msg )
			,	String.valueOf( errno )			
			,   String.valueOf( dbError )
			});
	}
	
	
	/***** FND0026 *************************************************
	* Failed to aggregate: no column named '%1' in %2
	*	arg1 : colName
	*  arg2:  file
	**************************************************************/

	public static String	FND0026(	String	arg1, String file	)
	{
		// The stored text already puts single quotes around %1, so pass the column name without
		// quotes.
		return
			resolve(26, new String[]
			{
				String.valueOf( arg1 ),
				String.valueOf( file)
			});
	}	
		
	
	/***** FND0027 *************************************************
	* Attempt to update unlocked record.
	**************************************************************/

	public static String	FND0027()
	{
		return
			resolve(27, null );
	}	
	
	/***** FND0028 *************************************************
	* Probably duplicate key on WRITE %1 Error message from database:%2
	*	arg1 : fileName
	*	arg2 : msg
	**************************************************************/

	public static String	FND0028(	String	arg1	, String msg)
	{
		// The database message is appended after "database:" with no space in between.
		return
			resolve(28, new String[]
			{
				String.valueOf( arg1 ),
				String.valueOf( msg)
			});
	}	
		
	/***** FND0029 *************************************************
	* Attempt to delete unlocked record.
	**************************************************************/

	public static String	FND0029()
	{
		return
			resolve(29, null );
	}

	/***** FND0030 *************************************************
	* Open queries (on join files and/or modified files) are not permitted in a transaction context.
	**************************************************************/

	public static String	FND0030()
	{
		return
			resolve(30, null );
	}
	
	/***** FND0031 *************************************************
	* Hybrid/RLA executeRead() unexpected operation
	**************************************************************/

	public static String	FND0031()
	{
		return
			resolve(31, null );
	}
	
	/***** FND0032 *************************************************
	* MOP database interface %1 is too old, new interface must be generated using generator version 12.1.9 or higher.
	**************************************************************/

	public static String	FND0032(String databaseName)
	{
		// The generator version in the text is fixed; only the database interface name is passed
		// in.
		return
			resolve(32, new String[] {
				String.valueOf( databaseName )
			});
	}
	
	/***** FND0033 *************************************************
	* String conversion error
	**************************************************************/

	public static String	FND0033()
	{
		return
			resolve(33, null );
	}	
	
	/***** FND0034 *************************************************
	* GenericDef.checkFieldSelectionScanVals NOT IMPLEMENTED!
	**************************************************************/

	public static String	FND0034()
	{
		return
			resolve(34, null );
	}
	
	/***** FND0035 *************************************************
	* Function not implemented
	**************************************************************/

	public static String	FND0035()
	{
		return
			resolve(35, null );
	}	
	
	
	/***** FND0036 *************************************************
	* SQL Database Access Layer Error: %1
	* arg1 : expl
	**************************************************************/

	public static String	FND0036(String expl)
	{
		return
			resolve(36, new String[] {
				String.valueOf( expl )
			});
	}	
	
	/***** FND0037 *************************************************
	* DatabaseMetaData connection error: %1
	* arg1 : expl
	**************************************************************/

	public static String	FND0037(String expl)
	{
		return
			resolve(37, new String[] {
				String.valueOf( expl )
			});
	}
	
	/***** FND0038 *************************************************
	* DatabaseMetaData: Error in schemaExists for schema %1
	* arg1 : schemaName
	**************************************************************/

	public static String	FND0038(String schemaName)
	{
		return
			resolve(38, new String[] {
				String.valueOf( schemaName )
			});
	}	
	
	/***** FND0039 *************************************************
	* DatabaseMetaData: Error in getAllSchemasForTable
	**************************************************************/

	public static String	FND0039()
	{
		return
			resolve(39, null );
	}	
	
	/***** FND0040 *************************************************
	* DatabaseMetaData: Error in tableExists for schema %1, table %2
	* arg1 : schemaName
	* arg2 : tableName
	**************************************************************/

	public static String	FND0040(String schemaName, String tableName)
	{
		// Schema fills %1 and table fills %2. The same order holds for FND0042, FND0043, FND0044
		// and FND0047.
		return
			resolve(40, new String[] {
				String.valueOf( schemaName )
			,String.valueOf( tableName)				
			});
	}		
	
	/***** FND0041 *************************************************
	* DatabaseMetaData: Error in getTablesInSchema for schema %1
	* arg1 : schemaName
	**************************************************************/

	public static String	FND0041(String schemaName)
	{
		return
			resolve(41, new String[] {
				String.valueOf( schemaName )
			});
	}			
	
	/***** FND0042 *************************************************
	* DatabaseMetaData: Error in getTableMetaData for schema %1, table %2
	* arg1 : schemaName
	* arg2 : tableName
	**************************************************************/

	public static String	FND0042(String schemaName, String tableName)
	{
		return
			resolve(42, new String[] {
				String.valueOf( schemaName )
			,String.valueOf( tableName)				
			});
	}			
	
	
	/***** FND0043 *************************************************
	* DatabaseMetaData: Error in getTableMetaData for schema %1, tale %2
	* arg1 : schemaName
	* arg2 : tableName
	**************************************************************/

	public static String	FND0043(String schemaName, String tableName)
	{
		return
			resolve(43, new String[] {
				String.valueOf( schemaName )
			,String.valueOf( tableName)				
			});
	}		
	
	/***** FND0044 *************************************************
	* DatabaseMetaData: Error in getIndexForTable for schema %1, table %2
	* arg1 : schemaName
	* arg2 : tableName
	**************************************************************/

	public static String	FND0044(String schemaName, String tableName)
	{
		return
			resolve(44, new String[] {
				String.valueOf( schemaName )
			,String.valueOf( tableName)				
			});
	}			
	
	
	/***** FND0045 *************************************************
	* DatabaseMetaData: Error in indexExists for table schema %1, table %2, index schema %3, index %4
	* arg1 : schemaName
	* arg2 : tableName
	* arg3 : indexSchema
	* arg4 : indexName
	**************************************************************/

	public static String	FND0045(String schemaName, String tableName, String schemaIndex, String indexName)
	{
		// The four values map in order to table schema, table, index schema and index name.
		return
			resolve(45, new String[] {
				String.valueOf( schemaName )
			,String.valueOf( tableName)	
			,String.valueOf(schemaIndex)
			,String.valueOf(indexName)
			});
	}				
	
	/***** FND0046 *************************************************
	* DatabaseMetaData: Error in getIndexMetaData for table schema %1, table %2, index schema %3, index %4
	* arg1 : schemaName
	* arg2 : tableName
	* arg3 : indexSchema
	* arg4 : indexName
	**************************************************************/

	public static String	FND0046(String schemaName, String tableName, String schemaIndex, String indexName)
	{
		return
			resolve(46, new String[] {
				String.valueOf( schemaName )
			,String.valueOf( tableName)	
			,String.valueOf(schemaIndex)
			,String.valueOf(indexName)
			});
	}						
		
	
	/***** FND0047 *************************************************
	* DatabaseMetaData: Error in getIndexesMetaData for table schema %1, table %2
	* arg1 : schemaName
	* arg2 : tableName
	**************************************************************/

	public static String	FND0047(String schemaName, String tableName)
	{
		return
			resolve(47, new String[] {
				String.valueOf( schemaName )
			,String.valueOf( tableName)				
			});
	}		
		
	
	/***** FND0048 *************************************************
	* DatabaseMetaData: query failed: %1
	* arg1 : query
	**************************************************************/

	public static String	FND0048(String query)
	{
		return
			resolve(48, new String[] {
				String.valueOf( query )
			});
	}		
		
	/***** FND0049 *************************************************
	* Index not found: %1
	* arg1 : queried index
	**************************************************************/

	public static String	FND0049(String query)
	{
		return
			resolve(49, new String[] {
				String.valueOf( query )
			});
	}
	
	/***** FND0050 *************************************************
	* The program:%1 is on an undefined panel:%2  WriteFormats=%3  ReadFormats=%4
	* arg1 : program
	* arg2 : panel
	* arg3 : writeFmt
	* arg4 : readFmt
	**************************************************************/
	public static String	FND0050(String program, char panel, String writeFmt, String readFmt)
	{
		// The panel is a char, shown as a one-character string. The stored text has two spaces
		// before each of WriteFormats and ReadFormats.
		return
			resolve(50, new String[] {
				String.valueOf( program )
			,String.valueOf( panel)				
			,String.valueOf( writeFmt)				
			,String.valueOf( readFmt)				
			});
	}	
	
	/***** FND0051 ************************************************
	 * Client communication failure 
	**************************************************************/
	public static String FND0051() 
	{
		return resolve(51, null);
	}
	
	/***** FND0052 ************************************************
	 * Client connection to %2 lost: %1
	 * arg1 : msg
	 * arg2 : remoteAddr
	**************************************************************/
	
	public static String FND0052(String message, String remoteAddr) {
		// The text places %2 before %1, so the address appears first even though it is the second
		// argument. For example, ("reset", "hostA") gives "Client connection to hostA lost:
		// reset".
		return resolve(52, new String[] {
				String.valueOf(message),String.valueOf(remoteAddr)
		});
	}
	
	/***** FND0053 ************************************************
	 * Connection closed by remote peer
	**************************************************************/
	public static String FND0053() {
		return resolve(53,null);
	}
	
	/***** FND0054 ************************************************
	 * Handshake failed for incoming connection from %1
	**************************************************************/
	public static String FND0054(String addr) {
		// The address is converted with String.valueOf, so null shows as "null". FND0132 is the
		// matching text for outgoing connections.
		return resolve(54, new String[] {String.valueOf(addr)});
	}
	
	/***** FND0055 ************************************************
	 * Unable to create ProxyThread - range full! (%1-%2)
	**************************************************************/
	public static String FND0055(int from,int to) {
		// Both bounds are printed as decimal ints, for example (100, 199) gives "(100-199)".
		return resolve(55, new String[] {String.valueOf(from), String.valueOf(to)});
	}	
	
	/***** FND0056 ************************************************
	 * Failed to connect to Supervisor
	**************************************************************/
	public static String FND0056(){
		return resolve(56, null);
	}
	
	/***** FND0057 ************************************************
	 * Unable to connect to GenericVM %1:%2 
	**************************************************************/
	public static String FND0057(String host,int port){
		// Host and port are joined as "host:port". FND0058 and FND0063 use the same layout.
		return resolve(57, new String[] {String.valueOf(host),String.valueOf(port)});
	}
	
	/***** FND0058 ************************************************
	 * Unable to connect to Supervisor %1:%2 
	**************************************************************/
	public static String FND0058(String host,int port){
		return resolve(58, new String[] {String.valueOf(host),String.valueOf(port)});
	}		
	
	
	/***** FND0059 ************************************************
	 * Unable to connect to %1@%2:%3
	 **************************************************************/
	public static String FND0059(String proxyId,String host,int port){
		// For example, ("p1", "hostA", 8080) gives "Unable to connect to p1@hostA:8080".
		return resolve(59, new String[] {String.valueOf(proxyId),String.valueOf(host),String.valueOf(port)});
	}		
	
	/***** FND0060 ************************************************
     * HTTP post too long %1
     **************************************************************/
    public static String FND0060(int contentLength){
        // The content length is printed as a decimal int.
        return resolve(60, new String[] {String.valueOf(contentLength)});
    }
    
    /***** FND0061 ************************************************
    * The class %1 could not be instantiated.
    * arg1 : reason
    **************************************************************/
    public static String FND0061(String reason)
    {
        return resolve(61,new String[]{String.valueOf(reason)});
    }
    
    /***** FND0062 ************************************************
    * The class %1 could not be found.
    * arg1 : className
    **************************************************************/
    public static String FND0062(String className)
    {
        return resolve(62,new String[]{String.valueOf(className)});
    }
    /***** FND0063 ************************************************
    * SysEntry.getSocket: Ping failed for: %1:%2
    **************************************************************/

    public static String FND0063(String host, int port)
    {
       return resolve(63, new String[] {
           String.valueOf(host),String.valueOf(port)
       });
    }
    /***** FND0064 ************************************************
     * Embedded database error
     **************************************************************/
    public static String FND0064() {
    	return resolve(64,null);
    }
    
    /***** FND0065 ************************************************
     * Unknown scheme for URI %1
     **************************************************************/
    public static String FND0065(String uri) {
    	// From here on, many methods pass their String arguments unconverted. resolve still turns
    	// a null element into "null" when it substitutes it.
    	return resolve(65,new String[] { uri });
    }
    
    /***** FND0066 ************************************************
     * Attribute is required: %1
     **************************************************************/
    public static String FND0066(String attrib) {
    	return resolve(66,new String[] { attrib });
    }    

    /***** FND0067 ************************************************
     * A '?' must follow the attribute%1
     **************************************************************/
    public static String FND0067(String attrib) {
    	// The stored text has no space before %1, so the value is joined directly to the word
    	// "attribute".
    	return resolve(67,new String[] { attrib });
    }  
    
    /***** FND0068 ************************************************
     * Only 'sub' and 'one' is allowed as scope: %1
     **************************************************************/
    public static String FND0068(String attrib) {
    	return resolve(68,new String[] { attrib });
    }  
    
    /***** FND0069 ************************************************
     * A '?' must follow the scope: %1
     **************************************************************/
    public static String FND0069(String scope) {
    	return resolve(69,new String[] { scope });
    }      
    
    /***** FND0070 ************************************************
     * connectSubs:Timeout while connecting to subsystem
     **************************************************************/
    public static String FND0070() {
    	return resolve(70,null);
    }          
    
    /***** FND0071 ************************************************
     * connectServer:Could not connect to server type %1
     **************************************************************/
    public static String FND0071(int type) {
    	return resolve(71,new String[] {String.valueOf(type)});
    }            

    /***** FND0072 ************************************************
     * runSubs:All ports in use
     **************************************************************/
    public static String FND0072() {
    	return resolve(72,null);
    }           

    /***** FND0073 ************************************************
     * Missing '[protocol]://'
     **************************************************************/
    public static String FND0073() {
    	return resolve(73,null);
    }   
    
    /***** FND0074 ************************************************
     * Invalid port number: %1
     **************************************************************/    
    public static String FND0074(String port) {
    	// The port is kept as the text that failed to parse, so any input can be shown.
    	return resolve(74,new String[] { port });
    } 

    /***** FND0075 ************************************************
     * BCI Error: No error message specified in call to MNS920
     **************************************************************/        
    public static String FND0075() {
    	return resolve(75,null);
    }  
    
    /***** FND0076 ************************************************
     * Panel %1 could not be located (should be panel %2)
     **************************************************************/        
    public static String FND0076(char p1, char p2) {
    	// Both panels are chars. For example, ('B', 'A') gives "Panel B could not be located
    	// (should be panel A)".
    	return resolve(76,new String[] {String.valueOf(p1),String.valueOf(p2)});
    }     
    
    /***** FND0077 ************************************************
     * Record for %1 is null
     **************************************************************/        
    public static String FND0077(String panel) {
    	return resolve(77,new String[] {String.valueOf(panel)});
    }   

    /***** FND0078 ************************************************
     * BCI Error: %1
     **************************************************************/        
    public static String FND0078(String panel) {
    	return resolve(78,new String[] {String.valueOf(panel)});
    }   

    /***** FND0079 ************************************************
     * BCI Error
     **************************************************************/        
    public static String FND0079() {
    	return resolve(79,null);
    }   

    /***** FND0080 ************************************************
     * Loop on panel %1 in Movex, check if option parameter is correct set.
     **************************************************************/        
    public static String FND0080(char p1) {
    	return resolve(80,new String[] {String.valueOf(p1)});
    }   
    
    /***** FND0081 ************************************************
     * BCI Mismatch in panelsequence, trying to get panel %1 instead of panel %2.
     **************************************************************/        
    public static String FND0081(char p1, char p2) {
    	// p1 is the panel being requested and p2 is the one expected in the sequence.
    	return resolve(81,new String[] {String.valueOf(p1),String.valueOf(p2)});
    }  
    
    /***** FND0082 ************************************************
     * BCISession.returnMessage() - Cannot return data from BCISession :
     **************************************************************/        
    public static String FND0082() {
    	// The stored text ends with a colon but has no placeholder, so nothing follows the colon
    	// in the result.
    	return resolve(82,null);
    }  

    /***** FND0083 ************************************************
     * Unable to run in simulation in batch - CSETLDA needs to be updated!
     **************************************************************/        
    public static String FND0083() {
    	return resolve(83,null);
    }  
    
    /***** FND0084 ************************************************
     * End of stream reached after %1 bytes read.
     **************************************************************/        
    public static String FND0084(int eofPos) {
    	// The byte count is printed as a decimal int.
    	return resolve(84,new String[] {String.valueOf(eofPos)});
    } 
    
    /***** FND0085 ************************************************
     * String length > 65535
     **************************************************************/        
    public static String FND0085() {
    	// The 65535 limit is fixed in the stored text and is not passed in.
    	return resolve(85,null);
    }  
    
    /***** FND0086 ************************************************
     * Thread killed on user request
     **************************************************************/        
    public static String FND0086() {
    	return resolve(86,null);
    }  
    
    /***** FND0087 ************************************************
     * Failed to create class instance %1, cause: %2
     **************************************************************/        
    public static String FND0087(String obj,String cause) {
    	// The object name and the cause are both inserted raw, so a null value shows as "null".
    	return resolve(87,new String[] { obj,cause });
    }   
    
    /***** FND0088 ************************************************
     * Failed to open streams
     **************************************************************/        
    public static String FND0088() {
    	return resolve(88,null);
    }  
    
    /***** FND0089 ************************************************
     * Could not open OUT socket
     **************************************************************/        
    public static String FND0089() {
    	return resolve(89,null);
    }  
    
    /***** FND0090 ************************************************
     * Service %1 not open.
     **************************************************************/        
    public static String FND0090(String serviceName) {
    	return resolve(90, new String [] { serviceName });
    }  
    
    /***** FND0091 ************************************************
     * ClientConnection: Terminated
     **************************************************************/        
    public static String FND0091() {
    	return resolve(91, null);
    }  
    
    /***** FND0092 ************************************************
     * Queue overflow
     **************************************************************/        
    public static String FND0092() {
    	return resolve(92, null);
    }
    
    /***** FND0093 ************************************************
     * CHKOBJ called for programs WITH specified library
     **************************************************************/        
    public static String FND0093() {
    	return resolve(93, null);
    }
    
    /***** FND0094 ************************************************
     * RLA File Access: %1
     **************************************************************/        
    public static String FND0094(String expl) {
    	return resolve(94, new String [] {expl});
    }    
    
    /***** FND0095 ************************************************
     * Error in MvxDBProvider.createMDB when creating mvx.db.dta.%1: %2
     **************************************************************/        
    public static String FND0095(String fileNumber, String appEx) {
    	// The file number goes after "mvx.db.dta." with no separator, and the exception text
    	// follows after the colon.
    	return resolve(95, new String [] { fileNumber, appEx });
    }  
    
    /***** FND0096 ************************************************
     * executeTransaction(\"%1\"): no method found matching: public void %2()
     **************************************************************/        
    public static String FND0096(String className, String methodName) {
    	// The class name appears inside double quotes and the method name inside "public void
    	// %2()".
    	return resolve(96, new String [] { className, methodName });
    }   
    
    /***** FND0097 ************************************************
     * executeTransaction(%1): illegal access
     **************************************************************/        
    public static String FND0097(String clname) {
    	return resolve(97, new String [] { clname });
    }  
    
    /***** FND0098 ************************************************
     * TRANSACTION ERROR:
     **************************************************************/        
    public static String FND0098() {
    	// The stored text ends with a colon and a space but has no placeholder.
    	return resolve(98, null);
    }    
    
    /***** FND0099 ************************************************
     * abortTransaction: no explicit transaction in progress
     **************************************************************/        
    public static String FND0099() {
    	return resolve(99, null);
    }   
    
    /***** FND0100 ************************************************
     * TRANSACTION ABORTED
     **************************************************************/        
    public static String FND0100() {
    	return resolve(100, null);
    }   

    /***** FND0101 ************************************************
     * Transaction lockcounter mismatch! (lc = %1 when calling %2 and lc = %3 when returning to %4)
     **************************************************************/        
    public static String FND0101(int before, String callmethod, int after, String returnmethod) {
    	// The two lock counts are converted here and the method names go in raw. For example, (2,
    	// "A", 3, "B") gives "(lc = 2 when calling A and lc = 3 when returning to B)".
    	return resolve(101, new String [] { String.valueOf(before), callmethod, String.valueOf(after), returnmethod });
    }
    
    /***** FND0102 ************************************************
     * No fields in class %1 %2
     **************************************************************/        
    public static String FND0102(String clname, String cause) {
    	// The class name and the cause are separated only by a single space.
    	return resolve(102, new String [] {clname, cause });
    }
    
    /***** FND0103 ************************************************
     * No serializable field %1 in class %2:%3
     **************************************************************/        
    public static String FND0103(String field, String clname, String cause) {
    	return resolve(103, new String [] { field, clname, cause });
    }    
    
    /***** FND0104 ************************************************
     * Non serializable field %1 in class %2:%3
     **************************************************************/        
    public static String FND0104(String field, String clname, String cause) {
    	return resolve(104, new String [] { field, clname, cause });
    }  
    
    /***** FND0105 ************************************************
     * REQUESTED DUMPLOG: %1
     **************************************************************/        
    public static String FND0105(String subnr) {
    	return resolve(105, new String [] { subnr });
    }  
    
    /***** FND0106 ************************************************
     * Method P%1INZ not found
     **************************************************************/        
    public static String FND0106(char panel) {
    	// The panel char is placed inside the method name, for example 'E' gives "Method PEINZ not
    	// found". FND0107 to FND0109 do the same with DSP, CHK and UPD.
    	return resolve(106, new String [] { String.valueOf(panel) });
    } 
    
    /***** FND0107 ************************************************
     * Method P%1DSP not found
     **************************************************************/        
    public static String FND0107(char panel) {
    	return resolve(107, new String [] { String.valueOf(panel) });
    } 
    
    
    /***** FND0108 ************************************************
     * Method P%1CHK not found
     **************************************************************/        
    public static String FND0108(char panel) {
    	return resolve(108, new String [] { String.valueOf(panel) });
    } 
    
    /***** FND0109 ************************************************
     * Method P%1UPD not found
     **************************************************************/        
    public static String FND0109(char panel) {
    	return resolve(109, new String [] { String.valueOf(panel) });
    } 
    
    /***** FND0110 ************************************************
     * Interactive.PxUPD() - Failed to save state
     **************************************************************/        
    public static String FND0110() {
    	return resolve(110, null);
    }

    /***** FND0111 ************************************************
     * The program:%1 is on a picMethod that does not exist. On panel:%2 method:%3
     **************************************************************/        
    public static String FND0111(String program, char panel, char method) {
    	// The panel and the method are single chars, converted here. The program name is inserted
    	// raw.
    	return resolve(111, new String [] { program, String.valueOf(panel), String.valueOf(method)});
    }
    
    /***** FND0112 ************************************************
     * Current panel is 'P', but PPINZ() is not declared by %1
     **************************************************************/        
    public static String FND0112(String program) {
    	return resolve(112, new String [] {program});
    }   
    
    /***** FND0113 ************************************************
     * PERROR: The panel %1 nor the panel P exist.
     **************************************************************/        
    public static String FND0113(char panel) {
    	// The panel char is converted here; the stored text names panel P itself.
    	return resolve(113, new String [] { String.valueOf(panel) });
    }

	/***** FND0114 ************************************************
	 * StackDump
	 **************************************************************/        
   public static String FND0114() {
	   return resolve(114, null);
   }    
   
	/***** FND0115 ************************************************
	 * Unable to open Partner-referenced file stream to unopened stream type: %1
	 * %arg1 PartnerStreamTypeFile type
	 **************************************************************/        
   public static String FND0115(String typeName) {
	   return resolve(115, new String [] {typeName});
   }     
      
	/***** FND0116 ************************************************
	 * Could not create streamfile (wrong status in CCTLSF - MNS204: %1) for %2
	 * %arg1 MNS204 status code from streamfile manager
	 * %arg2 order identifier
	 **************************************************************/        
   public static String FND0116(String status, String id) {
	   // The status fills %1 and the order identifier fills %2, matching the parameter order.
	   return resolve(116, new String [] {status, id});
   } 
   
	/***** FND0117 ************************************************
	 * Could not create streamfile (no record found in CCTLSF - MNS204) for %1
	 * %arg1 order identifier
	 **************************************************************/        
   public static String FND0117(String id) {
	   return resolve(117, new String [] {id});
   }     
   
	/***** FND0118 ************************************************
	 * Unable to create streamfile on disk (%1)
	 * %arg1 io expl
	 **************************************************************/        
   public static String FND0118(String ex) {
	   return resolve(118, new String [] {ex});
   }  
   
	/***** FND0119 ************************************************
	 * Unable to create streamfile, unable to write in directory %1
	 * %arg1 documentdir
	 **************************************************************/        
   public static String FND0119(String dir) {
	   return resolve(119, new String [] {dir});
   }   
   
	/***** FND0120 ************************************************
	 * The output stream (streamfile) %1 returned error
	 * %arg1 stream name
	 **************************************************************/        
	public static String FND0120(String strname) {
		return resolve(120, new String [] {strname});
	}   	

	/***** FND0121 ************************************************
	 * Deprecated: setColumnData( long [] desc, int offset, int count)
	 * no args
	 **************************************************************/        
	public static String FND0121() {
		return resolve(121, null);
	}	
	
	/***** FND0122 ************************************************
	 * Deprecated: setParameterData( long [] desc, int offset, int count)
	 * no args
	 **************************************************************/        
	public static String FND0122() {
		return resolve(122, null);
	}			
	
	/***** FND0123 ************************************************
	 * Schema must be not null
	 * no args
	 **************************************************************/        
	public static String FND0123() {
		return resolve(123, null);
	}	

	/***** FND0124 ************************************************
	 * Table name must be not null
	 * no args
	 **************************************************************/        
	public static String FND0124() {
		return resolve(124, null);
	}			

/***** FND0125 ************************************************
 * Could not load connection library: %1
 * arg 1 exception string
 **************************************************************/

	public static String FND0125(String libname) 
	{
		// The parameter is named libname, but the header describes %1 as the exception string.
		// Whatever text is passed is inserted unchanged.
		return resolve(125, new String [] { libname });
	}

	/***** FND0126 ************************************************
	 * Too old version (%1) of MVXSQL detected, please update to at least %2
	 * arg 1 own version arg 2 adapter version expected
	 **************************************************************/

		public static String FND0126(String own, String adapter) 
		{
			// Both the found version and the required version are passed in. FND0127 instead has
			// its minimum version fixed in the text.
			return resolve(126, new String [] { own, adapter });
		}
		
		/***** FND0127 ************************************************
		* Too old version (%1) of MVXOCI detected, please update to at least 1.28
		 * arg 1 own version
		 **************************************************************/

			public static String FND0127(String own) 
			{
				return resolve(127, new String [] { own });
			}
			
	/**
	 * "RLA library not loaded"; this message has no parameters.
	 */
	public static String FND0128() {
		return resolve(128, null);
	}

	/**
	 * The caller fills %1 and the invoked program fills %2. For example, ("A", "B") gives "Program
	 * parameter mismatch (caller: A, callee: B)".
	 */
	public static String FND0129(String callerName, String invokedName) {
		return resolve(129, new String[] { callerName, invokedName });
	}
	
	/**
	 * The stored text holds two newlines, so the result spans three lines. The record length is
	 * converted here and the two names go in raw.
	 */
	public static String FND0130(String fileName, int recordLen, String physicalFileName) {
		return resolve(130, new String[] { fileName, String.valueOf(recordLen), physicalFileName  });
	}
/***** FND0131 ************************************************
 * MvxStarter: %1 is configured, but no certificate dname is specified
 * arg1 : same as %1
 **************************************************************/

	public static String FND0131(String arg1) 
	{
		return resolve(131, new String [] { arg1 });
	}
	
	public static String FND0132(String addr) {
		return resolve(132, new String[] {String.valueOf(addr)});
	}
	/**
	 * Blob stream message; it has no parameters.
	 */
	public static String FND0133() {
		return resolve(133, null);
	}
	/**
	 * Zipped MI data message; it has no parameters.
	 */
	public static String FND0134() {
		return resolve(134, null);
	}

	/***** FND0135 *************************************************
	* Aggregate is not possible on file %1 since it has been modified in a transaction context
	* arg1	: file	
	**************************************************************/

	public static String	FND0135(String file)
	{
		return
				resolve(135, new String[]
				                        {
						String.valueOf( file )
				                        });
	}

	/***** FND0136 *************************************************
	* Aggregate is not possible on %1 for the target file type (%2)
	* arg1	: file
	* arg2	: file type	
	**************************************************************/

	public static String	FND0136(String file, String fileType)
	{
		// The file fills %1 and the file type fills %2, inside parentheses.
		return
				resolve(136, new String[]
				                        {
						String.valueOf( file )
						, String.valueOf( fileType )
				                        });
	}

	/***** FND0137 *************************************************
	* FieldSelection/Expression refers to field (%1) that doesn't exist in %2
	* arg1	: field	
	* arg2	: file
	**************************************************************/

	public static String	FND0137(String field, String file)
	{
		return
				resolve(137, new String[]
				                        {
						String.valueOf( field )
						, String.valueOf( file )
				                        });
	}

	/***** FND0138 *************************************************
	* The database interface %1 doesn't have a logical file named '%2'
	* arg1	: database	
	* arg2	: logical file
	**************************************************************/

	public static String	FND0138(String file, String lf)
	{
		// The database interface fills %1 and the logical file name fills %2, inside single
		// quotes.
		return
				resolve(138, new String[]
				                        {
						String.valueOf( file )
						, String.valueOf( lf )
				                        });
	}

	/***** FND0139 ************************************************
	* Unable to perform cleanup of OUT interface
	**************************************************************/

	public static String	FND0139()
	{
		// This is the last table entry. A new message takes id 140 and needs an idStrings entry at
		// index 140.
		return
				resolve(139, null );
	}

	
/****************************************
  * private resolver method
  ****************************************/

	private static String resolve
	(
		int			id,
		String	[]	params
	)
	{
		// A known id gives "[FND" plus the id padded to four digits, then "] " and the text, with
		// %1..%n replaced by params[0..n-1]. An unknown id gives a "????" form that lists the
		// parameters. The counting step below runs in both cases.
		StringBuffer	msg;
		int				i;

		msg = new	StringBuffer();

		msg.append( "[FND" );

		// Check to see if the message is in this file ...
		if( (id >= 1) && (id < idStrings.length) && (idStrings[ id ] != null) )
		{
			// Pads the id to four digits: 7 gives "0007", 42 gives "0042" and 139 gives "0139". An
			// id of 1000 or more would get no padding.
			if( id < 1000) msg.append( '0' );
			if( id < 100) msg.append( '0' );
			if( id < 10 ) msg.append( '0' );
			msg.append( id );
			msg.append( "] " );
			msg.append( idStrings[ id ] );

			// substitute any parameters (%1, %2, ....)

			for( i=0 ; (params != null) && (i<params.length) ; i++ )
			{
				int	idx;
				// A null element becomes "null". Parameters without a matching placeholder are
				// ignored. A placeholder without a parameter stays in the text as a literal "%n".
				String	value = String.valueOf( params[ i ] );
				// Matching is by plain text, so "%1" would also match the start of "%10". Each
				// later pass scans the whole buffer, so a "%2" inside the value inserted for %1 is
				// replaced in the next pass.
				idx = msg.indexOf( "%"+(i+1) );
				while( idx >= 0 )
				{
					// Exactly two characters are replaced, the "%" and one digit.
					msg = msg.replace( idx, idx+2, value );
					// continue after the inserted text so a value containing the placeholder is not substituted again
					idx = msg.indexOf( "%"+(i+1), idx + value.length() );
				}
			}
		}
		else
		{
			// Used for ids out of range and for null slots. For example, id 200 with {"a"} gives
			// "[FND????] ERROR MESSAGE 200 NOT FOUND. Parameters: %1=a".
			msg.append( "????] ERROR MESSAGE " + id + " NOT FOUND. Parameters: " );

			for( i=0 ; (params != null) && (i<params.length) ; i++ )
			{
				if( i>0 ) msg.append( ", " );
				msg.append( '%' );
				msg.append( i+1 );
				msg.append( '=' );
				msg.append( params[ i ] );
			}
		}
		
		// Counting happens after the text is built and also for unknown ids. Every call therefore
		// counts once, even if the caller discards the text.
		if (enableMsgCount)
		{
			String usid=null; // may be null, counted as empty user
			// On an MvxThread the user comes from that thread; on any other thread it comes from
			// SysParms.getSYUSR().
			if (Thread.currentThread() instanceof MvxThread)
			{
				usid = MvxThread.currentMvxThread().getUid();
			}
			else
			{
				usid = SysParms.getSYUSR();
			}
			if (usid==null)
			{
				usid = "";				
			}
			// Counts per message id and per user.
			AsyncCounter.getInstance().countError(id, usid);
		}

		return msg.toString();
	}
}
