package mvx.db.dal;

import mvx.db.common.GenericDef;
import mvx.util.DBString;

/**
 * Class that builds where-clause during Query building.
 *
 */

public class KeyBuilder
{
    // keys that can be put in the key order property value
    public static final int NEW_FIELDS  = 0;
    public static final int KEY_FIELDS  = 1;
    public static final int POS_FIELDS  = 2;
    public static final int SCAN_FIELDS = 3;
    public static final int SELECT_OMIT_FIELDS = 4;
    public static final int ID_FIELDS = 5; 

    public static final int POS_KEY_STD = 123;
    public static final int POS_KEY_REVERSE = 321;
    
	///////////////////////////////////////////////////////////////////////////
	// instance variables
	///////////////////////////////////////////////////////////////////////////
	protected QueryBuilder  qb = null;
	
    /**
     * Initialize this instance,
     * 
     * @param qb a <code>QueryBuilder</code> .
     */
    public void init(QueryBuilder qb)
    {
        this.qb = qb;
    }
    /**
     * Construct the where-clause of query as a prepared statement.
     *
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> index of query parameters.
     */
	public int buildKey(DALSubTask task)
	{
	    // Parameter indices start at 1, as in JDBC, so the returned value is one more than the
	    // number of parameters appended.
	    int index = 1;
	    task.getAccessType();
	    int [] scanFields = task.getScanFields();
	    DBString query = null;

	    if (task.isTrace()) {
	        query = task.getTraceQuery();
	    } else {
	        query = task.getQuery();
	    }
		// Starts as WHERE, or as AND for a join file in OQF mode 0. Each section switches it to
		// AND once it has appended a condition, so later sections chain onto it.
		DBString operator = new DBString(5);
		// For the standard mvarray_tbl no where is added, only join files
    if (task.getOQFMode() == 0 &&
        task.getDef().isJoinFile(task.getLF()))
		{
			operator.append("AND");
		} else {
			operator.append("WHERE");
		}
		// Sections are emitted in the configured key order. KeyMetaData walks the same order, so
		// parameter metadata lines up with the placeholders written here. NEW_FIELDS and ID_FIELDS
		// add nothing to the where-clause.
		int [] subKeyOrder = DALProperties.getKeyOrder();
		for (int i = 0; i < subKeyOrder.length; i++) {
			switch (subKeyOrder[i]) {
			case KEY_FIELDS:
			    if (task.getNrOfKeyVals() != 0) {
			        index += appendKeyFields(operator, index, task, query);
			    }
				break;

			case POS_FIELDS:
			    // Position fields are only those beyond the key fields. With no more position
			    // values than key values, there is no range condition.
			    if (task.getNrOfPosVals() > task.getNrOfKeyVals()){
			        index += appendPosFields(operator, index, task, query);
			    }
				break;

			case SCAN_FIELDS:
				if (scanFields != null && scanFields.length!=0) {
				    index += appendScanFields(operator, index, task, query);
				}
				break;

			case SELECT_OMIT_FIELDS:
	          if (task.isMOPAccess()) {
	            index += appendSelectOmitMOP(operator, index, task, query);
	          } else {	    
				  index += appendSelectOmit(operator, index, task, query);
	          }
			  break;
			default:
				break;
			}
		}
	    return index;
	}
    /**
     * Construct the key fields of query as a PreparedStatement.
     *
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> number of query parameters added.
     */
    protected int appendKeyFields(DBString operator, int startIndex,
	                           DALSubTask task, DBString query)
    {
		// Adds one equality per key value, joined with AND, and one parameter for each.
		int nrOfKeyVals = task.getNrOfKeyVals();
		GenericDef def = task.getDef();
		int lf = task.getLF();
         
		// Build the query
		query.append(" " + operator.toString() + " ");
	    if (operator.charAt(0) == 'W') {
	        operator.setAppendPos(0);
	        operator.append("AND");
	    }
		for (int i = 0; i < nrOfKeyVals; i++) {
		    if (task.isMOPAccess()) {
		      int rf = task.getCurrentRF();
		      query.append(def.getnRFKeyName(lf, i, rf));
		    } else {
		      qb.appendKeyFieldName(i, task, query);
		    }
			query.append("=");
		    qb.appendField(startIndex, i, 1, task, query);
			if (i != nrOfKeyVals - 1) {
				query.append(" AND ");
			}
		}
		return nrOfKeyVals;
    }
    /**
     * Construct the position fields of query as a PreparedStatement.
     *
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> number of query parameters added.
     */
    protected int appendPosFields(DBString operator, int startIndex,
                                   DALSubTask task, DBString query)
    {
		int nrSetVals = 0;
		int nrOfPosVals = task.getNrOfPosVals();
		int nrOfKeyVals = task.getNrOfKeyVals();
		query.append(" " + operator.toString() + " ");
		if (operator.charAt(0) == 'W') {
		    operator.setAppendPos(0);
		    operator.append("AND");
		}
		// Count of position fields that follow the fixed key fields. With 1 key value and 3
		// position values this is 2.
		int nrPos = nrOfPosVals - nrOfKeyVals;
		boolean split = DALProperties.splitPositionKeyQuery();
		boolean reverse = task.isReverseAccess();
		boolean include = task.includePosRecord();
		// In split mode, access strategy 2 excepted, a single condition covers the first nrPos
		// minus the sub-index position fields. Its parameter count is that same number.
		if (nrPos > 0 && split && 
		        task.getDBAccessStrategy() != 2) {
		    nrSetVals += appendPosValCond(startIndex, nrPos - task.getSubIndex(),
		            reverse, include, task, query, POS_KEY_REVERSE);
		    return nrSetVals;
		}
		// Wraps the OR chain so it binds as one term against the surrounding AND conditions.
		if (nrOfPosVals > 1) {
		    query.append('(');
		}
		
		int posFieldsOrder = DALProperties.getPosFieldsOrder();
		// Builds one term per length, joined with OR. With nrPos 2 the standard order gives (P1>v)
		// OR (P1=v AND P2>v) and takes 1+2 = 3 parameters. The other order emits the longest term
		// first.
		if (posFieldsOrder == POS_KEY_STD) {
		    for (int i = 0; i < nrPos; i++) {
		        if (i != 0) {
		            query.append(" OR ");
		        }
		        nrSetVals += appendPosValCond(startIndex, i + 1, reverse, 
		                include, task, query, posFieldsOrder);
		    }
		} else {
		    for (int i = nrPos; i > 0; i--) {
		        if (i != nrPos) {
		            query.append(" OR ");
		        }
		        nrSetVals += appendPosValCond(startIndex, i, reverse, 
		                include, task, query, posFieldsOrder);
		    }
		}
 		if (nrOfPosVals > 1) {
		    query.append(')');
		}
		return nrSetVals;
    }
    /**
     * Construct the position fields condition of query as a PreparedStatement.
     *
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> number of query parameters added.
     */
    protected int appendPosValCond(int startIndex, int nrOfValsToSet, 
            boolean reverse, boolean include, DALSubTask task, DBString query, int posFieldsOrder)
    {
        int nrSetVals = 0;
        int nrOfKeyVals = task.getNrOfKeyVals();
        int nrOfPosVals = task.getNrOfPosVals();
        GenericDef def = task.getDef();
		int lf = task.getLF();
        query.append('(');

        // Covers position fields from the first non-key field onward. All but the last are
        // compared for equality, and the last takes the range comparison.
        for (int i = nrOfKeyVals; i < nrOfValsToSet + nrOfKeyVals; i++) {
            if (i != nrOfKeyVals) {
                query.append(" AND ");
            }
            // Key field name
            if (task.isMOPAccess()) {
              int rf = task.getCurrentRF();
              query.append(def.getnRFKeyName(lf, i, rf));
            } else {
              qb.appendKeyFieldName(i, task, query);
            }
            if (i + 1 == nrOfValsToSet + nrOfKeyVals) {
                // Forward access on an ascending field (sort order 0), or reverse access on sort
                // order 1, reads greater values. Any other combination reads smaller ones.
                if (def.getKeySortorder(lf, i) == 0    && 
                            reverse == false ||
                    def.getKeySortorder(lf, i) == 1  &&
                            reverse == true) {
                    query.append('>');
                } else {
                    query.append('<');
                }
                // Include the position record itself
                if (include && i + 1 == nrOfPosVals) {
                    query.append('=');
                }
            } else {
                query.append('=');
            }
			qb.appendField(startIndex, i, 2, task, query);
            nrSetVals++;
        }
        query.append(')');
        return nrSetVals;
    }
    /**
     * Construct the scan fields of query as a PreparedStatement.
     *
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> number of scan fields.
     */
    protected int appendScanFields(DBString operator, int startIndex,
                                   DALSubTask task, DBString query)
    {
        int[] scanFields = task.getScanFields();
        char[] scanOp = task.getScanOp();
        String[] scanDelim = task.getScanDelims();
        
        query.append(" " + operator.toString());
        query.append(" (");

        // Each delimiter string belongs to the condition of the same index. The connector is
        // dropped before the first condition, and parentheses are copied as they are. Delimiter
        // entries beyond the scan fields add only delimiters, such as a closing parenthesis.
        if (scanDelim != null) {
            for (int i = 0; i < scanDelim.length; i++) {
                for (int j = 0; j < scanDelim[i].length(); j++) {
                    switch (scanDelim[i].charAt(j)) {
                    case '&':
                        if (i != 0) {
				            query.append(" AND ");
                        }
                        break;
                    case '|':
                        if (i != 0) {
				            query.append(" OR ");
                        }
                        break;
                    case '(':
                    case ')':
                        query.append(scanDelim[i].charAt(j));
                        break;
                    default:
                        break;
                    }
                }
                if (i < scanFields.length) {
				    qb.appendScanField(startIndex, i, scanFields[i],
						   scanOp[i], task, query);
                }
            }
        } else {
            // AND operator between the conditions
            for (int i = 0; i < scanFields.length; i++) {
                if (i != 0) {
                    query.append(" AND ");
                }
				qb.appendScanField(startIndex, i, scanFields[i],
						   scanOp[i], task, query);
            }
        }
        query.append(")");
        // Set to AND even when the section opened with WHERE, since this section always appends a
        // condition.
        operator.setAppendPos(0);
        operator.append("AND ");
        // Returns the number of scan fields, not the number of scan values.
        return scanFields.length;
    }
    /**
     * Construct the select-omit fields of query as a PreparedStatement.
     *
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> always 0, no query parameters are added.
     */
	protected int appendSelectOmit(DBString operator, int startIndex,
			                            DALSubTask task, DBString query)
	{
		GenericDef def = task.getDef();
		int lf = task.getLF();
		
		if (!def.isSelectOmit(lf)) {
			return 0;
		}

		// In case of a join file the referenced fields are used directly.
		if (def.isJoinFile(lf) && task.getOQFMode() == 0) {
			
			int nrSO = def.getNrOfSelectOmits(lf);
			query.append(' ');
			query.append(operator.toString());
			query.append(' ');
            query.append('(');
            for (int i = 0; i < nrSO; i++) {
				if (i != 0) {
					// Connector code 0 is AND and 2 is OR. Any other code puts nothing between the
					// conditions.
					switch (def.getSelectOmitAndOrOr(lf, i)) {
		            case 0:
				        query.append(" AND ");
				        break;
		            case 2:
				        query.append(" OR ");
				        break;
					default:
						break;
					}
				}
				int fieldIndex = def.getSelectOmitFieldIndex(lf, i);
				query.append(def.getTableNameForField(fieldIndex, lf));
				query.append('.');
				query.append(def.getFieldName(fieldIndex, lf));
				query.append(' ');
				// The operator codes are single bits: 0 is =, 1 <>, 2 <, 4 <=, 8 >, 16 >=, 32
				// LIKE. An unknown code writes no operator.
				switch (def.getSelectOmitOperator(lf, i)) {
	            case 0:
				    query.append('=');
				    break;
	            case 1:
				    query.append("<>");
				    break;
	            case 2:
				    query.append('<');
				    break;
	            case 4:
				    query.append("<=");
				    break;
	            case 8:
				    query.append('>');
				    break;
	            case 16:
				    query.append(">=");
				    break;
	            case 32:
				    query.append(" LIKE ");
				    break;
				default:
					break;
				}
				// Values are written into the SQL text rather than bound as parameters, which is
				// why this method returns 0.
				switch (def.getFieldType(fieldIndex, lf)) {
		        case 0:
		            // Character values are quoted
		            query.append('\'');
		            query.append(def.getSelectOmitValue(lf, i, fieldIndex));
		            query.append('\'');
                    break;
				default:
					query.append(def.getSelectOmitValue(lf, i, fieldIndex));
					break;
		        }
			}
			query.append(')');
		} else {
			String selectOmitCond = def.getSelectOmitCond(lf);
			if (selectOmitCond == null) {
				return 0;
			}

			query.append(" " + operator.toString() + " ");
			if (operator.charAt(0) == 'W') {
			    operator.setAppendPos(0);
			    operator.append("AND");
			}
			query.append("(" + selectOmitCond + ")");
		}
		return 0;
	}
    /**
     * Construct the select-omit fields of query as a PreparedStatement
     * MVX connector defined select omit
     *
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> always 0, no query parameters are added.
     */
	protected int appendSelectOmitMOP(DBString operator, int startIndex,
			                            DALSubTask task, DBString query)
	{
		GenericDef def = task.getDef();
		int lf = task.getLF();
		int rf = task.getCurrentRF();
		int pointer = 0;
		int val = 0;
		boolean mopFound = false;
		// Get the select omit
		String selectOmitCond = def.getSelectOmitCond(lf);
		if (selectOmitCond == null) {
			return 0;
		}
		DBString so = new DBString(100);
		
		// Ends either when the current RF's entry is found or when the string runs out. In the
		// second case nothing is appended and the operator stays unchanged.
		while (!mopFound) {
			// Get the mop in the select omit
			val = 0;
			while (pointer < selectOmitCond.length() && selectOmitCond.charAt(pointer) != '\t') {
				val = val*10 + (selectOmitCond.charAt(pointer) - '0');
				pointer++;
			}
			pointer++; // Skip tab
			// check if rf is found
			if (val == rf) {
				// save select omit for current rf
				while (pointer < selectOmitCond.length() && selectOmitCond.charAt(pointer) != '\t') {
					so.append(selectOmitCond.charAt(pointer));
			   	    pointer++;
				}
				mopFound = true;
			} else {
			    // Read thru the select omit for current rf
			    while (pointer < selectOmitCond.length() && selectOmitCond.charAt(pointer) != '\t') {
		   	        pointer++;
    			}
			    if (pointer < selectOmitCond.length()) {
				    pointer++; // Skip tab
    			} else {
    				mopFound = true; // OK, will not find the current mop
    			}
			}
		}
		// The operator switches to AND only when a condition was actually appended.
		if (so.getAppendPos() > 0) {
            query.append(" " + operator.toString() + " (");
			query.append(so.toString());
			query.append(")");
			if (operator.charAt(0) == 'W') {
			    operator.setAppendPos(0);
			    operator.append("AND");
			}
		}
		return 0;
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $"; 
    static {
    	DALObjectFactory.registerClass("mvx.db.dal.KeyBuilder", version);
    }
}
