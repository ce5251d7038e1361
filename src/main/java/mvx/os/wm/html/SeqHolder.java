/*
 * Offers a process-wide static Hashtable and Seq, a mutable int holder, without further
 * synchronization.
 */
package mvx.os.wm.html;

import java.util.Hashtable;

public class SeqHolder {

    public static Hashtable table = new Hashtable();
	
	public static class Seq{
		
		public int value;
		
		public Seq(int value) {
			this.value=value;			
		}		
	}

    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

}
