package mvx.db.dal;

import java.lang.reflect.Field;
import java.util.ArrayList;

import mvx.db.common.GenericDef;
import mvx.util.DBString;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxStringTokenizer;

/**
 * This class represents a single DAL task. For example a SELECT task or an UPDATE task.
 * Through the used init methods it can be used for different task types (access groups).
 * The following is used by the various types:
 *  <br> 
 *  - accessType<br> 
 *  - mdb<br> 
 *  - table<br> 
 *  - lf (if 0 it is main file)<br> 
 *  
 * The following is used by selected types:
 * <br>
 *  - pos<br>
 *  - keyVals<br>
 *  - posVals<br>
 *  - scan<br>
 *  - newVals (for inserts, updates)<br>
 *  - selection: the selected fields of the def<br>
 *  - resultData must be returned<br>
 *  - modifiedRecords must be returned<br>
 */

public class DALSubTask 
{
    private DBString query;
    private DALTask parent;
    private int accessType = 0;
    private int accessGroup = -1;
    private String mdb;
    private String table;
    private int lf = 0;
    private MvxRecord keyVals;
    private MvxRecord posVals;
    private MvxRecord newVals;
    private int nrOfKeyVals = 0;
    private int nrOfPosVals = 0;
    private int nrOfNewVals = 0;
    private String scanString;
    private String[] scanDelim = null;
    private int[] scanFields = null;
    private String[][] scanVals = null;
    private char[] scanOps = null;
    private int nrLIKEConds = 0;
    private int wantedNrRecs = 0;
    private int ALWantedNrRecs = 0;
    private int returnedNrRecs = 0;
    private boolean lock = false;
    private byte[] selection;
    private Object[] result;
    private int pos = 0;
    private int modRecords = 0;
    private int openResultSet = 0;
    private int oqfMode = 0;
    private boolean closeRS = true;
    private int accessStrat = 0;
    private GenericDef def;
    private IResultSetDef resultSetDef = null;
    private boolean trace = false;
    private String DALMessage = null;
    private boolean ok = false;
    private int colCount = 0;
    private boolean unique = false;
    private String schema = null;
    private boolean useExtraKeys = false;
    private int currentRF = -1;
    private String[] innerTables = null;
    private int colIndex = -1;
    private boolean list = false;
    private String destTable;
    private boolean clusterIndex = false;
    private boolean nullAllowed = false;
    private boolean tempTableAccess = false;
    private ArrayList dependentTasks = null;
    private int prevTaskNrRecs = 0;
    private boolean prevTaskResult = false;
    private MvxRecord prevTaskKey = null;
    private int subIndex = 0;
    private int depType = 0;
    private boolean queryBuilt = false;
    private int currentOQFIndex = 0;
    private String user = null;
    public final static int NR_RECS_DEP = 1;
    public final static int RESULT_DEP = 2;
    public final static int KEY_DEP = 3;
 
    /**
     * Constructor for an initialized object.
     */
    
    public DALSubTask(DALTask dad)
    {
		parent = dad;
		query = new DBString(DALTask.INIT_LENGTH_QUERY);
    } 	
	
    /**
     * Initializes this task as a select task.
     */

    public void initAsSelectTask(int acctype, String mdb, GenericDef def, 
			 String table, MvxRecord keyVals, MvxRecord posVals, 
			 int lf, int pos, int nrecs, String scan, boolean lock, int openRS, int oqfMode)
    {
		this.clear();
		this.accessType = acctype;
		this.accessGroup = 1;
		this.mdb = mdb;
		this.def = def;
		this.table = table;
		this.keyVals = keyVals;
		this.posVals = posVals;
		this.lf = lf;
		this.pos = pos;
		this.wantedNrRecs = nrecs;
		// ALWantedNrRecs keeps the count given at initialisation, while wantedNrRecs may later be
		// changed through setWantedNrRecs.
		this.ALWantedNrRecs = nrecs;
		this.scanString = scan;
		this.lock = lock;
		this.openResultSet = openRS;
		this.oqfMode = oqfMode;
		if ((def != null) && (keyVals != null))  
			nrOfKeyVals = def.getNrOfKeyFields(keyVals.trim().length, lf);
		if ((def != null) && (posVals != null))  
			nrOfPosVals = def.getNrOfKeyFields(posVals.trim().length, lf);
		if (scanString != null) { 
			resolveScan(scanString);
		}
		// With more than one RF the def supplies the inner table names. A join file instead gets
		// an empty array sized to its join tables, to be filled through setInnerTable.
		if (def != null && def.getNrOfRFs() > 1) {
			this.innerTables = def.getInnerTables();
		}
		else if (def != null && def.isJoinFile(lf)) {
			this.innerTables = new String[def.getJoinTablesEx(lf).length];
		}	
		// Any positive open-result-set mode keeps the result set open after the task.
		if (openRS > 0) {
			closeRS = false;
		}
    }
	
