package mvx.db.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import mvx.app.common.MvxLang;
import mvx.db.sql.DescriptionProvider;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxPool;
import mvx.util.EBCDICCodePage;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxStringTokenizer;
import mvx.util.MvxUtil;

/**
 * Describes a database file: its record formats, its logical files (LFs) with their keys, and
 * their select/omit conditions, plus conversions between Unicode, EBCDIC and ANSI layouts. Unicode
 * records hold 2 bytes per character and packed decimals of len / 2 + 1 bytes. EBCDIC and ANSI
 * records hold 1 byte per character.
 */
public abstract class GenericDef implements Serializable
{
  /**
   * Type codes for bits 62-63 of a field descriptor: 0 char, 1 packed decimal, 3 BLOB.
   */
  public static final long DB_TYPE_CHAR = 0;
  public static final long DB_TYPE_DEC = 1L << 62;
  public static final long DB_TYPE_BLOB = 3L << 62;
  
  public static final int DB_TYPE_ASC = 0;
  /**
   * Bit 31 of a key descriptor. getKeySortorder returns it shifted down as 0 or 1, which is
   * compared with DB_TYPE_ASC (0).
   */
  public static final int DB_TYPE_DESC = 1 << 31;
  
  public static final int _DB_TYPE_ASC = 0;
  public static final int _DB_TYPE_DESC = 1;
  
  public static final int _DB_TYPE_CHAR_ = 0;
  public static final int _DB_TYPE_DECIMAL_ = 1;
  public static final int _DB_TYPE_BLOB_ = 3;
  
  /**
   * Sort-option LF names: the three letters U, V and X, each with 36 second characters.
   */
  public static final int NR_OF_SOROPTS = 3*36; 

  
  /**
   * Stays -1 until the first addLF. From then on, LFs at or after this index are sort-option LFs.
   */
  private int firstSorOptIndex = -1;
  
  private String sorOptSelectOmit = null;
  private int[] sorOptSelectOmitMetadata = null;
  private byte [][] sorOptSelectOmitBuffer = null;
  private Map<Integer, String> sorOptSelectOmits = new HashMap<Integer, String>();
  private Map<Integer, int[]> sorOptSelectOmitMetadatas = new HashMap<Integer, int[]>();
  private Map<Integer, byte[][]> sorOptSelectOmitBuffers = new HashMap<Integer, byte[][]>();
  // Set by the database record definition classes through init.
  
  // Field descriptors per record format: bits 0-15 length, bits 16-31 offset,
  // bits 32-35 number of decimals, bits 58-61 join table index, bits 62-63 type.
  public long fields[][];

  // Key descriptors per LF: bits 0-15 offset in the key, bits 16-29 field index,
  // bit 30 set for fields added to make the index unique, bit 31 descending order.
  public int[][] keys;
  public String[][] names = null;
  public String[][] fieldHeadings = null;
  public String[] initValues = null;
  public int recordSize[];
  public int EBCDICrecordSize[];
  public String fileType = "";
  public String fileDescription = "";
  private String partName = null;
  public boolean hasSelectOmit[] = null;
  public long jfields[][];
  public int jkeys[][];
  public int pos[];
  public String [][] jnames = null;
  public String [] lfNames;
  
  private boolean multipleRF = false;
  
  private static char[] conversionTable;
  
  private MvxPool dbPool = null;
  
  private boolean RR = false;
  
  private String tableSpace = null;
  private int tablePctFree = -1;
  private int indexPctFree = -1;

  private Map<Integer, String[]> sorOptJoinTables;
  private Map<Integer, String> sorOptJoinConds;
  
  public void init
      (
      long[][] fields,
      String[][] names,   
      String[][] fieldHeadings,
      int keys[][],
      int recordSize[],
      int pos[],
      String [] lfNames,   
      boolean hasSelectOmit[],
      MvxPool pool,
      boolean rr,
      boolean isMultipleRF
      )
  {
      // Passes zero EBCDIC sizes so that getEBCDICRecordSize computes them on first use.
      init(fields,names,fieldHeadings,keys,recordSize,new int[recordSize.length],
              pos,lfNames,hasSelectOmit,pool,rr,isMultipleRF);
  }
  
  public void init
      (
      long[][] fields,
      String[][] names,   
      String[][] fieldHeadings,
      int keys[][],
      int recordSize[],
      int recordSizeEBCDIC[],
      int pos[],
      String [] lfNames,   
      boolean hasSelectOmit[],
      MvxPool pool,
      boolean rr,
      boolean isMultipleRF
      )
  {
      init("","",fields,names,fieldHeadings,keys,recordSize,recordSizeEBCDIC,
              pos,lfNames,hasSelectOmit,pool,rr,isMultipleRF);
  }
  
  public void init
      (
      String fileType,
      long[][] fields,
      String[][] names,   
      String[][] fieldHeadings,
      int keys[][],
      int recordSize[],
      int recordSizeEBCDIC[],
      int pos[],
      String [] lfNames,   
      boolean hasSelectOmit[],
      MvxPool pool,
      boolean rr,
      boolean isMultipleRF
      )
  {
      init("",fileType,fields,names,fieldHeadings,keys,recordSize,recordSizeEBCDIC,
              pos,lfNames,hasSelectOmit,pool,rr,isMultipleRF);
  }
  
  public void init
      (
      String fileDescription,
      String fileType,
      long[][] fields,
      String[][] names,   
      String[][] fieldHeadings,
      int keys[][],
      int recordSize[],
      int recordSizeEBCDIC[],
      int pos[],
      String [] lfNames,   
      boolean hasSelectOmit[],
      MvxPool pool,
      boolean rr,
      boolean isMultipleRF
      )
  {
    // The arrays are stored as given. addLF later replaces several of them with grown copies. pos
    // maps each LF number to its record format in fields, names and recordSize.
    this.fileDescription = fileDescription;
    this.fileType = fileType;
    this.dbPool = pool;
    this.fields = fields;
    this.names = names;
    this.keys = keys;
    this.recordSize = recordSize;
    this.pos = pos;
    this.hasSelectOmit = hasSelectOmit;
    this.RR = rr;
    this.lfNames = lfNames;
    this.multipleRF = isMultipleRF;
    this.fieldHeadings = fieldHeadings;
    this.EBCDICrecordSize = recordSizeEBCDIC;
    
    // One key buffer per LF. It is built here because it needs keys, fields and pos together.
    keyBuffers = new long[keys.length][];
    for (int lf = 0;  lf < keys.length; lf++)
    {
        keyBuffers[lf] = new long[keys[lf].length];
        
        for (int keyIndex = 0; keyIndex < keys[lf].length; keyIndex++)
        {
            int fieldIndex = keys[lf][keyIndex] >>> 16 & 0x3fff;
            long offset = (keys[lf][keyIndex] & 0x0000ffff) << 16;
            // Copies the field descriptor but replaces its record offset (bits 16-31) with the
            // field's offset inside the key. The result addresses the field within a key buffer.
            // Example: the second key field after a CHAR 10 gets offset 20, whatever its record
            // offset.
            keyBuffers[lf][keyIndex] = fields[pos[lf]][fieldIndex] & ~0xffff0000L | offset;
        }
    }
  }

  
    String getPartName()
    { /* Returns the simple class name without its first character.
       */
    if (partName == null)
    {
        String fullName = getClass().getName();
        // Skips the package and the first character of the simple class name. Example: a.b.DFoo
        // gives Foo.
        partName = fullName.substring(fullName.lastIndexOf('.') + 2);
    }
    return partName;
  }

  public String getDefaultSchema()
  {
      return "DTA";
  }

public String getTableSpace() {
    return tableSpace;
}

public int getTablePctFree() {
    return tablePctFree;
}

public int getIndexPctFree() {
    return indexPctFree;
}

  public void initCopyValues(String[] initValues)
  {
    this.initValues = initValues;
  }
  
  abstract public int getNonKeyFieldIndex();

  public boolean addLF(String lfname, String[] keys, int[] sorting, char[] selectOmitTypes, 
          String[] selectOmitFields, String[] selectOmitOperations, String[] selectOmitValues)
  {
      return addLF(lfname, keys, sorting, selectOmitTypes, 
              selectOmitFields, selectOmitOperations, selectOmitValues,
              null, null, null);
  }

  public static class JoinConditionField
  {
    public String table1;
    public String field1;
    public String table2;
    public String field2;
    
    public JoinConditionField(String table1, String field1, String table2, String field2)
    {
      this.table1 = table1;
      this.field1 = field1;
      this.table2 = table2;
      this.field2 = field2;
    }
  }
  
  public static class ForeignFieldInfo
  {
    public String mdb;
    public String fieldName;
    
    public ForeignFieldInfo()
    {
    }
    
    public ForeignFieldInfo(String mdb, String fieldName)
    {
      this.mdb = mdb;
      this.fieldName = fieldName;
    }
    
    public String toString()
    {
        return mdb+"."+fieldName;
    }
  }
  
  /**
   * Writes the 108 sort-option names in the order getSorOptIndex numbers them, so dest[offset +
   * getSorOptIndex(name)] equals name. dest must hold offset + 108 entries.
   */
  public static void genSorOptNames(String[] dest, int offset)
  {
    for (int i = 0; i < 36; i++)
    {
      char c = i <= 9 ? (char)('0' + i) : (char)('A' + i - 10);
      dest[offset + i] = "U" + c;
      dest[offset + i + 36] = "V" + c;
      dest[offset + i + 36 + 36] = "X" + c;
    }
  }
  
  /**
   * Maps a name U0..UZ, V0..VZ or X0..XZ to 0-107. The letter picks a block of 36, and the second
   * character is a base-36 digit. Example: V3 gives 39 and XB gives 83. Any other first letter
   * gives -1000. Only '0'-'9' and 'A'-'Z' give a valid second digit.
   */
  public static int getSorOptIndex(String lf)
  {
    int lfn = 0;
    switch (lf.charAt(0))
    {
      case 'U':
        lfn = 0;
        break;
      case 'V':
        lfn = 36;
        break;
      case 'X':
        lfn = 72;
        break;
      default:
        return -1000;
    }
    
    char c2 = lf.charAt(1);
    
    if (c2 >= '0' && c2 <= '9')
      lfn += (c2 - '0');
    else
      lfn += (10 + c2 - 'A');
    
    return lfn;
  }

