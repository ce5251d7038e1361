package mvx.os.wm;

import mvx.os.MvxThread;

/** Load monitor thread; the reported load values are always 0
 */
public class LoadMonitor extends MvxThread {
	public void runThread() {
	}

	public static int getAvgLoad() {
		return (0);
	}

	/**
	 * Starts itself from the constructor; runThread returns at once, so the thread ends
	 * immediately.
	 */
	public LoadMonitor() {
		setDaemon(true);
		setName("LoadMonitor");
		start();
	}

	public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
public static int getLoad() {
	return 0;
}

}
