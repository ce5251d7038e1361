package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALTask;
import mvx.db.dal.DBResource;
import mvx.util.pool.IFactory;

final
class FreeQueue {
    private Envelope    i_head  = null;
    private Envelope    i_tail  = null;
    private int         i_size  = 0;
	
	/* Noof waiting threads */
	private int i_noWaiting;
	
	/* Noof time-out occured. */
	private int i_noTimeouts = 0;
    private IFactory    i_factory;
    private ComplexPool i_parentPool;
	private int 		i_noObjectsCreated = 0;
	private int 		i_maxCreated;
    
    public FreeQueue( ComplexPool pool, IFactory dbresourceFactory, int maxObjects ) {
		
		i_maxCreated = maxObjects;
        i_parentPool = pool;
        i_factory = dbresourceFactory;
    }

	public void setMaxInPool(int maxInPool){
		i_maxCreated = maxInPool;
	}
	
	public int getMaxInPool(){
		return i_maxCreated;
	}
	
	public int getNoObjectsCreated(){
		return i_noObjectsCreated;
	}
	
	/**
	 * Never drops below zero. Lowering the count lets get create a replacement connection.
	 */
	public final void reduceValidObjects (){
		if (i_noObjectsCreated>0){i_noObjectsCreated--;}
	}

    public int getNoFreeObjects()    {
        return i_size;
    }

    public int getNoWaiting()    {
        return i_noWaiting;
    }
	
	public int getNoTimeouts()	{
		return i_noTimeouts;
	}



	/**
	 * Takes the first free envelope, creating one if allowed, or waits for one.
	 * Returns null on time-out.
	 */
	public synchronized Envelope get( long timeout, DALTask theTask ) {
		
		// insert a new connection in the queue if no other threads are waiting
		// and the maximum number of created connections has not been reached.
		if (i_noWaiting == 0 && i_noObjectsCreated<i_maxCreated ) {
			Envelope newEnv = createNew(theTask);
			newEnv.i_nextEnv = i_head;
			
			if( i_head != null ) {
				i_head.i_prevEnv = newEnv;
			}
			
			i_head = newEnv;
		}
		// wait if we have no available connections in the queue or
		// other threads are already waiting for one.
		else if( (i_head == null) || (i_noWaiting != 0) ) {
			long startTime=System.currentTimeMillis();
			do {				
				long currentTime = System.currentTimeMillis();
				// A timeout of zero or less waits without limit.
				if(timeout>0 && currentTime - startTime >= timeout) {
					i_noTimeouts++;					
					return null;
				}
				
			try {
				i_noWaiting += 1;	
				if(timeout>0) {
					// Waits only for the time left. For example, a 5000 ms timeout with 2000 ms
					// already gone waits 3000 ms.
					wait( timeout - currentTime + startTime );			
				} else {
					wait( 0 );
				}
				i_noWaiting -= 1;
			} catch( InterruptedException e )	{
				// Passes the wakeup on so another waiter does not miss it.
				notify();
				i_noWaiting -= 1;	
			}
			} while( i_head == null );
		}
		
		// A newly created envelope is at the head and is taken at once, which undoes the i_size++
		// in createNew.
		Envelope item=i_head;
		item.setReserved();
		i_head=i_head.i_nextEnv;

		if( i_head != null ) {
			i_head.i_prevEnv = null;
		} else {
			i_tail = null;
    	}

		item.i_nextEnv = null;
        i_size--;
        
        // Wakes the next waiter, since the queue may still hold free envelopes.
        notify();
        return item;
	}

	public synchronized boolean requestRemove(Envelope env) {
		// An envelope is removed only when no thread waits and it is still in the queue. Marking
		// it reserved stops get from handing it out. The created count stays unchanged.
		if(i_noWaiting == 0 && !env.isReserved()) {
			if (env.i_prevEnv!=null) {
				env.i_prevEnv.i_nextEnv=env.i_nextEnv;
			} else {
				i_head=env.i_nextEnv;
			}
			if (env.i_nextEnv!=null) {
				env.i_nextEnv.i_prevEnv=env.i_prevEnv;
			} else {
				i_tail=env.i_prevEnv;
			}
			env.i_prevEnv=null;
			env.i_nextEnv=null;
			env.setReserved();
			i_size--;
			
			return true;
		}
		return false;
	}
	
	public synchronized void put( Envelope env ) {
	
		// Insert the object (tail) and notify the threads that is waiting for connections.
        if( i_size++ == 0 ) {
    		i_tail = env;
			i_head = env;
		} else {
			i_tail.i_nextEnv = env;
			env.i_prevEnv = i_tail;
			env.i_nextEnv = null;
			i_tail = env;
		}

		// Clears the reservation so requestRemove can take the envelope again.
		env.setUnReserved();
        if(i_noWaiting > 0) {
			notify();
        }
	}

	
	/**
	 * Create new connected element. 
	 */
	private Envelope createNew (DALTask userObj )	{
        Object[] parms   = new Object[1];
        parms[0] = userObj;
        DBResource res   = (DBResource)i_factory.createPoolable( null, parms );
        i_size++;
		i_noObjectsCreated++;
		Envelope env =  new Envelope( i_parentPool, res );
        return env;
	}



	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
	static {
		DALObjectFactory.registerClass( "mvx.db.dal.pool.FreeQueue", version );
	}
}
