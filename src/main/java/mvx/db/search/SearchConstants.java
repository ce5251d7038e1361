/*
 * Integer opcodes framing the socket protocol with the indexing server. IndexUpdater writes
 * UPDATE_INDEX_1, END, CLOSE and LIST_UPDATED_TABLES, and reads NEXT as the marker before each
 * table name in a list reply.
 */
package mvx.db.search;

public interface SearchConstants 
{
	public static final int UPDATE_INDEX_1 = 0;

	public static final int NEXT = 1;

	public static final int END = 2;

	public static final int CLOSE = 3;

	public static final int OPTIMIZE = 4;

	public static final int FIND = 5;

	public static final int FIND_AND_FETCH = 6;

	public static final int FIND_XML = 7;

	public static final int LIST_TABLES = 8;

	public static final int FIND_1 = 9;

	public static final int FIND_2 = 10;

	public static final int FIND_3 = 11;

	public static final int UPDATE_INDEX_2 = 12;

	public static final int FIND_4 = 14;

	public static final int LIST_UPDATED_TABLES = 15;

	public static final int FIND_5 = 16;

	public static final int FIND_6 = 17;

	public static final int FIND_7 = 18;


	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
