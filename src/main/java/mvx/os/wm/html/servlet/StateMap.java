/*
 * Keeps named view state as a map from names to a String or a String[] and turns it into a hex
 * string so it can be carried across requests and rebuilt. The setters remove a key instead of
 * storing a null, empty or zero value, so the getters read an absent key as null or 0. toHex
 * flattens the map with toPlainString into name=value& pairs, with arrays written as name=[a,b],
 * encodes that text as UTF-8 and writes each byte as two hex digits. The String constructor
 * reverses this through decodeHex.
 */
package mvx.os.wm.html.servlet;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds the state for a ServerView or EWSView
 * Primary use: Holds state across post-data-requests
 * 
 */
public class StateMap {
	/**
	 * Each value is either a String or a String[]. The typed getters cast without checking, so a
	 * name must be read with the getter that matches how it was set.
	 */
	protected HashMap parameters = null;

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

	public StateMap(String s) {

		parameters = decodeHex(s);
	}

	protected StateMap(HashMap m) {
		parameters = m;
	}

	public StateMap() {
		parameters = new HashMap();
	}

	/**
	 * Stores the ints as decimal strings so the array passes through the text form, and
	 * getParamIntArray parses them back.
	 */
	protected StateMap setParam(String name, int[] value) {
		if (value == null || value.length == 0) {
			parameters.remove(name);
		} else {
			String[] s = new String[value.length];

			for (int i = 0; i < s.length; i++) {
				s[i] = String.valueOf(value[i]);
			}

			parameters.put(name, s);
		}
		return this;
	}

	protected StateMap addArrayElement(String name, int value, boolean insert)
	{
		return addArrayElement(name, String.valueOf(value), insert);
	}

	protected StateMap removeArrayElement(String name, int value)
	{
		return removeArrayElement(name, String.valueOf(value));
	}

	protected StateMap setParam(String name, String[] value)
	{
		if (value == null || value.length == 0) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
		return this;
	}

	/**
	 * With insert true, the value is put first even if it is already present. With insert false,
	 * every existing copy is removed and the value is then put first, so it ends up once, at the
	 * front: [b,a,c] with a becomes [a,b,c]. A null value leaves the map unchanged.
	 */
	protected StateMap addArrayElement(String name, String value, boolean insert)
	{
		if (value == null)
			return this;
		String[] s = (String[])parameters.get(name);
		if (s == null) {
			parameters.put(name, new String[] {value});
		} else {
			if (!insert) {
				removeArrayElement(name, value);
				addArrayElement(name, value, true);
				return this;
			}

			// insert at first position
			String[] s2 = new String[s.length+1];
			s2[0] = value;
			System.arraycopy(s, 0, s2, 1, s.length);
			parameters.put(name, s2);
		}
		return this;
	}

	protected StateMap removeArrayElement(String name, String value)
	{
		if (value == null)
			return this;
		String[] s = (String[])parameters.get(name);
		if (s != null) {
			// Each match is cut out into a new array, and i steps back so the element shifted into
			// slot i is also checked. This removes every equal copy, so [a,b,a] minus a gives [b].
			for (int i = 0; i < s.length; i++) {
				if (s[i].equals(value)) {
					String[] s2 = new String[s.length - 1];
					System.arraycopy(s, 0, s2, 0, i);
					System.arraycopy(s, i + 1, s2, i, s.length - (i + 1));
					s = s2;
					i--;
				}
			}
		}
		// setParam drops the key when the array ended up empty or the name was absent.
		setParam(name, s);
		return this;
	}

	protected StateMap setParam(String name, int value) {
		// Zero is not stored, which matches getParamInt returning 0 for an absent key.
		if (value == 0) {
			parameters.remove(name);
		} else {
			parameters.put(name, String.valueOf(value));
		}
		return this;
	}

	protected StateMap setParam(String name, String value) {
		if (value == null || value.length() == 0) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
		return this;
	}

	protected String getParamString(String name) 
	{
		return (String)parameters.get(name);
	}

	protected String[] getParamStringArray(String name) 
	{
		return (String[])parameters.get(name);
	}

	protected int getParamInt(String name)
	{
		String v = (String)parameters.get(name);
		if (v == null) {
			return 0;
		}
		try {
			return Integer.parseInt(v);
		} catch(NumberFormatException nfe) {
			return 0;
		}
	}

