package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J4: statements through As400Connection against the stand-in host server. */
class StatementTest
{
	static As400Connection con;

	@BeforeAll
	static void connect() throws SQLException
	{
		con = TestHost.connect("libraries=J4");
	}

	@AfterAll
	static void close() throws SQLException
	{
		con.close();
	}

	@Test
	void ddlAndDmlGiveTheirUpdateCounts() throws SQLException
	{
		Statement st = con.createStatement();
		assertEquals(0, st.executeUpdate("CREATE TABLE COUNTS (N INT)"));
		assertEquals(3, st.executeUpdate("INSERT INTO COUNTS VALUES (1), (2), (3)"));
		assertEquals(2, st.executeUpdate("UPDATE COUNTS SET N = N + 10 WHERE N > 1"));
		assertFalse(st.execute("DELETE FROM COUNTS WHERE N = 1"));
		assertEquals(1, st.getUpdateCount());
		assertThrows(SQLException.class, () -> st.execute("DELETE FROM NOSUCH"));
		assertEquals(-1, st.getUpdateCount());   // not the last DELETE's 1
		st.addBatch("INSERT INTO COUNTS VALUES (4)");
		st.addBatch("DELETE FROM COUNTS WHERE N > 10");
		assertArrayEquals(new int[] { 1, 2 }, st.executeBatch());
		st.addBatch("INSERT INTO COUNTS VALUES (5)");
		st.addBatch("INSERT INTO NOSUCH VALUES (5)");
		assertArrayEquals(new int[] { 1 }, assertThrows(BatchUpdateException.class, st::executeBatch).getUpdateCounts());
		st.addBatch("DELETE FROM COUNTS WHERE N = 5");
		assertArrayEquals(new int[] { 1 }, st.executeBatch());
		st.close();
	}

	@Test
	void queryReadsEveryDecodedTypeAndNulls() throws Exception
	{
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE TYPES (C CHAR(5), V VARCHAR(20), D DECIMAL(9,2), N NUMERIC(7,3), S SMALLINT,"
			+ " I INTEGER, R REAL, F DOUBLE, DA DATE, TI TIME, TS TIMESTAMP)");
		st.executeUpdate("INSERT INTO TYPES VALUES ('ab', 'text', -1234567.89, -12.5, -32768, 2147483647, 1.5, -2.25,"
			+ " '2001-02-03', '04:05:06', '2001-02-03-04.05.06.123456')");
		st.executeUpdate("INSERT INTO TYPES (C) VALUES (NULL)");
		ResultSet rs = st.executeQuery("SELECT * FROM TYPES ORDER BY C NULLS LAST");
		assertTrue(rs.next());
		assertEquals("ab   ", rs.getString(1));
		assertEquals("text", rs.getString("V"));
		assertEquals("text", new BufferedReader(rs.getCharacterStream(2)).readLine());
		assertEquals(new BigDecimal("-1234567.89"), rs.getBigDecimal(3));
		assertEquals(new BigDecimal("-12.500"), rs.getBigDecimal(4));
		assertEquals(-32768, rs.getShort(5));
		assertEquals(2147483647, rs.getInt(6));
		assertEquals(1.5f, rs.getFloat(7));
		assertEquals(-2.25, rs.getDouble(8));
		assertEquals(Date.valueOf("2001-02-03"), rs.getDate(9));
		assertEquals(Time.valueOf("04:05:06"), rs.getTime(10));
		assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.123456"), rs.getTimestamp(11));
		assertTrue(rs.next());
		for (int i = 1; i <= 11; i++)
		{
			assertNull(rs.getObject(i));
			assertTrue(rs.wasNull());
		}
		assertNull(rs.getCharacterStream(2));
		assertFalse(rs.next());
		assertFalse(st.getMoreResults());
		assertEquals(-1, st.getUpdateCount());
		rs = st.executeQuery("SELECT CAST(9000000000123 AS BIGINT), CAST(5E9 AS DOUBLE), CAST('' AS VARCHAR(5)),"
			+ " CAST(0.1 AS REAL), CAST(X'' AS VARBINARY(5)) FROM TYPES WHERE F < 0");
		assertTrue(rs.next());
		assertEquals(9000000000123L, rs.getLong(1));
		assertEquals(5000000000L, rs.getLong(2));
		assertEquals("", rs.getObject(3));
		assertEquals("0.1", rs.getString(4));
		assertEquals(-1, rs.getCharacterStream(3).read());
		assertArrayEquals(new byte[0], rs.getBytes(5));
		assertTrue(st.executeQuery("WITH T (K) AS (SELECT C FROM TYPES) SELECT K FROM T").next());
		st.close();
	}

