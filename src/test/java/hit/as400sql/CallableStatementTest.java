package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * J6: callable statements through As400Connection against the stand-in host server, which defines
 * STANDIN.ADJUST(IN N INTEGER, IN PRICE DECIMAL(7,2), OUT TOTAL DECIMAL(9,2), INOUT TEXT VARCHAR(20),
 * OUT RATIO REAL, OUT LATER TIMESTAMP) and STANDIN.SQUARES(IN N INTEGER) with a result set.
 */
class CallableStatementTest
{
	@Test
	void inOutAndInoutParametersAndAProcedureResultSet() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J6");
		CallableStatement cs = con.prepareCall("{call STANDIN.ADJUST(?, ?, ?, ?, ?, ?)}");
		ParameterMetaData pmd = cs.getParameterMetaData();
		assertEquals(6, pmd.getParameterCount());
		assertEquals(ParameterMetaData.parameterModeInOut, pmd.getParameterMode(4));
		cs.registerOutParameter(3, Types.DECIMAL, 2);
		cs.registerOutParameter(4, Types.VARCHAR);
		cs.registerOutParameter(5, Types.REAL);
		cs.registerOutParameter(6, Types.TIMESTAMP);
		for (int n = 2; n <= 3; n++)
		{
			cs.setInt(1, n);
			cs.setBigDecimal(2, new BigDecimal("1.25"));
			cs.setString(4, "abc" + n);
			assertFalse(cs.execute());
			assertEquals(n, cs.getInt(1));
			assertEquals(new BigDecimal("1.25").multiply(new BigDecimal(n)), cs.getBigDecimal(3));
			assertEquals("ABC" + n, cs.getString(4));
			assertEquals(n / 4f, cs.getFloat("RATIO"));
			assertEquals(Timestamp.valueOf("2001-02-03 04:0" + (5 + n) + ":06"), cs.getTimestamp("LATER"));
		}
		// The getters by index with a Calendar and for LOBs read the OUT row as their twins by name do.
		Calendar cal = Calendar.getInstance();
		assertEquals(Timestamp.valueOf("2001-02-03 04:08:06"), cs.getTimestamp(6, cal));
		assertEquals("2001-02-03 04:08:06", cs.getDate(6, cal) + " " + cs.getTime(6, cal));
		Calendar far = Calendar.getInstance(TimeZone.getTimeZone("GMT+12"));   // shifts as the result set's getters do
		long shifted = cs.getTimestamp(6).getTime() + TimeZone.getDefault().getOffset(cs.getTimestamp(6).getTime()) - 12 * 3600000;
		assertEquals(shifted, cs.getTimestamp(6, far).getTime());
		assertEquals(shifted, cs.getTime("LATER", far).getTime());
		assertThrows(SQLException.class, () -> cs.getClob(4)); // a VARCHAR, not null
		assertThrows(SQLException.class, () -> cs.getBlob(4));
		assertEquals("07002", assertThrows(SQLException.class, () -> cs.registerOutParameter(1, Types.INTEGER)).getSQLState());
		assertEquals("07002", assertThrows(SQLException.class, () -> cs.registerOutParameter(1, Types.INTEGER, "INTEGER")).getSQLState());
		assertThrows(SQLException.class, () -> cs.setTime("N", null, cal));
		cs.close();

		CallableStatement squares = con.prepareCall("CALL STANDIN.SQUARES(?)", ResultSet.TYPE_SCROLL_INSENSITIVE,
			ResultSet.CONCUR_READ_ONLY);
		assertEquals(ResultSet.TYPE_SCROLL_SENSITIVE, squares.getResultSetType());
		squares.setInt(1, 3);
		assertTrue(squares.execute());
		ResultSet rs = squares.getResultSet();
		for (int i = 1; i <= 3; i++)
		{
			assertTrue(rs.next());
			assertEquals(i, rs.getInt("N"));
			assertEquals(i * i, rs.getInt("SQUARE"));
		}
		assertFalse(rs.next());
		assertTrue(rs.first());                 // the procedure's result set scrolls back
		squares.close();
		con.close();
	}

	@Test
	void aProcedureCalledThroughAStatementGivesItsResultSet() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J6");
		Statement st = con.createStatement();
		assertTrue(st.execute("{call STANDIN.SQUARES(2)}"));
		ResultSet rs = st.getResultSet();
		assertTrue(rs.next());
		assertTrue(rs.next());
		assertEquals(4, rs.getInt("SQUARE"));
		assertFalse(rs.next());
		con.close();
	}
}
