/*
 * Copies standard input to standard output byte by byte, turning line endings into CR LF. A lone
 * CR or LF, or a CR LF or LF CR pair, each become one CR LF, while a doubled CR CR or LF LF
 * becomes two. Copying stops at end of input or on a read error, and output is then flushed.
 */
package mvx.util;

public class Lf {

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
	public static void main(String args[]) {

       int c  = 0;
       int c2 = 0;

       while (true) {
          try {
             c = System.in.read();
          } catch (Exception e) {
             c = -1;
			 break;
          }

          // A CR reads one byte ahead to decide whether it pairs with the next byte.
          if (c == 13) {
             try {
                c2 = System.in.read();
             } catch (Exception e) {
                c2 = -1;
                break;
             }

             if (c2 == 13) {
                System.out.print("\r\n\r\n");
                continue;
             }
             if (c2 == 10) {
                System.out.print("\r\n");
                continue;
             }

             // Any other following byte ends the line and is written directly, so it is never
             // checked as the start of another line break.
             System.out.print("\r\n");
             // End of input right after the line end
             if (c2 < 0)
                break;
             System.out.write(c2);
             continue;
          }

          if (c == 10) {
             try {
                c2 = System.in.read();
             } catch (Exception e) {
                c2 = -1;
                break;
             }

             if (c2 == 10) {
                System.out.print("\r\n\r\n");
                continue;
             }
             if (c2 == 13) {
                System.out.print("\r\n");
                continue;
             }

             System.out.print("\r\n");
             // End of input right after the line end
             if (c2 < 0)
                break;
             System.out.write(c2);
             continue;
          }

          if (c < 0)
             break;

          if (c == 10 || c == 13)
             continue;

          // System.out.write writes the low eight bits of c as a single byte.
          System.out.write(c);
       }
       System.out.flush();

	}
}
