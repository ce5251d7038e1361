/*
 * Writes print output as XML through a GenericOUT writer. open emits the XML declaration, the
 * OUT_DOCUMENT root and a DISTRIBUTION block built from the control record and its media rows.
 * Each later event becomes a SUB_DOCUMENT holding a namespaced event element, a COMMON block, a
 * GENERAL_HEADER and then LISTS of HEADER and LINE elements. Open elements are tracked on one of
 * eleven per-stream stacks chosen with setStream, which must run before open, newEvent or newLine
 * because tagStack is null until then. Before the element structure changes, the FieldAddingRule
 * cached for the current format is executed, and fields written with addToRule set are passed to
 * it as keys.
 */
package mvx.out.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import mvx.app.common.MvxLang;
import mvx.util.KQLOG;
import mvx.util.MvxString;

/**
 * Element nesting is kept only on the stacks: every element pushed is later closed by popping it,
 * while elements that are opened and closed within one method are never pushed.
 */
public class XmlFormatter implements OUTFormatter {
    /**
     * Stack of the active stream, one of the tagStacks entries; stays null until the first
     * setStream call.
     */
    private Stack         tagStack;
    /**
     * One stack per stream index 0 to 10; an index outside that range throws
     * ArrayIndexOutOfBoundsException in setStream or swapStreams.
     */
    private Stack[]       tagStacks = new Stack[11];
    private GenericOUT    gOut;
    /**
     * List name saved for each stream while another stream is active, so a stream resumes inside
     * the same list element.
     */
    private String[]      listNames = new String[11];
    /**
     * Name of the list element currently open on the active stream; null means no list is open yet
     * in this event.
     */
    private String        listName = null;
    /**
     * -1 means no stream has been selected, so setStream has no list name to save.
     */
    private int           currentStream = -1;
    /**
     * Cache of FieldAddingRule objects keyed by event format, so each format's rule is created
     * only once.
     */
    private HashMap       fieldAddingRules = new HashMap();
    /**
     * Rule for the current event format; null until the first newEvent loads one.
     */
    private FieldAddingRule   fieldAddingRule  = null;
    
    private final static String OUT_DOC      = "OUT_DOCUMENT";
    private final static String SUB_DOC      = "SUB_DOCUMENT";
    private final static String GEN_HEAD    = "GENERAL_HEADER";
    private final static String LISTS    = "LISTS";
    private final static String HEADER   = "HEADER";
    private final static String LINE     = "LINE";
    
    private final static String DISTRIBUTION = "DISTRIBUTION";
    private final static String MEDIA    = "MEDIA";
    private final static String ARCHIVE  = "ARCHIVE";
    private final static String COMMON   =  "COMMON";
    
    private final static String NS_PREFIX     = "out";
    private final static String NAME_SPACE    = "http://out.vendor.example/out/";
    private final static String SERVER        = "SERVER";
    private final static String PORT          = "PORT";
    private final static String NAME          = "NAME";
    private final static String USER          = "USER";
    private final static String JOBID         = "JOBID";
    private final static String STMFNAME      = "STMFNAME";
    private final static String INDCTR        = "INDCTR";
    private final static String DATE          = "TIME";
    private final static String ZDCONO        = "ZDCONO";
    private final static String ZDDIVI        = "ZDDIVI";
    private final static String ZDRESP        = "ZDRESP";
    private final static String ZDCOFN        = "ZDCOFN";
    private final static String ZDUSFN        = "ZDUSFN";
    private final static String ZDDIFN        = "ZDDIFN";
    private final static String SIZE          = "SIZE";
    private final static String MODIFICATION  = "MODIFICATION";
    private final static String COUNTRYCODE   = "COUNTRYCODE";
    private final static String LANGUAGE      = "LANGUAGE";
    private final static String FAX           = "FAX";
    private final static String TOFAX         = "TOFAX";
    private final static String FAXPRIO       = "FAXPRIO";
    private final static String SENDTIME      = "SENDTIME";
    private final static String COMMENTA      = "COMMENTA";
    private final static String COMMENTB      = "COMMENTB";
    private final static String COMMENTC      = "COMMENTC";
    private final static String FILE          = "FILE";
    private final static String FILEDEST      = "FILEDEST";
    private final static String FILETYPE      = "FILETYPE";
    private final static String PRT           = "PRT";
    private final static String DEVICE        = "DEVICE";
    private final static String OVERLAY       = "OVERLAY";
    private final static String PAPERSIZE     = "PAPERSIZE";
    private final static String BIN           = "BIN";
    private final static String COPIES        = "COPIES";
    
