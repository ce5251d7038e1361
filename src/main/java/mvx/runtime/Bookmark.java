package mvx.runtime;

import java.io.Serializable;
import java.lang.reflect.Field;

import mvx.dsp.common.GenericDSP;
import mvx.util.MvxString;

/**
 * The Bookmark class holds a place in an MVX application: the program, panel
 * sequence, starting panel, inquiry type, file view (PAVR), current panel,
 * focus field, host datafile name and keys, start panel field values and
 * option, together with error information.
 */
public class Bookmark implements Serializable 
{
   /**
    * Constructs a Bookmark object.
    */
   public Bookmark()
   {
      // Field initializers run before this call, so the MvxString objects already exist when clear
      // resets them.
      clear();
   }

   /**
    * Sets all bookmark data in one operation.
    * @param program application name (maximum 10 characters)
    * @param panelSequence panel sequence (maximum 10 characters)
    * @param includeStartPanel method for choosing the starting panel value
    * @param startPanel the starting panel
    * @param inquiryType the inquiry type
    * @param view the file view (maximum 10 characters) (can be null)
    * @param panel the current panel
    * @param focusFieldName the name (maximum 10 characters) of the field
    *           with the focus 
    * @param tableName the host datafile name (maximum 10 characters)
    * @param keyFields a comma separated string representation of the keys:
    *           prefixed key name, comma, key value as encoded UTF-8 string
    * @param startPanelFields a string representation of the name/value pairs of
    *           the start panel fields, separated by a ',' (can be null) 
    * @param option application option (maximum 2 characters)
    */
   public void set(String program, String panelSequence, boolean includeStartPanel, char startPanel, int inquiryType, String view, char panel, String focusFieldName, String tableName, String keyFields, String startPanelFields, String option)
   {
      this.program.moveLeftPad(program);
      this.panelSequence.moveLeftPad(panelSequence);
      this.includeStartPanel = includeStartPanel;
      this.startPanel = startPanel;
      this.inquiryType = inquiryType;
      // A null view clears the file view here; setView has no null branch.
      if (view == null) PAVR.clear();
      else PAVR.moveLeftPad(view);
      this.panel = panel;
      this.focusFieldName.moveLeftPad(focusFieldName);
      this.tableName.moveLeftPad(tableName);
      this.keyFields = keyFields;
      // Goes through setStartPanelFields, so a null argument removes all start panel fields.
      setStartPanelFields(startPanelFields);
      this.option.moveLeftPad(option);
   }

   /**
    * Sets the application name.
    * @param program application name (maximum 10 characters)
    */
   public void setProgram(String program)
   {
      this.program.moveLeftPad(program);
   }

   /**
    * Sets the panel sequence.
    * @param panelSequence panel sequence (maximum 10 characters)
    */
   public void setPanelSequence(String panelSequence)
   {
      this.panelSequence.moveLeftPad(panelSequence);
   } 

   /**
    * Sets method for choosing the starting panel value and the starting panel
    * value.
    * @param includeStartPanel method for choosing the starting panel value
    * @param startPanel the starting panel
    */
   public void setStartPanel(boolean includeStartPanel, char startPanel) 
   {
      this.includeStartPanel = includeStartPanel;
      this.startPanel = startPanel;
   }

   /**
    * Sets the inquiry type.
    * @param inquiryType the inquiry type
    */
   public void setInquiryType(int inquiryType)
   {
      this.inquiryType = inquiryType;
   } 

   /**
    * Sets the file view.
    * @param view the file view (maximum 10 characters)
    */
   public void setView(String view)
   {
      PAVR.moveLeftPad(view);
   }

   /**
    * Sets the current panel.
    * @param panel the current panel
    */
   public void setPanel(char panel)
   {
      this.panel = panel;
   }

   /**
    * Sets the panel focus position by field name.
    * @param focusFieldName the name (maximum 10 characters) of the field
    *           with the focus
    */
   public void setFocus(String focusFieldName)
   {
      this.focusFieldName.moveLeftPad(focusFieldName);
   }

