/*
 * Builds a binary tree of selection conditions and writes it out as tab-separated tokens. A leaf
 * holds a table, a field, a one-character operator code and one or more values. An inner node
 * joins two subtrees with AND or OR. The static factories create leaves, and AND/OR wrap the
 * receiver and the argument in a new node without changing either. toString resolves each leaf's
 * field name to an index through a GenericDef for one logical file number and walks the tree in
 * order. convertScanExpression separately rewrites tab-separated field, operator-name and value
 * triples into the same layout, joined by AND.
 */
package mvx.db.common;

import mvx.util.MvxStringTokenizer;

import mvx.runtime.FNDMessage;
import mvx.util.DBString;

/*
<b>Description</b>
Selection expression supporting BT and IN
*/

public class Expression {

	/**
	 * Each operator code is the exact character written into the output token, so changing a value
	 * changes the serialized text.
	 */
	public static final char EQ = '0'; // Equal
	public static final char NE = '1'; // Not Equal
	public static final char LK = '2'; // Like
	public static final char GT = '3';
	public static final char GE = '4';
	public static final char LT = '5';
	public static final char LE = '6';
	// Uppercase variants
	public static final char EQU = 'A'; // Equal
	public static final char NEU = 'B'; // Not Equal
	public static final char LKU = 'C'; // Like
	public static final char GTU = 'D';
	public static final char GEU = 'E';
	public static final char LTU = 'F';
	public static final char LEU = 'G';
	// Special operators
	public static final char BT = 'H';    // Between
	public static final char IN = 'I';    // In

	/**
	 * AND and OR are stored as the condition of inner nodes and written between the two subtrees;
	 * LEFT and RIGHT bracket only the non-leaf children.
	 */
	public static final char AND = '&';
	public static final char OR = '|';
	public static final char LEFT = '(';
	public static final char RIGHT = ')';
	/**
	 * getOperatorFromString returns this for any name it does not know, and no case in
	 * create(int,...) matches it, so such input yields null.
	 */
	public static final char UNKNOWN = ' ';

        /**
         * Used only to build the error message when appendLeaf cannot resolve the field.
         */
        private String table;
	private String field;
	private char operator;
	/**
	 * Holds one element for comparison operators, two (from, to) for BT, and for IN the caller's
	 * own array, kept by reference.
	 */
	private String[] values;
	/**
	 * A null leftNode is what marks a leaf; isLeaf looks at nothing else.
	 */
	private Expression leftNode = null;
	private Expression rightNode = null;
	/**
	 * Set only for inner nodes; leaves keep the default char 0.
	 */
	private char condition;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

	private Expression(String table , String field, char op, String value){
		this.table=table;
		this.field = field;
		this.operator = op;
		this.values = new String[1];
		this.values[0] = value;
	}

	private Expression(String table , String field, char op,  String fromValue, String toValue){
		this.table=table;
		this.field = field;
		operator = op;
		this.values = new String[2];
		this.values[0] = fromValue;
		this.values[1] = toValue;
	}

	/**
	 * The array is assigned, not copied, so later changes by the caller show up in this leaf's
	 * output.
	 */
	private Expression(String table , String field, char op,  String values[]){
		this.table=table;
		this.field = field;
		operator = op;
		this.values = values;
	}

	/**
	 * Inner-node constructor; table, field, values and operator stay unset, so the leaf getters
	 * return null or char 0 on such nodes.
	 */
	private Expression(Expression left, char condition, Expression right){
		this.leftNode = left;
		this.rightNode = right;
		this.condition = condition;
	}

	public static Expression createEQ(String table , String field,String value){
		return new Expression(table,field,EQ,value);
	}

	public static Expression createLE(String table , String field,String value){
		return new Expression(table,field,LE,value);
	}

	public static Expression createGE(String table , String field,String value){
		return new Expression(table,field,GE,value);
	}

	public static Expression createNE(String table , String field,String value){
		return new Expression(table,field,NE,value);
	}

	public static Expression createLK(String table , String field,String value){
		return new Expression(table,field,LK,value);
	}

	public static Expression createGT(String table , String field,String value){
		return new Expression(table,field,GT,value);
	}

