package mvx.os.movexExplorer;

/**
 * This exception is thrown when the client of the movex explorer server disconnects
 * gracelessly. It carries the remote address of the lost client and the underlying cause.
 */

public class ClientLostException extends RuntimeException {
    Throwable cause = null;
    String remoteAddress;

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

    public ClientLostException(String remoteAddr, String error, Throwable t) {
        super("ClientLostException: " + error);

        this.cause = t;
        this.remoteAddress = remoteAddr;
    }

    /**
     * Appends the remote address and the cause to the message; a missing cause prints as "null".
     */
    public String getMessage() {
        return super.getMessage() + " remote address: " + remoteAddress + " cause: " + cause;
    }
}