 	public void initAsUpdateTask(int acctype, String mdb, GenericDef def, 
			 String table, int lf, MvxRecord keyVals, String scan, 
			 MvxRecord newVals, byte[] selection, int oqfMode, String user)
    {
		this.clear();
		this.accessType = acctype;
		this.accessGroup = 2;
		this.mdb = mdb;
		this.def = def;
		this.table = table;
		this.lf = lf;
		this.oqfMode = oqfMode;
		this.user = user;
		this.keyVals = keyVals;
		if ((def != null) && (keyVals != null))  
			nrOfKeyVals = def.getNrOfKeyFields(keyVals.trim().length, lf);
		this.scanString = scan;
		if (scanString != null) { 
			resolveScan(scanString);
		}
		this.newVals = newVals;
		this.selection = selection;
		// Access types 2001 and 2002 count every field of the logical file and need a non-null
		// def. Types 2000 and 2004 count the selection entries above 1, or every field when
		// selection is null. All other types count none.
		switch(acctype) {
			case 2001:
			case 2002: 
					nrOfNewVals = def.getNrOfFields(lf);
					break;
			case 2000:	
			case 2004: 
						if (selection == null) {
							nrOfNewVals = def.getNrOfFields(lf);
						}	
						else {
							nrOfNewVals = 0;
							for (int i = 0; i < selection.length; i++) {
									if (selection[i] > 1) nrOfNewVals++;
							}	
						}	
						break;

			default: 
					nrOfNewVals = 0; 
        }
    }
	
 	public void initAsSelectExtTask(int acctype, String mdb, GenericDef def, 
								    String table, DBString query, int lf, int oqfMode, int nrecs)
    {
		this.clear();
		this.accessType = acctype;
		this.accessGroup = 3;
		this.mdb = mdb;
		this.def = def;
		this.table = table;
		// A given query replaces this task's own buffer, so the caller's DBString is shared, not
		// copied. Otherwise the existing buffer is reused empty.
		if (query != null) {
			this.query = query;
		}	
		else {
			this.query.setAppendPos(0);
		}	
		this.lf = lf;
		this.oqfMode = oqfMode;
		// Access type 3004 asks for no records, whatever nrecs says.
		if (acctype == 3004) {
			wantedNrRecs = 0;
		}	
		else {	
			wantedNrRecs = nrecs;
		}	
    }


 	public void initAsNoQueryTask(int acctype, String mdb, GenericDef def, int lf, int oqfMode)
    {
		this.clear();
		this.accessType = acctype;
		this.accessGroup = 4;
		this.mdb = mdb;
		this.def = def;
		this.lf = lf;
		this.oqfMode = oqfMode;
		// -1 marks that no record count applies to this task.
		wantedNrRecs = -1;
    }
	
	public void initAsDBInfoTask(int acctype, String object)
	{
		this.clear();
		this.accessType = acctype;
		this.accessGroup = 5;
		// For access type 5001 the object names a schema; for every other type it names a table.
		if (acctype == 5001) {
			schema = object;
		}	
		else {
			table = object;
		}	
		query.setAppendPos(0);
    }

 	public void initAsDBModifyTask(int acctype, String mdb, 
						 GenericDef def, String table, String destTable, DBString query, 
						 int lf, int oqfMode)
    {
		this.clear();
		this.accessType = acctype;
		this.accessGroup = 6;
		this.mdb = mdb;
		this.def = def;
		this.table = table;
		this.destTable = destTable;
		if (query != null) {
			this.query = query;
		}	
		else {
			this.query.setAppendPos(0);
		}	
		this.lf = lf;
		this.oqfMode = oqfMode;
		// Access type 3004 asks for no records; every other modify type uses -1.
		if (acctype == 3004) {
			wantedNrRecs = 0;
		}
		else {
			wantedNrRecs = -1;
		}	
    }
	

	
	/**
     * Clears the information of a task.
     */
     
