package mvx.os.wm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import mvx.os.MvxCachedClassLoader;
import mvx.os.MvxJob;
import mvx.util.KQLOG;

public class MvxConceptLog 
{
	public static final int START = 1;
	public static final int STOP  = 2;
	
	/*
	@cdoc
		public String start(MvxJob job, String concept)
	@cdesc
		Starts a concept specific local log named "CONCEPTLOG-<concept>" for the given job.<br>
		The new file name is returned
	@arg concept a concept defined in the mvx.app.util.cLogConcept class
	@return the new logfile name
	@endcdoc
	*/
	public String start(MvxJob job, String concept)
	{
		// The same concept must be passed to stop() so that the "CONCEPTLOG-" names match.
		return KQLOG.startLocalLog("CONCEPTLOG-" + concept, job);
	}
	
	/*
	@cdoc
		public String stop(MvxJob job, String concept)
	@cdesc
		Stops a concept specific local log for the given job.
	@arg concept a concept defined in the mvx.app.util.cLogConcept class
	@return the filename that was closed
	@endcdoc
	*/
	public String stop(MvxJob job, String concept)
	{
		return KQLOG.stopLocalLog("CONCEPTLOG-" + concept, job);
	}

	/*
	@cdoc
		public static List getDeclaredConcepts()
	@cdesc
		Returns a list of all declared concepts as defined in class mvx.app.util.cLogConcept
	@return A java.util.List with all declared concepts.
	@endcdoc
	*/

	public static List getDeclaredConcepts()	
	{
		// Any failure loading or reading cLogConcept is swallowed. The list is then empty, or
		// holds only the concepts found before the failure.
		List ret = new ArrayList();
		
		try
		{
			Class c = MvxCachedClassLoader.getInstance().loadClass("mvx.app.util.cLogConcept");
		
			Field [] fields = c.getDeclaredFields();
		
			for (int i=0; i<fields.length; i++)
			{
				if ((fields[i].getModifiers() & Modifier.STATIC) != 0)
				{
					if (fields[i].getType().equals(String.class))
					{
						// A null static String value throws at startsWith and ends the scan.
						String s = (String)fields[i].get(null);
					
						// Only static String constants whose value starts with "mvx." count as
						// concepts.
						if (s.startsWith("mvx."))
							ret.add(s);
					}
				}
			}
		} catch (Throwable t) {}
		
		return ret;
	}
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
