/*
 * Opens a CLIConnection from DALProperties settings and attaches driver metadata to each statement
 * it hands out. init builds the connection URL from the source, trace level, log level and flag
 * bits, then assigns the inherited con field. prepareStatement and createStatement let the
 * superclass build the statement and then decorate it: prepared statements get where-clause
 * parameter metadata from the shared KeyMetaData, and both kinds get result metadata through
 * setResultSetMetaData when the task returns a result set. The static block registers the class
 * with DALObjectFactory and loads KeyMetaData once, before any instance can prepare a statement.
 */
package mvx.db.dal.cli;

import java.sql.PreparedStatement;
import java.sql.Statement;

import cymevan.CLIConnection;
import cymevan.CLIStatement;

import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBHandle;
import mvx.db.dal.IResultSetDef;
import mvx.db.dal.KeyMetaData;
import mvx.db.dal.MvxConnection;
import mvx.util.KQLOG;

/**
 * Specializes MvxConnection for CLIConnection
 */
public class MvxConnectionCLI extends MvxConnection {
    
    /**
     * Shared by every instance; loaded once in the static initializer and used by prepareStatement
     * to describe where-clause parameters.
     */
    private static KeyMetaData keyMetaData = null;
    
    @Override
    public void init( String user, String pwd) {
        int flags = 0;
        if (user == null)
            user = DALProperties.getUser();
        if (pwd == null)
            pwd = DALProperties.getPwd();
        String url = "";
        // Semicolon-separated options follow the source, for example source + ";TRACE=t;LOG=l".
        url = DALProperties.getSource() + ";TRACE=" + DALProperties.getDriverTraceLevel() + 
            ";LOG=" + DALProperties.getDriverLogLevel();
        //Driver connection flags, with an extra flag in paranoia mode
        flags = flags + 27;
        // Worked example: flags is 27 normally and 59 in paranoia mode, so the URL ends in
        // ";FLAGS=27" or ";FLAGS=59".
        if (DALProperties.getParanoia() == DALProperties.PARANOIA_MODE)
                flags += 32;
        if (flags > 0)
            url += ";FLAGS="+flags;

        // Any Throwable, Errors included, is logged and rethrown as a DALException, so callers
        // handle a single exception type.
        try {
            con = new CLIConnection(url, user, pwd);
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.MvxConnectionCLI.init:"+t.getMessage());
            throw new DALException(t);
        }
    }
    
    @Override
    public PreparedStatement prepareStatement(DALSubTask task) {
        PreparedStatement ps;
        
        // The casts below require the superclass to return a CLIStatement.
        ps = super.prepareStatement(task);
        
        //Set Parametermetadata for Where-clause
        keyMetaData.setParameterMetaData(ps, task);
        
        //Set result metadata only when the task returns a resultset
        if (DBHandle.returnsResultSet(task))
            setResultSetMetaData((CLIStatement)ps, task);

        return ps;
    }
    
    @Override
    public Statement createStatement(DALSubTask task) {
       Statement stmt = super.createStatement(task);
       // Unlike prepareStatement, a null task is accepted here and simply gets no result metadata.
       if (task != null && DBHandle.returnsResultSet(task))
           setResultSetMetaData((CLIStatement)stmt, task);
       return stmt;
        
    }
    
    /**
     * For access type 3001 the driver loads the column description itself, and the returned count
     * is stored on the task; otherwise the layout comes from the task's IResultSetDef, sizing the
     * result data to nrOfFields and filling it from the definition's field buffer.
     */
    private void setResultSetMetaData(CLIStatement stmt, DALSubTask task) {
        try {
            if (task.getAccessType() == 3001) {
                int colCount = stmt.loadResultData();
                task.setColCount(colCount);
            } else {
                IResultSetDef def = task.getRSDef();

                int nrOfFields = def.getNrOfFields();
                stmt.createResultData(nrOfFields);

                stmt.setResultData(def.getFieldBuffer(), 1, 0, nrOfFields);
            }
        } catch ( Throwable t) {
            KQLOG.E("Error in mvx.db.dal.cli.MvxConnectionCLI.setResultSetMetaData:"+t.getMessage());
            throw new DALException(t);
        } 
    }
   
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
    static {
        DALObjectFactory.registerClass("mvx.db.dal.cli.MvxConnectionCLI",version);
        //Use KeyMetadata for Parameters Metadata
        if ( keyMetaData == null)
            keyMetaData = (mvx.db.dal.KeyMetaData)DALObjectFactory.getClass("mvx.db.dal","KeyMetaData",DALProperties.getKeyBuilderConfig(),true);
    }
}