	private void clear()
    {
		pos = 0;
		keyVals = null;
		posVals = null;
		newVals = null;
		wantedNrRecs = 0;
		ALWantedNrRecs = 0;
		returnedNrRecs = 0;
		scanString = null;
		lock = false;
		selection = null;
		result = null;
		modRecords = 0;
		openResultSet = 0;
		oqfMode = 0;
		if (query != null) {
			query.setAppendPos(0);
		}	
		// The query key belongs to the parent task, so clearing one sub-task also empties the key
		// that every other sub-task of the same parent sees.
		parent.getQueryKey().setAppendPos(0);
		closeRS = true;
		accessStrat = 0;
		resultSetDef = null;
		nrOfKeyVals = 0;
		nrOfPosVals = 0;
		nrOfNewVals = 0;
		scanDelim = null;
		scanFields = null;
		scanVals = null;
		scanOps = null;
		trace = false;
		DALMessage = null;
		ok = false;
		unique = false;
		schema = null;
		innerTables = null;
		colIndex = -1;	
		list = false;
		this.dependentTasks = null;
		prevTaskNrRecs = 0;
		prevTaskResult = false;
		currentOQFIndex = 0;
		nullAllowed = false;
		clusterIndex = false;
		tempTableAccess = false;
		nrLIKEConds = 0;
		queryBuilt = false;
		user = null;
    }

    /**
     * Returns the used request type for this task.
     * @return  the used access type
     */

    public int getAccessType()
    {
		return accessType;
    } 	
	
    /**
     * Returns the MDB.
     * @return  the MDB
     */

    public String getMDB()
    {
    	return mdb;
    }

    /**
     * Returns the table.
     * @return  the table
     */

    public String getTable()
    {
		return table;
    }

	public void setTable(String table)
	{
		this.table = table;
	}    	

    /**
     * Returns the destination table.
     * @return  the table
     */

    public String getDestTable()
    {
		return destTable;
    }

    /**
     * Returns the logical file.
     * @return the logical file
     */
    public int getLF()
    {
		return lf;
    }    	

    /**
     * Returns the entered key values
     * @return  the entered key values
     */
     
    public MvxRecord getKeyVals()
    {
       	return keyVals;
    }
	
    /**
     * Returns the entered position
     * @return  The entered position
     */
     
    public MvxRecord getPosVals()
    {
       	return posVals;
    }
	
    /**
     * Returns the update data
     * @return  the update data
     */
     
    public MvxRecord getNewVals()
    {
       	return newVals;
    }
	
    /**
     * Returns the wanted number of records
     * @return  the wanted number of records
     */
     
    public int getWantedNrRecs()
    {
       	return wantedNrRecs;
    }
	
	/**
     * Returns the wanted number of records as set at initialization.
     * @return  the wanted number of records
     */
     
    public int getALWantedNrRecs()
    {
       	return ALWantedNrRecs;
    }
    /**
     * Returns the returned number of records
     * @return  the retuned number of records
     */
     
    public int getReturnedNrRecs()
    {
       	return returnedNrRecs;
    }

    /**
     * Changes the wanted number of records
     */
     
    public void setWantedNrRecs(int nr)
    {
		this.wantedNrRecs = nr;
    }		

    /**
     * Changes the returned number of records
     */
     
    public void setReturnedNrRecs(int nr)
    {
		this.returnedNrRecs = nr;
    }		


    /**
     * Returns the lock information
     * @return  the lock information
     */
 	
    public boolean isLockAccess()
    {
       	return lock;
    }

    /**
     * Changes the lock information
     */
     
    public void setLockAccess(boolean b)
    {
		this.lock = b;
    }
	
    /**
     * Returns the selected fields
     * @return  the selected fields
     */

    public byte[] getSelection()
    {
		return selection;
    }

    /**
     * Returns the data of a task. This method must always be used to get the data
     * of a get data access type.
     * @return the records
     */

    public byte[][] getResultData()
    {
		// Only valid when setResultData was given a byte[][]; any other array type throws
		// ClassCastException here.
		return (byte[][])result;
    }
    
    /**
     * Returns the data of a SELECT EXT task. This method must always be used 
     * to get the data of a SELECT EXT task.
     * @return the records
     */

    public DBString[] getDBStringResultData()
    {
		// Only valid when setResultData was given a DBString[]; any other array type throws
		// ClassCastException.
		return (DBString[])result;
    }    