   /**
    * Sets the host datafile name and keys.
    * @param tableName the host datafile name (maximum 10 characters)
    * @param keyFields a comma separated string representation of the keys:
    *           prefixed key name, comma, key value as encoded UTF-8 string
    */
   public void setRecord(String tableName, String keyFields) 
   {
      this.tableName.moveLeftPad(tableName);
      this.keyFields = keyFields;
   }

   /**
    * Sets the string representation of the start panel fields. A null value
    * removes all start panel fields.
    * @param startPanelFields a string representation of all the start panel
    *           fields: field name, comma, field value as encoded UTF-8 string
    *           (can be null)
    */
   public void setStartPanelFields(String startPanelFields) 
   {
      // Null and an empty string differ: null makes startPanelFieldsExist false, while "" makes it
      // true with no fields.
      if (startPanelFields == null)
         this.startPanelFields = null;
      else
      {
         this.startPanelFields = new StringBuilder();
         this.startPanelFields.append(startPanelFields);
      }
   }
   
   /**
    * Appends a field name and its UTF-8 encoded value to the start panel
    * fields.
    * @param fieldName field name
    * @param value field value
    */
   public void addStartPanelField(String fieldName, String value)
   {
      // A null list is started as an empty one, and the comma separator is written only between
      // pairs. Example: adding ("A", "x y") then ("B", "1") gives "A,x+y,B,1".
      if (startPanelFields == null) setStartPanelFields("");
      if (startPanelFields.length() != 0) startPanelFields.append(',');
      startPanelFields.append(fieldName);
      startPanelFields.append(',');
      // The value is URL-encoded so that commas and spaces cannot break the name/value split; the
      // field name is appended as is and must not contain a comma.
      try { startPanelFields.append(java.net.URLEncoder.encode(value, "UTF-8")); }
      catch (java.io.UnsupportedEncodingException ex) { }
   }
   
   /**
    * Appends a field name and its UTF-8 encoded value to the start panel
    * fields.
    * @param fieldName field name
    * @param value field value
    */
   public void addStartPanelField(String fieldName, MvxString value)
   {
      addStartPanelField(fieldName, value.toString());
   }
   
   /**
    * Appends a field name and its value to the start panel fields. The value
    * is converted to a string before being appended.
    * @param fieldName field name
    * @param value field value
    */
   public void addStartPanelField(String fieldName, int value)
   {
      addStartPanelField(fieldName, Integer.toString(value));
   }
   
   /**
    * Appends a field name and its value to the start panel fields. The value
    * is converted to a string before being appended.
    * @param fieldName field name
    * @param value field value
    */
   public void addStartPanelField(String fieldName, long value)
   {
      addStartPanelField(fieldName, Long.toString(value));
   }

   /**
    * Appends a field name and its value to the start panel fields. The value
    * is converted to a string before being appended.
    * @param fieldName field name
    * @param value field value
    */
   public void addStartPanelField(String fieldName, double value)
   {
      addStartPanelField(fieldName, Double.toString(value));
   }

   /**
    * Appends a field name and its value to the start panel fields. The value
    * is converted to a string before being appended.
    * @param fieldName field name
    * @param value field value
    */
   public void addStartPanelField(String fieldName, char value)
   {
      addStartPanelField(fieldName, Character.toString(value));
   }

   /**
    * Sets the application option. Option 1 is not allowed in bookmarks.
    * @param option application option (maximum 2 characters)
    */
   public void setOption(String option)
   {
      this.option.moveLeftPad(option);
      // The check runs after the value is moved into the two-character field, so a lone 1 is
      // matched whether it ends up left or right aligned.
      if (this.option.EQ("1 ") || this.option.EQ(" 1"))  // Option 1 is not allowed.
         throw new RuntimeException("Option 1 is not allowed in bookmarks.");
   }

