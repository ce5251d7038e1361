package mvx.dsp.common;

import mvx.util.EBCDICCodePage;
import mvx.util.MvxString;

/**
 * Static helpers that convert between Java strings and EBCDIC zoned, packed and character fields
 * inside byte buffers. Positions are 1-based, but a startpos of 0 is also accepted and addresses
 * the first byte.
 */
public class ASFormatConverter {

   static final boolean TrimZeros = true;
   static final boolean TrimAlfas = false;
   
   /**
    * Java bytes are signed, so masked zone nibbles are cast back to byte before they are compared
    * with pos and neg.
    */
   static final byte pos             = -16;      // X'F0' ebcdic
   static final byte neg             = -48;      // X'D0' ebcdic
   static final char decimalchar     =  '.';

   /**
    * Indexes 0-255 map an EBCDIC byte to a char. Indexes 256-511 map a char (mod 256) to an EBCDIC
    * byte.
    */
   private static char[] conversionTable = EBCDICCodePage.getCodePage();
   private static final String zeros = "0000000000000000000000000000000000000000";

   public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

//**********************************************************************
/** Will convert ebcdic zoned data to a string.
 * The method will read nrOfDigits bytes, strip zoned formatting and insert
 * the decimal separator
 * @param buffer Contains the ebcdic data
 * @param startpos The startposition of the first character
 * @param nrOfDigits total number of digits
 * @param nrOfDecimals number of decimals
 * @return RPG compatible data
 */
   static public String zonedToString(byte[] buffer, int startpos
                                     ,int nrOfDigits, int nrOfDecimals) {

      StringBuffer sb = new StringBuffer(nrOfDigits + 2);
      boolean negative = false;

      // Both 0 and 1 address the first byte.
      if(startpos > 0) startpos--;     // indexed from 0 rather than from 1
     for (int i = 0; i < nrOfDigits; i++) {
        // A D zone on any digit makes the whole value negative, not only a D zone on the last
        // digit.
        if ((byte) (buffer[startpos + i] & 0xF0) == neg) {
           negative = true;
        }
        // The point goes before the first decimal digit. With nrOfDecimals 0 this index is never
        // reached, so no point is written. Example: F1F2F3F4D5 with 5 digits and 2 decimals gives
        // "-123.45".
        if (i == (nrOfDigits - nrOfDecimals)) {
           sb.append(decimalchar);
        }
        // Adding 48 maps digit nibbles 0-9 to '0'-'9'. Higher nibbles give non-digit chars.
        sb.append((char) ((buffer[startpos + i] & 0x0F) + 48));
     }
     String s;
     if (negative) {
        s = "-" + trimZeros(sb);
     }
     else {
        s = trimZeros(sb);
     }
     return s;
   }
//**********************************************************************
   static public void stringToZoned(String value, byte[] buffer, int startpos, int nrOfDigits, int nrOfDecimals) {

      // Every byte gets the sign zone, not only the last one. Example: "-12.5" with 5 digits and 2
      // decimals becomes D0 D1 D2 D5 D0.
      byte sign = (byte) pos;

      int decimalpos, charcounter;
      String integ, decim;
      int i, ii;

      value = value.trim();        // Trim leading and trailing 'spaces'
      if(startpos > 0) startpos--; // indexed from 0 rather than 1 supplied
      // A blank value is written as zero.
      if(value.length()==0) value = "0";
                 // Check for minus signs in the string and remove these
      ii = value.indexOf('-');
      // A leading minus is dropped. A minus anywhere else cuts the string there, so "12-" becomes
      // "12".
      if(ii >= 0) {
         sign = neg;

         if ( ii == 0 ) {
            value = value.substring(1);
         }
         else {
            value = value.substring(0, ii);
         }
      }

      // check for decimalpoint  - if none envisioned at the end
      // I.e. if no decimalpos
      decimalpos = value.indexOf(decimalchar);

      // Separate the input into decimalpart and integerpart
      if( decimalpos >= 0 ){
         integ = value.substring(0, decimalpos);
         decim = value.substring(decimalpos+1);

         integ.trim();
         decim.trim();
      }
      else{
         integ = value;
         decim = new String("");
      }

      // Use the input to fillup and convert both integervalue and the decimalvalue
      charcounter = integ.length()-1;     // Index for the integerpart
      // Integer digits are filled right to left from the digit just before the decimals. Unused
      // high-order positions get the bare sign byte, which is a zero digit.
      for (i = nrOfDigits - nrOfDecimals - 1; i >= 0; i--) {
         if (charcounter >= 0) {
            // Assumes '0'-'9'. Subtracting 48 gives the digit, and OR with sign sets the zone
            // nibble.
            buffer[startpos + i] =
               (byte) ( (integ.charAt(charcounter--) - 48) | sign);
         }
         else {
            buffer[startpos + i] = sign;
         }
      }

      charcounter = 0;
      // Decimals are left-aligned. Extra decimals are dropped without rounding, and missing ones
      // become zero digits.
      for (i = (nrOfDigits - nrOfDecimals); i < nrOfDigits; i++) {
         if (charcounter < decim.length()) {
            buffer[startpos + i] = (byte)
               ( (decim.charAt(charcounter++) - 48) | sign);
         }
         else {
            buffer[startpos + i] = sign;
         }
      }
   }

//**********************************************************************
   static public String packedToString
      (byte[] buffer
      ,int startpos
      ,int nrOfDigits
      ,int nrOfDecimals) {
      // Digits are packed two per byte, high nibble first, and the sign nibble follows the last
      // digit. Example: 0x12 0x3D with 3 digits gives "-123".
      boolean negative = false; // Until proven otherwise
      char c;
      byte b;

      if(startpos > 0) startpos--;  // indexed from 0 rather than from 1
      StringBuffer sb = new StringBuffer(nrOfDigits+2);
                   // the capacity is reserved, but the current length is 0
      int i = 0;

      for (i = 0; i < nrOfDigits; i++) {
         if (i == (nrOfDigits - nrOfDecimals)) {
            sb.append(decimalchar);
         }

         // Odd digit indexes take the low nibble of byte i/2, even ones the high nibble.
         if ( (i & 0x01) == 1) {
            c = (char) ( (char) (buffer[startpos + (i >> 1)] & 0x0F) + 48);
         }
         else {
            c = (char) ( (char) ( (buffer[startpos + (i >> 1)] & 0xF0) >> 4 &
                                 0x0F) + 48);
         }
         sb.append(c);
      }

      // Here i equals nrOfDigits. With an odd count the sign is the low nibble of the last byte,
      // shifted up to compare with neg. With an even count it is the high nibble of the next byte,
      // as stringToPacked writes it. Only a D sign counts as negative.
      if ( (i & 0x01) == 1) {
         b = (byte) (buffer[startpos + (i >> 1)] << 4);
         if ( (byte) (b & 0xF0) == neg) {
            negative = true;
         }
      }
      else {
         b = (byte) (buffer[startpos + (i >> 1)]);
         if ( (byte) (b & 0xF0) == neg) {
            negative = true;
         }
      }
      // Strip leading/trailing zeros in the decimal number
      String s;
      if (negative) {
         s = "-" + trimZeros(sb);
      }
      else {
         s = trimZeros(sb);
      }
      return s;
   }
//**********************************************************************
   static public void stringToPacked(String value, byte[] buffer, int startpos
                                    ,int nrOfDigits, int nrOfDecimals) {
      byte sign = (byte) pos;
      int decimalpos, charcounter;
      byte b;
      String integ, decim, val;
      int i;

      value = value.trim();
      if(startpos > 0) startpos--;        // indexed from 0 rather than 1

      // Check for minus signs in the substring and remove these
      Double d = Double.valueOf(value);
      if (d.doubleValue() < 0) {
          sign = (byte) neg;
          value = value.substring(1);
      }
      // Now look for decimalchar in the value
      decimalpos = value.indexOf(decimalchar);

      // Split value into pieces left and right of the decimalchar
      if( decimalpos >= 0 ){
         integ = value.substring(0, decimalpos);
         integ = integ.trim();
         decim = value.substring(decimalpos+1);
         decim = decim.trim();
      }
      else{
         integ = value.trim();
         decim = new String("");
      }

      // Check the size of the digit-pieces
      if (integ.length() > (nrOfDigits - nrOfDecimals)) {
         integ = integ.substring(0, (nrOfDigits - nrOfDecimals));
      }
      else if (integ.length() < (nrOfDigits - nrOfDecimals)) {
         // Padding comes from the 40-character zeros constant, so more than 40 missing digits
         // throws StringIndexOutOfBoundsException.
         integ = zeros.substring(0, ( (nrOfDigits - nrOfDecimals) -
                                      integ.length()))
                 + integ;
      }
      // Decimals are truncated without rounding and padded on the right with zeros.
      if (decim.length() > nrOfDecimals) {
         decim = decim.substring(0, nrOfDecimals);
      }
      else if (decim.length() < nrOfDecimals) {
         decim = decim + zeros.substring(0, (nrOfDecimals - decim.length()));
      }

      // Put the two pieces together in one string, to be used for conversion
      // to packed, below
      val = integ + decim;

      charcounter = 0;

      // Convert the value string a pair at the time into EBCDIC packed data
      for (i = 0; i < nrOfDigits; i++) {
         b = 0;
         if (charcounter >= 0) {
            b = (byte) (val.charAt(charcounter++) - 48);
            if ( (i & 0x01) == 0) {
               b = (byte) (b << 4);      // Push the first half byte to the left
            }
         }
         if ( (i & 0x01) == 0) {
            // The byte is cleared before its high nibble is set so earlier buffer content cannot
            // mix in. The following odd digit ORs into the same byte.
            buffer[startpos + (i >> 1)] = 0; // Initialize when half byte test is TRUE
         }
         buffer[startpos + (i >> 1)] = (byte) (buffer[startpos + (i >> 1)] | b);
      }

      // Put the sign into the last half byte
      if ( (i & 0x01) == 1) {
         buffer[startpos + (i >> 1)] =
            (byte) (buffer[startpos + (i >> 1)] | ( (byte) (sign >>> 4) & 0x0F));
      }
      else {
         buffer[startpos + (i >> 1)] =
            (byte) (buffer[startpos + (i >> 1)] | (byte) (sign));
      }
   }

//**********************************************************************
/** Will convert a string to EBCDIC
 * The method will convert a string to EBCDIC
 * @param value Input string
 * @param buffer Output buffer
 * @param startpos  Start position for first byte
 * @param length ebcdic length
 */
   static public void stringToEBCDIC
                                (String value, byte[] buffer, int startpos
                                 ,int length) {
      if(startpos > 0) startpos--;  // indexed from 0 rather than from 1
      int i = 0;
      for (i = 0;
           i < length && startpos + i < buffer.length; i++) {
         if (i < value.length()) {
            // Chars above 255 wrap, so their low byte alone selects the EBCDIC code.
            int index = (value.charAt(i) % 256) + 256;
            buffer[startpos + i] = (byte) (conversionTable[index]);
         }
         else {
            // Padding uses entry 288, which is where the index formula puts ' ' (32 + 256).
            buffer[startpos + i] = (byte) (conversionTable[ (4 * 72)]);
         }
      }
   }

//**********************************************************************
   static public void charToEBCDIC(byte[] buffer, int offset, char value) {
         // Unlike the other methods, offset is used as given, 0-based.
         int index = (value % 256) + 256;
         buffer[offset] = (byte) (conversionTable[index]);
   }

//**********************************************************************
  /** Convert an EBCDIC byte to a character
   * @param buffer Input buffer
   * @param offset Position in input buffer
   * @return the converted character
   */
  static public char EBCDICtoChar(byte[] buffer, int offset) {
    // The 0xff mask turns the signed byte into 0-255, the EBCDIC-to-char half of the table.
    return (char) (conversionTable[ (int) buffer[offset] & 0xff]);
  }

//***********************************************************************
  /** Convert an RPG String into an EBCDIC byte array.
   * The method will store the RPG String data in the EBCDIC byte array
   * @param value Input RPG String
   * @param buffer EBCDIC output byte array
   * @param startpos first position to write
   * @param length number of bytes to convert
   */
  static public void rpgStringToEBCDIC(MvxString value, byte[] buffer, int startpos, int length) {
     if(startpos > 0) startpos--;  // indexed from 0 rather than from 1
     int i = 0;
     for (i = 0; i < length && startpos + i < buffer.length; i++) {
        if (i < value.length()) {
           int index = (value.charAt(i) % 256) + 256;
           buffer[startpos + i] = (byte) (conversionTable[index]);
        }
        else {
           buffer[startpos + i] = (byte) (conversionTable[ (4 * 72)]);
        }
     }
  }
     
//***********************************************************************
  /** Convert an EBCDIC byte array into an RPG String.
   * The method will store in a RPG String the EBCDIC byte array data
   * @param dest Output RPG String
   * @param buffer EBCDIC input byte array
   * @param startpos first position of data to convert
   * @param length number of bytes to convert
   */
  static public void EBCDICToRpgString(MvxString dest, byte[] buffer, int startpos, int length) {
    // Decrements unconditionally, so startpos must be at least 1. The buffer length is not checked
    // here.
    startpos--;  // indexed from 0 rather than from 1
    int i = 0;
    for (i = 0; i<length; i++) {
      dest.setCharAt(i, conversionTable[ (int) buffer[startpos + i] & 0xff]);
    }
  }


//***********************************************************************
  /** Convert an EBCDIC byte array into an Java String.
   * The method will return a UCode Java String containing the EBCDIC byte array data,
   * with trailing spaces removed
   * @param buffer EBCDIC input byte array
   * @param startpos first position of data to convert
   * @param length number of bytes to convert
   * @return A string with the text
   */
  static public String EBCDICToString(byte buffer[], int startpos, int length) {

    char ca[] = new char[length];

    if(startpos > 0) startpos--;        //Indexed from zero not 1

    // j tracks the last non-space char. Only trailing spaces are dropped, and an all-space or
    // empty field returns "".
    int j = -1;
    for (int i = 0; (startpos + i < buffer.length) && (i < length); i++) {
      ca[i] = (char) (conversionTable[ (int) buffer[startpos + i] & 0xff]);
      if (' ' != ca[i]) {
        j = i;
      }
    }

    String s2;
    if (j == -1) {
      s2 = "";
    }
    else {
      s2 = new String(ca, 0, j + 1);
    }
    return s2;
  }

//***********************************************************************
  static public String EBCDICToStringNoTrim(byte buffer[], int startpos, int length)
  {
     char ca[] = new char[length];

     if(startpos > 0) startpos--; //Indexed from zero not 1

     int i;
     for(i=0; (startpos+i<buffer.length) && (i<length); i++) {
        ca[i] = conversionTable[((int) buffer[startpos+i])&0xff];
     }
     // Returns only the chars actually read, so a short buffer gives a shorter string.
     return new String(ca, 0, i);
  }

//***********************************************************************
   /** For numeric operations dealing with Strings
    * The method will strip leading and trailing zeros
    * @param sb The string contained in a buffer
    * @return A string without leading zeros
    */
   static private String trimZeros(StringBuffer sb) {
      int i = 0;
      int trimstart;
      int trimend;

      // Eliminate leading zeros, trimstart now contains the position of the
      // first NON-ZERO character
      while ( sb.charAt(i) == '0' && i < sb.length()) {
         if (++i == sb.length()) {
            return "0";
         }
      }
      trimstart = i;

      String tmp = sb.toString();

      if (tmp .indexOf(decimalchar) < 0)
      {
         return tmp.substring(trimstart);
      }

      // Now eliminate the trailing zeros of the decimals
      for (i = sb.length() - 1; sb.charAt(i) == '0' && i > 0; i--);
      // When every decimal is zero, one zero is kept after the point.
      if (sb.charAt(i) == decimalchar ) ++i;
      trimend = i + 1;

      return new String(sb).substring(trimstart, trimend);
   }

}
