package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** J10: commit, rollback, isolation levels, holdability and savepoints. */
class TransactionTest
{
	@Test
	void transactionsIsolationHoldabilityAndSavepoints() throws SQLException
	{
		try (As400Connection con = TestHost.connect("libraries=J10"))
		{
			Statement st = con.createStatement();
			st.executeUpdate("CREATE TABLE LEDGER (N INT)");
			assertThrows(SQLException.class, con::setSavepoint);          // auto-commit is on
			con.setAutoCommit(false);
			st.executeUpdate("INSERT INTO LEDGER VALUES (1), (2)");
			con.rollback();
			assertEquals("", rows(st));
			st.executeUpdate("INSERT INTO LEDGER VALUES (1)");
			con.commit();
			Savepoint first = con.setSavepoint();
			st.executeUpdate("INSERT INTO LEDGER VALUES (2)");
			Savepoint named = con.setSavepoint("BEFORE_3");
			st.executeUpdate("INSERT INTO LEDGER VALUES (3)");
			Savepoint later = con.setSavepoint("AFTER_3");
			con.rollback(named);
			assertEquals("1 2", rows(st));
			assertEquals("3B001", assertThrows(SQLException.class, () -> con.rollback(later)).getSQLState());  // dropped
			con.releaseSavepoint(first);
			assertThrows(SQLException.class, () -> con.rollback(first));  // released
			assertThrows(SQLException.class, () -> con.setSavepoint("2ND"));
			con.rollback();
			assertEquals("1", rows(st));

			int[] levels = { Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
				Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE };
			String[] onHost = { "READ UNCOMMITTED", "READ COMMITTED", "SERIALIZABLE", "SERIALIZABLE" };
			for (int i = 0; i < levels.length; i++)
			{
				con.setTransactionIsolation(levels[i]);
				assertEquals(levels[i], con.getTransactionIsolation());
				ResultSet rs = st.executeQuery("SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()");
				assertTrue(rs.next());
				assertEquals(onHost[i], rs.getString(1).trim());
			}
			assertEquals("HY024", assertThrows(SQLException.class, () -> con.setTransactionIsolation(99)).getSQLState());

			st.executeUpdate("INSERT INTO LEDGER VALUES (2)");
			con.commit();
			Statement scroll = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
			ResultSet held = scroll.executeQuery("SELECT N FROM LEDGER ORDER BY N");
			assertTrue(held.next());
			con.commit();
			assertTrue(held.next());                                      // held over the commit
			con.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
			assertTrue(con.prepareCall("CALL STANDIN.SQUARES(1)", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
				ResultSet.CLOSE_CURSORS_AT_COMMIT).execute());
			ResultSet closed = scroll.executeQuery("SELECT N FROM LEDGER ORDER BY N");
			assertTrue(closed.next());
			con.commit();
			assertThrows(SQLException.class, closed::next);               // closed at commit
		}
	}

	private static String rows(Statement st) throws SQLException
	{
		StringBuilder b = new StringBuilder();
		ResultSet rs = st.executeQuery("SELECT N FROM LEDGER ORDER BY N");
		while (rs.next())
			b.append(b.length() == 0 ? "" : " ").append(rs.getInt(1));
		return b.toString();
	}
}