   /**
    * Sets a string that identifies the source of the bookmark.
    * @param source bookmark source (maximum 15 characters)
    */
   public void setSource(String source)
   {
      this.source.moveLeftPad(source);
   }

   /**
    * Sets the server mode flag.
    */
   public void setServerMode() {
      serverMode = true;
   }

   /**
    * Returns the application name.
    */   
   public MvxString getProgram() {
      // The stored MvxString itself is returned, so changing it changes this bookmark. The other
      // MvxString getters behave the same way.
      return program;
   }

   /**
    * Returns the panel sequence.
    */
   public MvxString getPanelSequence() {
      return panelSequence;
   }

   /**
    * Returns the panel sequence or the default value if the
    * bookmark's panel sequence is blank.
    * @param defaultPanelSequence the panel sequence to be used if this
    *           bookmark's panel sequence is blank
    */
   public MvxString getPanelSequence(MvxString defaultPanelSequence) {
      // A blank panel sequence means unset, so the caller's default is used.
      if (!panelSequence.isBlank())
         return panelSequence;
      else
         return defaultPanelSequence;
   }

   /**
    * Returns the method for choosing the starting panel value.
    */
   public boolean getIncludeStartPanel() {
      return includeStartPanel;
   }

   /**
    * Returns the starting panel value.
    */
   public char getStartPanel() {
      return startPanel;
   }

   /**
    * Returns the starting panel value or the default value if the
    * bookmark's starting panel is blank (contains a space character).
    * @param defaultStartPanel the starting panel value to be used if this
    *           bookmark's starting panel is blank
    */
   public char getStartPanel(char defaultStartPanel) {
      // A space means no starting panel was chosen.
      if (startPanel != ' ')
         return startPanel;
      else
         return defaultStartPanel;
   }

   /**
    * Returns the inquiry type.
    */
   public int getInquiryType() {
      return inquiryType;
   }

   /**
    * Returns the inquiry type or the default value if the bookmark's inquiry
    * type is zero.
    * @param defaultInquiryType the inquiry type to be used if this bookmark's
    *           inquiry type is zero
    */
   public int getInquiryType(int defaultInquiryType) {
      // Zero means no inquiry type was set.
      if (inquiryType != 0) {
         return inquiryType;
      } 
      return defaultInquiryType;
   }

   /**
    * Returns the file view.
    */
   public MvxString getView() {
      return PAVR;
   }

   /**
    * Returns the file view or the default value if the bookmark's file view is
    * blank.
    * @param defaultView the file view to be used if this bookmark's file view
    *           is blank
    */
   public MvxString getView(MvxString defaultView) {
      // A blank view means unset, which is also the state after set is called with a null view.
      if (!PAVR.isBlank())
         return PAVR;
      else
         return defaultView;
   }

   /**
    * Returns the current panel.
    */
   public char getPanel() {
      return panel;
   }

   /**
    * Returns the name of the field that has the focus.
    */
   public MvxString getFocusFieldName() {
      return focusFieldName;
   }

   /**
    * Returns the host datafile name.
    */
   public MvxString getTableName() {
      return tableName;
   }

   /**
    * Returns the source string.
    */
   public MvxString getSource() {
      return source;
   }

   /**
    * Returns the server mode flag.
    */
   public boolean getServerMode() {
      return serverMode;
   }

   /**
    * Returns a string representation of all the host datafile keys.
    */
   public String getKeyFields() {
      return keyFields;
   }
   
