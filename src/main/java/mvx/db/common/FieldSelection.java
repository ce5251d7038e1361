package mvx.db.common;

import java.util.ArrayList;

import mvx.db.sql.DescriptionProvider;

/**

<b>Description</b>
A selection of fields.
Also contains the scan expression for the fields.
*/
public class FieldSelection {
	public static final char SCAN_EXTENDED = '*';

	private ArrayList selectedFields = null;
	private ArrayList selectedTables = null;
	private Expression expression;
	private GenericDef def = null;

	private int lf = -1;
	/**
	* Constructor - creates an empty FieldSelection object
	*/
	public FieldSelection(String mdb, String lf){
		this.def = DescriptionProvider.getMDB(mdb);
		this.lf = def.getLFNumber(lf);
	}

	public FieldSelection(GenericDef def, String lf){
		this.def = def;
		this.lf = def.getLFNumber(lf);
	}

	/**
	* Returns the logical file number.
	* @return Number of this logical view
	*/
	public int getLFNumber(){
		return this.lf;
	}

	/**
	* Sets the expression
	* @param expr Expression.
	*/
	public void setExpression(Expression expr){
		this.expression = expr;
	}

	public Expression getExpression(){
		return this.expression;
	}

	/**
	* Adds a new field to the FieldSelection
	* @param table Table name including the schema/library name.
	* @param fieldName String, name excluding the prefix. (e.g RR , SU1 etc)
	*/
	public void addField(String table, String fieldName){
		if(selectedFields==null){
			selectedFields = new ArrayList();
		}
		if(selectedTables==null){
			selectedTables = new ArrayList();
		}
		// Names under six characters are taken to lack the prefix and get the definition's prefix;
		// names of six or more are kept as given.
		if(fieldName.length()<6)
			fieldName=this.def.getPrefix()+fieldName;
		// Fields and tables are parallel lists: entry i of one belongs to entry i of the other.
		// Both stay null until the first add and again after clearFields.
		selectedFields.add(fieldName);
		selectedTables.add(table);
	}

	/**
	 * Drops only the expression; selected fields stay until clearFields.
	 */
	public void clearSelection(){
		this.expression = null;
	}

	public void clearFields(){
		selectedFields = null;
		selectedTables = null;
	}

	/**
	* Returns all the fields of this FieldSelection.
	* @return ArrayList of strings
	*/
	public ArrayList getSelectedFields(){
		return selectedFields;
	}

	public ArrayList getSelectedTables(){
		return selectedTables;
	}

	/**
	 * Returns null without an expression. Otherwise it returns '*' followed by the expression,
	 * which itself starts with a tab, e.g. "*\t3\t0\tX".
	 */
	public String getSelectedValues(){
		if(this.expression != null)
			return SCAN_EXTENDED+expression.toString(def,lf);
		else return null;
	}

	public static void main(String argv[]){
	}
        public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