  public boolean addLF(String lfname, String[] keys, int[] sorting, char[] selectOmitTypes, 
          String[] selectOmitFields, String[] selectOmitOperations, String[] selectOmitValues,
          String meTable, JoinConditionField[] joinConds, ForeignFieldInfo[] joinFieldInfos)
  {
    // The first call fixes where sort-option LFs start: right after the LFs given to init. Their
    // indexes are firstSorOptIndex plus getSorOptIndex(lfname), a value from 0 to 107.
    if (this.firstSorOptIndex == -1)
      this.firstSorOptIndex = this.lfNames.length;
    
    int lfIndex = this.firstSorOptIndex + getSorOptIndex(lfname);
    
    // Update hasSelectOmit
    if (this.hasSelectOmit != null)
    {
        boolean hasSelectOmitTemp[] = new boolean[hasSelectOmit.length + NR_OF_SOROPTS];
        System.arraycopy(hasSelectOmit, 0, hasSelectOmitTemp, 0, hasSelectOmit.length);
        
        hasSelectOmit = hasSelectOmitTemp;
    }
    else if (selectOmitFields != null)
        this.hasSelectOmit = new boolean[this.lfNames.length + NR_OF_SOROPTS];

    if (selectOmitFields != null)
    {
      this.hasSelectOmit[lfIndex] = true;
      
      // Must run before the metadata and buffer steps below. getSelectOmitSql calls removeOmits,
      // which rewrites selectOmitTypes and selectOmitOperations in place, so the later steps see
      // the negated operators and no 'O' types. When every field name is blank, getSelectOmitSql
      // returns null before removeOmits runs.
      this.sorOptSelectOmit = getSelectOmitSql(selectOmitTypes, selectOmitFields, 
                                        selectOmitOperations, selectOmitValues);
      
      this.sorOptSelectOmitMetadata = getSelectOmitMetaData(selectOmitTypes, selectOmitFields, 
                                        selectOmitOperations);
      
      this.sorOptSelectOmitBuffer = getSelectOmitBuffer(selectOmitFields, selectOmitValues);
      
      this.sorOptSelectOmits.put(lfIndex, this.sorOptSelectOmit);
      this.sorOptSelectOmitMetadatas.put(lfIndex, this.sorOptSelectOmitMetadata);
      this.sorOptSelectOmitBuffers.put(lfIndex, this.sorOptSelectOmitBuffer);
    }
    
    // Update lfNames
    String[] templfNames = new String[this.lfNames.length + NR_OF_SOROPTS];
    System.arraycopy(lfNames, 0, templfNames, 0, lfNames.length);
    genSorOptNames(templfNames, lfNames.length);

    lfNames = templfNames;
    
    // Update pos
    int[] temppos = new int[pos.length + NR_OF_SOROPTS];
    System.arraycopy(pos, 0, temppos, 0, pos.length);
    pos = temppos;
    
    // The existing LFs keep their keys. Only the slot of this LF is filled below; the rest of the
    // new block stays null.
    int[][] tempkeys = new int[this.keys.length + NR_OF_SOROPTS][];
    System.arraycopy(this.keys, 0, tempkeys, 0, this.keys.length);
    pos = temppos;
    this.lfNames = templfNames;
    
    if (joinConds != null && joinConds.length > 0)
    {
      if (sorOptJoinConds == null)
        sorOptJoinConds = new HashMap<Integer, String>();
      
      StringBuilder joinString = new StringBuilder();
      
      for (JoinConditionField f : joinConds)
      {
        if (joinString.length() > 0)
          joinString.append(" and ");
        
        joinString.append(f.table1);
        joinString.append(".");
        joinString.append(f.field1);
        joinString.append("=");
        joinString.append(f.table2);
        joinString.append(".");
        joinString.append(f.field2);
      }
      
      sorOptJoinConds.put(lfIndex, joinString.toString());
    }
    
    if (joinFieldInfos != null && joinFieldInfos.length > 0)
    {
      if (sorOptJoinTables == null)
        sorOptJoinTables = new HashMap<Integer, String[]>();
      
      List<String> tables = new ArrayList<String>();
      tables.add(meTable);
      
      // Join fields are appended after the record of format 0, so their offsets start at its size.
      int offset = getRecordSize(0);
      
      // The fields
      
      long fields[] = new long[this.fields[0].length + joinFieldInfos.length];
      System.arraycopy(this.fields[0], 0, fields, 0, this.fields[0].length);
      
      String names[] = new String[this.names[0].length + joinFieldInfos.length];
      System.arraycopy(this.names[0], 0, names, 0, this.names[0].length);
      
      int fieldsOffset = this.fields[0].length;
      
      for (ForeignFieldInfo jfi : joinFieldInfos)
      {
        GenericDef def = DescriptionProvider.getMDB(jfi.mdb);
        
        int fieldIndex = def.getFieldIndex(jfi.fieldName, 0);
        
        int tableIndex;
        
        // Table index 0 is meTable, and each further distinct MDB gets the next index. The index
        // goes into bits 58-61 of the descriptor, where getTableNameForField reads it back, so at
        // most 16 tables fit.
        if (! tables.contains(jfi.mdb))
        {
          tableIndex = tables.size();
          tables.add(jfi.mdb);
        }
        else
          tableIndex = tables.indexOf(jfi.mdb);
        
        int fieldType = def.getFieldType(fieldIndex, 0);
        int fieldLength = def.getFieldLength(fieldIndex, 0);
        
        long meta = GenericDef.getFlyingDefBuffer(offset, 
            fieldLength, def.getFieldNrOfDecimals(fieldIndex, 0), fieldType);
        
        // Advances by the field's byte length: 2 bytes per character, or len / 2 + 1 bytes for
        // packed decimals. Example: a DEC 7 takes 4 bytes.
        offset += fieldType == _DB_TYPE_CHAR_ ? (fieldLength * 2) : (fieldLength / 2 + 1);
        
        long islandIcetea = ((long)tableIndex) << 58;
        meta = meta | islandIcetea;
        
        fields[fieldsOffset] = meta;
        names[fieldsOffset] = jfi.fieldName;
        fieldsOffset++;
      }
      
      // The joined field list becomes a new record format at the end of fields and names. pos maps
      // this LF to it, and recordSize gets a matching entry.
      long[][] newFields = new long[this.fields.length + 1][];
      System.arraycopy(this.fields, 0, newFields, 0, this.fields.length);
      newFields[newFields.length - 1] = fields;
      
      this.fields = newFields;
      
      String[][] newNames = new String[this.names.length + 1][];
      System.arraycopy(this.names, 0, newNames, 0, this.names.length);
      newNames[newNames.length - 1] = names;
      
      this.names = newNames;
      
      pos[lfIndex] = newFields.length - 1;
      
      sorOptJoinTables.put(lfIndex, tables.toArray(new String[tables.size()]));
      
      // Record size
      
      int[] newRecordSize = new int[this.recordSize.length + 1];
      System.arraycopy(recordSize, 0, newRecordSize, 0, recordSize.length);
      // The record size of the new format is the offset after the last join field.
      newRecordSize[newRecordSize.length - 1] = offset;
      recordSize = newRecordSize;
    }

    // Add the new LF, with the new key fields at the end
    
    int indexPosition = lfIndex;
    tempkeys[indexPosition] = new int[keys.length];
    
    int position = 0, index = 0;
    
    // Key offsets are packed back to back in key order. Example: keys CHAR 10 then DEC 7 get
    // offsets 0 and 20, for a 24-byte key.
    for (int i = 0; i < keys.length; i++)
    {
      index = getFieldIndex(keys[i], lfIndex);
      tempkeys[indexPosition][i] = (index << 16);
      tempkeys[indexPosition][i] |= position;
      
      // Any positive sorting value marks the field descending (bit 31).
      if (sorting[i] > 0) tempkeys[indexPosition][i] |= DB_TYPE_DESC;
      
      // Advance the position with the length of this key
      
      if (getFieldType(index, lfIndex) == _DB_TYPE_CHAR_)
          position += (2 * getFieldLength(index, lfIndex)); // 2 bytes/char
      else
          position += (getFieldLength(index, lfIndex) >> 1) + 1; // 2 Digits/byte, +1 for sign
    }
    
    this.keys = tempkeys;
    
    // Key buffers
    
    long tempKeyBuffers[][] = new long[keyBuffers.length + NR_OF_SOROPTS][];
    System.arraycopy(keyBuffers, 0, tempKeyBuffers, 0, keyBuffers.length);
    
    // Built the same way as in init. It must follow the assignment of this.keys and of the
    // extended fields and pos.
    tempKeyBuffers[indexPosition] = new long[this.keys[indexPosition].length];
    
    for (int keyIndex = 0; keyIndex < this.keys[indexPosition].length; keyIndex++)
    {
        int fieldIndex = this.keys[indexPosition][keyIndex] >>> 16 & 0x3fff;
        long offset = (this.keys[indexPosition][keyIndex] & 0x0000ffff) << 16;
        
        tempKeyBuffers[indexPosition][keyIndex] = this.fields[pos[indexPosition]][fieldIndex] & ~0xffff0000L | offset;
    }
    
    this.keyBuffers = tempKeyBuffers;

    return true;
  }
  
  public int getLFNumber(String lf)
  {
    if (lf == null)
      return -1;
    
    for (int i = 0; i < this.lfNames.length; i++)
    { 
      if (lf.equals(this.lfNames[i]))
        return i;
    }
    return -1;
  }
  
  public String getFileDescription()
  {
      return this.fileDescription;
  }
  
  public String getFileType()
  {
      return this.fileType;
  }
  
  public MvxPool getPool()
  {
      return this.dbPool;
  }
  
  /**
   * Sets the pool to be used.
   *
   * @param dbPool a <code>MvxPool</code> value
   */
  public void setPool(MvxPool dbPool)
  {
      this.dbPool = dbPool;
  }
  public boolean isRR()
  {
      return this.RR;
  }
  
  private int TSTM_INDEX = -1;
  public static final int TSTM_LENGTH = 26;
  private static int TSTM_DATATYPE = _DB_TYPE_CHAR_;
  public int getTSTMIndex()
  {
      // Only searched for RR files. The index is kept once found; when nothing matches, the search
      // runs again on each call.
      if (TSTM_INDEX == -1 && this.isRR())
      {
          for (int i = 0; i < this.getNrOfFields(0); i++)
          {
              if (this.getFieldLength(i, 0) == TSTM_LENGTH && 
                  this.getFieldType(i, 0) == TSTM_DATATYPE  &&
                  this.getFieldName(i, 0).endsWith("TSTM"))
              {
                  TSTM_INDEX = i;
                  break;
              }
          }
      }
      return TSTM_INDEX;
  }

  private boolean LMTS = false;
  private int LMTS_INDEX = -1;
  public static final int LMTS_LENGTH = 18;
  private static int LMTS_DATATYPE = _DB_TYPE_DECIMAL_;
  public int getLMTSIndex()
  {
      // The index is kept once found; when nothing matches, the search runs again on each call.
      if (LMTS_INDEX == -1 && !LMTS)
      {
          for (int i = 0; i < this.getNrOfFields(0); i++)
          {
              if (this.getFieldLength(i, 0) == LMTS_LENGTH   && 
                  this.getFieldType(i, 0) == LMTS_DATATYPE &&
                  this.getFieldName(i, 0).endsWith("LMTS"))
              {
                  LMTS = true;
                  LMTS_INDEX = i;
                  break;
              }
          }
      }
      return LMTS_INDEX;
  }

  private boolean CHID = false;
  private int CHID_INDEX = -1;
  public static final int CHID_LENGTH = 10;
  private static int CHID_DATATYPE = _DB_TYPE_CHAR_;
  public int getCHIDIndex()
  {
      if (!CHID && CHID_INDEX == -1)
      {
          for (int i = 0; i < this.getNrOfFields(0); i++)
          {
              if (this.getFieldLength(i, 0) == CHID_LENGTH   && 
                  this.getFieldType(i, 0) == CHID_DATATYPE &&
                  this.getFieldName(i, 0).endsWith("CHID"))
              {
                  CHID = true;
                  CHID_INDEX = i;
                  break;
              }
          }
      }
      return CHID_INDEX;
  }

  public String getLFName(int index)
  {
      if (this.lfNames != null)
          return this.lfNames[index];
      else
          return null;
  }
    // Returns the number of key fields covered by a key of keySize bytes.
    public final int getNrOfKeyFields(int keySize, int lf)
    {
      int fieldNr = 0;
      int totalLength = 0;
      // A key size that ends inside a field counts that field too. Example: CHAR 3 (6 bytes) then
      // DEC 5 (3 bytes), and a keySize of 7, gives 2.
      while (totalLength < keySize)
      {
        if (getKeyType(lf, fieldNr) == _DB_TYPE_CHAR_)
          totalLength += (2 * getKeyLength(lf, fieldNr));
        else
          totalLength += (getKeyLength(lf, fieldNr) >> 1) + 1;

        fieldNr++;
      }
      return fieldNr;
    }


  public final boolean isFullKey(byte[] key, int lf)
  {
    return (key.length == getFullKeyLength(lf));
  }

  /**
   * Offset of the last key field plus its byte length. Example: CHAR 10, DEC 7 gives 20 + 4 = 24.
   * An LF with no key fields indexes -1.
   */
  public int getFullKeyLength(int lf)
  {
    int lastKey = keys[lf].length - 1;
    return getKeyOffset(lf, lastKey) + (getKeyType(lf, lastKey) == _DB_TYPE_CHAR_ ?
      (2 * getKeyLength(lf, lastKey)) : ((getKeyLength(lf, lastKey) >> 1) + 1));
  }

	/**
   * Get the record size in the single byte format, same as the EBCDIC record size.
   *
   * @param lf The logical file.
	 * @return the record size
	 */
	public int getANSIRecordSize(int lf)
	{
    return getEBCDICRecordSize(lf);
  }

  public int getEBCDICRecordSize(int lf)
  {
    // A size of 0 means not yet computed. Characters take one byte here instead of two. Example:
    // CHAR 10 + DEC 7 is 14 bytes, against 24 in the Unicode record.
    if(EBCDICrecordSize[pos[lf]] > 0)
      return EBCDICrecordSize[pos[lf]];
    
    int n = getNrOfFields(lf);
    int size = 0;
    for(int i=0;i<n;i++)
    {
      if(getFieldType(i,lf)== _DB_TYPE_CHAR_)
        size+= getFieldLength(i, lf);
      else
        size+= (getFieldLength(i, lf)>>1)+1;
    }
    EBCDICrecordSize[pos[lf]] = size;
    return size;
  }

  public void EBCDICToUnicode(int lf, byte ebcdic[],byte unicode[])
  {
    int n = getNrOfFields(lf);
    int ptrE=0;
    int ptrU=0;
    for (int i = 0; i < n; i++)
    {
      int m = getFieldLength(i, lf);
      if(getFieldType(i,lf)== _DB_TYPE_CHAR_)
      {
        for(int j=0;j<m;j++)
        {
          unicode[ptrU++]= 0;
          // The high byte is always 0, so the first 256 table entries give the character code for
          // each EBCDIC byte.
          unicode[ptrU++]= (byte)conversionTable[0xff & ebcdic[ptrE++]];
        }
      }
      else
      {
        m = (m>>1)+1;
        for (int j = 0; j < m; j++) unicode[ptrU++] = ebcdic[ptrE++];
      }
    }
  }

  public void EBCDICTimeStampToUnicodeTimeStamp(byte ebcdic[],byte unicode[])
  {
    int ptrE=0;
    int ptrU=0;
    // A timestamp is 26 characters, the same as TSTM_LENGTH.
    int m = 26; // timestamp
    for(int j=0;j<m;j++)
    {
      unicode[ptrU++]= 0;
      unicode[ptrU++]= (byte)conversionTable[0xff & ebcdic[ptrE++]];
  }
  }

  /**
   * Convert an array of Unicode bytes to EBCDIC bytes for storing in the EBCDIC file
   *
   * @param lf the logical file.
   * @param unicode the byte array to convert
   * @param ebcdic the EBCDIC output buffer.
   */
  public void unicodeToEBCDIC(int lf, byte unicode[],byte ebcdic[])
  {
    int n = getNrOfFields(lf);
    int ptrE=0;
    int ptrU=0;
    for (int i = 0; i < n; i++)
    {
      int m = getFieldLength(i, lf);
      if(getFieldType(i,lf)== _DB_TYPE_CHAR_)
      {
        for(int j=0;j<m;j++)
        {
          // Reads only the low byte of each UTF-16 character; the high byte at the skipped
          // position is ignored. Entries 256-511 of conversionTable map the other way from the
          // first 256 used in EBCDICToUnicode.
          ebcdic[ptrE++]= (byte)conversionTable[256+(0xff & unicode[++ptrU])];
          ++ptrU;
        }
      }
      else
      {
        m = (m>>1)+1;
        for(int j=0;j<m;j++) ebcdic[ptrE++] = unicode[ptrU++];
      }
    }
  }
         // Small pool of 5 reusable byte arrays, keyed by length and LF
  private byte[][] bytePool = new byte[5][];
  private int[] poolMap = new int[5];
  private int cleanPos = 0;

  /**
   * Slots are keyed by len + lf * 10000, for example 20040 for length 40 in LF 2. A length of
   * 10000 or more can share a key with another LF. The returned array stays in the pool and is
   * handed out again for the next request with the same key, so callers must not keep it across
   * calls.
   */
  private byte [] getByte(int len, int lf)
  {
    for (int i = 0; i < 5; i++)
    {
      if (poolMap[i] == (len + lf * 10000)) return bytePool[i];
    }
    byte[] tmp = new byte [len];
    setByte(len + lf * 10000,tmp);
    return tmp;
  }

