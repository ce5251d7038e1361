/*
 * Runtime exception of the data access layer that wraps an optional inner throwable, keeps its own
 * message, and can carry the DALTask and sub-task index where the failure happened. getCause,
 * toString and both printStackTrace overrides report the inner throwable. getDumpInfo combines the
 * task, the sub-task and the registered class versions into one text.
 */
package mvx.db.dal;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * This exception is the main exception
 * used by the SQL DAL.
 *
 */
public class DALException extends RuntimeException
{
	private DALTask task = null;
	private int subTaskIndex = 0;
	private Throwable innerException = null;
	private ArrayList versions = null;
	private String message = null;

	public DALException(String message, Throwable t)
	{
		this.message = message;
		innerException = t;
		this.versions = new ArrayList();
	}

	/**
	 * t must not be null, since its message is read first.
	 */
	public DALException(Throwable t)
	{
		this(t.getMessage(), t);
	}

	public DALException(String message)
	{
		this(message, null);
	}

	public String getMessage()
	{
		return this.message;
	}

	public String getLocalizedMessage()
	{
		return getMessage();
	}

	public Throwable getCause()
	{
		return innerException;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();


		sb.append("DALException[");
		if (this.message != null)
		{
			sb.append(' ');
			sb.append(this.message);
			sb.append(' ');
		}
		// The self check keeps toString from recursing into this same exception.
		if (innerException != null && innerException != this)
		{
			sb.append(' ');
			sb.append(innerException.toString());
			sb.append(' ');
		}

		sb.append("]");

		return sb.toString();
	}

	public Throwable getInnerException()
	{
		return innerException;
	}

	public DALTask getTask()
	{
		return task;
	}

	public int getSubTaskIndex()
	{
		return subTaskIndex;
	}

	public void setTask(DALTask task, int subTaskIndex)
	{
		this.task = task;
		this.subTaskIndex = subTaskIndex;
	}

	/**
	 * Override that prints the stack of the inner Exception
	 * @see java.lang.Throwable#printStackTrace()
	 */
	public void printStackTrace()
	{
		if (innerException != null)
			innerException.printStackTrace();
		else
			super.printStackTrace();
	}

	/**
	 * Override that prints the stack of the inner Exception
	 * @see java.lang.Throwable#printStackTrace(PrintWriter)
	 */
	public void printStackTrace(PrintWriter s)
	{
		if (innerException != null)
			innerException.printStackTrace(s);
		else
			super.printStackTrace(s);
	}

	public String getDumpInfo()
	{
		String dump = "*** DATABASE ACCESS LAYER DUMP INFO\n\n";
		// setTask must have been called first, because task is dereferenced directly. The pointer
		// moves to subTaskIndex before the current sub-task is read.
		task.setPointer(subTaskIndex);
		DALSubTask subTask = task.getCurrentTask();
		dump += task.getDumpInfo();
		dump += subTask.getDumpInfo();
		getVersions();
		dump += "\n\n DAL Class versions\n";
		// The list holds name and version pairs, so each pass consumes two entries. For example,
		// [a, 1, b, 2] gives the lines "a:1" and "b:2".
		for (int i=0; i<versions.size(); i++)
		{
			dump += (String)versions.get(i) + ":";
			dump += (String)versions.get(++i) + "\n";
		}

		return dump;
	}

	private void getVersions()
	{
		versions = DALObjectFactory.getVersions();
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
	static
	{
		DALObjectFactory.registerClass("mvx.db.dal.DALException", version);
	}
}
