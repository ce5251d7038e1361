/*
 * Presents the statistics that a MvxEnv.ColumnAggregator gathered for one field of a table's
 * logical file. The constructor looks up the field's type, length and decimal count through
 * GenericDef. The getters then return the aggregator's count, min, max, avg and sum, split by that
 * type: the numeric getters give 0.0 for alphanumeric fields, and the string getters give null for
 * numeric ones.
 */
package mvx.db.common;

import java.text.DecimalFormat;

import mvx.app.common.MvxEnv;
import mvx.util.MvxString;

/**
 *  Result class that contains statistics for a field's resultset
 */

public class AggregateResult {

  private MvxEnv.ColumnAggregator ca; 
  private String fieldName;
  private GenericDef def;
  private boolean isNumeric;
  private int fieldLength;
  private int nrDec;
  private String tableName;
  private int lfn;
  private DecimalFormat df;

  AggregateResult(MvxEnv.ColumnAggregator ca, String tableName, GenericDef def, String fieldName, int lfn) {
	this.ca = ca; 
	this.def = def;
	this.fieldName = fieldName;
	this.tableName = tableName;
	// The field index is resolved within logical file lfn, and a type code of 1 marks the field as
	// numeric.
	int fix = def.getFieldIndex(fieldName,lfn);
	this.isNumeric = def.getFieldType(fix,lfn) == 1;
	this.fieldLength =  def.getFieldLength(fix,lfn);
	this.nrDec = def.getFieldNrOfDecimals(fix,lfn);
	this.lfn = lfn;
  }

  @Override
  public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("AggregateResult ");
	sb.append(tableName);
	sb.append(def.getLFName(lfn));
	sb.append('.');
	sb.append(fieldName);
	sb.append("(" + (isNumeric ? "D" : "A") + fieldLength);
	if (nrDec > 0) sb.append("." + nrDec);
	sb.append("): count=");
	sb.append(ca.count);
	if (isNumeric) {
	  sb.append(", min=");
	  sb.append(format(getMinDouble()));
	  sb.append(", avg=");
	  sb.append(format(getAvg()));
	  sb.append(", max=");
	  sb.append(format(getMaxDouble()));
	  sb.append(", sum=");
	  sb.append(format(getSum()));
	} else {
	  sb.append(", min='");
	  sb.append(getMinMvxString());
	  sb.append("', max='");
	  sb.append(getMaxMvxString());
	  sb.append('\'');
	}
	return sb.toString();
  }

  /**
   * Builds the pattern once and caches it in df: nrDec 2 gives "0.00", so 3.14159 prints as
   * "3.14"; with no decimals the pattern "0" prints 7.6 as "8" under DecimalFormat's default
   * half-even rounding.
   */
  private String format(double d) {
	if (df == null) {
	  String dec = "";
	  if (nrDec > 0) {
		dec = ".";
		for (int i = 0; i < nrDec; i++) {
		  dec += "0";
		}
	  }
	  df = (nrDec > 0) ? new DecimalFormat("0"+dec) : new DecimalFormat("0");
	}
	return df.format(d);
  }

  public boolean isFieldNumeric() { return isNumeric; }
  
  public int getNrOfDecimals() { return nrDec; }

  public long getCount() { return ca.count; }

  /**
   * The cast truncates toward zero, so a max of 9.99 gives 9.
   */
  public long getMaxLong() { return (long) getMaxDouble(); }

  public double getMaxDouble() { 
	if (!isNumeric) return 0.0D;
	return ca.max; 
  }

  /**
   * The stored maximum string is moved into a new MvxString sized to the field length.
   */
  public MvxString getMaxMvxString() {
	if (isNumeric) return null;
	MvxString value = new MvxString(fieldLength);
	value.moveLeft(ca.maxString);
	return value;
  }

  public long getMinLong() { return (long) getMinDouble(); }

  public double getMinDouble() { 
	if (!isNumeric) return 0.0D;
	return ca.min; 
  }

  public MvxString getMinMvxString() {
	if (isNumeric) return null;
	MvxString value = new MvxString(fieldLength);
	value.moveLeft(ca.minString);
	return value;
  }

  public double getAvg() { 
	if (!isNumeric) return 0.0D;
	return ca.avg; 
  }

  public double getSum() {
	if (!isNumeric) return 0.0D;
	return ca.sum; 
  }
  
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
