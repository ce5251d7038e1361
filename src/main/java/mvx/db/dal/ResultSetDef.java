/*
 * Describes the layout of a query's result records in one of two ways: it hands every field lookup
 * to a GenericDef for one logical file index, or it keeps its own array of fields, each packed
 * into a long. The packed array can be built from a field selection over a GenericDef, a compact
 * string, parallel type/length/decimal arrays, or ready-packed longs, and each of these builders
 * also computes the record size. Byte widths follow one rule: alpha fields take two bytes per
 * position, numeric fields length/2+1 bytes, and binary fields length bytes. The getters decode
 * the same bit layout that getFlyingDefBuffer writes, so the two must change together.
 */
package mvx.db.dal;

import mvx.db.common.GenericDef;

/**
 * ResultSetDef defines the format of the records that are returned by a query.
 * The definition is either taken from a generic definition and a logical file,
 * or given as a "flying definition" where each field is packed into a long.
 */

public class ResultSetDef implements IResultSetDef {
	
	/**
	 * When non-null, every getter delegates to it and the packed fields are ignored; only
	 * init(GenericDef,int) sets it.
	 */
	private GenericDef def = null;
	private int lf = -1;
	private long[] fields = null;
	private int nrOfFields = 0;
	private int recordSize = 0;
    /**
     * Set only by the selection constructor; it is the caller's own array, which init may have
     * modified.
     */
    private byte[] selection = null;
	   
    public ResultSetDef(GenericDef def,int lf) {
        init(def,lf);
    }

    public ResultSetDef(GenericDef def,int lf, byte[] selection) {
        init(def,lf,selection);
    }

    public ResultSetDef(String flyingDef){
        init(flyingDef);
    }

    public ResultSetDef(int[] type,int[] length, int[] decimals){
        init(type,length,decimals);
    }
    
    public ResultSetDef(long[] fields){
        init(fields);
    }
    
    public void init(GenericDef def,int lf) {
        this.def = def;
        this.lf  = lf;
    }

