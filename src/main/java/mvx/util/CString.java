/*
 * Keeps text in a fixed-size char array ended by a 0 char, the way C strings work, and copies,
 * appends, compares and searches by walking that array up to the terminator. Most operations have
 * an instance form on buf and a static form on raw arrays. Nothing here grows the array, so each
 * write relies on the caller having sized buf for the result plus its terminator. hashCode, equals
 * and HashCalculator let CString and String text stand for the same key.
 */
package mvx.util;

import mvx.runtime.IClearable;

/** Null-terminated character buffer with C-like string functions. */
public class CString implements IClearable{

	/**
	 * Only the chars before the first 0 count; the array length caps every write.
	 */
	public char[] buf;

	static boolean bOldJava = false;
	static{
          bOldJava=(System.getProperty("java.version")).startsWith("1.1");
	}

	/** Starts at zero!  */
	public int strstr(CString needle ) {
		return strstr(buf,needle.buf);
	}

	/** Starts at zero!  */
	public int strstr(char []haystack, char []needle ) {
		int hpos=0;
		int npos=0,rhaystack,rneedle;
		boolean advance, started;
		char h,n,o,firstChar=needle[npos];
		if (firstChar!=0) {
			hpos--;
			do {
				hpos++;
				h=haystack[hpos];
				if (h==0) return -1;
			} while (h!=firstChar);

			npos++;n=needle[npos];
			if (n==0) return hpos;
			npos++;
			started = false;
			advance = true;
			do {
				o = '\000';
				while (true) {
					if (started) {
						do {
							if (advance) {
								hpos++;o=haystack[hpos];
								if (o==0) return -1;
								if (o==firstChar) break;
								hpos++;o=haystack[hpos];
								if (o==0) return -1;
							}
							advance = true;
						} while (o!=firstChar);
					}
					started = true;
					hpos++;o=haystack[hpos];
					if (o==0) return -1;
					if (o == n) break; // first matched: now check whether pattern match is ok
					advance = false;
				}
				rhaystack=hpos-- + 1;
				rneedle=npos;
				o=needle[rneedle];
				if (haystack[rhaystack]==o) {
					do {
						if (o==0) return hpos;
						rhaystack++;
						npos++;o=needle[npos];
						if (haystack[rhaystack]!=o) break;
						if (o==0) return hpos;
						rhaystack++;
						npos++;o=needle[npos];
					} while (haystack[rhaystack]==o);
				}
				npos=rneedle; 
			} while (o !=0);
		}
		return hpos;
	}

	public CString (String s) {
		int l=s.length();
		buf=new char [l+1];
		s.getChars(0,l,buf,0);
	}

	public CString (String s, int l) {
		// Copies at most l chars; the text ends in 0 only when s is shorter than l, because the
		// unused slots stay zero-filled.
		buf = new char[l];
		int ll=s.length();
                s.getChars(0,ll>l?l:ll,buf,0);
	}

	public CString (int l) {
		buf = new char[l];
	}

	/**
	 * Writes the sign, counts the digits, places the new 0 and then fills the digits backward from
	 * it. Example: "NUM" with -1 puts '-' at 3, 0 at 5 and '1' at 4, which gives "NUM-1".
	 */
	public CString strcat(int i) {
		int pos=0;
		while (buf[pos++]!=0);
		pos--;
		boolean neg=(i<0);
		if (neg) {
			buf[pos]='-';
			i=-i;
			pos++;
		}
		int val=i;
		int nrDigits = 1;
		do {
			val/=10;
			if (val==0) break;
			nrDigits++;
		} while (true);
		pos += nrDigits;
		buf[pos]=0;
		do {
			buf[--pos]=(char)('0'+i%10);
			i/=10;
			nrDigits--;
		} while (nrDigits>0);
		return this;
	}

	public CString strcat(char c) {
		int pos=0;
		while (buf[pos++]!=0);
		// After the loop, pos is one past the old terminator, so the new 0 goes there and c
		// overwrites the old one; buf needs two slots beyond the current text.
		buf[pos--]=0;
		buf[pos]=c;
		return this;
	}

	public CString strcat(String src) {
		if (src==null) {
			src=String.valueOf(src);
		}
		int pos=0;
		int l=src.length();
		while (buf[pos++]!=0);
		pos--;
		src.getChars(0,l,buf,pos);
		buf[l+pos]=0;
		return this;
	}

	public CString strcat(CString src) {
		strcat(buf,src.buf);
		return this;
	}