  /**
   * Replaces the slot with the same key if there is one. Otherwise it takes the first empty slot
   * (key 0), and otherwise it overwrites slots in turn using cleanPos.
   */
  private void setByte(int len, byte[] arr)
  {
    int freePos = -1;
    for (int i = 0; i < 5; i++)
    {
      if (poolMap[i] == len)
      {
        bytePool[i] = arr;
        return;
      }

      if ((freePos == -1) && (poolMap[i] == 0))
        freePos = i;
    }

    if (freePos != -1)
    {
      bytePool[freePos] = arr;
      poolMap[freePos] = len;
    }
    else
    {
      bytePool[cleanPos] = arr;
      poolMap[cleanPos] = len;
      cleanPos = (cleanPos + 1) % 5;
    }
  }

  private long keyBuffers[][];
  
  public long[] getKeyBuffer(int lfn)
  {
      return this.keyBuffers[lfn];
  }
  
  public long getKeyBuffer(int lfn, int fieldIndex)
  {
      return this.keyBuffers[lfn][fieldIndex];
  }
  
  public long[] getFieldBuffer(int lfn)
  {
      return this.fields[this.pos[lfn]];
  }
  
  public long getFieldBuffer(int lfn, int fieldIndex)
  {
      return this.fields[this.pos[lfn]][fieldIndex];
  }
  
  /**
   * Builds a descriptor in the layout of fields: length in bits 0-15, offset in 16-31, decimals in
   * 32-35 (decimals only), type in 62-63. An unknown type returns -1. Example: offset 20, DEC 7
   * with 2 decimals gives 20<<16 | 7 | 2L<<32 | 1L<<62.
   */
  public static final long getFlyingDefBuffer(int offset, int nrOfSigns, int nrOfDecimals, int dataType)
  {
      long value = ((long)offset) << 16 | ((long)nrOfSigns);
      
      switch (dataType)
      {
          case _DB_TYPE_CHAR_:
          {
              value |= DB_TYPE_CHAR;
              break;
          }
          case _DB_TYPE_DECIMAL_:
          {
              value |= DB_TYPE_DEC | ((long)nrOfDecimals) << 32;
              break;
          }
          case _DB_TYPE_BLOB_:
          {
              value |= DB_TYPE_BLOB;
              break;
          }
          default:
          {
              return -1;
          }
      }
      return value;
  }
  
  
	/**
   * Convert a Unicode key to an array of EBCDIC bytes.
   *
   * @param lf The logical file.
   * @param startKey the record holding the key to convert.
   * @return the EBCDIC byte array converted from the Unicode key.
	 */
	public byte[] convertKeyToEbcdic(int lf, MvxRecord startKey)
	{
    return convertKeyToEbcdic(lf, startKey.buffer, startKey.bufferPointer);
  }

  public byte[] convertKeyToEbcdic(int lf, byte unicode[])
  {
    return convertKeyToEbcdic(lf, unicode,unicode.length);
  }

	/**
   * Convert a Unicode key to an array of EBCDIC bytes.
   *
   * @param lf The logical file.
   * @param unicode the key buffer to convert.
   * @param len the length of the Unicode key buffer.
   * @return the EBCDIC byte array converted from the Unicode key.
	 */
  public byte[] convertKeyToEbcdic(int lf, byte unicode[], int len)
  {
    int ebcdicArrayLength = 0;
    int unicodeCounter = 0;

    byte[] tmp = getByte(len, lf);

    int n = getNrOfKeysInLF(lf);
    int ptrE=0;
    int ptrU=0;

    for (int i = 0; i < n; i++)
    {
      int m = getKeyLength(lf, i);
      if(getKeyType(lf, i)== _DB_TYPE_CHAR_)
      {
        for (int j = 0; j < m; j++)
        {
          tmp[ptrE++] = (byte)conversionTable[256+(0xff & unicode[++ptrU])];
          ++ptrU;
        }
        ebcdicArrayLength += m;
        unicodeCounter += m*2;
      }
      else
      {
        m = (m >> 1) + 1;
        for (int j = 0; j < m; j++) tmp[ptrE++] = unicode[ptrU++];
        ebcdicArrayLength += m;
        unicodeCounter += m;
      }
      // Stops after the field that reaches the Unicode length, so a partial key converts only its
      // leading fields.
      if (len <= unicodeCounter) break;
    }

    // The pooled array has the Unicode length. When the EBCDIC form is shorter, a right-sized copy
    // replaces it in the pool under the same key, so the next call with this len and LF reuses the
    // copy. Example: CHAR 10 + DEC 7 is 24 Unicode bytes and 14 EBCDIC bytes.
    if (tmp.length != ebcdicArrayLength)
    {
      byte[] ebcdic = new byte[ebcdicArrayLength];
      setByte(len + lf * 10000, ebcdic);
      System.arraycopy(tmp, 0, ebcdic, 0, ebcdic.length);
      tmp = ebcdic;
    }
    return tmp;
  }

  public void ANSIToUnicode(int lf, byte ansi[],byte unicode[])
  {
    int n = getNrOfFields(lf);
    int ptrE=0;
    int ptrU=0;
    for(int i=0;i<n;i++)
    {
      int m = getFieldLength(i, lf);
      if (getFieldType(i, lf) == _DB_TYPE_CHAR_)
      {
        for(int j=0;j<m;j++)
        {
          unicode[ptrU++]= 0;
          unicode[ptrU++]= ansi[ptrE++];
        }
      }
      else
      {
        m = (m>>1)+1;
        for(int j=0;j<m;j++) unicode[ptrU++] = ansi[ptrE++];
      }
    }
  }

  public int unicodeToANSI(int lf, byte unicode[],byte ansi[])
  {
    int n = getNrOfFields(lf);
    int ptrE=0;
    int ptrU=0;
    for (int i = 0; i < n; i++)
    {
      int m = getFieldLength(i, lf);
      if (getFieldType(i, lf) == _DB_TYPE_CHAR_)
      {
        for (int j = 0; j < m; j++)
        {
          ++ptrU;
          ansi[ptrE++]=  unicode[ptrU++];
        }
      }
      else
      {
        m = (m >> 1) + 1;
        for (int j = 0; j < m; j++) ansi[ptrE++] = unicode[ptrU++];
      }
    }
    return ptrE;
  }


  /**
   * Convert a Unicode key buffer to an array of ANSI bytes.
   *
   */
  public int unicodeKeyToANSIKey(int lf, byte unicode[],byte ansi[])
  {
    int n = getNrOfKeysInLF(lf);
    int ptrE = 0;
    int ptrU = 0;

    // Stops when the Unicode key runs out, so a partial key converts only the fields it holds.
    for (int i = 0; i < n && ptrU < unicode.length; i++)
    {
      int m = getKeyLength(lf, i);
      if(getKeyType(lf,i)== _DB_TYPE_CHAR_)
      {
        for (int j = 0; j < m; j++)
        {
          ++ptrU;                             // first Unicode is null
          ansi[ptrE++] = unicode[ptrU++];
        }
      }
      else
      {
        m = (m >> 1) + 1;
        for (int j = 0; j < m; j++) ansi[ptrE++] = unicode[ptrU++];
      }
    }
    return ptrE;
  }

  /**
   * Convert a Unicode key to an array of ANSI bytes.
   *
   */
  public int unicodeKeyToANSIKey
    (
    int lf,
    byte unicode[],
    byte ansi[],
    boolean setgt
    )
  {
    int n = getNrOfKeysInLF(lf);
    int ptrE = 0;
    int ptrU = 0;

    int i;

    // i is kept after the loop so that the first field not covered can be padded below.
    for ( i = 0; i < n && ptrU < unicode.length; i++)
    {
      int m = getKeyLength(lf, i);
      if(getKeyType(lf, i)== _DB_TYPE_CHAR_)
      {
        for(int j = 0; j < m; j++)
        {
          ++ptrU;                             // first Unicode is null
          ansi[ptrE++] = unicode[ptrU++];
        }
      }
      else
      {
        m = (m >> 1) + 1;
        for (int j= 0; j < m; j++) ansi[ptrE++] = unicode[ptrU++];
      }
    }
    // Only the first key field not covered by the Unicode key is filled. orderASC ^ setgt picks
    // the low bound (0x00, or all nines with sign D) or the high bound (0xFF, or all nines with
    // sign F). For a descending field the two bounds swap. Example: an ascending DEC 5 with setgt
    // gives 99 99 9F.
    if(i < n)
    {                              // substitute rest of key fields with infinite
      boolean orderASC = getKeySortorder(lf, i) == DB_TYPE_ASC;
      int m = getKeyLength(lf, i);
      if(getKeyType(lf,i)== _DB_TYPE_CHAR_)
      {
        for (int j = 0; j < m; j++)
          ansi[ptrE++] = orderASC ^ setgt ? (byte)0x00 : (byte)0xFF;
      }
      else
      {
        // Byte length without the sign byte. A DEC 5 has 3 bytes, so two 0x99 bytes are written
        // and then the sign byte.
        m = (m >> 1) + 1 -1;
        for (int j= 0; j < m; j++) ansi[ptrE++] = (byte)0x99;
        ansi[ptrE++] = orderASC ^ setgt? (byte)0x9D : (byte)0x9F;
      }
    }
    return ptrE;
  }

  /*
   * Fetch the unique key from a record. The method only transforms the key fields
   * from the record buffer to the destination key buffer.
   */
  public final void getUniqueKeyFromRec(byte srcRec[], int lf, byte[] dstKey)
  {
    int dstPointer = 0;
    for(int i = 0; i < getNrOfKeysInLF(lf); i++)
    {
      // Copies each key field from its record offset to the next free position in dstKey. dstKey
      // must hold getFullKeyLength(lf) bytes.
      int len = getKeyType(lf, i) == _DB_TYPE_CHAR_ ?
        getKeyLength(lf, i) << 1 : (getKeyLength(lf, i) >> 1) + 1;
      int srcOffset = getFieldOffset(getKeyPtr(lf, i), lf);
      for(int j = 0; j < len; j++)
        dstKey[dstPointer++] = srcRec[srcOffset + j];
    }
  }

  /**
   * Return the number of decimals of a decimal key.
   *
   */
  public final int getKeyNrOfDecimals(int lf, int keyIndex)
  {
    return (int)((fields[pos[lf]][getKeyPtr(lf, keyIndex)] >>> 32) & 0xF);
  }


  public final int getKeyLength(int lf, int keyIndex)
  {
    return (int)(fields[pos[lf]][getKeyPtr(lf, keyIndex)] & 0xFFFF);
  }

    /**
     * Get the number of bytes for the nrOfKeys first keys in the given LF.
     */
    public int getKeyNrOfBytes(int lf, int nrOfKeys)
    {
      // nrOfKeys must be at least 1. The result is the length of the leading key part holding
      // nrOfKeys fields.
      int lastKey = nrOfKeys - 1;
      return getKeyOffset(lf, lastKey) + (getKeyType(lf, lastKey) == _DB_TYPE_CHAR_ ?
        2 * getKeyLength(lf, lastKey) : ((getKeyLength(lf, lastKey) >> 1) + 1));
    }

  /**
   * Return the byte length of a field in the internal record format.
   *
   */
  public int getFieldByteLength(int lf, int field)
  {
    int l = getFieldLength(field, lf);
    return (getFieldType(field, lf) == _DB_TYPE_CHAR_ ? 2 * l : (l >> 1) + 1);
  }

  public final int getKeyType(int lf, int keyIndex)
  {
    return (int)(fields[pos[lf]][getKeyPtr(lf, keyIndex)] >>> 62);
  }

  public final int getFieldType(int fieldIndex, int lf)
  {
    return (int)(fields[pos[lf]][fieldIndex] >>> 62);
  }

  public final boolean isKeyField(int lf, int fieldIndex)
  {
    for (int i=0; i < keys[lf].length; i++)
    {
      if (fieldIndex == (keys[lf][i] >>> 16 & 0x3FFF))
        return true;
    }
    return false;
  }

  public final int getKeyFieldIndex(int lf, int fieldIndex)
  {
    for (int i=0; i < keys[lf].length; i++)
    {
      if (fieldIndex == (keys[lf][i] >>> 16 & 0x3FFF))
        return i;
    }
    return -1;
  }


  /**
   * Get the offset of the field.
   *
   * @param fieldIndex The index of the field.
   * @return the offset of the field.
   */
  public final int getFieldOffset(int fieldIndex, int lf)
  {
    return (int)(fields[pos[lf]][fieldIndex] >>> 16) & 0xFFFF;
  }

  public final int getKeyPtr(int lf, int keyIndex)
  {
    return keys[lf][keyIndex] >>> 16 & 0x3FFF;
  }

  public final int getFieldLength(int fieldIndex, int lf)
  {
    return (int)fields[pos[lf]][fieldIndex] & 0xFFFF;
  }

  /**
   * Return the number of decimals of a decimal field.
   *
   */
  public final int getFieldNrOfDecimals(int fieldIndex, int lf)
  {
    return (int)((fields[pos[lf]][fieldIndex] >>> 32) & 0xF);
  }

  /**
   * Get the name of the field.
   *
   * @param fieldIndex The field number.
   * @return the name of the field.
   */
  public final String getFieldName(int fieldIndex, int lf)
  {
    return names[pos[lf]][fieldIndex];
  }

  /**
   * Get the index of a field by name.
   *
   *
   * @param fieldName  the name of the field whose index to get.
   * @return the index of the field. If the field is not found -1 is returned.
   */
  public final int getFieldIndex(String fieldName, int lf)
  {
    int fieldIndex = 0;
    int length = this.names[pos[lf]].length;

    // Reads index 0 first, so the format needs at least one field name.
    while (!this.names[pos[lf]][fieldIndex].equals(fieldName))
    {
      if (++fieldIndex >= length) return -1;
    }
    return fieldIndex;
  }

  /**
   * Get the heading of the field.
   *
   * @param fieldIndex the number of the field.
   * @return the heading of the field.
   */
  public final String getFieldHeading(int fieldIndex, int lf)
  {
    return fieldHeadings[pos[lf]][fieldIndex];
  }

