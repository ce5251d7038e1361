/*
 * SAX handler that reads a rules file into a FieldAddingRule, tracking the current section in
 * state and building line holders, tables, result fields and key mappings as elements close.
 * startElement only switches state and clears the text buffer; endElement acts on the trimmed text
 * gathered by characters according to the state, so a name element means a table name under table
 * and a logical file name under group. startParse takes the rule to fill and returns false on a
 * configuration, I/O or parse error.
 */
package mvx.out.common;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FiledAddingRuleHandler extends DefaultHandler {
	
	/**
	 * Cleared at each start and end tag, so it holds only the text of the innermost element.
	 */
	private StringBuffer charBuff = new StringBuffer();
	private FieldAddingRule rule = null;
	private FieldAddingRule.LineHolder lineHolder =  null;
	private FieldAddingRule.Table table = null;
	private String fieldName = null;
	private String fieldMapping = null;
	private boolean staticField = false;
	/**
	 * Not reset when a section closes; the next section's start tag replaces it.
	 */
	private int state = -1;
	private static final int NONE = -1;
	private static final int PROGRAM = 0;
	private static final int RECORD = 1;
	private static final int TABLE = 2;
	private static final int GROUP = 3;
	private static final int FIELDS = 4;
	private static final int KEYS = 6;
	private static final int FIELD = 7;
	
	boolean startParse(FieldAddingRule rule, InputStream input) {
		this.rule = rule;
		XMLReader parser;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			// no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			return false;
		} catch (SAXException e) {
			return false;
		}
		parser.setContentHandler(this);
		try {
			parser.parse(new InputSource(input));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * A field tag becomes FIELD only inside keys; under fields the state stays FIELDS so
	 * endElement reads it as a result field.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		charBuff.delete(0, charBuff.length());
		if (localName.equals("program"))
			state = PROGRAM;
		else if (localName.equals("record"))
			state = RECORD;
		else if (localName.equals("table"))
			state = TABLE;
		else if (localName.equals("group"))
			state = GROUP;
		else if (localName.equals("fields"))
			state = FIELDS;
		else if (localName.equals("field") && state == KEYS)
			state = FIELD;
		else if (localName.equals("keys"))
			state = KEYS;
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		String strval = charBuff.toString().trim();
		switch(state) {
		case RECORD:
			if (localName.equals("path")) {
				// /LISTS/[LIST_TYPE]/LINE/[LINE_TYPE] || GENERAL_HEADER/COMMON/AMA022AH
				String listType,lineType;
				// E.g. /LISTS/AB/LINE/CD gives list type AB, taken between /LISTS/ and /LINE, and
				// line type CD, taken after the last slash.
				if (strval.indexOf("GENERAL_HEADER")> -1) {
					listType = "";
					lineType = "";
				}
				else {
					listType = strval.substring(strval.indexOf("/LISTS/") + 7, strval.indexOf("/LINE"));
					lineType = strval.substring(strval.lastIndexOf('/')+1);
				}
				lineHolder = rule.createLineHolder(listType,lineType);
			}
			break;
		case TABLE:
			if (localName.equals("name")) {
				table = lineHolder.addTable(strval);
			}
			break;
		case GROUP:
			if (localName.equals("name")) {
				// Keeps the text after the last underscore, e.g. ABC_10 gives 10.
				table.setLF(strval.substring(strval.lastIndexOf('_')+1));
			}
			break;
		case FIELDS:
			if (localName.equals("field")) {
				table.addResultFields(strval);
			}
			break;
		case FIELD:
			if (localName.equals("name")) {
				fieldName = strval;
			}
			else if (localName.equals("mapped")) {
				// Static when COMMON or GENERAL_HEADER occurs after the first character; e.g.
				// /X/COMMON/KEY gives the static source name KEY.
				staticField = strval.indexOf("COMMON") > 0 || strval.indexOf("GENERAL_HEADER") > 0;
				fieldMapping = strval.substring(strval.lastIndexOf('/')+1);
			}
			else if (localName.equals("field")) {
				//Save value and continue
				table.addMapping(fieldMapping, fieldName, staticField);
				// After the pair is stored, the state returns to KEYS so the next field tag is
				// again read as a key.
				fieldMapping = null;
				fieldName = null;
				state = KEYS;
			}
		}
		
		charBuff.delete(0, charBuff.length());
	}


	public void characters(char ch[], int start, int length) throws SAXException {
		charBuff.append(ch, start, length);
	}
			
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
