package mvx.bci;

import com.intentia.movex.mpd.common.MPD;
import com.intentia.movex.mpd.common.MPDMetaProgram;
import com.intentia.movex.mpd.protocol.messages.ChangeCompanyRequest;
import com.intentia.movex.mpd.protocol.messages.ChangeCompanyResponse;
import com.intentia.movex.mpd.protocol.messages.ErrorMessage;
import com.intentia.movex.mpd.protocol.messages.ExecuteRequest;
import com.intentia.movex.mpd.protocol.messages.GetMPDAll;
import com.intentia.movex.mpd.protocol.messages.GetMPDAllResponse;
import com.intentia.movex.mpd.protocol.messages.GetMPDInfo;
import com.intentia.movex.mpd.protocol.messages.GetMPDInfoResponse;
import com.intentia.movex.mpd.protocol.messages.GetUserInfo;
import com.intentia.movex.mpd.protocol.messages.GetUserInfoResponse;
import com.intentia.movex.mpd.protocol.messages.GetUserViewpath;
import com.intentia.movex.mpd.protocol.messages.GetUserViewpathResponse;
import com.intentia.movex.mpd.protocol.messages.IMessage;
import com.intentia.movex.mpd.protocol.messages.LogoffRequest;
import com.intentia.movex.mpd.protocol.messages.LogoffResponse;
import com.intentia.movex.mpd.protocol.messages.Logon2Request;
import com.intentia.movex.mpd.protocol.messages.Logon3Request;
import com.intentia.movex.mpd.protocol.messages.LogonRequest;
import com.intentia.movex.mpd.protocol.messages.LogonResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Enumeration;

import mvx.os.MvxSocket;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxVector;
import mvx.util.pool.IPoolable;
import mvx.util.pool.PoolStatistic;
import mvx.util.pool.SynchronizedPool;

public class Connection implements Runnable, IPoolable {

	public static final int GET_PROTOCOL_VERSION = 103;
	public static final int PROTOCOL_VERSION = 1;

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/20 $";

	private MvxSocket socket;
	public static MvxHashtable sessionPool = new MvxHashtable();
	private static final SecureRandom sessionRandom = new SecureRandom();
	private int threadId;
	private boolean alive;
	private SynchronizedPool pool = null;

	public Connection(SynchronizedPool pool) {
		threadId = -1;
		alive = true;
		this.pool = null;
		this.pool = pool;
	}

