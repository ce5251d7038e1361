/*
 * Loads a per-format rules file and, while output is being formatted, reads extra table records
 * and writes chosen fields from them as a tagged block. Rules are kept as a two-level map from
 * list type to line type to a LineHolder, and each holder keeps its Tables by name. Callers feed
 * key values through setKey, pick the current line with setListLineType, then call execute, which
 * reads a record by logical file key and writes its fields through the formatter. clear resets key
 * values and frees the table handles in mdbPool, which every Table shares.
 */
package mvx.out.common;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Rules configuration file has the following structure:
 * 
 * <rules>
 * 	<program>	
 * 		<record>
 * 			<path>List_Type/line_type</path>
 * 			<table>
 * 				<name>tableName</name>
 * 				<group>
 * 					<name>lfName (excluding table name)</name>
 * 				</group>
 * 				<fields>
 * 					<field>fieldName to add</field>
 * 				</fields>
 * 				<keys>
 * 					<field>
 * 						<name>target field name</name>
 * 						<mapped>mapped field name</mapped>
 * 					</field>
 * 				</keys>
 * 			</table>
 * 		</record>
 * 	</program>
 * </rules>
 */
public class FieldAddingRule {
	/**
	 * Receives the tags and fields written in Table.execute, and supplies the program object used
	 * to open tables.
	 */
	XmlFormatter formatter;
	public static void main(String[] args) {
		create("MMS602AH", null);	
	}
	
	/**
	 * Maps list type to a map of line type to LineHolder; a general header path is stored under
	 * empty strings for both.
	 */
	private Map lists = new HashMap();
	/**
	 * Set by setListLineType; it stays null when the pair has no rules, so execute and non-blank
	 * setKey calls then do nothing.
	 */
	private LineHolder activeLine =  null;
	private String format = null;
	/**
	 * Opened tables keyed by "_" plus the table name, shared by every Table in this rule set.
	 */
	private Map mdbPool = new HashMap();
	/**
	 * Reads the system resource mvx/out/rules/<format>.fld, e.g. format X gives
	 * mvx/out/rules/X.fld; returns null when the resource is absent or parsing fails.
	 */
	static FieldAddingRule create(String format, XmlFormatter formatter) {
		String rulesName = "mvx/out/rules/"+format+".fld";
		URL url = ClassLoader.getSystemResource(rulesName);
		if (url == null)
			return null;
		FieldAddingRule rules = new FieldAddingRule(formatter);
		if (rules.load(url)==false)
			return null;
		rules.format = format;
		return rules;
	}
	
	private FieldAddingRule(XmlFormatter formatter) {
		this.formatter = formatter;
	}
	
	public String toString() {
		return super.toString() +" "+format;
	}
	