	@Test
	void aBigintColumnOfTheHostReadsItsEightBytes() throws Exception
	{
		// The stand-in sends BIGINT as DECIMAL(19,0); a host's BIGINT column is type 492 (493 when nullable).
		ColumnMetaData md = new ColumnMetaData("B", 493, 8, 0, 19, 0, 0, 0, false, 37, 0, 0);
		assertEquals(java.sql.Types.BIGINT, md.getColumnType());
		assertEquals("java.lang.Long", md.getClassName());
		byte[] data = java.nio.ByteBuffer.allocate(8).putLong(-1234567890123456789L).array();
		As400Entry e = new As400Entry(md, new As400InputStream(data), (byte) 0, (As400Statement) con.createStatement());
		assertEquals(-1234567890123456789L, e.getLong());
		assertEquals(-1234567890123456789L, e.getObject());
		assertEquals("-1234567890123456789", e.getString());
		assertEquals(new BigDecimal("-1234567890123456789"), e.getBigDecimal(0));
	}

	@Test
	void maxRowsAndOneRowBlocksStopWhereTheyShould() throws SQLException
	{
		As400Connection small = TestHost.connect("libraries=J4;fetch_block_size=0");
		Statement st = small.createStatement();
		st.executeUpdate("CREATE TABLE ROWS5 AS SELECT X FROM SYSTEM_RANGE(1, 5)");
		ResultSet rs = st.executeQuery("SELECT X FROM ROWS5 ORDER BY X");
		for (int i = 1; i <= 5; i++)
		{
			assertTrue(rs.next());
			assertEquals(i, rs.getInt(1));
		}
		assertFalse(rs.next());
		st.setMaxRows(2);
		rs = st.executeQuery("SELECT X FROM ROWS5");
		assertTrue(rs.next());
		assertTrue(rs.next());
		assertFalse(rs.next());
		small.close();
	}

