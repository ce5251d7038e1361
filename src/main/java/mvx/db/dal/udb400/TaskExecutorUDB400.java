package mvx.db.dal.udb400;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JPing;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.ibm.as400.access.SequentialFile;
import com.ibm.as400.access.ZonedDecimalFieldDescription;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.PropertyResourceBundle;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBResource;
import mvx.db.dal.TaskExecutor;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.SysInfo;
import mvx.util.KQLOG;

/**
*  Executes a task in the database. One task can consists of one or many queiries
*/
public class TaskExecutorUDB400 extends TaskExecutor {

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/14 $";


    static {
        DALObjectFactory.registerClass("mvx.db.dal.udb400.TaskExecutorUDB400"
                                ,version);
    }


    /**
     * Shared by all instances. Once an address is found it is reused for the life of the class.
     * While it is null, each call looks it up again.
     */
    private static String dbAddress = null;

    //Fixed-column layout of a DDS source line:

    private static final String START_LINE    = "     A          ";
    //Length of characters between START_LINE and arg1:
    private static final String ARG1_BLANK = "                            ";
    //Length of characters between arg1 and arg2:
    private static final String ARG2_BLANK = "                                    ";


    public TaskExecutorUDB400() {
    }


    /**
     * Execute the sql and return information about success or failure in task
     *
     * @param resource        The database resource to execute on
     * @param task            The task object to execute
     * @return                true if the operation succeeded
    */
    public boolean execute(DBResource resource,DALSubTask task) {
      // Access type 6006 builds select/omit logical files natively through the toolbox. Type 6007
      // treats the missing-object messages below as success.
      boolean ok;
      switch (task.getAccessType()) {
        case 6006:
           GenericDef def   = task.getDef();
           int lfNr         = task.getLF();
           String st        = task.getTable();
           // The table must be written as schema.table. Without a '.', substring(0,-1) throws.
           String schema    = st.substring(0,st.indexOf('.')).trim();
           String table     = st.substring(st.indexOf('.')+1).trim();
           if (def.isSelectOmit(lfNr)) {
              ok = createSelectOmitLF(schema,table,def,lfNr);
              task.setOk(ok);
              break;
           }
           else {
              ok = super.execute(resource,task);
              break;
           }
        case 6007:
           ok = executeCatch(resource,task);
           // if the object did not exist, that will be fine
           if (!ok) {
              String mess = task.getMessage();
              if (mess != null) {
                 if ( (mess.indexOf("SQL0204") >= 0) ||
                      (mess.indexOf("S0002") >= 0)   ||
                      (mess.indexOf("42704") >= 0) ) {
                    ok = true;
                    task.setOk(true);
                 }

              }
           }
          break;
        default:
          ok = super.execute(resource,task);
          break;
      }
      return ok;
    }



