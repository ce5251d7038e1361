package mvx.util;

import mvx.db.dal.DALTask;

/**
 * Growable character buffer with methods similar to java.lang.String.
 * Dynamic does not stand for re-sizable but does for potentially auto-minimizable.
 *
 */

public final class DBString implements Cloneable{
	/**
	 * Static minimal string value that describes the minimal length of a dynamic string before it gets minimized.
	 */
	private static int dynamicStringMinVal = DALTask.INIT_LENGTH_QUERY;
	/** 
	 * The length of char array value
	 */
	public int length;
	/** 
	 * The position where chars are append or set.
	 */	
	int appendpos=0;
	/**
	 * value is used for character storage. 
	 */
	char [] value;

	/**
	 * length mirrors value.length (the capacity), while appendpos is the text length. The text is
	 * not '\0'-terminated.
	 */
	public DBString (int size) {
		value=new char[size];
		length=size;
	}

	public DBString (int size, String s) {
		value=new char[size];
		length=size;
		append(s);
	}

	public DBString (String s) {
		// Capacity equals the text length, so append's >= test doubles it at once: "abc" ends with
		// capacity 6. For "" a capacity of 0 becomes 1.
		value=new char[s.length()];
		length=value.length;
		append(s);
	}

	/*for java.lang.String compatibility*/
	public final String substring(int beginindex,int endindex){
		int length = endindex - beginindex;
		DBString result = new DBString(length);
		System.arraycopy(value,beginindex,result.value,0,length);
		result.appendpos=length;
		return result.toString();
	}
	/*for java.lang.String compatibility*/
	public final String substring(int beginindex){
                return substring(beginindex,appendpos);
	}

	/*for java.lang.String compatibility*/
	public final String toString(){
		String str;
		str = new String(value,0,appendpos);

		// Side effect: a capacity above dynamicStringMinVal is shrunk to the larger of appendpos
		// and that minimum, copying any chars in between too. With a minimum of M, capacity 4M and
		// 10 chars used, the buffer becomes M long.
		if (length>dynamicStringMinVal) {
			char [] newVal = null;
			if (appendpos> dynamicStringMinVal) {
				newVal = new char[appendpos];
				System.arraycopy (value,0,newVal,0,appendpos);
			}else {
				newVal = new char[dynamicStringMinVal];
				System.arraycopy (value,0,newVal,0,dynamicStringMinVal);
			}
			length = newVal.length;
			value = newVal;
		}
		return str;
	}

	/*for java.lang.String compatibility*/
	public int length(){
		// Returns the capacity, not the text length; getAppendPos gives the text length.
		return length;
	}

	/*for java.lang.String compatibility*/
	public final  String toString( int startIndex, int length){
		// Reads value directly, ignoring appendpos.
		String substr=new String(value,startIndex, length);
		return substr;
	}

	/*for java.lang.String compatibility*/
	public final void setCharAt(int index,char c){
		value[index]=c;
	}

	/*for java.lang.String compatibility*/
	public final char charAt(int index){
		return value[index];
	}

	/*for java.lang.String compatibility*/
	public final DBString append(DBString src,int srcStartIndex,int srcEndIndex){
		int len=srcEndIndex-srcStartIndex;
		// Grows until at least one slot stays free after the appended text.
		while(appendpos + len >= length){
			doubleSize();
		}
		System.arraycopy(src.value,srcStartIndex,value,appendpos,len);
		appendpos+=len;
		return this;
	}

	/*for java.lang.String compatibility*/
	public final DBString append(DBString src){
		return (append(src,0,src.appendpos));
	}

	/*for java.lang.String compatibility*/
	public final DBString append(String src,int srcStartIndex,int srcEndIndex){
		int len=srcEndIndex-srcStartIndex;
		while(appendpos+len >= length){
			doubleSize();
		}
		int i=0;
		while(i<len){
			setCharAt(appendpos++,src.charAt(srcStartIndex+i++));
		}
		return this;
	}

	/*for java.lang.String compatibility*/
	public final DBString append(String src){
		return (append(src,0,src.length()));
	}

	/*for java.lang.String compatibility*/
	public final void append(char src){
		while(appendpos >= length){
			doubleSize();
		}
		if(appendpos<length){
			setCharAt(appendpos,src);
		}
		appendpos++;
	}

	public final void append(int src){
		int len = lengthOfInt(src);
		while(appendpos + len >= length){
			doubleSize();
		}
		/* print to value */
		set(src,len,value,appendpos);
		appendpos += len;
	}

	private final int lengthOfInt(int i){
		// Counts the digits plus one for a minus sign: -1234 gives 5. The loop caps at 10, the
		// digit count of Integer.MAX_VALUE.
		int add=0;
		if (i<0){add=1;i=-i;}
		if (i<10) return 1+add;
		i/=10;
		int count=0;
		for (count=2;count<10;count++){
			i/=10;
			if (i==0) return count + add;
		}
		return count + add;
	}

	public final void append(long src){
		int len = lengthOfLong(src);
		while(appendpos + len >= length){
			doubleSize();
		}
		/* print to value */
		set(src,len,value,appendpos);
		appendpos += len;
	}

