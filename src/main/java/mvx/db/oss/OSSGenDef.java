/*
 * Describes the layout of one record type and the metadata kept for each of its fields. The field
 * tables go to GenericDef.init, and this class keeps parallel per-field arrays: Java type code,
 * sequence number, LDA offset and key selection. Fields are ordered as the seven standard keys,
 * then the chosen keys, then the remaining (accumulator) fields; the last field counts as the
 * non-key field. Name lookups scan the field list of logical file 0, and OSSGenMDB reads the type
 * codes and selections from here to decode, encode and filter records.
 */
package mvx.db.oss;

import java.util.ArrayList;

import mvx.db.common.GenericDef;

public class OSSGenDef extends GenericDef{

	public static final int CONO_INDEX = 0;
	public static final int DIVI_INDEX = 1;
	public static final int SSTT_INDEX = 2;
	public static final int BVER_INDEX = 3;
	public static final int LEVL_INDEX = 4;
	public static final int YEA4_INDEX = 5;
	public static final int PERI_INDEX = 6;
	public static final int NR_OF_STANDARD_KEYS = 7;
	/**
	 * KEY_OFFSET equals NR_OF_STANDARD_KEYS, so the first chosen key comes straight after the
	 * seven standard keys, at index 7.
	 */
	public static final int KEY_OFFSET = 7;//Index of the first key field which is not a standard key field
	public static final int MAX_KEYS = 6;
	//Indexes of the standard fields in the LDA
	public static final int CONO_LDA_INDEX = 0;
	public static final int DIVI_LDA_INDEX = 1;
	public static final int SSTT_LDA_INDEX = 2;
	public static final int BVER_LDA_INDEX = 3;
	public static final int YEA4_LDA_INDEX = 4;
	public static final int PERI_LDA_INDEX = 5;
	/**
	 * The eight logical file identifiers and their matching pos entries go to init here and to
	 * GenericMDB.init in OSSGenMDB. Because pos is static, every instance shares that one array.
	 */
	public static final String[] LFs = {"1","2","3","4","5","6","Y","Z"};  
	public static int[] pos = {0,0,0,0,0,0,0,0};    
	public static final int NR_OF_LFs = LFs.length;

	private int[] javaDataTypes;
	private int nrOfChoosenKeys;
	private int nrOfChoosenAccs;
	private int[] sekvensNr;
	private int[] OSSAPIDSOffset;
	public int[] accLevl;
	public static String version ="$Revision: /main/DEV_12/SP_12.4.6/5 $";
	private int nrOfPeriods = 0;
	/**
	 * Entries 0 to getNrOfKeys()-1 are read by OSSGenMDB.accToSelection, and a null entry there
	 * means the field has no selection.
	 */
	private KeySelections[] keySelections; //Indexed by field index
	private ArrayList ldaKeySelections;

	/**
	 * Every name lookup and field count in this class uses logical file 0.
	 */
	private final int LF = 0;//Logical file used for field lookups
	public final static int NO_TYPE = -1;

	/**
	 * The per-field arrays are kept by reference and must use the same field indexes as the field
	 * tables passed to init.
	 */
	public OSSGenDef (long[][] fields, String[][]names, String[][] fieldHeadings, 
			int[][] keys, int[] recordSize, int[] javaDataTypes, 
			int nrOfChoosenKeys, int nrOfChoosenAccs, int[] sekvensNr, int[] OSSAPIDSOffset, int[] accLevl, 
			int nrOfPeriods, KeySelections[] keySelections, ArrayList ldaKeySelections) {
		super();

		this.javaDataTypes = javaDataTypes;
		this.nrOfChoosenKeys = nrOfChoosenKeys;
		this.nrOfChoosenAccs = nrOfChoosenAccs;
		this. sekvensNr = sekvensNr;
		this.OSSAPIDSOffset = OSSAPIDSOffset;
		this.accLevl = accLevl;
		this.nrOfPeriods = nrOfPeriods;
		this.keySelections = keySelections;
		this.ldaKeySelections = ldaKeySelections;
		init (fields,names,fieldHeadings,keys,recordSize,pos,LFs,null,null,false,false);      
	}  

	/**
	 * The name of the last field in logical file 0; with 10 fields, that is the field at index 9.
	 */
	public String getNonKeyField(){
		return getFieldName(getNonKeyFieldIndex(),LF);
	}

	public int getNonKeyFieldIndex(){
		return getNrOfFields(LF)-1;
	}

	public int getJavaDataType (int fieldIndex){
		return javaDataTypes[fieldIndex];
	}

	//This method will get the sekvensnr to the field in question
	public int getSeqNr (int fieldIndex){
		return sekvensNr[fieldIndex];
	}

	public int getNrOfChoosenKeys(){
		return nrOfChoosenKeys; 
	}

	public int getNrOfKeys(){
		// With 3 chosen keys this gives 7 + 3 = 10 key fields.
		return nrOfChoosenKeys+NR_OF_STANDARD_KEYS; 
	}

	public int getNrOfChoosenAccs(){
		return nrOfChoosenAccs; 
	}

	/**
	 * Scans every field, not only the keys, and returns the first index whose name matches, or -1.
	 */
	public int getKeyIndex(String keyName) {
		for (int i=0;i<getNrOfFields(LF);i++) {
			if (getFieldName(i,LF).equals(keyName))return i;
		}
		return -1;
	}

	/**
	 * Gives the position among the chosen keys only; a name found at index 8 gives level 1, while
	 * standard keys and accumulator fields give -1.
	 */
	public int getKeyLevel(String keyName) {
		for (int i=KEY_OFFSET;i<KEY_OFFSET+nrOfChoosenKeys;i++) {
			if (getFieldName(i,LF).equals(keyName))return i-KEY_OFFSET;
		}
		return -1;
	}

	//Returns the LDA offset of the field
	public int getLDAOffset (int fieldIndex) {
		return OSSAPIDSOffset[fieldIndex];
	} 


	public KeySelections[] getKeySelections() {
		return keySelections;
	}	

	public  ArrayList getLdaKeySelections() {
		return ldaKeySelections;
	}

	public int[] getAccLevlArray() {
		return accLevl;
	}

	public int getNrOfPeriods() {
		return nrOfPeriods;
	}

	public boolean isAccField (String field) {
		// Accumulator fields start right after the last key; with 3 chosen keys the scan begins at
		// index 10 and runs to the last field.
		for(int i=NR_OF_STANDARD_KEYS+nrOfChoosenKeys;i< this.getNrOfFields(LF);i++){
			if (getFieldName(i,LF).equals(field))return true;
		}    
		return false;
	}

	public boolean isOSSDef (){
		return true;
	}

	/**
	 * Type codes stored in javaDataTypes and switched on by OSSGenMDB; a field coded NO_TYPE
	 * matches no case and is skipped there.
	 */
	public static final int LONG = 0;
	public static final int INTEGER = 1;
	public static final int DOUBLE = 2;
	public static final int STRING = 3;
	public static final int CHAR = 4;


}
