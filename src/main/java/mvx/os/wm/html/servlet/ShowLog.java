/*
 * Renders and changes the logging settings of a remote VM, reached through an AGenericVM built
 * from the request's addr and port. doShow dispatches on the servlet path and request parameters.
 * It can list the log backlog, draw the levels, concepts, filters or trace form, or go to
 * doShowResult, which applies a change and prints a confirmation. Concepts are dotted names
 * arranged into a sorted ConceptTreeNode tree. The inner nodes shown expanded are kept in a
 * "Concepts" cookie, which setHeaders updates before the page is drawn and parseConceptsCookie
 * reads back. The trace form keeps a per-client sequence number in SeqHolder.table so that a
 * repeated post changes nothing.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.html.SeqHolder;
import mvx.util.KQLOG;

/**
 *
 * <p>Title: ShowLog</p>
 */
public class ShowLog extends GenericSView {
  
  // for the expanding cookie
  private final char cookieDivider = '+';

  /**
   * @return always false
   */
  @Override
  protected boolean setHeaders() {
    // Rebuilds the Concepts cookie value, a run of '+'-prefixed node names such as "+a+b". Looking
    // up divider plus name finds an entry, and cutting out divider plus name removes it.
    Map cookie = getCookie();
    if ( cookie == null ) {
      cookie = new HashMap();
    }
    String conceptsCookie = (String)cookie.get("Concepts");
    if ( conceptsCookie == null ) {
      conceptsCookie = "";
    }
    // a new node shall be expanded
    if ( req.getParameter("expand") != null ) {
      String exp = req.getParameter("expand");
      // "*" means expand everything: it connects to the VM and rebuilds the cookie from every node
      // that has children. Any exception is swallowed and leaves the previous value in place.
      if ( exp.equals("*") ) {
        // expand all
        try {
          String addr = req.getParameter("addr");
          int port = Integer.parseInt(req.getParameter("port"));
          AGenericVM aVM = new AGenericVM(addr, port);
          aVM.check();
          if (aVM.isUp()) {
            ConceptTreeNode root = getConceptTree(aVM);
            StringBuffer buffer = new StringBuffer();
            addConcept(root, buffer);
            conceptsCookie = buffer.toString(); 
          }
          aVM.release();
        } catch (Exception e) {
        }  
      } else {
        // Appended only when not already present, so clicking expand again does not make the
        // cookie grow.
        if ( conceptsCookie.indexOf(cookieDivider + exp) < 0) {
          conceptsCookie = conceptsCookie + cookieDivider + exp;
        }
      }
    }
    // a node shall be collapsed
    if ( req.getParameter("collapse") != null ) {
      String col = req.getParameter("collapse");
      if ( col.equals("*") ) {
        // collapses all expanded nodes
        conceptsCookie = ""; 
      } else {  
        // Removes the first occurrence. For example, "+a+x" collapsing "x" finds index 2, keeps
        // "+a" and skips the 2 characters of "+x".
        int idx = conceptsCookie.indexOf(cookieDivider + col);
        if ( idx >= 0 ) {
          // already in cookie
          conceptsCookie = conceptsCookie.substring(0, idx) + conceptsCookie.substring(idx + (cookieDivider + col).length());
        }
      }
    }
    // Written back even when unchanged.
    cookie.put("Concepts", conceptsCookie);
    setCookie(cookie);
    return false;
  }
  
  /**
   * Pre-order walk that appends only nodes with children, since leaves cannot be expanded. The
   * root is included, so a tree holding "a.b" and "a.c" yields "+Concepts+a".
   */
  private void addConcept(ConceptTreeNode node, StringBuffer sb) {
    if ( node.children.isEmpty() ) {
      return;
    }
    sb.append(cookieDivider);
    sb.append(node.getName());
    Iterator kids = node.children.values().iterator();
    while( kids.hasNext() ) {
      ConceptTreeNode kid = (ConceptTreeNode)kids.next();
      addConcept(kid, sb);
    }
  }
  
  /**
   * Returns an empty set when there is no cookie or no Concepts entry. StringTokenizer skips the
   * empty token before the leading '+', so no empty name is added.
   */
  private Set parseConceptsCookie() {
    Set set = new HashSet();
    Map cookie = getCookie();
    if (cookie != null) {
      String conceptsCookie = (String)cookie.get("Concepts");
      if ( conceptsCookie != null ) {
        StringTokenizer st = new StringTokenizer(conceptsCookie, String.valueOf(cookieDivider));
        while( st.hasMoreTokens() ) {
          set.add(st.nextToken());
        }
      }
    }
    return set;
  }
  
  @Override
  protected String getServletMenuTitle(String addr, int port) {
    return cmdLink("showlog", "Log", addr, port);
  }
  
  @Override
  protected String[] getServletMenu(String addr, int port) {
    // The "System Log" entry is added as a sixth item only when os.name is exactly "OS/400".
    boolean onOS400 = System.getProperty("os.name").equals("OS/400");
    String[] menuItems = new String[onOS400 ? 6:5];
    menuItems[0] = cmdLink("showlog", "JVM Log", addr, port);
    menuItems[1] = cmdLinkParam("loglevel", "Levels", addr, port, "form", "levels");
    menuItems[2] = cmdLinkParam("loglevel", "Concepts", addr, port, "form", "concepts");
    menuItems[3] = cmdLinkParam("loglevel", "DynaTrace", addr, port, "form", "dynatrace");
    menuItems[4] = cmdLinkParam("loglevel", "Filters", addr, port, "form", "filters");
    if ( onOS400 ) {
      menuItems[5] = cmdLinkParam("syslog", "System Log", addr, port, "form", "syslog"); 
    }
    return menuItems;
  }
  
