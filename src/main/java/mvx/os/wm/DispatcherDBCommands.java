/*
 * Answers user and password checks against table CMNPWD through four prepared statements that
 * initStatement creates once on a single static connection. Each public method first calls
 * initStatement, binds its arguments, reads the static resultSet and closes it in a finally block.
 * When initialisation or the query fails, the boolean checks return false and getParameterList
 * returns null. The connection, the statements and the result set are static fields, so every
 * caller and every call shares them. checkCryptPassword compares passwords only after both strings
 * have been passed through decrypt.
 */
package mvx.os.wm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.MvxConnectionFactory;
import mvx.util.KQLOG;

public class DispatcherDBCommands {
	
	private final static String PASSWORD_QUERY = "SELECT Count(*) FROM CMNPWD WHERE JPUSID = ? AND JPPWMT = ?";
	private final static String CRYPT_PASSWORD_QUERY = "SELECT JPPWMT FROM CMNPWD WHERE JPUSID = ?";
	private final static String USEREXIST_QUERY = "SELECT Count(*) FROM CMNPWD WHERE JPUSID = ?";
	private final static String PARAMETER_QUERY = "SELECT JPUSID FROM CMNPWD";
	
	static Connection conn = null;
	static PreparedStatement passwordStatement = null;
	static PreparedStatement parameterStatement = null;
	static PreparedStatement userExistStatement = null;
	static PreparedStatement passwordCryptStatement = null;
	static ResultSet resultSet;
	/**
	 * Set only after all four statements are prepared; if any prepare throws, it stays false and
	 * the next call prepares all four again on the connection it already has.
	 */
	static boolean statementsCreated = false;
		
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	public static boolean initStatement(){
		
		if (!statementsCreated){
			try
			{
				if (conn == null) // a shared connection of the DAL, as MvxConnectionFactory.verifyConnection opens it
					conn = ((MvxConnectionFactory) DALObjectFactory.getClass("mvx.db.dal", "MvxConnectionFactory", DALProperties.getDBVendor(), true)).createMvxConnection(null).getConnection();
				passwordStatement = conn.prepareStatement(PASSWORD_QUERY);
				parameterStatement = conn.prepareStatement(PARAMETER_QUERY);
				userExistStatement = conn.prepareStatement(USEREXIST_QUERY);
				passwordCryptStatement = conn.prepareStatement(CRYPT_PASSWORD_QUERY);
				statementsCreated = true;
			}catch (SQLException e){
				KQLOG.E("Error in DispatcherDBCommands.init(), when trying to create statements.");
				e.printStackTrace();
			}	
		}
		// The SQLException is logged and swallowed, so callers learn of failure only through this
		// false result.
		return statementsCreated;
	}	

	public static boolean checkPassword(String user, String password){
		// Stays 0 when initialisation or the query fails, which makes the method return false.
		int valid = 0;

		if(initStatement())
		{
		    try 
		    {		    	
				passwordStatement.setString(1, user);
				passwordStatement.setString(2, password);
			    resultSet = passwordStatement.executeQuery();
				// Count(*) always yields exactly one row, so next() positions on it even when no
				// row matches.
				resultSet.next();
				valid = resultSet.getInt(1);
				System.out.println("antal traff:"+valid);
	   		}catch (SQLException e){
					KQLOG.E("Error in checkPassword");
				e.printStackTrace();
			}
		    finally 
		    {
		    	try {
					if (resultSet != null)
						resultSet.close();
				} catch (SQLException e) {
					KQLOG.E("Error in checkIfUserExist");
					e.printStackTrace();
				}
		    }
		}
		
		if (valid > 0){
			return true;
		}else{
			return false;
		}		

	}

	/**
	 * Reads the stored JPPWMT value for the user and compares the decrypt output of it with the
	 * decrypt output of the given password.
	 */
	public static boolean checkCryptPassword(String user, String password){
		String DBpassword = null;
		int valid = 0;
		String p1 = null, p2 = null;

		if(initStatement())
		{
		    try 
		    {		    	
				passwordCryptStatement.setString(1, user);
			    resultSet = passwordCryptStatement.executeQuery();
				// With no row for the user, next() returns false and reading column 1 throws
				// SQLException, which is caught and leaves valid at 0.
				resultSet.next();
				DBpassword = resultSet.getString(1);
				p1 = decrypt(password);
				p2 = decrypt(DBpassword);
				// Both outputs are 212 characters long, so they match when the two inputs agree at
				// every index the table reads; an index past an input's end becomes a blank in
				// that output.
				if( p1.equals(p2)) {
					valid = 1;
				}
	   		}catch (SQLException e){
					KQLOG.E("Error in checkPassword2");
				e.printStackTrace();
			}
		    finally 
		    {
		    	try {
					if (resultSet != null)
						resultSet.close();
				} catch (SQLException e) {
					KQLOG.E("Error in checkIfUserExist");
					e.printStackTrace();
				}
		    }
		}
		
		if (valid > 0){
			return true;
		}else{
			return false;
		}		

	}
			
