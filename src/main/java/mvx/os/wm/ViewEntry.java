/*
 * A SysEntry subtype that adds no state or behaviour; both constructors pass their arguments
 * unchanged to SysEntry.
 */
package mvx.os.wm;

public class ViewEntry extends SysEntry
{
   public ViewEntry(String addr, int port, boolean up)
   {
      super(addr, port, up);
   }
   
   public ViewEntry(String addr, int port)
   {
      super(addr, port);
   }
   
   public static String version ="$Revision: /main/DEV_12/SP_12.4.6/3 $"; 
}
