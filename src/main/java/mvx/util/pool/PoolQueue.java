/*
 * Queue of threads waiting for one key's objects. queueForObject appends an entry and waits on the
 * list's monitor until a releaser fills it, time runs out or the thread is interrupted.
 * releaseQueue fills the oldest entry, wakes all waiters and returns how long that entry waited.
 * It removes index 0, so callers check that the queue is not empty first, as PoolObject does under
 * the same lock.
 */
package mvx.util.pool;

import java.util.ArrayList;

import mvx.util.KQLOG;

public class PoolQueue 
{
	ArrayList queue = null;
	
	public PoolQueue(int queueSize)
	{
		// Create an array list with an initial capacity
		queue = new ArrayList(queueSize);
	}
	
	public int getNoWaitingObjects()
	{
		return queue.size();
	}
	
	public IPoolable queueForObject(long waitTime) 
	{
		IPoolable obj = null;
		PoolQueueObject queueObj = new PoolQueueObject();
		
		synchronized (queue) 
		{
			queue.add(queueObj);
			boolean b = true;
			
			// If waitTime <= 0 we should wait indefinitly
			long time = 0;
			// A waitTime of zero or less means wait without limit, so the start time is only read
			// for a timed wait.
			if (waitTime > 0)
				time = System.currentTimeMillis();
			while (b)
			{
				try 
				{
					if (waitTime <= 0) {
						queue.wait(); // Wait indefinitly
						}
					else 
					{
						// Wait for maximum waitTime
						queue.wait(waitTime);
						
						// Check the time so that we can continue to 
						// wait if we have time left
						long now = System.currentTimeMillis();
						// Example: waitTime 1000 and a wakeup after 400 (for example, another
						// entry being filled) leaves 600 for the next round.
						int waited = (int)(now-time);
						if (waited >= waitTime)
							b = false;
						else
						{
							waitTime -= waited;
							time = now;
						}
					}
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
					// Restores the interrupt status that catching the exception cleared, so the
					// caller can still see it.
					Thread.currentThread().interrupt();
					b = false;
				}
				// A filled entry ends the wait; an entry still empty after a wakeup meant for
				// another waiter goes around again.
				if (b && queueObj.getPoolObject() != null)
					b = false;
			}
			obj = queueObj.getPoolObject();
			// An unfilled entry is removed by its own thread on timeout, so a later release cannot
			// hand an object to a thread that has left; filled entries were already removed by
			// releaseQueue.
			if (obj == null)
				queue.remove(queueObj);
		}

		return obj;
	}
	
	public long releaseQueue(IPoolable obj)
	{
		long start = 0;
		synchronized (queue)
		{
			PoolQueueObject queueObj = (PoolQueueObject)queue.remove(0);
			if (obj == null)
			{
				KQLOG.E("************************************************");
				KQLOG.E("*     Synchronization error in PoolQueue!      *");
				KQLOG.E("************************************************");
			}
			queueObj.setPoolObject(obj);
			start = queueObj.getStartQueingTime();
			// notifyAll because each waiter must check whether its own entry was the one filled.
			queue.notifyAll();
		}
		
		// The wait is measured from the entry's creation until after the lock is released.
		return (System.currentTimeMillis() - start);
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
}
