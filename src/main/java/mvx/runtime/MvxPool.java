package mvx.runtime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;
import java.util.StringTokenizer;

import brilalio.FPNode;
import brilalio.RLAException;
import brilalio.RLAFile;
import brilalio.RLAIntStack;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

/**
 * Per-name pool of reusable byte buffers, keys, result sets and RLAFile instances, one slot per
 * POOL_*_INDEX. Each slot is created on first use by init.
 */
public class MvxPool implements Serializable
{
  static final int POOL_REC_INDEX=0;
  static final int POOL_KEY_INDEX=1;
  static final int POOL_RES_INDEX=2;
  static final int POOL_FILE_INDEX=3;
	static final int POOL_BUF_INDEX=4;
  static final int POOL_NR_OF_DIFF_OBJ=5;
  
  private static String[] liblist          = null;
  private static int LIB_LIST_STRAT=0;

  /**
   * Capacities in POOL_*_INDEX order. The file entry is a per-logical-file limit, replaced by the
   * static block with a directory value in 1..500 (default 10).
   */
  private static int[] maxNr = {150, 30, 10, 5, 10};

  Object[] pool=null;

  int[] nrOfObj = new int[POOL_NR_OF_DIFF_OBJ];
  
  Random rand = new Random();
  
  private String name = null;
  
  private String[] logicalIndex=null;
  private int realNrOfLfs;
  
  private boolean sorOptEnsured=false;
  
  private int[] nrOfRLAInst=null;
  
  public MvxPool()
  {
  	nrOfObj = new int[POOL_NR_OF_DIFF_OBJ]; 
		pool = new Object[POOL_NR_OF_DIFF_OBJ]; 
		rand = new Random();
  }

	public MvxPool(String name)
  {
  	nrOfObj = new int[POOL_NR_OF_DIFF_OBJ]; 
		pool = new Object[POOL_NR_OF_DIFF_OBJ]; 
		rand = new Random();
    this.name = name;
  }
  
  public MvxPool(String name, String[] logicalIndex)
  {
  	nrOfObj = new int[POOL_NR_OF_DIFF_OBJ]; 
		pool = new Object[POOL_NR_OF_DIFF_OBJ]; 
		rand = new Random();
    this.name = name;
    // Logical file numbers at or above this count are sort-option files, which are never pooled.
    this.realNrOfLfs=logicalIndex.length;
    this.logicalIndex = logicalIndex;
  }
  
  public static String[] getLiblist()
  {
		return liblist;
  }
  
  
  
  private void writeObject(ObjectOutputStream oos) throws IOException 
	{
	}


	/*****************************************************************************************
	 * Nothing of the pool is written or read on serialization.
	 */
	private void readObject(ObjectInputStream ois) throws IOException 
	{
		nrOfObj = new int[POOL_NR_OF_DIFF_OBJ]; 
		pool = new Object[POOL_NR_OF_DIFF_OBJ]; 
		rand = new Random();
		// Field initializers do not run on deserialization and nothing is read, so the arrays and
		// locks are rebuilt here. name, logicalIndex and the library cache stay null, and
		// realNrOfLfs stays 0.
		synch = new Object();
		syncObject = new Object();
	} 
  
	public boolean isSorOptLF(int lfNr)
	{
		return (lfNr >= realNrOfLfs);
	}
	
  public void ensureSorOpt(String[] lfs)
  {
  	if(!sorOptEnsured)
  	{
  		// Requires logicalIndex to be set, since synchronizing on null throws. Only the first call
  		// takes effect. realNrOfLfs is kept, so the extra entries in lfs count as sort-option
  		// files.
  		synchronized(logicalIndex)
  		{
				logicalIndex=lfs;
				sorOptEnsured=true;
  		}
  	}
  }
  
  public void initLFs(String[] logicalIndex)
  {
  	this.logicalIndex=logicalIndex;
  	// The file slot and nrOfRLAInst are sized from this count on their first init and are not
  	// resized later.
  	this.realNrOfLfs = logicalIndex.length;
  }
  
