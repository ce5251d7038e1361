/*
 * Serves metadata requests over an MvxSocket: each call reads an integer command code and a table
 * name, answers with data from DBInfo and flushes. Table replies start with a status integer, and
 * list replies start with an element count. Any failure is printed and rethrown as an IOException,
 * with non-I/O errors wrapped and kept as the cause.
 */
package mvx.db.metadata;

import java.io.IOException;
import java.util.ArrayList;

import mvx.os.MvxSocket;

public class DBInfoProxy {
	 // Command codes read from the socket
	  public static final int GET_DB_TABLE = 1;
	  public static final int GET_DEF_TABLE=2;
	  public static final int GET_SCHEMAS_FOR_TABLE = 3;
    
    public static final int GET_DEF_INDEX=4;
    public static final int GET_DB_INDEX=5;
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

	/**
	 * Handles exactly one request per call; the caller must call again for each further command.
	 */
	public static void processCommand(MvxSocket sock) throws IOException{
		try{
			int cmd = sock.readInt();
			String table=null;
			switch(cmd){
				case GET_DB_TABLE:
				case GET_DEF_TABLE:
			
					table = sock.readUTF();
					TableView tv = null;
					if (cmd == GET_DB_TABLE)
						tv = DBInfo.getDBTable(table);
					else{
						tv=DBInfo.getDefTable(table);
					}
					
					// Status 1 means no view; status 0 is followed by the serialized TableView.
					// getDefTable never yields null, so only the database path can send 1.
					if (tv == null)
						sock.writeInt(1);
					else{
						sock.writeInt(0);
						tv.write(sock.getDataOutputStream());
					}
				        sock.flush();
				        break;
				
				case GET_SCHEMAS_FOR_TABLE:
					
					String tableName = sock.readUTF();
					ArrayList al = DBInfo.getTablesInSchemaPath(tableName);
					sendArrayListStrings(al, sock);
			        sock.flush();
			        break;
			     
				// Index replies have no status code, only a count followed by each IndexView, so
				// an empty list is sent as count 0.
				case GET_DEF_INDEX:
				case GET_DB_INDEX:
					table=sock.readUTF();
					ArrayList indexes=null;
					if(cmd==GET_DEF_INDEX){
						indexes=DBInfo.getDefIndexes(table);
					}else{
						indexes=DBInfo.getDBIndexes(table);
					}
					sendArrayListIndexViews(indexes, sock);
					sock.flush();
					break;
						
				// Unknown codes get status 1 with no further payload.
				default:
					sock.writeInt(1);
			        sock.flush();
			}
		} catch(IOException ioe){
			ioe.printStackTrace();
			throw(ioe);
		} catch(Throwable t){
			t.printStackTrace();
			// Keeps the original throwable as the cause while the method still declares only
			// IOException.
			IOException wrapped = new IOException(t.toString());
			wrapped.initCause(t);
			throw wrapped;
		}
	}
	
	/**
	 * The count goes first so the reader knows how many UTF strings follow.
	 */
	private static void sendArrayListStrings(ArrayList al, MvxSocket sock) throws IOException{
		sock.writeInt(al.size());
		for (int i=0; i< al.size(); i++){
			sock.writeUTF((String)al.get(i));
		}
	}
	
	private static void sendArrayListIndexViews(ArrayList al, MvxSocket sock) throws IOException{
		sock.writeInt(al.size());
		for (int i=0; i< al.size(); i++){
			((IndexView)al.get(i)).write(sock.getDataOutputStream());
		}
	}
}
