/*
 * Contract for a directory that maps a service id to the VM ids providing it. VMAddr holds one
 * host and port pair, and its text "addr:port" serves both as its id and as its string form.
 */
package mvx.os;

import java.io.IOException;
import java.util.Enumeration;

public interface IMDS {
	public Enumeration findServiceProvider(String serviceId) throws IOException;
	public void registerServiceProvider(String addr, String serviceId) throws IOException;
	public void deregisterServiceProvider(String addr, String serviceId) throws IOException;

	class VMAddr {
		String addr;
		int port;
		String value;
		VMAddr(String addr, int port) {
			this.addr = addr;
			this.port = port;
			this.value = addr + ":" + port;
		}
		public boolean equals(Object o) {
			if (!(o instanceof VMAddr)) {
				return false;
			}
			VMAddr vmAddr = (VMAddr) o;
			// Equality compares host and port only; value is derived from those two.
			return vmAddr.addr.equals(this.addr) && vmAddr.port == this.port;
		}
		public String toString() {
			return value;
		}
		public String getId() {
			return value;
		}		
	}
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
