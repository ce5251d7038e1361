/*
 * Supplies one read's table definition, position key, scan names, task and position numbers,
 * performs that read as raw byte rows, and executes a list of TransactionCache entries against a
 * prior boolean result.
 */
package mvx.db.common;

import java.util.List;

import mvx.util.MvxRecord;

public interface ITransactionDataProvider {
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
	
	public byte[][] performRead();
	public GenericDef getDef();
	public GenericMDB getMDB();
	public String getMDBName();
	public boolean positionImpossible();
	public MvxRecord getPosKey();
	public String getScan();
	public int getTask();
	public int getPos();
	public boolean lastReadCached();
	public String getFieldSelectionScan();
	public boolean executeTransaction(List<TransactionCache.Entry> entries, boolean result);
}
