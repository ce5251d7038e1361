/*
 * Declares one entry point that executes a DALTask and returns a boolean result.
 */
package mvx.db.dal;

public interface ITaskManager  {
    
    static public String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
  
	public boolean exec(DALTask task); 

}