   /**
    * Returns a String field value by field name.
    * @param fieldName field name
    */
   public String getStringField(String fieldName) 
   {
      String[] keys;
      // Values are URL-encoded, so a comma inside a value arrives as %2C and the split stays
      // aligned into name/value pairs. An empty keyFields splits to one empty element and is
      // rejected by the length check below.
      keys = keyFields.split(",");
      if (keys.length < 2) return null;
      for (int i = 0; i < keys.length; i++) {
         if (i%2 == 0) {
            // Key names carry a two-character prefix that is skipped before comparing, so the
            // entry "K1NAME,abc" answers a lookup of "NAME". Only even positions are names; odd
            // positions are values, so a value that happens to equal the name is never matched.
            if (fieldName.equals(keys[i].substring(2))) {
               // split drops trailing empty strings, so "A1X,1,A1Y," yields three elements; the
               // last name then has no value slot and its value is reported as "" rather than
               // null.
               if (keys.length > i + 1)
                  try { return java.net.URLDecoder.decode(keys[i + 1], "UTF-8"); }
                  catch (java.io.UnsupportedEncodingException ex) { return null; }
               else
                  return "";
            }
         }
      }
      return null;
   }
   
   /**
    * Returns a String field value as an int, or zero, by field name.
    * @param fieldName field name
    */
   public int getIntField(String fieldName) 
   {
      // The field must exist, since getStringField returns null for an unknown name;
      // isValidIntField can be used first to check. A blank value reads as zero.
      String fieldValue = getStringField(fieldName).trim();
      if (fieldValue.length() == 0) return 0;
      return Integer.parseInt(fieldValue);
   }
   
   /**
    * Returns a String field value as a long, or zero, by field name.
    * @param fieldName field name
    */
   public long getLongField(String fieldName) 
   {
      // The field must exist, since getStringField returns null for an unknown name. A blank value
      // reads as zero.
      String fieldValue = getStringField(fieldName).trim();
      if (fieldValue.length() == 0) return 0L;
      return Long.parseLong(fieldValue);
   }
   
   /**
    * Returns a String field value as a double, or zero, by field name.
    * @param fieldName field name
    */
   public double getDoubleField(String fieldName) 
   {
      // The field must exist, since getStringField returns null for an unknown name. A blank value
      // reads as zero.
      String fieldValue = getStringField(fieldName).trim();
      if (fieldValue.length() == 0) return 0.0D;
      return Double.parseDouble(fieldValue);
   }
   
   /**
    * Returns the first character of a String field value by field name.
    * @param fieldName field name
    */
   public char getCharField(String fieldName) 
   {
      // The field must exist and be non-empty; isValidCharField checks both conditions.
      return getStringField(fieldName).charAt(0);
   }
   
   /**
    * Returns true if a String field value is blank or can be parsed as an int.
    * @param fieldName field name
    */
   public boolean isValidIntField(String fieldName) 
   {
      String fieldValue = getStringField(fieldName);
      if (fieldValue == null) return false;
      fieldValue = fieldValue.trim();
      // Blank counts as valid because getIntField returns zero for a blank value.
      if (fieldValue.length() == 0) return true;
      try { Integer.parseInt(fieldValue); }
      catch (NumberFormatException ex) { return false; }
      return true;
   }
   
   /**
    * Returns true if a String field value is blank or can be parsed as a long.
    * @param fieldName field name
    */
   public boolean isValidLongField(String fieldName) 
   {
      String fieldValue = getStringField(fieldName);
      if (fieldValue == null) return false;
      fieldValue = fieldValue.trim();
      if (fieldValue.length() == 0) return true;
      try { Long.parseLong(fieldValue); }
      catch (NumberFormatException ex) { return false; }
      return true;
   }
   
   /**
    * Returns true if a String field value is blank or can be parsed as a
    * double.
    * @param fieldName field name
    */
   public boolean isValidDoubleField(String fieldName) 
   {
      String fieldValue = getStringField(fieldName);
      if (fieldValue == null) return false;
      fieldValue = fieldValue.trim();
      if (fieldValue.length() == 0) return true;
      try { Double.parseDouble(fieldValue); }
      catch (NumberFormatException ex) { return false; }
      return true;
   }
   