    /**
     * Creates the field buffer for the selected fields. Key fields of the LF
     * that are not selected are added to the selection.    
     */
    public void init(GenericDef def,int lf,byte[] selection) {
    	int nrKeyFields=def.getNrOfKeysInLF(lf);
    	int nrKeyFieldsFound=0;
    	// One slot per key field of the logical file, set to 1 when that key is among the selected
    	// fields.
    	int[] keyVals=new int[nrKeyFields];
    	boolean found=false;
    	for (int i=0;i<selection.length;i++) {
    		found=false;
    		// Values above 1 mark a selected field; nrOfFields counts them, starting from its
    		// current value rather than from zero.
    		if (selection[i]>1) {
    			nrOfFields++;
    			for (int j=0;j<nrKeyFields && !found;j++) {
    				if (def.isKeyField(lf,i)) {
    					found=true;
    					keyVals[def.getKeyFieldIndex(lf,i)]=1;
    					nrKeyFieldsFound++; 
    				}	
    			}
    		}
    	}
		// Each key field that was not selected is given selection value 2, so it is laid out like
		// a selected field; this changes the array the caller passed in.
		if (nrKeyFields > nrKeyFieldsFound ) {
			for (int i=0;i<keyVals.length;i++){
				if (keyVals[i]==0) {
					selection[def.getKeyPtr(lf,i)]=2;
					nrOfFields++;
				}
			}
		}
        this.selection=selection; 

		// Fields are laid out in selection order, with each offset taken from the running
		// recordSize; for example, an alpha field of length 10 at offset 0 places the next field
		// at offset 20.
		fields=new long[nrOfFields];
		recordSize=0;
		int nrFieldsSet=0;
		for (int i=0;i<selection.length; i++) {
			if (selection[i]>1) {
				fields[nrFieldsSet]=this.getFlyingDefBuffer(
					recordSize,
					def.getFieldLength(i,lf),
					def.getFieldNrOfDecimals(i,lf),
					def.getFieldType(i,lf)
				);
				// Numeric width is length/2+1, so length 7 takes 4 bytes; a type other than 0, 1
				// or 3 adds no bytes.
				switch (def.getFieldType(i,lf)) {
					case 0:
						recordSize+=def.getFieldLength(i,lf)*2;
						break;
					case 1:
						recordSize+=def.getFieldLength(i,lf)/2+1;
						break;
					case 3:
						recordSize+=def.getFieldLength(i,lf);
						break;
				}
				nrFieldsSet++;
			}	
		}
    }

    
    public void init(String flyingDef){
        recordSize=0;
        int i=0;
        int length=0;
        int decimals=0;
        int type=0;
		int index=0;
        // Each field takes five characters, a type letter then four digits; "S0010I0005" gives
        // alpha length 10 at offset 0 (recordSize 20), then numeric length 5 at offset 20
        // (recordSize 23).
        nrOfFields=flyingDef.length()/5;
        fields=new long[nrOfFields];
        for (int j=0; j<nrOfFields; j++) {
            length=0;
            decimals=0;
            switch (flyingDef.charAt(index)) {
                // 'C' is a one-position alpha field; its four following characters are skipped,
                // not read.
                case 'C' : type=0;
                         type=0;
                         length=1;
                         index+=5;
                         fields[j]=getFlyingDefBuffer(recordSize,length,decimals,type);
                         recordSize+=length*2;
                         break;
                case 'S' : index++;
                                type=0;
                                for (i=0;i<4;i++) {
                                    // Digits are read as decimal by subtracting '0'; the
                                    // characters are not checked to be digits.
                                    length=length*10+flyingDef.charAt(index+i)-'0';
                                } 
                                index+=4;
                                fields[j]=getFlyingDefBuffer(recordSize,length,decimals,type);
                                recordSize+=length*2;
                                break;
                case 'B' : index++;
                                type=3;
                                for (i=0;i<4;i++) {
                                    length=length*10+flyingDef.charAt(index+i)-'0';
                                } 
                                index+=4;
                                fields[j]=getFlyingDefBuffer(recordSize,length,decimals,type);
                                recordSize+=length;
                                break;
                case 'I' : index++;
                                type=1;
                                for (i=0;i<4;i++) {
                                    length=length*10+flyingDef.charAt(index+i)-'0';
                                } 
                                index+=4;
                                fields[j]=getFlyingDefBuffer(recordSize,length,decimals,type);
                                recordSize+=length/2+1;
                                break;
                case 'L' : index++;
                                type=1;
                                for (i=0;i<4;i++) {
                                    length=length*10+flyingDef.charAt(index+i)-'0';
                                } 
                                index+=4;
                                fields[j]=getFlyingDefBuffer(recordSize,length,decimals,type);
                                recordSize+=length/2+1;
                                break;
                case 'D' : index++;
                                type=1;
                                // 'D' splits its four digits into a two-digit length and a
                                // two-digit decimal count, so "D0702" is numeric length 7 with 2
                                // decimals, taking 4 bytes.
                                for (i=0;i<2;i++) {
                                    length=length*10+flyingDef.charAt(index+i)-'0';
                                } 
                                index+=2;
                                for (i=0;i<2;i++) {
                                    decimals=decimals*10+flyingDef.charAt(index+i)-'0';
                                } 
                                index+=2;
                                fields[j]=getFlyingDefBuffer(recordSize,length,decimals,type);
                                recordSize+=length/2+1;
                                break;
            }
        }
    }
    
    public void init(int[] type,int[] length, int[] decimals){
        nrOfFields=type.length;
        int offset=0;
        fields=new long[nrOfFields];
        for (int i=0; i<nrOfFields; i++) {
			fields[i] = getFlyingDefBuffer(offset,length[i],decimals[i],type[i]);
			if (type[i]==0) {
			    offset+=length[i]*2;
			} else if (type[i]==1) {
			    offset+=(length[i]/2)+1;
			} else if (type[i]==3) {
			    offset+=(length[i]);
			}
			
		}
		// The running offset after the last field is the record size.
		recordSize=offset;
		
    }
    
