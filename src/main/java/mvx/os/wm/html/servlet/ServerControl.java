/*
 * Runs VM control commands, picked by servlet path, against the VM named by the addr and port
 * parameters. The commands are shutdown (form, then result), cancel shutdown, suspend, resume,
 * remove, retry, lock, unlock and override. Each handler opens an AGenericVM, calls check, stops
 * with a message if the VM is not up, performs one call and then releases it. Only shutdown needs
 * a one-time token, which its form issues into the shared SViewServer.magics map and the result
 * consumes. IOExceptions are logged through KQLOG.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import mvx.os.wm.SysParms;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.html.SViewServer;
import mvx.util.KQLOG;

public class ServerControl extends GenericSView
{
	void doShow()
	{
		String addr = req.getParameter("addr");
		// Every path needs a numeric port parameter; otherwise parseInt throws before any handler
		// runs.
		int port = Integer.parseInt(req.getParameter("port"));
		String cmd = req.getServletPath();
		
		// This must be tested before the plain /shutdown case, which shows the form when no delay
		// is posted.
		if (cmd.equals("/shutdown") && req.getParameter("delay") != null)
		{
			doShowShutdownResult(addr, port);
		}
		else if (cmd.equals("/cancelshutdown"))
		{
			doShowCancelShutdownResult(addr, port);
		}
		else if (cmd.equals("/shutdown"))
		{
			doShowShutdownForm(addr, port);
		}
		else if (cmd.equals("/suspend"))
		{
			doShowSuspendResult(addr, port);
		}
		else if (cmd.equals("/resume"))
		{
			doShowResumeResult(addr, port);
		}
		else if (cmd.equals("/remove"))
		{
			doShowRemoveResult(addr, port);
		}
		else if (cmd.equals("/retry"))
		{
			doShowRetryResult(addr, port);
		}
		else if (cmd.equals("/lock"))
		{
			doShowLockResult(addr, port);
		}
		else if (cmd.equals("/unlock"))
		{
			doShowUnlockResult(addr, port);
		}
		else if (cmd.equals("/override"))
		{
			doShowOverrideResult(addr, port);
		}
	}

	private void doShowShutdownForm(String addr, int port)
	{
		String name = req.getParameter("p1");
		head("Shutdown " + name + " @" + getFullName(addr) + ":" + port);
		startForm("/shutdown");
		println(inputHidden("addr", addr));
		println(inputHidden("port", port));
		startTable();
		newRow();
		printCol("Delay (sec):");
		// The delay field is prefilled with the grace value from SysParms.
		printCol(inputText("delay", SysParms.getGRACE(), 4, 4));
		printCol(inputSubmit("shutdown", "Shutdown"));
		endTable();
		// Post magic
		Random rand = new SecureRandom();
		String magic = String.valueOf(rand.nextLong());
		SViewServer.magics.put("shutdown_" + magic, "");
		println(inputHidden("magic", magic));
		endForm();
	}

	private void doShowShutdownResult(String addr, int port)
	{
		String magic = req.getParameter("magic");
		if (magic != null)
		{
			// remove succeeds only for a token that was issued and not yet used, so a second
			// submit of the same form gets the message at the end.
			if (SViewServer.magics.remove("shutdown_" + magic)
				!= null)
			{
				int delay = -1;
				String sdelay = req.getParameter("delay");
				if (sdelay == null)
				{
					sdelay = req.getParameter("p1");
				}
				try
				{
					// The token is already consumed at this point. A non-numeric delay such as
					// "abc" ends the page, and the form must be loaded again before trying once
					// more.
					delay = Integer.parseInt(sdelay);
				}
				catch (NumberFormatException ex)
				{
					head("Invalid delay " + sdelay);
					return;
				}
				try
				{
					AGenericVM aVM = new AGenericVM(addr, port);
					aVM.check();
					if (!aVM.isUp())
					{
						println(
							"Can not connect to VM "
								+ getFullName(addr)
								+ ":"
								+ port);
						return;
					}
					// else
					aVM.shutdown(delay);
					// A negative delay, such as -1, cancels a pending shutdown, just as the cancel
					// path does.
					if (delay < 0)
					{
						head(
							"Shutdown for VM "
								+ getFullName(addr)
								+ ":"
								+ port
								+ " canceled");
					}
					else
					{
						head(
							"Shutdown for VM "
								+ getFullName(addr)
								+ ":"
								+ port
								+ " starting in "
								+ delay
								+ " seconds");
					}
					aVM.release();
				}
				catch (IOException ex)
				{
					// Here the exception is only logged, and the page gets no failure text.
					KQLOG.WX(ex);
				}
				return;
			}
		}
		head(
			"Shutdown command already issued or "
				+ "did not originate from a valid link.");
		return;
	}

	private void doShowCancelShutdownResult(String addr, int port)
	{
		try
		{
			AGenericVM aVM = new AGenericVM(addr, port);
			aVM.check();
			if (!aVM.isUp())
			{
				println(
					"Can not connect to VM "
						+ getFullName(addr)
						+ ":"
						+ port);
				return;
			}
			// else
			aVM.shutdown(-1);
			head(
				"Shutdown for VM "
					+ getFullName(addr)
					+ ":"
					+ port
					+ " canceled");
			aVM.release();
		}
		catch (IOException ex)
		{
			KQLOG.WX(ex);
		}
	}

	private void doShowSuspendResult(String addr, int port)
	{
		try
		{
			AGenericVM aVM = new AGenericVM(addr, port);
			aVM.check();
			if (!aVM.isUp())
			{
				println(
					"Can not connect to VM "
						+ getFullName(addr)
						+ ":"
						+ port);
				return;
			}
			// else
			head(
				"Suspend for VM "
					+ getFullName(addr)
					+ ":"
					+ port
					+ " starting");
			// If suspend returns false, nothing is printed after the heading.
			if (aVM.suspend())
			{
				println("Suspend completed");
			}
			aVM.release();
		}
		catch (IOException ex)
		{
			KQLOG.WX(ex);
			println("Suspend failed");
		}
	}

	private void doShowResumeResult(String addr, int port)
	{
		try
		{
			AGenericVM aVM = new AGenericVM(addr, port);
			aVM.check();
			if (!aVM.isUp())
			{
				println(
					"Can not connect to VM "
						+ getFullName(addr)
						+ ":"
						+ port);
				return;
			}
			// else
			head(
				"Resume for VM "
					+ getFullName(addr)
					+ ":"
					+ port
					+ " starting");
			if (aVM.resume())
			{
				println("Resume completed");
			}
			aVM.release();
		}
		catch (IOException ex)
		{
			KQLOG.WX(ex);
			println("Resume failed");
		}
	}

	private void doShowRemoveResult(String addr, int port)
	{
		// p1 and p2 name the VM to remove, which can differ from the VM at addr and port that
		// carries out the removal. A non-numeric p2 ends the page.
		int removePort = -1;
		String removeAddr = req.getParameter("p1");
		String sport = req.getParameter("p2");
		try
		{
			removePort = Integer.parseInt(sport);
		}
		catch (NumberFormatException ex)
		{
			head("Invalid remove port " + sport);
			return;
		}
		try
		{
			AGenericVM aVM = new AGenericVM(addr, port);
			aVM.check();
			if (!aVM.isUp())
			{
				println(
					"Can not connect to VM "
						+ getFullName(removeAddr)
						+ ":"
						+ port);
				return;
			}
			// else
			head(
				"Remove for VM "
					+ getFullName(removeAddr)
					+ ":"
					+ removePort
					+ " starting");
			boolean bOk = aVM.remove(removeAddr, removePort);
			// The connection is released before the outcome is printed.
			aVM.release();
			if (bOk)
			{
				println("Remove succesfully completed.");
			}
			else
			{
				println("Remove failed.");
			}
		}
		catch (IOException ex)
		{
			KQLOG.WX(ex);
			println("Remove failed.");
		}
	}

	private void doShowRetryResult(String addr, int port)
	{
		// Takes the same parameters as remove: the target comes from p1 and p2, and the request
		// goes to addr and port.
		int removePort = -1;
		String retryAddr = req.getParameter("p1");
		String sport = req.getParameter("p2");
		try
		{
			removePort = Integer.parseInt(sport);
		}
		catch (NumberFormatException ex)
		{
			head("Invalid retry port " + sport);
			return;
		}
		try
		{
			AGenericVM aVM = new AGenericVM(addr, port);
			aVM.check();
			if (!aVM.isUp())
			{
				println(
					"Can not connect to VM "
						+ getFullName(retryAddr)
						+ ":"
						+ port);
				return;
			}
			// else
			head(
				"Retry for VM "
					+ getFullName(retryAddr)
					+ ":"
					+ removePort
					+ " starting");
			boolean bOk = aVM.retry(retryAddr, removePort);
			aVM.release();
			if (bOk)
			{
				println("Retry succesfully completed.");
			}
			else
			{
				println("Retry failed.");
			}
		}
		catch (IOException ex)
		{
			KQLOG.WX(ex);
			println("Retry failed.");
		}
	}

	private void doShowLockResult(String addr, int port)
	{
		try
		{
			AGenericVM aVM = new AGenericVM(addr, port);
			aVM.check();
			if (!aVM.isUp())
			{
				println(
					"Can not connect to VM "
						+ getFullName(addr)
						+ ":"
						+ port);
				return;
			}
			// else
			head(
				"Locking of VM "
					+ getFullName(addr)
					+ ":"
					+ port
					+ " starting");
			// Lock, unlock and override differ only in the status code passed to setStatus (7, 0
			// and 8) and in their wording. A false result is reported as failure.
			if (aVM.setStatus(7))
			{
				println("Locking completed");
			}
			else
			{
				println("Locking failed");
			}
			aVM.release();
		}
		catch (IOException ex)
		{
			KQLOG.WX(ex);
			println("Locking failed");
		}
	}

	private void doShowUnlockResult(String addr, int port)
	{
		try
		{
			AGenericVM aVM = new AGenericVM(addr, port);
			aVM.check();
			if (!aVM.isUp())
			{
				println(
					"Can not connect to VM "
						+ getFullName(addr)
						+ ":"
						+ port);
				return;
			}
			// else
			head(
				"Unlocking of VM "
					+ getFullName(addr)
					+ ":"
					+ port
					+ " starting");
			if (aVM.setStatus(0))
			{
				println("Unlocking completed");
			}
			else
			{
				println("Unlocking failed");
			}
			aVM.release();
		}
		catch (IOException ex)
		{
			KQLOG.WX(ex);
			println("Unocking failed");
		}
	}

	private void doShowOverrideResult(String addr, int port)
	{
		try
		{
			AGenericVM aVM = new AGenericVM(addr, port);
			aVM.check();
			if (!aVM.isUp())
			{
				println(
					"Can not connect to VM "
						+ getFullName(addr)
						+ ":"
						+ port);
				return;
			}
			// else
			head(
				"Override of critical status for VM "
					+ getFullName(addr)
					+ ":"
					+ port
					+ " starting");
			if (aVM.setStatus(8))
			{
				println("Override of status completed");
			}
			else
			{
				println("Override of status failed");
			}
			aVM.release();
		}
		catch (IOException ex)
		{
			KQLOG.WX(ex);
			println("Override of critical status failed");
		}
	}

	public static String version =
		"$Revision: /main/DEV_12/SP_12.4.6/7 $";
}
