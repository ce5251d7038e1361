/*
 * Shows and changes the smart cache of one JVM named by the addr and port parameters. It connects
 * through AGenericVM, sends a command chosen from the submitted button, and renders the returned
 * size and enabled and disabled lists with a form that posts back to /cache. Links back to the
 * supervisor JVM appear when another JVM is shown, and the VM handle is released in finally.
 */
package mvx.os.wm.html.servlet;

import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.ASupervisor;
import mvx.runtime.MvxDBProvider;
import mvx.util.KQLOG;

///////////////////////////////////////////////////////////////////////////
//
// Description: Cache Control and show a VM (runner)
//
///////////////////////////////////////////////////////////////////////////
public class CacheControl extends GenericSView {

  @Override
  void doShow() {
	 AGenericVM aVM = null;

	 try {
		String addr = req.getParameter("addr");
		int port = Integer.parseInt(req.getParameter("port"));

		//if the addr:port is the supervisor, we don't need to print a link
		boolean isSupervisor = true;
		// Counts as the supervisor only when both address and port match the local supervisor.
		if (!(addr.equals(ASupervisor.getLocalAddress()))
			|| (port != ASupervisor.getLocalPort()))
			{
			isSupervisor = false;
			}
		aVM = new AGenericVM(addr, port);
		aVM.check();
		if (!aVM.isUp()) {
			println("Can not connect to " + getFullName(addr) + ":" + port);
			return;
		}

		head("Cache Settings " + aVM.getVMName());

		// Later checks win: enable overrides disable and reset overrides both, e.g. disable plus
		// reset sends -1; 0 only reads.
		int scmd = 0;
		if (req.getParameter("disable")!=null) scmd=2;
		if (req.getParameter("enable") !=null) scmd=1;
		boolean hadReset=false;
		if (req.getParameter("reset")  !=null) {
			hadReset=true; 
			scmd=-1;
		}

		AGenericVM.SmartCacheInfo nfo=aVM.getSmartCacheInfo(scmd);

		boolean enabled = nfo.isEnabled;
		// Bytes to kilobytes by integer division, so any size under 1024 bytes gives 0, shown as
		// disabled with no buttons.
		int sz = nfo.maxSize/1024;
		boolean canEnable=true;
		if (sz==0) { 
			enabled=false;
			canEnable=false;
		}
		if (MvxDBProvider.DB_STRATEGY == 2) {
			println("The cache is permanently disabled for classic RLA database access.");
		} else {
			String en = nfo.enabled;
			String dis = nfo.disabled;
			println("The cache "+(hadReset?"<b>has been reset</b> and ":"")+"is currently <b>"+
				(enabled?"enabled":"disabled")+"</b>.<br><br>");

			startTableWide();
			
			newRow();
			printColHead("Setting");
			printColHeadAttr("Value","width=85%");
			
			endRowNewRow();
			printCol("Max Size (kb)&nbsp;");
			printCol(sz);

			endRowNewRow();
			printCol("Enabled");
			printCol(en.equals("")?"&lt;none&gt; (nothing will be cached)":en);

			endRowNewRow();
			printCol("Disabled");
			printCol(dis.equals("")?"&lt;none&gt;":dis);

			endRow();
			endTable();
			if (canEnable) {
				startForm("/cache");
				startTable();
				newRow();
				if (enabled) {
					printColAttr(inputSubmit("disable","Disable"),"align=right");
					printCol("Disable the cache for this JVM (this does <b>not</b> reset the cache)");
				} else {
					printColAttr(inputSubmit("enable","Enable"),"align=right");
					printCol("Re-enable the cache for this JVM");
				}
				endRowNewRow();
				printColAttr(inputSubmit("reset","Reset"),"align=right");
				printCol("Reset this JVM's local cache");
				endRow();
				endTable();
				// Hidden fields keep the next post aimed at the same JVM.
				println(inputHidden("addr",addr));
				println(inputHidden("port",port));
				endForm();
			}
			if (!isSupervisor) {
				println("Settings for "+ cmdLink("cache","Supervisor JVM",ASupervisor.getLocalAddress(),ASupervisor.getLocalPort()));
			}
		}
	 } catch(Exception ex) {
                // Any failure, including a missing or non-numeric port, is logged and the page
                // stops where it was.
                KQLOG.WX(ex);
         } finally {
                 // Runs on the early return for an unreachable VM too.
                 if (aVM!=null) aVM.release();
         }
  }


  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
}
