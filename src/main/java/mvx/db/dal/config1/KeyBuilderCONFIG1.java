/*
 * Appends the position condition of a CONFIG1 read. It nests equalities on the leading position
 * fields with a directional comparison on the last field, then closes with OR branches that each
 * use a strict comparison on a shorter prefix. KeyBinderCONFIG1 and KeyMetaDataCONFIG1 supply the
 * values in the same order. The class registers itself with DALObjectFactory when it is loaded.
 */
package mvx.db.dal.config1;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.KeyBuilder;
import mvx.util.DBString;

public class KeyBuilderCONFIG1 extends KeyBuilder {

	
	protected int appendPosFields(DBString operator, int startIndex, DALSubTask task, DBString query) {
		int nrValsSet = 0;

		GenericDef def = task.getDef();
		int lf = task.getLF();
		int nrOfPosVals = task.getNrOfPosVals();
		int nrOfKeyVals = task.getNrOfKeyVals();
		
		query.append(' ');
		query.append(operator.toString());
		query.append(' ');

		// An operator that starts with 'W' is overwritten in place with "AND", so any later append
		// of this same operator object joins its condition with AND.
		if (operator.charAt(0) == 'W') {
			operator.setAppendPos(0);
			operator.append("AND");
		}

		int nrPos = nrOfPosVals - nrOfKeyVals;
		boolean reverse = task.isReverseAccess();
		boolean include = task.includePosRecord();
		if (nrOfPosVals > 1)
			query.append('(');

		for (int i = 0; i < nrPos; i++) {
			if (i != 0)
				query.append(" AND (");
			
			if (task.isMOPAccess()) {
				int rf = task.getCurrentRF();
				query.append(def.getnRFKeyName(lf, i + nrOfKeyVals, rf));
			} else {
				qb.appendKeyFieldName(i + nrOfKeyVals, task, query);
			}
			
			// Only the last position field gets a range comparison; earlier fields are pinned with
			// '='. Example: ascending fields A, B, C, forward, include, with values a, b, c from
			// appendField, give "(A=a AND (B=b AND (C>=c) OR B>b) OR A>a)".
			if (i != nrPos - 1) {
				query.append("=");
			} else {
				// The comparison is '>' for an ascending field read forward or a descending field
				// read in reverse, and '<' otherwise. Only this last field may get '=', which
				// makes the record at the exact position part of the result.
				if ((def.getKeySortorder(lf, i + nrOfKeyVals) == 0 && !reverse)||(def.getKeySortorder(lf, i + nrOfKeyVals) == 1 && reverse)) { // ORDER ASC = 0, DESC = 1
					query.append('>');
				} else {
					query.append('<');
				}
				if (include) {
					query.append('=');
				}
			}
			
			qb.appendField(startIndex, i+nrOfKeyVals, 2, task, query);
		}

		// These OR branches carry no '=', so a record that the equality branch already matched is
		// not matched again by a shorter prefix.
		for (int j = nrPos - 2; j >= 0; j--) {
			query.append(") OR ");

				if (task.isMOPAccess()) {
					int rf = task.getCurrentRF();
					query.append(def.getnRFKeyName(lf, j + nrOfKeyVals, rf));
				} else {
					qb.appendKeyFieldName(j + nrOfKeyVals, task, query);
				}			
			
			if ((def.getKeySortorder(lf, j + nrOfKeyVals) == 0 && !reverse)||(def.getKeySortorder(lf, j + nrOfKeyVals) == 1 && reverse)) {
				query.append('>');
			} else {
				query.append('<');
			}
			
			qb.appendField(startIndex, j+nrOfKeyVals, 2, task, query);

		}
		if (nrOfPosVals > 1)
			query.append(')');

		return nrValsSet;

	}	
	
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass("mvx.db.dal.config1.KeyBuilderCONFIG1", version);	
	}
	
	
}