    private final static String MAIL          = "MAIL";
    private final static String TOMAIL        = "TOMAIL";
    private final static String FRMAIL        = "FRMAIL";
    private final static String CCMAIL        = "CCMAIL";
    private final static String SUBJECT       = "SUBJECT";
    private final static String NOTE          = "NOTE";
    private final static String MAILTEXT      = "MAILTEXT";
    private final static String ATTACH        = "ATTACH";
    

    /**
     * Padding source for addLeadingZeros; its ten characters limit how many zeros can be added.
     */
    public  static final String zeros         = "0000000000";
    public  final static String version       = "$Revision: /main/DEV_12/SP_12.4.6/9 $";
    
    public XmlFormatter() {
        for (int i = 0; i < tagStacks.length; i++) {
            tagStacks[i] = new Stack();
        }
    }
    
    public void setOutWriter(GenericOUT gOut) {
        this.gOut = gOut;
    }
    

    /**
     * Requires setStream to have been called, since OUT_DOCUMENT is pushed onto tagStack.
     * OUT_DOCUMENT stays on the stack so that newEvent unwinds only down to it, while DISTRIBUTION
     * is never pushed and is closed directly at the end.
     */
    public void open(String stmfName) {
        String          xmlEnc;
        String          xmlDeclaration;      
        
        // When the Java code page has no XML encoding name, the declaration omits the encoding
        // attribute rather than failing.
        xmlEnc  = Encoding.java2xml(GenericOUT.codePage);
        if(xmlEnc == null) {
            KQLOG.W("No xml encoding found for:" + GenericOUT.codePage);
            xmlDeclaration = "<?xml version=\"1.0\"?>";
        } else {
            xmlDeclaration = "<?xml version=\"1.0\" encoding=\"" + xmlEnc + "\"?>";
        }
        
        gOut.println(xmlDeclaration);
        openTag(OUT_DOC);
        tagStack.push(OUT_DOC);
        openTag(DISTRIBUTION);
        gOut.writeField(SERVER, gOut.CTLSF.getSVRA());
        if(gOut.CTLSF.getPORT() > 0)
            gOut.writeField(PORT, gOut.CTLSF.getPORT(), 5);
        gOut.writeField(NAME, gOut.CTLSF.getPRTF());
        if(!gOut.CTLSF.getRESP().isBlank())
            gOut.writeField(USER, gOut.CTLSF.getRESP());
        if(!gOut.CTLSF.getBJNO().isBlank())
            gOut.writeField(JOBID, gOut.CTLSF.getBJNO());
        gOut.writeField(STMFNAME, stmfName);
        // The job number and printer file from the control record become the key fields used to
        // position and read the media rows.
        gOut.SFOUT.setBJNO().moveLeftPad(gOut.CTLSF.getBJNO());
        gOut.SFOUT.setPRTF().moveLeftPad(gOut.CTLSF.getPRTF());
        // SETLL positions on the key and READE returns false once no further row with an equal key
        // exists, which ends the loop.
        gOut.SFOUT.SETLL("00", gOut.SFOUT.getKey("00", 2));
        boolean             iAmFirst = true;
        boolean             iAmDone  = false;
        while (iAmDone == false) {
            iAmDone = !gOut.SFOUT.READE("00", gOut.SFOUT.getKey("00", 2));
            if (iAmDone == true)
                break;
            else {
                // The size, modification and country code fields come from the first media row
                // only, and MEDIA is opened only when at least one row exists.
                if(iAmFirst == true) {
                    iAmFirst = false;
                    writeMediaType();
                    openTag(MEDIA);
                }
            }  
            // Rows whose media code is none of the four handled values write nothing.
            if(gOut.SFOUT.getMEDC().EQ("*FAX")) {
                fax();
            }
            else if(gOut.SFOUT.getMEDC().EQ("*FILE")) {
                file();
            }
            else if(gOut.SFOUT.getMEDC().EQ("*PRT")) {
                prt();
            }
            else if(gOut.SFOUT.getMEDC().EQ("*MAIL")) {
                mail();
            }
        }
        if (!iAmFirst) closeTag(MEDIA); // opened only for a first media row
        gOut.writeField(LANGUAGE, gOut.PB.LDAZD.LANC);
        writeLDAZD();
        closeTag(DISTRIBUTION);
    }
    
