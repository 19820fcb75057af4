package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.as400io.CompressedInputStream;
import hit.as400io.CompressedOutputStream;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** J14 (RLE-compressed requests) and J15 (options compress and http) against the stand-in host server. */
class WireOptionsTest
{
	@Test
	void longStatementGoesRleCompressedAndRunsTheSame() throws SQLException
	{
		StringWriter log = new StringWriter();
		DriverManager.setLogWriter(new PrintWriter(log));
		String text = "ab".repeat(700);
		try
		{
			As400Connection con = TestHost.connect("libraries=J14;trace_level=4");
			Statement st = con.createStatement();
			st.executeUpdate("CREATE TABLE LONGTEXT (T VARCHAR(2000))");
			Statement insert = con.createStatement();
			assertEquals(1, insert.executeUpdate("INSERT INTO LONGTEXT VALUES ('" + text + "')"));
			ResultSet rs = st.executeQuery("SELECT T FROM LONGTEXT WHERE T = '" + text + "'");
			assertTrue(rs.next());
			assertEquals(text, rs.getString(1));
			con.close();
		}
		finally
		{
			DriverManager.setLogWriter(null);
		}
		assertTrue(log.toString().contains("BYTES (COMPRESSED) TO SERVER"));
	}

	@Test
	void compressOptionSendsBothWaysInLzssBlocks() throws SQLException
	{
		As400Connection con = TestHost.connect("options=compress");
		assertTrue(con.network.getInputStream() instanceof CompressedInputStream);
		assertTrue(con.network.getOutputStream() instanceof CompressedOutputStream);
		ResultSet rs = con.createStatement().executeQuery("SELECT X, CAST('row ' || X AS VARCHAR(20)) FROM SYSTEM_RANGE(1, 3000)");
		int n = 0;
		while (rs.next())
			assertEquals("row " + ++n, rs.getString(2));
		assertEquals(3000, n);
		con.close();
	}

	@Test
	void httpOptionSendsThePreambleFirst() throws SQLException
	{
		As400Connection con = TestHost.connect("options=http");
		ResultSet rs = con.createStatement().executeQuery("SELECT 'through http' FROM SYSTEM_RANGE(1, 1)");
		assertTrue(rs.next());
		assertEquals("through http", rs.getString(1));
		con.close();
	}
}
