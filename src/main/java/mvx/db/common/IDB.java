/*
 * Declares the operations a per-table record handle offers: init binds it to a GenericMDB along
 * with key names, index numbers and key records, and many later calls name a position number,
 * often with an MvxRecord key. Fetch and update calls report a boolean, the TRY_ lock calls report
 * an int, and openQueryFile returns rows directly as byte arrays. Several calls have overloads
 * that add a key, a scan name or a FieldSelection.
 */
package mvx.db.common;

import mvx.app.common.MvxEnv;
import mvx.dsp.common.ISETxxWHERE;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public interface IDB {
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
	
	public void init(GenericMDB fi, String[] keyNames, int[] indexNo, MvxRecord[] keys);
	public void syncPosFromIDB(IDB source,int lf, boolean bResetRecordCL);
	
	public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int func, String columnName, MvxRecord key);
	
	/**
	 * The TRY_ lock calls return an int where CHAIN_LOCK and the READ*_LOCK calls return a
	 * boolean, so their result can carry more than two outcomes.
	 */
	public int TRY_CHAIN_LOCK(int posNo, MvxRecord mKey);
	public int TRY_READ_LOCK(int posNo);
	public int TRY_READP_LOCK(int posNo);
	public int TRY_READE_LOCK(int posNo,MvxRecord mKey);
	public int TRY_REDPE_LOCK(int posNo,MvxRecord mKey);
	
	public void SETLL(int posNo);
	public void SETGT(int posNo);
	public void SETLL(int posNo, MvxRecord mKey);
	public void SETGT(int posNo, MvxRecord mKey);
	public void SETLL_OPEN(int posNo);
	public void SETLL_OPEN(int posNo, MvxRecord mKey);
	public void SETGT_OPEN(int posNo);
	public void SETGT_OPEN(int posNo, MvxRecord mKey);
	
	public void SETGT_SCAN_OPEN(String sScanName, int posNo, MvxRecord mKey);
	public void SETLL_SCAN_OPEN(String sScanName, int posNo, MvxRecord mKey);
	
	public void SETLL_SCAN(String sScanName, int lf, MvxRecord key);
	
	public void setSelection(int lf,String selection);
	
	public void SETGT_SCAN(String sScanName, int lf, MvxRecord key);
	
	public boolean CHAIN(int posNo, MvxRecord mKey);
	/**
	 * FieldSelection overloads exist only for CHAIN and the four unlocked read calls, and take the
	 * same position and key arguments as the plain forms.
	 */
	public boolean CHAIN(int posNo, MvxRecord mKey, FieldSelection selection);
	public boolean CHAIN_LOCK(int posNo, MvxRecord mKey);
	public boolean READ(int posNo);
	public boolean READP(int posNo);
	public boolean READE(int posNo,MvxRecord mKey);
	public boolean REDPE(int posNo,MvxRecord mKey);
	public boolean READ_LOCK(int posNo);
	public boolean READP_LOCK(int posNo);
	public boolean READE_LOCK(int posNo,MvxRecord mKey);
	public boolean REDPE_LOCK(int posNo,MvxRecord mKey);
	
	public boolean READ(int posNo, FieldSelection selection);
	public boolean READP(int posNo, FieldSelection selection);
	public boolean READE(int posNo,MvxRecord mKey, FieldSelection selection);
	public boolean REDPE(int posNo,MvxRecord mKey, FieldSelection selection);
	
	public boolean UPDAT(int posNo);
	public boolean UPDAT(int posNo, MvxRecord mKey);
	public boolean EXISTSLL(int posNo, MvxRecord mKey);
	public boolean EXISTSGT(int posNo, MvxRecord mKey);
	public boolean EXISTS(int posNo, MvxRecord mKey);
	public boolean WRITE(int posNo);
	public boolean WRITE_CHK(int posNo);
	public boolean DELET(int posNo);
	public boolean DELET(int posNo, MvxRecord mKey);
	
	
	public void DELET_ALL();

	
	public void addSETxxWHERE(ISETxxWHERE setFilter);
	
	public void UNLOCK();
	public void UNLOCK(int posNo);
	/**
	 * Unlike the other calls it hands back data itself, as a two-dimensional byte array, with a
	 * maxRecords count supplied by the caller.
	 */
	public byte[][] openQueryFile(MvxString queryFile, int posNo, int maxRecords);
	
	
	public void setOvrDelay(int posNo, int delay);
	public void setOvrDelay(int delay);
	
	public void setTable(String table);
	
	public boolean OQFMode();
	
	
	public void clear();
	public void freeResources();
	
}
