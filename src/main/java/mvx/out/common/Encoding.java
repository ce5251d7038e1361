/*
 * Translates encoding names between the XML spelling and the Java charset spelling through two
 * static lookup tables. The static initializer fills both maps once from a table of pairs when the
 * class is initialized. The two static methods only read them, so each lookup is a plain map get
 * on an exact, case-sensitive key. Many XML names share one Java name, so the reverse direction
 * keeps a single XML name per Java name.
 */
package mvx.out.common;

import java.util.HashMap;

/**
 * <p>Description:
 *    Provides mappings between the Java and XML
 *    encodings
 * </p>
 */

public class Encoding 
{

  /**
   * Java name to XML name; holds one entry per distinct Java name, the first XML name listed for
   * it. For example, "ISO8859_1" maps to "ISO-8859-1" even though six other aliases for it follow
   * in the table.
   */
  private static HashMap java2xml = new HashMap();
  /**
   * XML name to Java name; every alias in the table gets its own entry, so "LATIN1", "L1" and
   * "CP819" all map to "ISO8859_1".
   */
  private static HashMap xml2java = new HashMap();

  static 
  {
    // Each row is {XML name, Java name}, and row order matters because the earliest row for a Java
    // name decides what java2xml returns. For example, "UTF-16" is listed before "UTF-16BE" and
    // "ISO-10646-UCS-2", so it is the answer for "UnicodeBig". Java names here use mixed case,
    // such as "Cp1250", "Big5" and "utf-16le", and must be looked up with exactly that spelling.
    String[][] encodingPair =
    {
      { "UTF-8", "UTF8" },
      { "US-ASCII", "ASCII" },
      { "ISO-IR-6", "ASCII" },
      { "ANSI_X3.4-1986", "ASCII" },
      { "ISO_646.IRV:1991", "ASCII" },
      { "ASCII", "ASCII" },
      { "ISO646-US", "ASCII" },
      { "US", "ASCII" },
      { "IBM367", "ASCII" },
      { "CP367", "ASCII" },
      { "ISO-8859-1", "ISO8859_1" },
      { "ISO-IR-100", "ISO8859_1" },
      { "ISO_8859-1", "ISO8859_1" },
      { "LATIN1", "ISO8859_1" },
      { "L1", "ISO8859_1" },
      { "IBM819", "ISO8859_1" },
      { "CP819", "ISO8859_1" },
      { "ISO-8859-2", "ISO8859_2" },
      { "ISO-IR-101", "ISO8859_2" },
      { "ISO_8859-2", "ISO8859_2" },
      { "LATIN2", "ISO8859_2" },
      { "L2", "ISO8859_2" },
      { "ISO-8859-3", "ISO8859_3" },
      { "ISO-IR-109", "ISO8859_3" },
      { "ISO_8859-3", "ISO8859_3" },
      { "LATIN3", "ISO8859_3" },
      { "L3", "ISO8859_3" },
      { "ISO-8859-4", "ISO8859_4" },
      { "ISO-IR-110", "ISO8859_4" },
      { "ISO_8859-4", "ISO8859_4" },
      { "LATIN4", "ISO8859_4" },
      { "L4", "ISO8859_4" },
      { "ISO-8859-5", "ISO8859_5" },
      { "ISO-IR-144", "ISO8859_5" },
      { "ISO_8859-5", "ISO8859_5" },
      { "CYRILLIC", "ISO8859_5" },
      { "ISO-8859-6", "ISO8859_6" },
      { "ISO-IR-127", "ISO8859_6" },
      { "ISO_8859-6", "ISO8859_6" },
      { "ECMA-114", "ISO8859_6" },
      { "ASMO-708", "ISO8859_6" },
      { "ARABIC", "ISO8859_6" },
      { "ISO-8859-7", "ISO8859_7" },
      { "ISO-IR-126", "ISO8859_7" },
      { "ISO_8859-7", "ISO8859_7" },
      { "ELOT_928", "ISO8859_7" },
      { "ECMA-118", "ISO8859_7" },
      { "GREEK", "ISO8859_7" },
      { "GREEK8", "ISO8859_7" },
      { "ISO-8859-8", "ISO8859_8" },
      { "ISO-IR-138", "ISO8859_8" },
      { "ISO_8859-8", "ISO8859_8" },
      { "HEBREW", "ISO8859_8" },
      { "ISO-8859-9", "ISO8859_9" },
      { "ISO-IR-148", "ISO8859_9" },
      { "ISO_8859-9", "ISO8859_9" },
      { "LATIN5", "ISO8859_9" },
      { "L5", "ISO8859_9" },
      { "ISO-2022-JP", "ISO2022JP" },
      { "SHIFT_JIS", "SJIS" },
      { "MS_Kanji", "SJIS" },
      { "WINDOWS-31J", "MS932" },
      { "EUC-JP", "EUC_JP" },
      { "GB2312", "GB2312" },
      { "BIG5", "Big5" },
      { "EUC-KR", "EUC_KR" },
      { "ISO-2022-KR", "ISO2022KR" },
      { "KOI8-R", "KOI8_R" },
      { "EBCDIC-CP-US", "CP037" },
      { "EBCDIC-CP-CA", "CP037" },
      { "EBCDIC-CP-NL", "CP037" },
      { "EBCDIC-CP-WT", "CP037" },
      { "EBCDIC-CP-DK", "CP277" },
      { "EBCDIC-CP-NO", "CP277" },
      { "EBCDIC-CP-FI", "CP278" },
      { "EBCDIC-CP-SE", "CP278" },
      { "EBCDIC-CP-IT", "CP280" },
      { "EBCDIC-CP-ES", "CP284" },
      { "EBCDIC-CP-GB", "CP285" },
      { "EBCDIC-CP-FR", "CP297" },
      { "EBCDIC-CP-AR1", "CP420" },
      { "EBCDIC-CP-HE", "CP424" },
      { "EBCDIC-CP-CH", "CP500" },
      { "EBCDIC-CP-BE", "CP500" },
      { "CP-AR", "CP868" },
      { "CP-GR", "CP869" },
      { "EBCDIC-CP-ROECE", "CP870" },
      { "EBCDIC-CP-YU", "CP870" },
      { "EBCDIC-CP-IS", "CP871" },
      { "EBCDIC-CP-AR2", "CP918" },
      { "WINDOWS-1250", "Cp1250" },
      { "WINDOWS-1251", "Cp1251" },
      { "WINDOWS-1252", "Cp1252" },
      { "WINDOWS-1253", "Cp1253" },
      { "WINDOWS-1254", "Cp1254" },
      { "WINDOWS-1255", "Cp1255" },
      { "WINDOWS-1256", "Cp1256" },
      { "WINDOWS-1257", "Cp1257" },
      { "WINDOWS-1258", "Cp1258" },
      { "TIS-620", "TIS620" },
      { "ISO-2022-CN", "ISO2022CN" },
      { "X0201", "JIS0201" },
      { "X0208", "JIS0208" },
      { "X0212", "JIS0212" },
      { "ISO-IR-159", "JIS0212" },
      { "UTF-16", "UnicodeBig" },
      { "UTF-16LE", "utf-16le" },
      { "UTF-16BE", "UnicodeBig" },
      { "ISO-10646-UCS-2", "UnicodeBig" }
    };

    String enc2java, enc2xml;

    // Rows are processed in declaration order, which is what lets the first-wins checks below
    // depend on the table's order.
    for(int i=0;i<encodingPair.length;i++)
      {
        enc2xml = encodingPair[i][0];
        enc2java = encodingPair[i][1];
        // only map if not already mapped, so the first
        // name listed for an encoding wins
        if (!java2xml.containsKey(enc2java))
        {
          java2xml.put(enc2java, enc2xml);
        }
        if (!xml2java.containsKey(enc2xml))
        {
          xml2java.put(enc2xml, enc2java);
        }
      }
  }

  /**
   * Map a Java encoding to the corresponding XML encoding
   * @param enc Java encoding
   * @return the corresponding XML encoding
   */
  public static String java2xml(String enc)
  {
    // Returns null for a null argument and for any name not in the table, including other casings
    // such as "utf8" or "cp1252". Callers must handle that null.
    return (String) java2xml.get(enc);
  }

  /**
   * Map a XML encoding to the corresponding Java encoding
   * @param enc XML encoding
   * @return the corresponding Java encoding
   */
  public static String xml2java(String enc)
  {
    // Keys are the upper-case XML spellings as listed, plus "MS_Kanji", so "utf-8" returns null
    // while "UTF-8" returns "UTF8".
    return (String) xml2java.get(enc);
  }
  
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
