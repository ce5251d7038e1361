/*
 * Declares a password checker: init takes a parameter map, and validatePassword returns whether an
 * id and password pass for an application name. The SOURCE constants are fixed label strings,
 * including trusted variants of the Client and MIBatch labels.
 */
package mvx.os.wm;

import java.util.Map;

public interface IPasswordValidation {
	
	public static final String SOURCE_GUI = "Client";
	public static final String SOURCE_API = "API";
	public static final String SOURCE_MI  = "MIBatch";
	public static final String SOURCE_SERVERVIEW = "ServerView";
	public static final String SOURCE_MOVEXBE = "MovexBE";
	public static final String SOURCE_CONSOLE = "Console";
	
	public static final String SOURCE_TRUSTED_GUI = "Client (Trusted)";
	public static final String SOURCE_TRUSTED_MI = "MIBatch (Trusted)";
	
	public boolean validatePassword(String id, String password, String applicationName);
	
	public void init(Map params);
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
