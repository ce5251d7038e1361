package mvx.app.common;
import java.util.ArrayList;
import java.util.List;
import mvx.db.search.IndexReader;
import mvx.os.movexExplorer.FreeFormatProcessor;
import mvx.runtime.FNDMessage;
import mvx.runtime.SearchConcept;
import mvx.util.KQLOG;
import mvx.util.MvxString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Interactive extends MvxCoreFunc {

  public MvxString    XXOPT2 = rXXOPT2.newString(0,2);

  /** These variables are for search request at high level programs.
   *
   */
  /**
	 * If we are doing search, this is the query
	 */
	public String searchQuery = "";
	/**
   * If we are doing search, this is the field name to sort the result by
   */
	public String sortFieldName = "";
	/**
	 * If we are doing search, sort is reverse order
	 */
	public boolean sortReverse = false;
	/**
   * If we are doing search, this is the list of related tables
   */
	public String relatedTables[] = new String[0];

  /**
	 * If we are doing search, this is the list of filter fields
	 */
	public String filterFields[] = new String[0];
	/**
	 * Set when a start search request has been received.
	 */
	public boolean startSearch = false;
  /**
   * Set when a stop search request has been received.
   */
  public boolean stopSearch = false;


  /**
   * Parameters sent with the result code in the hit count response.
   */
  List<String> resultParameters = new ArrayList<String>();

   /*******************************************************************************************************************
   * Panels P7, P8, P9, PP and PT
   */

  public void P7DSP_F03() {
    PxDSP_F03();
  }
  public void P7DSP_F04() {
    P7PMT();
  }
  public boolean P7PMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }
  public void P7DSP_F05() {
    picSetMethod('I');
  }
  public void P7DSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }
  public void P7DSP_F09() {
  }
  public void P7DSP_F10() {
  }
  public void P7DSP_F11() {
  }
  public void P7DSP_F12() {
  }
  public void P7DSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }
  public void P7DSP_F14() {
  }
  public void P7DSP_F15() {
  }
  public void P7DSP_F16() {
  }
  public void P7DSP_F17() {
  }
  public void P7DSP_F18() {
  }
  public void P7DSP_F19() {
  }
  public void P7DSP_F20() {
  }
  public void P7DSP_F21() {
  }
  public void P7DSP_F22() {
  }
  public void P7DSP_F23() {
  }


  public void P7DSP_X0E78R() {
    switch (SDSP.X0FKEY) {
      case '7':
      case '\u00f4':
        P7DSP_FROLLD();
        return;
      case '8':
      case '\u00f5':
        P7DSP_FROLLU();
        return;
      case '\u00f1':
        P7DSP_FENTER();
        return;
    }
  }
  public void P7DSP_FROLLD() {
  }
  public void P7DSP_FROLLU() {
  }
  public void P7DSP_FENTER() {
  }

  public void P8DSP() {
    P8DSP_INZ();
    COMICF1();
    SDSP.write(P8DSP_getWriteNames(), P8DSP_getReadNames());
    SDSP.read(P8DSP_getReadNames());
    COMICF2();
    P8DSPpostExtra();
    P8DSP_CHK();
  }

  public void P8DSP_INZ() {
  }

  public void P8DSPpostExtra() {
  }

  public void P8DSP_CHK() {
    switch (SDSP.X0FKEY) {
      case '3':
        P8DSP_F03();
        return;
      case '4':
        P8DSP_F04();
        return;
      case '5':
        P8DSP_F05();
        return;
      case '6':
        P8DSP_F06();
        return;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        if (!SDSP.isSubfilePage(P8DSP_getWriteNames())) {
          if (XXOPT2.NE(" 5")) return;
        }
        P8DSP_X0E78R();
        return;
      case '9':
        P8DSP_F09();
        return;
      case ':':
        P8DSP_F10();
        return;
      case ';':
        P8DSP_F11();
        return;
      case '<':
        P8DSP_F12();
        return;
      case '±':
        P8DSP_F13();
        return;
      case '²':
        P8DSP_F14();
        return;
      case '³':
        P8DSP_F15();
        return;
      case '´':
        P8DSP_F16();
        return;
      case 'µ':
        P8DSP_F17();
        return;
      case '¶':
        P8DSP_F18();
        return;
      case '·':
        P8DSP_F19();
        return;
      case '¸':
        P8DSP_F20();
        return;
      case '¹':
        P8DSP_F21();
        return;
      case 'º':
        P8DSP_F22();
        return;
      case '»':
        P8DSP_F23();
        return;
      case '\u00f1':
        if (XXOPT2.NE(" 5")) return;
        P8DSP_X0E78R();
        return;
      default:
        KQLOG.E("Missing handler in P8DSP for "+SDSP.X0FKEY+"("+(int)SDSP.X0FKEY+") in PGM:"+this);
    }
  }
  public void P8DSP_F03() {
    PxDSP_F03();
  }
  public void P8DSP_F04() {
    P8PMT();
  }
  public boolean P8PMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }
  public void P8DSP_F05() {
    picSetMethod('I');
  }
  public void P8DSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }
  public void P8DSP_F09() {
  }
  public void P8DSP_F10() {
  }
  public void P8DSP_F11() {
  }
  public void P8DSP_F12() {
  }
  public void P8DSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }
  public void P8DSP_F14() {
  }
  public void P8DSP_F15() {
  }
  public void P8DSP_F16() {
  }
  public void P8DSP_F17() {
  }
  public void P8DSP_F18() {
  }
  public void P8DSP_F19() {
  }
  public void P8DSP_F20() {
  }
  public void P8DSP_F21() {
  }
  public void P8DSP_F22() {
  }
  public void P8DSP_F23() {
  }


  public void P8DSP_X0E78R() {
    switch (SDSP.X0FKEY) {
      case '7':
      case '\u00f4':
        P8DSP_FROLLD();
        return;
      case '8':
      case '\u00f5':
        P8DSP_FROLLU();
        return;
      case '\u00f1':
        P8DSP_FENTER();
        return;
    }
  }
  public void P8DSP_FROLLD() {
  }
  public void P8DSP_FROLLU() {
  }
  public void P8DSP_FENTER() {
  }

  public void P9DSP() {
    P9DSP_INZ();
    COMICF1();
    SDSP.write(P9DSP_getWriteNames(), P9DSP_getReadNames());
    SDSP.read(P9DSP_getReadNames());
    COMICF2();
    P9DSPpostExtra();
    P9DSP_CHK();
  }

  public void P9DSP_INZ() {
  }

  public void P9DSPpostExtra() {
  }

  public void P9DSP_CHK() {
    switch (SDSP.X0FKEY) {
      case '3':
        P9DSP_F03();
        return;
      case '4':
        P9DSP_F04();
        return;
      case '5':
        P9DSP_F05();
        return;
      case '6':
        P9DSP_F06();
        return;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        if (!SDSP.isSubfilePage(P9DSP_getWriteNames())) {
          if (XXOPT2.NE(" 5")) return;
        }
        P9DSP_X0E78R();
        return;
      case '9':
        P9DSP_F09();
        return;
      case ':':
        P9DSP_F10();
        return;
      case ';':
        P9DSP_F11();
        return;
      case '<':
        P9DSP_F12();
        return;
      case '±':
        P9DSP_F13();
        return;
      case '²':
        P9DSP_F14();
        return;
      case '³':
        P9DSP_F15();
        return;
      case '´':
        P9DSP_F16();
        return;
      case 'µ':
        P9DSP_F17();
        return;
      case '¶':
        P9DSP_F18();
        return;
      case '·':
        P9DSP_F19();
        return;
      case '¸':
        P9DSP_F20();
        return;
      case '¹':
        P9DSP_F21();
        return;
      case 'º':
        P9DSP_F22();
        return;
      case '»':
        P9DSP_F23();
        return;
      case '\u00f1':
        if (XXOPT2.NE(" 5")) return;
        P9DSP_X0E78R();
        return;
      default:
        KQLOG.E("Missing handler in P9DSP for "+SDSP.X0FKEY+"("+(int)SDSP.X0FKEY+") in PGM:"+this);
    }
  }
  public void P9DSP_F03() {
    PxDSP_F03();
  }
  public void P9DSP_F04() {
    P9PMT();
  }
  public boolean P9PMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }
  public void P9DSP_F05() {
    picSetMethod('I');
  }
  public void P9DSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }
  public void P9DSP_F09() {
  }
  public void P9DSP_F10() {
  }
  public void P9DSP_F11() {
  }
  public void P9DSP_F12() {
  }
  public void P9DSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }
  public void P9DSP_F14() {
  }
  public void P9DSP_F15() {
  }
  public void P9DSP_F16() {
  }
  public void P9DSP_F17() {
  }
  public void P9DSP_F18() {
  }
  public void P9DSP_F19() {
  }
  public void P9DSP_F20() {
  }
  public void P9DSP_F21() {
  }
  public void P9DSP_F22() {
  }
  public void P9DSP_F23() {
  }


  public void P9DSP_X0E78R() {
    switch (SDSP.X0FKEY) {
      case '7':
      case '\u00f4':
        P9DSP_FROLLD();
        return;
      case '8':
      case '\u00f5':
        P9DSP_FROLLU();
        return;
      case '\u00f1':
        P9DSP_FENTER();
        return;
    }
  }
  public void P9DSP_FROLLD() {
  }
  public void P9DSP_FROLLU() {
  }
  public void P9DSP_FENTER() {
  }

  public void PPINZ() {
    throw new RuntimeException(FNDMessage.FND0112(getClass().getName()));
  }

  public void PPDSP() {
    PPDSP_INZ();
    COMICF1();
    SDSP.write(PPDSP_getWriteNames(), PPDSP_getReadNames());
    SDSP.read(PPDSP_getReadNames());
    COMICF2();
    if (!PPDSP_CHK()) PPDSP_CHK_MVX_STANDARD();
  }

  /**
   * Implement application logic here before the panel is written.
   */
  public void PPDSP_INZ() {
  }

  /**
   * Implement application logic here after the panel is read.
   * @return true if the key was handled, which skips the standard key handling.
   */
  public boolean PPDSP_CHK() {
    return false;
  }

  public void PPDSP_CHK_MVX_STANDARD() {
    switch (SDSP.X0FKEY) {
      case '3':
        PPDSP_F03();
        return;
      case '4':
        PPDSP_F04();
        return;
      case '5':
        PPDSP_F05();
        return;
      case '6':
        PPDSP_F06();
        return;
      case '9':
        PPDSP_F09();
        return;
      case ':':
        PPDSP_F10();
        return;
      case ';':
        PPDSP_F11();
        return;
      case '<':
        PPDSP_F12();
        return;
      case '±':
        PPDSP_F13();
        return;
      case '²':
        PPDSP_F14();
        return;
      case '³':
        PPDSP_F15();
        return;
      case '´':
        PPDSP_F16();
        return;
      case 'µ':
        PPDSP_F17();
        return;
      case '¶':
        PPDSP_F18();
        return;
      case '·':
        PPDSP_F19();
        return;
      case '¸':
        PPDSP_F20();
        return;
      case '¹':
        PPDSP_F21();
        return;
      case 'º':
        PPDSP_F22();
        return;
      case '»':
        PPDSP_F23();
        return;
      case '\u00f1':
        PPDSP_ENTER();
        return;
      default:
        KQLOG.E("Missing handler in PPDSP for " + SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
  }

  public void PPCHK() {
  }

  public void PPUPD() {
  }

  public void PPDSP_F03() {
    PxDSP_F03();
  }

  public void PPDSP_F04() {
    PPPMT();
  }

  public boolean PPPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PPDSP_F05() {
    picSetMethod('I');
  }

  public void PPDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PPDSP_F09() {
  }

  public void PPDSP_F10() {
  }

  public void PPDSP_F11() {
  }

  public void PPDSP_F12() {
    PxDSP_F12();
  }

  public void PxDSP_F12() {
    picPop();
  }

  public void PPDSP_F13() {
  }

  public void PPDSP_F14() {
  }

  public void PPDSP_F15() {
  }

  public void PPDSP_F16() {
  }

  public void PPDSP_F17() {
  }

  public void PPDSP_F18() {
  }

  public void PPDSP_F19() {
  }

  public void PPDSP_F20() {
  }

  public void PPDSP_F21() {
  }

  public void PPDSP_F22() {
  }

  public void PPDSP_F23() {
  }

  public void PPDSP_ENTER() {
  }

  public void PTINZ() {

  }

  public void PTDSP() {
    PTDSP_INZ();
    COMICF1();
    SDSP.write(PTDSP_getWriteNames(), PTDSP_getReadNames());
    SDSP.read(PTDSP_getReadNames());
    COMICF2();
    PTDSP_CHK();
  }

  public void PTDSP_INZ() {
  }

  public void PTDSP_CHK() {
  }

  public void PTCHK() {

  }

  public void PTUPD() {

  }

  public void INIT_initVariables() {

  }

  public void INIT() {
  }

  private void registerFreeFormats() {
    FreeFormatProcessor freeFormatProcessor = FreeFormatProcessor.getInstance();

    freeFormatProcessor.registerFormatProcessor("GetProgramInfoRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        checkInquiryType();
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "GetProgramInfoResponse");

        // Search from this program is only supported when the search index is active
        boolean supportsSearch = IndexReader.isActive() && getMainTableName() != null &&
            getMainTableName().length() > 0;
        boolean supportsBookmark = getBookmarkTableName() != null &&
            getBookmarkTableName().length() > 0;
        responseFormat.put("supportsSearch", supportsSearch);
        responseFormat.put("supportsBookmark", supportsBookmark);
        responseFormat.put("disabledPanelsForBookmark", disabledPanelsForBookmark());
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("GetPrimaryKeyRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        checkInquiryType();
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "GetPrimaryKeyResponse");
        responseFormat.put("mainTableName", getMainTableName());
        responseFormat.put("mainTableLanguageConstant", getMainTableLanguageConstant());
        responseFormat.put("keyValues", getPrimaryKeyForMainTable());
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("GetSearchInfoRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        checkInquiryType();
        JSONObject responseFormat = new JSONObject();

        // Search from this program is only supported when the search index is active
        boolean supportsSearch = IndexReader.isActive() && getMainTableName() != null &&
            getMainTableName().length() > 0;
        responseFormat.put("formatName", "GetSearchInfoResponse");

        responseFormat.put("supportsSearch", supportsSearch);
        if (!supportsSearch) {
          return responseFormat;
        }

        responseFormat.put("mainTableName", getMainTableName());
        responseFormat.put("mainTableLanguageConstant", getMainTableLanguageConstant());
        JSONArray tableColumnsArray = new JSONArray();

        // Column names are sent without their two-character prefix
        String[] fields = getFieldsForTable(getMainTableName());
        JSONObject table = new JSONObject();
        table.put("name", getMainTableName());
        JSONArray columns = new JSONArray();
        if (fields != null) {
          for (int i = 0; i < fields.length; i++) {
            columns.put(fields[i].substring(2));
          }
        }
        table.put("columns", columns);
        tableColumnsArray.put(table);

        String []relatedTables = getRelatedTableNames();
        if (relatedTables != null) {
          JSONArray relatedTablesJSONArray = new JSONArray();

          for (int i = 0; i < relatedTables.length; i++) {
            relatedTablesJSONArray.put(relatedTables[i]);

            fields = getFieldsForTable(relatedTables[i]);
            table = new JSONObject();
            table.put("name", relatedTables[i]);
            columns = new JSONArray();
            if (fields != null) {
              for (int f = 0; f < fields.length; f++) {
                columns.put(fields[f].substring(2));
              }
            }
            table.put("columns", columns);
            tableColumnsArray.put(table);
          }
          responseFormat.put("relatedTableNames", relatedTablesJSONArray);
        }
        relatedTables = getRelatedTableLanguageConstants();
        if (relatedTables != null) {
          JSONArray relatedTablesJSONArray = new JSONArray();
          for (int i = 0; i < relatedTables.length; i++) {
            relatedTablesJSONArray.put(relatedTables[i]);
          }
          responseFormat.put("relatedTableLanguageConstants", relatedTablesJSONArray);
        }

        SearchConcept []searchConcepts = getSearchConcepts();
        if (searchConcepts != null) {
          JSONArray searchConceptsJSONArray = new JSONArray();
          for (int i = 0; i < searchConcepts.length; i++) {
            JSONObject searchConcept = new JSONObject();
            searchConcept.put("id", searchConcepts[i].getId());
            searchConcept.put("name", searchConcepts[i].getName());
            searchConcept.put("msgId", searchConcepts[i].getMsgId());
            searchConcept.put("role", searchConcepts[i].getRole());
            searchConcept.put("priority", searchConcepts[i].getPriority());
            searchConcept.put("type", searchConcepts[i].getType());
            searchConceptsJSONArray.put(searchConcept);
          }
          responseFormat.put("searchConcepts", searchConceptsJSONArray);
        }

        // Information about all tables
        responseFormat.put("tableColumns", tableColumnsArray);
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("GetBookmarkRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        JSONObject responseFormat = new JSONObject();
        boolean supportsBookmark = getBookmarkTableName() != null &&
            getBookmarkTableName().length() > 0;
        responseFormat.put("formatName", "GetBookmarkResponse");

        responseFormat.put("supportsBookmark", supportsBookmark);
        if (!supportsBookmark) {
          return responseFormat;
        }
        responseFormat.put("tableName", getBookmarkTableName());
        responseFormat.put("startProgram", getBookmarkStartProgram());
        responseFormat.put("key", getBookmarkKey());
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("StartSearchRequest", new FreeFormatProcessor.IFormatProcessor() {
      /**
       * Set the query, sort order, related tables and filter fields of a new search.
       */
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        checkInquiryType();
        Interactive.this.searchQuery = requestFormat.optString("searchQuery", "");
        Interactive.this.sortReverse = requestFormat.optBoolean("sortReverse", false);
        Interactive.this.sortFieldName = requestFormat.optString("sortFieldName", "");
        if (KQLOG.isLoggingC(1024)) {
          KQLOG.C(1024, "Search query \"" + Interactive.this.searchQuery + "\" sort \"" + Interactive.this.sortFieldName + "\" reverse " + Interactive.this.sortReverse);
        }

        JSONArray relatedTablesArray = requestFormat.optJSONArray("relatedTables");
        if (relatedTablesArray != null) {
          relatedTables = new String[relatedTablesArray.length()];
          for (int i = 0; i < relatedTablesArray.length(); i++) {
            relatedTables[i] = relatedTablesArray.getString(i);
            if (KQLOG.isLoggingC(1024)) {
              KQLOG.C(1024, "Related table " + relatedTables[i]);
            }
          }
        } else {
          relatedTables = new String[0];
        }
        JSONArray filterFieldsArray = requestFormat.optJSONArray("filterFields");
        if (filterFieldsArray != null) {
          filterFields = new String[filterFieldsArray.length()];
          for (int i = 0; i < filterFieldsArray.length(); i++) {
            filterFields[i] = filterFieldsArray.getString(i);
            if (KQLOG.isLoggingC(1024)) {
              KQLOG.C(1024, "Filter field " + filterFields[i]);
            }
          }
        } else {
          filterFields = new String[0];
        }
        startSearch = true;
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "StartSearchResponse");
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("StopSearchRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        searchQuery = "";
        relatedTables = new String[0];
        stopSearch = true;
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "StopSearchResponse");
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("GetHitCountRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "GetHitCountResponse");
        responseFormat.put("hitCount", getGetHitCountFromMainTable());
        responseFormat.put("resultCode", getResultCodeFromMainTable());
        responseFormat.put("resultParameters", resultParameters);
        responseFormat.put("resultSeverity", getResultSeverityFromMainTable());
        responseFormat.put("searchFinished", isMainTableSearchFinished());
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("RefreshRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        String reason = requestFormat.optString("reason", "");
        refresh(reason);
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "RefreshResponse");
        return responseFormat;
      }
    });
  }

}
