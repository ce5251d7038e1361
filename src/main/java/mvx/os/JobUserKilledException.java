package mvx.os;

/**
 * A JobUserKilledException may be thrown by a job or program when
 * shutting down after the job has been killed (signalled) by an
 * operator.
 */
public class JobUserKilledException extends RuntimeException
{
    /**
     * Unchecked, so it can leave job code without throws clauses.
     */
    public JobUserKilledException(String s)
    {
        super(s);
    }

    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