    /**
     * Optional elements are written only when their source field is non-blank or positive; ARCHIVE
     * appears only when the archive flag equals 1.
     */
    private void fax() {
        openTag(FAX);
        gOut.writeField(TOFAX, gOut.SFOUT.getTFNO());
        if(!gOut.SFOUT.getOUTP().isBlank())
            gOut.writeField(FAXPRIO, gOut.SFOUT.getOUTP());
        if(gOut.SFOUT.getFAXT() > 0)
            gOut.writeField(SENDTIME, gOut.SFOUT.getFAXT(), 6);
        if(!gOut.SFOUT.getUDTA().isBlank())
            gOut.writeField(COMMENTA, gOut.SFOUT.getUDTA());
        if(!gOut.SFOUT.getUDTA().isBlank())
            gOut.writeField(COMMENTB, gOut.SFOUT.getUDTA());
        if(!gOut.SFOUT.getTFT1().isBlank())
            gOut.writeField(COMMENTC, gOut.SFOUT.getTFT1());
        if(gOut.SFOUT.getARCH() == 1)
            gOut.writeField(ARCHIVE, "true");
        closeTag(FAX);
    }

  
    private void file() {
        openTag(FILE);
        gOut.writeField(FILEDEST, gOut.SFOUT.getFDES());
        gOut.writeField(FILETYPE, gOut.SFOUT.getFSUX());
        if(gOut.SFOUT.getARCH() == 1)
            gOut.writeField(ARCHIVE, "true");
        closeTag(FILE);    
    }
    

    private void prt() {
        openTag(PRT);
        gOut.writeField(DEVICE, gOut.SFOUT.getDEV());
        if(!gOut.SFOUT.getFOVR().isBlank())
            gOut.writeField(OVERLAY, gOut.SFOUT.getFOVR());
        if(!gOut.SFOUT.getFMTP().isBlank())
            gOut.writeField(PAPERSIZE, gOut.SFOUT.getFMTP());
        if(!gOut.SFOUT.getBINX().isBlank())
            gOut.writeField(BIN, gOut.SFOUT.getBINX());
        if(gOut.SFOUT.getCOPY() > 0)
            gOut.writeField(COPIES, gOut.SFOUT.getCOPY(), 3);
         if(gOut.SFOUT.getARCH() == 1)
            gOut.writeField(ARCHIVE, "true");
        closeTag(PRT);
    }
    
    private void mail() {
        openTag(MAIL);
        gOut.writeField(TOMAIL, gOut.SFOUT.getTOMA());
        gOut.writeField(FRMAIL, gOut.SFOUT.getFRMA());
        if(!gOut.SFOUT.getCCMA().isBlank())
            gOut.writeField(CCMAIL, gOut.SFOUT.getCCMA());
        if(!gOut.SFOUT.getSUBJ().isBlank())
            gOut.writeField(SUBJECT, gOut.SFOUT.getSUBJ());
        if(!gOut.SFOUT.getNOTE().isBlank())
            gOut.writeField(NOTE, gOut.SFOUT.getNOTE());
        if(!gOut.SFOUT.getTFT1().isBlank())
            gOut.writeField(MAILTEXT, gOut.SFOUT.getTFT1());
        if(!gOut.SFOUT.getFLRN().isBlank())
            gOut.writeField(ATTACH, gOut.SFOUT.getFLRN());
        if(gOut.SFOUT.getARCH() == 1)
            gOut.writeField(ARCHIVE, "true");
        closeTag(MAIL);
    }
    
