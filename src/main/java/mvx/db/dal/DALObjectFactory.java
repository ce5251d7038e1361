package mvx.db.dal;

import java.util.ArrayList;

import mvx.util.MvxHashtable;

/**
 * This factory generates all the internal objects for the DAL.
 */

public class DALObjectFactory {

	private static ArrayList versions = null;
	private static MvxHashtable instances = null;
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

	static {
		// versions must exist before registerClass is called below. Other classes' static blocks
		// call registerClass, which first loads this class.
		versions = new ArrayList();
		instances = new MvxHashtable();
		registerClass("mvx.db.dal.DALObjectFactory", version);
	}

	public static Object getClass(String basePackage, String baseClass, String extension) {
		String [] extensions = new String[1];
		extensions[0] = extension;
		return getClass(basePackage, baseClass, extensions, false);
	}

	public static Object getClass(String basePackage, String baseClass, String extension, boolean cacheInstance) {
		String [] extensions = new String[1];
		extensions[0] = extension;
		return getClass(basePackage, baseClass, extensions, false);
	}

	public static Object getClass(String basePackage, String baseClass, String[] extensions) {
		return getClass(basePackage, baseClass, extensions, false);
	}

	/**
	 * The cache is keyed by baseClass alone, so a cached hit ignores basePackage and extensions.
	 * Candidate names are built as basePackage.ext-lowercased.baseClassExt; for example "a.b",
	 * "Foo", "Xyz" gives "a.b.xyz.FooXyz".
	 */
	public static Object getClass(String basePackage, String baseClass, String[] extensions, boolean cacheInstance) {
		Class c = null;
		Object o = null;

		//Check if we have this object cached
		if (instances!=null && cacheInstance)
		{
			o = instances.get(baseClass);
			if (o!=null)	//We've got an object so no further search needed.
				return o;
		}

		//We search for the class from the most specific to the least.
		for (int i=0; i<extensions.length; i++)
		{
			if (extensions[i]==null)
				continue;
			else
			{
				if ((c=loadClass(basePackage + "." +
												extensions[i].toLowerCase() + "." +
												baseClass + extensions[i]))!=null)
				{
					// getObject either returns an instance or throws, so the first extension whose
					// class exists wins.
					if ((o=getObject(c))!=null)
						break;
				}
			}
		}

		//We couldn't load any class so we try the default one at base package
		if (o==null)
		{
			// If the default class is also missing, loadClass returns null and getObject raises a
			// DALException.
			c = loadClass(basePackage + "." + baseClass);
			o = getObject(c);
		}

		//The object was found so we add it to the instance map.
		if (o!=null && cacheInstance)
			instances.put(baseClass, o);

		//For the most base DAL classes we return an instance of the object.
		return o;
	}

	/**
	 * Name and version are stored as a pair, in that order; getDumpInfo reads them back two at a
	 * time.
	 */
	public static void registerClass(String name, String version) {
		versions.add(name);
		versions.add(version);
	}

	public static ArrayList getVersions() {
		return versions;
	}

	private static Class loadClass(String myClass)
		{
		try {
			if(myClass == null) return null;
			Class c = Class.forName(myClass);
			return c;
		} catch (ClassNotFoundException e) {
			return null;
		} catch(Throwable t) {
			throw new DALException(t);
		}
	}

	private static Object getObject (Class c) {
		try {
			return c.newInstance();
		} catch (Throwable t) {
			throw new DALException(t);
		}
	}
}
