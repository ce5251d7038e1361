/*
 * Prints the foundation runtime version, and the Business Engine version when that class can be
 * found. The Business Engine class is loaded by name through reflection, so there is no
 * compile-time dependency on it. Any of the caught reflective failures skips the second line
 * without a message, and both menu methods return null so the page has no menu.
 */
package mvx.os.wm.html.servlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import mvx.runtime.Version;

/**************************************************************************************************
Show version information
**************************************************************************************************/

public class ShowVersion extends GenericSView {
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

/**************************************************************************************************
Constants and overrides
**************************************************************************************************/

@Override
protected String getServletMenuTitle(String addr, int port) { return null; }
@Override
protected String[] getServletMenu(String addr, int port) { return null; }

/**************************************************************************************************
Process the HTTP request
**************************************************************************************************/

private static final Class[] voidParam = new Class[0];

@Override
void doShow() {

	head("Version information");
	printbr("M3 Foundation: " + Version.getVersion());
	printbr("");

	try {
		// Loading by name means a runtime without this class still shows the foundation line.
		Class beVersion = Class.forName("mvx.app.util.cBEVersion");
		Method getVersion = beVersion.getMethod("getVersion", voidParam);
		getVersion.setAccessible(true);
		// getVersion is invoked as a static method, hence the null receiver.
		Object versionString = getVersion.invoke(null, (Object[]) voidParam);

		printbr("M3 Business Engine: " + versionString.toString());
		printbr("");
	} catch (ClassNotFoundException e) {
	} catch (SecurityException e) {
	} catch (NoSuchMethodException e) {
	} catch (IllegalArgumentException e) {
	} catch (IllegalAccessException e) {
	} catch (InvocationTargetException e) {
	}
}

}
