/*
 * Static helpers for numeric fields with a fixed number of digits. They give the largest and
 * smallest value for a digit count, and convert numbers and chars to and from byte buffers: zoned
 * decimal (one digit per byte, sign in the high nibble), packed decimal (two digits per byte, sign
 * in the low nibble of the last byte) and two-byte big-endian chars. Further helpers compare
 * doubles within a tolerance derived from decimal counts, scan arrays, sort, and fill, clear or
 * combine arrays. A static initializer reads a parent directory and a database type when the class
 * loads; the database type picks the value getOldCharMax returns. Double encoders and decoders
 * split values of more than 15 digits into a 15-digit head plus zero digits, using the pow10
 * tables and fixUp. All calendar accessors synchronize on one shared calendar instance.
 */
package mvx.app.common;

import java.io.File;

import mvx.out.common.GenericOUT;
import mvx.util.MvxString;

public class MvxLang
{
  /**
   * Packed-decimal sign nibbles, 0x0F for positive and 0x0D for negative. setIntToBytes,
   * setLongToBytes and setDoubleToBytes store them as the whole low byte of a sign position, and
   * the packed decoders compare the low nibble of the last byte against neg.
   */
  private static final byte pos= 15;
  private static final byte neg= 13;

  /**
   * Zoned-decimal zone values 0xF0 and 0xD0. toZonedBytes ORs them with each digit, so every byte
   * of a field carries the sign, and the zoned decoders treat any byte whose high nibble is 0xD as
   * marking a negative value.
   */
  private static final int pos_= 240;
  private static final int neg_= 208;

  /**
   * Set once by the static initializer from the directory parameter named by pn_parentDir, with
   * "." as the default. Being protected and static, it can be reassigned by subclasses or package
   * code after class load.
   */
  protected static File parentDir=null;

  /**
   * The one calendar instance behind every movex* time and date accessor; each accessor
   * synchronizes on it, so concurrent callers take turns.
   */
  private static mvx.util.MvxCalendar myCalendar=new mvx.util.MvxCalendar();

  final static char MVXCHARMIN = (char)0x0020; // ` `

  /**
   * Not final, so code in the package can change what getCharMax returns at run time.
   */
  static char MVXCHARMAX = '\uffee';
  /**
   * Has no value until the static initializer runs; it is then set to one of two chars depending
   * on the database type parameter.
   */
  static char OLDMVXCHARMAX;

  /**
   * Parameter key paths handed to the directory provider in the static initializer.
   */
  static final String[] pn_parentDir = new String[]{"mvx","app","common","MvxLang","parentDir"};
  static final String[] pn_dbtype = new String[]{"db","con","dbtype"};

  /**
   * Runs once when the class is first loaded: it fetches directory 0 from the provider, turns the
   * parent-dir parameter into a File, and reads the database type, defaulting to "DB2AS400".
   */
  static
  {
    mvx.os.wm.IMvxDirectory mdir = mvx.os.wm.MvxDirectoryProvider.getDirectory(0);
    String pDirName = mdir.getParameterString(pn_parentDir,".");  
    parentDir = new File(pDirName);
    String dbType = mdir.getParameterString(pn_dbtype, "DB2AS400");
    // The comparison is an exact, case-sensitive String.equals. Only the one literal selects the
    // higher old max char; the default and any other value fall through to the else branch.
    if (dbType.equals("SQLSERVER"))
    {
      OLDMVXCHARMAX = (OLDMVXCHARMAX = (char)0x00fe); // `þ`
    }
    else
    {
      OLDMVXCHARMAX = (OLDMVXCHARMAX = (char)0x00da); // `Ú`
    }
  }

  /**
   * Returns the directory resolved on class load, or whatever was assigned to parentDir later; no
   * file system check is made here.
   */
  public static File getParentDir()
  {
    return parentDir;
  }
  /**
   * Index n holds the largest int with n decimal digits, so intValues[3] is 999. Index 10 holds
   * Integer.MAX_VALUE because ten nines do not fit an int. Valid digit counts are 0 through 10;
   * anything larger throws ArrayIndexOutOfBoundsException in every method that indexes this table.
   */
  private static final int[] intValues=
  {
    0,
    9,
    99,
    999,
    9999,
    99999,
    999999,
    9999999,
    99999999,
    999999999,
    Integer.MAX_VALUE
  };
  /**
   * Same layout as intValues, for long: index n is n nines for n up to 18, and index 19 is
   * Long.MAX_VALUE. Valid digit counts are 0 through 19.
   */
  private static final long[] longValues=
  {
    0,
    9,
    99,
    999,
    9999,
    99999,
    999999,
    9999999,
    99999999,
    999999999,
    9999999999l,
    99999999999l,
    999999999999l,
    9999999999999l,
    99999999999999l,
    999999999999999l,
    9999999999999999l,
    99999999999999999l,
    999999999999999999l,
    Long.MAX_VALUE
  };
  /**
   * Exact comparison with the table entry, so isMax(999,3) is true while isMax(999,4) is false.
   */
  public static final boolean isMax(int value,int nrOfDigits)
  {
    return (value == intValues[nrOfDigits]); 
  }
  public static final boolean isMax(long value,int nrOfDigits)
  {
    return (value==longValues[nrOfDigits]);
  }
  /**
   * Uses exact double equality, so a computed value that misses the maximum by rounding error
   * returns false; the overload with tol accepts a band instead.
   */
  public static final boolean isMax(double value,int nrOfDigits,int nrOfDecimals)
  {
    if (value == getDoubleMax(nrOfDigits,nrOfDecimals))
    {
      return true;
    }
    return false;
  }
  /**
   * The band is inclusive on both ends. For example, with digits 5, decimals 2 and tol 0.001, any
   * value from 999.989 to 999.991 counts as the maximum 999.99.
   */
  public static final boolean isMax(double value,int nrOfDigits,int nrOfDecimals, double tol)
  {
    double d = getDoubleMax(nrOfDigits,nrOfDecimals);
    if (value <= (d+tol) && value >= (d-tol))
    {
      return true;
    }
    return false;
  }

  /**
   * Only negative values can match: the value is negated and compared with the max table, so
   * isMin(-99,2) is true and isMin(99,2) is false.
   */
  public static final boolean isMin(int value,int nrOfDigits)
  {
    if (value<0)
    {
      value=-value;
      return (value==intValues[nrOfDigits]);
    }
    return false;
  }
  public static final boolean isMin(long value,int nrOfDigits)
  {
    if (value<0)
    {
      value=-value;
      return (value==longValues[nrOfDigits]);
    }
    return false;
  }
  public static final boolean isMin(double value,int nrOfDigits,int nrOfDecimals)
  {
    if (value == getDoubleMin(nrOfDigits,nrOfDecimals))
    {
      return true;
    }
    return false;
  }
  /**
   * The value must be negative before the inclusive band around
   * getDoubleMin(nrOfDigits,nrOfDecimals) is checked, so a tolerance wide enough to reach zero
   * still never accepts zero or a positive value.
   */
  public static final boolean isMin(double value,int nrOfDigits,int nrOfDecimals, double tol)
  {
    if (value < 0.0)
    {
      double d = getDoubleMin(nrOfDigits,nrOfDecimals);
      if (value <= (d+tol) && value >= (d-tol))
      {
        return true;
      }
    }
    return false;
  }

  public static final char getCharMax()
  {
    return MVXCHARMAX;
  }

  /**
   * Returns the char chosen in the static initializer from the database type parameter.
   */
  public static final char getOldCharMax()
  {
    return OLDMVXCHARMAX;
  }

  /**
   * Returns the literal space, which is the same char as MVXCHARMIN.
   */
  public static final char getCharMin()
  {
    return ' ';
  }

  /**
   * Direct table lookup, so the digit count must be 0 to 10; getIntMin returns the negation of the
   * same entry.
   */
  public static final int getIntMax(int nrOfDigits)
  {
    return intValues[nrOfDigits];
  }
  public static final long getLongMax(int nrOfDigits)
  {
    return longValues[nrOfDigits];
  }
  /**
   * Up to 15 digits, the result is the integer nines plus a fraction of nines. For example (7,2)
   * gives longValues[5] + 99/100 = 99999.99. Above 15 digits, the 15-nines value is scaled up by
   * 10^(digits-15) and then divided by 10^decimals, so the extra positions become zeros: (17,2)
   * gives 999999999999999 × 100 / 100. The number of decimals must not exceed the number of
   * digits, or the table index goes negative.
   */
  public static final double getDoubleMax(int nrOfDigits,int nrOfDecimals)
  {
    if (nrOfDigits > 15)
    {
      double d = longValues[15];
      return (d*pow10Long(nrOfDigits-15)) / pow10Long(nrOfDecimals);
    }
    return ((double) longValues[nrOfDigits - nrOfDecimals])
        + ((double) longValues[nrOfDecimals]) / pow10Long(nrOfDecimals);
  }

  public static final int getIntMin(int nrOfDigits)
  {
    return -intValues[nrOfDigits];
  }
  public static final long getLongMin(int nrOfDigits)
  {
    return -longValues[nrOfDigits];
  }
  /**
   * Negation of getDoubleMax, so the limits are symmetric around zero.
   */
  public static final double getDoubleMin(int nrOfDigits,int nrOfDecimals)
  {
    return -getDoubleMax(nrOfDigits,nrOfDecimals);
  }

  public static void setMax(long[] dst, int elemLen)
  {
    setMax(dst, 0, elemLen);
  }
  /**
   * val is computed once, and the fill runs from dstStartOffset to the end of the array; an offset
   * at or past the length writes nothing.
   */
  public static void setMax(long[] dst, int dstStartOffset, int elemLen)
  {
    final long val = getLongMax(elemLen);
    for (int i=dstStartOffset ; i<dst.length ; i++)
    {
      dst[i] = val; 
    }
  }

  public static void setMax(int[] dst, int elemLen)
  {
    setMax(dst,0,elemLen);
  }
  public static void setMax(int[] dst,int dstStartOffset, int elemLen)
  {
    final int val = getIntMax(elemLen);
    for (int i=dstStartOffset ; i<dst.length ; i++)
    {
      dst[i] = val; 
    }
  }

  /**
   * The double overloads fill with getDoubleMax(elemLen, elemNrOfDecimals), which is computed once
   * per call.
   */
  public static void setMax(double[] dst,int elemLen, int elemNrOfDecimals)
  {
    setMax(dst, 0, elemLen, elemNrOfDecimals);
  }
  public static void setMax(double[] dst, int dstStartOffset, int elemLen, int elemNrOfDecimals)
  {
    final double val = getDoubleMax(elemLen, elemNrOfDecimals);
    for (int i=dstStartOffset ; i<dst.length ; i++)
    {
      dst[i] = val; 
    }
  }

  /**
   * Delegates to each element's own setMax. A null element throws NullPointerException, and
   * elements before it keep their new values.
   */
  public static void setMax(MvxString[] sa)
  {
    for (int i=0 ; i<sa.length ; i++)
    {
      sa[i].setMax();
    }
  }

  /**
   * Same as the single-argument overload, but starts at offset; an offset at or past the length
   * leaves the array untouched.
   */
  public static void setMax(MvxString[] sa, int offset)
  {
    for (int i=offset ; i<sa.length ; i++)
    {
      sa[i].setMax();
    }
  }

  public static final void setMin(MvxString[] sa)
  {
    for (int i=0 ; i<sa.length ; i++)
    {
      sa[i].setMin();
    }
  }

  public static final void setMin(MvxString[] sa, int offset)
  {
    for (int i=offset ; i<sa.length ; i++)
    {
      sa[i].setMin();
    }
  }

  /**
   * Returns true for an empty array and stops at the first element that is not at its maximum;
   * isMin below follows the same rule.
   */
  public static final boolean isMax(MvxString[] sa)
  {
    for (int i=0 ; i<sa.length ; i++)
    {
      if(! sa[i].isMax()) return false;
    }
    return true;
  }