    /**
     * Returns false on every failure after logging it, and never throws. Steps: sign on, check the
     * DDM server, write DDS source into a QTEMP member, run CRTLF, then delete the source file.
     */
    public boolean createSelectOmitLF(String schema,
                                      String table,
                                      GenericDef def,
                                      int lf) {

        String name = table + def.getLFName(lf);
        KQLOG.C(16,"Creating native as400 logical file  "
                           + schema + "." + name
                           + " on " + schema + "." + table + " with select/omit");

        ArrayList lines;

        Record r;

        String user = DALProperties.getUser();
        String psw  = DALProperties.getPwd();
        dbAddress = getDBAddress();
        if (dbAddress == null)
           return false;
        AS400 as400 = new AS400(dbAddress,user,psw);

        try {
          as400.validateSignon(user,psw);
        }
        catch (Throwable t) {
          KQLOG.EX("Can not make a java toolbox connection to "
                    + dbAddress + ": user = " + user,t);
          return false;
        }
        // 5 = record access (DDM) service
        AS400JPing ping = new AS400JPing(dbAddress,5);
        if (ping.ping() == false) {
          KQLOG.E("TCP/IP Server not started on "+ dbAddress
                  + " , run command 'StrTcpSvr Server(*DDM)'");
          return false;
        }

        try {

          RecordFormat src = new RecordFormat();
          // The field lengths 6 + 6 + 80 add up to the 92 given as RCDLEN in CRTSRCPF below.
          src.addFieldDescription(new ZonedDecimalFieldDescription(new AS400ZonedDecimal(6,2), "SRCSEQ"));
          src.addFieldDescription(new ZonedDecimalFieldDescription(new AS400ZonedDecimal(6,0), "SRCDAT"));
          src.addFieldDescription(new CharacterFieldDescription(new AS400Text(80, as400.getCcsid()), "SRCDTA"));
          String srcName = "SRC";
          src.setName(srcName);

//Path of the source member in QTEMP:
          SequentialFile sf = new SequentialFile(as400,
                    new QSYSObjectPathName("QTEMP", srcName, name, "MBR").getPath());
          sf.setRecordFormat(src);

          // PFILE in the DDS names the table without a library, so the schema must be first in the
          // library list.
          resolveAS400Message(sf.runCommand("ADDLIBLE LIB(" + schema + ") POSITION(*FIRST)"));
//Create the source physical file in order to add the code for creation of the logical file:
          resolveAS400Message(sf.runCommand("CRTSRCPF FILE(QTEMP/" + srcName + ") CCSID(*JOB) RCDLEN(92)"));
//Add a new member named after this logical file in order to add the code for creation of the logical file:
          resolveAS400Message(sf.runCommand("ADDPFM FILE(QTEMP/" + srcName +") MBR(" + name + ") SRCTYPE(LF)"));
          sf.open();

          lines = new ArrayList();
          // Lines follow DDS order: file-level UNIQUE, then the record format, keys and
          // select/omit.
          if (def.isUnique(lf))
              lines.add(writeRec(buildLine(null, "UNIQUE"), src));

          lines.add(writeRec(buildLine("R " + table, "PFILE(" + table + ")"), src));

          for (int j = 0; j < def.getNrOfKeysInLF(lf); j++) {
             String desc = null;
             String key  = def.getKeyName(lf,j);
             // sort order 1 = descending
             if (def.getKeySortorder(lf,j) == 1)
                desc = "DESCEND";
             lines.add(writeRec(buildLine("K " + key, desc), src));
               KQLOG.C(16,j + " " + key + " " + (desc != null ? desc : "ASC"));
          }
          if (def.isSelectOmit(lf)) {
                // Table index 0 selects only the select/omit entries of the base table.
                lines.addAll(addSelectOmit(src,0,lf,def));
          }
          for (int i = 0; i < lines.size(); i++) {
            r = (Record)lines.get(i);
            sf.write(r);
          }
          // The member must be closed so that all records are written before CRTLF reads it.
          sf.close();
          resolveAS400Message(sf.runCommand("CRTLF FILE(" + schema + "/" + name + ") SRCFILE(QTEMP/" + srcName + ") SRCMBR(" + name + ")"));
          resolveAS400Message(sf.runCommand("DLTF FILE(QTEMP/" + srcName + ")"));
 
          as400.disconnectAllServices();

          return true;

        }
        catch (Throwable t) {
          KQLOG.EX("Could not create native as400 index " + schema + "." + name,t);
          return false;
        }
    }

    private void resolveAS400Message(
              AS400Message[] msg)  {
          // Remaining errors are joined as ID-text: pairs and thrown. createSelectOmitLF catches
          // this and returns false.
          ArrayList errors    = new ArrayList();
          for (int i = 0; i < msg.length; i++) {
              String id  = msg[i].getID();
              int severity = msg[i].getSeverity();
              // message with severity >= 20 is an error, except for
              // CPF2103 and CPC2191 which are ignored
              if (severity >= 20 &&
                  !id.equals("CPF2103") && !id.equals("CPC2191"))
                 errors.add(msg[i]);
          }

          if (!errors.isEmpty()){
              String e = "";
              for (int i = 0; i < errors.size(); i++) {
                 AS400Message m = (AS400Message)errors.get(i);
                 e += m.getID() + "-" + m.getText() + ":";
              }
              String _msg = "Failed to create logical file: " + e;
              throw new RuntimeException(_msg);
          }
      }