  /**
   * Parallel arrays: the display name, the checkbox parameter key, and the bit in LogLevel.log for
   * each stream share the same index.
   */
  private final static String[] logStreamNames = new String[]{"Debug Log (D)", "System Log (L)", "Error Log (E)", "Warning Log (W)", "Information Log (I)"};
  private final static String[] logStreamKeys = new String[]{"deb", "log", "err", "war", "inf"};
  private final static int[] logStreamVals = new int[]{1,2,4,8,16};
  /**
   * Same scheme for component codes. Their bits start at 2 and are kept in LogLevel.com.
   */
  private final static String[] componentNames = new String[]{"Work Management", "StatusChange", "DB Trace 1", "DB Trace 2", "DB Trace 3", "License Trace", "MWSF Trace", "DSP Trace", "Logon Trace", "Enterprise Search"};
  private final static String[] componentKeys = new String[]{"c_wm", "c_jobs", "c_dbs1", "c_dbs2", "c_dbs3", "c_lic", "c_bci2", "c_dsp", "c_logon", "c_search"};
  private final static int[] componentVals = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};
  
  /**
   * One level of HTML indentation, used by printNode and indent.
   */
  private static final String indents = "&nbsp;&nbsp;";

  @Override
  void doShow() {
    // Port is parsed without a guard, so a missing or non-numeric port throws here. On /loglevel,
    // "change" maps to operation 0. A p1 starting with "conceptbundle_" maps to 4, and any other
    // p1 to 1 (remove a filter). "addfilter" maps to 2.
    String addr = req.getParameter("addr");
    int port = Integer.parseInt(req.getParameter("port"));
    if (req.getServletPath().equals("/loglevel")) {
      if (req.getParameter("change") != null) {
        doShowResult(addr, port, 0);
      } else if (req.getParameter("p1") != null) {
        if (req.getParameter("p1").startsWith("conceptbundle_")) {
          doShowResult(addr, port, 4);
        } else {
          doShowResult(addr, port, 1);
        }
      } else if (req.getParameter("addfilter") != null) {
        doShowResult(addr, port, 2);
      } else if (req.getParameter("updateconcepts") != null || (req.getParameter("concepton") != null && req.getParameter("concepton").trim().length() > 0)) {
        doChangeConcepts();
      } else {
        doShowForm(addr, port);
      }
    } else if (req.getServletPath().equals("/dynatrace")) {
      if (req.getParameter("addTrace") != null) {
        doShowForm(addr, port);
      } else if (req.getParameter("removeTrace") != null) {
        doShowForm(addr, port);
      } else if (req.getParameter("editTrace") != null) {
        doShowForm(addr, port);
      } else if (req.getParameter("copyTrace") != null) {
        doShowForm(addr, port);
      } 
    } else {
      doShowLog(addr, port);
    }
  }
  
  /**
   * Each stream row shows a checkbox named by its key, checked when that stream's bit is set in
   * the current level.
   */
  void showLevelsForm(AGenericVM aVM) throws IOException {
    AGenericVM.LogLevel level = aVM.getLogLevel();
    startForm("loglevel");
    println(inputHidden("addr", aVM.getAddr()));
    println(inputHidden("port", ""+aVM.getPort()));
    head("Levels");
    startTable();
    newRow();
    printColHeadSpan("Log Levels", 2);
    endRow();
    for (int i = 0; i < logStreamNames.length; i++) {
      newRow();
      printColNB(logStreamNames[i]);
      // error and warning streams are always on and cannot be changed
      if (logStreamVals[i] == 4 || logStreamVals[i] == 8) {
        printColNB((level.log & logStreamVals[i]) != 0 ? "ON" : "OFF");
      } else {
        printColNB(inputCheck(logStreamKeys[i], (level.log & logStreamVals[i]) != 0));
      }  
      endRow();  
    }

    printColHeadSpan("Component Codes (C)", 2);
    endRow();
    for (int i = 0; i < componentNames.length; i++) {
      newRow();
      printColNB(componentNames[i]);
      // Component checkboxes reflect the bits in level.com.
      printColNB(inputCheck(componentKeys[i], (level.com & componentVals[i]) != 0));
      endRow();
    }

    endTable();
    printbr("");
    println(inputSubmit("change", "Change"));
    endForm();
    printp("");
  }  
    
  /**
   * Any conon or conoff change is applied before the tree is read, so the table drawn below
   * already shows the new states.
   */
  void showConceptsForm(AGenericVM aVM) throws IOException {
    startForm("loglevel");
    println(inputHidden("addr", aVM.getAddr()));
    println(inputHidden("port", ""+aVM.getPort()));
    
    if ( req.getParameter("conon") != null ) {
      changeConcept(aVM, req.getParameter("conon"), true);
    } else if ( req.getParameter("conoff") != null ) {
      changeConcept(aVM, req.getParameter("conoff"), false);
    }

    head("Registered Concepts");
    startTable();
    newRow();
    printColNB("Enter Concept name:");
    // Posting a non-blank concepton makes doShow route to doChangeConcepts, which enables that
    // name.
    printColNB(inputText("concepton", "", 40, 200));
    printColNB(inputSubmit("registerconcept", "Register and Enable"));
    endRow();
    endTable();

    printp("");
    printp("");
    
    // setHeaders has already updated the cookie for this request's expand or collapse.
    Set expanded = parseConceptsCookie();
    ConceptTreeNode root = getConceptTree(aVM);
    int maxDepth = root.getMaxDepth();

    println("<font face=\"Courier New,Courier\" size=2>");
    startTableBorder();
    printNode(aVM, root, 0, maxDepth, expanded);
    endTable();
    endForm();
  }
  
  /**
   * Builds a fresh tree on each call. Each listed concept becomes a leaf whose state is the value
   * reported by the VM, placed under intermediate nodes made from its dotted prefixes.
   */
  private ConceptTreeNode getConceptTree(AGenericVM aVM) throws IOException {
    ConceptTreeNode root = new ConceptTreeNode("Concepts");
    for (Enumeration concepts = aVM.listConcepts(); concepts.hasMoreElements(); ) {
      AGenericVM.NameIntValue concept = (AGenericVM.NameIntValue)concepts.nextElement();
      ConceptTreeNode c = new ConceptTreeNode(concept.name, concept.value);
      root.addFromRoot(c);
    }
    return root;
  }
  
  /**
   * Writes one three-column row for the node (name, state text, Enable/Disable links), then
   * recurses into its children in sorted order when the node is expanded.
   */
  private void printNode(AGenericVM aVM, ConceptTreeNode node, int level, int maxLevel, Set expanded) {
    newRow();
    String name = node.getName();
    // The root has no parent and is always treated as expanded.
    boolean exp = expanded.contains(name) || node.parent == null;
    boolean hasKids = !node.children.isEmpty();
    
    // Real concepts are shown in bold; intermediate path nodes are shown plain.
    String txt = node.concept != null ? "<b>"+escape(node.displayName)+"</b>" : escape(node.displayName);
    if ( node.parent == null ) {
      txt = txt + " [" + cmdLinkParm("loglevel", "++", aVM, "form=concepts&expand=*") + "]";
      txt = txt + " [" + cmdLinkParm("loglevel", "--", aVM, "form=concepts&collapse=*") + "]";
    }
    
    String cmd; 
    // Only non-root nodes with children get a toggle link. It points to collapse when the node's
    // name is in the cookie set and to expand otherwise.
    if ( hasKids ) {
      if ( node.parent != null ) {
        if ( exp ) {
          cmd = cmdLinkParm("loglevel", txt, aVM, "form=concepts&collapse="+name);
        } else {
          cmd = cmdLinkParm("loglevel", txt, aVM, "form=concepts&expand="+name);
        }
      } else {
        cmd = txt;
      }
    } else {
      cmd = txt;
    }
    StringBuffer line = new StringBuffer();
    
    // level - 1 units, so the root (level 0) and its direct children (level 1) get no leading
    // indentation.
    for (int i = 0; i < level - 1; i++) {
      line.append(indents);
    }

    // The padding strings match the width of the text they replace so that columns line up. For
    // example, "&nbsp;Enable" is 7 visible characters, matched by 7 spaces in noEnable;
    // "Disable&nbsp;" is 8, matched by noDisable. enabled, disabled and neither are each 10 wide.
    String enable = "&nbsp;"+cmdLinkParm("loglevel", "Enable", aVM, "form=concepts&conon="+name);
    String noEnable = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    String disable = cmdLinkParm("loglevel", "Disable", aVM, "form=concepts&conoff="+name) + "&nbsp;";     
    String noDisable = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    String enabled = "&nbsp;enabled&nbsp;&nbsp;";
    String disabled = "&nbsp;disabled&nbsp;";
    String neither = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    
    // The marker is "-" for an expanded non-root node and "+" for a collapsed node with children;
    // every other case gets two blanks.
    if (level > 0) {
      if (exp) {
        if (node.parent != null) {
          line.append("&nbsp;-");
        } else {
          line.append("&nbsp;&nbsp;");
        }
      } else {
        if (node.children.isEmpty()) {
          line.append("&nbsp;&nbsp;");
        } else {
          line.append("&nbsp;+");
        }  
      }
    }
    
    // A state of -1 (mixed or none) shows both links. A state of 0 shows "disabled" with only
    // Enable, and any other value shows "enabled" with only Disable.
    int state = node.getState();
    // The root row uses header cells instead of ordinary cells.
    if (node.parent == null) {
      printColHead(line + cmd + "&nbsp;&nbsp;");
      if ( state < 0) {
        printColHead(neither);
        printColHead(enable + "&nbsp;" + disable);
      } else {
        printColHead( state != 0 ? enabled : disabled);
        printColHead(state == 0 ? (enable + "&nbsp;" + noDisable) : (noEnable + "&nbsp;" + disable));
      }
    } else {
      printCol(line + cmd + "&nbsp;&nbsp;");
      if ( state < 0) {
        printCol(neither);
        printCol(enable + "&nbsp;" + disable);
      } else {
        printCol(state != 0 ? enabled : disabled);
        printCol(state == 0 ? (enable + "&nbsp;" + noDisable) : (noEnable + "&nbsp;" + disable));
      }
    }  

    endRow();
    if ( exp ) {
      Iterator itc = node.children.values().iterator();
      while(itc.hasNext()){
        ConceptTreeNode kid = (ConceptTreeNode) itc.next();
        printNode(aVM, kid, level + 1, maxLevel, expanded);
      }  
    }
  }
  
  /**
   * Works on a freshly read tree, so the state checks in the recursive overload see current VM
   * values.
   */
  private void changeConcept(AGenericVM aVM, String name, boolean on) throws IOException {
    ConceptTreeNode root = getConceptTree(aVM);
    changeConcept(aVM, root, name, on);
  }
  
  /**
   * While name is non-null, the whole tree is searched for a node whose getName matches. On a
   * match the call recurses with a null name, which applies the change to that node and its entire
   * subtree.
   */
  private void changeConcept(AGenericVM aVM, ConceptTreeNode node, String name, boolean set) throws IOException {
    if ( name != null ) {
      if ( name.equals(node.getName()) ) {
        changeConcept(aVM, node, null, set);
      }
    } else {
      if ( node.concept != null ) {
        // enableConcept is called only when the state actually differs: 0 for enable, 1 for
        // disable. States with other values are left as they are.
        if ( (node.state == 0 && set) || (node.state == 1 && !set) ) { 
          aVM.enableConcept(node.concept, set);
        }
      }
    }
    Iterator it = node.children.values().iterator();
    while(it.hasNext()){
      ConceptTreeNode kid = (ConceptTreeNode) it.next();
      changeConcept(aVM, kid, name, set);
    }
  }
 
  /**
   * Node of the concept tree. concept is null for the root and for intermediate path nodes. state
   * is meaningful only for real concepts. children is a TreeMap, so display and traversal follow
   * key order.
   */
  private static class ConceptTreeNode {
    SortedMap children = new TreeMap();
    ConceptTreeNode parent;
    String concept;
    String displayName;
    int state;
      
    public ConceptTreeNode(String displayName) {
      this.displayName = displayName;
    }
    
    /**
     * Real concepts are named by their full dotted name, intermediates only by their own segment.
     * That name is the cookie key and link parameter, so intermediates with the same segment under
     * different parents, such as the "x" in "a.x.b" and "c.x.d", expand together.
     */
    public String getName() {
      if ( concept != null ) {
        return concept;
      } else {
        return displayName;
      }
    }
    
    /**
     * For an intermediate, returns the common state of all descendants, or -1 if any child is -1,
     * the children differ, or there are no children. For example, children 1 and 1 give 1, while 1
     * and 0 give -1.
     */
    public int getState() {
      if ( concept == null ) {
        int _state = -1;
        Iterator it = children.values().iterator();
        while(it.hasNext()) {
          ConceptTreeNode kid = (ConceptTreeNode)it.next();
          int chState = kid.getState();
          if ( chState == -1 ) {
            return -1;
          } else if ( _state == -1 ) {
            _state = chState;
          } else if ( _state != chState ) {
            return -1;
          }  
        }
        return _state;
      } else {
        return state;
      }
    }
    
    /**
     * Counts nodes along the longest path: a leaf returns 1. A root holding only "a.b" gives 1 for
     * the leaf, 2 for "a" and 3 for the root.
     */
    public int getMaxDepth() {
      Iterator it = children.values().iterator();
      int maxDepth = 0;
      while(it.hasNext()) {
        ConceptTreeNode ctn = (ConceptTreeNode)it.next();
        int depth = ctn.getMaxDepth();
        if ( depth > maxDepth ) {
          maxDepth = depth;
        }
      }
      return maxDepth + 1;
    }
    
    public ConceptTreeNode(String concept, int state) {
      this.concept = concept;
      this.state = state;
      this.displayName = concept;
    }
    
    /**
     * Splits on dots: "a.b.c" becomes ["a","b","c"]. Intermediate nodes "a" and "b" are reused or
     * created, and the concept is placed under "b". A name without dots goes directly under this
     * node.
     */
    public void addFromRoot(ConceptTreeNode c) {
      String[] treePath = c.concept.split("\\.");
      addChildByName(treePath, 0, c);
    }
    
    private void addChildByName(String[] treePath, int i, ConceptTreeNode c) {
      // The last segment is reached. The node is stored under its full displayName, not the last
      // segment, so leaf keys are full concept names.
      if ( i >= treePath.length-1 ) {
        children.put(c.displayName, c);
        c.parent = this;
      } else {
        ConceptTreeNode kid = (ConceptTreeNode)children.get(treePath[i]);
        if ( kid == null ) {
          // A missing intermediate is created with no concept and linked back to its parent, so
          // later concepts sharing the prefix reuse it.
          children.put(treePath[i],  kid = new ConceptTreeNode(treePath[i]));
          kid.parent = this;
        }
        kid.addChildByName(treePath, i + 1, c);
      } 
    }
    
    /**
     * Prints the subtree to standard output, indented two spaces per level. toString marks real
     * concepts with '*'.
     */
    public void dump(int in) {
      for (int i = 0; i < in; i++) {
        System.out.print(" ");
      }
      System.out.println(toString());
      Iterator it = children.values().iterator();
      while(it.hasNext()){
        ConceptTreeNode ctn = (ConceptTreeNode)it.next();
        ctn.dump(in + 2);
      }
    }
    
    @Override
    public String toString() {
      return displayName + (concept != null ? "*":"");
    }
      
  }
  
  /**
   * The top table is an entry row for a new filter, posted with "addfilter". Below it, the filters
   * reported by the VM are listed, or a note is shown when there are none.
   */
  void showFiltersForm(AGenericVM aVM) throws IOException {
    startForm("loglevel");
    println(inputHidden("addr", aVM.getAddr()));
    println(inputHidden("port", ""+aVM.getPort()));
    head("Filters");
    
    String[] fhead = new String[]{"Filter", "ThreadId", "User", "StatType", "StatOperation"};
    Vector v = aVM.getLogFilters();
    
    // add filter
    startTable();
    newRow();
    printColHeads(fhead);    
    endRowNewRow();
    printColNB(inputSubmit("addfilter", "Add"));
    printColNB(inputText("filtertid", "", 11, 11));
    printColNB(inputText("filteruser", "", 10, 10));
    printColNB(inputText("filterstatustype", "", 5, 10));
    printColNB(inputText("filterstatusop", "", 20, 40));
    endRow();
    endTable();
    
    printbr("");
    
    printbr("");
    if (v != null && v.size() > 0) {
      println("Active Filters (show only log conforming to at least one filter setting)<br>");
      startTableBorder();
      newRow();

      printColHeads(fhead);
      for (int i = 0; i < v.size(); i++) {
        endRowNewRow();
        AGenericVM.LogFilter f = (AGenericVM.LogFilter)v.elementAt(i);

        // The link carries the filter's id; doRemoveFilter expects that id in the p1 parameter.
        printCol(cmdLink("loglevel", "Remove", aVM, Integer.toString(f.filterId)));
        // "-" marks a filter field that is not in use.
        printCol(f.useTid ? Integer.toString(f.tid) : "-");
        printCol(f.user != null ? escape(f.user) : "-");
        printCol(f.statusType != null ? f.statusType : "-");
        printCol(f.statusOp != null ? f.statusOp : "-");
      }
      endRowEndTable();
    } else {
      println("No filters active<br>");
    }
    endForm();
  }
  
  /**
   * The form parameter selects the form. With no form parameter, only the /dynatrace path draws
   * anything. An IOException is swallowed, leaving whatever output was already written.
   */
  void doShowForm(String addr, int port) {
    try {
      AGenericVM aVM = new AGenericVM(addr, port);
      aVM.check();
      if (!aVM.isUp()) {
        println("Can not connect to VM " + getFullName(addr) + ":" + port);
        return;
      }
      String form = req.getParameter("form");
      if (form != null) {
        if (form.equals("levels")) {
          showLevelsForm(aVM);
        } else if (form.equals("concepts")) {
          showConceptsForm(aVM);
        } else if (form.equals("dynatrace")) {
          showTraceForm(aVM);          
        } else if (form.equals("filters")) {
          showFiltersForm(aVM);          
        }
      } else if (req.getServletPath().equals("/dynatrace")) {
        showTraceForm(aVM);
      }
      aVM.release();
    } catch (IOException ex) {
    }
  }  
    
  /**
   * Guards against double posts. The client key is the remote address plus the VM's string form,
   * and the table holds the last sequence number handed out. Example: with no entry, seq is -1, so
   * the form carries 0 and 0 is stored. Posting it (0 < 0 is false) is processed and stores 1.
   * Resubmitting the old page (0 < 1) sets repFlag, which skips every change but still draws the
   * table.
   */
  private void showTraceForm(AGenericVM aVM) throws IOException {
    String[] colHeadsTrace = new String[]{"Trace", "Job", "JobStatus*", "Time", "Variable", "EQ", "Value", "Display*"};
    // check sequence number to prevent double post
    int seq = -1;
    boolean repFlag = false;
    String client = req.getRemoteAddr() + "-" + aVM.toString();
    Integer io = (Integer)SeqHolder.table.get(client);
    if (io != null) {
      seq = io.intValue();
    }
    String sseq = req.getParameter("seq");
    // A non-numeric seq makes parseInt throw out of this method.
    if (sseq != null && Integer.parseInt(sseq) < seq) {
      repFlag = true;
    }

    startForm("dynatrace");
    println(inputHidden("addr", aVM.getAddr()));
    println(inputHidden("port", ""+aVM.getPort()));
    head("DynaTrace");
    startTable();
    newRow();
    printColHeads(colHeadsTrace);
    endRow();

    // Add and remove run before listing, so the table shows their result.
    if (!repFlag && req.getParameter("addTrace") != null) {
      doAddTrace(aVM);
    } else if (!repFlag && req.getParameter("removeTrace") != null) {
      doRemoveTrace(aVM);
    } 
    AGenericVM.DynaTrace dtEdit = null;
    ArrayList aRemove = new ArrayList(); 
    ArrayList aAdd = new ArrayList(); 

    int ct = 0;
    // Copy pass: traces whose checkbox "ct" + index was posted are collected first and re-added
    // after the enumeration finishes, so the list is not changed while it is being walked.
    for (AGenericVM.DynaTraceEnumeration en = aVM.listDynaTrace(); en.hasMoreElements();) {
      AGenericVM.DynaTrace dt = (AGenericVM.DynaTrace)en.nextElement();
      if (!repFlag && req.getParameter("copyTrace") != null && req.getParameter("ct" + ct) != null) {
        aAdd.add(dt);
      }
      ct++;
    }
    
    if (!aAdd.isEmpty()) {
      for (Iterator it = aAdd.iterator(); it.hasNext();) {
        AGenericVM.DynaTrace dt = (AGenericVM.DynaTrace)it.next();
        aVM.addDynaTrace(dt.jobName, dt.statusName, dt.matchName, dt.eqFlag, dt.matchValue, dt.postFlag, dt.varName);
      }        
    }    
    
    ct = 0;
    // Display pass. With editTrace, the first checked trace is left out of the table, queued for
    // removal, and its values are prefilled into the entry row below; pressing Add then re-creates
    // it with the edits. ct still advances, so the checkbox names keep matching list positions.
    for (AGenericVM.DynaTraceEnumeration en = aVM.listDynaTrace(); en.hasMoreElements();) {
      AGenericVM.DynaTrace dt = (AGenericVM.DynaTrace)en.nextElement();
      if (!repFlag && req.getParameter("editTrace") != null && req.getParameter("ct" + ct) != null && dtEdit == null) {
          aRemove.add(Integer.toString(ct));
          ct++;
          dtEdit = dt;
      } else {
        newRow();
        printCol(inputCheck("ct" + ct, false));
        printCol(escape(dt.jobName));
        printCol(escape(dt.statusName));
        printCol(dt.postFlag ? "After" : "Before");
        printCol(escape(dt.matchName));
        printCol(dt.eqFlag ? "==" : "!=");
        printCol(escape(dt.matchValue));
        printCol(escape(dt.varName));
        endRow();
        ct++;
      }
    }
    if (!aRemove.isEmpty()) {
      aVM.removeDynaTrace(aRemove);
    }
    // The action row is shown when at least one trace exists, except when the only trace is the
    // one being edited.
    if (ct > 0 && (dtEdit == null || ct != 1)) {
      newRow();
      printColHead("Selected:");
      printColNBSpan(inputSubmit("removeTrace", "Remove") + "&nbsp;" + inputSubmit("editTrace", "Edit") + "&nbsp;" + inputSubmit("copyTrace", "Copy"), 7);
      endRow();
    }

    newRow();
    if (dtEdit == null) {
      printColNB(inputSubmit("addTrace", "Add"));
      printColNB(inputText("jobName", "", 15, 15));
      printColNB(inputText("statusName", "", 20, 100));
      printColNB("<SELECT NAME=\"prePost\"><OPTION SELECTED>After</OPTION><OPTION>Before</OPTION></SELECT>");
      printColNB(inputText("matchName", "", 12, 100));
      printColNB("<SELECT NAME=\"eqOp\"><OPTION SELECTED>==</OPTION><OPTION>!=</OPTION></SELECT>");
      printColNB(inputText("matchValue", "", 20, 100));
      printColNB(inputText("varName", "", 15, 100));
    } else {
      printColNB(inputSubmit("addTrace", "Add"));
      printColNB(inputText("jobName", dtEdit.jobName, 15, 15));
      printColNB(inputText("statusName", dtEdit.statusName, 20, 100));
      printColNB("<SELECT NAME=\"prePost\"><OPTION" + (dtEdit.postFlag ? " SELECTED" : "") + ">After</OPTION>" +
                  "<OPTION" + (!dtEdit.postFlag ? " SELECTED" : "")  + ">Before</OPTION></SELECT>");
      printColNB(inputText("matchName", dtEdit.matchName, 12, 100));
      printColNB("<SELECT NAME=\"eqOp\"><OPTION" + (dtEdit.eqFlag ? " SELECTED" : "") + ">==</OPTION>" +   
                 "<OPTION" + (!dtEdit.eqFlag ? " SELECTED" : "") + ">!=</OPTION></SELECT>");
      printColNB(inputText("matchValue", dtEdit.matchValue, 20, 100));
      printColNB(inputText("varName", dtEdit.varName, 15, 100));
    }

    newRow();
    endRow();
    endTable();
    // The form carries seq + 1 and the same value is stored, so the next post of this page is
    // accepted while older pages count as repeats.
    print(inputHidden("seq", seq + 1));
    SeqHolder.table.put(client, new Integer(seq + 1));
    endForm();
  }
  
  /**
   * Prepends one indents unit for the start of the string and one for each dot. Moving i past the
   * inserted text keeps the same dot from being counted twice. For example, "a.b" gets two units.
   */
  String indent(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (i == 0 || s.charAt(i) == '.') {
        s = indents + s;
        i += indents.length();
      }
    }
    return s;
  }
  
  /**
   * The trailing dot makes "a" match "a.b" but not "ab.c"; an empty bundle name matches every
   * concept. (c.value == 0) == enable picks only concepts whose state must change. Names are
   * collected first and switched after the enumeration ends.
   */
  boolean doChangeConceptBundle(AGenericVM aVM, String bundleName, boolean enable) throws IOException {
    if (bundleName.length() > 0) {
      bundleName = bundleName+".";
    }
    Enumeration en = aVM.listConcepts();
    ArrayList set = new ArrayList();
    while (en.hasMoreElements()) {
      AGenericVM.NameIntValue c = (AGenericVM.NameIntValue)en.nextElement();
      if (c.name.startsWith(bundleName) && (c.value == 0) == enable) {
        set.add(c.name);
      }
    }
    for (int i = 0; i < set.size(); i++) {
      aVM.enableConcept((String)set.get(i), enable);
    }
    return true;
  }
  
  /**
   * Returns every dotted prefix, longest first: "a.b.c" gives ["a.b", "a"]. A name without dots
   * gives an empty list.
   */
  ArrayList resolveBundles(String concept) {
    ArrayList bundles = new ArrayList();
    int idx = 0;
    while ((idx = concept.lastIndexOf('.')) >= 0) {
      concept = concept.substring(0, idx);
      bundles.add(concept);
    }
    return bundles;
  }
  
  /**
   * operation selects the change: 0 log levels, 1 remove filter, 2 add filter, 3 concept
   * checkboxes, 4 concept bundle, 5 to 7 add, remove or edit trace. An IOException is swallowed.
   */
  void doShowResult(String addr, int port, int operation) {
    if (operation == 0) {
      resolveLogStreams(req);
      resolveComponentLogs(req);
    }
    try {
      head("Loglevel @" + getFullName(addr) + ":" + port);
      AGenericVM aVM = new AGenericVM(addr, port);
      aVM.check();
      if (!aVM.isUp()) {
        println("Can not connect to VM " + getFullName(addr) + ":" + port);
        return;
      }
      if (operation == 0) {
        doChangeLogLevel(aVM);    
        println("Log level changed");
      } else if (operation == 1) {
        doRemoveFilter(aVM);
        println("Filter removed");
      } else if (operation == 2) {
        doAddFilter(aVM);
        println("Filter added");
      } else if (operation == 3) {
        doChangeConcepts(aVM);
        println("Concept log settings updated");
      } else if (operation == 4) {
        // Skips the 14-character "conceptbundle_" prefix. What follows is "on_" or "off_" and the
        // bundle name, so "conceptbundle_on_a.b" enables every concept under "a.b".
        String s = req.getParameter("p1").substring(14);
        if (s.startsWith("on_")) {
          doChangeConceptBundle(aVM, s.substring(3), true);
        } else if (s.startsWith("off_")) {
          doChangeConceptBundle(aVM, s.substring(4), false);
        }    
        println("Concept log settings updated");
      } else if (operation == 5) {
        doAddTrace(aVM);
      } else if (operation == 6) {
        doRemoveTrace(aVM);    
      } else if (operation == 7) {
        doEditTrace(aVM);    
      }  
      aVM.release();
    } catch (IOException ex) {
    }
  }

  /**
   * Only checkbox names ct0 to ct98 are examined. The selected positions are passed to the VM as
   * decimal strings.
   */
  private void doRemoveTrace(AGenericVM aVm) throws IOException {
    int c = 0;
    ArrayList a = new ArrayList();
    for (int i = 0; i < 99; i++) {
      if (req.getParameter("ct" + i) != null) {
        a.add(Integer.toString(i));
        c++;
      }
    } 
    if (c > 0) {
      aVm.removeDynaTrace(a);
    } else {    
      printp("No traces selected");
    }  
  }  

  /**
   * Same selection as doRemoveTrace, but prints nothing when no trace is selected.
   */
  private void doEditTrace(AGenericVM aVm) throws IOException {
    int c = 0;
    ArrayList a = new ArrayList();
    for (int i = 0; i < 99; i++) {
      if (req.getParameter("ct" + i) != null) {
        a.add(Integer.toString(i));
        c++;
      }
    } 
    if (c > 0) {
      aVm.removeDynaTrace(a);
    }  
  }  
 
  private void doAddTrace(AGenericVM aVm) throws IOException {
    // eqOp and prePost must be present. "==" sets the equality flag and "After" sets postFlag,
    // matching the select options drawn in showTraceForm.
    aVm.addDynaTrace(req.getParameter("jobName"), req.getParameter("statusName"), req.getParameter("matchName"), req.getParameter("eqOp").equals("=="), req.getParameter("matchValue"), req.getParameter("prePost").equals("After"), req.getParameter("varName"));
  }
  
  /**
   * Unchecked boxes are absent from the request, so their bits end up cleared.
   */
  private void doChangeLogLevel(AGenericVM aVM) throws IOException {
    int logLevel = resolveLogStreams(req);
    int comLevel = resolveComponentLogs(req);
    aVM.setLogLevel(new AGenericVM.LogLevel(logLevel, comLevel));
  }
  
  /**
   * The concepts form is drawn after the change, so it shows the new states. Any exception,
   * including a bad port, is swallowed.
   */
  private void doChangeConcepts() {
    try {
      String addr = req.getParameter("addr");
      int port = Integer.parseInt(req.getParameter("port"));
      AGenericVM aVM = new AGenericVM(addr, port);
      aVM.check();
      if (aVM.isUp()) {
        doChangeConcepts(aVM);
      }
      showConceptsForm(aVM);
      aVM.release();
    } catch (Exception e) {
    }
  }
  
  private void doChangeConcepts(AGenericVM aVM) throws IOException {
    // Each concept's checkbox is named by the concept itself. For example, a concept with value 1
    // and no parameter is switched off, and one with value 0 whose parameter is present is
    // switched on. Both lists are applied after the enumeration ends.
    if (req.getParameter("updateconcepts") != null) {
      Enumeration en = aVM.listConcepts();
      ArrayList switchOn = new ArrayList();
      ArrayList switchOff = new ArrayList();
      while (en.hasMoreElements()) {
        AGenericVM.NameIntValue c = (AGenericVM.NameIntValue)en.nextElement();
        String val = req.getParameter(c.name);
        if (val == null && (c.value != 0)) {
          switchOff.add(c.name);
        } else if (val != null && (c.value == 0)) {
          switchOn.add(c.name);
        }
      }
      for (int i = 0; i < switchOn.size(); i++) {
        aVM.enableConcept((String)switchOn.get(i), true);
      }
      for (int i = 0; i < switchOff.size(); i++) {
        aVM.enableConcept((String)switchOff.get(i), false);
      }
    }
    // The text field is used only when the checkbox form was not submitted. The name is trimmed
    // before it is enabled.
    if (req.getParameter("updateconcepts") == null && req.getParameter("concepton") != null && req.getParameter("concepton").trim().length() > 0) {
      aVM.enableConcept(req.getParameter("concepton").trim(), true);
    }
  }
  
  /**
   * Example: with deb and inf checked, the result is 1 | 16 | 4 | 8 = 29.
   */
  private static int resolveLogStreams(HttpServletRequest req) {
    int logLevel = 0;
    for (int i = 0; i < logStreamKeys.length; i++) {
      if (req.getParameter(logStreamKeys[i]) != null) {
        logLevel |= logStreamVals[i];
      }  
    }
    // error and warning streams are always on
    logLevel |= 4;
    logLevel |= 8;
    return logLevel;
  }
  
  /**
   * Example: with c_wm and c_lic checked, the result is 2 | 64 = 66.
   */
  private static int resolveComponentLogs(HttpServletRequest req) {
    int comLevel = 0;
    for (int i = 0; i < componentKeys.length; i++) {
      if (req.getParameter(componentKeys[i]) != null) {
        comLevel |= componentVals[i];
      }  
    }
    return comLevel;
  }
  
  /**
   * Returns false when p1 is missing or not a number, and true once the removal call returns.
   */
  private boolean doRemoveFilter(AGenericVM aVM) throws IOException {
    String sfid = req.getParameter("p1");
    if (sfid == null) {
      return false;
    }
    int fid = 0;
    try {
      fid = Integer.parseInt(sfid);
    } catch (Exception e) {
      return false;
    }
    aVM.removeLogFilter(fid);
    return true;
  }
  
  private void doAddFilter(AGenericVM aVM) throws IOException {
    boolean useTid = false;
    int tid = 0;
    String _tid = req.getParameter("filtertid");
    // An empty or non-numeric thread id fails to parse, which turns the thread condition off
    // rather than failing.
    useTid = _tid != null;
    if (useTid) {
      try {
        tid = Integer.parseInt(_tid);
      } catch (Exception e) {
        useTid = false;
      }
    }
    String user = req.getParameter("filteruser");
    if (user == null) {
      user = "";
    }
    String statusType = req.getParameter("filterstatustype");
    if (statusType == null) {
      statusType = "";
    } else {
      // '+' characters in the status fields are turned into spaces before they are sent.
      statusType = statusType.replace('+',' ');
    }
    String statusOp = req.getParameter("filterstatusop");
    if (statusOp == null) {
      statusOp = "";
    } else {
      statusOp = statusOp.replace('+',' ');
    }
    aVM.addLogFilter(useTid, tid, statusType, statusOp, user);
  }
  
  /**
   * p1 optionally limits the listing to one thread id. It is kept only when every character is a
   * digit; otherwise it is dropped and all rows are shown.
   */
  void doShowLog(String addr, int port) {
    String stid = req.getParameter("p1");
    head("JVM Log");
    if (stid != null) {
      stid = stid.trim();
      for (int i = 0; i < stid.length(); i++) {
        if (stid.charAt(i) < '0' || stid.charAt(i) > '9') {
          stid = null;
          break;
        }
      }
    }
    try {
      AGenericVM aVM = new AGenericVM(addr, port);
      aVM.check();
      if (!aVM.isUp()) {
        println("Can not connect to VM " + getFullName(addr) + ":" + port);
        return;
      }
      Enumeration en = aVM.listBacklog();
      startTableWide();

      newRow();
      printColHead("Time");
      printColHead("Thread");
      printColHead("Level");
      printColHead("Message");
      endRow();

      while (en.hasMoreElements()) {
        AGenericVM.LogRow row = (AGenericVM.LogRow)en.nextElement();
        if (stid != null) {
          // The id is compared as a string with the row's tid.
          if (!stid.equals(row.tid)) {
            continue;
          }
        }
        newRow();
        printCol(false,-1,-1,row.time, 0, "NOWRAP");
        printCol(row.tid);
        printCol(row.prefix);
        // The message text goes through ShowFNDMessage.createFNDLinks before output.
        printCol(ShowFNDMessage.createFNDLinks(this, row.message));
        endRow();
      }
      endTable();
      aVM.release();
    } catch (IOException ex) {
      // Unlike the other handlers in this class, an IOException here is logged through KQLOG.
      KQLOG.WX(ex);
    }
  }

  public static String version =  "$Revision: /main/DEV_12/SP_12.4.6/28 $";

}