    /**
     * Returns the number of modified records.
     * @return the number of modified records
     */

    public int getNrModifiedRecords()
    {
		return modRecords;
    }
    
    /**
     * Returns whether a result set should be closed.
     * @return  whether to close a result set after the task
     */

    public boolean closeResultSet()
    {
		return closeRS;
    } 
    
    public int getDBAccessStrategy()
    {
		return accessStrat;
    }

    public void setDBAccessStrategy(int strat)
    {
		this.accessStrat = strat;
    }    
	
	/**
     * Returns the generic def of the MDB
     */
    
   public GenericDef getDef()
    {
		return def;
   }
    
    public void setRSDef(IResultSetDef rsDef)
    {
		resultSetDef = rsDef;
		if (rsDef != null) {
			// The result set definition's selection replaces any selection set at initialisation.
			selection = rsDef.getSelection();
		}	
    } 	

	 public IResultSetDef getRSDef()
    {
		return resultSetDef;
    }    
   
    /**
     * Returns the generated query.
     * @return the  query
     */

    public DBString getQuery()
    {
		return query;
    }
    
	public void setQuery(DBString query)
    {
		this.query = query;
    }
	
	public void setQueryKey(DBString key)
    {
		parent.setQueryKey(key);
    }

    public void setQueryKey(String key)
    {
		parent.setQueryKey(key);
    }

    public DBString getQueryKey()
    {
		return parent.getQueryKey();
    }

    public DBString getTraceQuery()
    {
		return parent.getTraceQuery();
    }

    public void setTraceQuery(DBString query)
    {
		parent.setTraceQuery(query);
    }
	

    /**
     * Returns the number of key fields.
     * @return nrOfKeyVals
     */
     
    public int getNrOfKeyVals()
    {
		return nrOfKeyVals;
    } 	
    
    /**
     * Returns the number of position fields.
     * @return nrOfPosVals
     */
     
    public int getNrOfPosVals()
    {
		return nrOfPosVals;
    } 
    
    /**
     * Returns the number of selected fields.
     * @return nrOfNewVals
     */
     
    public int getNrOfNewVals()
    {
		return nrOfNewVals;
    } 
    
    /**
     * Returns the number of values definied within a scanString.
     * @return scanFields.length
     */
     
    public int getNrOfScanVals()
    {
		// Counts conditions, not values: an 'H' or 'I' condition with several values still counts
		// once.
		if (scanFields != null) {
			return scanFields.length;
		}	
		else {
			return 0;
		}	
    }
    
    /**
     * Returns the scan string
     * @return scanString
     */
     
    public String getScanString()
    {
		return scanString;
    }
    
    /**
     * Returns the (and,(,) delimeters of a compund scan condition
     * @return scanDelim
     */
 
    public String[] getScanDelims()
    {
		return scanDelim;
    }
	
    /**
     * Returns the fields to scan
     * @return scanFields
     */
     
    public int[] getScanFields()
    {
		return scanFields;
    }
    
  /**
   * Returns the values of a scan string.
   * The first dimension is the field index and the second the value index. The latter is used
   * on scan conditions like IN.
   * @return scanValues
   */
     
    public String[][] getScanVals()
    {
		return scanVals;
    }
    
    /**
     * Returns the scan operators for the scanValues array
     * @return scanOps
     */
     
    public char[] getScanOp()
    {
		return scanOps;
    }

    /**
     * Sets the data of a task. This method must always be used to set the data
     * of a get data access type.
     * @param records the records
     */

    public void setResultData(Object[] records)
    {
		this.result = records;
    }

    /**
     * Sets the number of modified records. This method must always be used to set the number
     * for an access type which modifies records.
     * @param modRecs the number of modified records
     */

    public void setModifiedRecords(int modRecs)
    {
		this.modRecords = modRecs;
    }

    /**
     * Sets the information, if a result set should be closed after the task
     * has been performed.
     * @param b the information
     */

    public void setCloseRS(boolean b)
    {
		closeRS = b;
    }
	
	
	/**
     * Returns the access group of the sub-task.
     * @return the accessgroup
     */

    public int getAccessGroup()
    {
		return accessGroup;
    }

