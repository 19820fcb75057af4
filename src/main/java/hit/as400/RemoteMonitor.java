/*
 * Command-line monitor that listens for UDP datagrams from the driver and prints one line per
 * connection or statement event. main checks the arguments, binds the socket and prints a banner,
 * then hands over to receive, which loops on the socket and passes each non-empty datagram to
 * decodePackage. decodePackage reads a fixed big-endian header, gives each driver instance a short
 * sequential label kept in static state, and prints according to the event type. count builds the
 * pluralised phrases used in those lines.
 */
package hit.as400;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

/**
 * Remote monitor class.  Listens on a UDP port to events broadcasted
 * by the driver and prints them.
 */
public class RemoteMonitor
{
  /**
   * Printed in the banner as "V1.10.b10".
   */
  public static final int majorVersion            = 1;
  public static final int minorVersion            = 10;
  public static final int buildVersion            = 10;
  /**
   * Compared with the event type int that starts 20 bytes into each datagram.
   */
  public static final int NEW_CONNECTION          = 1;
  public static final int CLOSE_CONNECTION        = 2;
  public static final int EXECUTED_SQL            = 3;

  /**
   * Maps each instance value seen to its label "1", "2", ...; entries are only ever added, and
   * instCount holds the last label given.
   */
  public static Hashtable instHash                = new Hashtable();
  public static long      instCount               = 0;
  public static boolean   noStmntInfo             = false;


  /**
   * Module entry point.
   */
  public static void main(String[] args)
  {
    int port = 0;
    DatagramSocket recv_socket = null;

    if (args.length < 1)
	{
          System.out.println("Missing <listening-port> parameter");
            System.out.println("Usage: java RemoteMonitor <listening-port> [-ns]");
            System.out.println("   where -ns is to suppress statements information");
          System.exit(0);
        }

    // Only the second argument is checked, case-insensitively; any further arguments are ignored.
    if(args.length > 1)
    {
      if(args[1].equalsIgnoreCase("-NS"))
        noStmntInfo = true;

    }

    try
    {
	  // A non-numeric port and a port below one both end up in the catch and exit.
	  port = Integer.parseInt(args[0]);
	  if(port < 1)
          throw new Exception("Port number must be greater than zero.");
        }
      catch(Exception e)
	  {
	  System.out.println("Invalid port number, " + e);
	  System.exit(0);
		  }

    try
    {
	  recv_socket = new DatagramSocket(port);
	}
    catch(BindException be)
    {
      System.out.println(be);
	  System.out.println("Make sure the specified port number is not being used by another application.");
	  System.exit(0);
	}
    catch(Exception e)
	{
	  // Also catches the IllegalArgumentException for a port above 65535.
	  System.out.println(e);
	  System.exit(0);
	}

    System.out.println("HiT JDBC Remote Monitor V" + majorVersion + "." +
                       minorVersion + ".b" + buildVersion);
    Timestamp tsNow = new Timestamp(new Date().getTime());
    System.out.println(tsNow);
    System.out.println("Monitoring on port " + port + "...");
    if(noStmntInfo)
      System.out.println("Statements information will be suppressed.");
    // Blocks the main thread; returns only once the socket is closed.
    receive(recv_socket);
  }

  /**
   * Receives and prints the datagrams that arrive on the socket until it is closed.
   */
  public static void receive(DatagramSocket recv_socket)
  {
  // A datagram longer than 8192 bytes is cut to this size, and decodePackage then drops it because
  // its declared length no longer matches.
  byte []buffer = new byte[8192];
  DatagramPacket recv_packet =
        new DatagramPacket(buffer, buffer.length);

    byte []datagram = null;

    while(!recv_socket.isClosed())
    {
	try
        {
          // receive shrinks the packet length to the last datagram's size, so without this reset a
          // later, longer datagram would be cut to that size.
          recv_packet.setLength(buffer.length);  //to reset the buffer to new size
          recv_socket.receive(recv_packet);

  	      // Copying only the received bytes lets decodePackage compare the declared length with
  	      // the true datagram size.
  	      datagram = new byte[recv_packet.getLength()];
	      if(datagram.length == 0)
	        continue;

	      System.arraycopy(buffer, 0, datagram, 0,
                               datagram.length);
          decodePackage(datagram);
        }
	catch(Exception e)
        {
	  // A failure on one datagram is printed and the loop keeps listening until the socket is closed.
	  System.out.println("Exception: " + e);
        }
      }
    }