  /**
   * Returns a pooled array of exactly this length, or a new one. Pooled arrays keep their old
   * contents.
   */
  private byte[] get(int index, int length)
  {
  	if(nrOfObj[index] > 0)
		{
			
			if(pool[index]==null)   // If this object not defined at init time, we define it now
			{
			  init(index);
			}

			byte[][] matrixBuff=(byte[][])pool[index];
			synchronized(matrixBuff)
  		{
  			byte[] byteBuff;
				// Searches from the top; entries 0..count-1 are kept packed.
				for(int i=nrOfObj[index]-1;i>=0;i--)
  			{
  				if(matrixBuff[i].length==length)
  				{
  					byteBuff=matrixBuff[i];
          	nrOfObj[index]--;
  					if(i==nrOfObj[index])
  					{
  						return byteBuff;
  					}
  					// Moves the last live entry into the hole. Example: count 3, match at 0 leaves
  					// count 2 and slot 0 holding the former slot 2.
  					matrixBuff[i]=matrixBuff[nrOfObj[index]];
  						  					
  					return byteBuff;
  				}
  			}
  		}
		}

		return new byte[length];
  }
  
  private void release(int index, byte[] recycleBuff)
  {
  	if(recycleBuff==null)
      return;
    
  	if(pool[index]==null)
		{
			init(index);
		}
		byte[][] matrixBuff=(byte[][])pool[index];
  	
    synchronized(matrixBuff)
  	{
    	if(nrOfObj[index]<maxNr[index])
  		{
  			matrixBuff[nrOfObj[index]] = recycleBuff;
  			nrOfObj[index]++;
  		}
  		else
  		{
  			// When full, a random slot is overwritten and its buffer left to the garbage
  			// collector. The remainder lies in (-max, max), so abs gives 0..max-1: -157 % 150 =
  			// -7, giving slot 7.
  			matrixBuff[Math.abs(rand.nextInt()%maxNr[index])] = recycleBuff;
  		}
  	}
  }

  /**
   * Returns a byte buffer with the specified length from the pool, or if 
   * THe pool is empty, a new byte[] array of the specified length.
   * 
   * @param length
   * @return the byte[] Buffer
   */
	public byte[] getByteBuff(int length)
	{
		return get(POOL_BUF_INDEX, length);
	}

  /**
   * Releases a recycle Buffer to be reused by other threads
   * or it will be garbage collected...
   * 
   * @param recycleBuff
   */  
	public void releaseByteBuff(byte[] recycleBuff)
	{
		release(POOL_BUF_INDEX, recycleBuff);
	}


  /**
   * Returns a byte buffer with the specified length from the pool, or if 
   * The pool is empty, a new byte[] array of the specified length.
   * 
   * @param length
   * @return the byte[] Buffer
   */
  public byte[] getBuff(int length)
  {
  	return get(POOL_REC_INDEX, length);
  }
  
  /**
   * Releases a recycle Buffer to be reused by other threads
   * or it will be garbage collected...
   * 
   * @param recycleBuff
   */  
  public void releaseBuff(byte[] recycleBuff)
  {
  	release(POOL_REC_INDEX, recycleBuff);
  }
  

  /**
   * Returns a Key from the Pool, if no keys of the length specified are found,
   * a new Key is created and returned.
   * 
   * @param length
   * @return the key array.
   */
  public byte[] getKey(int length)
  {
  	return get(POOL_KEY_INDEX, length);
  }
  
  /**
   * Release a key, put back into pool for other threads...
   * 
   * @param recycleKey
   */
  public void releaseKey(byte[] recycleKey) 
  {
  	release(POOL_KEY_INDEX, recycleKey);
  }
  
