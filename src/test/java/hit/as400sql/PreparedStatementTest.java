package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.BatchUpdateException;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** J5: prepared statements through As400Connection against the stand-in host server. */
class PreparedStatementTest
{
	@Test
	void parametersOfEachTypeNullsBatchAndMetaData() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J5");
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE ITEMS (C CHAR(5), V VARCHAR(20), D DECIMAL(9,2), N NUMERIC(7,3), S SMALLINT,"
			+ " I INTEGER, R REAL, F DOUBLE, DA DATE, TI TIME, TS TIMESTAMP, B VARBINARY(4))");
		PreparedStatement ins = con.prepareStatement("INSERT INTO ITEMS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		ins.setString(1, "ab");
		ins.setString(2, "text");
		ins.setBigDecimal(3, new BigDecimal("-1234567.891"));
		ins.setBigDecimal(4, new BigDecimal("-12.5"));
		ins.setShort(5, (short)-32768);
		ins.setInt(6, 7);
		ins.setFloat(7, 1.5f);
		ins.setDouble(8, -2.25);
		ins.setDate(9, Date.valueOf("2001-02-03"));
		ins.setTime(10, Time.valueOf("04:05:06"));
		ins.setTimestamp(11, Timestamp.valueOf("2001-02-03 04:05:06.123456"));
		ins.setBytes(12, new byte[] { 1, (byte)0xFE });
		assertEquals(1, ins.executeUpdate());
		ins.clearParameters();
		for (int i = 1; i <= 12; i++)
			ins.setNull(i, Types.VARCHAR);
		assertEquals(1, ins.executeUpdate());
		for (int i = 1; i <= 2; i++)
		{
			ins.setObject(1, "b" + i);
			ins.setString(2, "batch");
			ins.setObject(3, new BigDecimal(i * 100));
			ins.setLong(4, i);
			ins.setObject(5, Short.valueOf((short)i));
			ins.setString(6, String.valueOf(10 + i));
			ins.setDouble(7, i);
			ins.setInt(8, i);
			for (int k = 9; k <= 12; k++)
				ins.setNull(k, Types.DATE);
			ins.addBatch();
		}
		assertArrayEquals(new int[] { 1, 1 }, ins.executeBatch());

		PreparedStatement q = con.prepareStatement("SELECT C, D, N, S, R, F, DA, TI, TS, B FROM ITEMS WHERE I >= ? AND V <> ? ORDER BY I");
		q.setInt(1, 7);
		q.setString(2, "none");
		ResultSet rs = q.executeQuery();
		assertTrue(rs.next());
		assertEquals("ab   ", rs.getString(1));
		assertEquals(new BigDecimal("-1234567.89"), rs.getBigDecimal(2));
		assertEquals(new BigDecimal("-12.500"), rs.getBigDecimal(3));
		assertEquals(-32768, rs.getShort(4));
		assertEquals(1.5f, rs.getFloat(5));
		assertEquals(-2.25, rs.getDouble(6));
		assertEquals(Date.valueOf("2001-02-03"), rs.getDate(7));
		assertEquals(Time.valueOf("04:05:06"), rs.getTime(8));
		assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.123456"), rs.getTimestamp(9));
		assertArrayEquals(new byte[] { 1, (byte)0xFE }, rs.getBytes(10));
		for (int i = 1; i <= 2; i++)
		{
			assertTrue(rs.next());
			assertEquals("b" + i + "   ", rs.getString(1));
			assertEquals(new BigDecimal(i * 100 + ".00"), rs.getBigDecimal(2));
			assertEquals(new BigDecimal(i + ".000"), rs.getBigDecimal(3));
			assertNull(rs.getDate(7));
		}
		assertFalse(rs.next());
		ResultSetMetaData md = q.getMetaData();
		assertEquals(10, md.getColumnCount());
		assertEquals("D", md.getColumnName(2));
		assertEquals(Types.DECIMAL, md.getColumnType(2));
		assertEquals(9, md.getPrecision(2));
		assertEquals(2, md.getScale(2));
		assertEquals("java.math.BigDecimal", md.getColumnClassName(2));   // the classes getObject gives
		assertEquals("java.lang.Float", md.getColumnClassName(5));
		assertEquals("java.sql.Date", md.getColumnClassName(7));

		ParameterMetaData pmd = ins.getParameterMetaData();
		assertEquals(12, pmd.getParameterCount());
		assertEquals(Types.NUMERIC, pmd.getParameterType(4));
		assertEquals(7, pmd.getPrecision(4));
		assertEquals(3, pmd.getScale(4));
		assertEquals(ParameterMetaData.parameterModeIn, pmd.getParameterMode(1));
		assertEquals(ParameterMetaData.parameterNullable, pmd.isNullable(6));

		PreparedStatement with = con.prepareStatement("WITH T (K) AS (SELECT I FROM ITEMS WHERE I > ?) SELECT COUNT(*) FROM T");
		with.setInt(1, 10);
		rs = with.executeQuery();
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));

		Calendar cal = Calendar.getInstance(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() - 5 * 3600000, "J5"));
		PreparedStatement at = con.prepareStatement("SELECT TS FROM ITEMS WHERE TS = ? AND TI = ?");
		at.setTimestamp(1, Timestamp.valueOf("2001-02-03 09:05:06.123456"), cal);
		at.setTime(2, Time.valueOf("09:05:06"), cal);
		rs = at.executeQuery();
		assertTrue(rs.next());
		assertEquals(Timestamp.valueOf("2001-02-03 09:05:06.123456"), rs.getTimestamp(1, cal));
		// A calendar zone on daylight saving time all year shifts by one hour less.
		Calendar summer = Calendar.getInstance(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() - 5 * 3600000, "J5S",
			Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, 0));
		at.setTimestamp(1, Timestamp.valueOf("2001-02-03 08:05:06.123456"), summer);
		at.setTime(2, Time.valueOf("08:05:06"), summer);
		assertTrue(at.executeQuery().next());
		at.setString(1, "2001-02-03 04:05:06.123456");
		at.setString(2, "04:05:06");
		assertTrue(at.executeQuery().next());
		PreparedStatement streams = con.prepareStatement("SELECT I FROM ITEMS WHERE V = ? AND V = ? AND C = ?");
		streams.setAsciiStream(1, new ByteArrayInputStream("text".getBytes()), 4);
		streams.setUnicodeStream(2, new ByteArrayInputStream("text".getBytes(StandardCharsets.UTF_16BE)), 8);
		streams.setCharacterStream(3, new java.io.StringReader("ab"), 2);
		assertTrue(streams.executeQuery().next());
		PreparedStatement objects = con.prepareStatement("SELECT C FROM ITEMS WHERE I = ? AND F = ? AND S = ?");
		objects.setObject(1, Integer.valueOf(11), Types.VARCHAR);
		objects.setObject(2, Integer.valueOf(1), Types.DOUBLE);
		objects.setObject(3, "1", Types.INTEGER);
		assertTrue(objects.executeQuery().next());
		at.setObject(1, "2001-02-03 04:05:06.123456", Types.TIMESTAMP);
		objects.setObject(3, Boolean.TRUE, Types.SMALLINT);
		assertTrue(at.executeQuery().next() && objects.executeQuery().next());
		PreparedStatement lobs = con.prepareStatement("SELECT I FROM ITEMS WHERE V = ? AND B = ?");
		lobs.setObject(1, "text", Types.CLOB);
		lobs.setObject(2, new byte[] { 1, (byte)0xFE }, Types.BLOB);
		assertTrue(lobs.executeQuery().next());

		SQLException e = assertThrows(SQLException.class, () -> ins.setBigDecimal(4, new BigDecimal("12345")));
		assertEquals("22003", e.getSQLState());
		assertEquals("22003", assertThrows(SQLException.class, () -> ins.setObject(6, 3000000000L, Types.INTEGER)).getSQLState());
		assertEquals("07001", assertThrows(SQLException.class, () -> ins.setInt(13, 1)).getSQLState());
		st.close();
		con.close();
	}

	// Zoned digits carry zone 0xF, and the last one the sign, as the String form gives them.
	@Test
	void zonedBytesOfABigIntegerCarryZoneAndSign()
	{
		assertArrayEquals(As400Util.toZonedBytes("42", 1), As400Util.toZonedBytes(java.math.BigInteger.valueOf(42)));
		assertArrayEquals(As400Util.toZonedBytes("42", -1), As400Util.toZonedBytes(java.math.BigInteger.valueOf(-42)));
	}

	@Test
	void aStreamShorterThanItsLengthSendsWhatItHolds() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J5");
		con.createStatement().executeUpdate("CREATE TABLE SHORTS (K INT, V VARCHAR(20), B VARBINARY(8), C CHAR(4))");
		PreparedStatement ins = con.prepareStatement("INSERT INTO SHORTS VALUES (?, ?, ?, ?)");
		ins.setInt(1, 1);
		ins.setAsciiStream(2, new ByteArrayInputStream("ab".getBytes()), 6);
		ins.setBinaryStream(3, new ByteArrayInputStream(new byte[] { 1, 2 }), 4);
		ins.setAsciiStream(4, new ByteArrayInputStream("ab".getBytes()), 3);
		ins.executeUpdate();
		ins.setInt(1, 2);
		ins.setUnicodeStream(2, new ByteArrayInputStream("cd".getBytes(StandardCharsets.UTF_16BE)), 8);
		ins.setNull(3, Types.VARBINARY);
		ins.setUnicodeStream(4, new ByteArrayInputStream("cd".getBytes(StandardCharsets.UTF_16BE)), 6);
		ins.executeUpdate();
		ins.setInt(1, 3);
		ins.setCharacterStream(2, new java.io.StringReader("ef"), 5);
		ins.executeUpdate();
		ResultSet rs = con.createStatement().executeQuery("SELECT V, B, C FROM SHORTS ORDER BY K");
		assertTrue(rs.next());
		assertEquals("ab", rs.getString(1));
		assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(2));
		assertEquals("ab  ", rs.getString(3));
		assertTrue(rs.next());
		assertEquals("cd", rs.getString(1));
		assertEquals("cd  ", rs.getString(3));
		assertTrue(rs.next());
		assertEquals("ef", rs.getString(1));
		con.close();
	}

	@Test
	void parameterDataOver32767BytesKeepsItsRowSize() throws Exception
	{
		Vector<As400Parameter> params = new Vector<>();
		for (int i = 1; i <= 2; i++)
			params.add(new As400Parameter(i, Types.VARCHAR, 20002, 20002, 0, 20000, 37, 240, 0, "P" + i, null, true, 0));
		As400OutputStream out = new As400OutputStream(null, 37);
		out.sendExecute(1, params, 0x82000000, true);
		out.executeWithParams(1, 1, params, 0x86000000, true, -9999);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		out.output = sent;
		out.send();
		ByteBuffer b = ByteBuffer.wrap(sent.toByteArray());
		assertEquals(40004, b.getInt(62));                 // the 1805's extended row size
		assertEquals(40004, b.getInt(b.getInt(0) + 72));   // the 180E's, after its 380C
	}

	@Test
	void aMarkerInAnExpressionTakesTheWholeValue() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J5");
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE STOCK (QTY INT)");
		st.executeUpdate("INSERT INTO STOCK VALUES (-3)");
		PreparedStatement add = con.prepareStatement("UPDATE STOCK SET QTY = QTY + ?");
		add.setInt(1, 15);
		assertEquals(1, add.executeUpdate());
		ResultSet rs = st.executeQuery("SELECT QTY FROM STOCK");
		assertTrue(rs.next());
		assertEquals(12, rs.getInt(1));
		add.setInt(1, 1);
		add.addBatch();
		add.setInt(1, Integer.MAX_VALUE);
		add.addBatch();
		assertArrayEquals(new int[] { 1 }, assertThrows(BatchUpdateException.class, add::executeBatch).getUpdateCounts());
		con.close();
	}
}
