package hit.as400;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import hit.as400sql.AS400Connection;
import hit.as400sql.As400Connection;
import hit.as400sql.TestHost;

class RemoteMonitorTest {

  ByteArrayOutputStream printed = new ByteArrayOutputStream();

  void await(String text) throws InterruptedException {
    for (int i = 0; i < 100 && !printed.toString().contains(text); i++)
      Thread.sleep(50);
    assertTrue(printed.toString().contains(text), text + " not in:\n" + printed);
  }

  // J17: a connection with remote_monitor_address sends its open, operation and close events, and the
  // monitor's receiving loop prints them; with -ns the statement events are left out.
  @Test
  void printsTheEventsOfAConnectionAndItsStatements() throws Exception {
    DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true));
    Thread monitor = new Thread(() -> RemoteMonitor.receive(socket));
    monitor.start();
    try {
      String address = "remote_monitor_address=127.0.0.1:" + socket.getLocalPort();
      // A connection refused at login is never counted: its close from finalize sends nothing.
      assertThrows(SQLException.class, () -> TestHost.connect(TestHost.url(address), "wrong"));
      System.gc();
      System.runFinalization();
      RemoteMonitor.noStmntInfo = true; // as "-ns" sets it
      As400Connection con = TestHost.connect(address + ";libraries=MONA");
      Statement st = con.createStatement();
      st.executeUpdate("CREATE TABLE T (N INT)");
      st.executeUpdate("INSERT INTO T VALUES (1)");
      con.close();
      await("CLOSED connection #" + con.getConnectionId());
      assertFalse(printed.toString().contains("conn #" + con.getConnectionId() + " "), printed.toString());

      RemoteMonitor.noStmntInfo = false;
      con = TestHost.connect(address + ";libraries=MONB,MONC");
      long id = con.getConnectionId();
      int open = AS400Connection.getOpenCount();
      await(RemoteMonitor.count(open, "active connection") + ", NEW connection #" + id + ", rdb=MONB,MONC");
      st = con.createStatement();
      st.executeUpdate("CREATE TABLE T (N INT)");
      st.executeUpdate("INSERT INTO T VALUES (1)");
      st.executeQuery("SELECT N FROM T").close(); // a query and a CALL count as statements too
      st.execute("CALL ABS(-2)");
      long all = AS400Connection.getSequence();
      con.close();
      await("conn #" + id + " executed 1 stmnt (all: " + (all - 3) + ")");
      await("conn #" + id + " executed 4 stmnts (all: " + all + ")");
      await(RemoteMonitor.count(open - 1, "active connection") + ", CLOSED connection #" + id);
      assertFalse(printed.toString().contains("CLOSED connection #0"), printed.toString());
    } finally {
      socket.close();
      monitor.join(5000);
      System.setOut(out);
      hit.as400sql.RemoteMonitor.socket.close();
      hit.as400sql.RemoteMonitor.socket = null;
    }
    assertFalse(monitor.isAlive());
  }
}
