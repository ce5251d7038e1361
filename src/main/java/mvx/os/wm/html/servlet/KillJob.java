/*
 * Stops a thread on a VM in two or three round trips. The first request shows a kill type and a
 * delay; submitting with "kill" carries out the kill. FORCED is offered only at request level 1,
 * and it needs an extra confirmation page whose hidden fields repeat every value. Once the kill
 * goes ahead, the initiating user is logged, a forced kill also records a warning on the VM that
 * owns the current thread group, and killThread is called.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;

import mvx.os.MvxThreadGroup;
import mvx.os.wm.GenericVM;
import mvx.os.wm.SysParms;
import mvx.os.wm.api.AGenericVM;
import mvx.util.KQLOG;

/**
 * Kill job.
 */
public class KillJob extends GenericSView {

	@Override
	void doShow() {
		String addr = req.getParameter("addr");
		// Port must be numeric on every request; otherwise NumberFormatException ends doShow.
		int port = Integer.parseInt(req.getParameter("port"));

		if (req.getParameter("kill") == null)
			doShowForm(addr, port);
		else
			doShowResult(addr, port);
	}

	private void doShowForm(String addr, int port) {

		// p1 and p2 come from the incoming link. They are sent on as "tid" and "name", the names
		// doShowResult reads.
		int tid = Integer.parseInt(req.getParameter("p1"));
		String name = req.getParameter("p2");

		head("Kill thread " + name + ":" + tid + " @" + getFullName(addr) + ":" + port);

		startForm("/killjob");

		print(inputHidden("addr", addr));
		print(inputHidden("port", port));
		print(inputHidden("tid", tid));
		print(inputHidden("name", name));

		startTable();
		newRow();
		printCol("Type:");

		printCol("<SELECT NAME=\"type\"><OPTION SELECTED>Delay</OPTION><OPTION>Immediate</OPTION>"
				+ ((requestLevel == 1) ? "<OPTION>FORCED</OPTION>" : "") + "</SELECT>");
		endRowNewRow();

		printCol("Delay (sec):");
		// The delay field is prefilled with the grace value from SysParms.
		printCol(inputText("delay", SysParms.getGRACE(), 4, 4));
		endRowNewRow();

		printCol(inputSubmit("kill", "Kill"));
		endRow();
		endTable();

		endForm();
	}

	private void doShowResult(String addr, int port) {
		int tid = Integer.parseInt(req.getParameter("tid"));
		String name = req.getParameter("name");
		try {
			int delay;
			boolean bForced = false;

			String type = req.getParameter("type");
			// Delay is parsed before the type is checked, so a bad delay is rejected even when
			// Immediate would ignore it.
			try {
				delay = Integer.parseInt(req.getParameter("delay"));
			} catch (NumberFormatException ex) {
				head("Invalid delay " + req.getParameter("delay"));
				return;
			}

			if (type.equals("FORCED")) {
				// The type comes from the request, so the level check is repeated here and not
				// left to the form that hides the FORCED option.
				if (requestLevel != 1) {
					head("Forced kill not allowed " + name + ":" + tid + " @" + getFullName(addr) + ":" + port);
					return;
				}
				String confirm = req.getParameter("confirm");

				// The confirmation page posts its own hidden kill=kill, so doShow sends it back
				// here. Cancel is tested first, and then a missing confirm means this is the first
				// FORCED submission.
				if (req.getParameter("cancel") != null) {
					head("Canceled forced kill " + name + ":" + tid + " @" + getFullName(addr) + ":" + port);
					return;
				}

				if (confirm == null) {
					head("Confirm forced kill " + name + ":" + tid + " @" + getFullName(addr) + ":" + port);
					startForm("/killjob");

					print(inputHidden("addr", addr));
					print(inputHidden("port", port));
					print(inputHidden("tid", tid));
					print(inputHidden("name", name));
					print(inputHidden("type", type));
					print(inputHidden("delay", delay));
					print(inputHidden("kill", "kill"));

					println("Warning! Do not use the FORCED way to kill a job if you do not have to!<br>");
					println(
							"The system may become unstable and eventually crash, as this uses the low-level system functions.<br>");
					println("Use only in extreme emergency.<br>");
					println("<b>Are you sure?</b><p>");

					startTable();

					printCol(inputSubmit("confirm", "Yes"));
					printCol(inputSubmit("cancel", "No"));
					endTable();

					endForm();
					return;
				} else {
					bForced = true;
				}
			} else {
				// Immediate overrides any typed delay with 0; Delay uses the typed value.
				if (type.equals("Immediate"))
					delay = 0;
			}

			head("Killing thread " + name + ":" + tid + ":" + type + ":" + delay);

			AGenericVM aVM = new AGenericVM(addr, port);

			aVM.check();

			if (!aVM.isUp()) {
				println("Can not connect to VM " + getFullName(addr) + ":" + port);
				return;
			}

			if (requestUser != null) {
				KQLOG.L("User " + requestUser + " initiated " + type + " kill of job " + name);

				if (type.equals("FORCED")) {
					KQLOG.E("FORCED KILL FOR JOB " + name + " INITIATED BY USER " + requestUser);
					// The warning goes to the GenericVM that owns this request thread's
					// MvxThreadGroup, not to the target VM.
					MvxThreadGroup tg = (MvxThreadGroup) Thread.currentThread().getThreadGroup();
					GenericVM vm = (GenericVM) tg.getOwner();
					vm.addWarning("2", "308", "Forced kill was used", "Program", name, addr + ':' + port,
							"User", requestUser);
				}
			} else {
				KQLOG.L("Anonymous user initiated " + type + " kill of job " + name);

				if (type.equals("FORCED")) {
					KQLOG.E("FORCED KILL FOR JOB " + name + " INITIATED BY ANONYMOUS USER");
					MvxThreadGroup tg = (MvxThreadGroup) Thread.currentThread().getThreadGroup();
					GenericVM vm = (GenericVM) tg.getOwner();
					vm.addWarning("2", "308", "Forced kill was used", "Program", name, addr + ':' + port,
							"User", "Anonymous");
				}
			}
			// bForced is true only after an explicit confirmation at level 1.
			aVM.killThread(tid, delay, bForced);
			println("Thread kill started");

			aVM.release();
		} catch (IOException ex) {
			KQLOG.WX(ex);
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
}
