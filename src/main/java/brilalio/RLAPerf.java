/*
 * Performance-monitor module that registers a single counter named RLAFiles; reading that counter
 * returns the current RLAFile.getCount() value.
 */
package brilalio;

import mvx.os.wm.PerfMon;

public class RLAPerf implements PerfMon.IModule {

	public static final String version="$Revision: /main/DEV_12/SP_12.4.6/3 $";

	@Override
	public void loadCounters() {
		PerfMon.registerCounter("RLAFiles",new Counter(0));
	}


	private class Counter implements PerfMon.ICounter {

		int counter;

		Counter(int counter){
			this.counter=counter;
		}

		@Override
		public long getValue() {
			return RLAFile.getCount();
		}

	}

}
