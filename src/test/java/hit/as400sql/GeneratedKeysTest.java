package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** J11: generated keys, the identity values that H2 generated, through the stand-in's SQLCA. */
class GeneratedKeysTest
{
	private static void assertKey(long expected, Statement st) throws SQLException
	{
		ResultSet keys = st.getGeneratedKeys();
		assertTrue(keys.next());
		assertEquals(expected, keys.getLong(1));
		assertFalse(keys.next());
	}

	@Test
	void insertsGiveTheIdentityValueH2Generated() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J11");
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE ORDERS (ID INTEGER GENERATED ALWAYS AS IDENTITY, ITEM VARCHAR(10))");
		assertEquals(1, st.executeUpdate("INSERT INTO ORDERS (ITEM) VALUES ('a')", Statement.RETURN_GENERATED_KEYS));
		assertKey(1, st);
		assertFalse(st.execute("INSERT INTO ORDERS (ITEM) VALUES ('b')", Statement.RETURN_GENERATED_KEYS));
		assertKey(2, st);
		PreparedStatement ps = con.prepareStatement("INSERT INTO ORDERS (ITEM) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
		for (int i = 3; i <= 4; i++)
		{
			ps.setString(1, "p" + i);
			assertEquals(1, ps.executeUpdate());
			assertKey(i, ps);
		}
		st.executeUpdate("UPDATE ORDERS SET ITEM = 'z' WHERE ID = 1", Statement.RETURN_GENERATED_KEYS);
		assertFalse(st.getGeneratedKeys().next());
		assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO ORDERS (ITEM) VALUES ('c')", 7));
		st.executeUpdate("CREATE TABLE BIGKEYS (ID BIGINT GENERATED ALWAYS AS IDENTITY (START WITH 3000000000), N INT)");
		st.executeUpdate("INSERT INTO BIGKEYS (N) VALUES (1)", Statement.RETURN_GENERATED_KEYS);
		assertKey(3000000000L, st);
		ps.close();
		st.close();
		con.close();
	}

	@Test
	void anInsertWithoutAnIdentityColumnGivesNoGeneratedKey() throws SQLException
	{
		As400Connection con = TestHost.connect("libraries=J11");
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE CODES (CODE CHAR(3) PRIMARY KEY)");
		assertEquals(1, st.executeUpdate("INSERT INTO CODES VALUES ('ab')", Statement.RETURN_GENERATED_KEYS));
		assertFalse(st.getGeneratedKeys().next());
		st.executeUpdate("CREATE TABLE NUMBERS (N INTEGER PRIMARY KEY)");
		st.executeUpdate("INSERT INTO NUMBERS VALUES (77)", Statement.RETURN_GENERATED_KEYS);
		assertFalse(st.getGeneratedKeys().next());
		assertFalse(con.createStatement().getGeneratedKeys().next());
		con.close();
	}
}