  /**
   * Returns a ResSet from the pool, if no ResSets of the length specified 
   * are found, a new ResSet is created and returned.
   * 
   * @param length
   * @return the resSet
   */
  public byte[][] getResSet(int length)
  {
  	if(nrOfObj[POOL_RES_INDEX]>0)
		{
			
			if(pool[POOL_RES_INDEX]==null)   // If this object not defined at init time, we define it now
			{
			  init(POOL_RES_INDEX);
			}

			byte[][][] resSetBuffer=(byte[][][])pool[POOL_RES_INDEX];
			synchronized(pool[POOL_RES_INDEX])
  		{
  			byte[][] resBuff;
  			for(int i=nrOfObj[POOL_RES_INDEX];i<=0;i--)
  			{
  				if(resSetBuffer[i].length==length)
  				{
  					resBuff=resSetBuffer[i];
          	nrOfObj[POOL_RES_INDEX]--;
  					if(i==nrOfObj[POOL_RES_INDEX])
  					{
  						return resBuff;
  					}
  					resSetBuffer[i]=resSetBuffer[nrOfObj[POOL_RES_INDEX]];
  						  					
  					return resBuff;
  				}
  			}
  		}
		}

		// Rows are null; the caller fills them.
		return new byte[length][];
  }
  
  
  /**
   * Release a resSet, put back into pool for other threads...
   * The buffers it contains are released to the record pool.
   * 
   * @param recycleResSet
   */
  public void releaseResSet(byte[][] recycleResSet) 
  {
  	if(pool[POOL_RES_INDEX]==null)
		{
			init(POOL_RES_INDEX);
		}
		byte[][][] resSetBuffer=(byte[][][])pool[POOL_RES_INDEX];
  	
  	synchronized(resSetBuffer)
  	{
			// Rows go back to the record pool and are nulled, so a pooled set holds no buffers.
			// Lock order here is result-set slot, then record slot.
			for(int i=0;i<recycleResSet.length;i++)
			{
				releaseBuff(recycleResSet[i]);
				recycleResSet[i]=null;
			}	
		  		
			if(nrOfObj[POOL_RES_INDEX]<maxNr[POOL_RES_INDEX])
  		{
  			resSetBuffer[nrOfObj[POOL_RES_INDEX]] = recycleResSet;
  			nrOfObj[POOL_RES_INDEX]++;
  		}
  		else
  		{
  			resSetBuffer[Math.abs(rand.nextInt()%maxNr[POOL_RES_INDEX])] = recycleResSet;
  		}
  	}
  }
  
	/**
   * Returns a RLAFile instance from the pool if a file for the
   * providen logical file name was found. If not found, a NEW Instance
   * for the file will be created... 
   * 
   * Also no instance was returned to the pool with setFile(RLAFile)
   * a new one will be created in any case.
   * 
   * Note: !!! In BrilaLio, there can exist only one instance of a file
   * per process thread. The RLAFile logic in BrilaLio durnig nextElt
   * counts the hit numbers of current RLA-Linked-list and if you 
   * get two instances of the same file in different place of the 
   * program incorrect results will be returned by RLA driver.
   * !!!
   * 
   * You can get error like:
   *  "Mismatch Last Hit. LAST_HIT in D = -470688 but should be 3"
   * This error means that to instances of RLAFiel of the same file 
   * were used by a single thread for recordset iteration (nextElt) 
   * 
	 * @param lfn
	 * @param recordLen
	 * @return RLAFile file instance.
	 */
	public RLAFile getFile(int lfn, int recordLen)
  {
		return getFile(lfn, false, recordLen);
  }
	
	/**
	 * Three paths: setTable opens a new file on newTable; a sort-option lfn always opens a new
	 * file; otherwise a pooled instance is tried, then the matrix, then a new file.
	 */
	public RLAFile getFile(int lfn, boolean readOnly, int recordLen)
	{
		RLAFile[] fileBuffer;
		
		if( setTable == false)
		{
			if(isSorOptLF(lfn))
		  {
	      //sort option files are not pooled, a new instance is always created
		  }
		  else
			{
			
				if(pool[POOL_FILE_INDEX]==null)
		  	{
		  		init(POOL_FILE_INDEX);
		  	}
		
		  	if(((RLAFile[][])pool[POOL_FILE_INDEX])[lfn]==null)
		  	{
		  		ensureRLAIndex(lfn);
		  	}
		
		  	fileBuffer=((RLAFile[][])pool[POOL_FILE_INDEX])[lfn];	
			
		  	if(nrOfRLAInst[lfn]>0)
		  	{
					synchronized(fileBuffer)
					{
						//check again, another thread may have taken the last one
						if(nrOfRLAInst[lfn]>0)
						{	
							nrOfRLAInst[lfn]--;
							// Hands out the most recently returned instance.
							return fileBuffer[nrOfRLAInst[lfn]];
						}		
					}
		  	}
		    
					
				if(matrix != null)
				{
					RLAFile f = getMatrixFP(lfn);
					if(f != null)
					  return f;
				}
			}
				
			//if all instances are in use, we create a new one
			return createRLAFile(name,lfn, readOnly, recordLen);
		}
		else //setTable
		{
			if((KQLOG.comF & 0x10) != 0) 
				  KQLOG.D("MDB: " + newTable);
			
			return createRLAFile(newTable, lfn, readOnly, recordLen);
		}
	}
	