	public void init(MvxSocket socket) {
		KQLOG.C(128,"mvx.bci.Connection: init pooled connection!");
		this.socket = socket;
		Thread thread = new Thread(this);
		thread.start();

	}
	public IMessage processRequest(IMessage mess) {
		switch (mess.getPackageType()) {
		case 2:
		{
			try {
				return logon((LogonRequest) mess);	
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1001, "Unable to logon ");
			}
		}
		case 16:
		{
			try {
				return logon2((Logon2Request) mess);	
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1001, "Unable to logon ");
			}
		}
		case 20:
		{
			try {
				return logon3((Logon3Request) mess);	
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1001, "Unable to logon ");
			}
		}
		case 4:
		{
			try {
				return logoff((LogoffRequest) mess);	
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1002, "Unable to logoff ");
			}
		}
		case 6:
		{
			try {
				return execute((ExecuteRequest) mess);	
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1003, "Unable to execute MPD!");
			}
		}
		case 10:
		{
			return getMetaData((GetMPDInfo) mess);
		}
		case 8:
		{
			return getAllPrograms((GetMPDAll) mess);
		}
		case 12:
		{
			return getUserInfo((GetUserInfo) mess);
		}
		case 14:
		{
			return getViewPath((GetUserViewpath) mess);
		}
		case 18:
		{
			try {
				return changeEnvironment((ChangeCompanyRequest) mess);	
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1001, "Unable to logon ");
			}
		}
		}
		return null;
	}

	public void mwsf(MvxSocket sock ,DataInputStream in,int requestType) 
	throws IOException
	{
		IMessage request = null;
		switch (requestType) {
		case -1:
		{
			KQLOG.E("mvx.bci.Connection:UNKNOWN: " + requestType);
			break;
		}
		case 16:
		{
			KQLOG.C(128,"mvx.bci.Connection:LOGON2");

			request = new Logon2Request();
			break;
		}
		case 20:
		{
			KQLOG.C(128,"mvx.bci.Connection:LOGON3");

			request = new Logon3Request();
			break;
		}
		case 2:
		{
			KQLOG.C(128,"mvx.bci.Connection:LOGON");

			request = new LogonRequest();
			break;
		}
		case 4:
		{
			KQLOG.C(128,"mvx.bci.Connection:LOGOFF");

			request = new LogoffRequest();
			break;
		}
		case 6:
		{
			KQLOG.C(128,"mvx.bci.Connection:EXECUTE");

			request = new ExecuteRequest();
			break;
		}
		case 8:
		{
			request = new GetMPDAll();
			break;
		}
		case 10:
		{
			request = new GetMPDInfo();
			break;
		}
		case 12:
		{
			request = new GetUserInfo();
			break;
		}
		case 14:
		{
			request = new GetUserViewpath();
			break;
		}
		case 18:
		{
			KQLOG.C(128,"mvx.bci.Connection:CHANGE_COMPANY");

			request = new ChangeCompanyRequest();
			break;
		}
		}

		IMessage response = null;
		if (request != null) {
			request.deserialize(in);
			response = processRequest(request);
		}
		else {
			KQLOG.E("ERROR : Bad Request " + requestType);
			response = new ErrorMessage(1004, "Bad request (request type was : " + requestType + ")");
		}
		OutputStream out = sock.getOutputStream();
		DataOutputStream dout = new DataOutputStream(out);

		dout.writeInt(response.getPackageType());
		response.serialize(out);
		out.flush();
		sock.close();

	}

	/** Server administration view **/
	private void serverView(MvxSocket sock,int requestType) throws IOException{
		switch (requestType) {
		case 1001 :
		{
			KQLOG.C(128,"mvx.bci.Connection: CLEAR_POOL");

			//Clear pool and change sizes
			int maxInPool = sock.readInt();
			int maxConcurrent = sock.readInt();
			pool.setMaxInPool(pool,maxInPool);
			pool.setMaxConcurrent(pool,maxConcurrent);

			pool.resetStatistics();
			break;
		}
		case 1002 :
		{
			KQLOG.C(128,"mvx.bci.Connection: GET_POOL_INFO");

			PoolStatistic stat = pool.exportStatistics();
			PoolStatistic.PoolObject obj = (PoolStatistic.PoolObject)stat.getPoolObjects().get(0);
			sock.writeInt(obj.getMaxConcurrent());
			sock.writeInt(obj.getMaxInPool());
			sock.writeLong(obj.getAverageQueueTime());
			sock.writeInt(obj.getNrOfPoolObjects());
			sock.writeInt(obj.getNrOfUsedObjects());
			sock.writeInt(obj.getPeekNrOfUsedObjects());
			sock.writeInt(obj.getQueueLength());
			sock.flush();
			break;
		}
		case 1003 :{

			Enumeration e = sessionPool.keys();
			BCIEntry bs = null;
			while(e.hasMoreElements()){
				sock.writeInt(1); // Has more elements

				String usid = (String)e.nextElement();
				bs = (BCIEntry)sessionPool.get(usid);
				String user = "";
				boolean running = false;
				int time = 0;
				if(bs != null){
					user = bs.getUserId();
					running = bs.isRunning();
					time = (int) (bs.getUnusedTime()/1000);
				}
				sock.writeUTF(user); // the user
				sock.writeUTF(usid);// the  session
				sock.writeInt(time);// the  unused time
				sock.writeBoolean(running);// the running flag
			}
			sock.writeInt(0);//no more elements
			sock.flush();
			break;
		}
		case 1004 :{
			KQLOG.C(128,"mvx.bci.Connection: LOGOFF!");
			String sessionId = null;
			String userId=null;
			sessionId = sock.readUTF();
			synchronized(sessionPool){
				BCIEntry be = (BCIEntry) sessionPool.get(sessionId);
				if (be != null) {
					userId = be.getUserId();
					sessionPool.remove(sessionId);
					be.logoff();
				}
			}
			break;
		}
		case 1005 :
		{
			sock.writeInt(0);
			sock.flush();
			break;
		}
		}
		sock.close();
	}

	public void run()
	{		
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int requestType = in.readInt();
			if(requestType > 1000){
				// the Server View that manages the pool and the sessions runs on this host
				if(socket.getInetAddress().isLoopbackAddress() || NetworkInterface.getByInetAddress(socket.getInetAddress()) != null)
					serverView(socket,requestType);
				else {
					KQLOG.E("mvx.bci.Connection: request " + requestType + " refused from " + socket.getInetAddress());
					socket.close();
				}
			}
			else {
				mwsf(socket,in,requestType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			alive=false;
			socket.close(); // a request that failed leaves no client waiting
		}
		pool.release(this);

	}

	public Object getPoolKey() {
		return pool;
	}

	public void disposePoolable() {
	}

	public boolean isAlive() {
		return alive;
	}

	public MvxHashtable getSessions() {
		return sessionPool;
	}

	private IMessage getAllPrograms(GetMPDAll mess){

		GetMPDAllResponse resp = new GetMPDAllResponse();
		BCIEntry be = (BCIEntry) sessionPool.get(mess.getSessionId());
		if (be != null) {
			// create a Movex connection for mi commands.
			DSPMeta meta = new DSPMeta("",be.getUserId(),be.getPwd());

			MvxVector vec =  meta.getMIAllPrograms();
			if (vec == null) {
				// if we could't get the data return a null reference
				meta.loggOffMI();
				return null;
			}
			for (int i = 0; i<vec.getNrOfObjects(); i++) {
				String pgm = ((String) vec.elementAt(i)).trim();
				resp.addProgramName(pgm);
			}
			// logoff the mi connection to relese resources.
			meta.loggOffMI();
			return (IMessage) resp;
		} else {
			return new ErrorMessage(1005, "User must log on to Movex!");
		}
	}

	private IMessage getMetaData(GetMPDInfo mess) {
		GetMPDInfoResponse resp = new GetMPDInfoResponse();
		MPDMetaProgram data = null;
		BCIEntry be = (BCIEntry) sessionPool.get(mess.getSessionId());
		if (be != null) {
			String metaName = mess.getProgram();
			String user = be.getUserId();
			String pwd = be.getPwd();
			// create a Movex connection
			DSPMeta meta = new DSPMeta(metaName,user,pwd);
			// go get metadata and get it back as a java class
			data = meta.getProgramInfo();
			meta.loggOffMI();
			resp =  new GetMPDInfoResponse(data);
			return resp;
		} else
			return new ErrorMessage(1005, "User must logon to Movex!");
	}

	private LogonResponse logon(LogonRequest req)  throws IOException{
		LogonResponse resp = new LogonResponse();

		KQLOG.C(128,"mvx.bci.Connection: BCI LOGON!");

		String userId = req.getUsername();;
		String pwd = req.getPassword();
		int ans = 107;
		BCIEntry bs = BCIEntry.logon(userId,pwd,"",false);
		if (bs != null) {
			ans = bs.getReturnCode();
		}

		if (ans == 401 || ans == 504) {
			if (!bs.initUserInfo()) {
				// we could'nt get the user info and have to abort the logon */
				bs.logoff();
			} else {
				if (ans == 504) {
				// See if we could find a session that has the same user /password as the one logged on
				// then we can share session
				BCIEntry s = null;
				String key;
				Enumeration e = sessionPool.keys();
				// Check if there is an entry that we could reuse
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					s = (BCIEntry) sessionPool.get(key);
					if (s != null) {
						// in that case check if we have the correct user and password
						if (userId.equalsIgnoreCase(s.getUserId()) && s.checkPassword(pwd)) {
							// if so we can normaly reuse that session using this password
							// set the id with that session, release the new one and return the information
							bs.logoff();
							resp.setSessionId(key);
							return resp;
						}
					}
				}					
				}
				// OK we created a new session we have to put it in the hashtable
				// good to synchronize on the table!
				bs.createBCISocket();
				synchronized (sessionPool) {
					long sessionId = sessionRandom.nextLong() & Long.MAX_VALUE;

					while (sessionPool.containsKey("" + sessionId))
						sessionId++;
					sessionPool.put("" + sessionId,bs);
					resp.setSessionId("" + sessionId);
				}				
			}
		}

		return resp;

	}

	private IMessage logon2(Logon2Request req)  throws IOException{
		LogonResponse resp = new LogonResponse();

		KQLOG.C(128,"mvx.bci.Connection: BCI LOGON!");

		String userId = req.getUsername();;
		String pwd = req.getPassword();
		int cono = 0;
		try {
			cono = Integer.parseInt(req.getCompany());
		}
		catch(NumberFormatException e){
			KQLOG.C(128,"mvx.bci.Connection:logon2: Can't parse " + req.getCompany() + " to int!");
			return (IMessage) new ErrorMessage(1013, "Company '" + req.getCompany() + "' doesn't exist!");
		}

		String divi = req.getDivision();

		KQLOG.C(128,"mvx.bci.Connection: try log on with env CONO="+ cono + " DIVI=" + divi);


		int ans = 107;
		BCIEntry bs = BCIEntry.logon(userId,pwd,"",false);
		if (bs != null) {
			ans = bs.getReturnCode();
		}
		// Check what happens
		if (ans == 401 || ans == 504) {
			if (!bs.initUserInfo()) {
				// we could'nt get the user info and have to abort the logon */
				bs.logoff();
			} else {
				if (ans == 504) {
				// See if we could find a session that has the same user /password as the one logged on
				// then we can share session
				BCIEntry s = null;
				String key;
				Enumeration e = sessionPool.keys();
				// Check if there is an entry that we could reuse
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					s = (BCIEntry) sessionPool.get(key);
					if (s != null) {
						// in that case check if we have the correct user and password
						if (userId.equalsIgnoreCase(s.getUserId()) && s.checkPassword(pwd)) {
							// if so we can normaly reuse that session using this password
							// set the id with that session, release the new one and return the information
							bs.logoff();
							resp.setSessionId(key);
							return resp;
						}
					}
				}					
				}
				// We have created a new session we have to put it in the hashtable
				// good to synchronize on the table!
				// we have already logged on to Movex at this point need to change the environment
				if (!bs.changeEnvironment(cono,divi)) {
					bs.logoff();
					return new ErrorMessage(1012, "User can't log on to Movex with company " + cono + " division " + divi + "!");
				}

				bs.createBCISocket();
				synchronized (sessionPool) {
					long sessionId = sessionRandom.nextLong() & Long.MAX_VALUE;

					while (sessionPool.containsKey("" + sessionId))
						sessionId++;
					sessionPool.put("" + sessionId,bs);
					resp.setSessionId("" + sessionId);
				}				
			}
		}

		return resp;

	}


	private IMessage logon3(Logon3Request req)  throws IOException{
		LogonResponse resp = new LogonResponse();

		KQLOG.C(128,"mvx.bci.Connection: BCI LOGON (untrusted user)!");

		String userId = req.getUsername();;
		String pwd = req.getPassword();
		int cono = 0;
		try {
			cono = Integer.parseInt(req.getCompany());
		}
		catch(NumberFormatException e){
			KQLOG.C(128,"mvx.bci.Connection:logon3: Can't parse " + req.getCompany() + " to int!");
			return new ErrorMessage(1013, "Company '" + req.getCompany() + "' doesn't exist!");
		}

		String divi = req.getDivision();

		KQLOG.C(128,"mvx.bci.Connection:logon3 try log on with env CONO="+ cono + " DIVI=" + divi);


		int ans = 107;
		BCIEntry bs = BCIEntry.logon(userId,pwd,"",true);
		if (bs != null) {
			ans = bs.getReturnCode();
		}
		// Check what happens
		if (ans == 401 || ans == 504) {
			if (!bs.initUserInfo()) {
				// we could'nt get the user info and have to abort the logon */
				bs.logoff();
			} else {
				if (ans == 504) {
				// See if we could find a session that has the same user /password as the one logged on
				// then we can share session
				BCIEntry s = null;
				String key;
				Enumeration e = sessionPool.keys();
				// Check if there is an entry that we could reuse
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					s = (BCIEntry) sessionPool.get(key);
					if (s != null) {
						// in that case check if we have the correct user and password
						if (userId.equalsIgnoreCase(s.getUserId()) && s.checkPassword(pwd)) {
							// if so we can normaly reuse that session using this password
							// set the id with that session, release the new one and return the information
							bs.logoff();
							resp.setSessionId(key);
							return resp;
						}
					}
				}					
				}
				// We have created a new session we have to put it in the hashtable
				// good to synchronize on the table!
				// we have already logged on to Movex at this point need to change the environment
				if (!bs.changeEnvironment(cono,divi)) {
					bs.logoff();
					return new ErrorMessage(1012, "User can't log on to Movex with company " + cono + " division " + divi + "!");
				}

				bs.createBCISocket();
				synchronized (sessionPool) {
					long sessionId = sessionRandom.nextLong() & Long.MAX_VALUE;

					while (sessionPool.containsKey("" + sessionId))
						sessionId++;
					sessionPool.put("" + sessionId,bs);
					resp.setSessionId("" + sessionId);
				}				
			}
		}

		return resp;

	}




	private IMessage logoff(LogoffRequest req)  throws IOException{
		LogoffResponse resp = new LogoffResponse();
		KQLOG.C(128,"mvx.bci.Connection: LOGOFF!");

		String sessionId = req.getSessionId();
		String userId=null;
		synchronized(sessionPool){
			BCIEntry be = (BCIEntry) sessionPool.get(sessionId);
			if (be != null) {
				userId = be.getUserId();
				sessionPool.remove(sessionId);
				be.logoff();
			}
		}

		return resp;
	}

	private IMessage getUserInfo(GetUserInfo mess) {
		GetUserInfoResponse resp = new GetUserInfoResponse();

		BCIEntry be = (BCIEntry) sessionPool.get(mess.getSessionId());
		if (be != null) {
			be.initUserInfo();
			resp.setCONO(""+be.CONO);
			resp.setDIVI(be.DIVI.toStringRTrim());
			resp.setLANC(be.LANC.toStringRTrim());
			resp.setCOFN(be.COFN.toStringRTrim());
			resp.setDIFN(be.DIFN.toStringRTrim());
			resp.setWHLO(be.WHLO.toStringRTrim());
			resp.setUSFN(be.USFN.toStringRTrim());
			resp.setDFMN(be.DFMN.toStringRTrim());
			resp.setMNVR(be.MNVR.toStringRTrim());
			resp.setMNLC(""+be.MNLC);
			resp.setMNMN(""+be.MNMN);
			return resp;
		} else
			return new ErrorMessage(1005, "User must logon to Movex!");
	}

	private IMessage getViewPath(GetUserViewpath mess) {
		GetUserViewpathResponse resp = new GetUserViewpathResponse();

		BCIEntry be = (BCIEntry) sessionPool.get(mess.getSessionId());
		if (be != null) {
			if (be != null) be.initUserInfoInteractive();
			resp.setViewpath(be.VIEW_PATH);
			return resp;
		} else
			return new ErrorMessage(1005, "User must log on to Movex!");
	}

	private IMessage changeEnvironment(ChangeCompanyRequest req)  throws IOException{

		//Get company and division from the Request to use for connecting to the right environment
		int cono = 0;
		String divi = "";
		try {
			divi = req.getDivision();
			cono = Integer.parseInt(req.getCompany());
		}
		catch(NumberFormatException e){
			KQLOG.C(128,"mvx.bci.Connection:changeEnvironment: Can't parse " + req.getCompany() + " to int!");
			return new ErrorMessage(1013, "Company '" + req.getCompany() + "' doesn't exist!");
		}


		KQLOG.C(128,"mvx.bci.Connection: try change env CONO="+ cono + " DIVI=" + divi);
		IMessage resp = null;
		String sessionId = req.getSessionId();
		// We have to check if
		// the user has logged in !
		BCIEntry be = (BCIEntry) sessionPool.get(sessionId);
		if (be != null) {
			KQLOG.C(128,"mvx.bci.Connection: Change environment! " + be.CONO +":"+ be.DIVI + " to " + cono +":" + divi);
			
			
			KQLOG.C(128,"mvx.bci.Connection: time since last access:" + be.getUnusedTime());
			// Now we have a valid session and can proceed
			if(be.changeEnvironment(cono,divi)){
				resp = new ChangeCompanyResponse();
				KQLOG.C(128,"mvx.bci.Connection: Company changed!");
			}
			else {
				KQLOG.C(128,"mvx.bci.Connection:changeEnvironment: Can not change environment to " + cono +":" + divi);
				resp = new ErrorMessage(1011, "Can not change environment to " + cono +":" + divi);

			}

		}
		else {
			KQLOG.C(128,"mvx.bci.Connection:changeEnvironment: User must log on to Movex!");
			return new ErrorMessage(1005, "User must logg on to Movex!");			
		}
		return resp;	
	}


	private IMessage execute(ExecuteRequest req)  throws IOException{
		IMessage resp = null;
		// We have to check if
		// the user has logged in !
		String sessionId = req.getSessionId();
		MPD mpd = null;

		BCIEntry be = (BCIEntry) sessionPool.get(sessionId);
		if (be != null) {
			KQLOG.C(128,"mvx.bci.Connection: EXECUTE! " + be.CONO+be.DIVI);
			KQLOG.C(128,"mvx.bci.Connection: time since last access:" + be.getUnusedTime());
			// Now we have a valid session and can proceed

			resp = be.sendMPD(req);// return the result
		}
		else resp = (IMessage)new ErrorMessage(1005, "User must log on to Movex!");			
		return resp;	
	}

}
