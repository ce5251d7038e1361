package mvx.db.dal;

import java.sql.PreparedStatement;

import mvx.db.common.GenericDef;
import mvx.db.sql.MvxPreparedStatement;
import mvx.util.KQLOG;

/**
 * Class the handles parameter for queries.
 *
 */

public class KeyMetaData
{
    /**
     * Default constructor
     */
	public KeyMetaData()
	{
	}
	/**
	 * Fill the parameter metadata.
	 * 
	 * @param ps a <code>PreparedStatement</code>.
	 * @param task a <code>DALSubTask</code>.
	 */
    public void setParameterMetaData(PreparedStatement ps, DALSubTask task)
    {
        MvxPreparedStatement mps = (MvxPreparedStatement) ps;
        int totNrOfParams = 0;
        GenericDef def = task.getDef();
        int nrOfRFs = 1;
        if (def != null) {
          nrOfRFs = def.getNrOfRFs(); 
        }
        totNrOfParams = this.getNrOfParams(task);
        try {
            if (totNrOfParams > 0) {
                mps.createParameterData(totNrOfParams);
            }
            int index = 1;
            switch (task.getAccessType()) {
            case 1000 :
            case 1009 :
            case 1010 :
            case 2003 :
                for (int i = 0; i < nrOfRFs; i++) {
                      index += setKeyFieldsMetaData(mps, index, task);
                 
                      if (task.getScanString() != null) {
                        index += setScanFieldsMetaData(mps, index, task);
                      }
                  }           
              break;
            case 1001 :
            case 1002 :
            case 1003 :
            case 1004 :
            case 1005 :
            case 1006 :
            case 1007 :
            case 1008 :
            	int [] key_order = DALProperties.getKeyOrder();
            	for (int j = 0; j < nrOfRFs; j++) {
                    for (int i = 0; i < key_order.length; i++) {
                        index += setSubKeyMetaData(index, mps, task, key_order[i]);
                    }
            	}
                break;
            case 2000 :
            case 2004 :
                index += setNewFieldsMetaData(mps, index, task);
                index += setKeyFieldsMetaData(mps, index, task);
                if (task.getScanString() != null) {
                  index += setScanFieldsMetaData(mps, index, task);
                }
                break;
            case 2001 :
            case 2002 :
                index += setNewFieldsMetaData(mps, index, task);
                break;
            case 3005 :
                index += setIDFieldsMetaData(mps, index, task);
                break;
            default :
                break;
            }
        } catch (Throwable t) {
            KQLOG.E("Error in " + module + ".setParameterMetaData:" + 
                    t.getMessage()); 
            throw new DALException(t);
        }

    }
    /**
     * Calculates number of params used for the sub task
     * 
     * @param task <code>DALSubTask</code>.
     * @return an <code>int</code>
     */
    protected int getNrOfParams (DALSubTask task){

        int totNrOfParams = 0;
        
        
        switch (task.getAccessType()) {
        case 1000 :
        case 1009 :
        case 1010 :
        case 2003 :
            	totNrOfParams += this.getNrKeyParams(task);
            	totNrOfParams += this.getNrScanParams(task);
        	break;
        case 1001 :
        case 1002 :
        case 1003 :
        case 1004 :
        case 1005 :
        case 1006 :
        case 1007 :
        case 1008 :
        	totNrOfParams += this.getNrKeyParams(task);
        	totNrOfParams += this.getNrPosParams(task);
        	totNrOfParams += this.getNrScanParams(task);
            break;
        case 2000 :
        case 2004 :
        	totNrOfParams += this.getNrKeyParams(task);
        	totNrOfParams += this.getNrNewParams(task);
        	totNrOfParams += this.getNrScanParams(task);
            break;
        case 2001 :
        case 2002 :
        	totNrOfParams += this.getNrNewParams(task);
        	break;
        case 3005 :
            // two id buffers
        	totNrOfParams = 2;
            break;
        default :
            break;
        }
        
        return totNrOfParams;
        
    }
    /**
     * Calculates number of key param used for the sub task
     * 
     * @param task <code>DALSubTask</code>.
     * @return an <code>int</code>
     */
    protected int getNrKeyParams (DALSubTask task){
        int nrOfRFs = 1;
        GenericDef def = task.getDef();
        if (def != null) {
          nrOfRFs = def.getNrOfRFs(); 
        }
        switch (task.getAccessType()) {
        case 1000 :
        case 1001 :
        case 1002 :
        case 1003 :
        case 1004 :
        case 1005 :
        case 1006 :
        case 1007 :
        case 1008 :
        case 1009 :
        case 1010 :
        case 2003 :
            return (task.getNrOfKeyVals() * nrOfRFs);
        case 2000 :
        case 2004 :
            return (task.getNrOfKeyVals());
            default:
            	return 0;
        }
     }
    /**
     * Calculates number of pos keys param used for the sub task
     * 
     * @param task <code>DALSubTask</code>.
     * @return an <code>int</code>
     */
    protected int getNrPosParams (DALSubTask task){
    	
    	int nrOfParams = 0;

        GenericDef def = task.getDef();
        int nrOfRFs = 1;
        if (def != null) {
          nrOfRFs = def.getNrOfRFs(); 
        }

    	switch (task.getAccessType()) {
        case 1001 :
        case 1002 :
        case 1003 :
        case 1004 :
        case 1005 :
        case 1006 :
        case 1007 :
        case 1008 :
             if (task.getNrOfPosVals() > task.getNrOfKeyVals()) {
                int nrPos = task.getNrOfPosVals() - task.getNrOfKeyVals();
                boolean split = DALProperties.splitPositionKeyQuery();
                if (nrPos > 0 && split) {
                    // It is enough with the last key-subset
                    nrOfParams += (nrPos - task.getSubIndex()) * nrOfRFs;
                } else {
                    for (int i = 1; i <= nrPos; i++) {
                        nrOfParams += i * nrOfRFs;
                    }
                }
            }
            return nrOfParams;
            default:
            	return 0;
    	}
    }
    /**
     * Calculates number of scan param used for the sub task
     * 
     * @param task <code>DALSubTask</code>.
     * @return an <code>int</code>
     */
    protected int getNrScanParams (DALSubTask task){
    	
        GenericDef def = task.getDef();
        int nrOfRFs = 1;
        if (def != null) {
          nrOfRFs = def.getNrOfRFs(); 
        }
    	
    	int totNrScan = 0;

        // The scan-value
        String[][] scanValues = task.getScanVals();
        if (scanValues != null) {
            for (int i = 0; i < scanValues.length; i++) {
                totNrScan += scanValues[i].length;
            }
        }

    	switch (task.getAccessType()) {
    	case 1000 :
    	case 1001 :
    	case 1002 :
    	case 1003 :
    	case 1004 :
    	case 1005 :
    	case 1006 :
    	case 1007 :
    	case 1008 :
    	case 1009 :
    	case 1010 :
        case 2003 :
    		return totNrScan * nrOfRFs;
        case 2000 :
        case 2004 :
        	return totNrScan; 
        default:
            return 0;	
    	}
    }
    /**
     * Calculates number of new  param used for the sub task
     * 
     * @param task <code>DALSubTask</code>.
     * @return an <code>int</code>
     */
    protected int getNrNewParams (DALSubTask task){
    	switch (task.getAccessType()) {
    	case 2000 :
    	case 2001 :
    	case 2002 :
    	case 2004 : 
    		   return task.getNrOfNewVals();
    	default:
    		return 0;
    	}
    }
    /**
     * Construct the parameter metadata for one part of the access key.
     * 
     * @param index an <code>int</code> first parameter index.
     * @param mps a <code>MvxPreparedStatement</code>.
     * @param task a <code>DALSubTask</code>.
     * @param subKey an <code>int</code> part of the key.
     * @return an <code>int</code> number of parameters set.
     */
    private int setSubKeyMetaData(int index, MvxPreparedStatement mps,
                                      DALSubTask task,  int subKey)
    {
        switch (subKey) {
        case KeyBuilder.NEW_FIELDS :
            // NEW_FIELDS are not set per sub key.
            break;
        case KeyBuilder.KEY_FIELDS :
            if (task.getNrOfKeyVals() > 0) { 
                return setKeyFieldsMetaData(mps, index, task);
            } else {
                break;
            }
        case KeyBuilder.POS_FIELDS :
            if (task.getNrOfPosVals() > task.getNrOfKeyVals()) { 
               return setPosFieldsMetaData(mps, index, task);
           }
            break;
        case KeyBuilder.SCAN_FIELDS :
            if (task.getNrOfScanVals() > 0) { 
                return setScanFieldsMetaData(mps, index, task);
            }
            break;
        case KeyBuilder.SELECT_OMIT_FIELDS :
            break; // Here there is no parameter
        default:
            break;
        }
        return 0;
    }
    /**
     * Construct the parameter metadata for new fields of query.
     *
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> index of number of paramters set.
     */
    protected int setNewFieldsMetaData(MvxPreparedStatement prep,
    		int startIndex, DALSubTask task)
	{
		byte[] selection = task.getSelection();
		GenericDef def = task.getDef();
		int lf = task.getLF();
        int nrOfVals = task.getNrOfNewVals();

        int nrSetVals = 0;
        try  {
            int nrOfFieldsInRec = 0;

            if (selection == null) {
                prep.setParameterData(def.getFieldBuffer(lf), startIndex, 0, nrOfVals);
                nrSetVals = nrOfVals;
            } else {
                nrOfFieldsInRec =def.getNrOfFields(lf);
                for (int i = 0; i < nrOfFieldsInRec; i++) {
                    if (selection[i] > 1) {
                        prep.setSingleParameterData(def.getFieldBuffer(lf, i), startIndex + nrSetVals);
                        nrSetVals++;
                    }
                }
            }
            return nrSetVals;
        } catch (Throwable t) {
            KQLOG.E("Error in " + module + ".setNewFieldsMetaData:" + 
                    t.getMessage()); 
            throw new DALException(t);
        }
	}
    /**
     * Construct the parameter metadata for the key fields. 
     *
     * @param prep a <code>MvxPreparedStatement</code>.
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> number of parameters set.
     */
	protected int setKeyFieldsMetaData(MvxPreparedStatement prep, int startIndex, DALSubTask task)
	{
		int nrSetVals = 0;
		GenericDef def = task.getDef();
		int lf = task.getLF();
		int nrOfKeyVals = task.getNrOfKeyVals();  
		try  {
			for (int i = 0; i < nrOfKeyVals; i++) {
				prep.setSingleParameterData(def.getKeyBuffer(lf, i), startIndex + nrSetVals);
			    nrSetVals++;
			}
			return nrSetVals;
		} catch (Throwable t) {
		    KQLOG.E("Error in " + module + ".setKeyFieldsMetaData:" + 
		            t.getMessage()); 
			throw new DALException(t);
		}		
	}
    /**
     * Construct the position fields of query as a PreparedStatement.
     *
     * @return an <code>int</code>.
     */
    protected int setPosFieldsMetaData(MvxPreparedStatement prep,
			int startIndex, DALSubTask task)

