package mvx.runtime;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;

import mvx.dsp.common.GenericDSP;
import mvx.util.MvxString;

/**
 * Search and sort context for programs.
 */
public class Search
{
  /**
   * Shared zero-length array, so the table and filter lists default to empty rather than null.
   */
  private static final String[] empty = new String[0];

  /**
   * Search query.
   */
  private String   searchQuery = "";

  /**
   * Field to sort on
   */
  private String   sortFieldName = "";

  /**
   * Reverse the sort order
   */
  private boolean  sortReverse = false;

  /**
   * Tables to read from. This list should first contain the main table
   * and then the related tables.
   */
  private String[] relatedTables = empty;

  /**
   * Fields in addition to the key fields.
   */
  private String[] filterFields = empty ;

  /**
   * Program name for this search.
   */
  private String   programName = "";

  /**
   * Inquiry program type.
   */
  private int      inquiryType = -1;

  /**
   * Fields from the start panel to preset before reading parent. These
   * are stored like this: field1,valueOfField1,field2,valueOfField2 ...
   * where each valueOfField is URL encoded.
   */
  private String startPanelFields = "";

  /**
   * WO panel version code to preset in WOPAVR before searching.
   */
  private String panelVersion = "";

  public static final String version =
  "$Revision: /main/DEV_12/SP_12.4.6/4 $";

  /**
   * Create a search and sort context.
   */
  public Search(String programName,
                String searchQuery,
                String sortFieldName,
                boolean sortReverse,
                String[] relatedTables)
  {
    // Filter fields default to empty and the inquiry type to 0.
    this(programName, searchQuery, sortFieldName,
         sortReverse, relatedTables, empty, 0);
  }

  /**
   * Create a search and sort context.
   */
  public Search(String programName,
                String searchQuery,
                String sortFieldName,
                boolean sortReverse,
                String[] relatedTables,
                String[] filterFields)
  {
    this(programName, searchQuery, sortFieldName,
         sortReverse, relatedTables, filterFields, 0);
  }

  /**
   * Create a search and sort context.
   */
  public Search(String programName,
                String searchQuery,
                String sortFieldName,
                boolean sortReverse,
                String[] relatedTables,
                String[] filterFields,
                int inquiryType)
  {
    // Every constructor ends here, so the -1 initializer of inquiryType never survives
    // construction. Arrays are kept by reference, not copied.
    this.programName  = programName;
    this.searchQuery  = searchQuery;
    this.sortFieldName = sortFieldName;
    this.sortReverse  = sortReverse;
    this.relatedTables = relatedTables;
    this.filterFields = filterFields;
    this.inquiryType  = inquiryType;
  }

  /**
   * Get the search query
   */
  public String getSearchQuery()
  {
    return searchQuery;
  }

  /**
   * Set the search query
   */
  public void setSearchQuery(String searchQuery)
  {
    this.searchQuery = searchQuery;
  }

  /**
   * Get the sort field.
   */
  public String getSortFieldName()
  {
    return sortFieldName;
  }

  /**
   * Set the sort field.
   */
  public void setSortFieldName(String sortFieldName)
  {
    this.sortFieldName = sortFieldName;
  }

  /**
   * Is the sort order reversed?
   */
  public boolean isSortReverse()
  {
    return sortReverse;
  }

  /**
   * Reverse the sort order
   */
  public void setSortReverse(boolean sortReverse)
  {
    this.sortReverse = sortReverse;
  }

  /**
   * Get list of tables to read, the main table first and then the
   * related tables.
   */
  public String[] getRelatedTables()
  {
    // Returns the stored array itself, so changes by the caller show through.
    return relatedTables;
  }

  /**
   * Set list of tables to read.
   */
  public void setRelatedTables(String[] relatedTables)
  {
    this.relatedTables = relatedTables;
  }

  /**
   * Get the program name
   */
  public String getProgramName()
  {
    return programName;
  }

  /**
   * Set the program name
   */
  public void setProgramName(String programName)
  {
    this.programName = programName;
  }

  /**
   * Get the fields in addition to the key fields.
   */
  public String[] getFilterFields()
  {
    return filterFields;
  }

  /**
   * Set the filter fields.
   */
  public void setFilterFields(String[] filterFields)
  {
    this.filterFields = filterFields;
  }

  /**
   * Set the type.
   */
  public void setInquiryType(int inquiryType)
  {
    this.inquiryType = inquiryType;
  }