  /**
   * Get the name of the specified key field.
   *
   * @param keyIndex the number of the key field.
   * @return the name of the key field.
   */
  public final String getKeyName(int lf, int keyIndex)
  {
    return names[pos[lf]][getKeyPtr(lf, keyIndex)];
  }

  /**
   * Get the heading of the specified key field.
   *
   * @param keyIndex the number of the key field.
   * @return the heading of the key field.
   */
  public final String getKeyHeading(int lf, int keyIndex)
  {
    return fieldHeadings[pos[lf]][getKeyPtr(lf, keyIndex)];
  }

  public final int getKeyOffset(int lf, int keyIndex)
  {
    return keys[lf][keyIndex] & 0xFFFF;
  }

  public final int getKeySortorder(int lf, int keyIndex)
  {
    // 0 means ascending and 1 means descending.
    return keys[lf][keyIndex] >>> 31;
  }

  /**
   * Get all field names of the LF's record format.
   *
   * @return The field names.
   */
  public String[] getNames(int lf)
  {
    return names[pos[lf]];
  }

  /**
   * The number of keys in the defined key.
   *
   * @param lf The logical file.
   * @return the number of keys in the defined key.
   */
  public int getNrOfKeysInLF(int lf)
  {
    return keys[lf].length;
  }

  /**
   * The number of fields in the record.
   *
   * @param lf The logical file.
   * @return the number of fields in the record.
   */
  public int getNrOfFields(int lf)
  {
    return names[pos[lf]].length;
  }

  /**
   * The record size.
   *
   * @param lf The logical file.
   * @return the record size.
   */
  public int getRecordSize(int lf)
  {
    return recordSize[pos[lf]];
  }

    /**
     * Get name of non-key field.
     * @return the name of the non-key field.
     */
    public String getNonKeyField()
    {
        return null;
    }


    /**
     * Return if selectOmit is enabled for this file or not.
     * @param lf the LF
     * @return true if selectOmit is enabled for this file.
     */
    public boolean isSelectOmit(int lf)
    {
        // With no select/omit array, no LF has select/omit.
        if(hasSelectOmit==null || hasSelectOmit.length ==0) return false;
        
        return hasSelectOmit[lf];
    }

    public boolean isJoinFile(int lf)
    {
        // An LF is a join file when its record format is not format 0 or it has sort-option join
        // tables.
        if (pos[lf] <= 0 && !(this.sorOptJoinTables != null && this.sorOptJoinTables.containsKey(lf)))
            return false;
        return true;
    }

    public final String getnRFKeyName(int lf, int field, int rf)
    {
        return names[rf][getKeyPtr(lf, field)];
    }

    /**
     * Return field name in n-rfs
     */
    public final String getnRFFieldName(int field, int rf)
    {
        return names[rf][field];
    }

    public boolean isMultipleRF()
    {
        return this.multipleRF;
    }

    public String getSelectOmitCond(int lf)
    {
      // Sort-option LFs keep their conditions in this class; other LFs ask the subclass.
      if (this.isSorOpt(lf))
        return this.sorOptSelectOmits.get(lf);
        
      return getSelectOmit(lf);
    }
    
    public String getSelectOmit(int lf)
    {
        return null;
    }

    public String getSelect(int index)
    {
        return null;
    }

    public int getNrOfRFs()
    {
        return 1;
    }

    public String getPrefix(int file)
    {
        return null;
    }

    /**
     * Return the prefix of any field name, for instance BE.
     * Simply returns the first two characters of the first field name.
     */
    public String getPrefix()
    {
        return names[0][0].substring(0, 2);
    }

    /**
     * Returns the name of all non-key fields (prepended with current file
     * prefix), separated by comma. Use this in string queries, when you don't
     * want to specify which fields you want.
     */
    public String getNonKeyField(int lf)
    {
        return null;
    }

    public String getMDBName(int recordSize)
    {
        return null;
    }

    public int getNrOfLFs()
    {
        return lfNames.length;
    }

    public String[] getJoinTablesEx(int lf)
    {
      if (this.sorOptJoinTables != null)
      {
        String[] jt = this.sorOptJoinTables.get(lf);
        if (jt != null)
          return jt;
      }

      return getJoinTables(lf);
    }
    
    public String [] getJoinTables(int lf)
    {
	      return null;
    }
    
    public String getJoinConditionsEx(int lf)
    {
      if (this.sorOptJoinConds != null)
      {
        String jt = this.sorOptJoinConds.get(lf);
        if (jt != null)
          return jt;
      }

      return getJoinConditions(lf);
    }    
    
    public String getJoinConditions(int lf)
    {
        return null;
    }

    /**
     * @param field the field
     * @return the edit code, ' ' by default
     */
    public char getEditCode(int field)
    {
	return ' ';
    }

    /**
     * @param lf the LF
     * @param field the field
     * @return the edit code, ' ' by default
     */
    public char getEditCode(int lf, int field)
    {
	return ' ';
    }

    public String getKeyString(int lf, byte[] key)
  {
    return getKeyString(this, lf, key);
  }

  public boolean hasTextType(int field)
  {
    return false;
  }

  /**
   * Returns a formatted key string of the values in the key. Fields with a mask set to zero are replaced with *.
   *
   */
  public static String getKeyString(GenericDef def, int lfn, byte[] key, byte[] mask)
  {
    MvxString builder = new MvxString(512);
    getKeyString(builder, def, lfn, key, mask);
    return builder.toStringToApnPos();
  }

  /**
   * Returns a formatted key string of the values in the key. Fields with a mask set to zero are replaced with *.
   *
   */
  public static void getKeyString(MvxString builder, GenericDef def, int lfn, byte[] key, byte[] mask)
  {
    builder.clear();
    int nrOfKeyFields = def.getNrOfKeysInLF(lfn);
    for (int i = 0; i < nrOfKeyFields; i++)
    {
      int keyOffs = def.getKeyOffset(lfn, i);
      if (keyOffs >= key.length) break;
      // The mask is tested only at the first byte of each key field. A field whose offset lies
      // beyond the key ends the list, so a partial key shows only its leading fields.
      if (mask != null && mask[keyOffs] == 0)
      {
        builder.append('*');
      }
      else
        appendKeyVal(builder, def, lfn, key, i, keyOffs);
      if (i < nrOfKeyFields - 1)
      {
        builder.append(',');
        builder.append(' ');
      }
    }
  }

  /**
   * 
   * Called from the getKeyString(int lf, byte[] key) method and used to format
   * a key value as NAME=value pairs.
   *
   * @param def the database definition
   * @param lf the logical file
   * @param key the key buffer
   * @return a <code>String</code> value
   *
   */
  public static String getKeyString(GenericDef def, int lf, byte[] key)
  {                                                                      
    if(key == null) return "<null>";
    MvxString builder = new MvxString(8192);
    int nrOfKeyFields = def.getNrOfKeysInLF(lf);
    for (int i = 0; i < nrOfKeyFields; i++)
    {
      int keyOffs = def.getKeyOffset(lf, i);
      if (keyOffs < key.length)
      {
        builder.append(def.getKeyName(lf, i));
        builder.append('=');
        appendKeyVal(builder, def, lf, key, i, keyOffs);

        builder.append(' ');
      }
      else
      {
        break;
      }
    }
    return builder.toStringToApnPos();
  }


  /**
   * Appends the value of one key field to dst.
   */
  private static void appendKeyVal(MvxString dst, GenericDef desc, int lf, byte []key, 
                                   int keyNr, int keyOffs)
  {
    int fieldType = desc.getKeyType(lf, keyNr);   
    int len =  desc.getKeyLength(lf, keyNr);      
    
    if (fieldType == _DB_TYPE_CHAR_)
    {
        dst.append('\'');
        appendCharBytes(dst, len, key, keyOffs);
        dst.append('\'');
    }
    else if (fieldType == _DB_TYPE_DECIMAL_)
    {
        appendPackedBytes(dst, len, desc.getKeyNrOfDecimals(lf, keyNr), key, keyOffs);
    }
    else
    {
       dst.append("#ERROR#");
    }
  }

  /**
   * Appends a Unicode character field of len characters to dst.
   */
  private static void appendCharBytes(MvxString dst, int len, byte[] b, int offs)
  {
      // Don't print trailing spaces
      int bend = offs + 2*len - 1;
      
      // Drops trailing UTF-16 blanks (0x00 0x20) before appending, so an all-blank field prints as
      // ''.
      while(len > 0 && b[bend-1] == 0 && b[bend] == ' ') 
      {
          bend-= 2;
          len--;
      }
      for (int i= 0; i < len; i++)
      {
          dst.append((char)( ((b[offs] & 0xFF) << 8) | (b[offs + 1] & 0xFF) ));
          offs+= 2;
      }
  }

  /**
   * Appends a packed decimal field of len digits and nrDec decimals to dst.
   */
  private static void appendPackedBytes(MvxString dst, int len, int nrDec, byte []b, int offs)
  {
      // Sign nibble D in the last byte marks a negative value. That byte is at len / 2, because a
      // field of len digits has len / 2 + 1 bytes.
      if (((b[offs + len/2]) & 0x0F) == 0x0D) dst.append('-');
      boolean doAppend = false;
      
      // If we have odd number of chars, add an extra 0 at the beginning
      // (to simulate that we have a multiple of two)
      int i = 1 - (len&1);
      
      // The position of the decimal point, which has entry 'i' == decPos
      int decPos = nrDec == 0 ? -99 : len - nrDec - 1 + i;
      
      // The 'end position'
      int end = len + i;
      
      
      // Nibble i is in byte i / 2, in the high half for even i. Leading zeros are skipped until a
      // non-zero digit, the last integer digit or the last digit is reached, so zero prints as 0
      // and 0.05 keeps its 0. Example: len 5, nrDec 2 gives i = 0, decPos = 2, end = 5, printing
      // nibbles 0-2, '.', then nibbles 3-4.
      while (i < end)
      {
          int v = b[offs + i/2];
          if ((i&1) == 0)
                v >>= 4;
          int digit = v & 0x0F;
          if (!doAppend) doAppend = digit > 0 || i == decPos || i == end - 1;
          if (doAppend) dst.append((char)('0' + digit));
          if (i == decPos) dst.append('.');
          i++;
      }
  }

    public String getInitValue(int fieldIndex)
    {
        return this.initValues[fieldIndex];
    }

    /**
     * Set the conversion Table.
     * @param conversionTable - The conversion table to use.
     */
    public void setConversionTable(char[] conversionTable)
    {
        // The table is static, so this changes the conversion for every definition.
        GenericDef.conversionTable = conversionTable;
    }
    
    public boolean isOSSDef()
    {
        return false;
    }
    
    public boolean isSorOpt(int lfn)
    {
      if (this.firstSorOptIndex == -1)
        return false;
      else
        return lfn >= this.firstSorOptIndex;
    }
    
    public boolean isDynamic(int lfn)
    {
      return this.isOSSDef() || this.isSorOpt(lfn);
    }


    // Number of BLOBs
    private int nrOfBlobs = -1;

    /**
     * Gets the number of BLOBS for the record.
     * @return a integer the number of BLOBs
    */
    public int getNumberOfBlobs(int lf)
    {
        int nr = 0;
        // The first count is kept and returned for every LF asked later.
        if(nrOfBlobs != -1) return nrOfBlobs;
        for(int i=0;i<getNrOfFields(lf);i++)
        {
            if(getFieldType(i,lf)== _DB_TYPE_BLOB_)
            {
                nr++;
            }
        }
        nrOfBlobs = nr;
        return nr;
    }

    /**
     * Bits 58-61 hold the field's index in the join tables list, 0 for fields of the file itself.
     */
    public final String getTableNameForField(int fieldIndex, int lf)
    {
        int indexInJoinTable = (int)((fields[pos[lf]][fieldIndex] >>> 58) & 0xF);
        
        String [] tableNames = getJoinTablesEx(lf);
        if(tableNames != null && tableNames.length > indexInJoinTable)
            return tableNames[indexInJoinTable];
        else
            return null;
    }


    /**
     * isUnique tells if the LF should return only one record (this includes
     * having the KEY function).
     * @param lfn The LF in question.
     * @return True if LF is unique (i.e. has the getUniqKey* functions).
     */
    public boolean isUnique(int lfn)
    {
        // Sort-option LFs are never unique.
        if (this.isSorOpt(lfn)) return false;
        return isLFUnique(lfn);
    }

    /**
     * isLFUnique is the object's own information of what it has. Subclasses must
     * override if there are other LFs than the unique.
     * @param lfn The LF in question.
     * @return True if LF is unique (i.e. has the getUniqKey* functions).
     */
    public boolean isLFUnique(int lfn)
    {
        return isLFUniqueTemp(lfn);
    }

    /**
     * "00" is always unique. "RR" is unique only when the file has no "00" LF.
     */
    private boolean isLFUniqueTemp(int lfn)
    {
        String lfName = this.getLFName(lfn);

        if(lfName.equals("00")) return true;
        if(lfName.equals("RR"))
        {
            for(int i=0;i< this.getNrOfLFs();i++)
            {
                if(getLFName(i).equals("00")) return false;
            }
            return true;
        }
        return false;
    }

    public String getUniqueLf()
    {
        for (int i=0; i < this.lfNames.length; i++)
        {
            if (this.isUnique(i))
                return this.lfNames[i];
        }
        return null;
    }

    /**
     * Determines the number of standard keys in the LF (i.e. the keys
     * that are not added keys for uniq indexes)
     * @param lfn Logical file number in question
     * @return Number of keys in the LF
     */
    public int getNrOfStandardKeys(int lfn)
    {
        int i;

        // Walks back over trailing keys flagged by bit 30, which were added to make the index
        // unique. The first key is always counted, so the result is at least 1 unless the LF has
        // no keys.
        for (i = this.keys[lfn].length - 1;
             i > 0 && (this.keys[lfn][i] >>> 30 & 0x1) != 0; i--)
            ;
        return i + 1;
    }
    
