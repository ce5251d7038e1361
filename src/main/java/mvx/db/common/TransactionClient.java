/*
 * Client side of a socket protocol to a transaction server, covering locks, transaction begin and
 * end, checkpoints, logs and cache-change exchange. Each instance owns one IMvxSocket, opened
 * lazily by init either directly to serverHost:serverPort or through MUX when
 * TransactionServer.mux is set; the static initializer fills that address from directory
 * parameters. Each request goes through verify, which connects if needed, sends the transaction id
 * and command code, reads an acknowledgement and reconnects on failure. The command's own
 * arguments and reply follow. A later IOException goes to fail, which drops the socket and throws
 * a RuntimeException, so the next request reconnects.
 */
package mvx.db.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

import mvx.os.IMDS;
import mvx.os.IMvxSocket;
import mvx.os.MDS;
import mvx.os.MUX;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.html.servlet.GenericSView;
import mvx.runtime.FNDMessage;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class TransactionClient
{
  public static int          serverPort;
  public static String       serverHost;      // use supervisorAddress unless TransactionServer address specified
  /**
   * Parameter paths read in the static initializer for the server address and port.
   */
  private static final String[] p_addr2={"transaction","server","addr"};
  private static final String[] p_port ={"transaction","server","port"};
    
  /**
   * Each call yields a separate instance with its own connection, not yet opened.
   */
  public static TransactionClient getServerProxy()
  {
    return new TransactionClient();
  }
  
  
  private TransactionClient()
  {
  }

  /**
   * Null until init connects, and again after fail, cacheSend failure, closeQuick or endSession;
   * isBad reports exactly this state.
   */
  private IMvxSocket  socket=null;
  
  /**
   * With reconnect the old socket is closed and dropped first. A missing socket is opened with up
   * to 10 attempts one second apart, warning on the second failure and throwing FND0017 after the
   * last. A new connection then sends a fixed integer, an identifier of host name and session, the
   * job type and the thread id, ahead of any command.
   */
  private final void init(boolean reconnect) throws IOException
  {
    if(reconnect)
    {
      if(socket!=null)
        try{socket.close();}catch(Throwable t2){}
      socket=null;
    }
    
    if(socket==null)
    {
      int tries=0;
      IOException ex=null;
      
      do
      {
        try
        {
          if(!TransactionServer.mux)
            socket=new MvxSocket(1,serverHost,serverPort);
          else
          {
            // In MUX mode the last provider listed for TransactionServer is used; finding none
            // counts as a failed attempt.
            IMDS mds=MDS.getInstance();
            Enumeration en=mds.findServiceProvider("TransactionServer");
            MDS.releaseInstance(mds);
            
            String vmId=null;
            if(en==null)
              throw new IOException();
            
            while(en.hasMoreElements())
              vmId=(String)en.nextElement();
            
            if(vmId==null)
              throw new IOException();
              
            MUX mux=MUX.getInstance();
            socket=mux.connect(vmId,"TransactionServer");
          }
        }
        catch(IOException e)
        {
          ex=e;
          if(++tries==2)
            KQLOG.W("TransactionClient: "+ (TransactionServer.mux ? "MUX SERVER" : serverHost+":"+serverPort) +" NOT RESPONDING...");
          try
          {
            Thread.sleep(1000);
          }
          catch(InterruptedException ie){}
        }
      }
      while(socket==null && tries<10);
       
      if(socket==null)
      {
        if(ex!=null)
          KQLOG.EX("TransactionClient: TRANSACTION SERVER NOT RESPONDING",ex);
        throw new RuntimeException(FNDMessage.FND0017());
      }      
      
      KQLOG.D("TransactionClient: "+(reconnect ? "RECONNECT" : "CONNECT")+" "+serverHost+ ":"+serverPort);
      
      // Resolves the local address back to a host name through a reverse lookup.
      String ident=InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
      
      String type="";
      int    threadId=-1;
      
      // Outside a job, or on any failure here, the identifier stays the plain host name, type
      // stays empty and threadId stays -1. Otherwise two session id bytes are appended as one
      // 16-bit number, e.g. 0x01 and 0x02 give :258.
      try
      {
        MvxJob job=MvxJob.currentMvxJob();
        type="Sub"+GenericSView.getFlagsBuf(job.getType());
        
        byte[] sid=job.getSession().sessionID;
        
        ident+=":"+(((sid[4] & 0xFF)<<8)+(sid[5] & 0xFF));
        threadId=job.getThreadId();
      }
      catch(Exception e){}
      
      socket.writeInt(42424242);
      socket.flush();
      socket.writeUTF(ident);
      socket.writeUTF(type);
      socket.writeInt(threadId);
      socket.flush();
    }
  }
  
  /**
   * Sends the transaction id and command code and waits for one integer back before any arguments
   * are written. On an IOException it reconnects and resends, looping until success or until init
   * gives up with an exception.
   */
  private void verify(long tid,int cmd) throws IOException
  {
    init(false);
    
    while(true)
    {
      try
      {
        socket.writeLong(tid);
        socket.flush();
        socket.writeInt(cmd);
        socket.flush();
        socket.readInt();
        return;
      }
      catch(IOException e)
      {
        init(true);
      }
    }
  }
  
  /**
   * Closes and clears the socket so isBad turns true and the next command reconnects. It returns
   * rather than throws a RuntimeException whose FND0018 message holds the stack trace, hence the
   * throw fail(e) at each call site.
   */
  private RuntimeException fail(IOException e)
  {
    try{socket.close();}catch(Exception x){}
    socket=null;
    
    StringWriter swDump=new StringWriter();
    PrintWriter pwDump=new PrintWriter(swDump);
    e.printStackTrace(pwDump);
    return new RuntimeException(FNDMessage.FND0018(swDump.toString()));
  }
  
  public boolean isBad()
  {
    return socket==null;
  }
  
  /**
   * Shared path for commands whose only argument is one string: verify, send it, return the
   * server's integer reply.
   */
  private int genericCmd(long tid,int cmd,String info)
  {
    try
    {
      verify(tid,cmd);
      socket.writeUTF(info);
      socket.flush();
      
      int reply=socket.readInt();
      
      return reply;
    }
    catch(IOException e){throw fail(e);}
  }
  
  /**
   * Same exchange for a CString argument, sent through the socket's own writeUTF overload.
   */
  private int genericCmd(long tid,int cmd,CString info)
  {
    try
    {
      verify(tid,cmd);
      socket.writeUTF(info);
      socket.flush();
      
      int reply=socket.readInt();
      
      return reply;
    }
    catch(IOException e){throw fail(e);}
  }
  
  /**
   * Reads a count, that many time and text pairs, then one trailing integer that is discarded.
   */
  private TransactionServer.LogEntry[] getLog() throws IOException
  {
    int    count=socket.readInt();
    TransactionServer.LogEntry[] log=new TransactionServer.LogEntry[count];
    
    for(int i=0;i<count;i++)
    {
      long   time=socket.readLong();
      String info=socket.readUTF();
      
      log[i]=new TransactionServer.LogEntry(time,info);
    }
    
    socket.readInt();
    
    return log;
  }
  
  /**
   * Without a live connection it returns one placeholder entry with time -1 instead of connecting.
   */
  public TransactionServer.LogEntry[] dumpState(long tid,boolean includeClosed)
  {
    if(socket!=null)
    {
      try
      {
        verify(tid,4209);   // dump state
        socket.writeInt(includeClosed ? 1 : 0);
        socket.flush();
        
        return getLog();
      }
      catch(IOException e){throw fail(e);}
    }
    else
    {
      TransactionServer.LogEntry[] log=new TransactionServer.LogEntry[1];
      log[0]=new TransactionServer.LogEntry(-1,"*** NOT AVAILABLE ***");
      return log;
    }
  }
  
  /**
   * Same placeholder rule as dumpState; the server's log follows the acknowledgement with no
   * further arguments sent.
   */
  public TransactionServer.LogEntry[] getBacklog(long tid)
  {
    if(socket!=null)
    {
      try
      {
        verify(tid,4208);   // get backlog
        return getLog();
      }
      catch(IOException e){throw fail(e);}
    }
    else
    {
      TransactionServer.LogEntry[] log=new TransactionServer.LogEntry[1];
      log[0]=new TransactionServer.LogEntry(-1,"*** NOT AVAILABLE ***");
      return log;
    }
  }
  
  /**
   * Sends table, info, details and the key with its length prefix; true only when the server
   * answers 1.
   */
  public boolean try_lock(long tid,String table,byte[] key,String info,String details)
  {
    try
    {
      verify(tid,4200);   // try lock
      socket.writeUTF(table);
      socket.writeUTF(info);
      socket.writeUTF(details);
      socket.writeInt(key.length);
      socket.write(key,0,key.length);

      socket.flush();
      
      int reply=socket.readInt();

      return reply==1;
    }
    catch(IOException e){throw fail(e);}
  }
  
  /**
   * Same request with CString and MvxString texts.
   */
  public boolean try_lock(long tid,String table,byte[] key,CString info,MvxString details)
  {
    try
    {
      verify(tid,4200);   // try lock
      socket.writeUTF(table);
      socket.writeUTF(info);
      socket.writeUTF(details);
      socket.writeInt(key.length);
      socket.write(key,0,key.length);

      socket.flush();
      
      int reply=socket.readInt();

      return reply==1;
    }
    catch(IOException e){throw fail(e);}
  }

  public int lock(long tid,String table,byte[] key,String info,String details,int type)
  {
    return lock(tid,table,key,null,info,details,type);
  }
  
  /**
   * The whole request, verify included, is resent while the server answers 4 or the stream ends,
   * which counts as 4; any other status is returned. A missing mask is sent as length 0.
   */
  public int lock(long tid,String table,byte[] key,byte[] mask,String info,String details,int type)
  {
    try
    {
      int status;
      
      do
      {
        verify(tid,4201);   // lock
        
        socket.writeUTF(table);
        socket.writeUTF(info);
        socket.writeUTF(details);
        socket.writeInt(type);
        socket.writeInt(key.length);
        socket.write(key,0,key.length);

        if(mask!=null)
        {
          socket.writeInt(mask.length);
          socket.write(mask,0,mask.length);
        }
        else
          socket.writeInt(0);
        
        socket.flush();

        try{status=socket.readInt();}
        catch(EOFException ei){status=4;}
      }
      while(status==4); // server observed socket error
      
      return status;
    }
    catch(IOException e){throw fail(e);}
  }
  
  public int lock(long tid,String table,byte[] key,CString info,MvxString details,int type)
  {
    return lock(tid,table,key,null,info,details,type);
  }
  
  /**
   * Mirror of the String version for CString and MvxString texts, with the same resend rule.
   */
  public int lock(long tid,String table,byte[] key,byte[] mask,CString info,MvxString details,int type)
  {
    try
    {
      int status;
      
      do
      {
        verify(tid,4201);   // lock
        
        socket.writeUTF(table);
        socket.writeUTF(info);
        socket.writeUTF(details);
        socket.writeInt(type);
        socket.writeInt(key.length);
        socket.write(key,0,key.length);

        if(mask!=null)
        {
          socket.writeInt(mask.length);
          socket.write(mask,0,mask.length);
        }
        else
          socket.writeInt(0);
        
        socket.flush();

        try{status=socket.readInt();}
        catch(EOFException ei){status=4;}
      }
      while(status==4); // server observed socket error
      
      return status;
    }
    catch(IOException e){throw fail(e);}
  }

  /**
   * Sends info and priority and returns the server's integer reply unchanged.
   */
  public int beginTransaction(long tid,CString info,int prio)
  {
    try
    {
      verify(tid,4203);   // begin
      socket.writeUTF(info);
      socket.writeInt(prio);
      socket.flush();

      return socket.readInt();
    }
    catch(IOException e){throw fail(e);}
  }
  
  //////////////////////////////////////
  
  void closeQuick()
  {
    // Closes without telling the server, unlike endSession.
    if(socket!=null)
      socket.close();
    socket=null;
  }
  
  /**
   * Unregisters and closes only when connected; with no connection nothing is sent.
   */
  public void endSession(long tid,CString info)
  {
    if(socket!=null)
    {
      genericCmd(tid,4207,info);   // unregister session
      socket.close();
    }
    
    socket=null;
  }
  
  public int unlock(long tid,String info)
  {
    return genericCmd(tid,4202,info);   // unlock
  }
  
  public int unlock(long tid,CString info)
  {
    return genericCmd(tid,4202,info);   // unlock
  }
  
  public int addCheckpoint(long tid,CString info)
  {
    return genericCmd(tid,4212,info);   // add checkpoint
  }
  
  public int restoreCheckpoint(long tid,CString info)
  {
    return genericCmd(tid,4213,info);   // restore checkpoint
  }
  
  public int restartTransaction(long tid,CString info)
  {
    return genericCmd(tid,4204,info);   // restart
  }
  
  public int renewTransaction(long tid,CString info)
  {
    return genericCmd(tid,4205,info);   // renew
  }

  /**
   * Returns 0 without contacting the server when no connection exists, so ending after a failure
   * does not reconnect.
   */
  public int endTransaction(long tid,CString info)
  {
    if(socket!=null)
      return genericCmd(tid,4206,info);   // end
    
    return 0;
  }
  
  ////////////////////////////////////// Smart Caching
  
  void connectCacheSender(String jvmId,int seqno)
  {
    try
    {
      // Cache commands use transaction id 0. Sender and receiver registration send their arguments
      // without reading a reply, whereas closeCacheComm reads one integer.
      verify(/*tid*/0,4211);   // connect cache sender
      socket.writeUTF(jvmId);
      socket.writeInt(seqno);
      socket.flush();
    }
    catch(IOException e){throw fail(e);}
  }
  
  void connectCacheReceiver(String jvmId)
  {
    try
    {
      verify(/*tid*/0,4210);   // connect cache receiver
      socket.writeUTF(jvmId);
      socket.flush();
    }
    catch(IOException e){throw fail(e);}
  }
  
  void closeCacheComm(String jvmId,int seqno)
  {
    try
    {
      verify(/*tid*/0,4214);   // close cache communication
      socket.writeUTF(jvmId);
      socket.writeInt(seqno);
      socket.flush();
      
      socket.readInt();
    }
    catch(IOException e){throw fail(e);}
  }
  
  /**
   * Streams each entry whose mdb is not local as lfn, definition name, table and length-prefixed
   * key (0 for a missing or empty key), flushing after each and reading no reply. An empty list
   * writes nothing and returns true. On an IOException it closes and clears the socket and returns
   * false rather than throwing.
   */
  boolean cacheSend(ArrayList smartCacheEntries)
  {
    int cnt=smartCacheEntries.size();
    
    try
    {
      if(cnt>0)
      {
        for(int i=0;i<cnt;i++)
        {
          Transactor.SmartCacheEntry e=(Transactor.SmartCacheEntry)smartCacheEntries.get(i);
          
          if(SmartCache.isLocal(e.mdb))
            continue;

          socket.writeInt(e.lfn);
          socket.writeUTF(e.defName);
          socket.writeUTF(e.qualifiedTable);

          if(e.key==null || e.key.length==0)
            socket.writeInt(0);  // no key
          else
          {
            socket.writeInt(e.key.length);
            socket.write(e.key,0,e.key.length);
          }
          
          socket.flush();
        }
      }
      
      return true;
    }
    catch(IOException e)
    {
      try
      {
        socket.close();
      }
      catch(Exception ex){}
        
      socket=null;          
    }
    
    return false;
  }
  
  /**
   * Reads one entry in the layout cacheSend writes, blocking until it arrives; the table name
   * <ALL> becomes null and a zero length gives null key data.
   */
  Transactor.SmartCacheEntry cacheReceive()
  {
    try
    {
      int lfn=socket.readInt();
      String defName=socket.readUTF();
      String qualifiedTable=socket.readUTF();
      
      if(qualifiedTable.equals("<ALL>"))
        qualifiedTable=null;
      
      int length=socket.readInt();
      byte[] data=null;
      if(length>0)
      {
        data=new byte[length];
        socket.readSafeBytes(data,0,length);
      }
    
      return new Transactor.SmartCacheEntry(defName,qualifiedTable,data,lfn);
    }
    catch(IOException e)
    {
      throw fail(e);
    }
  }


  /**
   * Port defaults to 4269, and an empty or missing address parameter falls back to the supervisor
   * address. A loopback host is replaced by this machine's own address, and kept if that lookup
   * fails.
   */
  static
  {
    MvxDirectoryShim mdir=(MvxDirectoryShim)MvxDirectoryProvider.getDirectory(0);
    
    serverPort=mdir.getParameterInt("Transaction",p_port,4269);
    String host1=mdir.getSupervisorAddress();
    String host2=mdir.getParameterString("Transaction",p_addr2,"").trim();
    serverHost=host2.equals("") ? host1 : host2;
    
    if(serverHost.equals("127.0.0.1") || serverHost.equals("localhost"))
    {
      try{serverHost=InetAddress.getLocalHost().getHostAddress();}
      catch(UnknownHostException x){}
    }
  }
  
  public static String version="$Revision: /main/DEV_12/SP_12.4.6/20 $";
}
