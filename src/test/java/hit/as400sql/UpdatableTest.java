package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** J8: updatable result sets change, insert and delete rows through the cursor. */
class UpdatableTest
{
	@Test
	void updateInsertAndDeleteThroughTheCursor() throws SQLException
	{
		try (As400Connection con = TestHost.connect("libraries=J8"))
		{
			Statement st = con.createStatement();
			st.executeUpdate("CREATE TABLE STOCK (ID INT PRIMARY KEY, NAME VARCHAR(10), QTY INT)");
			st.executeUpdate("INSERT INTO STOCK VALUES (1, 'bolt', 10), (2, 'nut', 20), (3, 'gear', 30)");
			Statement up = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = up.executeQuery("SELECT ID, NAME, QTY FROM STOCK ORDER BY ID");
			assertTrue(rs.next());
			rs.updateString(2, "screw");
			rs.updateInt("QTY", 11);
			rs.updateRow();
			assertTrue(rs.next());
			rs.deleteRow();
			assertTrue(rs.next());
			rs.updateObject(3, new BigDecimal("32.5"), 0);
			rs.updateRow();
			// a positioned UPDATE through a plain Statement changes the cursor's row
			st.executeUpdate("UPDATE STOCK SET NAME = 'wheel' WHERE CURRENT OF " + rs.getCursorName());
			rs.moveToInsertRow();
			rs.updateInt(1, 4);
			rs.updateString(2, "cog");
			rs.insertRow();
			rs.close();
			assertEquals("1 screw 11|3 wheel 33|4 cog null|", rows(st));

			ResultSet readOnly = st.executeQuery("SELECT ID, QTY FROM STOCK");
			assertTrue(readOnly.next());
			assertThrows(SQLException.class, () -> readOnly.updateInt(2, 0));
		}
	}

	private static String rows(Statement st) throws SQLException
	{
		StringBuilder b = new StringBuilder();
		ResultSet rs = st.executeQuery("SELECT ID, NAME, QTY FROM STOCK ORDER BY ID");
		while (rs.next())
			b.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append('|');
		return b.toString();
	}
}
