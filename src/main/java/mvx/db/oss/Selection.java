/*
 * Inclusive range filters for a single field value. Each subclass keeps a from/to pair, and every
 * accToSelection overload converts its argument to that subclass's comparison form before testing
 * it. Alfa compares MvxStrings with GE and LE, while Numeric compares numbers and parses text
 * first. OSSGenMDB.accToSelection calls these per key field with the field's typed value.
 */
package mvx.db.oss;

import mvx.util.MvxString;

/**
 * Subclasses Alfa and Numeric has two data fields fromValue and toValue which will 
 * contain selection values for a programtype field
*/
public abstract class Selection {

	public abstract boolean  accToSelection (MvxString value);
	public abstract boolean  accToSelection (String value);
	public abstract boolean  accToSelection (char value);
	public abstract boolean  accToSelection (long value);
	public abstract boolean  accToSelection (int value);
	public abstract boolean  accToSelection (double value);
	public abstract String toString();

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
	
	/**
	 * Class used when the Alfanumeric type is selected
	 */
	public static class Alfa extends Selection {
		MvxString fromValue = null;
		MvxString toValue = null;
		/**
		 * Each MvxString is sized to the length of its own string.
		 */
		public Alfa(String fromValue, String toValue){
			this(new MvxString(fromValue.length(),fromValue), new MvxString(toValue.length(),toValue));
		}
		public Alfa(MvxString fromValue, MvxString toValue){
			this.fromValue = fromValue;
			this.toValue = toValue;
		}
		
		public boolean accToSelection (char value) {
			// A char is wrapped in a one-character MvxString so it goes through the same range
			// test.
			MvxString ms = new MvxString(1);
			ms.setCharAt(0,value);
			return accToSelection(ms);
		}
		
		public boolean accToSelection (String value) {
			return accToSelection(new MvxString(value.length(),value));
		}
		public boolean accToSelection (MvxString value) {
			if (value.GE(fromValue) && value.LE(toValue)) return true;
			return false;
		}
		/**
		 * Numbers are turned into their decimal text and compared as text; for example 42 is
		 * tested as "42".
		 */
		public boolean accToSelection (long value) {
			return accToSelection(value+"");
		}
		public boolean accToSelection (int value) {
			return accToSelection(value+"");
		}
		public boolean accToSelection (double value) {
			return accToSelection(value+"");
		}
		
		public String toString() { return fromValue+"<=value>="+toValue;}		
	}  
	
	/**
	 * Class used when any of the numeric types is selected
	 */  
	public static class Numeric extends Selection {
		/**
		 * Both -1 defaults are always overwritten by the constructor.
		 */
		long fromValue = -1;
		long toValue = -1;
		public Numeric(long fromValue, long toValue){
			this.fromValue=fromValue;
			this.toValue=toValue;
		}
		public boolean accToSelection (long value) {
			if (value>=fromValue && value <= toValue) return true;
			return false;
		}
		public boolean accToSelection (int value) {
			if (value>=fromValue && value <= toValue) return true;
			return false;
		}
		/**
		 * The long bounds are widened to double for this comparison, so 12.5 passes a range of 10
		 * to 20.
		 */
		public boolean accToSelection (double value) {
			if (value>=fromValue && value <= toValue) return true;
			return false;
		}
		public boolean accToSelection (MvxString value) {
			return accToSelection(value.toString());
		}
		public boolean accToSelection (String value) {
			// Text containing '.' is parsed as a double and other text as a long, so "12.5" and
			// "12" take different paths. Text that is not a number makes the parse throw
			// NumberFormatException.
			if (value.indexOf('.')!=-1)
				return accToSelection(Double.parseDouble(value));
			  return accToSelection(Long.parseLong(value));
			}
		/**
		 * The char is tested as a one-digit number, so '7' passes a range of 0 to 9.
		 */
		public boolean accToSelection (char value) {
			return accToSelection(value+"");
		}
		public String toString() { return fromValue+"<=value>="+toValue;}
	}


}
