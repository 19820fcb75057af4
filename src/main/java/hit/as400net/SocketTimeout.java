package hit.as400net;

import java.net.Socket;
import java.net.SocketException;
import java.sql.DriverManager;

/**
		Purpose:  Sets a read timeout on a connection's socket so that we don't
		hang forever waiting on a response.
		Syntax:   java.net.Socket s = new java.net.Socket(server,port);
							SocketTimeout st = new SocketTimeout(s,timeout);
	*/
public class SocketTimeout
{
/**
 * Sets the given timeout (in milliseconds) on the socket; a failure is only logged.
 */
  public SocketTimeout(Socket socket, int idleTimeout)
  {
    try {
    	// A timeout of 0 makes reads block without limit. If setting it fails, the socket keeps
    	// its previous timeout and the failure is only logged.
    	socket.setSoTimeout(idleTimeout);
    }
    catch(SocketException e) {
    	DriverManager.println("Timeout on connection's socket cannot be set because " + e.getMessage());
    }
  }
}