    /**
     * Parses the tab separated scan string. A plain scan holds triples of field,
     * operator and value; a scan starting with '*' is a compound condition with
     * delimiters between the field conditions.
     */
    private void resolveScan(String scan)
    {
		int nrOfFields = 0;
		MvxStringTokenizer strTok = new MvxStringTokenizer(scan, "\t");
		// An empty scan string throws here, since charAt(0) needs at least one character.
		if (scan.charAt(0) != '*') {
			// Plain scan: tokens come in triples of field, operator and value. Trailing tokens
			// that do not fill a whole triple are ignored.
			nrOfFields = strTok.countTokens()/3;
			scanFields = new int[nrOfFields];
			scanOps = new char[nrOfFields];
			scanVals = new String[nrOfFields][1];  
			String op;
			String scanValue ;
			for (int i = 0; i < nrOfFields; i++) {
				scanFields[i] = Integer.parseInt(strTok.nextToken());
				op = strTok.nextToken();
				if (op.length() != 1) {
					// Operator names are mapped to the same one-character codes that a
					// single-character operator uses directly. The "U" variants get their own
					// codes ('A' to 'G'), and LIKE operators also raise nrLIKEConds.
					if (op.equals("EQ")) scanOps[i] = '0';
					else if (op.equals("NE")) scanOps[i] = '1';
					else if (op.equals("LK")) {
						++nrLIKEConds;
						scanOps[i] = '2';
					}	
					else if (op.equals("GE")) scanOps[i] = '4';
					else if (op.equals("GT")) scanOps[i] = '3';
					else if (op.equals("LT")) scanOps[i] = '5';
					else if (op.equals("LE")) scanOps[i] = '6';
					else if (op.equals("EQU")) scanOps[i] = 'A';
					else if (op.equals("NEU")) scanOps[i] = 'B';
					else if (op.equals("LKU")) {
						++nrLIKEConds;
						scanOps[i] = 'C';
					}	
					else if (op.equals("GEU")) scanOps[i] = 'E';
					else if (op.equals("GTU")) scanOps[i] = 'D';
					else if (op.equals("LTU")) scanOps[i] = 'F';
					else if (op.equals("LEU")) scanOps[i] = 'G';
				}	
				else {
					scanOps[i] = op.charAt(0);
				}
				scanValue = strTok.nextToken();
				// Only LIKE values ('2' and 'C') have their wildcards translated; all other values
				// are stored as given.
				if (scanOps[i] == 'C' || scanOps[i] == '2') {
					scanVals[i][0] = processWildCards(scanValue);
				}
				else {
					scanVals[i][0] = scanValue;	
				}	
			}
		}
		else  {
			if (scan.indexOf('(') >= 0) {
				MvxStringTokenizer para = new MvxStringTokenizer(scan, "(\t");
				int nrParas = (para.countTokens() - 1)*2;
				// Each condition is field, operator and value plus one delimiter token, and the
				// leading '*' fills the delimiter slot of the first one, so n conditions give 4n
				// tokens; "*\t1\t0\tA\t&\t2\t0\tB" has 8 tokens and gives 2 conditions. Tokens
				// added by parentheses are subtracted before dividing.
				nrOfFields = (strTok.countTokens() - nrParas)/4;
			}
			else {
				int nrTok = strTok.countTokens();
				nrOfFields = nrTok/4;
			}				
			// Skips the leading '*' token.
			strTok.nextToken();
			scanDelim = new String[nrOfFields + 1];
			scanFields = new int[nrOfFields];
			scanOps = new char[nrOfFields];
			// Rows start empty and each one is replaced below with its own length.
			scanVals = new String[nrOfFields][0];  
			String tok;
			// One pass more than there are conditions, so delimiters after the last condition,
			// such as closing parentheses, land in scanDelim[nrOfFields]. scanDelim[i] holds the
			// delimiters that come before condition i and is "" when there are none.
			for (int i = 0; i < nrOfFields+1; i++) {
				scanDelim[i] = "";
				tok = strTok.nextToken();
				// A token counts as a delimiter only by its first character; the loop also stops
				// at a null token on the last pass.
				while (tok != null && (tok.charAt(0) == '|' || tok.charAt(0) == '&' || tok.charAt(0) == '(' || tok.charAt(0) == ')')) {
					scanDelim[i] += tok;
					tok = strTok.nextToken();
				}
				if (i != nrOfFields) {
					scanFields[i] = Integer.parseInt(tok);
					// Compound scans take the operator as a single character and never map
					// two-letter names such as "EQ".
					scanOps[i] = strTok.nextToken().charAt(0);

					String tok2 = strTok.nextToken();
					if (scanOps[i] == 'C' || scanOps[i] == '2') {
						++nrLIKEConds;
						scanVals[i] = new String[1]; 
						scanVals[i][0] = processWildCards(tok2);
					}			
					else if (scanOps[i] == 'H' || scanOps[i] == 'I') {
						MvxStringTokenizer scanV = new MvxStringTokenizer(tok2, "\u00FE");
						int nrScanVals = scanV.countTokens();
						scanVals[i] = new String[nrScanVals];
						for (int j = 0; j < nrScanVals; j++) {
							scanVals[i][j] = scanV.nextToken();
						} 	
					} 
					else {
						scanVals[i] = new String[1]; 
						scanVals[i][0] = tok2;
					}	
				}
			}	
		}	
    }
    
