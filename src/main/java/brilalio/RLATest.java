/*
 * Command-line check that opens RLAFile "MVXBDTA/BPLEAD" with argument 0, closes it, and prints
 * any RLAException.
 */
package brilalio;

class RLATest {
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

  public static void main(String[] args) {
	  try {
		RLAFile r=new RLAFile("MVXBDTA/BPLEAD", 0);
		r.close();

	} catch (RLAException ex) {
		ex.printStackTrace();
	}
  }


}