	private String newTable = null;
	private boolean setTable=false;
	public RLAFile getFile(String newTable, int lfn, int recordLen)
	{
		if((KQLOG.comF & 0x10) != 0) 
		  KQLOG.D("MvxPool.getFile: " + newTable);
 
		this.newTable = newTable;
		
		// setTable and newTable are instance fields read by getFile and createRLAFile. The finally
		// restores pooled behaviour even if opening fails.
		this.setTable = true;
		
		try
		{
			return getFile(lfn, recordLen);
		}
		finally
		{
			this.setTable = false;
		}
	}
	/**
	 * Returns a file to the pool, or closes it if the pool is full.
	 * @param recycleRLAFile
	 * @param lfn
	 */
	public void setFile(RLAFile recycleRLAFile, int lfn)
	{
		RLAFile[] fileBuffer;
		
		// recycleRLAFile must not be null. A file that is already closed is dropped with a warning
		// rather than pooled.
		if(recycleRLAFile.isClosed())
		{
			KQLOG.W("Trying to return a closed file pointer to pool");
			return;
		}
		
		if(isSorOptLF(lfn))
	  {
      try
			{
				//we close the file here because we don't intend to reuse it at all
				recycleRLAFile.close();
			}
			catch(RLAException e)
			{
				KQLOG.E("MvxPool.setFile(RLAFile, int) Exception" + e);
			}
			return;
	  }
				  
		if(pool[POOL_FILE_INDEX]==null)
		{
			init(POOL_FILE_INDEX);
		}
		
		if(((RLAFile[][])pool[POOL_FILE_INDEX])[lfn]==null)
		{
			ensureRLAIndex(lfn);
		}
		
	  fileBuffer=((RLAFile[][])pool[POOL_FILE_INDEX])[lfn];
		
		// The check is repeated under the lock because another thread may have filled the last
		// slot in between.
		if(nrOfRLAInst[lfn]<maxNr[POOL_FILE_INDEX])
		{
			synchronized(fileBuffer)
  	  {
    	  //again check if there is still room
    	  if(nrOfRLAInst[lfn]<maxNr[POOL_FILE_INDEX])
		  		{
		  			fileBuffer[nrOfRLAInst[lfn]] = recycleRLAFile;
		  			nrOfRLAInst[lfn]++;
		  			return;
		  		}
		  }
		}
		
		//no room -> close file
		try
		{
			//we close the file here because we don't intend to reuse it at all
			recycleRLAFile.close();
		}
		catch(RLAException e)
		{
			KQLOG.E("MvxPool.setFile(RLAFile, int) Exception" + e);
		}
	}
	
	/**
	 * Synchronized on the pool with a null check inside, so only the first caller creates the
	 * slot.
	 */
	private synchronized void init(int poolPosition)
  {
  	if(pool[poolPosition]==null)
  	{
		  switch(poolPosition)
					{
					  case POOL_REC_INDEX: {pool[POOL_REC_INDEX] = new byte[maxNr[POOL_REC_INDEX]][]; break;}
					  case POOL_KEY_INDEX: {pool[POOL_KEY_INDEX] = new byte[maxNr[POOL_KEY_INDEX]][]; break;}
					  case POOL_RES_INDEX: {pool[POOL_RES_INDEX] = new byte[maxNr[POOL_RES_INDEX]][][]; break;}
					  case POOL_FILE_INDEX: {
					  	                // Only the outer array is created here; per-file rows are
					  	                // added by ensureRLAIndex.
					  	                pool[POOL_FILE_INDEX] = new RLAFile[realNrOfLfs][];
					  	                nrOfRLAInst = new int[realNrOfLfs];
					  	                break;
							              }
	          case POOL_BUF_INDEX: {pool[POOL_BUF_INDEX] = new byte[maxNr[POOL_BUF_INDEX]][]; break;}
					}
  	}
  }
  
