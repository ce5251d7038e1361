/*
 * A FIFO queue guarded by the private sync lock. put links a node at head, the newest end, and
 * wakes one waiter, while get takes from tail, the oldest end. release sets the exit flag and
 * wakes every waiter so blocked gets return null, and get keeps returning null until resume clears
 * the flag.
 */
package mvx.util;

public class MvxQueue
{
	// Internal queue item class
	class ListMan
	{
		Object o;
		ListMan next = null;

		ListMan(Object o)
		{
			this.o = o;
		}
	};

        private Object sync = new Object();
	private ListMan head = null, tail = null;
	private int length = 0;
	private boolean exit = false;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	public int getLength()
	{
		return(length);
	}

	public void put(Object o)
	{
		ListMan lm = new ListMan(o);

		synchronized(sync)
		{
			if (head == null)
				tail = head = lm;
			else
			{
				head.next = lm;
				head = lm;
			}
			++length;
			sync.notify();
		}
	}

	public Object get(boolean wait)
	{
		Object o = null;

		if (exit)
		{
			return(null);
		}

		synchronized(sync)
		{
			if (wait)
			{
				// A loop rather than a single wait, so a wakeup that still finds the queue empty
				// waits again; an interrupt ends the wait with null.
				while(tail == null && !exit)
				{
					try
					{
						sync.wait();
					}
					catch(InterruptedException e)
					{
						return(null);
					}
				}
			}
			else if (tail == null)
			{
				return(null);
			}

			if (exit)
			{
				return(null);
			}

			o = tail.o;
			tail = tail.next;
			if (tail == null)
				head = null;
			--length;

			return(o);
		}
	}

	public void release()
	{
		exit = true;
		synchronized(sync)
		{
			sync.notifyAll();
		}
	}

	public void resume()
	{
		exit = false;
	}
}