    /**
     * Pads arg1 to the width of ARG1_BLANK and arg2 to the width of ARG2_BLANK, so keywords land
     * in fixed DDS columns. A null argument becomes blanks. An argument longer than its blank
     * makes substring throw.
     */
    private String buildLine(String arg1, String arg2) {
        if (arg1 == null)
            arg1 = "";
        if (arg2 == null)
            arg2 = "";

        return START_LINE + arg1 +
            // If arg1 does not fill all the assigned blank characters; fill the rest with blank chracter
             ARG1_BLANK.substring(arg1.length()) +
             arg2 +
            // If arg2 does not fill all the assigned blank characters; fill the rest with blank chracter
             ARG2_BLANK.substring(arg2.length());
    }

    private Record writeRec(String line, RecordFormat rec) {
        Record r = new Record(rec);
        // Index 2 is SRCDTA. Sequence and date are left unset.
        r.setField(2, line);
        return r;
    }

    /**
     * Reads db.address first from the createDB properties file, then from the directory. The
     * directory is used only when the file was not found; a read error or a missing key sets error
     * and skips the directory.
     */
    private String getDBAddress() {
       String error = null;
       if (dbAddress == null) {

          String cbp   = "mvx.res.createDB.properties";
          String fileName = SysInfo.findClassFile(cbp);
          if (fileName != null) {
              try {
                 PropertyResourceBundle createDBproperties
                          =  new PropertyResourceBundle(new FileInputStream(fileName));
                 dbAddress  = createDBproperties.getString("db.address");
             }
             catch (Throwable t) {
                   error = t.getMessage() + " in " + cbp;
             }
          }
          if ( (dbAddress == null) && (error == null) ) {
              MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
              dbAddress   = mdir.getDbAddress();
              //We need to make sure that we found all the properties/information required
              if (dbAddress == null)
                 error = "Property db.address in CreateDB.properties or in Movex.properties not found ";
          }
          if (error != null) {
             KQLOG.E(error);
          }
       }
       return dbAddress;

    }


    private ArrayList addSelectOmit(RecordFormat src, int rf, int lf , GenericDef def) {
        ArrayList selectOmits = new ArrayList();
        for (int i=0; i < def.getNrOfSelectOmits(lf);i++) {
            // Only entries for table index rf are written.
            if (def.getSelectOmitTableIndex(lf,i) == rf) {
                int fieldIndex = def.getSelectOmitFieldIndex(lf,i);
                int operator = def.getSelectOmitOperator(lf,i);
                String value = def.getSelectOmitValue(lf,i,fieldIndex);
                
                int fieldType = def.getFieldType(fieldIndex,lf);
                String arg1;
                String arg2;
                //AND/OR (2 = OR)
                if (def.getSelectOmitAndOrOr(lf,i) == 2)
                   arg1 = "S ";
                else
                   arg1 = "  ";
                //Field name
                String fieldName = def.getFieldName(fieldIndex,lf);
                arg1 = arg1 + fieldName;

                //Operator
                String compareOperator = getFormatedOperator(operator);

                //Value, character fields (type 0) are quoted
                if (fieldType == 0
                    && !def.isSelectOmitVariable(lf,i))
                  value = "'" + value + "'";

               arg2 = "COMP("+compareOperator+" "+value+")";
                //now stick the line into a formatted line holding character and field length correct:
                String line=buildLine(arg1, arg2);
                selectOmits.add(writeRec(line, src));
                KQLOG.C(16, line.trim());//'trim' to get rid of blanks made by formatting the line

            }
        }
        return selectOmits;
    }

    /**
     * Maps the operator codes 0, 1, 2, 4, 8 and 16 to DDS keywords. Any other code returns null.
     */
    private String getFormatedOperator(int operator){
         String as400Syntax = null;

            switch (operator) {
                case 0:
                    as400Syntax = "EQ";
                    break;
                case 1:
                    as400Syntax = "NE";
                    break;
                case 2:
                    as400Syntax = "LT";
                    break;
                case 4:
                    as400Syntax = "LE";
                    break;
                case 8:
                    as400Syntax = "GT";
                    break;
                case 16:
                    as400Syntax = "GE";
            }
        return as400Syntax;
    }

}