  public static final boolean isMin(MvxString[] sa)
  {
    for (int i=0 ; i<sa.length ; i++)
    {
      if(! sa[i].isMin()) return false;
    }
    return true;
  }

  /**
   * Writes length bytes from right to left, each one the sign zone ORed with a digit, and drops
   * digits that do not fit. Example: value -42 with length 4 gives D0 D0 D4 D2. The sign is taken
   * before negation, and a zero value gets the positive zone F0 on every byte.
   */
  public static void toZonedBytes(byte[] destArray,int destOffset,int value,int length)
  {
    int sign = (value<0 ? neg_ : pos_);
    int val = (value<0 ? -value : value);
    for (int i=(destOffset + length)-1 ; i>=destOffset ; --i)
    {
      destArray[i] = (byte)( 0xFF&(sign | val%10) );
      val /= 10;
    }
  }
  /**
   * Long version of the same right-to-left zoned fill; val%10l stays within 0 to 9 because val has
   * already been made non-negative.
   */
  public static void toZonedBytes(byte[] destArray,int destOffset,long value,int length)
  {
    int sign = (value<0l ? neg_ : pos_);
    long val = (value<0l ? -value : value);
    for (int i=(destOffset + length)-1 ; i>=destOffset ; --i)
    {
      destArray[i] = (byte)( 0xFF&(sign | val%10l) );
      val /= 10l;
    }
  }

  /**
   * Scales the value by 10^nrOfDecimals, nudges it with fixUp and adds 0.1 so that truncation by
   * the long cast does not lose a unit to binary error. Example: 12.34 with 2 decimals becomes
   * about 1234.0, then 1234.1, then 1234. Fields shorter than 16 digits go straight to the long
   * encoder.
   */
  public static void toZonedBytes(byte[] destArray,int destOffset,double value,int length,int nrOfDecimals)
  {
    boolean neg = false;

    if (value < 0.0)
    {
      neg = true;
      value = -value;
    }

    // The value was made non-negative above, so s is zero or positive here, and any non-zero s
    // gets 0.1 added.
    double s = fixUp(value * pow10Double(nrOfDecimals));
    if (s!=0.0)
    {
      s += (s>0.0 ? 0.1 : -0.1);
    }

    // A field of up to 15 digits always fits in a long, so the long overload writes the whole
    // field, sign zones included.
    if (length < 16)
    {
      toZonedBytes(destArray,destOffset,(long) (neg ? -s : s),length);
      return;
    }

    // pow is the count of integer digits in s: floor(log10 s) + 1, where the 1.0e-10 keeps exact
    // powers of ten from flooring one digit short. For s = 1234.1, log10 is about 3.09, so pow is
    // 4. When s is 0, Math.log gives negative infinity, which casts to Integer.MIN_VALUE, so pow
    // becomes negative and the all-zero branch below is taken.
    int pow = (int) Math.floor(Math.log(s)
        / LOG10 + 1.0e-10) + 1;
    // More integer digits than the field holds are clipped to the field length.
    if (pow > length)
    {
      pow = length;
    }

    if (pow < 0)
    {
      toZonedBytes(destArray, destOffset, 0l, length);
      return;
    }
    // Fills the leading length-pow positions with a zero digit in the sign zone, so the padding
    // carries the same sign as the digits that follow it.
    for (int i=(length-pow)-1 ; i>=0 ; --i)
    {
      destArray[i+destOffset] = (byte) (neg ? 0xD0 : 0xF0);
    }
    // When the significant digits number 15 or fewer, the long encoder writes them into the
    // rightmost pow positions.
    if (pow < 16)
    {
      toZonedBytes(destArray, destOffset + (length - pow), (long) (neg ? -s : s),
          pow);
      return;
    }

    // For 16 or more significant digits, the scaled value is divided by 10^(pow-15), so that only
    // its leading 15 digits reach the long cast, and is nudged again with fixUp.
    value = fixUp((value*pow10Double(nrOfDecimals))
        / pow10Double(pow-15));
    toZonedBytes(destArray, destOffset + (length - pow), (long) (neg ? -value
        : value), 15);

    // The loop runs from pow-16 down to 0 and fills positions length-pow+15 through length-1, the
    // pow-15 low-order digits that the 15-digit head could not carry, with signed zeros. Example:
    // length 18 with pow 18 gives a 15-digit head and three zero bytes.
    for (int i=(length-(length-pow))-15-1 ; i>=0 ; --i)
    {
      destArray[i+destOffset+length-pow+15] = (byte) (neg ? 0xD0 : 0xF0);
    }
  }
  /**
   * Builds the value from the low nibble of each byte, most significant digit first. Any byte with
   * the 0xD zone makes the result negative. Fields longer than nine digits can exceed int range
   * and then wrap as Java int arithmetic does.
   */
  public static int getIntFromZonedBytes(byte[] srcArray,int srcOffset,int length)
  {
    boolean negative = false;
    int val = 0;

    for (int i=srcOffset ; i<srcOffset+length ; ++i)
    {
      val = val*10 + (srcArray[i] & 0x0F);
      if ((srcArray[i]  & 0xF0) == 0xD0)
      {
        negative = true;
      }
    }
    return (negative ? -val : val);
  }

  /**
   * Long counterpart of getIntFromZonedBytes. Up to 18 digits fit without wrapping, and a 0xD zone
   * on any byte read negates the result.
   */
  public static long getLongFromZonedBytes(byte[] srcArray,int srcOffset,int length)
  {
    boolean negative = false;
    long val = 0l;

    for (int i=srcOffset ; i<srcOffset+length ; ++i)
    {
      val = val*10l + (long)(srcArray[i] & 0x0F);
      if ((srcArray[i]  & 0xF0) == 0xD0)
      {
        negative = true;
      }
    }
    return (negative ? -val : val);
  }
  /**
   * Skips leading zero digits, judged by the low nibble only, and returns 0.0 when every digit is
   * zero. With fewer than 15 significant digits, all of them are read as a long and divided by
   * 10^decimals. Otherwise only the first 15 significant digits are read, and the result is scaled
   * by the gap between the unread trailing digit count and the decimals. Example: 18 digits, 2
   * decimals, no leading zeros gives 3 unread digits, so the result is ret × 10.
   */
  public static double getDoubleFromZonedBytes(byte[] srcArray,int srcOffset,int dstNrOfDigits,int nrOfDecimals)
  {
    long ret=0;

    /** find first non zero digit */
    int first=0;
    while (first<dstNrOfDigits && (0x0F&srcArray[srcOffset+first])==0)
      ++first;
    if (first==dstNrOfDigits) return 0.0;

    /** number without leading zeros */
    int nonul=dstNrOfDigits-first;

    if (nonul<15)
    {
      // Reads the rightmost nonul bytes, so the last byte is included and its zone feeds the sign
      // check.
      ret=getLongFromZonedBytes(srcArray,srcOffset+dstNrOfDigits-nonul,nonul);
      return ((double) ret) / (pow10Double(nrOfDecimals));
    }
    ret=getLongFromZonedBytes(srcArray,srcOffset+first,15);
    // The count of low-order digits left after the 15 that were read; each of them scales the
    // result by one power of ten.
    int noOfmisNumbers=(dstNrOfDigits-15)-first;
    // When the unread digits are exactly the decimals, the 15 digits read are the integer part,
    // and the long widens to double unchanged.
    if (nrOfDecimals==noOfmisNumbers)  return ret;
    if (nrOfDecimals<noOfmisNumbers)
    {
      return ret*pow10Double(noOfmisNumbers-nrOfDecimals);
    }
    else
    {
      return ret / pow10Double(nrOfDecimals-noOfmisNumbers);
    }
  }

  /**
   * Nibble index i maps to byte i/2: the high nibble when i is even and the low nibble when i is
   * odd. An odd digit count starts at nibble 0; an even count starts at nibble 1, because the
   * first high nibble is filler. The nibble after the last digit holds the sign. Example: 3 digits
   * in bytes 12 3F read nibbles 1, 2 and 3, then F, giving 123; with 3D the result is -123.
   */
  public static int getIntFromBytes(int dstNrOfDigits, byte[] src, int srcOffset)
  {
    int ret=0;
    int start=0;

    /**
     * if number of digits is even,
     * start with the next lowest nybble
     *
     * LSN otherwish
     */
    if ((dstNrOfDigits&1)==0) ++start;
    int i=start;

    while (i<dstNrOfDigits+start)
    {
      // Masking with 0x0F after the shift discards the sign extension that >> brings in from
      // negative byte values such as 0x9F.
      ret=ret*10+((src[srcOffset+i/2]>>4*(1-(i&1)))&0x0F);
      ++i;
    }
    // Only a sign nibble exactly equal to 0xD negates; any other value, including 0xC, reads as
    // positive.
    if ((src[srcOffset+i/2]&0x0F)==neg)
        return -ret;
    return ret;
  }
  /**
   * Long version of getIntFromBytes with the same nibble walk and sign rule. The 15-digit call in
   * getDoubleFromBytes relies on this method reading the nibble after the last digit as the sign.
   */
  public static long getLongFromBytes(int dstNrOfDigits, byte[] src, int srcOffset)
  {
    long ret=0l;
    int start=0;

    /**
     * if number of digits is even,
     * start with the next lowest nybble
     *
     * LSN otherwish
     */
    if ((dstNrOfDigits&1)==0) ++start;
    int i=start;

    while (i<dstNrOfDigits+start)
    {
      ret=ret*10l+(long)((src[srcOffset+i/2]>>4*(1-(i&1)))&0x0F);
      ++i;
    }
    if ((src[srcOffset+i/2]&0x0F)==neg)
      return -ret;
    return ret;

  }

/**
 * An even digit count is raised by one, so bytes = (digits+1)/2 covers every digit plus the sign
 * nibble; both 6 and 7 digits give 4 bytes. Leading bytes that are entirely zero are skipped, so
 * 0.0 comes back only when every byte, sign nibble included, is zero. Up to 8 remaining bytes,
 * meaning at most 15 digits, are decoded directly.
 */
public static double getDoubleFromBytes(int dstNrOfDigits,int dstNrOfDecimals,
		byte[] src, int srcOffset)
{
	long ret = 0l;
	
	/*
	 * 1. Sign must be included
	 * 2. Start from left byte, right nybble
	 */
	
	/*check if sign must be included*/
	if ((dstNrOfDigits%2) == 0 )
	{
		++dstNrOfDigits;
	}
	/*How many bytes*/
	int bytes = (dstNrOfDigits+1)/2;
	/*find first non zero byte*/
	int first = 0;
	while( first < bytes && src[srcOffset+first] == 0 )
	{
		++first;
	}
	if(first == bytes)
	{
		/*is ZERO*/
		return 0.0;
	}
	/*number of non zero bytes*/
	int nonul = bytes - first;
	/*When to do get double*/	
	if (nonul <=8)
	{
		// nonul bytes hold 2·nonul−1 digits plus the sign nibble, and reading from the end of the
		// field keeps the real sign byte in view.
		ret = getLongFromBytes(
			nonul * 2 - 1,
			src,
			srcOffset + bytes - nonul);
		return ((double) ret) / (pow10Double(dstNrOfDecimals));
	}

	/*Sign is last byte last nybble*/
	ret = getLongFromBytes(15,src,srcOffset + first);	
	// That 16th nibble may be read as a sign, so the result is first made non-negative and then
	// negated only if the real sign nibble, the low nibble of the field's last byte, is 0xD.
	if (ret < 0l)
	{
		ret = -ret;
	}
	byte b = src[srcOffset+bytes-1];
	if ((b&0x0f) == neg)
	{
		ret = -ret;
	}
	// The unread digits are the one digit in the low nibble of the 8th byte plus two per later
	// byte, minus the sign nibble, which gives 2 × (bytes−first−8). Example: 19 digits in 10 bytes
	// with no leading zero bytes leave 4 unread digits, so with 2 decimals ret is multiplied by
	// 100.
	int noOfmisNumbers=(bytes-8-first)*2;
	if (dstNrOfDecimals == noOfmisNumbers)
		return ret;
	if (dstNrOfDecimals < noOfmisNumbers)
	{
		return ret * pow10Double(noOfmisNumbers - dstNrOfDecimals);
	}
	else
	{
		return ret / pow10Double(dstNrOfDecimals - noOfmisNumbers);		
	}
}
  
