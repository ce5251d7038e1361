package mvx.out.common;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

import mvx.db.dta.CCTLSF;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

/**
 * Sends a stream file to the MvxOut server defined in the control record.
 * While sending, the status of the current transaction is updated.
 *
 * A raw TCP connection is used to transfer data.
 */
public class CSNDSTMF 
{
	/* private constants */
	private int BUFFSIZE = 1024;

	/* fields for access */
	private InputStream fis = null;
	private Socket socket = null;
	private BufferedOutputStream socOutputStream = null;
	private DataInputStream socInputStream = null;

	private String stmfName = null;
	private CCTLSF CTLSF;

	private boolean retVal = true;
	
	private int RESPONSE_TIMEOUT_MS = 10*1000; // 10 Sec. in ms
	private String streamServeCodePage = "Default";

	/**
	 * @param CTLSF
	 * @param stmfName
	 */
  public CSNDSTMF(CCTLSF CTLSF, File stmfName)
  {
    this(CTLSF, stmfName.getName());
  }

	/**
	 * @param CTLSF
	 * @param stmfName
	 */
	public CSNDSTMF(CCTLSF CTLSF, String stmfName)
	{
		// get these values from Movex.properties
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		streamServeCodePage = mdir.getMvxOutStreamServeCodepage("Default");
		RESPONSE_TIMEOUT_MS = mdir.getMvxOutConnectAndResponseTimeOutSeconds(10)*1000;
		// A configured value below one second is raised to 1000 ms. For example, 0 seconds becomes
		// 0 ms and then 1000, because a zero timeout on connect or read would mean waiting
		// forever.
		if (RESPONSE_TIMEOUT_MS < 1000) RESPONSE_TIMEOUT_MS = 1000;
		try
		{
			// Only checks that the JVM supports this charset name; the encoded bytes are thrown
			// away.
			streamServeCodePage.getBytes(streamServeCodePage);
		}
		catch (UnsupportedEncodingException uee) 
		{
			// wrong codepage given in properties file. Use default setting.
			KQLOG.E("mvx.out.common.CSNDSTMF: An unsupported codepage is given in the properties file 'runtime.mvxout.streamservecodepage="+streamServeCodePage+"'. Using 'Default' instead");
			streamServeCodePage = "Default";
		}
		
		
		this.CTLSF = CTLSF;
		this.stmfName = stmfName;
	}

	public boolean setCodePage(String codePage)
	{
		try
	    {
	      // Probe only: an unsupported name returns false and the current code page stays as it
	      // was.
	      codePage.getBytes(codePage);
	    }
	    catch (UnsupportedEncodingException uee)
	    {
	      // unsupported codepage: keep the current setting
	      return false;
	    }
		streamServeCodePage = codePage;
		return true;
	}
	
	/**
	 * Send the file to the MvxOut server.
	 */
	public boolean send()
	{
		// lock the control record before the transport
		CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00"));
		
		// check whether a server was defined
		if (CTLSF.getSVRA().EQ("NOSERVERDEF")) 
		{
			// no server defined: downgrade from sending,
			// write MSG-record in status file
			CTLSF.setSSTA().move("MSG ");
			CTLSF.setMSID().moveLeftPad("MN21201");
			CTLSF.UPDAT("00");
			return true;
		} 

		// The && short-circuits, so the socket is only opened once the file is open, and the file
		// is only sent over an open socket.
		retVal = false; // pessimistic
		if (
			openFile() &&
			openSocket(CTLSF.getSVRA().toStringRTrim(), CTLSF.getPORT()) &&
			sendFile()
			)
		{
			retVal = true;
		}
		
		// Both close methods run whatever the outcome and skip handles that were never opened.
		closeSocket();
		closeFile();
		return retVal;
	}

	/**
	 * Open Java stream file, update status field.
	 */
	public boolean openFile()
	{
		/** open Java stream file */
		try
		{
			// A missing or unreadable file records CR_0020 with the file name, and "CSNDSTMF" is
			// appended at position 26 of the message field.
			if (!GenericOUT.streamFileExists(stmfName) || !GenericOUT.streamFileIsReadable(stmfName))
			{
				CTLSF.setSSTA().move("MSG ");

				CTLSF.setMSGD().moveLeftPad(stmfName);
				CTLSF.setMSGD().setAppendPos(26);
				CTLSF.setMSGD().append("CSNDSTMF");
				CTLSF.setMSID().moveLeftPad("CR_0020");
				CTLSF.UPDAT("00");
				return false;
			}

			fis = GenericOUT.getStreamFile(stmfName);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return true;
		}
		return true;
  }