  private synchronized void ensureRLAIndex(int index)
  {
  	if(((RLAFile[][]) pool[POOL_FILE_INDEX])[index]==null)
	  {
	  	((RLAFile[][]) pool[POOL_FILE_INDEX])[index] = new RLAFile[maxNr[POOL_FILE_INDEX]];
	  }
  }
  
  public String getName()
  {
    if(name==null)
	    return "";
    
    return name;
  }
  
  public static String version;

  static
	{
  	//library list and RLA file pool size are read from the directory
  	MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    LIB_LIST_STRAT=mdir.getDbLibrarylistStrategy();     
    if(LIB_LIST_STRAT > -1)
		{
        String lib = mdir.getDbLibraryList();
        // Empty tokens are skipped: "A,,B" yields 2 libraries. With a negative strategy, liblist
        // stays null.
        StringTokenizer strTok = new StringTokenizer(lib, ",");
        
        int nrOfLibs = strTok.countTokens();
        
        liblist = new String[nrOfLibs];
                
        for (int i = 0; i < nrOfLibs; i++)
            liblist[i] = strTok.nextToken();
        if( nrOfLibs == 0 )
            KQLOG.E("MvxPool.static: nrOfLibs=0! Check MovexProperties libraryList..");
        else
        for(int f = 0; f < nrOfLibs; f++)
        {
        }
        
        //pool size out of range falls back to 10
        int value;
        value = mdir.getDbRLAFilePool();
        if(value<1 || value>500)
          value = 10;
        maxNr[POOL_FILE_INDEX] = value;
	}
  	version="$Revision: /main/DEV_12/SP_12.4.6/11 $";
  	}

	//library where each logical file was found, cached after the first search in liblist
	private String[] library = null;
	private Object synch = new Object();
	private String sorOptSchema = null;
	/**
	 * The first library in liblist that opens the file is cached per lfn; all sort-option files
	 * share one cached schema. Later opens use only the cached library. Nothing is cached while
	 * setTable is set. Failure throws a RuntimeException listing the searched libraries.
	 */
	public RLAFile createRLAFile(String name,int lfn, boolean readOnly, int recordLen)
	{
		RLAFile f = null;
		
		if(library == null)
		{
			synchronized(synch)
			{
				if(library==null)
					library =new String[realNrOfLfs];
			}
			

		}
			
		String lib = null;
		if(isSorOptLF(lfn))
		{
			lib = sorOptSchema;
		}
		else			
		  lib = library[lfn];
		
		if(lib == null )
		{
			for(int j = 0; j < liblist.length; j++)
			{
				if((f = instanciateRLAFile(liblist[j],name,lfn, readOnly, recordLen)) != null)
				{
					if( setTable == false )
					{
						if(isSorOptLF(lfn))
						{
							sorOptSchema = liblist[j];
						}
						else			
							library[lfn] = liblist[j];
					}	
					if((KQLOG.comF & 0x38) != 0) 		
						KQLOG.D("MvxPool:Found file " + name + logicalIndex[lfn]+" in lib " + liblist[j]);
					break;
				}
			}	
		}
		else
		{
			f = instanciateRLAFile(lib, name, lfn, readOnly, recordLen);
		}
						
		if(f == null)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("MvxPool.createRLAFile: couldn't open file:" + name + logicalIndex[lfn] + "\n");	
			buf.append("Searched Libarylist, defined in MOVEX.properties: db.con.libraryList" + "\n");
			for (int i = 0; i < liblist.length; i++)
				buf.append(liblist[i] + "\n");

	    	buf.append("\nCheck following...\n");
			buf.append("Does the File exist in the librarylist?\n");
			buf.append("Does the Logical File exist in the librarylist?\n");
			buf.append("Is the File Journaled?\n" );
			buf.append("Is a Member for the File created?\n");
			buf.append("Is a Member for the Logical File created?\n\n");
			
			throw new RuntimeException(FNDMessage.FND0094(buf.toString()));
		}