   /**
    * Decodes big-endian two-byte chars. The cast to char keeps only 16 bits, so the sign-extended
    * high byte needs no mask and only the low byte is masked. dstLength is turned into an end
    * index, and src must hold 2·dstLength bytes from srcStartOffset.
    */
   public static void getCharsFromBytes(char[] dst, int dstStartOffset, int dstLength, byte[] src, int srcStartOffset)
   {
     dstLength+=dstStartOffset;
     while (dstStartOffset<dstLength)
     {
       dst[dstStartOffset++]=
           (char) ((src[srcStartOffset++] <<8) | (src[srcStartOffset++]&0xFF));
     }
   }

   /* Decodes two-byte chars, putting a backslash before each single quote */
   public static char[] getCharsFromBytesX(char[] dst, int isnotused, int dstLength, byte[] src, int srcStartOffset)
   {
	  // The second parameter is never read; output always starts at dst[0].
	  int destPos=0;
	  int neededLength=0;
	  
	  // Each of the dstLength source chars may need one extra slot for the backslash, and
	  // neededLength is checked against dst before every write.
	  for (int i=0;i<dstLength;i++)
	   {
		   char temp=(char) (((src[srcStartOffset+i*2]&0xFF)<<8) + (src[srcStartOffset+i*2+1]&0xFF));
		   
		   if (temp=='\'') neededLength=destPos+2;
		   else neededLength=destPos+1;
		   
		   // On overflow, the new array gets room for what is already written, one escape per
		   // quote still ahead, and every remaining char, so later iterations fit without resizing
		   // again. The caller must use the returned array; slots past the last written char keep
		   // old content or the zero char.
		   if (neededLength>dst.length)
		   { 
		    int nrOfFnutts=0; 
			for (int j=i+1;j<dstLength;j++)
			{
			  if ((char) (((src[srcStartOffset+j*2]&0xFF)<<8) + (src[srcStartOffset+j*2+1]&0xFF))=='\'')
						                    nrOfFnutts++;
			}
			char[] resize=new char[neededLength+nrOfFnutts+(dstLength-i+1)];
			System.arraycopy(dst,0,resize,0,dst.length);
			dst=resize;
		   }
		   
		   if (temp=='\'') dst[destPos++]='\\';
		   dst[destPos++]=temp;
	    }
	  return dst; // a new array when the escaped text outgrew dst
  }
  
  /**
   * Clears the digits/2+1 bytes of the field, puts the sign in the low nibble of its last byte,
   * then ORs in digits from the least significant end: digit i (1-based from the right) goes to
   * the high nibble when i is odd and to the low nibble when i is even. Example: 123 in 3 digits
   * gives 12 3F. An even count leaves the first high nibble zero. Digits beyond the count are
   * dropped.
   */
  public static void setIntToBytes(byte[] buffer, int startIndex, int value, int digits)
  {
    for (int i=0; i<digits/2+1; i++)
    {
      buffer[i+startIndex]=0x00;
    }
    byte sign=pos;
    if (value<0)
    {
      value=-value;
      sign=neg;
    }
    buffer[startIndex+digits/2]=sign;

    for (int i=1; i<=digits; i++)
    {
      // For an odd count, (digits-i)/2 maps digit 1 to the last byte. For an even count the +1
      // shifts the positions by one nibble, so digit 1 still lands in the high nibble of byte
      // digits/2, next to the sign.
      if (digits%2==1)
      {
        buffer[startIndex+(digits-i)/2]|=value%10 << ((i&1)*4);
      }
      else
      {
        buffer[startIndex+(digits-i+1)/2]|=value%10 << ((i&1)*4);
      }
      value/=10;
    }
  }

  /**
   * Long version of setIntToBytes with the same layout. The compound |= narrows the shifted long
   * digit back to a byte.
   */
  public static void setLongToBytes(byte[] buffer, int startIndex, long value, int digits)
  {
    for (int i=0; i<digits/2+1; i++)
    {
      buffer[i+startIndex]=0x00;
    }
    byte sign=pos;
    if (value<0)
    {
      value=-value;
      sign=neg;
    }
    buffer[startIndex+digits/2]=sign;

    for (int i=1; i<=digits; i++)
    {
      if (digits%2==1)
      {
        buffer[startIndex+(digits-i)/2]|=value%10 << ((i&1)*4);
      }
      else
      {
        buffer[startIndex+(digits-i+1)/2]|=value%10 << ((i&1)*4);
      }
      value/=10;
    }
  }
  /**
   * Scales by 10^decimals and adds 0.1 away from zero before truncation. Fields under 16 digits,
   * and zero, go through setLongToBytes. Otherwise pow counts the integer digits of |s| and is
   * forced odd, so the digits plus the sign nibble fill whole bytes. index is the first byte of
   * the significant part, and (digits-pow+1)/2 + pow/2 places the sign byte at
   * startIndex+digits/2, as in the long path.
   */
  public static void setDoubleToBytes(byte[] buffer, int startIndex, double d, int digits, int decimals)
  {
    double s=d*pow10Double(decimals);
    if (s!=0.0)
    {
      s+=(s>0.0?0.1:-0.1);
    }
    // Checking for zero here keeps Math.log(0) out of the pow computation below.
    if (digits<16 || s==0.0)
    {
      setLongToBytes(buffer, startIndex, (long) s, digits);
      return;
    }
    int pow=(int)Math.floor(Math.log(Math.abs(s)) / LOG10 + 1.0e-10) + 1;

    if (pow>digits)
    {
      pow=digits;
    }
    if (pow<0)
    {
      setLongToBytes(buffer,startIndex, 0l,digits);
      return;
    }
    /* pow is even */
    if (pow%2==0)
    {
      ++pow;
    }
    int index=startIndex + (digits - pow+1)/2;
    // Zeroes the bytes ahead of the significant digits, because setLongToBytes clears only the
    // bytes it writes.
    for (int i=startIndex;i<index;++i)
    {
      buffer[i]=0x00;
    }
    if (pow<16)
    {
      setLongToBytes(buffer, index, (long) s,pow);
      return;
    }

    // Divides by 10^(pow-15) so the long cast keeps the 15 leading digits, with fixUp nudging
    // against truncation error.
    d=fixUp((d*pow10Double(decimals))
        / pow10Double(pow-15));

    setLongToBytes(buffer, index, (long) d,15);
    // The 15-digit write put a sign into the low nibble of its 8th byte. More digits follow, so
    // that nibble is cleared to a zero digit.
    buffer[(index)+(8-1)]&=0xF0;
    index+=8;
    /* pow is odd */
    for (int i=index+(pow-15)/2-1;i>=index;--i)
    {
      buffer[i]=0x00;
    }  
    // The byte after the remaining zero digits becomes the sign byte, 0x0F or 0x0D, and its high
    // nibble stands for the last zero digit. Example: pow 17 gives 8 head bytes plus one byte 0F
    // or 0D. The pow-15 trailing digits are the cleared nibble plus two per byte minus the sign.
    buffer[index+(pow-15)/2-1]=(d>0.0 ? pos : neg);
  }   
  /**
   * Writes each char as two bytes, high byte first, which is the layout getCharsFromBytes reads
   * back.
   */
  public static void setCharsToBytes(byte[] dst, int dstStartOffset, char[] src, int srcStartOffset, int length)
  {
    for (int i=0; i<length; i++)
    {
      dst[dstStartOffset+i*2]=(byte)(src[srcStartOffset+i]>>>8);
      dst[dstStartOffset+i*2+1]=(byte)(src[srcStartOffset+i]);
    }
  }
  /**
   * Padding source for formatToString; a value padded with it can yield at most its length plus
   * the value's own length in characters.
   */
  private static final String zeros =
      "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";

  /**
   * Copies at most length chars as big-endian pairs and pads the rest with 00 20, a two-byte
   * space, so exactly 2·length bytes are written whatever the string's length.
   */
  public static void setStringToBytes(byte[] buffer, int startIndex, String value, int length)
  {
    int len = (length<value.length() ? length : value.length());
    int i=0;
    for (i=0; i<len; i++)
    {
      buffer[startIndex+i*2]=(byte)(value.charAt(i)>>>8);
      buffer[startIndex+i*2+1]=(byte)(value.charAt(i));
    }
    for (; i<length; i++)
    {
      buffer[startIndex+i*2]=0x00;
      buffer[startIndex+i*2+1]=0x20;
    }
  }
  /**
   * Writes every char of value and pads nothing. startIndex is a local copy, so the caller's
   * offset is unchanged.
   */
  public static void setStringToBytes(byte[] buffer, int startIndex, MvxString value)
  {
    int len=value.length();

    for (int i=0; i<len; i++)
    {
      buffer[startIndex++]=(byte)(value.charAt(i)>>>8);
      buffer[startIndex++]=(byte)(value.charAt(i));
    }
  }
  public static void setStringToBytes(byte[] buffer, int startIndex, MvxString value, int length)
  {
    int len=(length < value.length() ? length : value.length());
    for (int i=0; i<len; i++)
    {
      buffer[startIndex+i*2]=(byte)(value.charAt(i)>>>8);
      buffer[startIndex+i*2+1]=(byte)(value.charAt(i));
    }
    for (int i=len; i<length; i++)
    {
      buffer[startIndex+i*2]=0x00;
      buffer[startIndex+i*2+1]=0x20;
    }
  }

  /**
   * The band is open: a value exactly eps away from b is not equal. Example: equals(1.0, 1.1, 0.1)
   * is false.
   */
  public static boolean equals(double a, double b, double eps)
  {
    return (a > b-eps && a < b+eps);
  }
  /**
   * Takes the eps of the larger decimal count, which is the tighter tolerance. Example: decimals 2
   * and 3 give eps 0.0005, so 1.2344 and 1.2345 compare equal.
   */
  public static boolean equals(double a, int aNoDec, double b, int bNoDec)
  {
	double eps = (aNoDec > bNoDec) ? getEps(aNoDec) : getEps(bNoDec);
    return (a > b-eps && a < b+eps);
  }
  public static boolean equals(double a, int aNoDec, double b)
  {
	double eps = getEps(aNoDec);
    return (a > b-eps && a < b+eps);
  }
  public static boolean equals(double a, double b, int bNoDec)
  {
	double eps = getEps(bNoDec);
    return (a > b-eps && a < b+eps);
  }

  public static boolean equals(int[] a, int[] b)
  {
    if (a.length!=b.length)
    {
      return false;
    }
    for (int i=0; i<a.length; i++)
    {
      if (a[i]!=b[i])
      {
        return false;
      }
    }
    return true;
  }