    public boolean isAddedFieldToMakeIndexUnique(int lfn, int keyIndex)
    {
        return (keys[lfn][keyIndex] >>> 30 & 0x1) == 1;
    }

  public static final int AND         = 0x00000000;
  public static final int OMIT        = 0x00000001;
  public static final int SELECT_OR   = 0x00000002;


  public static final int EQUAL                = 0x00000000;
  public static final int NOT_EQUAL            = 0x00000001;
  public static final int LESS                 = 0x00000002;
  public static final int LESS_OR_EQUAL        = 0x00000004;
  public static final int GREATER              = 0x00000008;
  public static final int GREATER_OR_EQUAL     = 0x00000010;
  public static final int LIKE                 = 0x00000020;
    
  public int[] getSelectOmitMetadataS(int lf)
  {
    if (this.isSorOpt(lf))
      return this.sorOptSelectOmitMetadatas.get(lf);
    
    return getSelectOmitMetadata(lf);
  }
  
  /**
   * Each entry packs: bits 29-31 the table index, bit 28 the variable length
   * flag, bits 16-27 the field index, bits 8-15 the buffer index, bits 2-7 the
   * compare operator (EQUAL etc.) and bits 0-1 the AND/OMIT/SELECT_OR type.
   */
  protected int[] getSelectOmitMetadata(int lf)
  {
    return null;
  }
  
  /**
   * Returns the value buffer of the given select/omit entry.
   */
  public byte[] getSelectOmitBufferS(int lf, int index)
  {
      // The buffer index comes from bits 8-15 of the entry's metadata.
      int bufferIndex = (getSelectOmitMetadataS(lf)[index] >> 8) & 0xff;

      if (this.isSorOpt(lf))
        return this.sorOptSelectOmitBuffers.get(lf)[bufferIndex];
      
      return getSelectOmitBuffer(bufferIndex);
  }
  
  protected byte[] getSelectOmitBuffer(int index)
  {
    return null;
  }

  public int getNrOfSelectOmits(int lf)
  {
      return getSelectOmitMetadataS(lf).length;
  }

  /**
   * Packs the select omit field's metadata. Useful when manually adding fields
   * as select omit.
   *
   * @param tableIndex the index of the table the field belongs to
   * @param fieldIndex the index of field in the MDB
   * @param operator the operator (one of EQUAL, NOT_EQUAL etc.)
   * @param type AND, OMIT or SELECT_OR
   * @param isSelectOmitVariable <code>true</code> if the field length is variable '*=' else <code>false</code>
   * @param bufferIndex the index of the value buffer
   *
   * @return an int value containing the select omit field's metadata
   */
  public static int packSelectOmitMetaData(
      int tableIndex,
      int fieldIndex,
      int operator,
      int type,
      boolean isSelectOmitVariable, // Length of comparison is set by the receiver
      int bufferIndex)
  {
    int isSelectOmitVariableValue = (isSelectOmitVariable ? 1 : 0);

    // Field widths are: table index 3 bits, flag 1, field index 12, buffer index 8, operator 6,
    // type 2. Larger values run into neighbouring fields. Example: table 0, field 5, buffer 1,
    // GREATER, SELECT_OR gives 0x50122.
    return tableIndex << 29 |
           isSelectOmitVariableValue << 28 |
           fieldIndex << 16 |
           bufferIndex << 8 |
           operator << 2 |
           type;
  }

  /**
   * Packs the value to compare with into a byte array.
   *
   * @param fieldType field type (_DB_TYPE_CHAR_ or _DB_TYPE_DECIMAL_)
   * @param length the field length
   * @param nrOfDecimals number of decimals
   * @param value the value you want to compare with
   *
   * @return a byte array containing the value to compare with as a byte array
   */
   public static byte[] packSelectOmitBuffer(int fieldType, int length, int nrOfDecimals, String value)
   {
      // A character buffer holds the value's own length, not the field length. For decimals, a
      // negative nrOfDecimals selects the integer path (int up to 9 digits, long above), and 0 or
      // more goes through double.
      byte[] vals = null;
     if(fieldType == _DB_TYPE_CHAR_)
     {
        vals = new byte[value.length() * 2];
        MvxLang.setStringToBytes(vals,0,value,value.length());
     }
     else if (fieldType == _DB_TYPE_DECIMAL_)
     {
        if (nrOfDecimals >= 0)
       {
            vals = new byte[length / 2 + 1];
            MvxLang.setDoubleToBytes
         (
         vals, 0,
         Double.valueOf(value).doubleValue(),
         length,
         nrOfDecimals
         );
        }
        else
        {
            if (length <= 9)
            {
               vals = new byte[length / 2 + 1];
               MvxLang.setIntToBytes
            (
            vals, 0,
            Integer.parseInt(value),
            length
            );
            }
            else
            {
               vals = new byte[length / 2 + 1];
               MvxLang.setLongToBytes
            (
            vals, 0,
            Long.parseLong(value),
            length
            );
            }
        }
     }
     return vals;
    }

   public int getSelectOmitFieldIndex(int lf, int index)
   {
       int[] selectOmit = getSelectOmitMetadataS(lf);

      return ((selectOmit[index] >> 16) & 0xfff) ;
   }

   public int getSelectOmitTableIndex(int lf, int index)
   {
       int[] selectOmit = getSelectOmitMetadataS(lf);

       return ((selectOmit[index] >> 29) & 0x7);
   }

   public int getSelectOmitOperator(int lf, int index)
   {
       int[] selectOmit = getSelectOmitMetadataS(lf);

       return ( ((selectOmit[index] >> 2) & 0x3f));
   }

   public boolean isSelectOmitVariable(int lf, int index)
   {
       int[] selectOmit = getSelectOmitMetadataS(lf);

       return (((selectOmit[index] >> 28) & 1) == 1);
   }

   //Returns one of the three values: AND, OMIT or SELECT_OR
   public int getSelectOmitAndOrOr(int lf, int index)
   {
       int[] selectOmit = getSelectOmitMetadataS(lf);

       return ( (selectOmit[index]) & 0x3);
   }

   /**
    * Char fields and variable-length entries decode the buffer as text. Decimals use double only
    * when they have decimals, otherwise int up to 9 digits and long above.
    */
   public String getSelectOmitValue(int lf, int index, int fieldIndex)
   {
       byte[] record = getSelectOmitBufferS(lf, index);
       if (getFieldType(fieldIndex, lf) == DB_TYPE_CHAR
           || isSelectOmitVariable(lf, index))
       {
           char[] chars = new char[record.length / 2];
           MvxLang.getCharsFromBytes(chars, 0, record.length / 2, record, 0);
           return new String(chars);
       }
       else
       {    if (getFieldNrOfDecimals(fieldIndex, lf) > 0)
               return "" + MvxLang.getDoubleFromBytes(
                   getFieldLength(fieldIndex, lf),
                   getFieldNrOfDecimals(fieldIndex, lf),
                   record, 0);
           else
           {  if(getFieldLength(fieldIndex, lf) > 9)
               {
                  return "" + MvxLang.getLongFromBytes(
                     getFieldLength(fieldIndex, lf),
                  record, 0);
               }
           else
               {
                  return "" + MvxLang.getIntFromBytes(
                     getFieldLength(fieldIndex, lf),
                     record, 0);
           }
           }
       }
   }

   private boolean arrayIsBlank(String[] array)
   {
       for(int i = 0; i < array.length; i++)
       {
            if(array[i] != null && !array[i].trim().equals(""))
                return false;
       }
       return true;
   }

   public String getSelectOmitSql(char[] selectOmitTypes, String[] selectOmitFields,
                                    String[] selectOmitOperations, String[] selectOmitValues)
   {
       // Returns null when no field names are given or all are blank, and removeOmits is then not
       // run.
       if(selectOmitFields == null ||
           (selectOmitFields != null && selectOmitFields.length == 0) ||
           arrayIsBlank(selectOmitFields))
          return null;

       removeOmits(selectOmitTypes, selectOmitOperations);

       String so = " (";
       for (int i = 0; i < selectOmitFields.length; i++)
       {
          String field = selectOmitFields[i];
          String operator = getSqlOperator(getOperatorType(selectOmitOperations[i]));
          String value = selectOmitValues[i];
          int fieldIndex = getFieldIndex(field,0);
          // Stops at the first name not in format 0 and closes the parenthesis around what was
          // built so far.
          if( fieldIndex<0) break;
          int fieldType = getFieldType(fieldIndex, 0);

          // Char values are quoted with single quotes doubled. An empty value becomes a single
          // blank literal.
          if (fieldType == DB_TYPE_CHAR)
          {
              if (value.equals(""))
                  value = "' '";
              else
                  value = "'" + value.replace("'", "''") + "'";
          }
          // An 'S' entry starts an OR; any other type joins with AND. The first entry gets no
          // connector.
          if (i != 0)
            if (selectOmitTypes[i] == 'S')
                so += "OR ";
            else
                so += "AND ";
          so += (field + " " + operator + " " + value + " ");
       }
       so += ")";
       return so;
  }

  /**
   * Turns omit entries into select entries by De Morgan's law. omitCounter counts entries since
   * the last 'S'. While it is positive, each operator is negated. The first 'O' of a run becomes
   * 'S', later 'O' entries become ' ' (AND), and a ' ' inside the run becomes 'S'. Example: O A EQ
   * 1, O B EQ 2 becomes S A NE 1, ' ' B NE 2. Both arrays are changed in place.
   */
  private void removeOmits(char[] selectOmitTypes, String[] selectOmitOperations)
  {
    int omitCounter = 0;
    for (int i = 0; i < selectOmitTypes.length; i++)
    {
       char type = selectOmitTypes[i];
       int operatorType = getOperatorType(selectOmitOperations[i]);
       if (type == 'O')
        omitCounter += 1;
       else if (type == 'S')
        omitCounter= 0;
       if(omitCounter > 0)
            {
                selectOmitOperations[i] = getAS400Operator(getNegOperatorType(operatorType));
                if(omitCounter == 1 && type != ' ')
                  selectOmitTypes[i] = 'S';
                else if (type == 'O')
                  selectOmitTypes[i] = ' ';
                else if (type == ' ')
                  selectOmitTypes[i] = 'S';
            }
    }
  }

  /**
   * Only 'S' and ' ' are mapped to a type. Through addLF, removeOmits has already replaced every
   * 'O' before this runs. The buffer index stored for each entry is its position i.
   */
  private int[] getSelectOmitMetaData(char[] selectOmitTypes, String[] selectOmitFields,
                                    String[] selectOmitOperations)
  {
      int type;
      int[] metaData = new int[selectOmitTypes.length];
      for(int i = 0; i < selectOmitTypes.length; i++)
      {
        int tableIndex = 0;
        int fieldIndex = getFieldIndex(selectOmitFields[i],0);
        int operatorType = getOperatorType(selectOmitOperations[i]);
        if (selectOmitTypes[i] == 'S')
           type = SELECT_OR;
        else if (selectOmitTypes[i] == ' ')
           type = AND;
        else type = -1;
        metaData[i] = packSelectOmitMetaData(tableIndex, fieldIndex,
                                  operatorType, type, false, i);
      }
      return metaData;
  }

  private byte[][] getSelectOmitBuffer(String[] selectOmitFields, String[] selectOmitValue)
  {
      byte[][] buffer = new byte[selectOmitFields.length][];
      for(int i = 0; i < selectOmitFields.length; i++)
      {
        int fieldIndex = getFieldIndex(selectOmitFields[i],0);
        int fieldType = getFieldType(fieldIndex, 0);
        int length = getFieldLength(fieldIndex, 0);
        int nrOfDecs = getFieldNrOfDecimals(fieldIndex, 0);
        // An empty value is stored as one blank, matching the SQL text from getSelectOmitSql.
        String value = selectOmitValue[i].equals("") ? " " : selectOmitValue[i];
        buffer[i] = packSelectOmitBuffer(fieldType, length, nrOfDecs, value);
      }
      return buffer;
  }

  private int getOperatorType(String as400Operator)
  {
       if(as400Operator.equals("NE")) return 1;
       else  if(as400Operator.equals("GT")) return 8;
       else  if(as400Operator.equals("LT")) return 2;
       else  if(as400Operator.equals("GE")) return 16;
       else  if(as400Operator.equals("LE")) return 4;
       else  if(as400Operator.equals("EQ")) return 0;
       else return -1;
  }

  private String getSqlOperator(int operatorType)
  {
      switch(operatorType)
      {
         case 0: return "=";
         case 1: return "<>";
         case 2: return "<";
         case 4: return "<=";
         case 8: return ">";
         case 16: return ">=";
         default: return null;
      }
  }

  private String getAS400Operator(int operatorType)
  {
      switch(operatorType)
      {
         case 0: return "EQ";
         case 1: return "NE";
         case 2: return "LT";
         case 4: return "LE";
         case 8: return "GT";
         case 16: return "GE";
         default: return null;
      }
  }

  /**
   * Logical negation of an operator code: EQ and NE swap, LT and GE swap, LE and GT swap. An
   * unknown code gives -1.
   */
  private int getNegOperatorType(int operatorType)
  {
      switch(operatorType)
      {
         case 0: return 1;
         case 1: return 0;
         case 2: return 16;
         case 4: return 8;
         case 8: return 4;
         case 16: return 2;
         default: return -1;
      }
  }


  /**
   * Prints each select/omit entry of the LF, then its SQL condition, to standard output.
   */
  private void printSelectOmit(String lfName)
  {
      int lfNr = getLFNumber(lfName);
      if(isSelectOmit(lfNr))
      {

      for(int i = 0; i < getNrOfSelectOmits(lfNr); i++)
      {
          getSelectOmitTableIndex(lfNr, i);
          int fieldIndex = getSelectOmitFieldIndex(lfNr, i);
          String field = getFieldName(fieldIndex, lfNr);
          String operator = getAS400Operator(getSelectOmitOperator(lfNr, i));
          String value = getSelectOmitValue(lfNr, i, fieldIndex);
          int type = getSelectOmitAndOrOr(lfNr, i);
          String selType = "?";
          if(type == SELECT_OR) selType = "S";
          else if(type == OMIT)   selType = "0";
          else if(type == AND)   selType = "A";
          System.out.println(selType + " " + field + " " + operator + " " + value);
      }
          System.out.println(getSelectOmitCond(lfNr));
      }
    }

