package mvx.app.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mvx.app.ds.GenericDS;
import mvx.app.plist.GenericParm;
import mvx.app.plist.cPXMNS920;
import mvx.app.util.GenericCPY;
import mvx.db.common.Expression;
import mvx.db.common.FieldSelection;
import mvx.db.common.GenericMDB;
import mvx.db.common.JoinMDBProvider;
import mvx.db.common.RamDbTable;
import mvx.db.common.TransactionException;
import mvx.dsp.common.GenericDSP;
import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.os.PGC;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.SysInfo;
import mvx.out.common.GenericOUT;
import mvx.runtime.FNDMessage;
import mvx.runtime.IClearable;
import mvx.runtime.ISerializable;
import mvx.runtime.MvxDBProvider;
import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;
import mvx.runtime.cLDAZD;
import mvx.runtime.cLDAZZ;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxIntHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxStruct;
import mvx.util.MvxVector;

public class MvxEnv extends MvxLang implements Serializable
{
    /**
     * Info about logical units.
     * <p>
     * initialized in runProgram()
     */
    public transient cLDAZZ LDAZZ;

    /**
     * Info about logical department.
     * <p>
     * initialized in runProgram()
     */
    public cLDAZD LDAZD;

    /**
     * The session the program runs in, set in runProgram().
     */
    public transient MvxSession session;

    /**
     * The interaction datastructure, taken from getDSP() in runProgram().
     */
    public transient GenericDSP          SDSP = null;
    public GenericDSP                    getDSP() {return null;};

	
    /**
     * The screen output structure, taken from getOUT() in runProgram().
     */
    public transient GenericOUT          SOUT = null;
    public GenericOUT                    getOUT() {return null;};

    /**
     * Provider of join MDBs.
     */
    public transient JoinMDBProvider jmdbp         = new JoinMDBProvider();
    public transient boolean         bDspDone      = false;
    private transient ByteArrayOutputStream bos;
    
    public boolean INLR = false;



    /* possible return values from executeTransaction() method */
    public static final int TRANSACTION_OK        = 0;
    public static final int TRANSACTION_TIMEOUT   = 1;
    public static final int TRANSACTION_DEADLOCK  = 2;
    public static final int TRANSACTION_ABORT	  = 3;

	/**
	 * Constant used to tell executeTransaction() to retry on either timeout or deadlock forever
	 */
	public static final int RETRY_FOREVER = -1;
	
	/*
	 * Private constants holding the structure of the transaction
	 * parameters in environmental data area.
	 */
	private static final String [] p_trans = {"transaction", 
											  "explicit",
											  "enabled" 
	};
	private static final String [] p_timeouts = {"transaction", 
											  "explicit",
											  "defaultTimeoutRetries" 
	};    

	private static final String [] p_deadlocks = {"transaction", 
												"explicit",
												"defaultDeadlockRetries" 
	};
	
	private static final String [] p_restarts = {"transaction", 
												"panel",
												"restarts" 
	};

	private static String [] p_disabled = { "transaction",
											"explicit",
											"disable"
	};
										 	
	/** ArrayList containing explicit transactions that shall not be executed explicitly
	*/
	private static ArrayList disabledTrans = new ArrayList();
		
	// Default timeout retry count read from env data
	protected static int timeoutRetries = 0;
	
	// Default deadlock retry count read from env data
	protected static int deadlockRetries = 0;	
	
	// Explicit transaction enabled adt.
	protected static boolean activeTrans = true;

	// Panel restarts enabled flag read from env data
	protected static boolean panelRestarts = false;

	/**
	 * initialize deadlock and timeout retry counters (and explicit transaction enabled adt)
	 * from environmental data area.
	 */
	private static void init() 
	{
		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);

		activeTrans = mdir.getParameterInt("Transaction", p_trans, 1) != 0;
		timeoutRetries = mdir.getParameterInt("Transaction", p_timeouts, 0);
		deadlockRetries = mdir.getParameterInt("Transaction", p_deadlocks, 0);
		panelRestarts = mdir.getParameterInt("Transaction", p_restarts, 0) != 0;
		
		// DB strategy 2 is RLA
		if (activeTrans && MvxDBProvider.DB_STRATEGY == 2) 
		{
			activeTrans = false;
			KQLOG.D("Explicit transactions cannot be enabled for RLA");
		}		
		
		KQLOG.D("Transactor explicit transactions are " + (activeTrans ? "enabled" : "disabled") + ".");