  /**
   * Big-endian layout read by DataInputStream: int total length, long instance, long sequence number, int
   * event type, int connection count, long connection id, long statement id (the sequence of all
   * connections), long statement count (this connection's operations).
   * That is a 52-byte header. NEW_CONNECTION adds an int length followed by that many bytes.
   */
  public static void decodePackage(byte[] data)
  {
    try
    {
      DataInputStream input = new DataInputStream(
                               new ByteArrayInputStream(data));
      // For example, a 9000-byte datagram truncated to 8192 bytes still declares 9000 and is
      // ignored.
      int len = input.readInt();
      if (len != data.length)
        return;

      Long instObj = new Long(input.readLong());
      long sequenceNumber = input.readLong();
      String instKey = null;

      int eventType = input.readInt();

      // This filter runs before the label lookup, so with -ns an instance that sends only
      // statement events never gets a label.
      if(noStmntInfo && eventType == EXECUTED_SQL)
        return;

      instKey = (String)instHash.get(instObj);

      // The first datagram from a new instance value takes the next label, so the first driver
      // prints as "drv-1" and the second as "drv-2".
      if(instKey == null)
      {
        instCount++;
        instKey = String.valueOf(instCount);
        instHash.put(instObj, instKey);
      }

      // All four fields are read for every event type, so a datagram shorter than the 52-byte
      // header ends in the catch below.
      int connCount = input.readInt();
      long connId = input.readLong();
      long stmtId = input.readLong();
      long stmtCount = input.readLong();
      Timestamp tsNow = null;

      switch (eventType)
      {
        case CLOSE_CONNECTION:
        {
          tsNow = new Timestamp(new Date().getTime());
          System.out.println("[drv-" + instKey + "][" + tsNow + "] " +
                             count(connCount,
                             "active connection") + ", CLOSED connection #" +
                                   connId + "");
          return;
        }

        case NEW_CONNECTION:
        {
          tsNow = new Timestamp(new Date().getTime());
          // The payload bytes become a string with the platform default charset.
          len = input.readInt();
          byte[] b = new byte[len];
          input.read(b, 0, b.length);
          String libraries = new String(b);
          System.out.println("[drv-" + instKey + "][" + tsNow + "] " +
                           count(connCount,
                           "active connection") + ", NEW connection #" +
                                   connId + ", rdb=" + libraries);
          return;
      }
        case EXECUTED_SQL:
        {
          tsNow = new Timestamp(new Date().getTime());
          // stmtCount is this connection's count, while stmtId is printed as the total across all
          // connections.
          System.out.println("[drv-" + instKey + "][" + tsNow + "] conn #" +
                             connId + " executed " +
                             count(stmtCount, "stmnt") + " (all: " +
                             (stmtId) + ")");
          return;
        }
      }

      // Reached only for an unknown event type, and prints a blank line.
      System.out.println();
    }
    catch (Exception ex)
    {
      // Read errors go to the DriverManager log, which prints only when a log writer is set, so
      // they stay off standard output.
      DriverManager.println("[hitas400] decodePackage(), exception: " + ex);
    }
  }

  /**
   * The "s" is added only above one: 0 gives "0 stmnt", 1 gives "1 active connection" and 2 gives
   * "2 active connections".
   */
  public static String count(long i, String s)
  {
    String toStr = i + " " + s;
    if (i > 1)
      toStr += "s";

    return toStr;

  }
}