    public String[] getInnerTables()
    {
        return null;
    }

    /**
     * Test if field is a timestamp field
     * @param fieldIndex the field index
     * @return true if the field is a timestamp field, false otherwise
     */
     public boolean isTimeStamp(int fieldIndex)
    {
        if(isRR() && fieldIndex == getTSTMIndex()) return true;
        return false;
    }

     public boolean isDynamicJoin()
     {
         // Tests the first LF name for 'J' plus an uppercase letter. lfNames must not be empty.
         if(lfNames != null && lfNames[0].charAt(0) == 'J' && 
             ((lfNames[0].charAt(1) >= 'A' && lfNames[0].charAt(1) <= 'Z')))
         {
             return true;
         }
         return false;
     }

     public static boolean isDynamicJoin(String mdb)
     {
         // A dynamic join name is longer than 6 characters and ends in 'J' followed by an
         // uppercase letter.
         if(mdb !=null && mdb.length() > 6 && mdb.charAt(mdb.length()-2) == 'J' && 
             ((mdb.charAt(mdb.length()-1) >= 'A' && mdb.charAt(mdb.length()-1) <= 'Z')))
         {
             return true;
         }
         return false;
     }

     /**
      * Removes the last two characters as the LF suffix unless the name is a dynamic join, which
      * is its own table. Example with made-up names: ABCDEF00 gives ABCDEF, ABCDEFJA stays
      * unchanged, and a name ending in RR loses the RR.
      */
     public static String getTableFromMDB(String mdb)
     {
         if(mdb !=null && mdb.length() > 6 && mdb.charAt(mdb.length()-2) == 'J' && 
             ((mdb.charAt(mdb.length()-1) >= 'A' && mdb.charAt(mdb.length()-1) <= 'Z')))
         {
             return mdb;
         }
         else if(mdb !=null && mdb.length() > 6 && mdb.charAt(mdb.length()-2) == 'J' && 
                 ((mdb.charAt(mdb.length()-1) >= '0' && mdb.charAt(mdb.length()-1) <= '9')))
         {
             return mdb.substring(0,mdb.length()-2);
         }
         else if(mdb !=null && mdb.length() > 6 && 
                 ((mdb.charAt(mdb.length()-1) >= '0' && mdb.charAt(mdb.length()-1) <= '9')))
         {
             return mdb.substring(0,mdb.length()-2);
         }
         else if(mdb.endsWith("RR"))
         {
             return mdb.substring(0,mdb.length()-2);
         }
      return mdb;
     }

     /**
      * Returns the same two-character suffix that getTableFromMDB removes, for example JA or 00,
      * or null when there is none.
      */
     public static String getLFFromMDB(String mdb)
     {
         String lf = null;
         if(mdb !=null && mdb.length() > 6 && mdb.charAt(mdb.length()-2) == 'J' && 
             ((mdb.charAt(mdb.length()-1) >= 'A' && mdb.charAt(mdb.length()-1) <= 'Z')))
         {
             lf = mdb.substring(mdb.length()-2);
         }
         else if(mdb !=null && mdb.length() > 6 && mdb.charAt(mdb.length()-2) == 'J' && 
                 ((mdb.charAt(mdb.length()-1) >= '0' && mdb.charAt(mdb.length()-1) <= '9')))
         {
             lf = mdb.substring(mdb.length()-2);
         }
         else if(mdb !=null && mdb.length() > 6 &&  
                 ((mdb.charAt(mdb.length()-1) >= '0' && mdb.charAt(mdb.length()-1) <= '9')))
         {
             lf = mdb.substring(mdb.length()-2);
         }
         else if(mdb.endsWith("RR"))
         {
             lf = mdb.substring(mdb.length()-2);
         }
         else lf = null;
         return lf;
     }

     /**
     *
     * compKey - Compares the key fields of a record with a key, using all key fields.
     *
     * @return 0 if equal, otherwise -1 or 1
     */
    public static int compKey(byte[] buff1, byte[] key, int lfn, GenericDef DBDef)
    {
        return compKey( buff1, key, -1,  lfn, DBDef);
    }
    /*******************************************************************
    METHOD: compKey
    PARAMETER: buff1  = record in DBformat
    key    = key to search for in DBformat
    lfn    = lf of the record
    nrKeys = number of keys to use for comparison
    GenericDef DBDef = description of DB
    RETURNVALUE: 0 if equal, -1 if less than otherwise 1
    COMMENT:
    *******************************************************************/
    public static int compKey(byte[] buff1, byte[] key, int nrKeys, int lfn, GenericDef DBDef)
    {
        int length = 0;
        int comp = 0;
        if (buff1 == null || key == null) return 0;

        int type;
        int field;
        int totLength = 0;

        // A negative nrKeys compares every key field.
        int segments = (nrKeys >= 0 ? nrKeys :
                                      DBDef.keys[lfn].length);

        if (key != null)
        {
            for (int i = 0; i < segments; i++)
            {
                int sortOrder = (DBDef.getKeySortorder(lfn,i));
                field  = DBDef.getKeyPtr(lfn,i);
                // The record is read at the field's record offset, the key at the field's key
                // offset.
                int buff1FieldPos = DBDef.getFieldOffset(field,lfn);
                type = DBDef.getKeyType(lfn,i);
                int buff2FieldPos  = DBDef.getKeyOffset(lfn,i);
                switch (type)
                {
                case _DB_TYPE_CHAR_:
                    length  = (2 * DBDef.getKeyLength(lfn,i));
                    // A key too short for this field ends the comparison as equal, so a partial
                    // key matches every record that starts with it.
                    if (totLength+length > key.length) return 0;
                    comp =  compareTypeChar(buff1, key, buff1FieldPos, buff2FieldPos,
                                     length, sortOrder);
                    break;
                case _DB_TYPE_DECIMAL_:
                    length  = ((DBDef.getKeyLength(lfn,i) >> 1) + 1);
                    if (totLength+length > key.length) return 0;
                    comp =  compareTypeDecimal(buff1, key, buff1FieldPos, buff2FieldPos,  length,
                                        sortOrder);
                    break;
                }
                if (comp != 0)
                    return comp;

                totLength += length;
            }
        }
        return 0;

    }


      /**
       * Compares without case folding.
       */
      public static int compareTypeChar(
                                  byte[] buff1, byte[] buff2,
                                  int buff1FieldPos, int buff2FieldPos,
                                  int length, int sortOrder)
      {
        return compareTypeChar(buff1, buff2, buff1FieldPos, buff2FieldPos, length, sortOrder, false);
      }

      /**
       * Compares the values of two buffers starting at the supplied positions.
       *
       * @param buff1 First buffer
       * @param buff2 Second buffer
       * @param buff1FieldPos position offset for first buffer
       * @param buff2FieldPos position offset for second buffer
       * @param byteLength length to compare
       * @param sortOrder sortorder to use
       * @param upper compare case-insensitively
       * @return 0 if equal, 1 or -1 if they differ
       */
      public static int compareTypeChar(
                                  byte[] buff1, byte[] buff2,
                                  int buff1FieldPos, int buff2FieldPos,
                                  int byteLength, int sortOrder, boolean upper)
      {
          char c1, c2;

        // A position past the end of either buffer reads as a blank, so a shorter buffer compares
        // as if padded with spaces.
        for (int j = 0; j < byteLength; j+=2)
          {
              /* Yes, we use index offsets bordering on the limit
                 (byte length = 20 char byte[] == 0-19).  Just count
                 the number of reads, you'll understand. */
            if ((j + buff1FieldPos + 1) < buff1.length)
            c1 = (char)((buff1[j + buff1FieldPos] & 0xFF) << 8 | buff1[j + buff1FieldPos + 1] & 0xFF);
            else
            c1 = ' ';

            if ((j + buff2FieldPos + 1) < buff2.length)
            c2 = (char)((buff2[j + buff2FieldPos] & 0xFF) << 8 | buff2[j + buff2FieldPos + 1] & 0xFF);
            else
            c2 = ' ';

            if(upper)
            {
              c1 = Character.toUpperCase(c1);
              c2 = Character.toUpperCase(c2);
            }
            // With a descending sortOrder the sign of the result is inverted.
            if (c1 != c2)
            {
                // Return -1 if buff1 < buff2 * sortorder
                  return ((c1 < c2) ^ (sortOrder == DB_TYPE_ASC)) ? 1 : -1;
            }
          }
          return 0;
      }

      /**
       * compareTypeDecimal description
       *
       *
       * @param buff1  the first one...
       * @param buff2  ...and the other one to compare with
       * @param buff1FieldPos is the offset in buff1
       * @param buff2FieldPos  is the offset in buff2 (normally equal to buff1FieldPos)
       * @param length is the number of bytes to compare
       * @param sortOrder rather self-explaining
       * @return 0 if equal, 1 or -1 if they differ (sign and all)
       */
      public static int compareTypeDecimal(
                                byte[] buff1, byte[] buff2,
                                int buff1FieldPos, int buff2FieldPos,
                                int length,
                                int sortOrder)
      {
          // Force sign for the fields
          if((buff1[buff1FieldPos + length - 1] & 0x0F) != 0xD)
              buff1[buff1FieldPos + length - 1] |= 0x0F;

          if((buff2[buff2FieldPos + length - 1] & 0x0F) != 0xD)
              buff2[buff2FieldPos + length - 1] |= 0x0F;

        // After the writes above, each sign nibble is either D or F; those writes also change the
        // callers' buffers. With equal signs, the packed bytes of equal length compare digit by
        // digit, and the result is inverted for negatives. With different signs, the negative
        // value is the smaller.
        if ((buff1[buff1FieldPos + length - 1] & 0x0F) ==
            (buff2[buff2FieldPos + length - 1] & 0x0F))
          {
              /* Equal sign. */
            for (int j = 0; j < length; j++)
                {
                if (buff1[j + buff1FieldPos] != buff2[j + buff2FieldPos])
                    {
                    /* Byte (as numeral) is less than next but the sign
                     * is negative?  Exchange!
                     * Also exchange if equal but negative.
                       */
                    return (((((buff1[j + buff1FieldPos] & 0xFF) < (buff2[j + buff2FieldPos] & 0xFF))
                              ^ (sortOrder == DB_TYPE_ASC))
                                ^ ((buff1[buff1FieldPos + length - 1] & 0x0F) != 0xD)) ? -1 : 1);
                }
              }
              return 0;
          }

          return (((sortOrder == DB_TYPE_ASC)
                       ^ ((buff1[buff1FieldPos + length - 1] & 0x0F) != 0xD))? -1 : 1);
      }

      public static int compareTypeBinary(
                                byte[] buff1, byte[] buff2,
                                int buff1FieldPos, int buff2FieldPos,
                                int length,
                                int sortOrder)
      {
        for (int j = 0; j < length; j++)
                {
            if (buff1[j + buff1FieldPos] != buff2[j + buff2FieldPos])
                {
                return ((((buff1[j + buff1FieldPos] & 0xFF) < (buff2[j + buff2FieldPos] & 0xFF))
                              ^ (sortOrder == DB_TYPE_ASC))) ? -1 : 1;
            }
          }

          return 0;
        }


    /*******************************************************************
    METHOD: compTwoKeys
    PARAMETER: key1, key2
    RETURNVALUE: -1 (key1<key2), or 1 (key1>key2) or 0 (key1=key2)
    COMMENT:
    *******************************************************************/
  public static int compTwoKeys(byte[] key1, byte[] key2, int lfn, GenericDef DBDef)
  {
        int length = 0;
        int comp = 0;
        // An empty key counts as null and compares equal to anything.
        if (key1 != null && key1.length == 0) key1 = null;
        if (key2 != null && key2.length == 0) key2 = null;
        if (key1 == null || key2 == null) return 0;
        int type;
        int totLength = 0;
        int minKeyLength = key1.length > key2.length ?
                                      key2.length : key1.length;

        for (int i = 0; i < DBDef.keys[lfn].length; i++)
        {
            int sortOrder = DBDef.getKeySortorder(lfn, i);
            type  = DBDef.getKeyType(lfn, i);
            int posInKey = DBDef.getKeyOffset(lfn, i);
            switch (type)
            {
                case _DB_TYPE_CHAR_:
                    length  = (2 * DBDef.getKeyLength(lfn,i));
                    // Only fields that fit in the shorter key are compared; the rest count as
                    // equal.
                    if (totLength+length > minKeyLength) return 0;
                    comp =  compareTypeChar(key1, key2, posInKey, posInKey, length, sortOrder);
                    break;
                case _DB_TYPE_DECIMAL_:
                    length  = ((DBDef.getKeyLength(lfn,i) >> 1) + 1);
                    if (totLength+length > minKeyLength) return 0;
                    comp =  compareTypeDecimal(key1, key2, posInKey, posInKey, length, sortOrder);
            }
            if (comp != 0)
                return comp;

            totLength += length;
        }
        return 0;
  }
    
    public static Comparator getRecordComparator(GenericDef def, String lf, boolean ascending)
    {
    	return getRecordComparator(def, lf, null, ascending);	
    }

    private static int[] resolveFields(GenericDef def, int lfn, String[] fields)
    {
    	int[] fieldIndexes;

    	if (fields==null)
    	{
    		int fieldCount = def.getNrOfFields(lfn);

    		fieldIndexes = new int[fieldCount];

    		for (int i=0; i < fieldCount; i++)
    			fieldIndexes[i] = i;
    	}
    	else
    	{
			fieldIndexes = new int[fields.length];

			for (int i=0; i < fields.length; i++)
			{
	    		int fieldIndex = def.getFieldIndex(fields[i], lfn);

				// A name not found as given is retried with the file prefix (the first two
				// characters of the first field name) in front. If that also fails, a
				// RuntimeException with FND0137 is thrown.
				if (fieldIndex < 0)	{
					fieldIndex = def.getFieldIndex(def.getPrefix()+fields[i], lfn);
					if (fieldIndex < 0) {
						String tableName = def.getClass().getName();
						int idx = tableName.indexOf("mvx.db.def.d");
						if (idx != -1)
							tableName = tableName.substring("mvx.db.def.d".length());
						throw new RuntimeException(FNDMessage.FND0137(fields[i] , tableName + def.getLFName(lfn)));
					}
				}

	    		fieldIndexes[i] = fieldIndex;
			}
		}

		return fieldIndexes;
    }
    
