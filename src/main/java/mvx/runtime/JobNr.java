package mvx.runtime;

import mvx.db.dta.CSYNBR;
import mvx.os.wm.SysParms;

/**
 * Hands out job numbers from 0 to 999999 and reserves them ten at a time in a number series
 * record. The record is therefore read and updated only once per ten numbers.
 */
public class JobNr
{
    private static int bundle = 10; 
    /**
     * Starting equal to bundle forces a reservation on the very first call.
     */
    private static int count = bundle;
    private static long number = 0;
    
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
	
    /**
     * Returns the next job number. A bundle of numbers is reserved
     * in the number series record (created if missing) each time the
     * current bundle is used up.
     * 
     * @return The current job number.
     */
    static int getJobNr(CSYNBR SYNBR)
	{
        // Wraps at 1000000, matching NBLO 0 and NBHI 999999 below, so the value always fits the
        // int result.
        number = (number + 1) % 1000000;
        count++;       
       	if (count>= bundle){      
	       	// These four key fields select the record for key "00". They must match the values the
	       	// record was written with.
	       	SYNBR.setCONO(0);
	       	SYNBR.setDIVI().move("JNR");
	       	SYNBR.setNBTY().move("JN");
	       	SYNBR.setNBID('R');
	       	boolean locked = SYNBR.CHAIN_LOCK("00", SYNBR.getKey("00"));
	       	
	       	// When no record was read, one is created with 10 as the next free number and 0 is
	       	// handed out now, so this block covers 0 to 9.
	       	if (!locked){
	       		SYNBR.setNBNR(bundle);
	       		SYNBR.setCHID().moveLeftPad(SysParms.getSYUSR());
	       		SYNBR.setNBDE().moveLeftPad("MOVEX Jobnumbers-do NOT delete");
	       		SYNBR.setNBLO((long) 0);
	       		SYNBR.setNBHI((long) 999999);
	       		SYNBR.WRITE("00");
	       		number = 0;
	       	}else{
	       	    // Takes the stored next free number and advances the stored value by one bundle.
	       	    // For example, NBNR 120 hands out 120 now and 121 to 129 on the next nine calls,
	       	    // and stores 130.
	       	    number = SYNBR.getNBNR();
	       	    SYNBR.setNBNR((number + bundle) % 1000000);
	       		SYNBR.UPDAT("00");
	       	}
	       	// Restarts the count so the next reservation happens after bundle further calls.
	       	count = 0;
       	}
        return (int) number;
	}
}
