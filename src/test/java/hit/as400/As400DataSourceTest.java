package hit.as400;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import hit.as400sql.As400Connection;
import hit.as400sql.ConnectionInfo;
import hit.as400sql.TestHost;

class As400DataSourceTest {

  // J18: the URL that the data source builds from its properties, taken behind the licence check as
  // the driver takes it, logs in with its user and password and finds the tables in its libraries;
  // credentials passed to getConnection replace its own.
  @Test
  void itsUrlConnectsAndRunsAQuery() throws Exception {
    As400DataSource ds = new As400DataSource();
    ds.setServerName("127.0.0.1");
    ds.setPortNumber(TestHost.server().port);
    ds.setDatabaseName("DSA,DSB");
    ds.setUser("test");
    ds.setPassword("test");
    ds.setConnectionOptions("naming=system;ccsid=500");
    ds.constructURL();
    As400Connection con = new As400Connection(new As400Driver(), new ConnectionInfo(ds.getURL(), ds.passwordProperty(null))) { public void checkLicense() {} };
    assertEquals(500, con.ccsid);
    Statement st = con.createStatement();
    st.executeUpdate("CREATE TABLE DSB/ITEMS (N INT)");
    st.executeUpdate("INSERT INTO ITEMS VALUES (7)");
    ResultSet rs = st.executeQuery("SELECT N FROM ITEMS");
    assertTrue(rs.next());
    assertEquals(7, rs.getInt(1));
    con.close();
    ds.setPassword("wrong");
    As400Driver behind = new As400Driver() {
      public Connection newConnection(ConnectionInfo ci) throws SQLException { return new As400Connection(this, ci) { public void checkLicense() {} }; }
    };
    try (Connection c = ds.getConnection("test", "test")) {
      assertEquals("TEST", c.getMetaData().getUserName());
    } finally {
      DriverManager.deregisterDriver(behind);
    }
  }

  // The password stays out of the URL, which getURL shows and the driver manager logs.
  @Test
  void passwordStaysOutOfTheUrlAndTheDriverManagerLog() throws Exception {
    As400DataSource ds = new As400DataSource();
    ds.setServerName("127.0.0.1");
    ds.setPortNumber(TestHost.server().port);
    ds.setUser("test");
    ds.setPassword("secret");
    StringWriter log = new StringWriter();
    DriverManager.setLogWriter(new PrintWriter(log));
    try {
      assertThrows(SQLException.class, () -> ds.getConnection());
    } finally {
      DriverManager.setLogWriter(null);
    }
    assertTrue(log.toString().contains(ds.getURL()), log.toString());
    assertFalse(log.toString().contains("secret"), log.toString());
  }

  // The default config's SSL flag is a YES/NO flag, off.
  @Test
  void defaultConfigLeavesSslOff() {
    assertEquals("NO", new As400DefaultConfig().getUseSSL());
  }
}