    /**
     * The document's own language takes precedence; the session language is the fallback when it
     * is blank.
     */
    public void writeLang() {
        MvxString   lang;
        if(!gOut.SYDOH.getLNRE().isBlank())
            lang = gOut.SYDOH.getLNRE();
        else 
            lang = gOut.PB.LDAZD.LANC;
        gOut.writeField(LANGUAGE, lang);
    }
    
    public void writeMediaType() {
        if(!gOut.SFOUT.getFMTP().isBlank())
             gOut.writeField(SIZE, gOut.SFOUT.getFMTP());
        if(!gOut.SFOUT.getLAYC().isBlank())
             gOut.writeField(MODIFICATION, gOut.SFOUT.getLAYC());
        if(!gOut.SFOUT.getMARI().isBlank())
             gOut.writeField(COUNTRYCODE, gOut.SFOUT.getMARI());
    }
    
    public void writeLDAZD() {
        gOut.writeField(ZDCONO, gOut.PB.LDAZD.CONO, 3);
        gOut.writeField(ZDDIVI, gOut.PB.LDAZD.DIVI);
        gOut.writeField(ZDRESP, gOut.PB.LDAZD.RESP);
        gOut.writeField(ZDCOFN, gOut.PB.LDAZD.COFN);
        gOut.writeField(ZDUSFN, gOut.PB.LDAZD.USFN);
        gOut.writeField(ZDDIFN, gOut.PB.LDAZD.DIFN);
    }
    
    /**
     * Both values are left-padded first so the fixed substrings always find eight and six digits.
     * Example: a time of 93005 pads to "093005" and is written as "09:30:05", after the date split
     * 4-2-2 and joined with dashes and a "T".
     */
    public void writeTime() {
        int         md       = MvxLang.movexDate();
        String      date     = addLeadingZeros(Integer.toString(md), 8);
        String      time     = addLeadingZeros(Integer.toString(MvxLang.movexTime()), 6);
        String      dateTime = "";
        dateTime             = date.substring(0,4);
        dateTime            += "-";
        dateTime            += date.substring(4,6);
        dateTime            += "-";
        dateTime            += date.substring(6,8);
        dateTime            += "T";
        dateTime            += time.substring(0,2);
        dateTime            += ":";
        dateTime            += time.substring(2,4);
        dateTime            += ":";
        dateTime            += time.substring(4,6);
        gOut.writeField(DATE, dateTime);
    }
    
    /**
     * Adds leading zeros to a field.
     *
     *@param arg String @param len Length of the field
     *@return The field with added zeros
     */
    public static final String addLeadingZeros(String arg, int len) {
        // Precondition: len - arg.length() must not exceed 10, or substring throws. Example:
        // ("42", 6) gives diff 4 and returns "000042"; a value already at or beyond len is
        // returned unchanged, never truncated.
        int diff = len - arg.length();
        if (diff <= 0) {
            return arg;
        } else {
            return (zeros.substring(0, diff) + arg);
        }
    }
    
    /**
     * Uses the current contents of gOut.data as the event format.
     */
    public void newEvent() {
        newEvent(gOut.data.toString());
    }
    
    public void newEvent(String format) {
        // Pending rules run first so they still apply to the previous event's tags, before those
        // tags are closed.
        executeFieldAddingRules();
        // Closes every element of the previous event, innermost first, down to the root.
        while (!tagStack.empty() && !tagStack.peek().equals(OUT_DOC))
            closeTag((String)tagStack.pop());
        openTag(SUB_DOC);
        tagStack.push(SUB_DOC);
        // Switches the active rule to this format's rule, after which its state no longer belongs
        // to the previous event.
        loadFieldAddingRules(format);

        // qualify the event id with the namespace prefix and
        // give each event its own namespace
        String eventName  = NS_PREFIX + ":" + format;
        // The namespace declaration is NAME_SPACE with the format name appended, so each format
        // has its own namespace bound to the prefix "out".
        String nameSpace  = "xmlns:"+NS_PREFIX+"=\"" + NAME_SPACE + format + "\"";
        openTag(eventName, nameSpace);
        tagStack.push(eventName);
        // Reset so the first newLine of the event opens a fresh LISTS element.
        listName = null;
        openTag(COMMON);
        writeTime();
        writeLang();
        writeLDAZD();
        closeTag(COMMON);
        openTag(GEN_HEAD);
        // GENERAL_HEADER stays open so the fields written between newEvent and the first newLine
        // land inside it.
        tagStack.push(GEN_HEAD);
    }
    