	@Test
	void escapesTranslateToSqlTheServerRuns() throws SQLException
	{
		assertEquals("SELECT '2001-02-03-04.05.06.000000'", con.nativeSQL("SELECT {ts '2001-02-03 04:05:06'}"));
		assertEquals("SELECT YEAR('2001-02-03')", con.nativeSQL("SELECT {fn YEAR({d '2001-02-03'})}"));
		assertEquals("SELECT SUBSTR(CONCAT('a,b','c'),1,2)", con.nativeSQL("SELECT {fn LEFT({fn CONCAT('a,b','c')},2)}"));
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> assertEquals("SELECT TRANSLATE('50%1 off')", con.nativeSQL("SELECT {fn UCASE('50%1 off')}")));
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE ESC (D DATE, T TIME, TS TIMESTAMP, S VARCHAR(10))");
		st.executeUpdate("INSERT INTO ESC VALUES ({d '2001-08-15'}, {t '04:05:06'}, {ts '2001-02-03 04:05:06.5'}, 'ab_def')");
		ResultSet rs = st.executeQuery("SELECT {fn QUARTER(D)}, {fn WEEK(D)}, {fn INSERT(S, 2, 3, 'X')}, {fn UCASE(S)},"
			+ " {fn DAYOFWEEK(D)}, {fn ABS(-5)}, {fn USER()} FROM ESC WHERE TS = {ts '2001-02-03 04:05:06.500000'} AND T = {t '04:05:06'}"
			+ " AND S LIKE 'ab\\_%' {escape '\\'} AND D = {d '2001-08-15'}");
		assertTrue(rs.next());
		assertEquals(3, rs.getInt(1));
		assertEquals(33, rs.getInt(2));
		assertEquals("aXef", rs.getString(3));
		assertEquals("AB_DEF", rs.getString(4));
		assertEquals(4, rs.getInt(5));
		assertEquals(5, rs.getInt(6));
		assertEquals("TEST", rs.getString(7));
		st.setEscapeProcessing(false);
		st.execute("CREATE ALIAS J4RS AS $$ java.sql.ResultSet rs(java.sql.Connection c) throws java.sql.SQLException {"
			+ " return c.createStatement().executeQuery(\"SELECT 'made' FROM SYSTEM_RANGE(1, 2)\"); } $$");
		st.setEscapeProcessing(true);
		assertTrue(st.execute("{call J4RS()}"));
		rs = st.getResultSet();
		assertTrue(rs.next());
		assertEquals("made", rs.getString(1));
		assertTrue(rs.next());
		assertFalse(rs.next());
		assertFalse(st.getMoreResults());
		st.close();
	}

	@Test
	void sqlErrorCarriesTheServersStateCodeAndText() throws SQLException
	{
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE ERRORS (N INT)");
		SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM NOSUCHTABLE"));
		assertEquals("42S02", e.getSQLState());
		assertEquals(-42102, e.getErrorCode());
		assertTrue(e.getMessage().startsWith("[PREPDESC]") && e.getMessage().contains("NOSUCHTABLE"), e.getMessage());
		e = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO NOSUCHTABLE VALUES (1)"));
		assertTrue(e.getMessage().startsWith("[EXECIMM]"), e.getMessage());
		assertEquals(1, st.executeUpdate("INSERT INTO ERRORS VALUES (1)"));
		st.close();
	}

	@Test
	void replyParametersAfterAShortSqlcaAnd3809StillParse() throws Exception
	{
		ByteBuffer b = ByteBuffer.allocate(40 + 10 + 10 + 9);
		b.putInt(b.capacity()).position(40);
		b.putInt(10).putShort((short)0x3807).putInt(0x01020304);   // an SQLCA of 4 bytes
		b.putInt(10).putShort((short)0x3809).putInt(0x05060708);
		b.putInt(9).putShort((short)0x3806).put(new byte[] { 1, 2, 3 });   // result data
		As400InputStream in = new As400InputStream();
		in.stream = new DataInputStream(new ByteArrayInputStream(b.array()));
		DbServerReply reply = new DbServerReply(in, (As400Statement)con.createStatement());
		assertEquals(0, reply.getServerReply());
		assertArrayEquals(new byte[] { 1, 2, 3 }, reply.getResultData());
	}

	@Test
	void aReplyBufferReadToItsEndGivesMinusOneAndEof() throws Exception
	{
		As400InputStream in = new As400InputStream(new byte[] { 1, 2, 3 });
		byte[] b = new byte[4];
		assertEquals(3, in.read(b, 0, 4));
		assertEquals(-1, in.read(b, 0, 4));
		assertThrows(EOFException.class, () -> in.readFully(b, 0, 1));
	}

	@Test
	void sumOfADoubleColumnKeepsItsFraction() throws SQLException
	{
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE SUMS (F DOUBLE)");
		st.executeUpdate("INSERT INTO SUMS VALUES (628), (0.5)");
		ResultSet rs = st.executeQuery("SELECT SUM(F) FROM SUMS");
		assertTrue(rs.next());
		assertEquals(628.5, rs.getDouble(1));
		st.close();
	}
}