    public static Comparator getRecordComparator(final GenericDef def, String lf, String[] fields, boolean ascending)
    {
    	final int lfn = def.getLFNumber(lf);

    	if (lfn < 0) {
			String tableName = def.getClass().getName();
			int idx = tableName.indexOf("mvx.db.def.d");
			if (idx != -1)
				tableName = tableName.substring("mvx.db.def.d".length());
			throw new RuntimeException(FNDMessage.FND0138(tableName , lf));
		}
		
		final int[] fieldIndexes = fields==null ? null : resolveFields(def, lfn, fields);
		
    	if(ascending)
    	{
    		return new Comparator() {
				public int compare(Object o1, Object o2) {
					MvxRecord r1 = (MvxRecord) o1;
					MvxRecord r2 = (MvxRecord) o2;
					
					return GenericDef.internalCompare(r1, r2, def, lfn, fieldIndexes);
				}    			
			};
    	}
    	else
    	{
    		return new Comparator() {
				public int compare(Object o1, Object o2) {
					MvxRecord r1 = (MvxRecord) o1;
					MvxRecord r2 = (MvxRecord) o2;
					
					return GenericDef.internalCompare(r2, r1, def, lfn, fieldIndexes);
				}    			
			};
    	}
    }
    
    public static Comparator getIndexComparator(final GenericDef def, String lf, boolean ascending)
    {
    	final int lfn = def.getLFNumber(lf);
    	
    	if (lfn < 0) {
			String tableName = def.getClass().getName();
			int idx = tableName.indexOf("mvx.db.def.d");
			if (idx != -1)
				tableName = tableName.substring("mvx.db.def.d".length());
			throw new RuntimeException(FNDMessage.FND0138(tableName , lf));
		}
		
    	if(ascending)
    	{
    		return new Comparator() {
				public int compare(Object o1, Object o2) {
					MvxRecord r1 = (MvxRecord) o1;
					MvxRecord r2 = (MvxRecord) o2;
					
					// Orders by the LF's key fields, each with its own sort order.
					return GenericDef.compRecord(r1.getContents(), r2.getContents(), lfn, null, def);
				}    			
			};
    	}
    	else
    	{
    		return new Comparator() {
				public int compare(Object o1, Object o2) {
					MvxRecord r1 = (MvxRecord) o1;
					MvxRecord r2 = (MvxRecord) o2;
					
					return GenericDef.compRecord(r2.getContents(), r1.getContents(), lfn, null, def);
				}    			
			};
    	}
    }
    
    public static boolean isEqual(MvxRecord rec1, MvxRecord rec2, GenericDef def, int lfn)
    {
        return compare(rec1, rec2, def, lfn)==0;
    }
    
    public static int compare(MvxRecord rec1, MvxRecord rec2, GenericDef def, int lfn)
    {
    	return internalCompare(rec1, rec2, def, lfn, null);
    }
    
    public static int compare(MvxRecord rec1, MvxRecord rec2, GenericDef def, int lfn, String[] fields)
    {
    	return internalCompare(rec1, rec2, def, lfn, resolveFields(def, lfn, fields));    	
	}

	/**
	 * Null records sort first. Fields are compared ascending, in record order or in the order of
	 * fieldIndexes. The descending comparators swap the arguments instead.
	 */
	private static int internalCompare(MvxRecord rec1, MvxRecord rec2, GenericDef def, int lfn, int[] fieldIndexes)
    {
    	// nulls AND nulls!   	
    	if (rec1==null && rec2==null)
    		return 0;
    		
    	if (rec1==null)
    		return -1;
    		
    	if (rec2==null)
    		return 1;
    	
    	byte[] buff1=rec1.getContents();
    	byte[] buff2=rec2.getContents();
    	
    	// Records of different length are ordered by their length
        if (buff1.length!=buff2.length)
	            return buff1.length-buff2.length;
	    
        int nrOfFields = fieldIndexes==null ? def.getNrOfFields(lfn) : fieldIndexes.length;
                
        for (int i=0; i < nrOfFields; i++)
        {
        	int fieldIndex = fieldIndexes==null ? i : fieldIndexes[i];
        	
            int comp;
            
            int fieldPos = def.getFieldOffset(fieldIndex, lfn);
            int type=def.getFieldType(fieldIndex, lfn);
            int length = def.getFieldLength(fieldIndex, lfn);
            
            switch (type) 
            {                               
                case _DB_TYPE_CHAR_:                
                    comp =  compareTypeChar(buff1, buff2, fieldPos, fieldPos, length*2, 0);                    
                    break;

                case _DB_TYPE_DECIMAL_:                 	
					comp =  compareTypeDecimal(buff1, buff2, fieldPos, fieldPos, length/2+1, 0);
                    break;

                case _DB_TYPE_BLOB_:
                	// BLOB fields compare length bytes as unsigned values.
                	comp =  compareTypeBinary(buff1, buff2, fieldPos, fieldPos, length, 0);
                    break;
                    
	           default: comp = 0; break;
			}
        
            if (comp!=0)
                return comp;                
        }
        
        return 0;
    }
  /** Compare the first nrKeys or all keys (nrKeys not specified) in two records. */
  public static int compRecord(byte[] buff1, byte[] buff2, int lfn, int[] oQueryLF, GenericDef DBDef)
  {
      return compRecord(buff1, buff2, lfn, oQueryLF, -1, DBDef);
  }

  public static int compRecord(byte[] buff1, byte[] buff2, int lfn, int nrKeys, GenericDef DBDef)
  {
      return compRecord(buff1, buff2, lfn, null, nrKeys, DBDef);
  }

  /*******************************************************************
  METHOD: compRecord
  PARAMETER: buff1, buff2, lfn in DBformat
  RETURNVALUE: -1 (buff1<buff2), or 1 (buff1>buff2) or 0 (buff1=buff2)
  COMMENT:    Unicode compatible method
  *******************************************************************/
  private static int compRecord(byte[] buff1, byte[] buff2, int lfn, int[] oQueryLF, int nrKeys, GenericDef DBDef)
  {
      int nrOfKeys;
      if (buff1 == null || buff2 == null) return 0;
      int comp = 0;
      if (oQueryLF==null) {
        if (nrKeys < 0)
          nrOfKeys = DBDef.getNrOfKeysInLF(lfn);
        else
          nrOfKeys = nrKeys;
      }
      else
      {
        // With an explicit field list, an LF without key fields compares as less. The listed
        // fields are compared ascending at the same offset in both records.
        if (DBDef.getNrOfKeysInLF(lfn) == 0) {
            return -1;
        }
        nrOfKeys = oQueryLF.length;
      }
      int type, field, buff1FieldPos, buff2FieldPos, length;
      int sortOrder;
      for (int i = 0; i < nrOfKeys; i++)
      {
          if (oQueryLF==null) {
            sortOrder = (DBDef.getKeySortorder(lfn,i));
            field     = DBDef.getKeyPtr(lfn,i);
            buff1FieldPos = DBDef.getFieldOffset(field,lfn);
            type      = DBDef.getKeyType(lfn,i);
          }
          else
          {
            // Fields given by oQueryLF are always compared in ascending order
            sortOrder = DB_TYPE_ASC;
            field     = oQueryLF[i];
            buff1FieldPos = DBDef.getFieldOffset(field,lfn);
            type      = DBDef.getFieldType(oQueryLF[i],lfn);
          }
          switch (type)
          {
          case _DB_TYPE_CHAR_:
              if (oQueryLF==null)
                  length = 2 * DBDef.getKeyLength(lfn,i);
              else
                  length = 2 * DBDef.getFieldLength(oQueryLF[i],lfn);
              buff2FieldPos = buff1FieldPos;
              comp = compareTypeChar(buff1, buff2, buff1FieldPos, buff2FieldPos,
                                     length, sortOrder);
              break;
          case _DB_TYPE_DECIMAL_:
              if (oQueryLF==null)
                  length  = ((DBDef.getKeyLength(lfn,i) >> 1) + 1);
              else
                  length  = ((DBDef.getFieldLength(oQueryLF[i],lfn) >> 1) + 1);
              buff2FieldPos = buff1FieldPos;
              comp = compareTypeDecimal(buff1, buff2, buff1FieldPos, buff2FieldPos,
                                             length, sortOrder);
          }
          if (comp != 0)
              return comp;
      }
      return 0;
  }

    /**
     *
     * compFieldAndRecord - Compares one field of a record with a key value
     *  @param buff a <code>byte []</code> the record
     *  @param fieldNr a <code>int</code> Field
     *  @param lfn a <code>int</code> logical file
     *  @param key a <code>byte []</code> The array to compare i.e. scan value
     *  @param fullRecLength a <code>boolean</code> True eq all chars, False eq like
     *  @param DBDef the database definition
     *
     * @return an <code>int</code> 0 if equal, otherwise the comparison result
     */
    public static int compFieldAndRecord(byte[] buff, int fieldNr, int lfn,
                                         byte[] key, boolean fullRecLength,
                                         GenericDef DBDef)
    {
        int length = 0;
        int comp = 0;
        if (buff == null) return 0;
        int type;
        int fieldPos = DBDef.getFieldOffset(fieldNr, lfn);
        type  = DBDef.getFieldType(fieldNr, lfn);
        if (key != null)
        {
            switch (type)
            {
                case _DB_TYPE_CHAR_:
                    length  = 2 * DBDef.getFieldLength(fieldNr,lfn);
                    // The key value is read from offset 0.
                    if (fullRecLength)
                        comp = compareTypeChar(buff,key,fieldPos,0,length,0);
                    else
                        comp = evalLike(buff,key,fieldPos,0,length,false);
                    break;
                case _DB_TYPE_DECIMAL_:
                    length  = ((DBDef.getFieldLength(fieldNr,lfn) >> 1) + 1);
                    // For a like comparison on a decimal, only as many bytes as the key holds are
                    // compared.
                    if (!fullRecLength) length = key.length;
                    comp = compareTypeDecimal(buff,key,fieldPos,0,length,0);
                    break;
            }
            if (comp != 0)
                return comp;
        }
        return 0;
    }

    /**
     *
     * checkSelectOmitValues - Checks current record against SelectOmit
     * @param lfn the logical file
     * @param record the record
     * @param DBDef the database definition
     * @return a <code>boolean</code> True if current record match filter
     *                                 False current record does not match filter
     */
    public static boolean checkSelectOmitValues(
        int lfn,
        byte[] record,
        GenericDef DBDef
        )
    {
      if (!DBDef.isSelectOmit(lfn))
          return true;
      
      int[] metaData = DBDef.getSelectOmitMetadataS(lfn);
      if (metaData != null) {
        boolean returnValue =  false;
        byte[] bufferValue = null;
        int selectOmit = -1;
        int selectOmitInObject = -1;
        int fieldIndex;
        int operator;
        int comp;
        boolean lastOperationInSelect = false;

        // Entries form groups. A SELECT_OR or OMIT entry opens a group, and the AND entries after
        // it belong to that group. selectOmitInObject keeps the type that opened the current
        // group, so AND entries inherit select or omit. An AND entry is only evaluated while
        // returnValue is already true. The method returns true as soon as a group ends with
        // returnValue true.
        for(int i = 0; i < metaData.length; i++)
        {
          fieldIndex = (metaData[i] >> 16) & 0xfff;
          bufferValue = DBDef.getSelectOmitBufferS(lfn,i);
          operator = (metaData[i] >> 2) & 0x3f;
          selectOmit = metaData[i] & 0x3;
          selectOmitInObject = selectOmit == 0 ? selectOmitInObject : selectOmit;
          // A group ends at the last entry or when the next entry is not an AND. Once set, the
          // flag stays set for the rest of the loop.
          if(i == metaData.length -1 || (metaData[i+1] & 0x3)!=0)
            lastOperationInSelect = true;

          if ((selectOmit != AND) || returnValue)
          {
            comp = compFieldAndRecord(record, fieldIndex, lfn,
                      bufferValue, operator == LIKE ? false : true, DBDef);
            // comp gives the record field relative to the value: 1 greater, 0 equal, -1 less. Each
            // case accepts the operators that hold for that result. EQUAL is 0 and cannot be
            // tested by mask, so it has its own test. A match only sets returnValue when the group
            // is not an omit.
            switch (comp)
            {
      	      case 1:
      		      if ((operator & (NOT_EQUAL + GREATER + GREATER_OR_EQUAL)) != 0)
      		        returnValue |= selectOmitInObject != OMIT;
      		      break;
      	      case 0:
      		      if (operator == EQUAL || (operator & (LESS_OR_EQUAL + GREATER_OR_EQUAL + LIKE)) != 0)
      		        returnValue |= selectOmitInObject != OMIT;
      		      break;
      	      case -1:
      		      if ((operator & (NOT_EQUAL + LESS + LESS_OR_EQUAL)) != 0)
      		      returnValue |= selectOmitInObject != OMIT;
      		      break;
            }

	          if (lastOperationInSelect && returnValue)
	            return true;
          }
        }
        return returnValue;
      }
      else
          return true;
    }

    private static class Token {
      Token(String tok) {
        // Single-character operators only; anything other than '|', '&' or '(' is taken as ')'.
        if (tok.charAt(0) == '|')
          type = OR;
        else if (tok.charAt(0) == '&')
          type = AND;
        else if (tok.charAt(0) == '(')
          type = LPAR;
        else
          type = RPAR;
      }

