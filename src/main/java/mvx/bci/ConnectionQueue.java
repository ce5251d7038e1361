package mvx.bci;

import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.pool.SynchronizedPool;

/**
 * Ring buffer of accepted sockets. This thread alone takes them off and hands each to a pooled
 * Connection.
 */
public class ConnectionQueue extends MvxThread {

	static final int START_SIZE_OF_SOCKETS = 100;

	private MvxSocket conQueue[] = new MvxSocket[START_SIZE_OF_SOCKETS];
	// conQueue is replaced when it grows, so the queue is guarded by a fixed lock object
	private final Object queueLock = new Object();
	private int sizeOfSockets = START_SIZE_OF_SOCKETS;
	private int conQueueStartPos = 0;
	private int conQueueEndPos = 0;
	private SynchronizedPool pool = null;
	private static int sizeOfConnectionPool = 1;

	public void runThread() {
		setName("ConnectionQueue");
		MvxSocket sock;
		// Pool size comes from the directory setting read when the class is loaded, and is used
		// for both limits.
		pool = new SynchronizedPool(new ConFactory(), sizeOfConnectionPool, sizeOfConnectionPool, 0);
		// The lock is held for the whole loop. wait() releases it so addConnection can enqueue,
		// and addConnection then wakes this thread.
		synchronized (queueLock) {
			while(true){
				// Equal positions mean empty. The buffer is grown before it can fill, so this
				// never stands for full.
				if (conQueueStartPos == conQueueEndPos) {
					KQLOG.C(128, "Suspend BCI queue!");
					try {
						queueLock.wait();
					} catch (InterruptedException ie) {
						KQLOG.W("BCI ConnectionQueue.runThread() wait was interrupted " + ie);
					}
				}
				else {
					sock = null;
					sock = (MvxSocket)conQueue[conQueueStartPos];		
					conQueue[conQueueStartPos] = null;
					int old = conQueueStartPos;
					conQueueStartPos++;
					if (conQueueStartPos == sizeOfSockets){
						conQueueStartPos=0;
					}
					// addConnection is blocked while this runs, since queueLock is still held.
					// When no Connection is returned, the socket is closed without a reply.
					Connection con = (Connection)pool.get(pool, null);
					if(con!=null){
						con.init(sock);
					} else {
						sock.close();
					}
				}
			}		
		}
	}

	public void addConnection(MvxSocket socket) {
		synchronized (queueLock) {
  	        		conQueue[conQueueEndPos]=socket;
  	        		conQueueEndPos++;
				if (conQueueEndPos == sizeOfSockets){
					conQueueEndPos=0;
				}
				// Called after every add so at least one slot always stays free before the next
				// add.
				ensureSizeSockets();
	        	queueLock.notifyAll();
        	}
	}
	
	StringBuffer buf = new StringBuffer();
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";

	/**
	 * This function makes sure that there is enough room in the Socket queue before it is used.
	 */
	private void ensureSizeSockets() {
		// Check if i have to reallocate memory
		if (conQueueStartPos == conQueueEndPos + 1) {
			// Create a new vector and copy data
			MvxSocket [] tempSockets = new MvxSocket[sizeOfSockets*2];
			// Copy the first part of the array
			System.arraycopy(conQueue, conQueueStartPos, tempSockets, 0, sizeOfSockets - conQueueStartPos);
			// The old end slot (which is empty) is copied too. With size 100, start 40 and end 39,
			// 60 plus 40 slots are copied and end becomes 99 of 200, leaving 99 queued sockets.
			System.arraycopy(conQueue, 0, tempSockets, sizeOfSockets - conQueueStartPos, conQueueEndPos + 1);
			// Move the data back to the original address
			conQueue = tempSockets;
			// Adjust data
			conQueueStartPos = 0;
			conQueueEndPos = sizeOfSockets - 1;
			// Set new size
			sizeOfSockets *= 2;
		}			
		else if (conQueueStartPos == 0 && conQueueEndPos == sizeOfSockets - 1) {
			// Create a new vector and copy data
			MvxSocket [] tempSockets = new MvxSocket[sizeOfSockets*2];
			// Copy the first part of the array
			System.arraycopy(conQueue, 0, tempSockets, 0, sizeOfSockets);
			// Move the data back to the original address
			conQueue = tempSockets;
			// Set new size
			sizeOfSockets *= 2;
		}
	}

	static {
		// Runs once when the class is loaded, before any queue thread creates its pool.
		initParameters();
	}
	private static void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		sizeOfConnectionPool = mdir.getMWSFFeaturesPoolMaxsize();
	}
}
