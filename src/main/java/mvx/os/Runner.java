/*
 * Launch entry point: takes the user id from the user.name property, falling back to a fixed id
 * when it is missing or empty, and passes it with a fixed environment string to a new PGC.
 */
package mvx.os;

/**
 * Contains the main() entry point.
 */
public class Runner {

    public static String env_data = "";
    public static String uid = "";

    /**
     * Java launch method.
     */
    public static void main(String[] args) {
        uid = System.getProperty("user.name");
        if (uid == null || uid.equals("")) {
            uid = "ITEMP0";
        }
        env_data = "001   GB  ";
        // Exactly one argument is used as the program name; zero or several arguments fall back to
        // "SBMJOB".
        if (args.length != 1) {
            new PGC(null, "SBMJOB", uid, env_data);
        } else {
            new PGC(null, args[ 0], uid, env_data);
        }
    }
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
