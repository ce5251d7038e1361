/*
 * Keeps GenericMDB tables in a map keyed by name; initJoinFiles hands this provider to each stored
 * table's initJoinFiles, so every table must be inserted before that call.
 */
package mvx.db.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class JoinMDBProvider {
	
	private HashMap hash = new HashMap();
	
	public void insertJoinMDB(GenericMDB table, String name) {
		// Inserting the same name again replaces the earlier table.
		hash.put(name,table);
	}
	
	public void initJoinFiles() {
		
		Collection c = hash.values();
		Iterator it=null;
		
		if (c != null) it = c.iterator(); 
		while (it != null && it.hasNext()) {
			((GenericMDB)it.next()).initJoinFiles(this);
		}
	}
	
	public GenericMDB getJoinMDB(String name) {
		try {
			// An unknown name yields null from the map.
			return (GenericMDB)hash.get(name);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";	
}