	private boolean load(URL url) {
		FiledAddingRuleHandler handler = new FiledAddingRuleHandler(); 
		try {
			return handler.startParse(this, url.openStream());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the existing holder for the pair or creates and registers one, so repeated record
	 * paths in the rules add tables to the same holder.
	 */
	public LineHolder createLineHolder(String listType, String lineType) {
		LineHolder line = null;
		if (lists.containsKey(listType)) {
			Map list = (Map)lists.get(listType);
			if (list.containsKey(lineType))
				line = (LineHolder)list.get(lineType);
			else {
				line = new LineHolder(listType, lineType);
				list.put(lineType, line);
			}
		}
		else {
			Map list = new HashMap();
			lists.put(listType, list);
			line = new LineHolder(listType, lineType);
			list.put(lineType, line);
		}
		return line;		
	}
	
	public void setListLineType(String listType, String lineType) {
		// Reset first so an unknown pair leaves no earlier line active.
		activeLine = null;
		if (lists.containsKey(listType)) {
			Map list = (Map)lists.get(listType);
			if (list.containsKey(lineType))
				activeLine = (LineHolder)list.get(lineType);
		}
	}
	
	public void clear() {
		for(Iterator listIter = lists.values().iterator(); listIter.hasNext();) {
			Map list = (Map)listIter.next();
			for(Iterator lineIter = list.values().iterator(); lineIter.hasNext();) {
				LineHolder line = (LineHolder)lineIter.next();
				line.clear();
			}
		}
	}
	
	public void execute() {
		if (activeLine != null) {
			activeLine.execute();
		}		
	}
	
	/**
	 * A blank type sends the key to the tables of every line, any other type only to the active
	 * line; each table keeps it only if the name is one of its mapped source names.
	 */
	void setKey(String key, String val, char type) {
		if (type == ' ')
			for(Iterator listIter = lists.values().iterator(); listIter.hasNext();) {
				Map list = (Map)listIter.next();
				for(Iterator lineIter = list.values().iterator(); lineIter.hasNext();) {
					LineHolder line = (LineHolder)lineIter.next();
					line.setKey(key, val);
				}
			}
		else if (activeLine != null)
			activeLine.setKey(key, val);
	}
	
	/**
	 * Rules for one list and line type pair; tables are keyed by name, so a second table with the
	 * same name replaces the first.
	 */
	class LineHolder {
		String listType = null;
		String lineType = null;
		Map tables = new HashMap();
		
		LineHolder(String listType, String lineType) {
			this.listType = listType;
			this.lineType = lineType;
		}
		
		Table addTable(String name) {
			Table table = new Table(name);
			tables.put(name, table);
			return table;
		}
		
		void execute() {
			for(Iterator tabs = tables.values().iterator(); tabs.hasNext();) {
				Table table = (Table)tabs.next();
				table.execute();
			}
		}
		
		void setKey(String key, String val) {
			for(Iterator tabs = tables.values().iterator(); tabs.hasNext();) {
				Table table = (Table)tabs.next();
				table.setKey(key, val);
			}
		}				
		
		void clear() {
			for(Iterator tabs = tables.values().iterator(); tabs.hasNext();) {
				Table table = (Table)tabs.next();
				table.clear();
			}
		}
	}
	
	class Table {
		String name; // table name
		String lfName = null; // additional infromation
		int lfNumber = -1;
		GenericMDB mdb = null;
		GenericDef def = null;
		Map mappings = new HashMap();  // Map keyVal.. <sourceName,targetName>
		Map keyVals = new HashMap();   // Map holding key values <keyName,keyValue>
		Map staticMappings = new HashMap(); // <sourceName,targetName>
		Map staticKeyVals = new HashMap();  // <keyName,keyValue>
		List resultFields = new ArrayList();
		
		Table(String name) {
			this.name = name;
		}
		/**
		 * The key is the source name that setKey receives; the value is the table key name it is
		 * stored under when the lookup key is built.
		 */
		void addMapping(String fromField, String toField, boolean staticField) {
			if (staticField == false)
				mappings.put(fromField, toField);
			else
				staticMappings.put(fromField, toField);
		}
		
		void addResultFields(String resultField) {
			resultFields.add(resultField);
		}
		
		void setLF(String lfName) {
			this.lfName = lfName;
		}
		
		/**
		 * Values for names in neither map are dropped; a name in both maps goes only to mappings.
		 */
		void setKey(String key, String val) {
			if (mappings.containsKey(key))
				keyVals.put(key, val);
			else if (staticMappings.containsKey(key))
				staticKeyVals.put(key, val);
		}
		
		void execute() {
			if (mappings.size() != keyVals.size() ||  staticMappings.size() != staticKeyVals.size())
				return; // Key values not ready yet
			// The handle comes from the shared pool; on a miss the table is overridden to the "_"
			// alias, opened and pooled, even when opening yields null.
			if ((mdb = (GenericMDB)mdbPool.get("_"+name)) == null) {
				formatter.getGenericOUT().PB.session.OVRDBF(name, "_"+name, false);
				mdb = formatter.getGenericOUT().PB.getMDB("_"+name, mdb);
				mdbPool.put("_"+name, mdb);
			}
			if (mdb == null) {
				KQLOG.E("Table "+name+" not instansiated.");
				return;
			}
			// Refreshed on each run because createKey indexes the key layout with the definition
			// and logical file number.
			def = mdb.getDefinition();
			lfNumber = mdb.getLFNumber(lfName);
			
			// Builds table key name to value, e.g. source A mapped to target B with value 5 gives
			// B=5.
			Map keyAndVal = new HashMap();
			for(Iterator keys = mappings.keySet().iterator(); keys.hasNext();) {
				String key = (String)keys.next();
				String mKey = (String)mappings.get(key);
				String val = (String)keyVals.get(key);
				keyAndVal.put(mKey, val);
			}
			for(Iterator sKeys = staticMappings.keySet().iterator(); sKeys.hasNext();) {
				String key = (String)sKeys.next();
				String mKey = (String)staticMappings.get(key);
				String val = (String)staticKeyVals.get(key);
				keyAndVal.put(mKey, val);
			}
			MvxRecord record = createKey(keyAndVal);
			
			// When no record is found, the per-line key values are kept.
			if (mdb.CHAIN(lfName, record) == false)
				return; // No info found
			
			// Write out special data
			formatter.openTag(name+"_"+lfName); // Name of table and LF in question
			// Writes at most the first seven result fields, each trimmed on the right.
			for(int i=0; i<7;i++) {
				if (i<resultFields.size()) {
					String resField = (String)resultFields.get(i);
					int fieldIndex = def.getFieldIndex(resField, lfNumber);
					formatter.writeField(resField, mdb.getFieldAsMvxString(fieldIndex, lfNumber).toStringRTrim(), true, false);
				}
			}
			formatter.closeTag(name+"_"+lfName);
			// Only per-line keys are cleared, so the next line must supply them again, while
			// static keys stay set until clear.
			keyVals.clear(); // Remember to remove to KeyValues!
		}
		
		
		/**
		 * Also frees and empties the pool shared by all tables, so the next execute reopens every
		 * table.
		 */
		void clear() {
			keyVals.clear();
			staticKeyVals.clear();
			if (mdb != null) {
				mdb.freeResources();
				mdb = null;
			}
			for(Iterator poolIter = mdbPool.values().iterator(); poolIter.hasNext();) {
				GenericMDB pooled = (GenericMDB)poolIter.next();
				pooled.freeResources();
			}
			mdbPool.clear();
		}
			
		/**
		 * Uses as many key parts as the logical file defines, capped at the number of supplied
		 * values; e.g. three key parts and two values use the first two. Each part is looked up by
		 * the key name of the logical file, in key order.
		 */
		private MvxRecord createKey(Map keys) {
			int nrOfKeys = def.keys[lfNumber].length;
			if (nrOfKeys > keys.size())
				nrOfKeys = keys.size();
			MvxRecord key = new MvxRecord();
			for(int i=0; i<nrOfKeys; i++) {
				String sKey = (String)keys.get(def.getKeyName(lfNumber, i)); 
				// test if numerical key.
				if (def.getKeyType(lfNumber, i) == 0) {
					MvxString s = new MvxString(def.getKeyLength(lfNumber, i), sKey);
					key.set(s, def.getKeyLength(lfNumber, i));
				}
				else {
					// test if decimal
					if (def.getKeyNrOfDecimals(lfNumber, i) == 0) {
						// A numeric key whose text is not a whole number is set as characters
						// instead.
						try {
							long val = Long.parseLong(sKey);
							key.set(val, def.getKeyLength(lfNumber, i)); 
						}
						catch(NumberFormatException e) {
							//stop, character field
							MvxString s = new MvxString(def.getKeyLength(lfNumber, i), sKey);
							key.set(s, def.getKeyLength(lfNumber, i));
						}
					}
					else
						KQLOG.E("Double keys not implemented in FieldAddingRule! "+def.getKeyName(lfNumber, i)+" "+sKey);		
										
				}
					
			}
			return key;
		}

	}
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