		if (activeTrans) 
		{
			String[] dtrans = mdir.getParameterList("Transaction", p_disabled, null);		
			for (int i = 0; dtrans != null && i < dtrans.length; i++)
			{
				disabledTrans.add(dtrans[i]);
				KQLOG.D("Explicit transaction "+ dtrans[i] + " is disabled");
			}	
		}		
	}

	/**
	 * Cached program name (without package) and class name.
	 */
	private String pgmName = null;
	private String pgmClassName = null;
    /**
     * Return the simple program name, i.e. the class name without package
     */
    public String getProgramName()
    {
        if(pgmName == null)
        {
            String cn = getProgramClassName();
            int cp = cn.lastIndexOf('.');
            if(cp > 0)
            {
                int l = cn.length();
                char[] cs = new char[cn.length() - cp - 1];
                cn.getChars(cp + 1, l, cs, 0);
                pgmName = new String(cs);
            }
            else
                pgmName = cn;
        }
        return pgmName;
    }

    /**
     * Return the class name of the actual program
     * @return class name
     */
    public String getProgramClassName()
    {
        if(pgmClassName == null)
            pgmClassName = getClass().getName();
        return pgmClassName;
    }

	protected void dumpTransactionCache()
	{
		session.transactor.dumpTransactionCache();
	}

	/**
	 * "Execute transaction routine contained in <code>transaction</code>".
	 * The methods <code>transaction_&lt;trans&gt;</code> and, if present,
	 * <code>transaction_init_&lt;trans&gt;</code> are invoked by reflection.
	 * If the transaction fails due to deadlock or timeout a number of retries will be done
	 * as determined by the <code>deadlockRetryCount</code>/<code>timeoutRetryCount</code> parameters.
	 * Passing {@link #RETRY_FOREVER} as retry count indicates to retry forever.
	 * Explicit transactions are enabled via <code>transaction.explicit</code> in the environmental data area.
	 * @param trans Name of transaction routine to be called.
	 */
	protected final int executeTransaction(String trans) 
	{
		return executeTransaction(trans,deadlockRetries,timeoutRetries,false,null);
	}

	protected final int executeTransaction(String trans, boolean returnOnFailure) 
	{
		return executeTransaction(trans,deadlockRetries,timeoutRetries,returnOnFailure,null);
	}

	protected final int executeTransaction(String trans, int deadlockRetryCount, int timeoutRetryCount) 
	{
		return executeTransaction(trans, deadlockRetryCount, timeoutRetryCount, false,null);
	}

	protected final int executeTransaction(String trans, int deadlockRetryCount, int timeoutRetryCount, boolean returnOnFailure) 
	{
		return executeTransaction(trans, deadlockRetryCount, timeoutRetryCount, returnOnFailure,null);
	}

	protected final int executeTransaction(String trans, int deadlockRetryCount, int timeoutRetryCount, boolean returnOnFailure, String displayName) 
	{
		// if explicit transactions are disabled just execute the method
		boolean activeTrans = MvxEnv.activeTrans && !MvxEnv.disabledTrans.contains(trans);
				
		if (KQLOG.debF) KQLOG.D("EXECUTE " + trans + " (TRANSACTION " + (activeTrans ? "ENABLED" : "DISABLED") + ")");		
		
		Method method = null;
		Method initMethod = null;
		
		// create method names
		String methodName = "transaction_" + trans;
		String initMethodName = "transaction_init_" + trans;

		/*
		 * Look up both methods; only the transaction method is required.
		 */
		Class [] args = new Class[0];
		Class c = getClass();

		try 
		{
			method = c.getMethod(methodName, args);
			initMethod = c.getMethod(initMethodName, args);
		}
		catch(NoSuchMethodException e)
		{
			if(method == null)
			{
				throw new RuntimeException(FNDMessage.FND0096(trans,methodName));
			}
		}

		boolean retry = false;

		do 
		{
			if(retry)
			{
				KQLOG.D("EXECUTE " + trans + " (AUTO RETRY)");
			}

			TransactionException te = null;

			try 
			{
				if(initMethod != null)
					initMethod.invoke(this,(Object[])args);
				
				/*
				 * If no transaction is open, start one here (or restart it on retry).
				 * Otherwise add a checkpoint and, if the open transaction
				 * is owned by this program, increase the nesting level.
				 */
				if(activeTrans) {
					MvxSession.ExplicitTransaction et = session.getExplicitTransaction();
					
					if(et == null)
					{
						session.setExplicitTransaction(new MvxSession.ExplicitTransaction(this,trans,method));

						// Set status save point
						MvxJob.currentMvxJob().setStatusSavePoint();
					
						if(retry) 
							restartTransaction();
						else
							startTransaction((this instanceof Batch) ? 2 : 1, (displayName == null) ? trans:displayName);
					} 
					else 
					{
						session.transactor.addCheckpoint();
						if(et.getOwner() == this) 
						{
							et.nestingLevel++;
						}
					}
				}
			
				method.invoke(this,(Object[])args);	
			}
			catch(IllegalAccessException e)
			{
				throw new RuntimeException(FNDMessage.FND0097(trans));
			}
			catch(InvocationTargetException e) 
			{
				Throwable t = e.getTargetException();
					
				if(t instanceof TransactionException) 
				{
					te = (TransactionException)t;
				}
				else 
				{
					if (t instanceof RuntimeException)
						throw (RuntimeException) t;
					else if (t instanceof Error)
						throw (Error) t;
					else
						throw new RuntimeException(FNDMessage.FND0098(),t);
				}
			} 
			catch(TransactionException t) 
			{
				te = t;
			}	
			retry = false;
			
			if(te != null) 
			{
				// status 6: transaction aborted
				if(te.status == 6)
                {
					if(activeTrans) 
					{
						MvxSession.ExplicitTransaction et = session.getExplicitTransaction();
						if(et != null) 
						{
							if(et.nestingLevel > 0 || et.getOwner() != this) 
							{
								session.transactor.restoreCheckpoint();						
								if(et.nestingLevel > 0) 
								{
									--et.nestingLevel;
								}
							}
							else
							{//end of user transaction
								session.transactor.reset();
								session.setExplicitTransaction(null);
							}
						}
					}
					
					logTransactionAbort(trans,abortMSGID,abortMSGDTA);
					
					return TRANSACTION_ABORT;
				}
				
				if (activeTrans && transactionStartedHere()) 
				{//handle deadlock and timouts
					retry = true;

					session.setExplicitTransaction(null);

					// status 2: timeout, otherwise deadlock
					if(te.status == 2) 
					{
						if(timeoutRetryCount != RETRY_FOREVER && timeoutRetryCount-- == 0) 
						{
							KQLOG.D("EXECUTE " + trans + " FAILED (TIMEOUT)");
							if(!returnOnFailure)
								throw te;
							MvxJob.currentMvxJob().setStatusLoadPoint();
							return TRANSACTION_TIMEOUT;
						}
					} 
					else 
					{
						if(deadlockRetryCount != RETRY_FOREVER && deadlockRetryCount-- == 0) 
						{
							KQLOG.D("EXECUTE " + trans + " FAILED (DEADLOCK VICTIM)");
							if(!returnOnFailure)
								throw te;
							MvxJob.currentMvxJob().setStatusLoadPoint();
							return TRANSACTION_DEADLOCK;
						}
					}
					
					MvxJob.currentMvxJob().setStatusLoadPoint();
				} 
				else
				{
					session.restoreCallLevel();
					
					throw te;
				}
			}
		} while(retry);

		if (activeTrans && transactionStartedHere())
		{
			commitTransaction();
			
			session.setExplicitTransaction(null);
		}

		if (KQLOG.debF) KQLOG.D("EXECUTE " + trans + " OK");				
		return TRANSACTION_OK;
	}

	protected void logTransactionAbort(String trans, String MSGID, String MSGDTA) 
	{
	}

	private String abortMSGID;
	private String abortMSGDTA;
	
	protected String getTransactionAbortMessage() 
	{
		return abortMSGID;
	}

	protected String getTransactionAbortMessageData() 
	{
		return abortMSGDTA;
	}

	/**
	 * Abort the currently executing transaction. No changes to database content
	 * during the specified transaction will be visible to other transactions that might run concurrently.
	 * A <code>TransactionException</code> is thrown which typically will be <code>catch</code>ed by
	 * the <code>executeTransaction</code> method.
	 * @param MSGID Message id passed on to logTransactionAbort().
	 * @param MSGDTA Message data passed on to logTransactionAbort().
	 * @see #executeTransaction(String)
	 */
	protected void abortTransaction(String MSGID, String MSGDTA) 
	{
		if(activeTrans && disabledTrans.isEmpty()) // a transaction disabled by name aborts with none open
		{
			if(session.getExplicitTransaction() == null)
			{
				throw new RuntimeException(FNDMessage.FND0099());
			}
		}
		
		abortMSGID = MSGID;
		abortMSGDTA = MSGDTA;

		/* 
		 * Throw an exception; the executeTransaction method
		 * will restore any memo notepad states and
		 * return to the caller.
		 */
		throw new TransactionException(FNDMessage.FND0100(), 6);
	}
	
	protected void abortTransaction() 
	{
		abortTransaction(null, null);
	}
	
	/**
	 * Test method for checking if
	 * the enclosing transaction was started here.
	 * <code>true</code> means yes, <code>false</code>
	 * is returned if transaction was started by
	 * someone else or nesting (the nesting level is then decreased).
	 */
	private boolean transactionStartedHere()
	{
		MvxSession.ExplicitTransaction et = session.getExplicitTransaction();
		
		if(et != null && et.getOwner() == this) 
		{
			if(et.nestingLevel == 0) 
			{
				return true;
			} 
			else
				--et.nestingLevel;
		}

		return false;
	}

	/**
	 * Method for restarting a transaction.
	 * Used when repeating explicit transactions due to deadlocks or timeouts.
	 */
	private void restartTransaction()
	{
		session.transactor.restartTransaction();						
	}

	/**
	 * Method for beginning a transaction with the given priority and name. Called
	 * internally at the start of a top level explicit transaction.
	 */		
	private void startTransaction(int prio, String name)
	{			
		session.transactor.beginTransaction(prio,name);						
	}

	/**
	 * Method for committing the current lock and transaction contexts. Called
	 * internally at the end of a top level explicit transaction.
	 */		
	private void commitTransaction()
	{			
		session.transactor.endTransaction();					
	}

	/* End of methods handling explicit transactions */

	/**
	 * Holder for aggregated column statistics, either as
	 * string min/max or as numeric values.
	 */
	public static class ColumnAggregator
	{
		public long   count;

		public String minString;
		public String maxString;

		public double min;
		public double max;
		public double avg;
		public double sum;

		public ColumnAggregator(String min, String max, long count)
		{
			this.minString = min;
			this.maxString  = max;
			this.count = count;
		}

		public ColumnAggregator(double min, double max, long count, double sum, double avg)
		{
			this.min = min;
			this.max = max;
			this.avg = avg;
			this.sum = sum;
			this.count = count;
		}
	}

	/**
	 * Hook for initializing common MDB interfaces; empty by default.
	 */
	public void initCommonMDB()
	{
	}

	/**
	 * Runs the program in the given session.
	 * Sets up globals, DSP, MDBs and OUT, unpacks the entry parameters
	 * (if any), calls movexMain() and returns the parameters afterwards.
	 */
	
	public void runProgram(MvxSession session, Object params)
	{
        // Pool-Swapping
        MvxPool prevPool = null;
		/*
		 * Push in call stack 
		 */
		session.setCurPgm(this);
		session.newCallLevel();

		session.openDBAccess.initDBForPGM(getProgramName());

		/*
		 * Inherit the generic LD and LU info.
		 */
		LDAZZ = session.ZZ; // These may be overridden in specific environments..
		LDAZD = session.ZD;

		DSJNU.move(session.DSJNU);		
		DSPGM.moveLeftPad(MvxSession.getCurrentPgmName());
		DSUSS.moveLeftPad(((MvxThread)Thread.currentThread()).getUid());
		DSJNA.moveLeftPad(session.DSJNA);
		DSPRD.move(movexDate());
		DSPRT.move(movexTime());
		
		this.session = session;

		/*
		 * Allocate the DSP.
		 */

		initDSP();
		SDSP = getDSP();
		
		if(session.blcomm == null)
			SDSP = null;
		if(SDSP != null) 
		{
            // Pool-Swapping
            prevPool = session.blcomm.getPool();
			SDSP.initDSP(session.blcomm);

			if(!session.preparedDSP) 
			{
				session.preparedDSP = true;
				SDSP.prep();
			}
		}

		/*
		 * Mark DSP setup as done.
		 */
		bDspDone = true;

		/*
		 * Init common MDB service possibly defined in DSP.prep()
		 */
		initCommonMDB();
		
		/*
		 * Initialize work fields and MDBs.
		 */
		initWW();
		initMDB();
		jmdbp.initJoinFiles();
				
		DSNPP.move(0);
		if(params != null) 
		{
			if(params instanceof MvxRecord)
				DSNPP.move(((MvxRecord)params).getNrOfFields());
		
			if(MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM","PARAM ENTRY");

			try {
				unpackEntryParams(params);
			}
			catch(Throwable t)
			{
				throw new RuntimeException(FNDMessage.FND0129(MvxSession.getProgramName(session.getCallStackBacktrace(1)),getProgramName()),t);
			}
	
			if(MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
		}
		
		initOUT();
		SOUT = getOUT();
		if(SOUT != null) SOUT.initOUT();
		
		movexMain();

        if (MvxJob.currentMvxJob().isProfiling(0))
        {
            // Set the profile data point: reference count.
            MvxJob.currentMvxJob().setStatusCounter(2, getRefCount());
        }
        if (MvxJob.currentMvxJob().isProfiling(1))
        {
            // Set the profile data point: memory usage.
            int memSize = -1;
            memSize = MvxJob.currentMvxJob().getStatusCounter(1);
            if (memSize <= 0) 
            {
                if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("MEM",MvxSession.getCurrentPgmName());
                try {
                    byte[] size = saveState();
                    memSize = size.length;
                }
                catch (Exception ex)
                {
                    KQLOG.E("MvxEnv.runProgram() - Failed to save state: " + ex);
                }
                if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
            }
            
            if (memSize > 0)
                MvxJob.currentMvxJob().setStatusCounter(1, memSize);
        }        
        
        if (session.getCallLevel() == 1 || (session.getCallLevel() == 2 && session.isStartedByDummy()))
		{
            String msgid;
            if (session.isStartedByDummy())
                msgid = session.pgmq.getMSGID(MvxSession.getProgramName(session.getStartPgm()));
            else
                msgid = session.pgmq.getMSGID("*");
            // Clear RAM table data of this job
            RamDbTable.clearData(session.DSJNU, MvxThread.currentMvxThread().getThreadId());
            // Show pending AP message via PXMNS920
            if (SDSP!=null && msgid!=null && msgid.length()>0)
            {
                cPXMNS920 PXMNS920 = new cPXMNS920((MvxCoreFunc) this);
                
                PXMNS920.PXMID1.moveLeft(msgid);
                PXMNS920.PXMDA1.moveLeft(getProgramName());
                PXMNS920.PXCNFM = '1';
    
                try 
                {
                    PXMNS920.MNS920();
                }
                catch (Exception ignore) { }
            }
		}
		
		/* 
		 * Close SOUT if necessary.
		 */
		if(SOUT != null) SOUT.closeAll();

		clearWW();

		/*
		 * Now we should write back the parameters
		 * to the calling program.
		 */
		if(params != null) 
		{

			if(MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM","PARAM RETURN");

			returnEntryParams(params);

			if(MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
		}

		/*
		 * Restore the previous pool.
		 */
		if(SDSP != null) 
        {
            // Pool-Swapping
            session.blcomm.setPool(prevPool);
		}

		session.restoreCallLevel();
	}
	
	/*
	 * Returns true once the DSP setup in runProgram() is done
	 */
	public boolean isDspDone() 
	{
		return bDspDone;	
	}
	
	/*
	 * Returns the number of passed parameters
	 */	 
	public int getDSNPP() 
	{
		return DSNPP.getInt();
	}
	
	/**
	 * Runs the program without entry parameters.
	 * 
	 * @param session Calling context.
	 */
	public void runProgram(MvxSession session)
	{
		runProgram(session, null);
	}

	public void initWW()
	{
	}

	public void clearWW()
	{
	}
	
	public void initMDB()
	{
	}

	public void initDSP()
	{
	}

	public void initOUT()
	{
	}

	/**
	 * Application program call. Indicator 92 is set to the call error
	 * of the session after the call.
	 * @param pgm program                                                                                      
	 */
	public boolean apCall(String pgm, Object params)
    {
	    return call(pgm, params, SDSP, getProgramName());
	}

    public boolean apCall(String pgm)
    {
	    return call(pgm, null, SDSP, getProgramName());
	}

    public boolean apCall(MvxString pgm, Object params)
    {
        return call(pgm.toStringRTrim(), params, SDSP, getProgramName());
    }

    public boolean apCall(MvxString pgm)
    {
        return call(pgm.toStringRTrim(), null, SDSP, getProgramName());
    }

    private boolean call(String pgm, Object params, GenericDSP SDSP, String caller)
    {
        // Retrieve the corresponding call in AE (=MvxSession)
        boolean b, mismatchCheck;
        int lockcounter = session.transactor.getLockCount();
        mismatchCheck = !(isRTProgram(pgm.trim()));

        b = session.callEx(pgm, params, SDSP, caller, true, true, null);

        if (mismatchCheck)
        {
            if (lockcounter != session.transactor.getLockCount())
            {
                KQLOG.E("MvxEnv.call: Transaction lockcounter mismatch! (lc = " + lockcounter + 
                        " when calling " + pgm + " and lc = " + session.transactor.getLockCount() + " when returning to " + caller + ")");
                throw new RuntimeException(FNDMessage.FND0101(lockcounter , pgm , session.transactor.getLockCount() , caller));
            }
        }
        setIN(92, session.getCallError());
        return b;
	}

	private boolean isRTProgram(String pgm)
    {
        int length = pgm.length();
        if (length > 8 && Character.isDigit(pgm.charAt(length-3)) && pgm.endsWith("RT"))
            return true;
        return false;
    }

	public void setIN(int nr, boolean t)
	{
	};

	public boolean resCall(String pgm)
	{
	    return resCall(pgm, null, SDSP, getProgramName());
	}

	public boolean resCall(String pgm, Object params)
	{
		return resCall(pgm.toString(), params, SDSP, getProgramName());
	}

	public boolean resCall(MvxString pgm)
	{
		return resCall(pgm.toString(), null, SDSP, getProgramName());
	}

	public boolean resCall(MvxString pgm, Object params)
	{
		return resCall(pgm.toString(), params, SDSP, getProgramName());
	}

	private boolean resCall(String pgm, Object params, GenericDSP SDSP, String caller)
	{
        // Retrieve the corresponding call in AE (=MvxSession)
        boolean b, mismatchCheck;
        int lockcounter = session.transactor.getLockCount();
        mismatchCheck = !(isRTProgram(pgm.trim()));

        b = session.callEx(pgm, params, SDSP, caller, true, false, null);
        
        if (mismatchCheck)
        {
            if (lockcounter != session.transactor.getLockCount())
            {
                KQLOG.E("MvxEnv.call: Transaction lockcounter mismatch! (lc = " + lockcounter + 
                        " when calling " + pgm + " and lc = " + session.transactor.getLockCount() + " when returning to " + caller + ")");
                throw new RuntimeException(FNDMessage.FND0101(lockcounter , pgm , session.transactor.getLockCount() , caller));
            }
        }
        return b;
	}

    // Gets the MDB provided by the session
    public GenericMDB getMDB(String name)
    {
        GenericMDB mdb;
        mdb = session.getMDB(name, null);
        if (mdb.callerPgm == null)
        {
            String c = getClass().getName();
            mdb.callerPgm = c.substring(c.lastIndexOf('.')+1);
        }
        jmdbp.insertJoinMDB(mdb, name);
        mdb.session = session;
        return mdb;
    }

    // Gets the MDB by reference
    public GenericMDB getMDB(String name, GenericMDB db)
    {
        db = session.getMDB(name, db);
        if (db.callerPgm == null)
        {
            String c = getClass().getName();
            db.callerPgm = c.substring(c.lastIndexOf('.')+1);
        }
        jmdbp.insertJoinMDB(db, name);
        db.session = session;
        return db;
    }
    
    public void cacheMDB(String mdb)
    {
        session.cacheMDB(mdb);
    }

    public boolean existsInCallStack(String pgm)
    {
        Enumeration e = session.getCallStack();
        Object o;
        String pgmName;
        while (e.hasMoreElements())
        {
            o = e.nextElement();
			pgmName = MvxSession.getProgramName(o);
			if ( pgm.equals(pgmName ))
				return true;
		}
		return false;
    }

	/**
	 * Force close of all opened and allocated resources, including MDBs
	 * found in this program and its copy members.
	 */
	public void freeResources()
	{	   
        if (SOUT != null)
        {
		    try {
		        SOUT.closeAll();
		    }
		    catch (Throwable t)
		    {
		        KQLOG.EX(FNDMessage.FND0139(),t);
		    }
        }
	    getVarList(vars);
	    freeResources(vars);
	    vars.removeAllElements();
	}

	/**
     * Force close all data we can find in <code>v</code>.
     * @param v A vector of found objects.
     */
	public void freeResources(Vector v)
	{
		freeRes(v, 0);
	}
	
	private void freeRes(Vector v, int beginIndex)
	{
		Object o;

		try
		{
            boolean bCpyClean = false;
		    
		    int vars2Length = vars2.size();
			for (int l = v.size() - 1; l >= beginIndex; l--)
			{
				o = v.elementAt(l);
				if (o == null || o == passedParams)
					continue;
				if (o instanceof GenericMDB)
				    ((GenericMDB)o).freeResources();
				else if (o instanceof GenericCPY)
				{
				    ((GenericCPY)o).getVarList(vars2);
				    if (vars2.size() > vars2Length)
			            bCpyClean = true;
				}
			}
			if (bCpyClean)
			{
				freeRes(vars2, vars2Length);
				vars2.removeAllElements();
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Forces clear on all data we can find, including MDB/DS and
     * copy members, and resets the program globals.
	 */
	public void clearInstance()
	{
	    clearVarList();
		DSJNU.clear();
		DSNPP.clear();
		DSPRT.clear();
		DSPGM.clear();
		DSJNA.clear();
		DSPRD.clear();
		DSUSS.clear();
		
		flgEXIT = false;
		INLR = false;
	    bDspDone = false;
	}

	/**
	 * Cleanup before deallocating memory for the program.
	 */
	public void destruct()
	{
        session = null;
		jmdbp = null;
	}

	/**
	 * Finalizer method for time to do a final cleanup and reset before returning 
	 * Program memory to free space.
	 */
	public void finalCleanup()
	{
	}
	
	/**
	 * Save passed parameters for later freeResources() exemption.
	 */
	private Object passedParams;
	public void setPassedParams(Object o)
	{
		passedParams = o;
	}
	
	/**
	 * Clears all variables returned by getVarList(), except the
	 * passed parameters.
	 */
	public void clearVarList() 
	{
		getVarList(vars);
		clearVarList(vars);
        vars.removeAllElements();
	}

    /**
     * Do a pure clear on all data we can find in <code>v</code>
     * i.e. no openClose actions.
     *
     * @param v A vector of found objects. Must be non-null.
     */ 
	public void clearVarList(Vector v)
	{
		Object o;

		try
		{
			for(int l = v.size() - 1; l >= 0; l--) 
            {
                o = v.elementAt(l);
				try {
					if (o == null || o == passedParams || o instanceof String)
						continue;
					else if (o instanceof MvxString)
	                    ((MvxString)o).clear();
					else if (o instanceof MvxStruct)
	                    ((MvxStruct)o).clear();
					else if (o instanceof MvxString[])
					{
						MvxString[] arr = (MvxString[])o;
						for (int i=0; i<arr.length; i++)
                            if (arr[i] != null)
									arr[i].clear();
					}
					else if (o instanceof int[])
					{
						int[] arr = (int[])o;
						for (int i=0; i<arr.length; i++)
							arr[i] = 0;
					}
					else if (o instanceof char[])
					{
						char[] arr = (char[])o;
						for (int i=0; i<arr.length; i++)
							arr[i] = '\0';
					}
					else if (o instanceof long[])
					{
						long[] arr = (long[])o;
						for (int i=0; i<arr.length; i++)
							arr[i] = 0;
					}
					else if (o instanceof double[])
					{
						double[] arr = (double[])o;
						for (int i=0; i<arr.length; i++)
							arr[i] = 0.0;
					}
					else if (o instanceof int[][])
					{
						int[][] arr = (int[][])o;
						for (int i=0; i<arr.length; i++)
						{
							int[] row = arr[i];
                            if (row != null)
							for (int j=0; j<row.length; j++)
									row[j] = 0;
						}
					}
					else if (o instanceof char[][])
					{
						char[][] arr = (char[][])o;
						for (int i=0; i<arr.length; i++)
						{
							char[] row = arr[i];
                            if (row != null)
							for (int j=0; j<row.length; j++)
									row[j] = '\0';
						}
					}
					else if (o instanceof long[][])
					{
						long[][] arr = (long[][])o;
						for (int i=0; i<arr.length; i++)
						{
							long[] row = arr[i];
                            if (row != null)
							for (int j=0; j<row.length; j++)
									row[j] = 0;
						}
					}
					else if (o instanceof double[][])
					{
						double[][] arr = (double[][])o;
						for (int i=0; i<arr.length; i++)
						{
							double[] row = arr[i];
                            if (row != null)
							for (int j=0; j<row.length; j++)
									row[j] = 0;
						}
					}
					else if (o instanceof MvxString[][])
					{
						MvxString[][] arr = (MvxString[][])o;
						for (int i=0; i<arr.length; i++)
						{
							MvxString[] row = arr[i];
                            if (row != null)
							for (int j=0; j<row.length; j++)
									if (row[j] != null)
										row[j].clear();
						}
					}
					else if (o instanceof GenericMDB)
					{
						((GenericMDB)o).clear();
					}
					else if (o instanceof GenericOUT)
					{
						((GenericOUT)o).clear();
					}
					else if (o instanceof GenericDSP)
					{
						((GenericDSP)o).clear();
					}
					else if (o instanceof GenericParm)
					{
						((GenericParm)o).clear();
					}
					else if (o instanceof GenericCPY)
					{
						((GenericCPY)o).clear();
						// Clear the copy member's own variables recursively
						Vector v2 = new Vector();
						((GenericCPY)o).getVarList(v2);
						clearVarList(v2);
					}
					else if (o instanceof MvxRecord)
					{
						// records are left as they are
					}
					else if (o instanceof java.util.Map)
					{
						java.util.Map coll = (java.util.Map)o;
						KQLOG.D("MvxEnv.clearVarList: found: " + o.getClass() + " in " + this.getClass() + " size: " + coll.size());
						coll.clear();
					}
					else if (o instanceof java.util.List)
					{
						java.util.List coll = (java.util.List)o;
						KQLOG.D("MvxEnv.clearVarList: found: " + o.getClass() + " in " + this.getClass() + " size: " + coll.size());
						coll.clear();
					}
					else if (o instanceof MvxHashtable)
					{
						MvxHashtable coll = (MvxHashtable)o;
						KQLOG.D("MvxEnv.clearVarList: found: " + o.getClass() + " in " + this.getClass() + " size: " + coll.size());
						coll.clear();
					}
					else if (o instanceof MvxVector)
					{
						MvxVector coll = (MvxVector)o;
						KQLOG.D("MvxEnv.clearVarList: found: " + o.getClass() + " in " + this.getClass() + " size: " + coll.size());
						coll.clear();
					}
					else if (o instanceof IClearable)
					{
						((IClearable)o).clear();
					}
					else if (o instanceof FieldSelection || o instanceof Expression)
					{
						// Ignore
					}
					else 
					{
						KQLOG.W("MvxEnv.clearVarList: Unhandled variable type found: " + o.getClass() +
								" in " + this.getClass());
					}
                }
                catch (Throwable t)
                {
                    KQLOG.W("MvxEnv.clearVarList: failed to clear variable of type " + o.getClass() + 
                        " in " + this.getClass());
				}                    
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }

    public MvxString getBJNO()
    {
        return session.getBJNO();
    }

	public MvxString getBatchBJNO()
	{
		return session.getBatchBJNO();
	}    

	public void setBatchBJNO(MvxString BJNO)
	{
		session.setBatchBJNO(BJNO);
	}
	
	public String getVarList(Vector v)
	{
	    return "";		
	}
    
	public void returnEntryParams(Object o)
	{
        if(KQLOG.debF)
            KQLOG.D("MvxEnv: called program not returning parameters.");
	}
    
	public void unpackEntryParams(Object o)
	{
        if(KQLOG.debF)
            KQLOG.D("MvxEnv: called program not receiving parameters.");
	}
    
	public void movexMain()
	{
	}
    
    /**
     * Sleep for milliSec milliseconds.
     * Sets the DLY job status while sleeping.
     * @param milliSec the number of milliseconds to wait.
     */ 
    public void DLYJOB(long milliSec)
    {
        // Set the profile data point - DLY
        if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DLY","SLEEP " + milliSec + " ms.");
     
        try  { Thread.sleep(milliSec); }
        catch (InterruptedException e) { KQLOG.D("DLYJOB: Interrupted"); }
            
        if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
	}

    public boolean CHKOBJ(String type, String name)
    {
        return session.CHKOBJ(type, name);
    }
    /**
     * Checks if a shutdown was initiated.
     */
    public boolean mvxSHTDN()
    {
	    return MvxThread.currentMvxThread().isCondemned();
	}

    /**
     * Dumps a datastructure to the output writer.
     * Uses MvxSession.outRecord().
     *
     * @param rData A valid instance of a datastructure.
     * @param rName Name (key) of the record to be written.
     */
    public void outRecord(MvxStruct rData, String rName)
	{
        session.outRecord(rData, rName);
	}

    /**
     * Reads in a record.
     * @param rData A valid instance of a datastructure.
     * @param rName Name (key) of the record to be read.
     *
     */ 
    public void inRecord(MvxStruct rData , String rName) 
    {
        session.inRecord(rData, rName);
    }

    
	/**
	 * Set the given PGM status
	 * @param status
	 */	 
	public void setStatus(String status) 
	{
		if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM", status);
	}    

	/**
	 * Set the given status
	 * @param type
	 * @param status
	 */	 
	public void setStatus(String type, String status) 
	{
		if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus(type, status);
	}   
    
	/** Reset the current status*/
	public void resetStatus() 
	{
		if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();		
	}	


    // -----------------------------------------------------------------------
    // Specific methods

    /**
     * Save the state of the instance in a byte[].
     * Non serializable fields are skipped or logged.
     * @return The instance serialized as an array of bytes  
     */ 
    public byte[] saveState() throws IOException
    {
        if (bos == null)
            bos = new ByteArrayOutputStream();
        else
            bos.reset();

        ObjectOutputStream oos = new ObjectOutputStream(bos);

        writeObjectState(oos);
        oos.flush();

        return bos.toByteArray();
    }

    
    /**
     * Restore the instance state from a stored state recieved as an array of bytes.
     * @param inBytes The instance serialized as an array of bytes.
     */ 
    public void restoreState(byte[] inBytes) throws IOException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(inBytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
    
        readObjectState(ois);
    }
    
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
    }

    private void readObject(ObjectInputStream ois) throws IOException
    {
        if (KQLOG.debF)
            KQLOG.D("MvxEnv dummy readObject called");
    }
    
    public void writeObjectState(ObjectOutputStream oos) throws IOException
    {
        Class    cl;
        Field[] fList = null;

	    cl = this.getClass();
	    
	    try {
    	    fList = cl.getFields();
    	}
    	catch (java.lang.NoClassDefFoundError ex)
    	{
            KQLOG.E("No fields in class " + cl.getName() + " " + ex.toString());
    	    throw new java.io.IOException(FNDMessage.FND0102( cl.getName() ,ex.toString()));
    	}

		int i=0;
	    try {
            for (; i<fList.length; i++)
            {
                Object o = fList[i].get(this);
                int mod = fList[i].getModifiers();
                // Do not serialize
                // - static (class level) objects
                // - transient objects
                // - final objects
                
                if ((mod & Modifier.FINAL) != 0)
                    continue;
                    
                if ((mod & Modifier.STATIC) != 0)
                    continue;
                    
                if ((mod & Modifier.TRANSIENT) != 0)
                    continue;
                    
                if (! (o instanceof Serializable))
                    o = null; // written as null, so the reader keeps in step

                try {
                    oos.writeObject(o);
                    if (o instanceof ISerializable)
                        ssList.put(fList[i].getName(), ((ISerializable)o).getSaveState());
                }
                catch (NotSerializableException ex)
                {
                    String err = "Non serializable field " + fList[i].getName() + " in class "+ cl.getName() + ":" +ex.toString();
                    KQLOG.E(err);
                }
            }
	    } 
	    catch (IllegalAccessException ex)
	    {
            KQLOG.E("No serializable field " + fList[i].getName() + " in class " + cl.getName() + ":" +ex.toString());
	        throw new java.io.IOException(FNDMessage.FND0103( fList[i].getName() , cl.getName() ,ex.toString()));
	    }
    }

    Hashtable ssList = new Hashtable(100);
    
    public void readObjectState(ObjectInputStream ois) throws IOException
    {
        Class    cl;
        Field[] fList = null;

	    cl = this.getClass();
	    
	    try {
    	    fList = cl.getFields();
    	}
    	catch (java.lang.NoClassDefFoundError ex)
    	{
            KQLOG.E("No fields in class " + cl.getName() + " " + ex.toString());
    	    throw new java.io.IOException(FNDMessage.FND0102( cl.getName() ,ex.toString()));
    	}

		int i=0;

	    try {
            for (; i<fList.length; i++)
            {
                int mod = fList[i].getModifiers();
                // Do not deserialize
                // - static (class level) objects
                // - transient objects
                // - final objects
                
                if ((mod & Modifier.FINAL) != 0)
                    continue;
                    
                if ((mod & Modifier.STATIC) != 0)
                    continue;
                    
                if ((mod & Modifier.TRANSIENT) != 0)
                    continue;
                    
                Object o = fList[i].get(this);
                    
                if (o != null && ! (o instanceof Serializable)) {
                    ois.readObject(); // the null written in its place
                    continue;
                }

                try {
                    Object or = ois.readObject();
                    fList[i].set(this, or);
                    if (or instanceof ISerializable)
                        ((ISerializable)or).setSaveState(ssList.get(fList[i].getName()));
                }
                catch (NotSerializableException ex)
                {
                    String err = "Non serializable field " + fList[i].getName() + " in class " + cl.getName() + ":" +ex.toString();
                    KQLOG.E(err);
                }
            }
	    } 
	    catch (IllegalAccessException ex)
	    {
            KQLOG.E("Non serializable field " + fList[i].getName() + " in class " + cl.getName() + ":" +ex.toString());
	        throw new java.io.IOException(FNDMessage.FND0104( fList[i].getName() , cl.getName() ,ex.toString()));
	    } catch (ClassNotFoundException ex)
	    {
            KQLOG.E("Non serializable field " + fList[i].getName() + " in class " + cl.getName() + ":" +ex.toString());
	        throw new java.io.IOException(FNDMessage.FND0104( fList[i].getName() , cl.getName() ,ex.toString()));
	    }
    }
    
    public void dumpVars(PrintWriter pw)
    {
        Class    cl;
        Field[] fList = null;

	    cl = this.getClass();

        pw.println("Variable dump for " + cl.toString());
        pw.println("--------------------Member variables:");
        
	    try {
    	    fList = cl.getFields();
    	}
    	catch (java.lang.NoClassDefFoundError ex)
    	{
    	    pw.println("Could not get fields: " + ex.toString());
    	}
    	
    	if (fList == null) return;

        int[] indicators = new int[99];
        Vector mdbs = new Vector();
        Vector dsp = new Vector();
        Vector plist = new Vector();
        Vector cpysrc = new Vector();
		Vector ldas = new Vector();
		Vector ds = new Vector();
        
        for (int j=0; j<fList.length; j++)
        {
            Object o;
            String fName, fVal;
            try {
                int flags = fList[j].getModifiers();
                if (Modifier.isFinal(flags) || Modifier.isStatic(flags))
                    continue;

                fName = fList[j].getName();
                fVal = fList[j].get(this).toString();
                o = fList[j].get(this);
            }
            catch (Exception ex)
            {
                continue;
            }            
        
            if (fName.length() == 4 &&
                fName.startsWith("IN") &&
			    (fName.charAt(2) >= '0' && fName.charAt(2) <= '9') &&
				(fName.charAt(3) >= '0' && fName.charAt(3) <= '9'))
    		{
    		    int in = (fName.charAt(2)-'0')*10 + fName.charAt(3) - '0';
                indicators[in-1] = 0;
                if (fVal.equals("true"))
                    indicators[in-1] = 1;
			}
            else if (o instanceof cLDAZD || o instanceof cLDAZZ)
            {
				ldas.addElement(fName);
				ldas.addElement(o);
            }
            else if (o instanceof GenericCPY)
            {
                cpysrc.addElement(fName);
                cpysrc.addElement(o);
            }
            else if (o instanceof GenericParm)
            {
                plist.addElement(fName);
                plist.addElement(o);
            }
            else if (o instanceof GenericDSP && fName.equals("DSP"))
            {
                dsp.addElement(fName);
                dsp.addElement(o);
            }
            else if (o instanceof GenericMDB) 
            {
                mdbs.addElement(fName);
                mdbs.addElement(o);
            }
			else if(o instanceof GenericDS) 
			{
                ds.addElement(fName);
                ds.addElement(o);
			}
            else
                printVar(o, ' '+fName, fVal, pw);
        }

        pw.println("--------------------Indicators:");
        pw.print(' ');
        for (int i=0; i<99; i++)
        {
            pw.print("IN");
            pw.print((char)((i+1)/10 + '0'));
            pw.print((char)((i+1)%10 + '0'));
            pw.print('=');
            pw.print(indicators[i]);
            pw.print("    ");
    		if (i%6 == 5) {pw.println(); pw.print(' ');}
		}
        pw.println();
        
        pw.println("--------------------Datastructures:");
        for (int i=0; i<ds.size(); i+=2)
		{
			String fName = (String)ds.elementAt(i);
            Object o = ds.elementAt(i+1);
			pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
			printGetters(o, "  " + fName + '.', pw);
        }
        
        pw.println("--------------------LDA:");
        for (int i=0; i<ldas.size(); i+=2)
		{
			String fName = (String)ldas.elementAt(i);
            Object o = ldas.elementAt(i+1);
			pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
			printMemberVars(o, "  " + fName + '.', pw);
        }
        
        pw.println("--------------------Parameter lists:");
        for (int i=0; i<plist.size(); i+=2)
		{
            String fName = (String)plist.elementAt(i);
            Object o = plist.elementAt(i+1);
			pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
			printMemberVars(o, "  " + fName + '.', pw);
        } 

        pw.println("--------------------Cpysrc:");
        for (int i=0; i<cpysrc.size(); i+=2)
		{
            String fName = (String)cpysrc.elementAt(i);
            Object o = cpysrc.elementAt(i+1);
			pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
			printMemberVars(o, "  " + fName + '.', pw);
        }
        
        pw.println("--------------------DSP interface:");
        for (int i=0; i<dsp.size(); i+=2)
		{
            String fName = (String)dsp.elementAt(i);
            Object o = dsp.elementAt(i+1);
			pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
			printMemberVars(o, "  " + fName + '.', pw);
        }
        
        pw.println("--------------------MDB interfaces:");
        for (int i=0; i<mdbs.size(); i+=2)
		{
            String fName = (String)mdbs.elementAt(i);
            Object o = mdbs.elementAt(i+1);
            pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');        
            printMemberMethods(o, "  " + fName, pw);
        }

    }

    private static void printMemberMethods(Object o, String mdbName, PrintWriter pw)
    {
        mdbName += '.';
        Method[] methods = o.getClass().getMethods();
        
        for (int i=0; i<methods.length; i++)
        {
            String name = methods[i].getName();
            if (name.startsWith("get"))
            {
                int j;
                for (j=3; j<name.length(); j++)
                {
                    if ((name.charAt(j) < 'A' || name.charAt(j) > 'Z') &&
                        (name.charAt(j) < '0' || name.charAt(j) > '9'))
                        break;
                }
                if (j != name.length())
                    continue;

                Class[] parms = methods[i].getParameterTypes();
                if (parms.length == 0)
                {
                    Object val = null;
                    try {
                        val = methods[i].invoke(o);
                    }
                    catch (Exception ex)
                    {
                        continue;
                    }

                    name = name.substring(3);
                    printVar(val, mdbName+name, val.toString(), pw);
                }
            }
        }
    }
    
	private static void printMemberVars(Object o, String namePrefix, PrintWriter pw)
	{
	    Class c = o.getClass();
	    Field[] fList = null;
	    
	    fList = c.getFields();
	    
        for (int j=0; j<fList.length; j++)
        {
            String fName, fVal;
            try {
				int flags = fList[j].getModifiers();
				if (Modifier.isFinal(flags) || Modifier.isStatic(flags)) 
					continue;
				fName = fList[j].getName();
	            fVal = fList[j].get(o).toString();
    	        Object obj = fList[j].get(o);
	        	printVar(obj, namePrefix+fName, fVal, pw);
            }
            catch (Exception ex)
            {
                continue;
            }            
        }
 	}

	private static void printGetters(Object o, String namePrefix, PrintWriter pw)
	{
	    Class c = o.getClass();
	    Method[] methods = c.getDeclaredMethods();
	    
        for (int j=0; j<methods.length; j++)
        {
            String fName, fVal;
            Object obj;
            try 
			{
				int flags = methods[j].getModifiers();
				fName = methods[j].getName();
				if (!fName.startsWith("get") || Modifier.isStatic(flags) || !Modifier.isPublic(flags))
					continue;
    	        obj = methods[j].invoke(o, (Object[]) null);
	            fVal = obj.toString();
	            printVar(obj, namePrefix+fName.substring(3), fVal, pw);
            }
            catch (Exception ex)
            {
                continue;
            }
        }
    }

	private static void printVar(Object o, String fName, String fVal, PrintWriter pw)
	{
		if (o instanceof MvxStruct)
		    return;
        else if (o instanceof MvxSession || o instanceof JoinMDBProvider || o instanceof GenericDSP)
            return;
		else if (o instanceof MvxString)
		{
		    MvxString ms = (MvxString)o;
	        pw.println(fName + '=' + ms.toStringRTrim());
		}
	    else if (o instanceof MvxString[])
		{
		    MvxString[] ms = (MvxString[])o;
		    pw.println(fName + '[' + ms.length + ']');
			for (int i=0; i<ms.length; i++)
                pw.println(' ' + fName + '['+i+"]="+ms[i]);
		}
	    else if (o instanceof int[])
		{
		    int[] ms = (int[])o;
		    pw.println(fName + '[' + ms.length + ']');
			for (int i=0; i<ms.length; i++)
                pw.println(' ' + fName + '['+i+"]="+ms[i]);
		}
	    else if (o instanceof long[])
		{
		    long[] ms = (long[])o;
		    pw.println(fName + '[' + ms.length + ']');
			for (int i=0; i<ms.length; i++)
                pw.println(' ' + fName + '['+i+"]="+ms[i]);
		}
	    else if (o instanceof double[])
		{
		    double[] ms = (double[])o;
		    pw.println(fName + '[' + ms.length + ']');
			for (int i=0; i<ms.length; i++)
                pw.println(' ' + fName + '['+i+"]="+ms[i]);
		}
	    else if (o instanceof MvxRecord)
		{
		    MvxRecord ms = (MvxRecord)o;
            byte[] b = ms.trimCopy();
            if (b == null)
        		pw.println(fName + " (MvxRecord empty)");
            else
        		pw.println(fName+" (MvxRecord)\n" + KQLOG.toHex(b));
        }
	    else if (o instanceof Character)
		{
		    Character c = (Character)o;
		    pw.println(fName + "='"+fVal+"'  "+"("+(int)c.charValue()+')');
        }
        else if (o instanceof GenericMDB)
        {
            pw.println(fName + "(MDB: " + o.getClass() + ')');
            printMemberMethods(o, ' '+fName, pw);
        }
        else if (o instanceof GenericDS)
        {
            pw.println(fName + "(DS: " + o.getClass() + ')');
            printGetters(o, ' '+fName+'.', pw);
        }
		else
	        pw.println(fName + '=' + fVal);            
    }

    public void generateDumpInfo(Throwable t)
    {
        PGC.dumpInfo("REQUESTEDDUMPLOG", getProgramName(), DSUSS.toString(), session, t, null, true);
    }

    public void generateDumpInfo(String exceptionMsg)
    {
        Exception e = new Exception(FNDMessage.FND0105( exceptionMsg));
        this.generateDumpInfo(e);
    }

    public void generateDumpInfo()
    {
        generateDumpInfo("Dump information");
    }

    public void displayDump()
    {
        if (SDSP != null)
        {
            MvxString rs = new MvxString(26);
            rs.setAppendPos(0);
            rs.append(DSUSS);
            rs.setAppendPos(16);
            rs.append(getProgramName());
            
            cPXMNS920 PXMNS920 = new cPXMNS920((MvxCoreFunc) this);
            PXMNS920.PXMID1.moveLeft("XJB0001");
            PXMNS920.PXMDA1.moveLeft(rs);
            PXMNS920.PXCNFM = '1';
            PXMNS920.MNS920();
        }
    }

	static MvxIntHashtable refTable;	// static common class reference count table.

	static
	{
		refTable = new MvxIntHashtable();	
    }

	public void addRef()
	{
		String className = getClass().toString();
		int refCount;

		synchronized(refTable)
        {
    		refCount = refTable.getInt(className);
    		if (refCount < 0)
			{
				refCount = 1;	
				refTable.put(className, refCount);
			}
			else
				refCount++;

			refTable.put(className,refCount);
		}
    }

	public void removeRef()
	{
		String className = getClass().toString();
		int refCount;

		synchronized(refTable)
		{
			refCount = refTable.getInt(className);
			if (refCount < 0)
				KQLOG.E("Remove unknown ref " + className);
			else 
				refTable.put(className, --refCount);
		}
	}

    public int getRefCount()
    {
        String className = getClass().toString();
        int refCount = 0;
        
        synchronized(refTable)
        {
        	refCount = refTable.getInt( className );
        }
        
        if (refCount < 0)
        	refCount = 0;
        	
    	return refCount;
    }

    public MvxString DSJNU = new MvxString(6);
    public MvxString DSNPP = new MvxString(3);
    public MvxString DSPRT = new MvxString(6);
    public MvxString DSPGM = new MvxString(10);
    public MvxString DSJNA = new MvxString(10);
    public MvxString DSPRD = new MvxString(6);
    public MvxString DSUSS = new MvxString(10);
    private Vector vars = new Vector();
    private Vector vars2 = new Vector();
    
	public boolean flgEXIT = false;
	
	static
	{
		init();
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/37 $";
    
	@Override
	public void finalize() throws Throwable
	{
        if(KQLOG.debF)
            KQLOG.D("Finalized: " + this.getClass().getName());
	}

}
