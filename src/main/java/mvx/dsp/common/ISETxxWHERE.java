package mvx.dsp.common;

import mvx.util.MvxString;

/**
 * The clause is looked up per page and per file, so one file can get different clauses on
 * different pages.
 */
public interface ISETxxWHERE {

   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

   /**
    * Get the WHERE clause, of SETxx opcode given within a dataset
    *
    * @param page a string to identify the JSP or HTML page
    * @param fileName the file name
    * @return the SETxx string where clause
    */
   public MvxString getWHERE(String page, String fileName);

}