  public static boolean equals(byte[] a, byte[] b)
  {
    if (a.length!=b.length)
    {
      return false;
    }
    for (int i=0; i<a.length; i++)
    {
      if (a[i]!=b[i])
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false when either array is shorter than len; otherwise it compares only the first len
   * bytes, so len 0 returns true.
   */
  public static boolean equals(byte[] a, byte[] b, int len)
  {
    if (len > a.length)
    {
      return false;
    }

    if (len > b.length)
    {
      return false;
    }

    for (int i=0; i<len; i++)
    {
      if (a[i]!=b[i])
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Uses NE on each pair, so equality follows MvxString's own comparison, not object identity.
   */
  public static boolean equals(MvxString[] a, MvxString[] b)
  {
    if (a.length!=b.length)
    {
      return false;
    }
    for (int i=0; i<a.length; i++)
    {
      if (a[i].NE(b[i]))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Arrays of different length are unequal; elements are compared pairwise with the open eps band
   * of equals(double,double,double).
   */
  public static boolean equals(double[] a, double[] b, double eps)
  {
    if (a.length!=b.length)
    {
      return false;
    }
    for (int i=0; i<a.length; i++)
    {
      if (!equals(a[i], b[i], eps))
      {
        return false;
      }
    }
    return true;
  }
  public static boolean equals(double[] a, int aNoDec, double[] b, int bNoDec)
  {
	double eps = (aNoDec > bNoDec) ? getEps(aNoDec) : getEps(bNoDec);
    if (a.length!=b.length)
    {
      return false;
    }
    for (int i=0; i<a.length; i++)
    {
      if (!equals(a[i], b[i], eps))
      {
        return false;
      }
    }
    return true;
  }
  public static boolean equals(long[] a, long[] b)
  {
    if (a.length!=b.length)
    {
      return false;
    }
    for (int i=0; i<a.length; i++)
    {
      if (a[i]!=b[i])
      {
        return false;
      }
    }
    return true;
  }

  /**
   * a counts as greater or equal when it is at most eps below b. Example: with 2 decimals, 1.996 ≥
   * 2.0 holds, since eps is 0.005.
   */
  public static boolean greaterOrEquals(double a, int aNoDec, double b, int bNoDec)
  {
	double eps = (aNoDec > bNoDec) ? getEps(aNoDec) : getEps(bNoDec);
    return a >= b-eps;
  }   
  public static boolean greaterOrEquals(double a, int aNoDec, double b)
  {
	double eps = getEps(aNoDec);
    return a >= b-eps;
  }
  /**
   * Strictly greater only when a exceeds b by more than eps, so values within rounding distance
   * are not greater.
   */
  public static boolean greaterThan(double a, int aNoDec, double b, int bNoDec)
  {
	double eps = (aNoDec > bNoDec) ? getEps(aNoDec) : getEps(bNoDec);
    return a > b+eps;
  }
  public static boolean greaterThan(double a, int aNoDec, double b)
  {
	double eps = getEps(aNoDec);
    return a > b+eps;
  }
  /**
   * The mirror of greaterOrEquals: a may exceed b by up to eps and still count.
   */
  public static boolean lessOrEquals(double a, int aNoDec, double b, int bNoDec)
  {
	double eps = (aNoDec > bNoDec) ? getEps(aNoDec) : getEps(bNoDec);
    return a <=b+eps;
  }
  public static boolean lessOrEquals(double a, int aNoDec, double b)
  {
	double eps = getEps(aNoDec);
    return a <=b+eps;
  }
  /**
   * Strictly less only when a is more than eps below b.
   */
  public static boolean lessThan(double a, int aNoDec, double b, int bNoDec)
  {
	double eps = (aNoDec > bNoDec) ? getEps(aNoDec) : getEps(bNoDec);
    return a < b-eps;
  }
  public static boolean lessThan(double a, int aNoDec, double b)
  {
	double eps = getEps(aNoDec);
    return a < b-eps;
  }

  /**
   * An instance method that reads no instance state. Each element from destOffset onward receives
   * value through moveLeftPad.
   */
  public void fillArray(MvxString[] destArray, int destOffset, String value)
  {
    for (int i=destOffset; i<destArray.length; i++)
    {
      destArray[i].moveLeftPad(value);
    }
  }
  public void fillArray(MvxString[] destArray, String value)
  {
    fillArray(destArray, 0, value);
  }
  public void fillArray(MvxString[] destArray, MvxString value)
  {
    fillArray(destArray, 0, value);
  }

  public void fillArray(MvxString[] destArray, int destOffset, MvxString value)
  {
    for (int i=destOffset; i<destArray.length; i++)
    {
      destArray[i].moveLeftPad(value);
    }
  }

  /**
   * Plain fill from destOffset to the end; an offset at or past the length writes nothing. The
   * long and double overloads below follow the same rule.
   */
  public void fillArray(int[] destArray, int destOffset, int value)
  {
    for (int i=destOffset; i<destArray.length; i++)
    {
      destArray[i]=value;
    }
  }

  public void fillArray(long[] destArray, int destOffset, long value)
  {
    for (int i=destOffset; i<destArray.length; i++)
    {
      destArray[i]=value;
    }
  }
  public void fillArray(double[] destArray, int destOffset, double value)
  {
    for (int i=destOffset; i<destArray.length; i++)
    {
      destArray[i]=value;
    }
  }

  /**
   * Creates n separate MvxString objects of length len, so the elements never share storage.
   */
  public static MvxString[] newMvxStrings(int n,int len)
  {
    MvxString[] ret=new MvxString[n];
    for(int i=0;i<n;++i) ret[i]=new MvxString(len);
    return ret;
  }
  /**
   * Rounds half away from zero before the truncating cast: 2.5 gives 3, -2.5 gives -3, and 2.4
   * gives 2. Values beyond long range saturate, as a Java double-to-long cast does.
   */
  public static final long toLong(double d) 
  { 
    if (d >= 0.0)
      d+=0.5;
    else 
      d-=0.5;  
    return (long)(d);
  }  
  /**
   * The int argument is ignored; rounding is the same as toLong(double).
   */
  public static final long toLong(double d, int notUsed) 
  { 
    return MvxLang.toLong(d);
  }  

  public static final double toDouble(boolean b) 
  { 
    return b ? 1.0 : 0.0; 
  }  
  /**
   * Both the control char \001 and the digit '1' mean true; every other char means false.
   */
  public static final boolean toBoolean(char c) { return (c=='\001' || c=='1'); }
  public static final boolean toBoolean(int i) { return (i==1); }
  /**
   * Returns the last decimal digit of the magnitude as a char, so toChar(-123) and toChar(123)
   * both give '3'.
   */
  public static final char toChar(int i)
  {
    if (i<0) return (char) ('0' + (-i)%10);
    return (char) ('0' + i%10);
  }
  public  static final char toChar(boolean b) { return (b ? '1' : '0'); }
  public  static final int toInt(boolean b) {return(b ? 1 : 0);}
  /**
   * The same half-away-from-zero rounding as toLong, with the result cast to int.
   */
  public  static final int toInt(double d) 
  { 
    if (d >= 0.0)
      d+=0.5;
    else 
      d-=0.5;  
    return (int)(d);

  }
  /**
   * '1' to '9' map to their digit values; '0', blanks and every other char give 0.
   */
  public  static final int toInt(char c) 
  { 
    return (c>='1' && c<='9'? (c-'0'):0);
  }
  public  static final int toInt(MvxString rs) 
  { 
    return (rs.getInt());
  }
  /**
   * Prepends the zero string and keeps the last length chars, so (42,5) gives "00042" and
   * (12345,3) gives "345".
   */
  public  static final String formatToString(long value,int length)
  {
    String s = zeros + value;
    return s.substring(s.length() - length);
  }
  /**
   * With no decimals the double is truncated by a long cast. Otherwise toPlainString avoids
   * exponent notation, a '.' is added if missing, and both sides are padded with zeros. The cut
   * keeps length-nrOfDec chars before the point and nrOfDec after it, so the result is length+1
   * chars, point included. Example: 3.5 with length 5 and 2 decimals gives "003.50". Extra
   * fraction digits are cut off, not rounded.
   */
  public  static final String formatToString(double value,int length, int nrOfDec)
  {
    if (nrOfDec==0) return formatToString((long)value, length);

    String p = java.math.BigDecimal.valueOf(value).toPlainString();
    // The zero string contains no '.', so the first '.' in s is always the decimal point of p or
    // the one added right after it.
    String s = zeros + p + (p.indexOf('.') < 0 ? "." : "") + zeros;
    return s.substring(s.indexOf('.') - length + nrOfDec, s.indexOf('.') + nrOfDec + 1);
  }
  /**
   * Trailing blanks are removed; leading blanks stay.
   */
  public  static final String formatToString(MvxString s)
  {
    return s.toStringRTrim();
  }
  public  static final String formatToString(char c)
  {
    String s=""+c;
    return s;
  }

  public static final boolean isBlank(char c) { return (c==' ');  }
  /**
   * Only the space char counts as blank, so an empty string is blank but one holding a tab is not.
   */
  public static final boolean isBlank(String s)
  {
    for (int i=0; i<s.length(); i++)
      if (s.charAt(i)!=' ') return false;
    return true;
  }
  /**
   * The open band around zero means a value exactly ±eps is not blank.
   */
  public static final boolean isBlank(double d, double eps) 
  { 
    return (d>-eps && d<eps);  
  }
  /**
   * With getEps, a value rounds to zero at noDec decimals; for example, with 2 decimals, 0.004 is
   * blank and 0.005 is not.
   */
  public static final boolean isBlank(double d, int noDec) 
  { 
    double eps = getEps(noDec);
    return (d>-eps && d<eps);  
  }
  public static final boolean isBlank(double d) { return (d==0.0);  }
  public static final boolean isBlank(long i) { return (i==0);  }
  public static final boolean isBlank(int i) { return (i==0);  }
  /**
   * Delegates to each element's isBlank; an empty array is blank.
   */
  public static final boolean isBlank(MvxString[] rs)
  {
    for (int i=0; i<rs.length; i++)
    {
      if (!rs[i].isBlank())
        return false;
    }
    return true;
  }

  /**
   * Bit flags that look_Up tests with &; GE and LE pass EQ combined with HI or LO by OR.
   */
  private static int lookUpMode_EQ = 1;
  private static int lookUpMode_HI = 2;
  private static int lookUpMode_LO = 4;

  public static int lookUpEQ(MvxString[] arr, MvxString val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ);
  }
  public static int lookUpGT(MvxString[] arr, MvxString val)
  {
    return look_Up(arr,0,val,lookUpMode_HI);
  }
  public static int lookUpLT(MvxString[] arr, MvxString val)
  {
    return look_Up(arr,0,val,lookUpMode_LO);
  }
  public static int lookUpGE(MvxString[] arr, MvxString val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpLE(MvxString[] arr, MvxString val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ|lookUpMode_LO);
  }
  public static int lookUpEQ(MvxString[] arr, int arrStartIndex, MvxString val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ);
  }
  public static int lookUpGT(MvxString[] arr, int arrStartIndex, MvxString val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_HI);
  }
  public static int lookUpLT(MvxString[] arr, int arrStartIndex, MvxString val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_LO);
  }
  public static int lookUpGE(MvxString[] arr, int arrStartIndex, MvxString val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpLE(MvxString[] arr, int arrStartIndex, MvxString val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ|lookUpMode_LO);
  }
  /**
   * A linear scan from index that does not need a sorted array. With EQ set, the first equal
   * element wins at once. Without EQ, the first element matching HI or LO is returned at once.
   * With EQ, HI keeps the first greater element, since the hiloIndex<0 guard blocks later ones,
   * while LO overwrites on each smaller element. Example {1,3,5,7} with 4: GE gives 2, LE gives 1,
   * LT gives 0 and GT gives 2.
   */
  private static int look_Up(MvxString[] src, int index, MvxString val, int mode)
  {
    boolean checkEq=(mode & lookUpMode_EQ)!=0;
    boolean checkHi=(mode & lookUpMode_HI)!=0;
    boolean checkLo=(mode & lookUpMode_LO)!=0;
    // The not-found result encodes the start index as -index-1, so a scan from 0 returns -1 and
    // one from 3 returns -4. Being negative, it also lets the first greater element pass the HI
    // guard.
    int hiloIndex=-index-1;

    while (index<src.length)
    {
      if (checkEq && src[index].EQ(val))
      {
        return index;
      }
      if ( (checkHi && hiloIndex<0 && src[index].GT(val))
           || (checkLo && src[index].LT(val))
      )
      {
        if (!checkEq)
        {
          return index;
        }
        hiloIndex=index;
      }
      ++index;
    }
    return hiloIndex;
  }
  public static int lookUpEQ(MvxString[] arr, String val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ);
  }
  public static int lookUpGT(MvxString[] arr, String val)
  {
    return look_Up(arr,0,val,lookUpMode_HI);
  }
  public static int lookUpLT(MvxString[] arr, String val)
  {
    return look_Up(arr,0,val,lookUpMode_LO);
  }
  public static int lookUpGE(MvxString[] arr, String val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpLE(MvxString[] arr, String val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ|lookUpMode_LO);
  }
  public static int lookUpEQ(MvxString[] arr, int arrStartIndex, String val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ);
  }
  public static int lookUpGT(MvxString[] arr, int arrStartIndex, String val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_HI);
  }
  public static int lookUpLT(MvxString[] arr, int arrStartIndex, String val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_LO);
  }
  public static int lookUpGE(MvxString[] arr, int arrStartIndex, String val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpLE(MvxString[] arr, int arrStartIndex, String val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ|lookUpMode_LO);
  }
  /**
   * The same scan as the MvxString overload, comparing each element with the String through
   * MvxString's EQ, GT and LT.
   */
  private static int look_Up(MvxString[] src, int index, String val, int mode)
  {
    boolean checkEq=(mode & lookUpMode_EQ)!=0;
    boolean checkHi=(mode & lookUpMode_HI)!=0;
    boolean checkLo=(mode & lookUpMode_LO)!=0;
    int hiloIndex=-index-1;

    while (index<src.length)
    {
      if (checkEq && src[index].EQ(val))
      {
        return index;
      }
      if ( (checkHi && hiloIndex<0 && src[index].GT(val))
           || (checkLo && src[index].LT(val))
      )
      {
        if (!checkEq)
        {
          return index;
        }
        hiloIndex=index;
      }
      ++index;
    }
    return hiloIndex;
  }
  public static int lookUpEQ(int[] arr, int val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ);
  }
  public static int lookUpGT(int[] arr, int val)
  {
    return look_Up(arr,0,val,lookUpMode_HI);
  }
  public static int lookUpLT(int[] arr, int val)
  {
    return look_Up(arr,0,val,lookUpMode_LO);
  }
  public static int lookUpGE(int[] arr, int val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpLE(int[] arr, int val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ|lookUpMode_LO);
  }
  public static int lookUpEQ(int[] arr, int arrStartIndex, int val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ);
  }
  public static int lookUpGT(int[] arr, int arrStartIndex, int val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_HI);
  }
  public static int lookUpLT(int[] arr, int arrStartIndex, int val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_LO);
  }
  public static int lookUpGE(int[] arr, int arrStartIndex, int val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpLE(int[] arr, int arrStartIndex, int val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ|lookUpMode_LO);
  }
  /**
   * Primitive int version of the scan, with the same mode handling and not-found encoding.
   */
  private static int look_Up(int[] src, int index, int val, int mode)
  {
    boolean checkEq=(mode & lookUpMode_EQ)!=0;
    boolean checkHi=(mode & lookUpMode_HI)!=0;
    boolean checkLo=(mode & lookUpMode_LO)!=0;
    int hiloIndex=-index-1;

    while (index<src.length)
    {
      if (checkEq && src[index] == val)
      {
        return index;
      }
      if ( (checkHi && hiloIndex<0 && src[index]>val)
           || (checkLo && src[index]<val)
      )
      {
        if (!checkEq)
        {
          return index;
        }
        hiloIndex=index;
      }
      ++index;
    }
    return hiloIndex;
  }
  public static int lookUpEQ(long[] arr, long val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ);
  }
  public static int lookUpGT(long[] arr, long val)
  {
    return look_Up(arr,0,val,lookUpMode_HI);
  }
  public static int lookUpLT(long[] arr, long val)
  {
    return look_Up(arr,0,val,lookUpMode_LO);
  }
  public static int lookUpGE(long[] arr, long val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpLE(long[] arr, long val)
  {
    return look_Up(arr,0,val,lookUpMode_EQ|lookUpMode_LO);
  }
  public static int lookUpEQ(long[] arr, int arrStartIndex, long val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ);
  }
  public static int lookUpGT(long[] arr, int arrStartIndex, long val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_HI);
  }
  public static int lookUpLT(long[] arr, int arrStartIndex, long val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_LO);
  }
  public static int lookUpGE(long[] arr, int arrStartIndex, long val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpLE(long[] arr, int arrStartIndex, long val)
  {
    return look_Up(arr,arrStartIndex,val,lookUpMode_EQ|lookUpMode_LO);
  }
  /**
   * Primitive long version of the scan; the result is still an int index.
   */
  private static int look_Up(long[] src, int index, long val, int mode)
  {
    boolean checkEq=(mode & lookUpMode_EQ)!=0;
    boolean checkHi=(mode & lookUpMode_HI)!=0;
    boolean checkLo=(mode & lookUpMode_LO)!=0;
    int hiloIndex=-index-1;

    while (index<src.length)
    {
      if (checkEq && src[index] == val)
      {
        return index;
      }
      if ( (checkHi && hiloIndex<0 && src[index]>val)
           || (checkLo && src[index]<val)
      )
      {
        if (!checkEq)
        {
          return index;
        }
        hiloIndex=index;
      }
      ++index;
    }
    return hiloIndex;
  }
  public static int lookUpEQ(double[] arr, double val, double eps)
  {
    return look_Up(arr,0,val,eps,lookUpMode_EQ);
  }
  public static int lookUpGT(double[] arr, double val, double eps)
  {
    return look_Up(arr,0,val,eps,lookUpMode_HI);
  }
  /**
   * Derives eps from the larger decimal count, the tighter tolerance, as the other overloads
   * taking decimal counts do.
   */
  public static int lookUpGT(double[] arr,int arrNoDec, double val, int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,0,val,eps,lookUpMode_HI);
  }

  public static int lookUpLT(double[] arr, double val, double eps)
  {
    return look_Up(arr,0,val,eps,lookUpMode_LO);
  }
  public static int lookUpLT(double[] arr,int arrNoDec, double val, int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,0,val,eps,lookUpMode_LO);
  }

  public static int lookUpGE(double[] arr, double val, double eps)
  {
    return look_Up(arr,0,val,eps,lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpGE(double[] arr,int arrNoDec, double val, int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,0,val,eps,lookUpMode_EQ|lookUpMode_HI);
  }

  public static int lookUpLE(double[] arr, double val, double eps)
  {
    return look_Up(arr,0,val,eps,lookUpMode_EQ|lookUpMode_LO);
  }
  public static int lookUpLE(double[] arr,int arrNoDec, double val, int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,0,val,eps,lookUpMode_EQ|lookUpMode_LO);
  }

  public static int lookUpEQ(double[] arr, int arrStartIndex, double val,double eps)
  {
    return look_Up(arr,arrStartIndex,val,eps,lookUpMode_EQ);
  }
  public static int lookUpEQ(
    double[] arr,int arrNoDec, int arrStartIndex, double val, int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,arrStartIndex,val,eps,lookUpMode_EQ);
  }

  public static int lookUpEQ(double[] arr,int arrNoDec, double val, int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,0,val,eps,lookUpMode_EQ);
  }

  public static int lookUpGT(double[] arr, int arrStartIndex, double val, double eps)
  {
    return look_Up(arr,arrStartIndex,val,eps,lookUpMode_HI);
  }
  public static int lookUpGT(double[] arr,int arrNoDec, int arrStartIndex, double val,
   int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,arrStartIndex,val,eps,lookUpMode_HI);
  }

  public static int lookUpLT(double[] arr, int arrStartIndex, double val,double eps)
  {
      return look_Up(arr, arrStartIndex, val, eps, lookUpMode_LO);
  }
  public static int lookUpLT(
    double[] arr,int arrNoDec, int arrStartIndex, double val,int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,arrStartIndex,val,eps,lookUpMode_LO);
  }

  public static int lookUpGE(double[] arr, int arrStartIndex, double val, double eps)
  {
      return look_Up(arr, arrStartIndex, val, eps, lookUpMode_EQ|lookUpMode_HI);
  }
  public static int lookUpGE(double[] arr,int arrNoDec, int arrStartIndex, double val,
   int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,arrStartIndex,val,eps,lookUpMode_EQ|lookUpMode_HI);
  }

  public static int lookUpLE(double[] arr, int arrStartIndex, double val, double eps)
  {
    return look_Up(arr,arrStartIndex,val,eps,lookUpMode_EQ|lookUpMode_LO);
  }
  public static int lookUpLE(double[] arr,int arrNoDec, int arrStartIndex, double val,
   int valNoDec)
  {
    double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return look_Up(arr,arrStartIndex,val,eps,lookUpMode_EQ|lookUpMode_LO);
  }


  /**
   * Equality uses the open eps band. Greater means above val+eps and less means below val-eps, so
   * values inside the band never match HI or LO.
   */
  private static int look_Up(double[] src, int index, double val, double eps, int mode)
  {
    boolean checkEq=(mode & lookUpMode_EQ)!=0;
    boolean checkHi=(mode & lookUpMode_HI)!=0;
    boolean checkLo=(mode & lookUpMode_LO)!=0;
    int hiloIndex=-index-1;

    while (index<src.length)
    {
      if (checkEq && equals(src[index], val, eps))
      {
        return index;
      }
      if ( (checkHi && hiloIndex<0 && src[index]>val+eps)
           || (checkLo && src[index]<val-eps)
      )
      {
        if (!checkEq)
        {
          return index;
        }
        hiloIndex=index;
      }
      ++index;
    }
    return hiloIndex;
  }
  /**
   * Returns the first index from dOffset whose element is at least value, without needing sorted
   * input; when none is found the result is -dOffset-1.
   */
  public static int lookUp(int[] array, int dOffset, int value)
  {
    for (int i = dOffset; i < array.length; i++)
    {
      if (array[i] >= value)
      {
        return i;
      }
    }
    return -dOffset - 1;
  }
  public static int lookUp(long[] array, int dOffset, long value)
  {
    for (int i = dOffset; i < array.length; i++)
    {
      if (array[i] >= value)
      {
        return i;
      }
    }
    return -dOffset - 1;
  }
  public static int lookUp(double[] array, double value, double eps)
  {
    return lookUp(array, 0, value, eps);
  }
  public static int lookUp(double[] array, int arrNoDec, double value, int valNoDec)
  {
	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    return lookUp(array, 0, value, eps);
  }
  /**
   * Since equals already implies array[i] > value-eps, the condition amounts to the first element
   * at least value-eps.
   */
  public static int lookUp(double[] array, int offset, double value, double eps)
  {
    for (int i = offset; i < array.length; i++)
    {
      if (equals(array[i], value, eps) || array[i] >= value - eps)
      {
        return i;
      }
    }
    return -offset - 1;
  }
  public static int lookUp(double[] array, int arrNoDec, int offset, double value,int valNoDec)
  {
  	double eps = (arrNoDec > valNoDec) ? getEps(arrNoDec) : getEps(valNoDec);
    for (int i = offset; i < array.length; i++)
    {
      if (equals(array[i], value, eps) || array[i] >= value - eps)
      {
        return i;
      }
    }
    return -offset - 1;
  }
  public static int lookUp(int[] array, int value)
  {
    return lookUp(array, 0, value);
  }
  public static int lookUp(MvxString[] rs, MvxString value)
  {
    return lookUp(rs, 0, value);
  }
  public static int lookUp(MvxString[] rs, String value)
  {
    return lookUp(rs, 0, value);
  }
  /**
   * The first element from offset that MvxString's GE places at or above value; when none is found
   * the result is -offset-1.
   */
  public static int lookUp(MvxString[] rs, int offset, MvxString value)
  {
    for (int i = offset; i < rs.length; i++)
    {
      if (rs[i].GE(value))
      {
        return i;
      }
    }
    return  -offset - 1;
  }
  public static int lookUp(MvxString[] rs, int offset, String value)
  {
    for (int i = offset; i < rs.length; i++)
    {
      if (rs[i].GE(value))
      {
        return i;
      }
    }
    return  -offset - 1;
  }
  /**
   * Kollar om base innehåller något tecken som inte finns i comparator
   * @param comparator Compareringsobjekt
   * @param base att jämföra emot
   * @return det första invalida tecknet, -1 om inget tecken är invalitt
   */
  public static int check(MvxString comparator, MvxString base)
  {
    return check(comparator,base,0);
  }
  /**
   * Returns the index of the first char of base, at or after start, that comparator does not
   * contain, or -1 when every char is found. Example: comparator "0123456789" and base "12A4" give
   * 2.
   */
  public static int check(MvxString comparator, MvxString base,int start)
  {
	  int len=base.length();
	  while (start<len)
	  {
		if (comparator.indexOf(base.charAt(start++))<0)
			return start-1;
	  }      
	  return -1;
  }
  
  /**
   * Same scan with a String comparator, using String.indexOf on each char of base.
   */
  public static int check(String comparator, MvxString base,int start)
  {
	  int len=base.length();
	  while (start<len)
	  {
		if (comparator.indexOf(base.charAt(start++))<0)
			return start-1;
	  }      
	  return -1;
  }
  
  /**
   * Kollar om i base finns något tecken som ej finns i comparator
   * @param comparator Compareringsobjektet
   * @param base att jämföra
   * @return Positionen för ogiltigt tecken eller -1 om allt är allright
   */
  public static int check(char comparator, MvxString base)
  {
    // The char becomes a one-char string, so the result is the first position in base holding any
    // other char.
    return check(comparator + "", base,0);
  }