   /**
    * Returns true if a String field value exists and is not empty.
    * @param fieldName field name
    */
   public boolean isValidCharField(String fieldName) 
   {
      String fieldValue = getStringField(fieldName);
      // Empty is rejected because getCharField reads the first character.
      if (fieldValue == null || fieldValue.length() == 0)
         return false;
      else
         return true;
   }
   
   /**
    * Returns true if a String field value exists, by field name.
    * @param fieldName field name
    */
   public boolean isValidStringField(String fieldName) 
   {
      String fieldValue = getStringField(fieldName);
      if (fieldValue == null)
         return false;
      else
         return true;
   }
  
   
   /**
    * Returns true if there are start panel fields.
    */
   public boolean startPanelFieldsExist() {
      if (startPanelFields == null) return false;
      else return true;
   }

   /**
    * Returns a string representation of all the start panel field names and
    * values.
    */
   public String getStartPanelFields() {
      if (startPanelFields == null) return null;
      return startPanelFields.toString();
   }

   /**
    * Returns a start panel field value by field name.
    * @param fieldName field name
    */
   public String getStringStartPanelField(String fieldName)
   {
      String[] fields;
      if (startPanelFields == null) return null;
      fields = startPanelFields.toString().split(",");
      // A null list and a list with fewer than two elements both mean no field can be found.
      if (fields.length < 2) return null;
      for (int i = 0; i < fields.length; i++) {
         if (i%2 == 0) {
            // Start panel field names are compared whole, unlike key field names, which carry a
            // two-character prefix.
            if (fieldName.equals(fields[i])) {
               if (fields.length > i + 1)
                  try { return java.net.URLDecoder.decode(fields[i + 1], "UTF-8"); }
                  catch (java.io.UnsupportedEncodingException ex) { return null; }
               else
                  return "";
            }
         }
      }
      return null;
   }

   /**
    * Returns a start panel field value as an int, or zero, by field name.
    * @param fieldName field name
    */
   public int getIntStartPanelField(String fieldName) 
   {
      // The field must exist; isValidIntStartPanelField can be used first to check. A blank value
      // reads as zero.
      String fieldValue = getStringStartPanelField(fieldName).trim();
      if (fieldValue.length() == 0) return 0;
      return Integer.parseInt(fieldValue);
   }
   
   /**
    * Returns a start panel field value as a long, or zero, by field name.
    * @param fieldName field name
    */
   public long getLongStartPanelField(String fieldName) 
   {
      String fieldValue = getStringStartPanelField(fieldName).trim();
      if (fieldValue.length() == 0) return 0L;
      return Long.parseLong(fieldValue);
   }
   
   /**
    * Returns a start panel field value as a double, or zero, by field name.
    * @param fieldName field name
    */
   public double getDoubleStartPanelField(String fieldName) 
   {
      String fieldValue = getStringStartPanelField(fieldName).trim();
      if (fieldValue.length() == 0) return 0.0D;
      return Double.parseDouble(fieldValue);
   }
   
   /**
    * Returns the first character of a start panel field value by field name.
    * @param fieldName field name
    */
   public char getCharStartPanelField(String fieldName) 
   {
      // The field must exist and be non-empty; isValidCharStartPanelField checks both conditions.
      return getStringStartPanelField(fieldName).charAt(0);
   }
   
   /**
    * Returns true if a start panel field value is blank or can be parsed as an
    * int.
    * @param fieldName field name
    */
   public boolean isValidIntStartPanelField(String fieldName) 
   {
      String fieldValue = getStringStartPanelField(fieldName);
      if (fieldValue == null) return false;
      fieldValue = fieldValue.trim();
      // Blank counts as valid because getIntStartPanelField returns zero for a blank value.
      if (fieldValue.length() == 0) return true;
      try { Integer.parseInt(fieldValue); }
      catch (NumberFormatException ex) { return false; }
      return true;
   }
   