    public void newLine() {
        executeFieldAddingRules();
        // The first line of an event closes the general header and opens LISTS with the line's
        // list. Example: stack OUT_DOCUMENT, SUB_DOCUMENT, out:F, GENERAL_HEADER becomes
        // OUT_DOCUMENT, SUB_DOCUMENT, out:F, LISTS, A for list name A.
        if (((String)tagStack.peek()).equals(GEN_HEAD)) {
            closeTag((String)tagStack.pop());
            listName = gOut.getListName();
            openTag(LISTS);
            tagStack.push(LISTS);
            openTag(listName);
            tagStack.push(listName);
        } else {
            // A header line, or a change of list name, closes the current list and LISTS and opens
            // a new pair, so every HEADER starts its own LISTS element.
            if (gOut.getLineType() == 'H' || !gOut.getListName().equals(listName)) {
                listName = gOut.getListName();
                while (!tagStack.empty() && !tagStack.peek().equals(LISTS))
                    closeTag((String)tagStack.pop());
                if (!tagStack.empty() && tagStack.peek().equals(LISTS))
                    closeTag((String)tagStack.pop());
                openTag(LISTS);
                tagStack.push(LISTS);
                openTag(listName);
                tagStack.push(listName);
            }
        }
        // Pops down to the first tag starting with the list name, which is at the latest the list
        // element itself, so the previous HEADER or LINE and its line element are closed.
        while (!tagStack.empty() && !((String)tagStack.peek()).startsWith(listName))
            closeTag((String)tagStack.pop());
        if (gOut.getLineType() == 'H') {
            openTag(HEADER);
            tagStack.push(HEADER);
            openTag(gOut.getLineName());
            tagStack.push(gOut.getLineName());
        } else {
            openTag(LINE);
            tagStack.push(LINE);
            openTag(gOut.getLineName());
            tagStack.push(gOut.getLineName());
        }
        // Tells the rule which list and line the following fields belong to.
        setListLineTypeFieldAddingRules();
    }

    /**
     * The format argument is ignored; the structure comes from gOut's list name, line name and
     * line type.
     */
    public void newLine(String format) {
        newLine();
    }

    public void writeInd(String format, String ind) {
        writeField(INDCTR, ind, true);
    }

    /**
     * Records the field as a rule key by default.
     */
    public void writeField(String fieldName, String value, boolean metaSend) {
        writeField(fieldName, value, metaSend, true);
    }    

    /**
     * When metaSend is false, nothing is printed, and the value only reaches the rule as a key if
     * addToRule is set.
     */
    public void writeField(String fieldName, String value, boolean metaSend, boolean addToRule) {
        if(addToRule)
            setKeyFieldAddingRules(fieldName, value);
        if(metaSend) {
            // Escapes the five XML special characters. Example: a<b&c becomes a&lt;b&amp;c.
            StringBuffer oTranslated = new StringBuffer();
            for (int i = 0 ; i < value.length() ; ++i) {
                char oSourceChar = value.charAt(i);
                switch (oSourceChar) {
                    case '>': {
                         oTranslated.append("&gt;");
                         break;
                     }
                     case '<': {
                         oTranslated.append("&lt;");
                         break;
                     }
                     case '&': {
                         oTranslated.append("&amp;");
                         break;
                     }
                     case '"': {
                         oTranslated.append("&quot;");
                         break;
                     }
                     case '\'': {        
                         oTranslated.append("&apos;");
                         break;
                     }
                     default: {
                         oTranslated.append(value.charAt(i));
                     }
                }
            }
            value  = oTranslated.toString();
            // The check runs after escaping, so an empty or whitespace-only value gives a
            // self-closing element, while any other value is printed on the same line between its
            // open and close tags.
            if (value.trim().length() > 0) {
                openTag(fieldName, false);
                gOut.print(value);
                closeTag(fieldName, true);
            }
            else
                closedTag(fieldName);
        }
    }

