package mvx.db.search;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;

public class IndexReader implements SearchConstants
{
	private static final int META_UPDATE_TIME = 10 * 60 * 1000;
	/**
	 * Both timeouts are 20 seconds. The read timeout applies to each blocking read, not to the
	 * whole exchange.
	 */
	private static final int SOCKET_TIMEOUT = 20000;
	private static final int CONNECT_TIMEOUT = 20000;
	
	private static final String p_ServerAddr = "index.server.addr";
	private static final String p_ServerPort = "index.server.port";
	private static final String p_ServerVersion = "index.server.version";

	private ArrayList<String> hits = null;
	private int counter = 0;
	private int hitCount = -1;
	private int resultSeverity = 0;
	private String resultCode = ""; 
	private List<String> resultParameters = new ArrayList<String>();
	private boolean searchFinished = true;
	
	private static boolean isActive = false;
	private static Set<String> indexed = new HashSet<String>();
	private static Set<String> indexedCopy = new HashSet<String>();
	private static Timer metaTimer = null;
	
	private static String serverAddr = null;
	private static int serverPort = -1;
	private static int serverVersion = 5;

	/**
	 * Reads the index server settings and starts the periodic metadata refresh when configured.
	 */
	static
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		serverAddr = mdir.getParameterStringSilent(p_ServerAddr, null);
		serverPort = mdir.getParameterIntSilent(p_ServerPort, -1);
		serverVersion = mdir.getParameterIntSilent(p_ServerVersion, 5);
		// The search counts as active only with a non-empty address and a positive port. Otherwise
		// no refresh runs and isIndexed returns false for every table.
		if (serverAddr != null && serverAddr.length() != 0 && serverPort > 0)
		{
			isActive = true;
			// The daemon timer does not keep the JVM alive. The first refresh runs at once, then
			// every 10 minutes (600000 ms).
			metaTimer = new Timer("IndexReaderMeta", true);
			metaTimer.schedule(new TimerTask()
			{
				public void run() { IndexReader.refreshMeta(); }
			}, 0, META_UPDATE_TIME);
		}
	}

	/**
	 * Stops a current search in progress.
	 */
	public void stopSearch()
	{
		if (hits != null)
		{
			hits = null;
			if (KQLOG.isLoggingC(1024))
				KQLOG.C(1024, "Stopping search");
			hitCount = -1;
		}
	}

	/**
	 * Search in the index based on the given parameters.
	 * @param tableNames index name
	 * @param search search string
	 * @param sortField sort field
	 * @param sortReverse sort direction
	 * @param filterFields filter fields
	 * @param properties search properties
	 * @param maxResults maximum number of results to retrieve
	 */
	public void findInIndex(String[] tableNames, String[] search, String sortField, boolean sortReverse, String[] filterFields, Map<String, String> properties, int maxResults)
	{
		if (serverAddr != null && serverAddr.length() != 0)
		{
			if (serverPort >= 0)
			{
				try
				{
					if (hits != null)
						stopSearch();
					counter = 0;
					hits = search(tableNames, search, sortField, sortReverse, filterFields, properties, maxResults);
					if (KQLOG.isLoggingC(1024))
						KQLOG.C(1024, "Hits " + hits.size());
					hitCount = hits.size();
					// if no hits at all, make hits null (end of result)
					if (hits.size() == 0)
						hits = null;
					// done ok
					return;
				}
				catch (UnknownHostException e)
				{ 
					KQLOG.EX("Failed to find search server", e); 
					resultCode = "LE00005";
					resultParameters.clear();
					resultParameters.add(serverAddr + ":" + serverPort);
					resultSeverity = 40;
				}
				catch (SocketTimeoutException e)
				{ 
					KQLOG.EX("Search server request timed out", e); 
					resultCode = "LE00004";
					resultParameters.clear();
					resultParameters.add(serverAddr + ":" + serverPort);
					resultSeverity = 40;
				}
				catch (IOException e)
				{ 
					KQLOG.EX("Error while communicating with search server", e); 
					resultCode = "LE00005";
					resultParameters.clear();
					resultParameters.add(serverAddr + ":" + serverPort);
					resultSeverity = 40;
				}
				hitCount = -1;
			}
			else
			{
				KQLOG.E("Index server port not specified");
				hitCount = -1;
			}
		}
		else
		{
			KQLOG.E("Index server address not specified");
			hitCount = -1;
		}
	}

	/**
	 * Performs a search against the index server. Based on the server protocol version certain
	 * things will be transmitted or not.
	 * @param tableNames index name
	 * @param searchStrings search string
	 * @param sortField sort field
	 * @param sortReverse sort direction
	 * @param filterFields filter fields
	 * @param properties search properties
	 * @param maxResults maximum number of results to retrieve
	 * @return a {@link String} {@link ArrayList} containing the hits of the search
	 */
	private ArrayList<String> search(String[] tableNames, String[] searchStrings, String sortField, boolean sortReverse, String[] filterFields, Map<String, String> properties, int maxResults) throws UnknownHostException, IOException
	{
		// request command depends on the server protocol version
		int cmd = 16;
		switch (serverVersion)
		{
			case 5:
				cmd = 16;
				break;
			case 6:
				cmd = 17;
				break;
			case 7:
				cmd = 18;
				break;
		}

		Socket sock = new Socket();
		try
		{
			sock.connect(new InetSocketAddress(serverAddr, serverPort), CONNECT_TIMEOUT);
			sock.setSoTimeout(SOCKET_TIMEOUT);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 4096));
			DataInputStream in = new DataInputStream(sock.getInputStream());
			ArrayList<String> results = new ArrayList<String>();

			// header indicator
			out.writeInt(cmd);

			// table names indicator
			for (String tableName : tableNames)
			{
				out.writeInt(1);
				out.writeUTF(tableName);
			}
			out.writeInt(2);

			// search strings indicator
			for (String searchString : searchStrings)
			{
				out.writeInt(1);
				out.writeUTF(searchString);
			}
			out.writeInt(2);

			// filter fields indicator
			for (String filterField : filterFields)
			{
				out.writeInt(1);
				out.writeUTF(filterField);
			}
			out.writeInt(2);

			// sort parameters
			out.writeUTF(sortField);
			out.writeBoolean(sortReverse);
			
			// parameter container
			if (serverVersion > 5)
			{
				for (String key : properties.keySet())
				{
					out.writeInt(1);
					out.writeUTF(key);
					out.writeUTF(properties.get(key));
				}
				out.writeInt(2);
			}
			
			// max results
			if (serverVersion > 6)
				out.writeInt(maxResults);
			
			out.flush();

			// First parenthesis
			while (in.readInt() == 1)
			{
				// Read result
				results.add(in.readUTF());
			}

			resultCode = in.readUTF();
			resultParameters.clear();
			// Result parameters follow on the wire only when the result code is non-empty, so this
			// condition keeps the reads in step with the server.
			if (resultCode.length() > 0)
			{
				while (in.readInt() == 1)
				{
					resultParameters.add(in.readUTF());
				}
			}
			
			// Severity and searchFinished come from the server only when a response was read. A
			// failed request sets severity 40 and leaves searchFinished from the previous search.
			resultSeverity = in.readInt();
			searchFinished = in.readBoolean();

			// Second parenthesis indicates end of transmission
			out.writeInt(3);
			out.flush();

			return results;
		}
		finally
		{
			sock.close();
		}
	}

	/**
	 * Retrieve the next result from the current hits.
	 * @return the next result
	 */
	public String findNext()
	{
		if (hits != null && hits.size() != 0)
		{
			String field = hits.get(counter);
			++counter;
			// Dropping hits after the last entry makes later calls return null, which marks the
			// end of the result.
			if (counter == hits.size())
				hits = null;

			return field;
		}
		return null;
	}

	/**
	 * Return filter terms from the keys of a given file. 
	 * The filter terms are deducted from the key name, the key type and the actual key value itself.
	 * @param key the key of the file
	 * @param mdb the MDB
	 * @param lf the logical file the key belongs to
	 * @return filter terms that can be used to filter a search
	 */
	public String getKeyTerm(GenericMDB mdb, String lf, MvxRecord key)
	{
		GenericDef def = mdb.getDefinition();
		int lfNo = def.getLFNumber(lf);
		StringBuffer keyBuffer = new StringBuffer();
		byte[] bytes = key.getContents();
		// The field count follows the key's byte length, so a partial key yields terms only for
		// the leading fields it covers.
		int nrOfFields = def.getNrOfKeyFields(bytes.length, lfNo);
		for (int keyIndex = 0; keyIndex < nrOfFields; keyIndex++)
		{
			int keyType = def.getKeyType(lfNo, keyIndex);
			String fieldName = def.getKeyName(lfNo, keyIndex), fieldData = null;
			switch (keyType)
			{
				case 0:
					fieldData = getFieldString(bytes, def.getKeyLength(lfNo, keyIndex), def.getKeyOffset(lfNo, keyIndex));
					break;
				case 1:
					fieldData = getFieldNumeric(bytes, def.getKeyLength(lfNo, keyIndex), def.getKeyOffset(lfNo, keyIndex), def.getKeyNrOfDecimals(lfNo, keyIndex));
					break;
			}
			// Empty strings, "0" and "0.0" count as an unset key field and add no term. Key types
			// other than 0 and 1 leave fieldData null and are skipped too. Each term starts with "
			// AND ", so a key field "XXITNO" holding "A1" gives " AND ITNO:A1".
			if ((fieldData != null) && (fieldData.length() != 0) && !fieldData.equals("0") && !fieldData.equals("0.0"))
			{
				keyBuffer.append(" AND ");
				// The first two characters of the key name are dropped; a name shorter than two
				// characters throws StringIndexOutOfBoundsException.
				keyBuffer.append(fieldName.substring(2));
				keyBuffer.append(':');
				keyBuffer.append(fieldData);
			}
		}
		return keyBuffer.toString();
	}

	/**
	 * Return the maximum number of filters that can be defined based on the keys of a given file. 
	 * @param key the key of the file
	 * @param mdb the MDB
	 * @param lf the logical file the key belongs to
	 * @return the number of filters that can be defined
	 */
	public int getKeyTermMaxFilters(GenericMDB mdb, String lf, MvxRecord key)
	{
		GenericDef def = mdb.getDefinition();
		int lfNo = def.getLFNumber(lf), maxFilters = 0;
		byte[] bytes = key.getContents();
		int nrOfFields = def.getNrOfKeyFields(bytes.length, lfNo);
		for (int keyIndex = 0; keyIndex < nrOfFields; keyIndex++)
		{
			int keyType = def.getKeyType(lfNo, keyIndex);
			String fieldData = null;
			switch (keyType)
			{
				case 0:
					fieldData = getFieldString(bytes, def.getKeyLength(lfNo, keyIndex), def.getKeyOffset(lfNo, keyIndex));
					break;
				case 1:
					fieldData = getFieldNumeric(bytes, def.getKeyLength(lfNo, keyIndex), def.getKeyOffset(lfNo, keyIndex), def.getKeyNrOfDecimals(lfNo, keyIndex));
					break;
			}
			if ((fieldData != null) && (fieldData.length() != 0) && !fieldData.equals("0") && !fieldData.equals("0.0"))
				maxFilters = keyIndex + 1;
		}
		return maxFilters;
	}

	private String getFieldNumeric(byte[] rec, int fieldLength, int fieldOffset, int fieldNrOfDecimals)
	{
		if (fieldNrOfDecimals == 0)
		{
			// Lengths below 10 are read as an int; from 10 on the value is read as a long.
			if (fieldLength < 10)
			{
				int value = MvxLang.getIntFromBytes(fieldLength, rec, fieldOffset);
				return Integer.toString(value);
			}
			long value = MvxLang.getLongFromBytes(fieldLength, rec, fieldOffset);
			return Long.toString(value);
		}
		// Double.toString gives "0.0" for zero, matching the zero check in the callers. It turns
		// 12.50 into "12.5" and switches to exponent form from 10^7, e.g. "1.0E7".
		double value = MvxLang.getDoubleFromBytes(fieldLength, fieldNrOfDecimals, rec, fieldOffset);
		return Double.toString(value);
	}

	
	private String getFieldString(byte[] rec, int fieldLength, int fieldOffset)
	{
		char[] dest = new char[fieldLength];
		MvxLang.getCharsFromBytes(dest, 0, dest.length, rec, fieldOffset);
		String string = new String(dest);
		// Trimming removes padding, so an all-blank field becomes "" and is skipped by the
		// callers.
		return string.trim();
	}

	/**
	 * @return the number of hits found by the search
	 */
	public int getHitCount()
	{
		return hitCount;
	}

	/**
	 * @return the severity of the result
	 */
	public int getSeverity()
	{
		return resultSeverity;
	}

	/**
	 * @return the code of the result
	 */
	public String getResultCode()
	{
		return resultCode;
	}

	/**
	 * @return the parameters of the result
	 */
	public List<String> getResultParameters()
	{
		// The live list is returned, and the next search clears and refills it.
		return resultParameters;
	}

	/**
	 * @return whether the index search is active
	 */
	public static boolean isActive()
	{
		return isActive;
	}

	/**
	 * @return the finished status of the search
	 */
	public boolean isSearchFinished()
	{
		return searchFinished;
	}

	/**
	 * Returns  filter terms from the keys of a given file. 
	 * The filter terms are deducted from the key name, the key type and the actual key value itself.
	 * The filters will be related to the fields of another file than the one with the given key.
	 * @param startKey the key of the file
	 * @param mdb the MDB
	 * @param lf the logical file the key belongs to
	 * @param relatedMdb the MDB to compare the key names against
	 * @return filter terms that can be used to filter a search
	 */
	public String getKeyTerm(GenericMDB mdb, String lf, MvxRecord startKey, GenericMDB relatedMdb)
	{
		GenericDef def = mdb.getDefinition();
		int lfNo = def.getLFNumber(lf);
		StringBuffer keyBuffer = new StringBuffer();
		byte[] bytes = startKey.getContents();
		int nrOfFields = def.getNrOfKeyFields(bytes.length, lfNo);
		
		// build list of related keys based on key "00"
		GenericDef relatedDef = relatedMdb.getDefinition();
		int relatedLfNo = relatedDef.getLFNumber("00");
		int nrRelatedKeys = relatedDef.getNrOfKeysInLF(relatedLfNo);
		String[] relatedKeyNames = new String[nrRelatedKeys];
		for (int keyIndex = 0; keyIndex < nrRelatedKeys; keyIndex++)
		{
			relatedKeyNames[keyIndex] = relatedDef.getKeyName(relatedLfNo, keyIndex).substring(2);
		}
		if (KQLOG.isLoggingC(1024))
			KQLOG.C(1024, "Key " + mdb.getTable(lfNo) + " related " + relatedMdb.getTable(relatedLfNo));
		
		for (int i = 0; i < relatedKeyNames.length; i++)
		{
			if (KQLOG.isLoggingC(1024))
				KQLOG.C(1024, "Related  " + relatedKeyNames[i]);
		}
		for (int keyIndex = 0; keyIndex < nrOfFields; keyIndex++)
		{
			String fieldName = def.getKeyName(lfNo, keyIndex).substring(2);
			if (KQLOG.isLoggingC(1024))
				KQLOG.C(1024, "Main " + fieldName);
		}

		for (int keyIndex = 0; keyIndex < nrOfFields; keyIndex++)
		{
			int keyType = def.getKeyType(lfNo, keyIndex);
			String fieldName = def.getKeyName(lfNo, keyIndex).substring(2);
			// see if this field name relates to a field from the other table
			boolean isFound = false;
			for (int i = 0; i < relatedKeyNames.length; i++)
			{
				if (fieldName.equals(relatedKeyNames[i]))
				{
					isFound = true;
					if (KQLOG.isLoggingC(1024))
						KQLOG.C(1024, "Found related key " + fieldName);
					break;
				}
			}
			if (!isFound)
			{
				if (KQLOG.isLoggingC(1024))
					KQLOG.C(1024, "No related key " + fieldName);
				continue;
			}
			String fieldData = null;
			switch (keyType)
			{
				case 0:
					fieldData = getFieldString(bytes, def.getKeyLength(lfNo, keyIndex), def.getKeyOffset(lfNo, keyIndex));
					break;
				case 1:
					fieldData = getFieldNumeric(bytes, def.getKeyLength(lfNo, keyIndex), def.getKeyOffset(lfNo, keyIndex), def.getKeyNrOfDecimals(lfNo, keyIndex));
					break;
			}
			if ((fieldData != null) && (fieldData.length() != 0) && !fieldData.equals("0") && !fieldData.equals("0.0"))
			{
				keyBuffer.append(" AND ");
				keyBuffer.append(fieldName);
				keyBuffer.append(':');
				keyBuffer.append(fieldData);
			}
		}
		return keyBuffer.toString();
	}

	private static void refreshMeta()
	{
		synchronized (indexedCopy)
		{
			indexedCopy.clear();
			Socket sock = null;
			try
			{
		        sock = new Socket();
		        sock.connect(new InetSocketAddress(serverAddr, serverPort), CONNECT_TIMEOUT);
				sock.setSoTimeout(SOCKET_TIMEOUT);
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 4096));
				DataInputStream in = new DataInputStream(sock.getInputStream());
				// request the list of indexed tables
				out.writeInt(8);
				out.flush();
				
				String indexName;
				// First parenthesis
				while (in.readInt() == 1)
				{
					// Read result
					indexName = in.readUTF();
					indexedCopy.add(indexName);
					if (KQLOG.isLoggingC(1024))
						KQLOG.C(1024, "Indexed " + indexName);
				}
	
				// The new list is built in indexedCopy first and swapped in under the indexed
				// lock, so isIndexed sees either the whole old list or the whole new one. When a
				// refresh fails, indexed keeps the last successful list.
				synchronized (indexed)
				{
					indexed.clear();
					indexed.addAll(indexedCopy);
				}

				// Second parenthesis indicates end of transmission
				out.writeInt(3);
				out.flush();
				sock.close();
				// Clearing sock after a normal close keeps the finally block from closing it a
				// second time.
				sock = null;
			}
			catch (SocketTimeoutException e)
			{ 
				KQLOG.EX("Indexing server connection timed out", e); 
			}
			catch (UnknownHostException e)
			{ 
				KQLOG.EX("Indexing server not found", e); 
			}
			catch (IOException e)
			{ 
				KQLOG.EX("Indexing server connection lost", e); 
			}
			finally
			{
				if (sock != null)
				{
					try
					{
						sock.close();
					}
					catch (IOException e)
					{
						KQLOG.EX("Could not close indexing server connection", e); 
					}
				}
			}
		}
	}
	
	/**
	 * Whether the given table is indexed.
	 * @param tableName the table name to check
	 * @return true if the table is in the index
	 */
	public static boolean isIndexed(String tableName)
	{
		synchronized (indexed)
		{
			return indexed.contains(tableName);
		}
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

}
