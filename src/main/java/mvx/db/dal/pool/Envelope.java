/*
 * Wraps a pooled object with the links and reservation flag that FreeQueue needs to keep it in a
 * doubly linked free list. Checkout and checkin delegate to the base envelope.
 */
package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.util.pool.IPoolObject;
import mvx.util.pool.IPoolable;
import mvx.util.pool.ObjectEnvelope;

class Envelope extends ObjectEnvelope {
	/**
	 * Neighbours in FreeQueue's list; FreeQueue.get and requestRemove unlink them when the
	 * envelope leaves the queue.
	 */
	Envelope i_prevEnv = null;
	Envelope i_nextEnv = null;
	/**
	 * Set while the envelope is handed out or removed, so requestRemove skips it; FreeQueue.put
	 * clears it.
	 */
	boolean  i_isReserved = false;

	public Envelope( IPoolObject pool, IPoolable object ) {
		super( pool, object );
    }

    public IPoolable checkoutObject()
    {
        return getObject();
    }

    public void checkinObject()
    {
        insertObjectInPool();
    }
    
    public IPoolable getObjectRef() {
    	return super.getObjectRef();	
    }

	/** Reserves the envelope; returns false if it was already reserved.
    */
	public boolean setReserved() {
		if(!i_isReserved){
			i_isReserved = true;
			return true;
		}
		return false;		
	}

	/* revoked reservation.*/
	public void setUnReserved() {
		i_isReserved = false;		
	}

	public boolean isReserved() {
		return i_isReserved;
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass( "mvx.db.dal.pool.Envelope", version );
	}
    
}
