package mvx.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * The filter strings can contain * wild cards
 */
public class GenericFileFilter implements FileFilter, FilenameFilter
{
	private   String   []filters;
	boolean  caseSensitive=false;
	boolean  ignoreDirs = false;
	char     wildCard='?';
	private   String   description="FileFilter";
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";


   public GenericFileFilter(String[] filters)
   {
      this (filters, "FileFilter", true);
   }

   public GenericFileFilter(String[] filters, boolean caseSensitive)
   {
      this (filters, "FileFilter", caseSensitive);
   }

   public GenericFileFilter(String filter)
   {
      this (new String[] {filter}, "FileFilter", true);
   }

   public GenericFileFilter(String filter, boolean caseSensitive)
   {
      this (new String[] {filter}, "FileFilter", caseSensitive);
   }

   public GenericFileFilter(String filter, String description, boolean caseSensitive)
   {
      this (new String[] {filter}, description, caseSensitive);
   }

   public GenericFileFilter(String filter, String description, boolean caseSensitive, boolean ignoreDirs)
   {
      this (new String[] {filter}, description, caseSensitive, ignoreDirs);
   }

   public GenericFileFilter(String[] filters, String description, boolean caseSensitive)
   {
      this (filters, description, caseSensitive, false);
   }

   public GenericFileFilter(String[] filters, String description, boolean caseSensitive, boolean ignoreDirs)
   {
      this.filters = filters;
      this.description = description;
      this.caseSensitive = caseSensitive;
      this.ignoreDirs = ignoreDirs;
   }

	public void setDescription(String desc)
	{
		description=desc;
	}
	public String getDescription()
	{
		return description;
	}

	public boolean accept(File file, String name)
	{
		File f=new File(file,name);
		return accept(f);
	}

	public boolean accept(File file)
	{
		if(!file.exists())
			return false;

		if ( file.isDirectory() ) {
		   return !ignoreDirs;
		}

		return accept(file.getName());
	}
	private boolean accept(String filename)
	{
      for(int i=0; i<filters.length; i++)
      {
         String filter = filters[i];

         if(!caseSensitive)
         {
            if(accept(filter.toUpperCase(), filename.toUpperCase()))
                 return true;
         }
         else
         {
            if(accept(filter, filename))
                 return true;
         }
      }
      return false;
   }

	private boolean accept(String filter, String s)
	{
		int current = 0;
		int filterPos = 0;

		while(true)
		{
			int start = nextNonAst(filter, filterPos);
			if(start < 0)
			{
				if (current < s.length())
				{
              		// Probably to many characters in filename
               		if ( filter.charAt(filter.length()-1) == '*' ) {
               			return true;
               		}
					return false;
				}
				return true;
			}

			int end = nextAst(filter, start+1);
			filterPos = end;
			if(start == 0)
			{
				for(int i=0; i<end; i++)
				{
					// Filename shorter than the leading filter characters
					if(i >= s.length())
						return false;

                 	// Not one of the allowed filter characters
					if(s.charAt(i) != filter.charAt(i))
						return false;
				}
				current += end;
				continue;
			}

			for(int i=current; i<s.length(); i++)
			{
                // Not one of the rest of the allowed filter character, move on
				if(s.charAt(i) != filter.charAt(start))
               	continue;

            /**
               Let's see if we have our result
            **/  
				int j;
				for(j=1; j<(end-start); j++)
				{
                	if(j+i>=s.length())
						break;

					if(s.charAt(i+j) != filter.charAt(start+j))
						break;
				}

				if(j!=(end-start))
					continue;

				// Let's remember where we left off for the next go around
				current = -(i+j);
				break;
			}

			if(current>=0)
				return false;
			current = -current;
		}
	}

	private static int nextAst(String filter, int from)
	{
		for(; from<filter.length(); from++)
		{
			if(filter.charAt(from)=='*')
				return from;
		}
		return from;
	}

	private static int nextNonAst(String filter, int from)
	{
		for(int i=from; i<filter.length(); i++)
		{
			if(filter.charAt(i)!='*')
				return i;
		}
		return -1;
	}

}
