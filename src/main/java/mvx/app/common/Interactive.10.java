package mvx.app.common;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mvx.db.common.GenericMDB;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.runtime.Search;
import mvx.runtime.SearchConcept;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.WildcardDictionary;

public class Interactive extends MvxCoreFunc
{
   private final MvxString dateFormat = new MvxString(4);

   // Picture Field Properties
   protected int picXP = -1;
   protected char []panelPIC = new char [60];
   protected char []methodPIC = new char [60];

   public MvxString SEQ = new MvxString(11);
   public MvxString CSSQ = new MvxString(10);
   public int SQ;
   public int X1;
   
   protected String StackMess = "";
   public int XXSPGB;
   public int X0DPMQ;
   public char XLPIC1;
   public int X0CDSP;
   public int X0E78R;
   public int X0LF24;
   public int X0PF09;
   public int XXCHNO;
   public long WSRGTM;
   public int SCR = 1;
   public int XaCONO;
   public MvxString XaDIVI = new MvxString(3);
   public MvxString XaUSS = new MvxString(10);
   public MvxString XaPGM = new MvxString(10);
   public MvxString XaIN90 = new MvxString(10);
   public MvxString XaPICN = new MvxString(40);
   public MvxString XaPICM = new MvxString(40);
   public MvxString XaPICL = new MvxString(40);
   public MvxString XaPICK = new MvxString(40);
   public MvxString XaPICJ = new MvxString(40);
   public MvxString XaPICI = new MvxString(40);
   public MvxString XaPICH = new MvxString(40);
   public MvxString XaPICG = new MvxString(40);
   public MvxString XaPICF = new MvxString(40);
   public MvxString XaPICE = new MvxString(40);
   public MvxString XaPICD = new MvxString(40);
   public MvxString XaPICC = new MvxString(40);
   public MvxString XaPICB = new MvxString(40);
   public MvxString XaPICA = new MvxString(40);
   
   public String searchQuery = "";
   public String sortFieldName = "";
   public boolean sortReverse = false;
   public String[] relatedTables = new String[]{};
   public String[] filterFields = new String[]{};

   public Search search = null;
   public int inquiryType = -1;
   public boolean startSearch = false;
   public boolean stopSearch = false;

   public MvxString X0INDI = new MvxString(99);
   public int Xa;
   public MvxString aI0140 = new MvxString(40);
   public int X0CPMQ;
   public MvxString XaPIC = new MvxString(40);
   public int aaFLSR;
   
   @Override
   public void clearInstance()
   {
      super.clearInstance();

      StackMess = "";
      XXSPGB = 0;
      X0DPMQ = 0;
      XLPIC1 = ' ';
      X0CDSP = 0;
      X0E78R = 0;
      X0LF24 = 0;
      X0PF09 = 0;
      XXCHNO = 0;
      WSRGTM = 0;
      SCR = 1;

      picXP = -1;
      panelPIC = new char [60];
      methodPIC = new char [60];

      SEQ.clear();
      CSSQ.clear();
      SQ=0;
      X1=0;
      aaFLSR=0;
      XaCONO = 0;
      XaDIVI.clear();
      XaUSS.clear();
      XaPGM.clear();
      XaIN90.clear();
      XaPICN.clear();
      XaPICM.clear();
      XaPICL.clear();
      XaPICK.clear();
      XaPICJ.clear();
      XaPICI.clear();
      XaPICH.clear();
      XaPICG.clear();
      XaPICF.clear();
      XaPICE.clear();
      XaPICD.clear();
      XaPICC.clear();
      XaPICB.clear();
      XaPICA.clear();
      X0INDI.clear();
      Xa = 0;
      aI0140.clear();
      X0CPMQ = 0;
      XaPIC.clear();
      dateFormat.clear();

      searchQuery = "";

      relatedTables = new String [0]; 
      startSearch = false;
      stopSearch = false;
      sortFieldName = "";
      sortReverse = false;

      cachedMainTableName = null;
      cachedMainTableLanguageConstant = null;
      
      cachedRelatedTableNames = null;
      cachedRelatedTableLanguageConstants = null;
      cachedRelatedTableNumberOfKeys = null;
      cachedRelatedTableLFs = null;
      
      numberOfFilters=-1;
      numberOfKeys=-1;
      
      cachedSearchConcepts = null;      
      cachedAliases = null;

      XXQTTP = -1;
      inquiryType = -1;
      viewRefreshed = 0;
      
      filterFields = new String[0];
      search = null;
   }
   