	public static Expression createLT(String table , String field,String value){
		return new Expression(table,field,LT,value);
	}

	public static Expression createEQU(String table , String field,String value){
		return new Expression(table, field,EQU,value);
	}

	public static Expression createLEU(String table , String field,String value){
		return new Expression(table, field,LEU,value);
	}

	public static Expression createGEU(String table , String field,String value){
		return new Expression(table, field,GEU,value);
	}

	public static Expression createNEU(String table , String field,String value){
		return new Expression(table, field,NEU,value);
	}

	public static Expression createLKU(String table , String field,String value){
		return new Expression(table, field,LKU,value);
	}

	public static Expression createGTU(String table , String field,String value){
		return new Expression(table, field,GTU,value);
	}

	public static Expression createLTU(String table , String field,String value){
		return new Expression(table,field,LTU,value);
	}

	/**
	 * appendLeaf writes fromValue then toValue, separated by the 0xfe character.
	 */
	public static Expression createBT(String table , String field,String fromValue, String toValue){
		return new Expression(table,field,BT,fromValue,toValue);
	}

	public static Expression createIN(String table , String field,String values[]){
		return new Expression(table,field,IN,values);
	}

	/**
	 * The int argument is compared against the char codes, so create('3', ...) builds a GT leaf;
	 * BT and IN have no case here and return null like any unknown code.
	 */
	public static Expression create(int operator,String table, String field,String value){
		switch(operator){
			case EQ:    return createEQ(table,field,value);
			case GE:    return createGE(table,field,value);
			case LT:    return createLT(table,field,value);
			case LE:    return createLE(table,field,value);
			case NE:    return createNE(table,field,value);
			case GT:    return createGT(table,field,value);
			case LK:    return createLK(table,field,value);
			case EQU:   return createEQU(table,field,value);
			case LEU:   return createLEU(table,field,value);
			case NEU:   return createNEU(table,field,value);
			case GEU:   return createGEU(table,field,value);
			case LTU:   return createLTU(table,field,value);
			case GTU:   return createGTU(table,field,value);
			case LKU:   return createLKU(table,field,value);
			default:
				return null;
		}
	}

	/**
	 * Example: create("GE", t, f, "5") maps "GE" to '4' and builds a GE leaf; a name such as "BT"
	 * maps to UNKNOWN and gives null.
	 */
	public static Expression create(String operator,String table, String field,String value){
		return create(getOperatorFromString(operator),table,field,value);
	}

	/**
	 * Matching is exact and case sensitive, so "eq" yields UNKNOWN; a null name throws
	 * NullPointerException from equals.
	 */
	public static char getOperatorFromString(String operator){
		if(operator.equals("EQ")) return EQ;
		else if(operator.equals("NE")) return NE;
		else if(operator.equals("LK")) return LK;
		else if(operator.equals("GE")) return GE;
		else if(operator.equals("GT")) return GT;
		else if(operator.equals("LT")) return LT;
		else if(operator.equals("LE")) return LE;
		else if(operator.equals("EQU"))     return EQU;
		else if(operator.equals("NEU"))     return NEU;
		else if(operator.equals("LKU"))     return LKU;
		else if(operator.equals("GEU"))     return GEU;
		else if(operator.equals("GTU"))     return GTU;
		else if(operator.equals("LTU"))     return LTU;
		else if(operator.equals("LEU"))     return LEU;
		else return UNKNOWN;
	}

	/**
	* Returns a new expression tree by AND-ing two expressions.
	* @param expr Input expression tree or leaf.
	* @return Expression tree
	*/
	public Expression AND(Expression expr){
		// Neither operand is copied, and chaining is left-associative: a.AND(b).OR(c) builds ((a
		// AND b) OR c).
		Expression newExpr = new Expression(this,AND,expr);
		return newExpr;
	}

	/**
	* Returns a new expression tree by OR-ing two expressions.
	* @param expr Input expression tree or leaf.
	* @return Expression tree
	*/
	public Expression OR(Expression expr){
		Expression newExpr = new Expression(this,OR,expr);
		return newExpr;
	}

	/**
	* Returns the left node in the tree.
	* @return Expression tree
	*/
	public Expression getLeftNode(){
		return leftNode;
	}