	char []strcat(char []dst, char []src) {
		int i=0,j=0;
		while (dst[i++]!=0);
		i--;
		while ((dst[i++]=src[j++])!=0);
		return dst;

	}

	public CString strcpy(String src) {
		int l=src.length();
		src.getChars(0,l,buf,0);
		buf[l]=0;
		return this;
	}

	public CString strocpy(String src, int o) {
		int l=src.length();
		src.getChars(0,l,buf,o);
		buf[l+o]=0;
		return this;
	}

	public CString strcpy(CString src) {
		strcpy(buf,src.buf);
		return this;
	}

	public static char [] strcpy(char [] dst, char [] src) {
		int i;
		for (i=0;(dst[i]=src[i])!=0;i++);
		return dst;
	}

	public CString strncpy(CString src, int n) {
		strncpy(buf,src.buf,n);
		return this;
	}

	/**
	 * The first char is copied before n is checked. When n chars are copied before src ends, no 0
	 * is written and dst keeps its own tail: "abcde" with "cba" and n=3 becomes "cbade".
	 */
	public static char [] strncpy(char [] dst, char [] src, int n) {
		int i=0;
		while ((dst[i]=src[i])!=0) {
			i++;
			if (i>=n) break;
		}
		return dst;
	}

	public int strcmp(CString src) {
		return strcmp(buf,src.buf);
	}

	/**
	 * Once all of s2 has matched, this returns buf's char at index s2.length(): 0 for equal text,
	 * positive when buf is longer. If buf ends first, the result is negative.
	 */
	public int strcmp(String s2) {
		int i=0;
		char c1,c2;
		int l=s2.length();
		while (true) {
			c1=buf[i];
			if (i==l) return c1;
			c2=s2.charAt(i++);
			if (c1==0) return c1-c2;
			if (c1!=c2) return c1-c2;
		}
	}

	public static int strcmp(char []s1, char []s2) {
		int i=0;
		char c1,c2;
		while (true) {
			c1=s1[i];c2=s2[i++];
			if (c1==0) return c1-c2;
			if (c1!=c2) return c1-c2;
		}
	}

	public int strncmp(CString src, int n) {
		return strncmp(buf,src.buf,n);
	}

	/**
	 * Returns 0 after n equal chars. "abcde" against "abcba" with n=4 stops at index 3 and gives
	 * 'd'-'b', which is 2. The first char is compared even when n is 0.
	 */
	public static int strncmp(char []s1, char []s2, int n) {
		int i=0;
		char c1,c2;
		while (true) {
			c1=s1[i];c2=s2[i];
			if (c1==0) return c1-c2;
			if (c1!=c2) return c1-c2;
			i++;
			if (i>=n) return c1-c2;
		}
	}

	public int strchr(char c) {
		return strchr(buf,c);
	}

	public static int strchr(char []s, char c) {
		return strochr(s,c,0);
	}
 
	public int strochr(char c, int o) {
		return strochr(buf,c,o);
	}

	/**
	 * The terminator itself is tested, so searching for 0 returns the string length. Example:
	 * "aabbccbbccaa" with 'b' from 4 gives 6.
	 */
	public static int strochr(char []s, char c, int o) {
		int i=o;
		do {
			if (s[i]==c) return i;
			i++;
		} while (s[i-1]!=0);
		return -1;
	}

	public int strrchr(char c) {
		return strrchr(buf,c);
	}

	public static int strrchr(char []s, char c) {
		int i=strlen(s);
		while (i>0) {
			i--;
			if (s[i]==c) return i;
		}
		return -1;
	}

	public int strlen() {
		return strlen(buf);
	}

	public static int strlen(char []s) {
		int i=0;
		while (s[i]!=0) {
			i++;
		}
		return i;
	}
	
	public String toString(){
		return new String(buf,0,strlen());
	}
	/**
	 * Uses the same 31-based formula as String.hashCode over the chars before the 0, so "abc"
	 * gives 96354 either way.
	 */
	public int hashCode(){
		int h=0;
		for (int i=0;buf[i]!=0;i++){
			h= 31*h + buf[i];
		}
		return h;
	}

	public boolean equals(Object anObject){
		if (this == anObject){
			return true;
		}
		if (anObject instanceof CString) {
			CString s2 = (CString)anObject;
			// Both comparisons stop at the terminator. String.equals never accepts a CString, so a
			// String compared with a CString matches only when this side is called.
			return strcmp(s2)==0;
		}else if (anObject instanceof String){
			String s2 = (String)anObject;
			return strcmp(s2)==0;			
		}
		return false;
	}