/**
* Kollar om i base finns något tecken som ej finns i comparator
* @param comparator Compareringsobjektet
* @param base att jämföra
* @return Positionen för ogiltigt tecken eller -1 om allt är allright
*/
public static int check(char comparator, MvxString base,int start)
{
  return check(comparator + "", base,start);
}


  /**
   * Scans down from start-1 to 0 and returns the last position whose char is not in comparator.
   * Example: comparator " " and base "AB  " give 1, the last non-blank.
   */
  public static int checkReverse(MvxString comparator, MvxString base,int start)
  {
    while (--start >= 0)
    {
      if (comparator.indexOf(base.charAt(start))<0)
        return start;
    }
    return -1;
  }

  public static int checkReverse(MvxString comparator, MvxString base)
  {
    return checkReverse(comparator, base, base.length());
  }

  /**
   * Starts at base.length(), so the whole of base is scanned from the end.
   */
  public static int checkReverse(String comparator,MvxString base)
  {
    return checkReverse(comparator,base,base.length());
  }
  public static int checkReverse(char comparator,MvxString base)
  {
    return checkReverse(comparator + "",base,base.length());
  }
  public static int checkReverse(MvxString comparator,String base)
  {
    return checkReverse(comparator,base,base.length());
  }
  public static int checkReverse(MvxString comparator,String base,int start)
  {
    while (--start>=0)
    {
      if (comparator.indexOf(base.charAt(start))<0)
        return start;
    }
    return -1;
  }
  public static int checkReverse(String comparator,MvxString base,int start)
  {
    while (--start>=0)
    {
      if (comparator.indexOf(base.charAt(start))<0)
        return start;
    }
    return -1;
  }

  public static void sortArray(char[] arr)
  {
    sortArray(arr, 0, arr.length - 1);
  }
  public static void sortArrayDec(char[] arr)
  {
    sortArrayDec(arr, 0, arr.length - 1);
  }
  /**
   * Runs QuickSort and then InsertionSort from mvx.util on the inclusive range firstIndex to
   * lastIndex.
   */
  public static void sortArray(char[] arr, int firstIndex, int lastIndex)
  {
    mvx.util.QuickSort.QuickSort(arr, firstIndex, lastIndex);
    mvx.util.InsertionSort.InsertionSort(arr, firstIndex, lastIndex);
  }
  /**
   * Sorts the range ascending, then swaps pairs from both ends inward until the indexes meet,
   * which reverses it into descending order.
   */
  public static void sortArrayDec(char[] arr, int firstIndex, int lastIndex)
  {
    sortArray(arr, firstIndex, lastIndex);
    for (int i = firstIndex, j = lastIndex; i < j; i++, j--)
    {
      mvx.util.QuickSort.swap(arr, i, j);
    }
  }
  public static void sortArray(MvxString ms)
  {
    ms.sortChars();
  }
  public static void sortArrayDec(MvxString ms)
  {
    ms.sortCharsDec();
  }
  public static void sortArray(MvxString[] array)
  {
    mvx.util.QuickSort.QuickSort(array, 0, array.length - 1);
    mvx.util.InsertionSort.InsertionSort(array, 0, array.length - 1);
  }
  /**
   * Ascending sort followed by an in-place reversal of the first half against the second; a middle
   * element of an odd-length array stays put.
   */
  public static void sortArrayDec(MvxString[] array)
  {
    sortArray(array);
    for (int i = 0,j = array.length - 1; i < array.length / 2; i++, j--)
    {
      MvxString tmp = array[i];
      array[i] = array[j];
      array[j] = tmp;
    }
  }
  public static void sortArray(int[] array)
  {
    mvx.util.QuickSort.QuickSort(array, 0, array.length - 1);
    mvx.util.InsertionSort.InsertionSort(array, 0, array.length - 1);
  }
  public static void sortArrayDec(int[] array)
  {
    sortArray(array);
    for (int i = 0,j = array.length - 1; i < array.length / 2; i++, j--)
    {
      int tmp = array[i];
      array[i] = array[j];
      array[j] = tmp;
    }
  }

  public static void sortArray(long[] array)
  {
    mvx.util.QuickSort.QuickSort(array, 0, array.length - 1);
    mvx.util.InsertionSort.InsertionSort(array, 0, array.length - 1);
  }
  public static void sortArrayDec(long[] array)
  {
    sortArray(array);
    for (int i = 0,j = array.length - 1; i < array.length / 2; i++, j--)
    {
      long tmp = array[i];
      array[i] = array[j];
      array[j] = tmp;
    }
  }

  public static void sortArray(double[] array)
  {
    mvx.util.QuickSort.QuickSort(array, 0, array.length - 1);
    mvx.util.InsertionSort.InsertionSort(array, 0, array.length - 1);
  }
  public static void sortArrayDec(double[] array)
  {
    sortArray(array);
    for (int i = 0,j = array.length - 1; i < array.length / 2; i++, j--)
    {
      double tmp = array[i];
      array[i] = array[j];
      array[j] = tmp;
    }
  }

  /**
   * Scales both operands by 10^e, takes Java's floating remainder, which keeps the dividend's
   * sign, and scales back. Example: mvxMod(7.5, 2, 1) computes 75 % 20 = 15, so the result is 1.5.
   */
  public static double mvxMod(double p1, double p2, int e)
  {
    return p1 * Math.pow(10.0, e) % (p2 * Math.pow(10.0, e)) / Math.pow(10.0, e);
  }

  /**
   * Parses up to nrOfChars chars from startIndex, clipped at the end of the string. Chars from '&'
   * through '/' are read as the digits 0 to 9 (c+10) and make the result negative; other non-digit
   * chars, such as blanks, are skipped. Example: "12)" reads 1, 2 and ')'→'3', giving -123.
   */
  static int mvxStringToInt(MvxString s, int startIndex, int nrOfChars)
  {
    int result = 0;
    boolean neg = false;
    char c;
    int len = (s.length() < startIndex + nrOfChars ? s.length() -
               startIndex : nrOfChars);
    for (int i = 0; i < len; i++)
    {
      c=s.charAt(startIndex + i);
      if(c<'0' && c>='&')
	{
	  c+=10;
	  neg=true;
	}
      if (c <= '9' && c >= '0')
        result = result * 10 + c - '0';
    }
    return (neg ? -result : result);
  }

  /**
   * Long version of mvxStringToInt, with the same clipping, digit and sign rules.
   */
  static long mvxStringToLong(MvxString s, int startIndex, int nrOfChars)
  {      
    long result = 0l;
    boolean neg = false;
    char c;
    int len = (s.length() < startIndex + nrOfChars ? s.length() -
               startIndex : nrOfChars);
    for (int i = 0; i < len; i++)
    {
      c=s.charAt(startIndex + i);
      if(c<'0' && c>='&')
	{
	  c+=10;
	  neg=true;
	}
      if (c <= '9' && c >= '0')
        result = result * 10L + c - '0';
    }
    return (neg ? -result : result);
  }

  /**
   * The first length-nrOfDecimals chars build the integer part. Each later char is divided by
   * 10^(i-powc), so the first fraction char is divided by 10. Example: "01234" with 2 decimals
   * gives 12 + 0.3 + 0.04 = 12.34. Unlike the int and long parsers there is no clipping, so src
   * must hold srcoffset+length chars.
   */
  static double mvxStringToDouble(MvxString src, int srcoffset, int length,
                                  int nrOfDecimals)
  {
    double result = 0.0;
    int powc = length - (nrOfDecimals + 1);
    boolean neg = false;
    char c;
    int i = 0;
    for (i = 0; i < length - nrOfDecimals; i++)
    {
      c=src.charAt(srcoffset + i);
      if(c<'0' && c>='&')
	{
	  c+=10;
	  neg=true;
	}
      if (c <= '9' && c >= '0')
        result = result * 10.0 + (c - '0');
    }
    for (; i < length; i++)
    {
      c=src.charAt(srcoffset + i);
      if(c<'0' && c>='&')
	{
	  c+=10;
	  neg=true;
	}
      if (c <= '9' && c >= '0')
        result += (double) (c - '0') / pow10Long(i - powc);
    }
    return (neg ? -result : result);
  }

  /**
   * MvxString arrays are moved element by element with move, for the smaller of the two remaining
   * lengths and length. Every other array type goes to System.arraycopy with length unchanged,
   * which throws when a range or type does not fit.
   */
  public void moveArray(Object dst, int dstOffset, Object src, int srcOffset,
                        int length)
  {
    if (dst instanceof MvxString[] && src instanceof MvxString[])
    {
      MvxString[] rs = (MvxString[]) dst;
      MvxString[] sc = (MvxString[]) src;
      int l = (rs.length - dstOffset < sc.length - srcOffset ?
               rs.length -
               dstOffset : sc.length -
               srcOffset);
      int len = (l < length ? l : length);
      for (int i = 0; i < len; i++)
      {
        rs[i + dstOffset].move(sc[i + srcOffset]);
      }
      return;
    }
    System.arraycopy(src, srcOffset, dst, dstOffset, length);
  }

  /**
   * Moves as many elements as the shorter array holds, starting at index 0 in both.
   */
  public void moveArray(MvxString[] dst, MvxString[] src)
  {
    moveArray(dst, 0, src, 0, (src.length < dst.length ? src.length :
                               dst.length));
  }

  public void moveArray(MvxString[] dst, int dstOffset, MvxString[] src,
                        int srcOffset)
  {
    moveArray(dst, dstOffset, src, srcOffset,
              src.length - srcOffset <
              dst. length - dstOffset ? src.length - srcOffset : dst.length -
              dstOffset);
  }

  /**
   * Copies the full source length, so dst must be at least as long as src.
   */
  public void moveArray(double[] dst, double[] src)
  {
    moveArray(dst, 0, src, 0, src.length);
  }

  public void moveArray(double[] dst, int dstOffset, double[] src,
                        int srcOffset)
  {
    moveArray(dst, dstOffset, src, srcOffset, src.length - srcOffset);
  }
  public void moveArray(int[] dst, int[] src)
  {
    moveArray(dst, 0, src, 0, src.length);
  }

  /**
   * The loop runs over src1's length, so dst and src2 must be at least that long. The other
   * element-wise add, mul and div methods use the same rule.
   */
  public void add(double[] dst,double[] src1,double[] src2){
    for (int i=0;i<src1.length;i++){
      dst[i]=src1[i]+src2[i];
    }
  }
  public void add(int[] dst,int[] src1,int[] src2){
    for (int i=0;i<src1.length;i++){
      dst[i]=src1[i]+src2[i];
    }
  }
  public void mul(double[] dst,double[] src1,double[] src2){
    for (int i=0;i<src1.length;i++){
      dst[i]=src1[i]*src2[i];
    }
  }
  public void div(double[] dst,double[] src1,double[] src2){
    for (int i=0;i<src1.length;i++){
      dst[i]=src1[i]/src2[i];
    }
  }
  public void mul(int[] dst,int[] src1,int[] src2){
    for (int i=0;i<src1.length;i++){
      dst[i]=src1[i]*src2[i];
    }
  }
  public void div(int[] dst,int[] src1,int[] src2){
    for (int i=0;i<src1.length;i++){
      dst[i]=src1[i]/src2[i];
    }
  }


  /**
   * Treats dst as consecutive segments as wide as dst[0] and copies chars row by row, stopping at
   * the end of src or of the segment capacity. Example: three elements of width 4, dstStartIndex 1
   * and src "ABCDEF" give dst[1] = "ABCD" and dst[2] starting "EF". The rest of a partly filled
   * element is not cleared.
   */
  public static void moveToArray(MvxString[] dst, int dstStartIndex,
                                 MvxString src, int srcStartIndex)
  {
    int dlen = dst[0].length();
    int dtotlen = dlen * (dst.length - dstStartIndex);
    int len = (src.length() - srcStartIndex < dtotlen ? src.length() -
               srcStartIndex : dtotlen);

    for (int i = 0; i < len; i++)
    {
      dst[dstStartIndex + i / dlen].setCharAt( i %
          dlen,
          src.charAt(i + srcStartIndex));
    }
  }

  public static void moveToArray(MvxString[] dst, int dstStartIndex,
                                 MvxString src)
  {
    moveToArray(dst, dstStartIndex, src, 0);
  }

  /**
   * Like the MvxString overload, but the copy always starts at the first char of src.
   */
  public static void moveToArray(MvxString[] dst, int dstStartIndex, String src)
  {
    int dlen = dst[0].length();
    int dtotlen = dlen * (dst.length - dstStartIndex);
    int len = (src.length() < dtotlen ? src.length() : dtotlen);

    for (int i = 0; i < len; i++)
    {
      dst[dstStartIndex + i / dlen].setCharAt(i % dlen, src.charAt(i));
    }
  }
  /**
   * Copies into a single MvxString starting at dstStartIndex, clipped to the room left after it.
   */
  public static void moveToArray(MvxString dst, int dstStartIndex, String src)
  {
    int dtotlen =dst.length - dstStartIndex;
    int len = (src.length() < dtotlen ? src.length() : dtotlen);
    for (int i = 0; i < len; i++)
    {
      dst.setCharAt(dstStartIndex + i,src.charAt(i));
    }
  }
  public static void moveToArray(MvxString dst, int dstStartIndex,
                                 MvxString src)
  {
    // src is right-trimmed first, so its trailing blanks do not overwrite dst.
    moveToArray(dst, dstStartIndex, formatToString(src));
  }
  /**
   * Splits src into whole fields dstNrOfDigits wide and parses each with mvxStringToInt; a partial
   * field at the end is ignored. Example: "012034" with width 3 gives 12 and 34.
   */
  public static void moveToArray(int[] dst, int dstStartIndex, int dstNrOfDigits,
      MvxString src)
  {
    int slen = src.length()/dstNrOfDigits;
    int len = (dst.length - dstStartIndex <slen ? dst.length - dstStartIndex : slen);
    for (int i=0;i<len;i++)
    {
      dst[dstStartIndex+i] =
          mvxStringToInt(src, i*dstNrOfDigits, dstNrOfDigits);
    }
  }
  public static void moveToArray(long[] dst, int dstStartIndex, int dstNrOfDigits,
                                 MvxString src)
  {
    int slen = src.length()/dstNrOfDigits;
    int len = (dst.length - dstStartIndex <slen ? dst.length - dstStartIndex : slen);
    for (int i=0;i<len;i++)
    {
      dst[dstStartIndex+i] =
          mvxStringToLong(src, i*dstNrOfDigits, dstNrOfDigits);
    }
  }

  /**
   * Each field is parsed with mvxStringToDouble, so its last nrOfDecimals chars form the fraction.
   */
  public static void moveToArray(double[] dst, int dstStartIndex, int dstNrOfDigits,
      int nrOfDecimals, MvxString src)
  {
    int slen = src.length()/dstNrOfDigits;
    int len = (dst.length - dstStartIndex <slen ? dst.length - dstStartIndex : slen);
    for (int i=0;i<len;i++)
    {
      dst[dstStartIndex+i] =
          mvxStringToDouble(src, i*dstNrOfDigits, dstNrOfDigits,
                            nrOfDecimals);
    }
  }
  /**
   * Parses the first dstNrOfDigits chars of each source element, for as many elements as both
   * arrays have room for.
   */
  public static void moveToArray(int[] dst, int dstStartIndex, int dstNrOfDigits,
      MvxString[] src, int srcStartIndex)
  {
    int len = (dst.length - dstStartIndex <src.length - srcStartIndex ? dst.length - dstStartIndex : src.length - srcStartIndex);
    for (int i=0;i<len;i++)
    {
      dst[dstStartIndex+i] =
          mvxStringToInt(src[srcStartIndex+i], 0, dstNrOfDigits);
    }
  }

  /* Nollställer en integerarray */
  public static void clear(int[] vec)
  {
    // Resets every element to 0.
    for (int i = 0; i < vec.length; i++)
      vec[i] = 0;
  }

  public static void clear(boolean[] vec)
  {
    for (int i = 0; i < vec.length; i++)
      vec[i] = false;
  }

  public static void clear(int[] vec, int offset)
  {
    for (int i = offset; i < vec.length; i++)
      vec[i] = 0;
  }

  /* Nollställer en longarray */
  public static void clear(long[] vec)
  {
    for (int i = 0; i < vec.length; i++)
      vec[i] = 0l;
  }
  public static void clear(long[] vec, int offset)
  {
    for (int i = offset; i < vec.length; i++)
      vec[i] = 0l;
  }

  public static void clear(double[] vec)
  {
    for (int i = 0; i < vec.length; i++)
      vec[i] = 0.0;
  }
  public static void clear(double[] vec, int offset)
  {
    for (int i = offset; i < vec.length; i++)
      vec[i] = 0.0;
  }

  /**
   * Char arrays are cleared to spaces rather than to the zero char.
   */
  public static void clear(char[] vec)
  {
    for (int i = 0; i < vec.length; i++)
      vec[i] = ' ';
  }

  public static void clear(char[] vec, int offset)
  {
    for (int i = offset; i < vec.length; i++)
      vec[i] = ' ';
  }

  /**
   * Delegates to each element's own clear from startIndex onward.
   */
  public static void clear(MvxString[] vec, int startIndex)
  {
    for (int i = startIndex; i < vec.length; i++)
      vec[i].clear();
  }

  public static void clear(MvxString[] vec)
  {
    clear(vec, 0);
  }

  /**
   * Sums with int arithmetic, so a total beyond int range wraps.
   */
  public int  sumArray(int[] arr){
    int res=0;
    for (int i=0;i<arr.length;i++){
      res+=arr[i];
    }
    return res;
  }
  public long  sumArray(long[] arr){
    long res=0L;
    for (int i=0;i<arr.length;i++){
      res+=arr[i];
    }
    return res;
  }

  public double  sumArray(double[] arr){
    double res=0.0;
    for (int i=0;i<arr.length;i++){
      res+=arr[i];
    }
    return res;
  }

  /**
   * The loop runs over target's length, so both source arrays must be at least as long.
   */
  public void addArrays(int[] target,int[] fact1,int[] fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]+fact2[i];
    }
  }
  public void addArrays(long[] target,long[] fact1,long[] fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]+fact2[i];
    }
  }
  public void addArrays(double[] target,double[] fact1,double[] fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]+fact2[i];
    }
  }

  public void subArrays(int[] target,int[] fact1,int[] fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]-fact2[i];
    }
  }
  public void sub(long[] target,long[] fact1,long[] fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]-fact2[i];
    }
  }
  public void sub(double[] target,double[] fact1,double[] fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]-fact2[i];
    }
  }


  public void div(long[] target,long[] fact1,long[] fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]/fact2[i];
    }
  }

  public void add(int[] target,int[] fact1,int fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]+fact2;
    }
  }
  public void add(double[] target,double[] fact1,double fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]+fact2;
    }
  }
  public void add(double[] target,double[] fact1,int fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]+fact2;
    }
  }
  public void sub(int[] target,int[] fact1,int fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]-fact2;
    }
  }
  public void sub(long[] target,long[] fact1,long fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]-fact2;
    }
  }
  public void sub(double[] target,double[] fact1,double fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]-fact2;
    }
  }

  public void mul(int[] target,int[] fact1,int fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]*fact2;
    }
  }
  public void mul(long[] target,long[] fact1,long fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]*fact2;
    }
  }
  public void mul(double[] target,double[] fact1,double fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]*fact2;
    }
  }
  /**
   * Delegates with the scalar and the array swapped, since multiplication is commutative.
   */
  public void mul(double[] target,double fact1,double[] fact2){
    mul(target,fact2,fact1);
  }

  public void div(int[] target,int[] fact1,int fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]/fact2;
    }
  }
  public void div(long[] target,long[] fact1,long fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]/fact2;
    }
  }
  public void div(double[] target,double[] fact1,double fact2){
    for(int i=0;i<target.length;i++){
      target[i]=fact1[i]/fact2;
    }
  }
  /**
   * Each char of rs names a bit counted down from 0x80: toInt maps '1' to '7' to their digit, so
   * '7' sets 0x01, while '0' and any non-digit map to 0 and set 0x80. '8' and '9' shift past the
   * low byte and change nothing. Example: R = 0 with "07" gives 0x81.
   */
  public static char mvxBitOn(char R,MvxString rs)
  {
    for(int i=0;i<rs.length();i++)
    {
      R|=128>>>toInt(rs.charAt(i));
    }
    return R;
  }
  public static char mvxBitOn(char R,String rs)
  {
    for(int i=0;i<rs.length();i++)
    {
      R|=128>>>toInt(rs.charAt(i));
    }
    return R;
  }
  /**
   * Clears the same bits that mvxBitOn would set for rs.
   */
  public static char mvxBitOff(char R,MvxString rs)
  {
    for(int i=0;i<rs.length();i++)
    {
      R&=~(128>>>toInt(rs.charAt(i)));
    }
    return R;
  }
  public static char mvxBitOff(char R,String rs)
  {
    for(int i=0;i<rs.length();i++)
    {
      R&=~(128>>>toInt(rs.charAt(i)));
    }
    return R;
  }

  /**
   * A negative exponent returns 1 rather than a fraction; valid exponents run from 0 to 18.
   */
  public static long pow10Long(int i)
  {
    if(i<0) return 1L;
    return pow10TableLong[i];
  }

  /**
   * Negative exponents index the negative table, down to 10^-39; positive exponents are read from
   * pow10TableDouble.
   */
  public static double pow10Double(int i)
  {
    if(i<0) return pow10NegTableDouble[-i];
    return pow10TableDouble[i];
  }

  /**
   * A negative exponent gives 1; valid exponents run from 0 to 9.
   */
  public static int pow10Int(int i)
  {
    if(i<0) return 1;
    return pow10TableInt[i];
  }

  public static final int pow10TableInt[]
    = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

  /**
   * Index i holds 10^i for i from 0 to 18, the largest power of ten that fits in a long.
   */
  public static final long pow10TableLong[]=
  {
    1L, 10L, 100L,
    1000L, 10000L, 100000L,
    1000000L, 10000000L, 100000000L,
    1000000000L , 10000000000L, 100000000000L,
    1000000000000L, 10000000000000L, 100000000000000L,
    1000000000000000L, 10000000000000000L, 100000000000000000L,
    1000000000000000000L
  };

  private static final double pow10TableDouble[] =
  {
    1.0, 10.0, 100.0, 1000.0, 10000.0, 100000.0,
    1.0e+6, 1.0e+7, 1.0e+8, 1.0e+9,
    1.0e+10, 1.0e+11, 1.0e+12, 1.0e+13,
    1.0e+14, 1.0e+15, 1.0e+16, 1.0e+17,
    1.0e+18, 1.0e+19, 1.0e+20,
    1.0e+21,
    1.0e+22,
    1.0e+23,
    1.0e+24,
    1.0e+25,
    1.0e+26,
    1.0e+27,
    1.0e+28,
    1.0e+29,
    1.0e+30,
    1.0e+30
  };
  /**
   * Index i holds 10^-i, for i from 0 to 39.
   */
  private static final double pow10NegTableDouble[] =
  {
    1.0, 0.1, 0.01, 0.001, 0.0001,
    1.0e-5,
    1.0e-6,
    1.0e-7,
    1.0e-8,
    1.0e-9,
    1.0e-10,
    1.0e-11,
    1.0e-12,
    1.0e-13,
    1.0e-14,
    1.0e-15,
    1.0e-16,
    1.0e-17,
    1.0e-18,
    1.0e-19,
    1.0e-20,
    1.0e-21,
    1.0e-22,
    1.0e-23,
    1.0e-24,
    1.0e-25,
    1.0e-26,
    1.0e-27,
    1.0e-28,
    1.0e-29,
    1.0e-30,
    1.0e-31,
    1.0e-32,
    1.0e-33,
    1.0e-34,
    1.0e-35,
    1.0e-36,
    1.0e-37,
    1.0e-38,
    1.0e-39
  };


  public boolean testNumeric(char n)
  {
    if (n>='0' && n<='9') return true;
    return false;
  }

  /**
   * True only when every char is '0' to '9'; an empty value returns true.
   */
  public boolean testNumeric(MvxString n)
  {
    for( int i=0; i<n.length(); ++i)
    {
      char c=n.charAt(i);
      if (c<'0' || c>'9') return false;
    }
    return true;
  }

  /**
   * A single char can never carry both a leading blank and a digit, so this always returns false.
   */
  public boolean testNumericWithLeadingBlanks(char c)
  {
    return false;
  }
  /**
   * Requires at least one leading blank followed by only digits, and at least one digit. Example:
   * " 12" is true, while "12", "   " and " 1 2" are false; a value of length 1 is false.
   */
  public boolean testNumericWithLeadingBlanks(MvxString value)
  {
    char c;
    if (value.length()==1) return false;
    int i=0;
    for (i=0; i<value.length() && value.charAt(i)==' '; ++i);
    if (i==0 ||  i==value.length()) return false;
    for (; i<value.length(); ++i)
    {
      c=value.charAt(i);
      if (c<'0' || c>'9') return false;
    }
    return true;
  }
  /**
   * Dividing a natural log by this gives the base-10 logarithm used to count digits in the
   * encoders and in fixUp.
   */
  static final double LOG10=Math.log(10);



  /**
   * Rounds the root half up to the given decimals. Example: SQRT(2,2) computes 1.41421 × 100 + 0.5
   * = 141.92, truncated to 141, giving 1.41.
   */
  public static double SQRT(double n, int decimals)
  {
    long ret=(long) (Math.sqrt(n) * pow10Long(decimals) + 0.5);
    return (double) ret / pow10Long(decimals);
  }

  /**
   * Returns true when the stream file existed and deletion was requested, and false when it did
   * not exist.
   */
  public static final boolean deleteSF(String stmfName)
  {
    if (GenericOUT.streamFileExists(stmfName))
    {
      GenericOUT.deleteStreamFile(stmfName);
      return true;
    }
    return false;
  }
  /**
   * Only the length of src is used; its content is not copied.
   */
  public static final MvxString  defineLike(MvxString src)
  {
    MvxString m=new MvxString(src.length());
    return m;
  }

  /** defineLike with initial value */
  public static final MvxString  defineLike(MvxString src,MvxString value)
  {
    // Gives a new string of src's length, filled by moveLeftPad from value.
    MvxString m=new MvxString(src.length());
    m.moveLeftPad(value);
    return m;
  }

  /** defineLike with initial value */
  public static final MvxString  defineLike(MvxString src,String value)
  {
    MvxString m=new MvxString(src.length());
    m.moveLeftPad(value);
    return m;
  }

  /**
   * The argument only selects the overload; the result is always a blank, as the int and long
   * versions always return zero.
   */
  public static final char  defineLike(char i)
  {
    return ' ';
  }

  public static final int  defineLike(int i)
  {
    return 0;
  }

  public static final long  defineLike(long i)
  {
    return 0l;
  }

  public static final double  defineLike(int[] i)
  {
    return 0.0;
  }


  /** defineLike with initial value */
  public static final int  defineLike(char i, char value)
  {
    return value;
  }

  /** defineLike with initial value */
  public static final int  defineLike(int i, int value)
  {
    return value;
  }

  /** defineLike with initial value */
  public static final long  defineLike(long i, long value)
  {
    return value;
  }

  /** defineLike with initial value */
  public static final double  defineLike(double i, double value)
  {
    return value;
  }


  /**
   * The first argument is ignored and the array holds default values, so a char array is filled
   * with the zero char rather than spaces.
   */
  public static final char[] defineLikeArray(char i,int e)
  {
    return new char[e];
  }

  public static final int[]  defineLikeArray(int i,int e)
  {
    return new int[e];
  }

  public static final long[]  defineLikeArray(long i,int e)
  {
    return new long[e];
  }

  public static final double[]  defineLikeArray(double i,int e)
  {
    return new double[e];
  }

  /**
   * Builds e separate strings, each as long as src.
   */
  public static final MvxString[]  defineLikeArray(MvxString src,int e)
  {
    return newMvxStrings(e,src.length());
  }
  /**
   * Holding the calendar lock keeps concurrent callers from interleaving calls on the shared
   * instance; every accessor below locks the same instance.
   */
  public static long movexTimeDate()
  {
    synchronized (myCalendar)
    {
      return myCalendar.movexTimeDate();
    }
  }

  public static long movexDateTime()
  {
    synchronized (myCalendar)
    {
      return myCalendar.movexDateTime();
    }
  }

  public static long movexTimeDateMS()
  {
    synchronized (myCalendar)
    {
      return myCalendar.movexTimeDateMS();
    }
  }

  public static int movexDate()
  {
    synchronized (myCalendar)
    {
      return myCalendar.movexDate();
    }
  }

  public static int movexDateSix()
  {
    synchronized (myCalendar)
    {
        return myCalendar.movexDateSix();
    }
  }

  public static int movexTime()
  {
    synchronized (myCalendar)
    {
      return myCalendar.movexTime();
    }
  }

  public static String movexTimeString()
  {
    synchronized (myCalendar)
    {
      return myCalendar.movexTimeString();
    }
  }