	public static boolean checkIfUserExist(String user){
		int valid = 0;

		if(initStatement())
		{
		    try 
		    {			    	
				userExistStatement.setString(1, user);
			    resultSet = userExistStatement.executeQuery();
				resultSet.next();
				// A count above 0 means at least one row holds this JPUSID.
				valid = resultSet.getInt(1);
				System.out.println("antal traff user:"+valid);
	   		}catch (SQLException e){
					KQLOG.E("Error in checkIfUserExist");
				e.printStackTrace();
			}
		    finally 
		    {
		    	try {
					if (resultSet != null)
						resultSet.close();
				} catch (SQLException e) {
					KQLOG.E("Error in checkIfUserExist");
					e.printStackTrace();
				}
		    }
		}
		
		if (valid > 0){
			return true;
		}else{
			return false;
		}		

	}

	/**
	 * Returns every JPUSID in the table in result order; the params argument is not used in
	 * building the result.
	 */
	public static String[] getParameterList(String[] params){
		Vector parameterList = new Vector();
		int count = 0;
		String[] finalParameterList = null;

		if(initStatement())
		{
			try
			{
				for (int i=0 ; i < params.length; i++)
				{
				}
				resultSet = parameterStatement.executeQuery();
				while (resultSet.next()) { 
					parameterList.addElement(resultSet.getString(1));
				}
			
				count = parameterList.size();
				// An empty table gives a zero-length array rather than null.
				finalParameterList = new String[count];
				for (int i=0 ; i < count; i++)
				{
					finalParameterList[i] = parameterList.elementAt(i).toString();
				}
			}catch (SQLException e){
					KQLOG.E("Error in getParameterList");
				e.printStackTrace();
			}
			finally 
		    {
		    	try {
					if (resultSet != null)
						resultSet.close();
				} catch (SQLException e) {
					KQLOG.E("Error in checkIfUserExist");
					e.printStackTrace();
				}
		    }
		}	
		
		return finalParameterList;
	}
	
	// Reorders the characters by the Pivot table into a 212 character string, blank padded
	private static String decrypt(String crypt) {
		
        int[] Pivot = {  
            0xd0, 0x6c, 0xce, 0xa6, 0xa8, 0xa0, 0x4b, 0x72,  
			0x80, 0xc8, 0x24, 0x05, 0x42, 0x64, 0xb1, 0x8d,   
			0x98, 0x63, 0x31, 0x2f, 0x8f, 0xbb, 0x39, 0x3c,  
			0x59, 0x1c, 0x0a, 0x77, 0x86, 0x2b, 0x74, 0x9f,  
			0xc0, 0x2e, 0x66, 0x0d, 0xd2, 0x87, 0x75, 0x6f,  
			0xa5, 0x7d, 0x2a, 0x3a, 0x99, 0x51, 0xc6, 0x1d,  
			0x08, 0xba, 0x03, 0xcb, 0x4e, 0xa4, 0xc3, 0x7a,  
			0x78, 0x46, 0x13, 0x57, 0x35, 0x7b, 0x15, 0x28,  
			0x22, 0xd3, 0x70, 0x83, 0x9c, 0xcd, 0x92, 0x01,  
			0xc4, 0x10, 0xcc, 0x23, 0x2c, 0x47, 0xaf, 0x12,  
			0x8b, 0x4f, 0x3d, 0x17, 0xca, 0x67, 0x60, 0xc1,  
			0x97, 0x00, 0xb2, 0xa7, 0x91, 0x1b, 0x7e, 0x36,  
			0x19, 0x68, 0xa3, 0x1f, 0x07, 0x49, 0x48, 0x55,  
			0x6a, 0x88, 0x61, 0x95, 0x4a, 0xa2, 0x38, 0x04,  
			0x4d, 0x37, 0x56, 0x52, 0xb4, 0x3e, 0xc7, 0x94,  
			0x7c, 0x5a, 0xb7, 0x33, 0x14, 0x18, 0xb6, 0x0e,  
			0x79, 0xb5, 0xab, 0x20, 0x0f, 0x25, 0x34, 0x8e,  
			0xd1, 0x81, 0x43, 0x8c, 0xb3, 0x09, 0x96, 0x2d,  
			0x93, 0xaa, 0x9b, 0x85, 0x9e, 0x29, 0x32, 0x5d,  
			0x65, 0x53, 0x3f, 0x0b, 0x4c, 0x71, 0x89, 0x5e,  
			0x45, 0x90, 0x26, 0xbf, 0x8a, 0x7f, 0xa9, 0x6d,   
			0x27, 0x6b, 0xbc, 0x1e, 0x58, 0x16, 0xac, 0x9d,  
			0xbe, 0x44, 0x73, 0xb0, 0x50, 0x84, 0xcf, 0xb8,  
			0x5f, 0xad, 0xae, 0x11, 0x06, 0xbd, 0xc2, 0x1a,  
			0x40, 0x21, 0x5b, 0x82, 0xc9, 0x76, 0x3b, 0xc5, 
			0x54, 0x02, 0x5c, 0x9a, 0x30, 0x6e, 0x0c, 0x41, 
			0x62, 0xa1, 0xb9, 0x69 
		}; 
        
		int tmpcntr;
        char[] tmpbuf = new char[212];
        // Output position i takes crypt.charAt(Pivot[i]); for a 10-character input, every position
        // whose table entry is 10 or more becomes a blank.
        for (tmpcntr = 0; tmpcntr < 212; tmpcntr++) {
            if (crypt.length() > Pivot[tmpcntr]) {
                tmpbuf[tmpcntr] = (char) crypt.charAt(Pivot[tmpcntr]);
            } else {
                tmpbuf[tmpcntr] = ' ';
            }
        }
        return String.valueOf(tmpbuf);
    }

}