   static String []p_enabled={"transaction","panel","enable"};
   static String []p_disabled={"transaction","panel","disable"};
   static WildcardDictionary enabledPanels = new WildcardDictionary();
   static WildcardDictionary disabledPanels = new WildcardDictionary();
   
   static void initParameters() {
      IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
      String []etrans = mdir.getParameterList("Transaction",p_enabled,null);
      String []dtrans = mdir.getParameterList("Transaction",p_disabled,null);
      for (int i=0;etrans!=null&&i<etrans.length;i++) {
         int p = etrans[i].indexOf(",");
         if (p > 0) {
            String progName = etrans[i].substring(0,p);
            String progTrans = etrans[i].substring(p+1);
            KQLOG.D("Enabled Panel Transaction "+progName+" "+progTrans);
            enabledPanels.put(progName, progTrans);
         }
      }
      for (int i=0;dtrans!=null&&i<dtrans.length;i++) {
         int p = dtrans[i].indexOf(",");
         if (p > 0) {
            String progName = dtrans[i].substring(0,p);
            String progTrans = dtrans[i].substring(p+1);
            KQLOG.D("Disabled Panel Transaction "+progName+" "+progTrans);
            disabledPanels.put(progName, progTrans);
         }
      }
   }
      
   String cachedMainTableName = null;
   String cachedMainTableLanguageConstant = null;
   String []cachedRelatedTableNames = null;
   String []cachedRelatedTableLanguageConstants = null;
   String []cachedRelatedTableLFs = null;
   int numberOfFilters = -1;
   int numberOfKeys = -1;
   int []cachedRelatedTableNumberOfKeys = null;
   SearchConcept []cachedSearchConcepts = null;
   Map<String,List<String>> cachedAliases = null;
   int XXQTTP = -1;
   // cache validity flags
   int R_MAIN_TABLE = 1;
   int R_RELATED_TABLE = 2;
   int R_CONCEPTS = 4;
   int R_MAIN_CONSTANT = 8;
   int R_RELATED_CONSTANTS = 16;
   int viewRefreshed = 0;
   
   public boolean hasField(GenericMDB mdb, int lf, String field) {
      return mdb.getDefinition().getFieldIndex(field, lf) != -1;
   }
   