   /**
    * Returns true if a start panel field value is blank or can be parsed as a
    * long.
    * @param fieldName field name
    */
   public boolean isValidLongStartPanelField(String fieldName) 
   {
      String fieldValue = getStringStartPanelField(fieldName);
      if (fieldValue == null) return false;
      fieldValue = fieldValue.trim();
      if (fieldValue.length() == 0) return true;
      try { Long.parseLong(fieldValue); }
      catch (NumberFormatException ex) { return false; }
      return true;
   }
   
   /**
    * Returns true if a start panel field value is blank or can be parsed as a
    * double.
    * @param fieldName field name
    */
   public boolean isValidDoubleStartPanelField(String fieldName) 
   {
      String fieldValue = getStringStartPanelField(fieldName);
      if (fieldValue == null) return false;
      fieldValue = fieldValue.trim();
      if (fieldValue.length() == 0) return true;
      try { Double.parseDouble(fieldValue); }
      catch (NumberFormatException ex) { return false; }
      return true;
   }
   
   /**
    * Returns true if a start panel field value exists and is not empty.
    * @param fieldName field name
    */
   public boolean isValidCharStartPanelField(String fieldName) 
   {
      String fieldValue = getStringStartPanelField(fieldName);
      if (fieldValue == null || fieldValue.length() == 0)
         return false;
      else
         return true;
   }
   
   /**
    * Returns true if a start panel field value exists, by field name.
    * @param fieldName field name
    */
   public boolean isValidStringStartPanelField(String fieldName) 
   {
      String fieldValue = getStringStartPanelField(fieldName);
      if (fieldValue == null)
         return false;
      else
         return true;
   }
  
   
   /**
    * Sets the public fields of the given object from the start panel fields
    * with the same names, converting the values to the fields' data types.
    * Fields that cannot be set are skipped.
    * @param dsp the field storage object
    */
   public void setStartPanelFields(GenericDSP dsp) 
   {
      String[] fields;
      if (startPanelFields == null) return;
      fields = startPanelFields.toString().split(",");
      if (fields.length < 2) return;
      // Walks pairs by their value index, so a trailing name with no value is never visited.
      // Example: "A,1,B,2" visits i=1 (A=1) and i=3 (B=2).
      for (int i = 1; i < fields.length; i += 2) {
         String fieldName = fields[i - 1];
         String stringValue = null;
         try { stringValue = java.net.URLDecoder.decode(fields[i], "UTF-8"); }
         catch (java.io.UnsupportedEncodingException ex) { continue; }
         // Only names the DSP knows are set; getField then also requires a public field with
         // exactly that name on the DSP's class.
         int fieldIndex = dsp.getFieldIndex(fieldName);
         if (fieldIndex < 0) continue;
         // Any failure on one field, such as a missing public field, an access error or an
         // unparsable number, is swallowed so the remaining pairs are still applied.
         try {
            Field field = dsp.getClass().getField(fieldName);
            // The type codes are 0 char, 1 MvxString, 2 int, 3 long and 4 double; any other code
            // leaves the field untouched.
            switch (dsp.getJavaDataType(fieldIndex)) {
               case 0:  // char type
                  // An empty value leaves a char field unchanged, while the numeric cases below
                  // set zero for a blank value.
                  if (stringValue.length() > 0) {
                     field.setChar(dsp, stringValue.charAt(0));
                  }
                  break;
               case 1:  // MvxString type
                  {
                     MvxString mvxStringField;
                     // The MvxString already held by the DSP is filled in place, so any other
                     // reference to that object sees the new value.
                     mvxStringField = (MvxString)field.get(dsp);
                     mvxStringField.moveLeftPad(stringValue);
                  }
                  break;
               case 2:  // int type
                  stringValue = stringValue.trim();
                  field.setInt(dsp, stringValue.length() == 0 ? 0 : Integer.parseInt(stringValue));
                  break;
               case 3:  // long type
                  stringValue = stringValue.trim();
                  field.setLong(dsp, stringValue.length() == 0 ? 0L : Long.parseLong(stringValue));
                  break;
               case 4:  // double type
                  stringValue = stringValue.trim();
                  field.setDouble(dsp, stringValue.length() == 0 ? 0.0D : Double.parseDouble(stringValue));
                  break;
               default:  // nothing to set; do nothing
                  break;
            }
         }
         catch (Exception ex) { }
      }
   }   