  /**
   * Open socket stream to server.
   * If the connection fails, an entry in the CC status is made.
   * @param address
   * @param port
   * @return true if the connection was established
   */
  private boolean openSocket(String address,int port)
  {
		/** open stream to server */
        address = address.trim();
        try
        {
        	// The job status set here is cleared in the finally block, whether the connect
        	// succeeds or fails.
        	setStat("OUT", "CONNECTING");

        	// Make a connection with a timeout of RESPONSE_TIMEOUT_MS
       		socket = new Socket();
			// The connect timeout uses the same limit as the wait for each server reply.
			socket.connect(new InetSocketAddress(address, port),RESPONSE_TIMEOUT_MS);
			socOutputStream = new BufferedOutputStream( socket.getOutputStream(),BUFFSIZE);
			socInputStream = new DataInputStream(socket.getInputStream());
        }
        catch (IOException ioe)
        {
			KQLOG.W("CSNDSTMF: Unable to connect to MvxOut server at "+address
								+":"+port+" - "+ioe);

            CTLSF.setSSTA().move("MSG ");
            CTLSF.setMSID().moveLeftPad("CR_0025");
            CTLSF.setMSGD().moveLeftPad(address+":"+port);
            CTLSF.UPDAT("00");
            return false;
        }
        finally
        {
        	resetStat();
        }
        
        return true;
  }

  /**
   * Clean up: close the Java stream file
   */
  private void closeFile()
  {
      // close Java stream file
        try
        {
			if (fis != null)
			{
				fis.close();
				// Cleared so that a second close does nothing.
				fis = null;
			}
        }
        catch (IOException ioe)
        {
        }
  }

  private void closeSocket()
  {
        try
        {
			if ( socket != null) 
	  			socket.close();
        }
        catch (IOException e)
        {
			e.printStackTrace();
        }
  }
  
  /**
   * Transfer the file through a raw socket
   * @return true if the server acknowledged the transfer
   */
  private boolean sendFile()
  {
    /** While sending the status of the current transaction is updated here. */
    CTLSF.setSSTA().moveLeft("SND ");

	GenericOUT.updateTrackingFields(CTLSF);
	CTLSF.UPDAT("00");

    try
    {
      // The length goes on the wire as a signed 32-bit int, and the server must echo exactly that
      // value back.
      int sendSize = (int)GenericOUT.getStreamFileLength(stmfName);
      byte[] buffer = new byte[BUFFSIZE];
      int repl;

	///////////////////////////////////////////////////////////
      // 1. FIRST SEND FILE SIZE AND EXPECT ECHO BACK
	  setStat("OUT","SEND STREAM SIZE");
      // Protocol step 1: send the size, then wait for the server to echo it, before any file data
      // goes out.
      sendInt(sendSize);
	  resetStat();

	  setStat("OUT","RECEIVE STREAM SIZE ACK");
      repl = readInt(RESPONSE_TIMEOUT_MS);
      resetStat();
      
      // Any reply other than the echoed size stops the transfer before data is sent. A reply of -1
      // gets its own message, carrying the server address.
      if (repl != sendSize) {
      	// Unexpected response, cancel and return
		CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00"));
        CTLSF.setSSTA().move("MSG ");
        if (repl == -1) {
	        CTLSF.setMSID().moveLeftPad("XT_0043");
	        CTLSF.setMSGD().moveLeftPad(socket.getInetAddress()+":"+socket.getPort());
        } else {
	        CTLSF.setMSID().moveLeftPad("CR_0102");
        }
        CTLSF.UPDAT("00");
      	return false;

      }

	  ///////////////////////////////////////////////////////////
      // 2. SEND ACTUAL FILE DATA
	  setStat("OUT","SEND STREAM DATA");
   	  int fileLen = sendSize;
   	  
      while (fileLen > 0)
      {
         // The file goes out in chunks of at most BUFFSIZE bytes. For example, 2500 bytes are sent
         // as 1024, 1024 and 452.
         int nrBytes = (fileLen > BUFFSIZE) ? BUFFSIZE : fileLen;
         fileLen -= nrBytes;
         
         // Write nrBytes to the buffer
         int nrRead = 0;
         // A single read may return fewer bytes than asked for, so reading repeats until the chunk
         // is full.
         while (nrRead < nrBytes) {
        	 nrRead += fis.read( buffer , nrRead , (nrBytes - nrRead) );
        	}
         sendBytes(buffer, 0, nrBytes);
      }
      resetStat();

	  ///////////////////////////////////////////////////////////
      // 3. RECEIVE ACKNOWLEDGEMENT
	  setStat("OUT","RECEIVE STREAM DONE ACK");
      repl = readInt(RESPONSE_TIMEOUT_MS);
      resetStat();

      // The server signals a complete transfer with 0; any other value is recorded as CR_0103.
      if (repl == 0)
      {
      	// Everything OK!
        return true;
      }
      else
      {
      	// Transfer went wrong
        /** update status file with error message */
		CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00"));
        CTLSF.setSSTA().move("MSG ");
        CTLSF.setMSID().moveLeftPad("CR_0103");
        CTLSF.UPDAT("00");	  
        return false;
      }
    }
    catch (Exception e)
    {
		KQLOG.W("CSNDSTMF: Exception while sending stream (current status='"+getCurrentStat()+"'): " + e);
        resetStat();
        
        /** update status file with error message */
		CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00"));
        CTLSF.setSSTA().move("MSG ");
        CTLSF.setMSID().moveLeftPad("CR_0026");
        CTLSF.UPDAT("00");
        return false;
	}
  }