    /**
     * Translates user wildcards into SQL LIKE wildcards: '?' becomes '_' and '*' becomes '%', so
     * "AB*?" becomes "AB%_". All other characters, including any '%' or '_' already present, are
     * copied unchanged.
     */
    private String processWildCards(String scanValue)
    {
		
		int length = scanValue.length();
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			char ch = scanValue.charAt(i);
			switch (ch) {
				case '?':	sb.append('_'); break;
				case '*':	sb.append('%'); break;
				default:	sb.append(ch); break;
			}	
		}
		return sb.toString();
    }
    
    public int getPos()
    {
		return pos;	
    }
    
    public boolean isTrace()
	{
		return trace;
	}
	
	public void setTrace(boolean b)
	{
		trace = b;
	}   
    
    /**
 	 * Returns, if current position record must be included to the result set.
 	 * @return include this record.
  	*/
 	
    public boolean includePosRecord()
 	{
 		// Forward access types include the position record only when pos is 1, and reverse types
 		// only when pos is 3. All other types never include it.
 		switch(this.accessType) {
 			case 1001 :
 			case 1002 :
 			case 1005 :
 			case 1006 :
 				if (pos == 1) {
 					return true;
 				}
 				else {
 					return false;
 				}
 			case 1003 :
 			case 1004 :
 			case 1007 :
 			case 1008 :
 				if (pos == 3) {
 					return true;
 				}
 				else {
 					return false;
 				}
			default: return false;			
 		}
 	}	
 	
	/**
  	 * Returns, if current access is a reverse access.
  	 * The control is based on the request type.
  	 * @return if it is a reverse access
 	 */ 
    
 	public boolean isReverseAccess()
 	{
 		switch(this.accessType) {
 			case 1000 :
 			case 1009 :
 				return false;
 			case 1001 :
 			case 1002 :
 			case 1005 :	
 			case 1006 :
 				return false;
 			case 1003 :
 			case 1004 :
 			case 1007 :
 			case 1008 :
 				return true;
			default: return false;			
 		}
 	}	
 	
 	public int getOQFMode()
    {
		return oqfMode;
    }

 	public int getOpenRSMode()
    {
		return openResultSet;
    }
 	
 	
 	public void setOpenRSMode(int mode)
    {
		openResultSet = mode;
		// closeRS always follows the mode: 0 closes the result set and any other value keeps it
		// open.
		if (mode == 0) {
			closeRS = true;
		}	
		else {
			closeRS = false;
		}	
   	}

    public boolean isOk()
    {
		return ok; 
    }
	
	public void setOk(boolean b)
	{
		ok = b;
	}	

    public void setMessage(String message)
    {
		DALMessage = message;
    }
	
	public String getMessage()
	{
		return DALMessage;
	}

   	public void setColCount(int colCount)
    {
		this.colCount = colCount;
    }
	
   	public int getColCount()
    {
		return colCount;
    }
	
	public void setUnique(boolean unique)
	{
		this.unique = unique;
	}
	
	public boolean getUnique()
	{
		return unique;
	}
	
	public void setSchema(String schema)
	{
		this.schema = schema;
	}
	
	public String getSchema()
	{
		return schema;
	}

   	public void setUseExtraKeys(boolean b)
    {
		useExtraKeys = b;
    }
	
	public boolean getUseExtraKeys()
	{
		return useExtraKeys;
	}
	 
	public boolean isOQFAccess()
	{
		switch(accessType) {
			case 3003:
			case 3005:
			case 4004:
				return true;
			default:   return false;
		}
	}	 		 
	
	public boolean isMOPAccess()
	{
		if (def != null && def.getNrOfRFs() > 1) return true;
		else return false;
	}	 
	
	public String getInnerTable(int index)
	{
		// Only the upper bound is checked, so a negative index throws.
		if (innerTables != null && index < innerTables.length) {
			return innerTables[index];
		}	
		return null;
	}
	
	public void setInnerTable(int index, String table)
	{
		if (innerTables != null && index < innerTables.length) {
			innerTables[index] = table;
		}	
	}			
	
	public void setCurrentRF(int index)
	{
		currentRF = index;
	}
	
	public int getCurrentRF()
	{
		return currentRF;
	}
	
	public void setList(boolean b)
	{
		list = b;
	}
	
	public boolean getList()
	{
		return list;
	}
	
	public void setColIndex(int index)
	{
		colIndex = index;
	}
	
	public int getColIndex()
	{
		return colIndex;
	}
	
	public void setDependetTask(DALSubTask task)
	{
		if (dependentTasks == null) {
			dependentTasks = new ArrayList();
		}					
		dependentTasks.add(task);
	}	
	
	public void setPrevTaskNrRecs(int nrRecs)
	{
		prevTaskNrRecs = nrRecs;
	}
	
	public int getPrevTaskNrRecs()
	{
		return prevTaskNrRecs;
	}
	
	public void setPrevTaskResult(boolean b)
	{
		prevTaskResult = b;
	}
	
	public boolean getPrevTaskResult()
	{
		return prevTaskResult;
	}
		
	public void setPrevTaskKey(MvxRecord key)
	{
		// A non-null key replaces keyVals and recomputes nrOfKeyVals. A null key clears only
		// prevTaskKey and leaves keyVals as it was.
		prevTaskKey = key;
		if (key != null) {
			keyVals = key;
			if (def != null) {
				nrOfKeyVals = def.getNrOfKeyFields(keyVals.trim().length, lf);
			}	
		}	 
	}
	
	public MvxRecord getPrevTaskKey()
	{
		return prevTaskKey;
	}	
	
	public int getSubIndex()
	{
		return subIndex;
	}
	
	public void setSubIndex(int index)
	{
		subIndex = index;
	}
	
	public boolean hasDependentTask()
	{
		if (dependentTasks != null) return true;
		else return false;
	}
	
	public boolean isDependent()
	{
		return depType > 0;
	}
	
	public int getDependentType()
	{
		return depType;
	}
	
	public int getDependencyType()
	{
		return depType;
	}
	
	public DALSubTask getDependentTask(int index)
	{
		if (dependentTasks != null) {
			return (DALSubTask)dependentTasks.get(index);
		}	
		return null;
	}	
	
	public int getNrOfDependentTasks()
	{
		if (dependentTasks == null) return 0;
		else return dependentTasks.size();
	}	
	
	public void removeDependentTask(int index)
	{
		if (dependentTasks != null) {
			dependentTasks.remove(index);
			// The list is dropped when it becomes empty, so hasDependentTask reports false again.
			if (dependentTasks.size() == 0) {
				dependentTasks = null;
			}	
		}	
	}	
	
	public void setIsDependent(int type)
	{
		depType = type;
	}
	
	public DALSubTask cloneSelectTask()
	{
		DALSubTask task = new DALSubTask(parent);
		// The current wantedNrRecs is passed on, so the clone's ALWantedNrRecs is the current
		// count, not this task's original one.
		task.initAsSelectTask(accessType, mdb, def, table, keyVals, posVals, 
			 			      lf, pos, wantedNrRecs, scanString, lock, openResultSet, oqfMode);
		// Called after initialisation so that the result set definition's selection and the
		// explicit closeRS replace the values init derived.
		task.setRSDef(resultSetDef);
		task.setCloseRS(closeRS);
		if (innerTables != null) {
			// Copies into the array the clone's init created; names beyond that array's length are
			// dropped.
			for (int i = 0; i < innerTables.length; i++) {
				task.setInnerTable(i, innerTables[i]);
			}	
		}	
		return task;
	}		
	
	public byte[] getSessionID()
	{
		return parent.getSessionID();
	}
	
	public String getSessionName()
	{
		return parent.getSessionName();
	}
	
	public String getTransactionID()
	{
		return parent.getTransactionID();
	}
	
	public int getConnectionType()
	{
		return parent.getConnectionType();
	}
	
	public void setAccessType(int access)
	{
		accessType = access;
		// The group follows from the thousands range of the access type. Types outside 1000 to
		// 6999 leave the group as it was.
		if (accessType >= 1000 && accessType < 2000) {
			this.accessGroup = 1;
		}	
		else if (accessType >= 2000 && accessType < 3000) {
			this.accessGroup = 2;
		}	
		else if (accessType >= 3000 && accessType < 4000) {
			this.accessGroup = 3;
		}	
		else if (accessType >= 4000 && accessType < 5000) {
			this.accessGroup = 4;
		}	
		else if (accessType >= 5000 && accessType < 6000) {
			this.accessGroup = 5;
		}			
		else if (accessType >= 6000 && accessType < 7000) {
			this.accessGroup = 6;
		}	
	}	
	
	public void setCurrentOQFIndex(int index)
	{
		currentOQFIndex = index;
	}	
	
	public int getCurrentOQFIndex()
	{
		return currentOQFIndex;
	}
	
	public void setCluster(boolean c)
	{
		clusterIndex = c;
	}
	
	public boolean isClusterIndex()
	{
		return clusterIndex;
	}
		
    public void setNullAllowed(boolean b)
    {
    	nullAllowed = b;
    }
    
    public boolean isNullAllowed()
    {
        return nullAllowed;
    }
    
    public void setTempTableAccess(boolean b)
    {
    	tempTableAccess = b;
    }    
    
    public boolean isTempTableAccess()
    {
        return tempTableAccess;
    }
    
    public int getNrLikeCondsScan()
    {
    	return nrLIKEConds;
    }
	
	public boolean isQueryBuilt()
	{
		return queryBuilt;
	}		
	
	public void setQueryBuilt(boolean b)
	{
		queryBuilt =  b;
	}		
    
    public String getUser()
    {
    	return user;
    }	

	public void addNewField(int index)
	{
		// Only unselected fields (0) are marked 2, which the update count above treats as
		// selected. Repeated calls for the same index therefore count it once.
		if (selection != null && selection[index] == 0) {
			selection[index] = 2;
			nrOfNewVals++;
		}	
	}

	public String getDumpInfo()
	{
		Field[] fields;
		String dump = "";
		try {
			// Only select and update groups (1 and 2) dump key information.
			switch (this.getAccessGroup()) {
				case 1:
				case 2:
					dump +=  "******KEYS*******\n";
					dump += DALTrace.traceKeyInfo(this, true);
					dump +=  "******************\n";
							break;			
			}
			// Reflection also lists the static fields, including version and the dependency
			// constants.
			fields = this.getClass().getDeclaredFields();
			int nrFields = fields.length;
			int i, j;
			String[] tmp;
			for (i = 0; i<nrFields; i++) {
				dump += fields[i].getName() + ":";
				if (fields[i].get(this) instanceof DBString) {
					dump += "'" + ((DBString)fields[i].get(this)).toString() + "'\n";
				}	
				else if (fields[i].get(this) instanceof String[]) {
					tmp = (String[])fields[i].get(this);
					if (tmp.length == 0) {
						dump += tmp;
					}	
					else {
						j = 0;
						while (j < tmp.length) {
							if (j != 0) {
								dump += ",";
							}	
							dump += tmp[j];
							j++;
						}	
					}	
				}
				else if (fields[i].get(this) instanceof byte[] || 
						 fields[i].get(this) instanceof MvxRecord) {
					byte[] b = null;	
					if (fields[i].get(this) == null) {
						dump += "null\n";
					}	
					else {
						if (fields[i].get(this) instanceof MvxRecord) {
							MvxRecord rec = (MvxRecord)fields[i].get(this);
							b = rec.trim();
						}	
						else {	
							b = (byte[])fields[i].get(this);
						}	
					}
					dump += "\n" + KQLOG.toHex(b) + "\n";					
				}
				else {
					if (fields[i].getName().equals("accessType")) {
							dump += fields[i].get(this) + "(" + DALTask.getAccessByName(accessType) + ")\n";
					}		 
					else {
						dump += fields[i].get(this) + "\n";
					}						 		
				}					 		
			}		
		}
		catch (Throwable t) {}
		return dump;
	}
    
    public static String version =
            "$Revision: /main/DEV_12/SP_12.4.6/10 $";      

    static
    { 
    	// Registers this class and its revision string with the object factory when the class is
    	// loaded.
    	DALObjectFactory.registerClass("mvx.db.dal.DALSubTask", version);
    }
		 
}