    /**
     * Only the array slots are exchanged; the tagStack field keeps the Stack object it already
     * referenced, so the exchange reaches the active stream through the next setStream.
     */
    public void swapStreams(int stream1, int stream2) {
        executeFieldAddingRules();
        Stack tmpTagStack  = tagStacks[stream2];
        tagStacks[stream2] = tagStacks[stream1];
        tagStacks[stream1] = tmpTagStack;
        String tmplistName = listNames[stream2];
        listNames[stream2] = listNames[stream1];
        listNames[stream1] = tmplistName;
    }
    
    /**
     * Pending rules run against the stream being left. Its list name is saved into its slot before
     * switching, unless no stream was active yet.
     */
    public void setStream(int stream) {
        executeFieldAddingRules();
        tagStack      = tagStacks[stream];
        if(currentStream >= 0)
          listNames[currentStream] = listName;
        listName      = listNames[stream];
        currentStream = stream;
    }
 
    /**
     * Closes every element of the active stream, innermost first, including OUT_DOCUMENT if open
     * was called on it.
     */
    public void closeActive() {
        executeFieldAddingRules();
        while (!tagStack.empty())
            closeTag((String)tagStack.pop());
    }
    
    /**
     * Empties all stacks and list names and resets each cached rule's state, but keeps the rule
     * cache and the current rule reference.
     */
    public void clear() {
        if (tagStack != null)
            tagStack.clear();
        for (int i = 0; i < 11; i++) {
            tagStacks[i].clear();
            listNames[i] = null;
        }
        listName = null;
        Iterator i = fieldAddingRules.values().iterator();
        while (i.hasNext()) {
            FieldAddingRule far = (FieldAddingRule)i.next();
            if(far != null)
                far.clear();
        }
        currentStream = -1;
    }
    
    public void openTag(String tag) {
        openTag(tag, true);
    }

    private void openTag(String tag, String attr) {
        openTag(tag, true, attr);
    }
    
    private void openTag(String tag, boolean ln) {
        openTag(tag, ln, null);
    }
    
    /**
     * A blank tag name is replaced with "empty-tag-error", so the output still has a named
     * element.
     */
    private void openTag(String tag, boolean ln, String attr) {
        if (tag.trim().length() == 0)
            tag = "empty-tag-error";
        gOut.print("<" + tag);
        if (attr != null)
            gOut.print(" " + attr);
        gOut.print(">");
        if (ln)
            gOut.println();
    }


    public void closeTag(String tag) {
        closeTag(tag, true);
    }
    
    private void closeTag(String tag, boolean ln) {
        if (tag.trim().length() == 0)
            tag = "empty-tag-error";
        gOut.print("</" + tag + ">");
        if (ln)
            gOut.println();
    }

    /**
     * Writes a self-closing element and always ends the line.
     */
    private void closedTag(String tag) {
        if (tag.trim().length() == 0)
            tag = "empty-tag-error";
        gOut.print("<" + tag + "/>");
        gOut.println();
    }

    /**
     * The outgoing rule is cleared before the switch, even when the same format comes back and the
     * cached object is reused.
     */
    private void loadFieldAddingRules(String format) {
        if(fieldAddingRule != null)
            fieldAddingRule.clear();
        if (fieldAddingRules.containsKey(format))
            fieldAddingRule = (FieldAddingRule)fieldAddingRules.get(format);
        else {
            // FieldAddingRule.create receives this formatter, and the new rule is cached under the
            // format.
            fieldAddingRule  = FieldAddingRule.create(format, this);
            fieldAddingRules.put(format, fieldAddingRule);
        }
        setListLineTypeFieldAddingRules();
    }
    
    /**
     * Each rule helper does nothing while no rule is loaded, which is the case before the first
     * newEvent.
     */
    private void executeFieldAddingRules() {
        if(fieldAddingRule != null)
            fieldAddingRule.execute();
    }
    
    private void setKeyFieldAddingRules(String key, String val) {
        if(fieldAddingRule != null)
            fieldAddingRule.setKey(key, val, gOut.getLineType());
    }
    
    private void setListLineTypeFieldAddingRules() {
        if(fieldAddingRule != null)
            fieldAddingRule.setListLineType(gOut.getListName(), gOut.getLineName());
    }

    public GenericOUT getGenericOUT() {
        return gOut;
    }

}