  /**
   * Sends a 32bit Int through the socket stream
   * @param value
   * @throws IOException
   */
  private void sendInt(int value) throws IOException
  {
    ByteArrayOutputStream bytestream = new ByteArrayOutputStream(4);
    DataOutputStream out = new DataOutputStream(bytestream);

    // writeInt is big-endian, so for example 2500 goes out as the bytes 00 00 09 C4.
    out.writeInt(value);

    socOutputStream.write(bytestream.toByteArray(),0,4);
    // Flushed at once because the buffered stream would otherwise hold the 4 bytes, and the server
    // could not echo the size.
    socOutputStream.flush();
  }

  /**
   * reads an integer from the socket
   * @param timeoutMs
   * @return the integer read
   * @throws IOException
   */
  private int readInt(int timeoutMs) throws IOException
  {
	int oldTimeout = -1;
	// A timeout of zero or less leaves the socket timeout unchanged. Otherwise the previous
	// timeout is restored after a successful read.
	if (timeoutMs > 0) {
		oldTimeout = socket.getSoTimeout();
		socket.setSoTimeout(timeoutMs);
	}
    int result = socInputStream.readInt();
	if (timeoutMs > 0) {
		socket.setSoTimeout(oldTimeout);
	}
    return result;
  }

  /**
   * sends byte content
   * @param b
   * @param offs
   * @param len
   * @throws IOException
   */
	private void sendBytes(byte[] b, int offs, int len) throws IOException
	{
		socOutputStream.write(b, offs, len);
		socOutputStream.flush();
	}

  /**
   * Deprecated interactive test
   * @param out
   * @param ip
   * @param port
   * @param trace
   */
  public void sendInteractive(PipedWriter out, String ip, int port, boolean trace)
  {
  	// No data is sent here; the method only prints this notice.
  	println(out, "mvx.out.common.CSNDSTMF.sendInteractive is no longer supported.");
  	return;
  }

  /**
   * Helper for debug prints
   * @param out
   * @param msg
   */
  private void println(PipedWriter out, String msg)
  {
    if (out == null)
    {
      System.out.println(msg);
    }
    else
    {
      try
      {
        out.write(msg + '\n');
        out.flush();
      }
      catch (Exception e)
      {
        System.out.println(msg);
      }
    }
  }
  /**
   * Job status is only touched when both this flag and MvxJob.STAT are on.
   */
  private boolean statOn = true;
  private void setStat(String task, String status)
  {
  	if (statOn && MvxJob.STAT)
  	{
		MvxJob.currentMvxJob().setStatus(task,status);
   	}
  }
  private String getCurrentStat() {
      	if (statOn && MvxJob.STAT)
      	{
    		return MvxJob.currentMvxJob().getStatus();
       	}
      	// Returned when status tracking is off, so the log line still shows a value.
      	return "NULL";
    }
  private void resetStat()
  {
  	if (statOn && MvxJob.STAT)
  	{
		MvxJob.currentMvxJob().resetStatus();
   	}
  }
  

	/**
	 * CSNDSTMF main entry point, this is only a test function
	 */
	public static void main(String[] args)
	{
		if (args.length < 4 || args.length > 5)
		{
			System.out.println("Usage: java CSNDSTMF FILENAME IPADDR PORT CODEPAGE [trace]");
			System.out.println(" CODEPAGE - put '.' here to use the Movex.properties-setting");
			System.out.println(" trace - just put anything here to get traces");
			return;
		}

		File f = new File(args[0]);
		// The control record is null here, which is fine only because sendInteractive never uses
		// it.
		CSNDSTMF sender = new CSNDSTMF(null,f);
		// "." keeps the code page from the properties. An unsupported name is ignored, because
		// setCodePage then returns false.
		if (!args[3].equals(".")) sender.setCodePage(args[3]);
		
		sender.sendInteractive(null,args[1],Integer.parseInt(args[2]),args.length==5);
	}

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $";
}