    {
        int nrSetVals = 0;

        GenericDef def = task.getDef();
		int lf = task.getLF();
		int nrOfKeyVals = task.getNrOfKeyVals();
		int nrOfPosVals = task.getNrOfPosVals();
		try  {
			int nrPos = nrOfPosVals - nrOfKeyVals;
		    boolean split = DALProperties.splitPositionKeyQuery();

			if (nrPos > 0 && split) {
				int subIndex = task.getSubIndex();
				for (int j = nrOfKeyVals; j < nrOfPosVals - subIndex; j++) {
					prep.setSingleParameterData(def.getKeyBuffer(lf, j), startIndex +
								   nrSetVals);
					nrSetVals++;
				}
				return nrSetVals;
			}
		    int posFieldsOrder = DALProperties.getPosFieldsOrder();
		    if (posFieldsOrder == KeyBuilder.POS_KEY_STD) {
		        for (int i = 0; i < nrOfPosVals; i++) {
		            for (int j = nrOfKeyVals; j <= i; j++) {
		                prep.setSingleParameterData(def.getKeyBuffer(lf, j), startIndex +
									   nrSetVals);
						nrSetVals++;
		            }
		        }
			} else {
		        for (int i = (nrOfPosVals - 1); i >= 0; i--) {
		            for (int j = nrOfKeyVals; j <= i; j++) {
						prep.setSingleParameterData(def.getKeyBuffer(lf, j), startIndex + 
								nrSetVals);
		                nrSetVals++;
		            }
		        }
			}
			return nrSetVals;
        } catch (Throwable t) {
            KQLOG.E("Error in " + module + ".setPosFieldsMetaData:" + 
                    t.getMessage()); 
			throw new DALException(t);
		}
    }
    /**
     * Construct the scan fields of query as a PreparedStatement.
     *
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> number of parameters set.
     */
    protected int setScanFieldsMetaData(MvxPreparedStatement prep,
                                   int startIndex, DALSubTask task)

