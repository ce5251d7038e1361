package mvx.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dictionary whose keys may be wildcard patterns ("*", "?", "|" as in
 * MvxUtil.match). A lookup takes the exact key first, else the value of
 * the first stored pattern that matches. Thread safe.
 */
public class WildcardDictionary
{
	private Hashtable table = new Hashtable();
	private Vector patterns = new Vector();	// keys holding wildcards, in put order

	public synchronized Object put(String key, Object value)
	{
		Object old = table.put(key, value);
		if (old == null && isPattern(key))
			patterns.addElement(key);
		return old;
	}

	public synchronized Object get(String key)
	{
		Object o = table.get(key);
		if (o != null)
			return o;
		for (int i = 0; i < patterns.size(); i++)
		{
			String pattern = (String)patterns.elementAt(i);
			if (MvxUtil.match(pattern, key))
				return table.get(pattern);
		}
		return null;
	}

	public synchronized Object remove(String key)
	{
		patterns.removeElement(key);
		return table.remove(key);
	}

	public synchronized void clear()
	{
		table.clear();
		patterns.removeAllElements();
	}

	public synchronized Enumeration elements()
	{
		return table.elements();
	}

	private static boolean isPattern(String key)
	{
		return key.indexOf('*') >= 0 || key.indexOf('?') >= 0 || key.indexOf('|') >= 0;
	}
}