	private final int lengthOfLong(long l){
		// Same as lengthOfInt, with a cap of 19, the digit count of Long.MAX_VALUE.
		int add=0;
		if (l<0){add=1;l=-l;}
		if (l<10) return 1+add;
		l/=10;
		int count=0;
		for (count=2;count<19;count++){
			l/=10;
			if (l==0) return count + add;
		}
		return count + add;
	}

	static void set(int i, int length, char[] value, int offset){
		// length includes the sign, and digits are written right to left, so set(-42, 3, v, 0)
		// writes '-', '4', '2'. Nothing is checked against the size of value.
		if (i<0){
			i = -i;
			length--;
			value[offset++]='-';
		}
		int a = length-1;
		while( a >= 0 ){
			value[offset+a--] = (char)('0' + i % 10);
			i /= 10;
		}
	}

	static void set( long i, int length,char[] value,int offset ){
		if (i<0){
			i = -i;
			length--;
			value[offset++]='-';
		}
		int a = length-1;
		while( a >= 0 ){
			value[offset+a--] = (char)('0' + i % 10);
			i /= 10;
		}
	}


	/*for java.lang.String compatibility*/
	public final  int getAppendPos(){
		return appendpos;
	}

	/*for java.lang.String compatibility*/
	public final void setAppendPos(int pos){
		// There is no bounds check; positions past the old text expose whatever chars the buffer
		// still holds.
		appendpos = pos;
	}

	/*for java.lang.String compatibility*/
	public final void clear(){
		// The chars stay in the buffer; only the text length is reset.
		appendpos = 0;
	}

	/*for java.lang.String compatibility*/
	public final int indexOf(char c){
		return indexOf(c,0);
	}
	/*for java.lang.String compatibility*/
	public final int indexOf(char c, int fromIndex) {
		for (int i = fromIndex; i < appendpos; i++) {
			if (charAt(i) == c){
				return i;
			}
		}
		return -1;
	}
	/*for java.lang.String compatibility*/
	public final int indexOf(char c, int fromIndex, int toIndex) {
		// Bounded by toIndex, not by appendpos.
		for (int i = fromIndex; i < toIndex; i++) {
			if (charAt(i) == c){
				return i;
			}
		}
		return -1;
	}

	public final int indexOf(DBString s){
		return indexOf(s,0);
	}
	/*for java.lang.String compatibility*/
	public final int indexOf(DBString s, int fromIndex){
		int j = 0;
		for(int i = fromIndex; i < appendpos; i++){
			if(charAt(i) != s.charAt(j++)){
				// On a mismatch, i returns to the candidate start and the loop's i++ moves one
				// past it. j counts the matched chars plus the one just compared.
				i=i-j+1;
				j = 0;
			}
			if(j == s.appendpos){
				return i-s.appendpos+1;
			}
		}
		return -1;
	}

	/*for java.lang.String compatibility*/
	public final int indexOf(String s){
		return indexOf(s,0);
	}

	public final int indexOf(String s, int firstIndex){
		int j = 0;
		for(int i = firstIndex; i < appendpos; i++){
			if(charAt(i) != s.charAt(j++) ){
				i=i-j+1;
				j = 0;
			}
			if(j == s.length()){
				return i - s.length() + 1;
			}
		}
		return -1;
	}

	/*for java.lang.String compatibility*/
	public final int lastIndexOf (char c){
		return lastIndexOf(c,appendpos-1);
	}

	/*for java.lang.String compatibility*/
	public final int lastIndexOf (char c, int lastIndex) {
		for (int i = lastIndex; i >=0; i--) {
			if (charAt(i) == c){
				return i;
			}
		}
		return -1;
	}


/*for java.lang.String compatibility*/
	public final int lastIndexOf(String s){
		return lastIndexOf(s,appendpos-1);
	}

	public final int lastIndexOf(String s,int lastIndex){
		if(lastIndex>appendpos)return -1;
		// Compares s from its last char backwards, with lastIndex as the latest end position; a
		// mismatch moves the end one position earlier. Returns the match start: "abcabc" with "bc"
		// gives 4.
		int j=s.length()-1;
		for(int i=lastIndex;i>=0;i--){
			if(charAt(i) != s.charAt(j--) ){
				i=i+s.length()-j-2;
				j=s.length()-1;
			}
			if(j<0){
				return i;
			}
		}
		return -1;
	}

	/*for java.lang.String compatibility*/
	public final boolean toUpperCase() {
		return toUpperCase(length);
	}

	/*for java.lang.String compatibility*/
	public final boolean toUpperCase(int len) {
		// Covers the first len chars of the buffer, capped at capacity, regardless of appendpos.
		// Always returns true.
		int l = len>length ? length : len;
		for (int i = 0; i < l; i ++){
			setCharAt(i,Character.toUpperCase(charAt(i)));
		}
		return true;
	}
	/**
	 * Only a demonstration how you can use other locales with string functions. Not implemented, yet.
	 */
	/*for java.lang.String compatibility*/
	public final boolean toUpperCase(int len, DBString locale_code) {
		KQLOG.W("DBString.toUpperCase using locale is not impl. Using standard toUpperCase!");
		return toUpperCase(len);
	}
	/**
	 * Only a demonstration how you can use other locales with string functions. Not implemented, yet.
	 */
	/*for java.lang.String compatibility*/
	public final boolean toUpperCase(DBString locale_code) {
		KQLOG.W("DBString.toUpperCase using locale is not impl. Using standard toUpperCase!");
		return toUpperCase();
	}