      /**
       * The condition is evaluated while the token is built, so every field operation in the scan
       * is evaluated even when the result is not needed.
       */
      Token(String field, String op, String values, int lfn, byte [] rec, GenericDef def) {
        MvxStringTokenizer tok = new MvxStringTokenizer(values, ",");

        String [] valArray;
        int tokenCount = tok.countTokens();
        valArray = new String[tokenCount];

        for (int i =0; i < tokenCount; i++) valArray[i] = tok.nextToken();
        type = EXP;
        expVal =evalRecord(lfn, rec, def, Integer.parseInt(field,10), op.charAt(0), valArray);
      }

      public String toString() {
        switch (type) {
          case AND:
            return "&";
          case OR:
            return "|";
          case RPAR:
            return ")";
          case LPAR:
            return "(";
          case EXP:
            return String.valueOf(expVal);
          default:
            return "";
        }
      }

      static final int LPAR = 10;
      static final int RPAR = 11;
      static final int AND  = 2;
      static final int OR   = 3;
      static final int EXP  = 4;

      final int type;
      boolean expVal;
    }

    /**
     * pop and peek return null on an empty stack.
     */
    private static class TokenStack extends ArrayList {
      public Token peek() {
        if (isEmpty()) return null;
        return (Token)get(size() - 1);
      };

      public Token pop() {
        if (isEmpty()) return null;
        return (Token)remove(size() - 1);
      }

      public void push(Token t) {
        add(t);
      }

    }

    /**
     * Checks current record in EBCDIC format against scans, supports parenthesis.
     */
    public static boolean checkFieldSelectionScanVals(
      int lfn,
      MvxString scanStr,
      byte[] rec,
      GenericDef def)
    {
      String scan = scanStr.toString();
      Token nextToken;
      String lookahead;
      MvxStringTokenizer strTok = new MvxStringTokenizer(scan, "\t");

      // The first tab-separated token is skipped. A field operation takes three tokens: the field
      // index, the op code character for evalRecord, and comma-separated values.
      strTok.nextToken();
      TokenStack parseStack = new TokenStack();

      while (strTok.hasMoreTokens()) {
        lookahead = strTok.nextToken();
        if (lookahead.charAt(0) != '|' && lookahead.charAt(0) != '&'
            && lookahead.charAt(0) != '(' && lookahead.charAt(0) != ')') { // field operation
          nextToken = new Token(lookahead, strTok.nextToken(), strTok.nextToken(), lfn, rec, def);
        }
        else {
          nextToken = new Token(lookahead);
        }

        switch (nextToken.type) {
          case Token.AND:
          case Token.OR:
          case Token.LPAR:
            parseStack.push(nextToken);
            continue;
          case Token.EXP:
            break;
          case Token.RPAR:
            // On ')' the value inside the parentheses is popped, the '(' under it is discarded,
            // and that value then goes on as an operand.
            nextToken = parseStack.pop();
            parseStack.pop(); // left parenthesis
            break;
          default:
            continue;
        }

        Token top = parseStack.peek();
        if (top == null) {
          parseStack.push(nextToken);
          continue;
        }

        // Token types are ordered AND 2 < OR 3 < EXP 4 < LPAR 10 < RPAR 11. An operand arriving on
        // '(' is pushed. An operand arriving on '&' or '|' pops the operator and folds into the
        // operand below it. The expression is therefore evaluated strictly left to right, without
        // AND binding tighter than OR: a | b & c is (a | b) & c.
        if (nextToken.type < top.type) { // top is a left parenthesis
          parseStack.push(nextToken);
          continue;
        }
        else if (nextToken.type > top.type) {
          parseStack.pop();
          Token operand = parseStack.peek();
          if (top.type == Token.AND)
            operand.expVal = operand.expVal && nextToken.expVal;
          else /* top.type == Token.OR */
            operand.expVal = operand.expVal || nextToken.expVal;
        }
     }
     return parseStack.pop().expVal;

  }

  /**
   * High level abstraction for evaluating record for tokens.
   * @param lfn The file to read records from.
   * @param rec The record to use.
   * @param def The databasedefinition to use.
   * @param fieldName The index of the field to check.
   * @param op The operation code.
   * @param valArray The values to compare with.
   * @return boolean result from evaluation.
   */
  public static boolean evalRecord (
    int lfn,
    byte [] rec,
    GenericDef def,
    int fieldName,
    char op,
    String[] valArray
  ) {
    // Op codes: '0' EQ, '1' NE, '2' like, '3' GT, '4' GE, '5' LT, '6' LE. 'A' to 'G' are the same
    // set with upper set, except that 'E' is GE and 'F' is LT. upper only changes the like case
    // 'C'. 'H' is an inclusive range from valArray[0] to valArray[1]. 'I' is true when any value
    // is equal. Unknown codes pass.
    switch (op) {
      case '0':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, false, def) == 0;
      case '1':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, false, def) != 0;
      case '2':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], false, false, def) == 0;
      case '3':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, false, def) > 0;
      case '4':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, false, def) >= 0;
      case '5':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, false, def) < 0;
      case '6':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, false, def) <= 0;
        
      case 'A':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, true, def) == 0;
      case 'B':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, true, def) != 0;
      case 'C':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], false, true, def) == 0;
      case 'D':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, true, def) > 0;
      case 'F':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, true, def) < 0;
      case 'E':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, true, def) >= 0;
      case 'G':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, true, def) <= 0;
        
      case 'H':
        return compFieldAndRecord(rec, fieldName, lfn, valArray[0], true, false, def) >= 0 &&
               compFieldAndRecord(rec, fieldName, lfn, valArray[1], true, false, def) <= 0;

      case 'I':
        for(int i = 0; i < valArray.length; i++)
        {
          if(compFieldAndRecord(rec, fieldName, lfn, valArray[i], true, false, def)== 0) return true;
        }
        return false;
      default:
        return true;
    }
  }

    public static boolean checkScanVals(int lfn, MvxString scanStr,
                                        byte[] rec, GenericDef def)
    {
        String scan = scanStr.toString();
        MvxStringTokenizer strTok = new MvxStringTokenizer(scan, "\t");
        // Tokens come in triples of field index, operator and value; leftover tokens are ignored.
        // Every condition must hold. A trailing 'U' on the operator only affects LK, where the
        // record value is upper-cased. An unknown operator passes.
        int nrOfFields = strTok.countTokens() / 3;
        int[] scanFields = new int[nrOfFields];
        String[] scanOp = new String[nrOfFields];
        String[] scanVals = new String[nrOfFields];

        for (int i=0; i < nrOfFields; i++) {
            scanFields[i] = Integer.parseInt(strTok.nextToken());
            scanOp[i] = strTok.nextToken();
            scanVals[i] = strTok.nextToken();
        }

        for (int i=0; i < scanFields.length; i++)
        {
            if (scanOp[i].startsWith("EQ"))
            {
                if (compFieldAndRecord(rec, scanFields[i], lfn, scanVals[i],
                            true, scanOp[i].charAt(scanOp[i].length() - 1)=='U', def) != 0)
                    return false;
            }
            else if (scanOp[i].startsWith("NE"))
            {
                if (compFieldAndRecord(rec, scanFields[i], lfn, scanVals[i],
                            true, scanOp[i].charAt(scanOp[i].length() - 1)=='U', def) == 0)
                    return false;
            }
            else if (scanOp[i].startsWith("LK"))
            {
                if (compFieldAndRecord(rec, scanFields[i], lfn, scanVals[i],
                            false, scanOp[i].charAt(scanOp[i].length() - 1)=='U', def) != 0)
                    return false;
            }
            else if (scanOp[i].startsWith("GT"))
            {
                if (compFieldAndRecord(rec, scanFields[i], lfn, scanVals[i],
                            true, scanOp[i].charAt(scanOp[i].length() - 1)=='U', def) <= 0)
                    return false;
            }
            else if (scanOp[i].startsWith("GE"))
            {
                if (compFieldAndRecord(rec, scanFields[i], lfn, scanVals[i],
                            true, scanOp[i].charAt(scanOp[i].length() - 1)=='U', def) < 0)
                    return false;
            }
            else if (scanOp[i].startsWith("LT"))
            {
                if (compFieldAndRecord(rec, scanFields[i], lfn, scanVals[i],
                            true, scanOp[i].charAt(scanOp[i].length() - 1)=='U', def) >= 0)
                    return false;
            }
            else if (scanOp[i].startsWith("LE"))
            {
                if (compFieldAndRecord(rec, scanFields[i], lfn, scanVals[i],
                            true, scanOp[i].charAt(scanOp[i].length() - 1)=='U', def) > 0)
                    return false;
            }
        }
        return true;
    }


  private static int evalLike(byte []buff1, byte []buff2,
                              int buff1FieldPos, int buff2FieldPos,
                              int length, boolean upper)
  {
      char[] c1 = new char[length / 2];
      char[] c2 = new char[length / 2];

      MvxLang.getCharsFromBytes(c1, 0, length / 2, buff1, buff1FieldPos);
      MvxLang.getCharsFromBytes(c2, 0, length / 2, buff2, buff2FieldPos);
      String s1 = new String(c1);
      String s2 = new String(c2);
      // Strip trailing blanks of buff2, keeping any leading blanks:
      String s3 = s2.trim();
      int i = s2.indexOf(s3);  // Number of leading blanks
      if (i > 0)
        s2 = s2.substring(0, i + s3.length());
      else
        s2 = s3;
      // Do the same for s1
      String s4 = s1.trim();
      i = s1.indexOf(s4);
      if (i > 0)
        s1 = s1.substring(0, i + s4.length());
      else
        s1 = s1.trim();

      if(upper)
        s1 = s1.toUpperCase();
      // The wildcards % and _ are turned into * and ? before MvxUtil.match. upper applies to the
      // record value only; the pattern is left as given.
      s2 = s2.replace('%','*');
      s2 = s2.replace('_','?');
      if (MvxUtil.match(s2, s1,false)) return 0;
      return -1;
  }


  /**
   * Compare one field and a record or a portion of a record, considering types and sorting options.
   * @param buff The record.
   * @param fieldNr The field number to compare with.
   * @param lfn The file lfn.
   * @param value String value to match against.
   * @param fullRecLength <b>true</b> if full field length comparison shall be
   * performed, <b>false</b> if length of the <code>key</code> may be shorter,
   * resulting a "like" condition.
   * @param upper <b>true</b> to upper-case the record value in a "like" condition.
   * @param DBDef The database definition.
   * @return An int less than zero if the record is "less than" the field value,
   * zero if they're "equal" and an int greater then zero "greater than" field
   * value.
   */
  private static int compFieldAndRecord(byte[] buff, int fieldNr, int lfn,
                                        String value, boolean fullRecLength, boolean upper,
                                        GenericDef DBDef)
  {
      int length = 0;
      int comp = 0;
      if (buff == null) return 0;
      int type;
      int fieldPos = DBDef.getFieldOffset(fieldNr, lfn);
      type  = DBDef.getFieldType(fieldNr, lfn);
      byte[] key = fieldToByte(lfn, fieldNr, type, value, DBDef);
      if (key != null)
      {

          switch (type)
          {
              case _DB_TYPE_CHAR_:
                  length  = 2 * DBDef.getFieldLength(fieldNr,lfn);
                  if (fullRecLength)
                      comp = compareTypeChar(buff,key,fieldPos,0,length,0);
                  else
                      comp = evalLike(buff,key,fieldPos,0,length, upper);
                  break;
              case _DB_TYPE_DECIMAL_:
                  length  = ((DBDef.getFieldLength(fieldNr,lfn) >> 1) + 1);
                  // As in the byte-array overload, a like comparison on a decimal covers only the
                  // converted value's bytes.
                  if (!fullRecLength) length = key.length;
                  comp = compareTypeDecimal(buff,key,fieldPos,0,length,0);
                  break;
          }
          if (comp != 0)
              return comp;
      }
      return 0;
  }

  /**
   * Decimals with decimals go through double, up to 9 digits through int, and 10 or more through
   * long. The value is trimmed first, and non-numeric text throws NumberFormatException.
   */
  private static byte[] fieldToByte(int lfn, int fieldNr, int type, String value, GenericDef DBDef)
  {
      byte[] retVal = null;
      int length = 0;
      switch (type)
      {
      case _DB_TYPE_CHAR_:
          length = DBDef.getFieldLength(fieldNr,lfn);
          retVal= new byte[length * 2];
          MvxLang.setStringToBytes(retVal,0,value,length);
          break;
      case _DB_TYPE_DECIMAL_:
          int nrOfDecs = DBDef.getFieldNrOfDecimals(fieldNr, lfn);
          int nrOfDigits = DBDef.getFieldLength(fieldNr,lfn);
          
          length = nrOfDigits / 2 + 1;
          retVal = new byte[length];
          
          if (nrOfDecs > 0) {
              double val = Double.parseDouble(value.trim());
              MvxLang.setDoubleToBytes(retVal, 0, val, nrOfDigits, nrOfDecs);
          } else {
              if (nrOfDigits >= 10)
              {
                  long val = Long.parseLong(value.trim(), 10);
                  MvxLang.setLongToBytes(retVal, 0, val, nrOfDigits);
              } else
              {
                  int val = Integer.parseInt(value.trim(), 10);
                  MvxLang.setIntToBytes(retVal, 0, val, nrOfDigits);
              }
          }
          break;
      }
      return retVal;
  }

  /*
   * Get program which maintains this MDB. 
   * 
   *  @return a <code>String</code> value with the name of the program.
   */
  public String getMaintainedByPgm()
  {
    return null;
  }

  /*
   * Get the name of the function to use when archiving
   */
  public String getArchivingFunction()
  {
    return null;
  }

  /*
   * Get a counter function to use when deleting records from this MDB.
   */
  public String getMassDeleteFunction()
  {
    return null;
  }

    /**
     * Get a suitable header for a list in this MDB.
     * @return a Header value for use by script parsers.
     */
  public String getProgramHeading()
  {
    return null;
  }

	static {
	    conversionTable = EBCDICCodePage.getCodePage();
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/38 $";
}