	/**
	* Returns the right node in the tree.
	* @return Expression tree
	*/
	public Expression getRightNode(){
		return rightNode;
	}

	/**
	* Returns the condition for this expression.
	* @return Char value of condition.
	*/
	public char getCondition(){
		return condition;
	}

	public char getOperator(){
		return operator;
	}

	public String getField(){
		return field;
	}

	public String[] getValues(){
		return values;
	}

	/**
	* Checks if this is an expression leaf. If it is, this method returns true.
	* If it is not a leaf is is possible to traverse the tree to its children.
	* @return Boolean
	*/
	public boolean isLeaf(){
		// Inner nodes built by AND/OR always have leftNode set unless the receiver was null, which
		// cannot happen for an instance call.
		if(leftNode==null) return true;
		else return false;
	}

	/**
	 * Example: "3\tEQ\tX\t4\tGT\t5" becomes "3\t0\tX\t&\t4\t3\t5\t"; every triple ends with a tab,
	 * and an unknown operator name is written as a space.
	 */
	public static String convertScanExpression(String scan){
		MvxStringTokenizer tok = new MvxStringTokenizer(scan,"\t");
		DBString str = new DBString(20);
		boolean firstTime = true;
		while(tok.hasMoreTokens()){
			// The flag keeps the AND separator between triples only, never before the first one.
			if(firstTime) firstTime = false;
			else {
				str.append(Expression.AND);
				str.append('\t');
			}
			String fieldIndex = tok.nextToken();
			str.append(fieldIndex);
			str.append('\t');
			String operator = tok.nextToken();
			char op = getOperatorFromString(operator);
			str.append(op);
			str.append('\t');
			String value = tok.nextToken();
			str.append(value);
			str.append('\t');
		}
		return str.toString();
	}

	/**
	 * Output starts with a tab because every leaf does; a.AND(b) with fields at indexes 3 and 4
	 * gives "\t3\t0\tX\t&\t4\t3\t5".
	 */
	public String toString(GenericDef def,int lf){
		DBString str = new DBString(100);
		traverseExprTree(str,def,lf);
		return str.toString();
	}

	/**
	 * In-order walk; the root is never bracketed, only a child that is itself an inner node, and
	 * every bracket and condition is preceded by a tab.
	 */
	private void traverseExprTree(DBString str, GenericDef def, int lf){
		if(isLeaf()) Expression.appendLeaf(this,str,def,lf);
                else{
			if(!this.getLeftNode().isLeaf()){
				str.append('\t');
				str.append(LEFT);
			}

			this.getLeftNode().traverseExprTree(str,def,lf);
			if(!this.getLeftNode().isLeaf()){
				str.append('\t');
				str.append(RIGHT);
			}
			str.append('\t');
			str.append(this.getCondition());

			if(!this.getRightNode().isLeaf()){
				str.append('\t');
				str.append(LEFT);
			}

			this.getRightNode().traverseExprTree(str,def,lf);

			if(!this.getRightNode().isLeaf()){
				str.append('\t');
				str.append(RIGHT);
			}
		}
	}

	/**
	 * Looks the field up as given first, then with the definition's prefix added; if both lookups
	 * return a negative index it throws a RuntimeException carrying FND0137 with the field and the
	 * table plus LF name.
	 */
	private static void appendLeaf(Expression expr, DBString str, GenericDef def, int lf){
		str.append('\t');
		String field = expr.getField();
		int fieldIdx = def.getFieldIndex(field,lf);
		if(fieldIdx<0){
			fieldIdx = def.getFieldIndex(def.getPrefix()+field,lf);
			if(fieldIdx<0) throw new RuntimeException(FNDMessage.FND0137(field , expr.table + def.getLFName(lf) ));
		}

		str.append(fieldIdx);
		str.append('\t');
		// Concatenating with an empty string turns the operator char into a String before
		// appending.
		str.append(""+expr.getOperator());
		String values[] = expr.getValues();
		str.append('\t');
		// A single value gets no separator; an empty IN array leaves nothing after the final tab.
		for(int i=0;i<values.length;i++){
			if(i!=0) str.append((char)0xfe);
			str.append(values[i]);
		}
	}
}