    {
        int nrSetVals = 0;

        GenericDef def = task.getDef();
		int lf = task.getLF();

        int [] scanFields = task.getScanFields();
        String[][] scanVals = task.getScanVals();
        char[] scanOps = task.getScanOp();
		try {
			for (int i = 0; i < scanFields.length; i++) {
				for (int j = 0; j < scanVals[i].length; j++) {
					if (scanOps[i] == 'C' || scanOps[i] == '2') {
						// Do a flying buffer for the scan value
						prep.setSingleParameterData(GenericDef.getFlyingDefBuffer(0, scanVals[i][j].length(),0 ,0),
									   startIndex + nrSetVals);
						nrSetVals++;
					} else {
						prep.setSingleParameterData(def.getFieldBuffer(lf, scanFields[i]), 
									startIndex + nrSetVals);
						nrSetVals++;
					}
				}
			}
			return nrSetVals;
        } catch (Throwable t) {
            KQLOG.E("Error in " + module + ".setScanFieldsMetaData:" + 
                    t.getMessage()); 
			throw new DALException(t);
		}
    }
    /**
     * Construct the id fields of query as a PreparedStatement.
     *
     * @param startIndex an <code>int</code>.
     * @param task a <code>DALSubTask</code> .
     * @return an <code>int</code> number of parameters set.
     */
    protected int setIDFieldsMetaData(MvxPreparedStatement mps, int startIndex,
                                    DALSubTask task)
	{
        long firstIdBuffer = GenericDef.getFlyingDefBuffer(0,10,0,1);
        long secondIdBuffer = GenericDef.getFlyingDefBuffer(6,10,0,1);
       
        try  {
            mps.setSingleParameterData(firstIdBuffer, 1);
            mps.setSingleParameterData(secondIdBuffer, 2);
            return 2;
        } catch (Throwable t) {
            KQLOG.E("Error in " + module + ".setIDFieldsMetaData:" + 
                    t.getMessage()); 
            throw new DALException(t);
        }
	}
    private final String module = "mvx.db.dal.KeyMetaData";
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $"; 
    static {
    	DALObjectFactory.registerClass("mvx.db.dal.KeyMetaData", version);
    }
}
