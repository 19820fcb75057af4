package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.as400.As400DefaultConfig;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** J3: connect, log in and close through As400Connection against the stand-in host server. */
class ConnectTest
{
	@Test
	void systemNamingFindsFilesThroughTheLibraryListInTheClientCcsid() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J3A,J3B;naming=system;ccsid=500;connection_timeout=5");
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE J3B/NAMES (N VARCHAR(10))");
		st.executeUpdate("INSERT INTO NAMES VALUES ('a[b]!|')");
		st.executeUpdate("CREATE TABLE HOME (H INT)");
		ResultSet rs = st.executeQuery("SELECT N FROM J3B/NAMES, J3A/HOME");
		assertFalse(rs.next());
		rs = st.executeQuery("SELECT N FROM NAMES");
		assertTrue(rs.next());
		assertEquals("a[b]!|", rs.getString(1));
		con.close();
		assertTrue(con.isClosed());
	}

	@Test
	void theBaseConnectionKeepsItsConnectionInfo() throws SQLException
	{
		ConnectionInfo info = new ConnectionInfo(TestHost.url(""), new java.util.Properties());
		assertSame(info, new AS400Connection(null, info).getConnectionInfo());
	}

	@Test
	void sqlNamingUsesTheFirstLibraryAsDefaultSchema() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J3C;naming=sql");
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE T (N INT)");
		assertEquals(1, st.executeUpdate("INSERT INTO J3C.T VALUES (7)"));
		SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT N FROM J3C/T"));
		assertTrue(e.getSQLState().startsWith("42"), e.getSQLState());
		con.close();
	}

	@Test
	void traceFileGetsTheTrace() throws Exception
	{
		File trace = File.createTempFile("j3trace", ".trc");
		assertNull(DriverManager.getLogWriter());
		try
		{
			TestHost.connect("trace_file=" + trace + ";trace_level=5").close();
			DriverManager.getLogWriter().flush();
		}
		finally
		{
			PrintWriter w = DriverManager.getLogWriter();
			DriverManager.setLogWriter(null);
			if (w != null)
				w.close();
		}
		String text = Files.readString(trace.toPath());
		assertTrue(text.contains("OPEN CONNECTION"), text);
		assertTrue(text.contains("V5R4M0"), text);
		trace.delete();
	}

	public static class Config extends As400DefaultConfig
	{
		static Connection initialized;

		public Config()
		{
			password = "test";
		}

		public void initializeConnection(Connection connection) throws SQLException
		{
			connection.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS J3D.FROMHOOK (N INT)");
			initialized = connection;
		}
	}

	@Test
	void configClassHookRunsOnTheLoggedInConnection() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J3D;config_class=" + Config.class.getName());
		assertSame(con, Config.initialized);
		assertFalse(con.createStatement().executeQuery("SELECT N FROM FROMHOOK").next());
		con.close();
		TestHost.connect(TestHost.url("libraries=J3D;config_class=" + Config.class.getName()), null).close();
	}

	@Test
	void wrongPasswordIsRefused()
	{
		SQLException e = assertThrows(SQLException.class, () -> TestHost.connect(TestHost.url(""), "wrong"));
		assertEquals("08004", e.getSQLState());
	}

	@Test
	void connectionTimeoutEndsASilentLogin() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			long start = System.currentTimeMillis();
			assertThrows(SQLException.class,
				() -> TestHost.connect("jdbc:as400://127.0.0.1:" + silent.getLocalPort() + ";connection_timeout=1", "test"));
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
	}
}