	public int indexOf(String s) {
		if (s==null) return -1;
		if (s.length()==0) return 0;
		// Start positions stop before buf.length - s.length(), which keeps the reads of buf[i+j]
		// inside buf. A 0 rejects the candidate or ends the search. Example: in "NUM-1-987654321",
		// "1-9" gives 4 and "210" gives -1.
		int len = buf.length - s.length();
		char starter = s.charAt(0);
		for (int i=0;i<len;i++) {
			char c = buf[i];
			if (c == 0) return -1;
			if (c==starter) { // maybe beginning of searched string
				for (int j = 1;j<s.length();j++) {
					char cc=buf[i+j];
					if (cc==0 || cc!=s.charAt(j) ) {
						c=0;
						break; // exit for j. we can begin one char after the last search string begin char
					}
				}
				if (c!=0) return i;
			}
		}
		return -1;
	}
	
	public final void clear(){
		buf[0]=0;
	}
	
	public final char charAt(int pos){
		return buf[pos];
	}
	
	public final void setCharAt(int pos, char c){
		buf[pos]=c;
	}
	
	public static class HashCalculator implements  MvxHashtable.IHashCalculator{

		public int hashCode(Object o){
		    // When bOldJava is set, String hashes are computed here with CString's formula.
		    if (bOldJava && o instanceof String) {
		        String s=(String)o;
		        int h=0;
		        int l=s.length();
		        for (int i=0;i<l;i++){
		                h= 31*h + s.charAt(i);
		        }
		        return h;
		    }
		    return o.hashCode();
		}

		public boolean equals(Object o1,Object o2){
			// Picks the non-String side's equals, so a String o1 with a CString o2 goes through
			// CString.equals, which accepts Strings.
			boolean b2 = o2 instanceof String;
			if (!b2) return o2.equals(o1);
			return o1.equals(o2);
		}
	}
	public static void main (String args[]){
		CString sn=new CString("NUM",17);
		sn.strcat(-1);
		System.out.println("'" + sn + "'");
		sn.strcat(-987654321);
		System.out.println("'" + sn + "'");
		System.out.println(sn.indexOf((String)null));
		System.out.println(sn.indexOf(""));
		System.out.println(sn.indexOf("NUM"));
		System.out.println(sn.indexOf("1-9"));
		System.out.println(sn.indexOf("321"));
		System.out.println(sn.indexOf("210"));
		System.out.println(sn.indexOf("978"));
		System.out.println(sn.indexOf("98765433"));

		CString s0=new CString("abc",7);
		CString s1 = new CString("abc");
		CString s2 = new CString("abc");
		CString s3 = new CString("cba");
		CString s4 = new CString("abcde");
		CString s5 = new CString("aabbccdd");
		CString s6 = new CString("aabbccbbccaa");
		CString s7 = new CString("abcba");
		System.err.println("strlen("+s1+")="+s1.strlen());
		System.err.println("strcmp("+s1+","+s2+")="+s1.strcmp(s2));
		System.err.println("strcmp("+s3+","+s2+")="+s3.strcmp(s2));
		System.err.println("strcmp("+s1+","+s3+")="+s1.strcmp(s3));
		System.err.println("strchr("+s5+","+'b'+")="+s5.strchr('b'));
		System.err.println("strochr("+s6+","+'b'+",4)="+s6.strochr('b',4));
		System.err.println("strrchr("+s5+","+'b'+")="+s5.strrchr('b'));
		System.err.println("strcat("+s0+","+s1+")="+s0.strcat(s1));
		System.err.println("strcpy("+s0+","+s3+")="+s0.strcpy(s3));
		System.err.println("strncmp("+s1+","+s7+",3)="+s1.strncmp(s7,3));
		System.err.println("strncmp("+s4+","+s7+",4)="+s4.strncmp(s7,4));
		System.err.println("strncpy("+s4+","+s3+",3)="+s4.strncpy(s3,3));
		System.err.println("strcpy("+s0+","+"aa"+")="+s0.strcpy("aa"));
		System.err.println("strcat("+s0+","+"bb"+")="+s0.strcat("bb"));
		System.err.println("strcpy("+s6+","+"abccbaabc"+")="+s6.strcpy("abccbaabc"));
		System.err.println("strstr("+s6 +","+s3+")="+s6.strstr(s3));
		System.err.println(""+s1+".hashCode()="+s1.hashCode()+ " \"abc\".hashCode()="+"abc".hashCode());
	}
	/** Version tag */
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
