package mvx.os;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

/**
 *  An extended class from ServerSocket that is able to receive secure connections. 
 */

public class MvxServerSocket extends ServerSocket 
{
  /**
   * Handed to every accepted MvxSocket. It is null when one of the first two constructors is used.
   */
  private Set certs = null;	
  private int serverSocketType;
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
  
 /** 
   * Creates a MVXServerSocket that listens at the specified port. If the port number
   * is set to 0, the system will assign an arbitrary port number.
   *
   * @param socketType
   * @param port the port to listen at.
   *
   */
  public MvxServerSocket (int socketType, int port) throws IOException
  {
    super(port);
    serverSocketType = socketType;
  }  

   /** 
    * Creates a MVXServerSocket that listens at the specified port. If the port number
    * is set to 0, the system will assign an arbitrary port number.
    *
    * @param socketType 
    * @param port the port to listen at.
    * @param backlog the maximum number of clients that are allowed to be queued for
    * connections.
    */  
   
  public MvxServerSocket (int socketType, int port, int backlog) throws IOException
  {
    super(port, backlog);
    serverSocketType = socketType;
    
  }
  
   /** 
    * Creates a MVXServerSocket that listens at the specified port. If the port number
    * is set to 0, the system will assign an arbitrary port number.
    *
    * @param socketType
    * @param certs the certificates passed on to every accepted MvxSocket.
    * @param port the port to listen at.
    * @param backlog the maximum number of clients that are allowed to be queued for
    * connections.
    */
      
  public MvxServerSocket (int socketType, Set certs, int port, int backlog) throws IOException
  {
    super(port, backlog);
    serverSocketType = socketType;
    this.certs = certs;
  }

  /** 
    * Listens for connections and returns the established connection as an MvxSocket
    * once an incoming connection is accepted.
    *
    * @return the connection that was accepted.
    */
    
   public Socket accept() throws IOException
   {
      // The MvxSocket is created before implAccept so that the accepted connection is bound into
      // it. Its streams are opened only after the connection exists.
      MvxSocket s = new MvxSocket(serverSocketType,certs);

      implAccept(s);
      s.openStreams();
      // Declared as Socket but always an MvxSocket, so callers can cast the result.
      return s;  
   }



}