   /**
    * Returns the application option.
    */
   public MvxString getOption() {
      return option;
   }
   
   /**
    * Sets the error indicator and message.
    * @param messageID the message ID
    * @param messageData the optional message data.
    */
   public void setError(String messageID, String messageData)
   {
      error = true;
      errorMessageID.moveLeftPad(messageID);
      // A null messageData leaves any earlier message data in place instead of clearing it.
      if (messageData != null) errorMessageData.moveLeftPad(messageData);
   }
   
   /**
    * Returns the error indicator.
    */
   public boolean getError() {
      return error;
   }
   
   /**
    * Returns the error message ID.
    */
   public MvxString getErrorMessageID() {
      return errorMessageID;
   }
   
   /**
    * Returns the error message data.
    */
   public MvxString getErrorMessageData() {
      return errorMessageData;
   }

   
   /**
    * Sets the error message text indicator and message text.
    * @param messageID the message ID, may be an empty string
    * @param messageText the optional message text
    */
   public void setErrorMessageText(String messageID, String messageText)
   {
      // Shares errorMessageID and errorMessageData with setError, so the later call overwrites the
      // earlier one; this call does not set the error flag.
      errorMsgTextExists = true;
      errorMessageID.moveLeftPad(messageID);
      if (messageText != null) errorMessageData.moveLeftPad(messageText);
   }

   /**
    * Returns true if error message text is contained in this Bookmark.
    * @return true if error message text is contained in this Bookmark, otherwise false
    */
   public boolean getErrorMessageTextExists()
   {
      return errorMsgTextExists;
   }

   /**
    * Returns the error message text.
    * @return the error message text
    */
   public MvxString getErrorMessageText()
   {
      // This is the same object that getErrorMessageData returns.
      return errorMessageData;
   }

   /**
    * Reinitializes the Bookmark.
    */
   public void clear()
   {
      program.clear();
      panelSequence.clear();
      includeStartPanel = false;
      startPanel = ' ';
      inquiryType = 0;
      PAVR.clear();
      panel = ' ';
      focusFieldName.clear();
      tableName.clear();
      // keyFields is reset to an empty string, not null, so getStringField can split it safely and
      // returns null for every name.
      keyFields = "";
      // Null, not an empty builder, so startPanelFieldsExist is false after clearing.
      startPanelFields = null;
      option.clear();
      source.clear();
      serverMode = false;
      error = false;
      errorMessageID.clear();
      errorMessageData.clear();
      errorMsgTextExists = false;
   }

   /**
    * Widths fix the maximum lengths named in the setters: 10 for program, panel sequence, view,
    * focus field and table, 2 for option and 15 for source.
    */
   private MvxString program = new MvxString(10);
   private MvxString panelSequence = new MvxString(10);
   private boolean includeStartPanel = false;
   private char startPanel = ' ';
   private int inquiryType;
   private MvxString PAVR = new MvxString(10);
   private char panel = ' ';
   private MvxString focusFieldName = new MvxString(10);
   private MvxString tableName = new MvxString(10);
   private String keyFields = "";
   private StringBuilder startPanelFields = null;
   private MvxString option = new MvxString(2);
   private MvxString source = new MvxString(15);
   private boolean serverMode = false;
   
   // Error information.
   private boolean error = false;
   private MvxString errorMessageID = new MvxString(7);
   /**
    * One 256-character buffer holds either the message data or the message text.
    */
   private MvxString errorMessageData = new MvxString(256);
   private boolean errorMsgTextExists = false;
   
   /**
    * The current product version.
    */
   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