  /**
   * Get the type.
   */
  public int getInquiryType()
  {
    return inquiryType;
  }

  /**
   * Fields from the start panel to preset before reading parent. These
   * are stored like this: field1,valueOfField1,field2,valueOfField2 ...
   * where each valueOfField is URL encoded.
   */
  public String getStartPanelFields()
  {
    return startPanelFields;
  }

  /**
   * Set for the start panel fields to preset before reading parent. The
   * input is a string like this: field1,valueOfField1,field2,valueOfField2 ...
   * where each valueOfField is URL encoded.
   */
  public void setStartPanelFields(String startPanelFields)
  {
    this.startPanelFields = startPanelFields;
  }

  /**
   * WO panel version code to preset in WOPAVR before searching.
   */
  public String getPanelVersion()
  {
    return panelVersion;
  }

  /**
   * WO panel version code to preset in WOPAVR before searching.
   */
  public void setPanelVersion(String panelVersion)
  {
    this.panelVersion = panelVersion;
  }

  /**
   * Preset the start panel fields in the given display. Fields that
   * are unknown to the display or cannot be set are skipped.
   */
  public void setStartPanelFields(GenericDSP dsp)
  {
    if (startPanelFields == null || startPanelFields.length() == 0)
    {
      return;
    }
    // String.split drops trailing empty parts. For example "A,1,B," gives [A,1,B], and B is then
    // skipped for lack of a value.
    String[] fields = startPanelFields.toString().split(",");
    // Fewer than two parts cannot hold a complete name/value pair.
    if (fields.length < 2) return;

    // i points at a value and i-1 at its name. "A,1,B,2" gives the pairs (A,1) and (B,2), and an
    // odd trailing name is ignored.
    for (int i = 1; i < fields.length; i += 2)
    {
      String fieldName = fields[i-1];
      String stringValue = null;
      try
      {
        // A comma inside a value must arrive encoded as %2C, or it would split the pair. A '+'
        // decodes to a space.
        stringValue = URLDecoder.decode(fields[i],"UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        continue;
      }
      int fieldIndex = dsp.getFieldIndex(fieldName);
      // The name must be known to the display and also be a public field of the same name on its
      // class.
      if (fieldIndex >= 0)
      {
        try
        {
          Field field = dsp.getClass().getField(fieldName);
          // The type code picks the setter: 0 char, 1 MvxString, 2 int, 3 long, 4 double. Other
          // codes leave the field as it is.
          switch (dsp.getJavaDataType(fieldIndex))
          {
          default:
            continue;

          case 0:
            // An empty value leaves the char field unchanged. Only the first character is used.
            if (stringValue.length() > 0)
            {
              field.setChar(dsp, stringValue.charAt(0));
            }
            continue;

          case 1:
            {
              MvxString mvxStringField = (MvxString)field.get(dsp);
              // Writes into the existing MvxString object instead of replacing the field.
              mvxStringField.moveLeftPad(stringValue);
            }
            continue;

          case 2:
            stringValue = stringValue.trim();
            // A blank value becomes 0. A non-numeric value throws and is skipped below.
            field.setInt(dsp,stringValue.length() == 0 ? 0 : Integer.parseInt(stringValue));
            continue;

          case 3:
            stringValue = stringValue.trim();
            field.setLong(dsp,stringValue.length() == 0 ? 0 : Long.parseLong(stringValue));
            continue;

          case 4:
            stringValue = stringValue.trim();
            field.setDouble(dsp,stringValue.length() == 0 ? 0 : Double.parseDouble(stringValue));
            continue;
          }
        }
        catch(Exception e)
        {
          // Any reflection or parse failure skips only this pair.
          continue;
        }
      }
    }
  }

  /**
   * WO panel version code to preset in WOPAVR before searching. The
   * field is set directly, without looking it up among the display's
   * field names.
   */
  public void setPanelVersion(GenericDSP dsp)
  {
    // Only null is skipped. An empty string is still written into the field.
    if (panelVersion == null) return;
    try
    {
      // Needs a public field named WOPAVR. If it is missing, the call does nothing.
      Field field = dsp.getClass().getField("WOPAVR");
      MvxString mvxStringField = (MvxString)field.get(dsp);
      mvxStringField.moveLeftPad(panelVersion);
    }
    catch (Exception e)
    {
      return;
    }
  }

}
