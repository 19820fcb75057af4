package hit.as400sql;

import static java.sql.ResultSet.CONCUR_READ_ONLY;
import static java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** J7: scrollable result sets from a Statement and from a PreparedStatement. */
class ScrollTest
{
	@Test
	void scrollableResultSetsMoveEveryWay() throws SQLException
	{
		try (As400Connection con = TestHost.connect("libraries=J7"))
		{
			Statement st = con.createStatement();
			st.executeUpdate("CREATE TABLE FIVE (N INT PRIMARY KEY, T VARCHAR(10))");
			st.executeUpdate("INSERT INTO FIVE VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
			scroll(con.createStatement(TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY).executeQuery("SELECT N, T FROM FIVE ORDER BY N"));
			PreparedStatement ps = con.prepareStatement("SELECT N, T FROM FIVE WHERE N > ? ORDER BY N", TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
			ps.setInt(1, 0);
			scroll(ps.executeQuery());
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.absolute(2));
			st.executeUpdate("UPDATE FIVE SET T = 'bb' WHERE N = 2");
			assertEquals("b", rs.getString(2));
			rs.refreshRow();
			assertEquals("bb", rs.getString(2));
			assertEquals(2, rs.getRow());
			Statement three = con.createStatement(TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
			three.setMaxRows(3);
			rs = three.executeQuery("SELECT N FROM FIVE ORDER BY N");
			assertTrue(rs.absolute(3));
			assertFalse(rs.next());             // maxRows holds on a scrollable set too
			rs = three.executeQuery("SELECT N FROM FIVE ORDER BY N");
			assertTrue(rs.last() && rs.previous() && rs.next());

			ResultSet forward = st.executeQuery("SELECT N FROM FIVE");
			assertThrows(SQLException.class, forward::first);
		}
	}

	private static void scroll(ResultSet rs) throws SQLException
	{
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.next());                  // the first row is not lost on open
		assertEquals(1, rs.getInt(1));
		assertTrue(rs.relative(2));             // moved by 2, not to 2
		assertEquals(3, rs.getInt(1));
		assertEquals(3, rs.getRow());
		assertTrue(rs.previous());
		assertEquals(2, rs.getRow());
		assertEquals("b", rs.getString(2));
		assertTrue(rs.last());
		assertEquals(5, rs.getInt(1));
		assertTrue(rs.isLast());
		assertTrue(rs.first());
		assertEquals(1, rs.getInt(1));
		assertTrue(rs.isFirst());
		assertTrue(rs.absolute(4));
		assertEquals(4, rs.getInt(1));
		assertEquals(4, rs.getRow());
		assertFalse(rs.relative(2));
		assertTrue(rs.isAfterLast());
		assertTrue(rs.previous());
		assertEquals(5, rs.getInt(1));
		rs.afterLast();
		assertFalse(rs.next());
		rs.beforeFirst();
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		rs.close();
	}
}