/**
 * Half a unit in the last decimal place, 0.5 × 10^-noDec. Example: 2 decimals give 0.005. Nine or
 * more decimals, and any negative count, fall to 5.0e-10.
 */
public static final double getEps(int noDec)
{
	switch(noDec)
	{
		case 0: return 0.5;		/* 0.5 */
		case 1: return 0.05; 	/* 0.05 */
		case 2: return 0.005;	/* 0.005 */
		case 3: return 0.0005;	/* 0.0005 */
		case 4: return 0.00005; /* 0.00005 */
		case 5: return 0.000005;/* 0.000005 */
		case 6: return 0.0000005;/* 0.0000005 */
		case 7: return 0.00000005;/* 0.00000005 */
		case 8: return 0.000000005;/* 0.000000005 */
		case 9: return 0.0000000005;/* 0.0000000005 */
		default: return 0.0000000005;/* 0.0000000005 */
	}
}

/**
 * Adds 10^(floor(log10|s|) − 15) away from zero, a nudge at about the sixteenth significant digit.
 * Example: 1234.9999999999998 has exponent 3, so 1e-12 is added, giving about 1235.0000000000008,
 * which truncates to 1235. Zero is returned as it is, which keeps Math.log away from 0.
 */
public static double fixUp(double s)
{
  if (s==0.0) return 0.0;
  double d=s;
  if(s<0.0)
    d=-d;
  int pow=(int)Math.floor(Math.log(d)/
            LOG10 + 1.0e-10);
  return s<0.0 ? s-get10n(pow-15) : s+get10n(pow-15);
}

