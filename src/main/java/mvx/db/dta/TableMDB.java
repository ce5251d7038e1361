package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;

/**
 * Table whose logical files all share the record format of logical file 0. The table holds
 * its fields and writes them to / reads them from that one record.
 */
public abstract class TableMDB extends GenericMDB {

	private static final long serialVersionUID = 1L;
	private final MvxRecord[] record = new MvxRecord[1];

	// Called by the table's constructor, once its fields exist; the LFs are those of the definition
	protected void initTable() {
		GenericDef d = getDefinition();
		record[0] = new MvxRecord(d.getRecordSize(0));
		getContents(0);
		String[] tables = new String[d.lfNames.length];
		String s = getClass().getName();
		for (int i = 0; i < tables.length; i++) {
			tables[i] = s.substring(s.lastIndexOf('.') + 1);
		}
		init(tables, d.lfNames, new int[tables.length], record);
	}

	// Reads the fields from the record, positioned at its start
	protected abstract void readRecord(MvxRecord r);

	// Writes the fields to the emptied record
	protected abstract void writeRecord(MvxRecord r);

	public void setContents(MvxRecord mr, int LF) {
		MvxRecord r = record[0];
		if (mr != r) {
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.buffer.length, r.buffer.length));
		}
		r.bufferPointer = 0;
		readRecord(r);
	}

	public MvxRecord getContents(int LF) {
		MvxRecord r = record[0];
		r.reset();
		writeRecord(r);
		return r;
	}

	public MvxRecord getKeyRec(String LF, int noKeys) {
		return getDynKey(LF, noKeys);
	}

	public MvxRecord getKeyRec(int LF, int noKeys) {
		return getDynKey(getLFName(LF), noKeys);
	}

	public int getRGDT() {
		return 0;
	}

	public int getRGTM() {
		return 0;
	}
}