	/*for java.lang.String compatibility*/
	public final boolean toLowerCase() {
		return toLowerCase(length);
	}

	/*for java.lang.String compatibility*/
	public final boolean toLowerCase(int len) {
		int l = len>length ? length : len;
		for (int i = 0; i < l; i ++){
			setCharAt(i,Character.toLowerCase(charAt(i)));
		}
		return true;
	}

	/**
	 * Only a demonstration how you can use other locales with string functions. Not implemented, yet.
	 */
	/*for java.lang.String compatibility*/
	public final boolean toLowerCase(int len, DBString locale_code) {
		KQLOG.W("DBString.toLowerCase using locale is not impl. Using standard toUpperCase!");
		return toLowerCase(len);
	}

	/**
	 * Only a demonstration how you can use other locales with string functions. Not implemented, yet.
	 */
	/*for java.lang.String compatibility*/
	public final boolean toLowerCase(DBString locale_code) {
		KQLOG.W("DBString.toLowerCase using locale is not impl. Using standard toLowerCase!");
		return toLowerCase();
	}

	/*for java.lang.String compatibility*/
	public final void replace(char old_char,char new_char, int startIndex) {
		// Runs to capacity, not appendpos, so chars beyond the text are replaced too.
		for (int i = startIndex; i < length; i++){
			if (charAt(i) == old_char){
				setCharAt(i,new_char);
			}
		}
	}

	/*for java.lang.String compatibility*/
	public final void replace(char old_char,char new_char) {
		replace(old_char,new_char,0);
	}

 
	/*for java.lang.String compatibility*/
	public final int replaceFirst(String old,String newString) {
		return replaceFirst(old, newString,0);
	}
	/*for java.lang.String compatibility*/
	public final int replaceFirst(String old,String newString,int fromIndex) {
		if(fromIndex>appendpos)return -1;
		int foundIndex=-1;
		int delta=newString.length()-old.length();
		int j = 0;
		int i=fromIndex;
		for(i=fromIndex; i < appendpos; i++){
			// On a mismatch, i backs up to the candidate start so the loop's i++ retries one past
			// it.
			if (old.charAt(j) == charAt(i)) j++; else {i-=j;j=0;}
			if(j==old.length()){
				foundIndex=i+1-old.length();
				break;
			}
		}
		if(foundIndex>=0){
			if(delta!=0){
				/* move the rest behind the match */
				while(appendpos+delta>=value.length){
					doubleSize();
				}
				// System.arraycopy handles the overlapping move of the tail. Example: "a=b" with
				// "=" replaced by ":=" moves "b" from 2 to 3, gives "a:=b" and returns 1.
				System.arraycopy(value,foundIndex+old.length(),value,foundIndex+newString.length(),appendpos - foundIndex - old.length());
				appendpos+=delta;
			}
			j=0;
			for(int k=foundIndex; k<foundIndex+newString.length(); k++){
				setCharAt(k,newString.charAt(j));
				j++;
			}
		}
		return foundIndex;
	}

	public boolean startsWith(String s) {
		// Compares against the text only; an empty s always matches.
		if (s.length()>appendpos) return false;
		for (int i=0;i<s.length();i++) {
			if (s.charAt(i)!=charAt(i)) return false;
		}
		return true;
	}


	private void doubleSize(){
		// Math.max keeps a zero-capacity buffer growing.
		int newLength = Math.max(1, value.length*2);
		char [] newValue = new char[newLength];
		length = newLength;
		System.arraycopy(value,0,newValue,0,value.length);
		value = newValue;
	}

	public final boolean equals(Object s){
		DBString longStr, shortStr;
		int idx=0;
		// The argument must be a DBString; the cast fails for anything else.
		if(appendpos <= ((DBString)s).appendpos){
			longStr=(DBString)s;shortStr=this;
		}else{
			longStr=this;shortStr=(DBString)s;
		}

		for(idx = 0;idx<shortStr.appendpos;idx++){
			if (longStr.value[idx]!=shortStr.value[idx]){
				return false;
			}
		}
		// The longer text still counts as equal if its next char is '\0': "ab" equals "ab\0x".
		if(idx<longStr.appendpos){
			return (longStr.value[idx] ==0);
		}else{
			return true;
		}
	}

	/*for java.lang.String compatibility*/
	public Object clone(){
		DBString clonedString=null;
		// Capacity is the text length plus one; chars past the text are not copied.
		clonedString=new DBString(appendpos+1);
		System.arraycopy (value,0,clonedString.value,0,appendpos);
		clonedString.appendpos=appendpos;
		return clonedString;
	}
	/** Version tag */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
