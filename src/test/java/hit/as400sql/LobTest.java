package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** J9: BLOB and CLOB columns and parameters through the stand-in's LOB locators. */
class LobTest
{
	@Test
	void blobAndClobAreWrittenAndReadThroughLocators() throws Exception
	{
		As400Connection con = TestHost.connect("libraries=J9");
		byte[] bytes = { 1, 2, 3, 2, 3, (byte)0xFF };
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE DOCS (ID INTEGER, B BLOB(1K), C CLOB(1K))");
		PreparedStatement ins = con.prepareStatement("INSERT INTO DOCS VALUES (?, ?, ?)");
		ins.setInt(1, 1);
		ins.setBytes(2, bytes);
		ins.setString(3, "hello world");
		assertEquals(1, ins.executeUpdate());
		ins.setInt(1, 2);
		ins.setBinaryStream(2, new ByteArrayInputStream(bytes), 3);
		ins.setCharacterStream(3, new StringReader("chars"), 5);
		assertEquals(1, ins.executeUpdate());
		ins.setInt(1, 4);   // streams that deliver their bytes in two reads
		ins.setUnicodeStream(2, new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 2), new ByteArrayInputStream(bytes, 2, 2)), 4);
		ins.setAsciiStream(3, new SequenceInputStream(new ByteArrayInputStream("ch".getBytes()), new ByteArrayInputStream("unks".getBytes())), 6);
		assertEquals(1, ins.executeUpdate());
		ins.setInt(1, 3);
		ins.setBytes(2, new byte[0]);
		ins.setString(3, "");
		assertEquals(1, ins.executeUpdate());

		ResultSet rs = st.executeQuery("SELECT B, C FROM DOCS ORDER BY ID");
		assertTrue(rs.next());
		Blob b = rs.getBlob(1);
		assertArrayEquals(bytes, b.getBinaryStream().readAllBytes());
		assertEquals(6, b.length());
		assertArrayEquals(new byte[] { 3, 2 }, b.getBytes(3, 2));
		assertEquals(2, b.position(new byte[] { 2, 3 }, 1));
		assertEquals(4, b.position(new byte[] { 2, 3 }, 3));
		assertEquals(-1, b.position(new byte[] { 4 }, 1));
		Clob c = rs.getClob(2);
		Clob unread = rs.getClob(2);
		assertEquals(11, c.length());
		assertEquals("world", c.getSubString(7, 5));
		assertEquals(7, c.position("world", 1));
		assertEquals("hello world", new BufferedReader(c.getCharacterStream()).readLine());
		assertEquals("hello world", rs.getString(2));
		assertThrows(SQLException.class, () -> c.getSubString(12, 1));
		assertTrue(rs.next());
		assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(1));
		assertEquals("chars", rs.getString(2));
		assertInstanceOf(Blob.class, rs.getObject(1));
		assertInstanceOf(Clob.class, rs.getObject(2));
		assertTrue(rs.next());
		assertArrayEquals(new byte[0], rs.getBytes(1));
		assertEquals("", rs.getString(2));
		assertEquals("hello", unread.getSubString(1, 5));   // row 1's, though the cursor is on row 3
		assertTrue(rs.next());
		assertArrayEquals(new byte[] { 1, 2, 3, 2 }, rs.getBytes(1));
		assertEquals("chunks", rs.getString(2));
		assertFalse(rs.next());

		PreparedStatement upd = con.prepareStatement("UPDATE DOCS SET B = ?, C = ? WHERE ID = 3");
		upd.setBlob(1, b);
		upd.setClob(2, c);
		assertEquals(1, upd.executeUpdate());
		rs = st.executeQuery("SELECT B, C FROM DOCS WHERE ID = 3");
		assertTrue(rs.next());
		assertArrayEquals(bytes, rs.getBytes(1));
		assertEquals("hello world", rs.getString(2));
		// A BLOB that fills its declared size streams to its end.
		upd.setBytes(1, new byte[1024]);
		assertEquals(1, upd.executeUpdate());
		rs = st.executeQuery("SELECT B FROM DOCS WHERE ID = 3");
		assertTrue(rs.next());
		assertEquals(1024, rs.getBlob(1).getBinaryStream().readAllBytes().length);
		// A CLOB of 513 characters in UTF-8 takes 1026 bytes, more than its 1K.
		PreparedStatement utf8 = TestHost.connect("libraries=J9;ccsid=1208").prepareStatement("UPDATE DOCS SET C = ? WHERE ID = 3");
		utf8.setString(1, "é".repeat(513));
		assertEquals("22001", assertThrows(SQLException.class, () -> utf8.executeUpdate()).getSQLState());
		assertEquals(102400, st.executeQuery("SELECT CAST(C AS CLOB(100K)) FROM DOCS").getMetaData().getPrecision(1));
		st.close();
		con.close();
	}
}