	protected int[] getParamIntArray(String name) 
	{
		String[] v = (String[])parameters.get(name);
		if (v == null) {
			return null;
		}
		int[] s = new int[v.length];

		for (int i = 0; i < s.length; i++) {
			// Unlike getParamInt, a non-numeric element throws NumberFormatException here.
			s[i] = Integer.parseInt(v[i]);
		}
		return s;
	}

	public StateMap copy()
	{
		// HashMap.clone copies the map but shares its String[] values. The mutators here put a new
		// array rather than editing an existing one in place.
		return new StateMap((HashMap)parameters.clone());
	}

	public String toHexStr()
	{
		return toHex(parameters);
	}

	public String toString()
	{
		return toPlainString(parameters);
	}

	//===========================================================================

	public static String toPlainString(HashMap parameters) {
		Iterator it = parameters.entrySet().iterator();
		StringBuffer str = new StringBuffer();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			Object value = entry.getValue();
			String[] strValue;

			if (value == null) {
				continue;
			} else if (value instanceof String) {
				strValue = new String[] {(String)value};
				// An empty String writes no pair but still appends the &, and decodeHex skips the
				// resulting empty token.
				if (strValue[0].length() > 0) {
					str.append(entry.getKey());
					str.append('=');	
					str.append(strValue[0]);					
				}
			} else {
				strValue = (String[])value;
				if (strValue.length == 0) {
					continue;
				}
				str.append(entry.getKey());	
				str.append("=[");	
				for (int i=0; i<strValue.length; i++) {
					if (i>0) {
						str.append(',');	
					}
					str.append(strValue[i]);
				}
				str.append(']');	
			}
			str.append("&");
		}

		return str.toString();
	}

	//===========================================================================
	public static String toHex(HashMap parameters) 
	{
		String str = toPlainString(parameters);
		StringBuffer hexStr = new StringBuffer();

		byte[] bytes;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = str.getBytes();
		}

		for (int i=0; i<bytes.length; i++) 
		{
			// Masking with 0xff turns the signed byte into 0..255, and the padding keeps two
			// digits per byte, so "a=1&" becomes 613d3126.
			int c = ((int)bytes[i]) & 0xff;
			if (c < 16) hexStr.append('0');
			hexStr.append(Integer.toHexString(c));
		}

		return hexStr.toString();
	}

	//===========================================================================
	static HashMap decodeHex(String hex) 
	{
		// Null or odd-length input gives an empty map. A pair that is not hex makes parseInt throw
		// NumberFormatException.
		if (hex == null || (hex.length()%2) != 0) return new HashMap();

		byte string[] = new byte[hex.length()/2];

		for (int i=0; i<hex.length(); i+=2) 
		{
			String substr = hex.substring(i, i+2);
			// Pairs above 7f parse to 128..255, and the cast wraps them to the signed byte with
			// the same bits.
			string[i/2] = (byte)Integer.parseInt(substr, 16);
		}

		HashMap parameters = new HashMap();

		String str;
		try {
			str = new String(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			str = new String(string);
		}
		StringTokenizer st = new StringTokenizer(str, "&");

		while (st.hasMoreTokens()) {
			String nameValue = st.nextToken();

			if (nameValue.length() == 0) continue;

			int idx = nameValue.indexOf('=');

			// Tokens without = are dropped, and the name is everything before the first =.
			if (idx < 0) continue;

			String name = nameValue.substring(0, idx);
			String value = nameValue.substring(idx+1);

			if (value.startsWith("[")) {
				// Drops the leading [ and the last character, so k=[1,2] yields {"1","2"} and
				// k=[x] yields the one-element array {"x"}. StringTokenizer skips empty tokens, so
				// [a,,b] yields {a,b}.
				value = value.substring(1, value.length() - 1);
				if (value.indexOf(',')>=0) {
					StringTokenizer st2 = new StringTokenizer(value, ",");
					String[] values = new String[st2.countTokens()];
					for (int i=0; i<values.length; i++) {
						values[i] = st2.nextToken();
					}
					parameters.put(name, values);
				} else {
					parameters.put(name, new String[] {value});					
				}
			} else {			
				parameters.put(name, value);
			}
		}

		return parameters;
	}


}