		return f;
	}
	
	public RLAFile instanciateRLAFile(String lib,String name, int lfn, boolean readOnly, int recordLen)
	{			
		String lfnStr;
		lfnStr = logicalIndex[lfn]; //rec
		
		// Logical file 0 named "RR" is opened with an empty logical name.
		if(lfn == 0 && "RR".equals(lfnStr))
			  lfnStr="";
		
		try 
		{
			// Opens lib/name. An open failure returns null so the caller can try the next library.
			RLAFile fp = new RLAFile(lib+"/"+name,lfnStr,readOnly,recordLen);
			return fp;
		} catch(RLAException e) {
			return null;
		}

	}		
	
	//////CONCURRENCY / MATRIX SUPPORT////
	private FPNode[][] matrix = (FPNode[][]) null;
	private RLAIntStack[] freePos=null;
	private Object syncObject = new Object();
	
	/**
	 * Creates the matrix of in-use file pointers and the free positions for all logical files.
	 */
	private void ensureMatrix()
	{
		// Creates a realNrOfLfs x file-pool-size grid of in-use slots and fills each lfn's free
		// stack with every position.
		if(matrix == null) //first call
		{		  
			matrix = new FPNode[realNrOfLfs][maxNr[3]];
			freePos = new RLAIntStack[realNrOfLfs];
			
			//for all logical files
			for(int j=0; j< realNrOfLfs;j++)
			{
				freePos[j] = new RLAIntStack(maxNr[3]);
				for(int i =0; i < maxNr[3] ;i++)
					freePos[j].push(i);
			}
		}
	}
	/**
	 * @param id
	 * @param lfn
	 * @param fp
	 */
	public int setInUseFP(int id, int lfn, RLAFile fp) 
	{
		// Registers fp under id at a free position and returns it, or -1 when every position for
		// this lfn is taken. The caller needs both id and position to get the file back.
		if(matrix == null)
		{
			synchronized(syncObject)
			{
				ensureMatrix();
			}
			
		}
		
		
		synchronized(matrix[lfn])
		{
			if(freePos[lfn].empty())
				return -1;
				
			int pos = freePos[lfn].pop();
			if(matrix[lfn][pos] == null)
			{
				matrix[lfn][pos] = new FPNode(id,fp);
			}
			else
			{
				matrix[lfn][pos].id = id;
				matrix[lfn][pos].fp = fp;
			}
			
			return pos;
		}
		
	}
	/**
	 * @param id
	 * @param lfn
	 * @param pos
	 */
	public RLAFile getInUseFP(int id, int lfn, int pos) 
	{
		// Returns the file only if the id matches; the slot is then cleared and its position
		// freed. Returns null when no matrix exists or the id differs.
		RLAFile f = null; 
		
		if(matrix == null)
			return null;
		
		synchronized(matrix[lfn])
		{
			if(matrix[lfn][pos].id != id)
				return null;
				
			freePos[lfn].push(pos);
			f = matrix[lfn][pos].fp;
			matrix[lfn][pos].id = -1;
			matrix[lfn][pos].fp = null;			
			
			return f;
		}
	}


	/**
	 * @param id
	 * @param lfn
	 * @param pos
	 */
	public void freeInUseFP(int id, int lfn, int pos) 
	{
		// Like getInUseFP, but the file goes back to the pool via setFile, outside the matrix
		// lock.
		RLAFile f = null;
		
		if(matrix == null)
			return;
	
		synchronized(matrix[lfn])
		{
			if(matrix[lfn][pos].id != id)
				return;
			
			freePos[lfn].push(pos);
			f = matrix[lfn][pos].fp;
			matrix[lfn][pos].id = -1;
			matrix[lfn][pos].fp = null;			
		}
		setFile(f,lfn);
	}
	
	/**
	 * Takes only the last position of the lfn row. Returns null when that slot is empty.
	 */
	private RLAFile getMatrixFP(int lfn)
	{
		RLAFile f = null;
		
		System.out.println("matrix matrix[lfn]="+matrix[lfn]+ "matrix[lfn.length=" + matrix[lfn].length);
		
		synchronized(matrix[lfn])
		{
			System.out.println("matrix");
			
			int pos = 0;
			
			//only the last position is taken
			int i = maxNr[3]-1;
			if(i >= 0)
			{
				if(matrix[lfn][i] == null || matrix[lfn][i].fp == null)
					return null;
						
				pos = i;
			}
			
  		
			freePos[lfn].push(pos);
			f = matrix[lfn][pos].fp;
			matrix[lfn][pos].id = -1;
			matrix[lfn][pos].fp = null;

			return f;
			
		}
		
	}
	
	///////

}