/**
 * Index k holds 10^(39-k), so get10n(n) gives 10^n for n from -39 to 39.
 */
static final double delata[]=
    {
    1.0e+39,1.0e+38,1.0e+37,1.0e+36,1.0e+35,
    1.0e+34,1.0e+33,1.0e+32,1.0e+31,1.0e+30,
    1.0e+29,1.0e+28,1.0e+27,1.0e+26,1.0e+25,
    1.0e+24,1.0e+23,1.0e+22,1.0e+21,1.0e+20,
    1.0e+19,1.0e+18,1.0e+17,1.0e+16,1.0e+15,
    1.0e+14,1.0e+13,1.0e+12,1.0e+11,1.0e+10,
    1.0e+9,1.0e+8,1.0e+7,1.0e+6,100000.0,10000.0,
    1000.0,100.0,10.0,1.0,0.1,0.01,0.001,0.0001,
    1.0e-5,1.0e-6,1.0e-7,1.0e-8,1.0e-9,1.0e-10,
    1.0e-11,1.0e-12,1.0e-13,1.0e-14,1.0e-15,1.0e-16,
    1.0e-17,1.0e-18,1.0e-19,1.0e-20,1.0e-21,1.0e-22,
    1.0e-23,1.0e-24,1.0e-25,1.0e-26,1.0e-27,1.0e-28,
    1.0e-29,1.0e-30,1.0e-31,1.0e-32,1.0e-33,1.0e-34,1.0e-35,
    1.0e-36,1.0e-37,1.0e-38,1.0e-39
  };

/**
 * An n outside -39 to 39 indexes past the table and throws ArrayIndexOutOfBoundsException.
 */
public static double get10n(int n){
  return delata[39-n];
}

public static final int frflen= 0;
public static final int frfdec= 1;

/*
* Uses to check if floating point value are equal, less or similar
*/
public static final double EPS_0 = 0.5;			/* 0.5 */
/**
 * Each EPS_n constant, EPS_0 included, equals what getEps(n) returns for the same n.
 */
public static final double EPS_1 = 0.05; 		/* 0.05 */
public static final double EPS_2 = 0.005;		/* 0.005 */
public static final double EPS_3 = 0.0005;		/* 0.0005 */
public static final double EPS_4 = 0.00005; 	/* 0.00005 */
public static final double EPS_5 = 0.000005;	/* 0.000005 */
public static final double EPS_6 = 0.0000005;	/* 0.0000005 */
public static final double EPS_7 = 0.00000005;	/* 0.00000005 */
public static final double EPS_8 = 0.000000005;	/* 0.000000005 */
public static final double EPS_9 = 0.0000000005;/* 0.0000000005 */

  /** Version information about this java class */
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/13 $";
}