    public void init(long[] fields) {
        this.fields=fields;
        nrOfFields=fields.length;
        recordSize=0;
        for (int i=0; i<nrOfFields; i++) {
            // Decodes type, length and offset the same way the getters do; recordSize becomes the
            // largest field end, not a sum, so fields may come in any order. For example, an alpha
            // field at offset 30 with length 4 ends at 38.
            int t=(int) (fields[i]>>>62);
            int l=(int) (fields[i] & 0xffff);
            int end=((int) (fields[i] >>> 16) & 0xffff)+(t==0 ? l*2 : (t==1 ? l/2+1 : l));
            if (end>recordSize) {
                recordSize=end;
            }
        }
    }

    
    public void clear() {
    	this.fields=null;
    	this.def=null;
    	this.lf=-1;
    }
    
	public int getNrOfFields() {
		// With a GenericDef set, the count comes from the logical file, not from nrOfFields.
		if (def!=null) {
			return this.def.getNrOfFields(this.lf);
		} else {
			return nrOfFields;
		}
	}
	
	
	public int getFieldType(int fieldIndex) {
		if (def!=null) {
			return this.def.getFieldType(fieldIndex,this.lf);
		} else {
			return (int) (this.fields[fieldIndex]>>>62);
		}
	}

	
	public int getFieldLength(int fieldIndex) {
		if (def!=null) {
			return this.def.getFieldLength(fieldIndex,this.lf);
		} else {
			return (int) (this.fields[fieldIndex] & 0xffff);
		}
	}

	
	public int getFieldOffset(int fieldIndex) {
		if (def!=null) {
			return this.def.getFieldOffset(fieldIndex,this.lf);
		} else {
			// The offset is held in 16 bits, so only offsets up to 65535 decode back unchanged.
			return (int) (this.fields[fieldIndex] >>> 16) & 0xffff;
		}
	}

	
	public int getFieldNrOfDecimals(int fieldIndex) {
		if (def!=null) {
			return this.def.getFieldNrOfDecimals(fieldIndex,this.lf);
		} else {
			// Decimals are read from four bits, so only counts 0 to 15 survive the round trip
			// through getFlyingDefBuffer.
			return (int) (this.fields[fieldIndex] >>> 32) & 0xf;
		}
	}
	
	public int getRecordSize() {
		if (def!=null) {
			return this.def.getRecordSize(this.lf);
		} else {
			return recordSize;
		}		
	}	
	
	
	public long[] getFieldBuffer(){
		if (def!=null) {
			return this.def.getFieldBuffer(lf);
		} else {
			return this.fields;
		}
	}
	
    /**
     * Null unless the selection constructor was used.
     */
    public byte[] getSelection() {
        return selection;
    }
	
	/**
	 * Packs a field definition into a long: length in bits 0-15, offset from
	 * bit 16, decimals from bit 32 and the type in the two top bits. Returns -1
	 * for types other than alpha (0), numeric (1) and binary (3).
	 */
	public static long getFlyingDefBuffer(int offset,int length,int nrOfDecimals,int dataType) {
		// For example, offset 20, length 5, 2 decimals, numeric gives (20<<16)|5, with 2<<32 and
		// the top-bit pattern 01 added; the type decodes through >>>62 as 0, 1 or 3.
		long value=((long) offset<<16)|length;
		switch (dataType) {
			case 0:
				value=value|0L;
				break;
			case 1:
				value=value|0x4000000000000000L|((long)nrOfDecimals<<32);
				break;
			case 3:
				value=value|0xC000000000000000L;
				break;
			default:
				return -1;
		} 
		return value;
	}

	public static String version="$Revision: /main/DEV_12/SP_12.4.6/2 $";

  static { DALObjectFactory.registerClass("mvx.db.dal.ResultSetDef",version);}
}
