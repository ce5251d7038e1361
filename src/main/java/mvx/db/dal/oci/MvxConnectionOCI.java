/*
 * Opens a driver connection from the DAL properties and prepares driver statements so that they
 * carry a subtask's parameter and result layout. The static block registers the class with
 * DALObjectFactory and loads one KeyMetaData for all instances. init sets the inherited con field.
 * createStatement and prepareStatement first obtain the statement from the base class and then
 * cast it to OCIStatement. prepareStatement binds parameter metadata before it attaches result
 * metadata.
 */
package mvx.db.dal.oci;

import java.sql.PreparedStatement;
import java.sql.Statement;

import garsano.OCIConnection;
import garsano.OCIStatement;

import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBHandle;
import mvx.db.dal.IResultSetDef;
import mvx.db.dal.KeyMetaData;
import mvx.db.dal.MvxConnection;
import mvx.util.KQLOG;

public class MvxConnectionOCI extends MvxConnection {

	/**
	 * Shared by every instance; it is filled once by the static block when the class loads.
	 */
	private static KeyMetaData keyMetaData = null;

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.oci.MvxConnectionOCI",
				version);

		if (keyMetaData == null)
			keyMetaData = (KeyMetaData) DALObjectFactory.getClass("mvx.db.dal",
					"KeyMetaData", DALProperties.getKeyBuilderConfig(), true);
	}

	/**
	 * A null user or password falls back to the DALProperties value; the URL is the configured
	 * source with TRACE, LOG and FLAGS settings appended.
	 */
	public void init(String user, String pwd) {

		if (user == null)
			user = DALProperties.getUser();
		if (pwd == null)
			pwd = DALProperties.getPwd();

		String url;
		int flags = 0;
		url = "";

		url = DALProperties.getSource() + ";TRACE="
				+ DALProperties.getDriverTraceLevel() + ";LOG="
				+ DALProperties.getDriverLogLevel();

		// The flag bits add up to 27, or to 59 when paranoia mode adds 32, giving for example
		// ";FLAGS=27".
		flags += 19;
		flags += 8;

		if(DALProperties.getParanoia() == DALProperties.PARANOIA_MODE)
			  flags+=32;
		 

		if (flags > 0)
			url += ";FLAGS=" + flags;

		KQLOG.C(56, "URL: " + url);
		try {

			// Any Throwable from the driver is logged and rethrown as a DALException.
			con = new OCIConnection(url, user, pwd);
		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.MvxConnectionOCI.init:"
					+ e.getMessage());
			throw new DALException(e);

		}
	}

	public Statement createStatement(DALSubTask task) {

		Statement stmt = super.createStatement(task);

		// A null task gets a plain statement with no result metadata.
		if (task != null) {
			if (DBHandle.returnsResultSet(task))
				setResultSetMetaData((OCIStatement) stmt, task);
		}

		return stmt;
	}

	public PreparedStatement prepareStatement(DALSubTask task) {

		PreparedStatement ps = super.prepareStatement(task);

		// Unlike createStatement, there is no null check here, so task must not be null.
		keyMetaData.setParameterMetaData(ps, task);

		if (DBHandle.returnsResultSet(task))
			setResultSetMetaData((OCIStatement) ps, task);

		return ps;
	}

	private void setResultSetMetaData(OCIStatement stmt, DALSubTask task) {
		try {

			// Access type 3001: let the driver load the result layout itself
			if (task.getAccessType() == 3001) {
				int colCount = stmt.loadResultData();
				task.setColCount(colCount);
			} else {
				IResultSetDef def = task.getRSDef();
				int nrOfFields = def.getNrOfFields();
				stmt.createResultData(nrOfFields);
				stmt.setResultData(def.getFieldBuffer(), 1, 0, nrOfFields);
			}
		} catch (Throwable e) {
			KQLOG.E("Error in mvx.db.dal.oci.MvxConnectionOCI.setResultSetMetaData:"
					+ e.getMessage());
			throw new DALException(e);
		}
	}
}
