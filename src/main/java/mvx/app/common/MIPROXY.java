/*
 * Pooled worker job that runs programs on request. Instances are grouped by user, company and
 * division. A caller takes an idle instance with getFromPool and hands it a program through
 * runProgram, which wakes the waiting movexMain loop. After each call the instance puts itself
 * back in the pool. The loop ends after one idle minute, thirty minutes of life, an interrupt or
 * shutdown, and the instance leaves the pool when it closes.
 */
package mvx.app.common;

import java.util.ArrayList;
import java.util.HashMap;

import mvx.os.MvxJob;
import mvx.util.MvxRecord;

public class MIPROXY extends MIBatch {

	private String[] pgmToRun = new String[1];
	private boolean close = false;
	private static HashMap jobPool = new HashMap();
	private static final int MAX_LIFE_MINUTES = 30;
	private static final int MAX_IDLE_MINUTES = 1;

	@Override
	public void movexMain() {

		long startTime = System.currentTimeMillis();
		long lastUsed=startTime;
		MvxJob job = MvxJob.currentMvxJob();
		job.setStatusPooledIdle(true);

		while (!mvxSHTDN()) {
			synchronized (pgmToRun) {

				// The wait runs in 5-second slices, so the idle and lifetime limits are rechecked
				// without a notify. For example, idle closing starts once 60000 ms have passed
				// since lastUsed.
				while (pgmToRun[0] == null && !close) {
					long now = System.currentTimeMillis();
					if ((now - lastUsed > MAX_IDLE_MINUTES * 60000) || ((now - startTime) > MAX_LIFE_MINUTES * 60000)) {
						close = true;
					} else {
						try {
							pgmToRun.wait(5000);
						} catch (InterruptedException ie) {
							// just closing
							close = true;
						}
					}
				}
				// close is decided while holding the pgmToRun lock, so a later runProgram sees it
				// and returns false rather than storing a program that would never run.
				if (close) {
					job.setStatusPooledIdle(false);
					removeFromPool();
					SETLR();
					return;
				}
			}

			if (pgmToRun[0] != null) {
				job.setStatusPooledIdle(false);
				String _name=job.getName();

				job.setName(pgmToRun[0]);
				MvxRecord mr = new MvxRecord();
				mr.set(portId,5);

				// callOk is the negation of apCall's result; when it is false, ACCEPT(false) and
				// CLOSE() run before the job name is restored.
				boolean callOk=!apCall(pgmToRun[0], mr);
				if (!callOk){
					ACCEPT(false);
					CLOSE();
				}

				job.setName(_name);
				// Clearing the slot and refreshing lastUsed restart the idle timer before the
				// instance re-enters the pool.
				pgmToRun[0] = null;
				lastUsed = System.currentTimeMillis();
				if (!addToPool()) {
					SETLR();
					return;
				} else {
					job.setStatusPooledIdle(true);
				}
			}
		}

	}

	@Override
	public void clearInstance() {
		close=false;
		pgmToRun[0]=null;
	}

	private boolean addToPool() {
		synchronized(jobPool){
			String key=poolKey();
			ArrayList jobs=(ArrayList) jobPool.get(key);
			if (jobs==null){
				jobPool.put(key,jobs=new ArrayList());
			}
			jobs.add(this);
		}
		return true;
	}

	private void removeFromPool() {
		synchronized(jobPool){
			ArrayList jobs=(ArrayList) jobPool.get(poolKey());
			if (jobs!=null){
				jobs.remove(this);
			}
		}
	}

	/**
	 * Stores the program name and port handle and wakes the waiting loop. It returns false once
	 * the instance has decided to close, and the caller then needs another instance.
	 */
	public boolean runProgram(String name,int handle){
		synchronized (pgmToRun) {
			if (!close){
				pgmToRun[0]=name;
				portId=handle;
				pgmToRun.notify();
				return true;
			}
		}
		return false;
	}

	private String poolKey(){
		return poolKey(DSUSS.toStringRTrim(),LDAZD.CONO,LDAZD.DIVI.toStringRTrim());
	}

	/**
	 * Each part is uppercased and trimmed; for example, user " abc", company 100 and division "x"
	 * give "ABC_100_X".
	 */
	private static String poolKey(String user, int cono, String divi) {
		return user.toUpperCase().trim()+"_"+cono+"_"+divi.toUpperCase().trim();
	}

	/**
	 * Removes and returns the earliest-added instance under the key, or null when none is pooled,
	 * so one instance is never handed to two callers.
	 */
	public static MIPROXY getFromPool(String user,int cono,String divi){
		synchronized(jobPool){
			String key=poolKey(user,cono,divi);
			ArrayList jobs=(ArrayList) jobPool.get(key);
			if (jobs!=null && jobs.size()>0){
				return (MIPROXY) jobs.remove(0);
			}
			return null;
		}
	}

	public static final String version="$Revision: /main/DEV_12/SP_12.4.6/3 $";

}