   public String[] getRelatedTableNames()
   {      
      if (cachedRelatedTableNames!=null && (viewRefreshed&R_RELATED_TABLE) !=0) return cachedRelatedTableNames;
      GenericMDB mdb = null;
      try {
         mdb = getMDB("CSYVIR");
      } catch (RuntimeException ex) {
         viewRefreshed|=R_RELATED_TABLE ;
         return null;
      }
      if (mdb == null) {
         viewRefreshed|=R_RELATED_TABLE ;
         return null;
      }
      int lf = mdb.getLFNumber("00");
      if (lf < 0) {
         viewRefreshed|=R_RELATED_TABLE ;
         return null;
      }
      if (!hasField(mdb,lf,"CJFILE") || 
          !hasField(mdb,lf,"CJCONO") ||
          !hasField(mdb,lf,"CJPGNM") ||
          !hasField(mdb,lf,"CJQTTP") ||
          !hasField(mdb,lf,"CJUSID")) {
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Missing field in table CSYVIR "+KQLOG.stackToString());
         return null;
      }
      String pgmName = this.getClass().getSimpleName();
      int cono = 0;
      mdb.set(mdb.getDefinition().getFieldIndex("CJCONO", lf), cono , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJPGNM", lf), new MvxString(pgmName.length(),pgmName,false) , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJQTTP", lf), SDSP.WWQTTP , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJUSID", lf), LDAZZ.USID, lf);
      ArrayList<String> relatedTables = new ArrayList<String>();
      ArrayList<Integer> relatedTableNumberOfKeys = new ArrayList<Integer>();
      ArrayList<String> relatedTableLFs = null;      
      if (hasField(mdb,lf,"CJLTAB")) relatedTableLFs = new ArrayList<String>();
      // CJPGNM QTTP and user specific
      mdb.SETLL("00",mdb.getKey("00"));
      while (mdb.READE("00",mdb.getKey("00", 4))) {
         relatedTables.add(mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJFILE", lf), lf).toStringRTrim().substring(0, 6));
         if (hasField(mdb,lf,"CJNOKY")) {
            relatedTableNumberOfKeys.add((int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNOKY", lf), lf));
         } else {
            relatedTableNumberOfKeys.add(new Integer(-1));
         }
         if (relatedTableLFs != null) {
            String ltab = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJLTAB", lf), lf).toStringRTrim();
            if (ltab.length()>1) relatedTableLFs.add(ltab.substring(ltab.length()-2, ltab.length()));
            else relatedTableLFs.add(null);
         }
      }
      // Not user specific (blank user)
      mdb.set(mdb.getDefinition().getFieldIndex("CJUSID", lf), new MvxString(LDAZZ.USID.length), lf);
      mdb.SETLL("00",mdb.getKey("00"));
      while (mdb.READE("00",mdb.getKey("00", 4))) {
         String tableName = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJFILE", lf), lf).toStringRTrim().substring(0, 6);
         if (!relatedTables.contains(tableName)) {
            relatedTables.add(tableName);
            if (hasField(mdb,lf,"CJNOKY")) {
               relatedTableNumberOfKeys.add((int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNOKY", lf), lf));
            } else {
               relatedTableNumberOfKeys.add(new Integer(-1));
            }
            if (relatedTableLFs != null) {
               String ltab = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJLTAB", lf), lf).toStringRTrim();
               if (ltab.length()>1) relatedTableLFs.add(ltab.substring(ltab.length()-2, ltab.length()));
               else relatedTableLFs.add(null);
            }
         }
      }

      if (relatedTables.size() == 0) {
         cachedRelatedTableNames = new String []{};
         cachedRelatedTableNumberOfKeys = new int []{};
         cachedRelatedTableLFs = new String []{};
      } else {
         cachedRelatedTableNames = relatedTables.toArray(new String [relatedTables.size()]);
         cachedRelatedTableNumberOfKeys = new int [relatedTables.size()];
         for (int i=0;i<relatedTables.size();i++) {
            cachedRelatedTableNumberOfKeys[i] = relatedTableNumberOfKeys.get(i);
            if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Related table "+cachedRelatedTableNames[i]+" keys "+cachedRelatedTableNumberOfKeys[i]);
         }
         if (relatedTableLFs != null) {
            cachedRelatedTableLFs = relatedTableLFs.toArray(new String [relatedTables.size()]);
         } else {
            cachedRelatedTableLFs = new String [relatedTables.size()];
         }
      }
      viewRefreshed|=R_RELATED_TABLE ;
      return cachedRelatedTableNames;
   }

   public String []getRelatedTableLanguageConstants() {
      if (cachedRelatedTableLanguageConstants!=null && (viewRefreshed&R_RELATED_CONSTANTS)!=0) return cachedRelatedTableLanguageConstants;
      String []relatedTableNames = getRelatedTableNames();
      if (relatedTableNames == null || relatedTableNames.length == 0) {
         viewRefreshed|=R_RELATED_CONSTANTS ;
         return null;
      }
      String []relatedTableLanguageConstants = new String [relatedTableNames.length];
      for (int i=0;i<relatedTableNames.length;i++) {
         String table = getTableLanguageConstant(relatedTableNames[i]);
         if (table == null) table = relatedTableNames[i];
         relatedTableLanguageConstants[i] = table;
      }
      cachedRelatedTableLanguageConstants = relatedTableLanguageConstants;
      viewRefreshed|=R_RELATED_CONSTANTS ;
      return relatedTableLanguageConstants;
   }

   public int []getRelatedTableNumberOfKeys() {
      if (cachedRelatedTableNumberOfKeys!=null && (viewRefreshed&R_RELATED_TABLE) != 0) return cachedRelatedTableNumberOfKeys;       
      getRelatedTableNames();
      return cachedRelatedTableNumberOfKeys;       
   }

   public String []getRelatedTableLFs() {
      if (cachedRelatedTableLFs!=null && (viewRefreshed&R_RELATED_TABLE) != 0) return cachedRelatedTableLFs;       
      getRelatedTableNames();
      return cachedRelatedTableLFs;       
   }
   
   public String getMainTableName()
   {
      if (cachedMainTableName!=null && (viewRefreshed&R_MAIN_TABLE) !=0) return cachedMainTableName;
      GenericMDB mdb = null;
      try {
         mdb = getMDB("CSYVIS");
      } catch (RuntimeException ex) {
         viewRefreshed|=R_MAIN_TABLE ;
         return null;
      }
      if (mdb == null) {
         viewRefreshed|=R_MAIN_TABLE ;
         return null;
      }
      int lf = mdb.getLFNumber("00");
      if (lf < 0) {
         viewRefreshed|=R_MAIN_TABLE ;
         return null;
      }
      String pgmName = this.getClass().getSimpleName();
      if (!hasField(mdb,lf,"CJFILE") || 
          !hasField(mdb,lf,"CJCONO") ||
          !hasField(mdb,lf,"CJPGNM") ||
          !hasField(mdb,lf,"CJQTTP") ||
          !hasField(mdb,lf,"CJUSID") || 
          !hasField(mdb,lf,"CJNFTR") ) {
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Missing field in table CSYVIS "+KQLOG.stackToString());
         return null;
      }
      int cono = 0;
      mdb.set(mdb.getDefinition().getFieldIndex("CJCONO", lf), cono , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJPGNM", lf), new MvxString(pgmName.length(),pgmName,false) , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJQTTP", lf), SDSP.WWQTTP , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJUSID", lf), LDAZZ.USID, lf);
      if (mdb.CHAIN("00",mdb.getKey("00"))) {
         cachedMainTableName = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJFILE", lf), lf).toStringRTrim();
         numberOfFilters = (int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNFTR", lf), lf);
         if (hasField(mdb,lf,"CJNOKY")) {
            numberOfKeys = (int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNOKY", lf), lf);
         } else {
            numberOfKeys = -1;
         }
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Main table for user "+cachedMainTableName+" filters "+numberOfFilters+" keys "+numberOfKeys);
         viewRefreshed|=R_MAIN_TABLE ;
         return cachedMainTableName;
      }
      mdb.set(mdb.getDefinition().getFieldIndex("CJUSID", lf), new MvxString(LDAZZ.USID.length), lf);
      if (mdb.CHAIN("00",mdb.getKey("00"))) {
         cachedMainTableName = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJFILE", lf), lf).toStringRTrim();
         numberOfFilters = (int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNFTR", lf), lf);
         if (mdb.getDefinition().getFieldIndex("CJNOKY", lf) != -1) {
            numberOfKeys = (int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNOKY", lf), lf);
         } else {
            numberOfKeys = -1;
         }
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Main table "+cachedMainTableName+" filters "+numberOfFilters+" keys "+numberOfKeys);
         viewRefreshed|=R_MAIN_TABLE ;
         return cachedMainTableName;
      }
      viewRefreshed|=R_MAIN_TABLE ;
      return null;
   }

   private Map<String,List<String>> getAliases() {
      if (cachedAliases!=null && (viewRefreshed&R_CONCEPTS) !=0) return cachedAliases;
      GenericMDB mdb = null;
      try {
         mdb = getMDB("CSYVFA");
      } catch (RuntimeException ex) {
         return null;
      }
      if (mdb == null) return null;
      int lf = mdb.getLFNumber("00");
      if (lf < 0) return null;
      if (!hasField(mdb,lf,"LKCONO") || 
          !hasField(mdb,lf,"LKFLDI") ||
          !hasField(mdb,lf,"LKAFLD") ||
          !hasField(mdb,lf,"LKCONI")) {
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Missing field in table CSYVFA "+KQLOG.stackToString());
         return null;
      }
      Map<String,List<String>> aliases = new HashMap<>();
      int cono = 0;
      mdb.set(mdb.getDefinition().getFieldIndex("LKCONO", lf), cono , lf);
      mdb.SETLL("00",mdb.getKey("00",1));
      while (mdb.READE("00",mdb.getKey("00", 1))) {
         // LKFLDI LKAFLD LKCONI
         String fieldId = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKFLDI", lf), lf).toStringRTrim();
         String aliasId = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKAFLD", lf), lf).toStringRTrim();
         String conceptId = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKCONI", lf), lf).toStringRTrim();
         List<String> fieldAliases = aliases.get(fieldId+":"+conceptId.toLowerCase());
         if (fieldAliases == null) {
            fieldAliases = new ArrayList<>();
            aliases.put(fieldId+":"+conceptId.toLowerCase(), fieldAliases);
         }
         fieldAliases.add(aliasId);
      }
      cachedAliases = aliases;
      return cachedAliases;
   }
}
