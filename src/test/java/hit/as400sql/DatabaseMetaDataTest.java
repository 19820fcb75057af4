package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J12: DatabaseMetaData of an As400Connection; the stand-in answers the catalog requests from H2's catalog. */
class DatabaseMetaDataTest
{
	static As400Connection con;
	static DatabaseMetaData md;

	@BeforeAll
	static void connect() throws SQLException
	{
		con = TestHost.connect("libraries=J12");
		Statement st = con.createStatement();
		st.executeUpdate("CREATE TABLE ORDERS (ID INTEGER NOT NULL PRIMARY KEY, CUSTOMER VARCHAR(30) NOT NULL, AMOUNT DECIMAL(9,2))");
		st.executeUpdate("CREATE UNIQUE INDEX ORDERS_CUSTOMER ON ORDERS (CUSTOMER)");
		st.executeUpdate("CREATE VIEW BIG_ORDERS AS SELECT ID FROM ORDERS WHERE AMOUNT > 100");
		st.close();
		md = con.getMetaData();
	}

	@AfterAll
	static void close() throws SQLException
	{
		con.close();
	}

	/** The values of one column, row by row; the result set is closed. */
	static List<String> column(ResultSet rs, String name) throws SQLException
	{
		List<String> values = new ArrayList<>();
		while (rs.next())
			values.add(rs.getString(name));
		rs.close();
		return values;
	}

	static List<String> labels(ResultSet rs) throws SQLException
	{
		List<String> labels = new ArrayList<>();
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			labels.add(rs.getMetaData().getColumnName(i));
		return labels;
	}

	@Test
	void productFieldsComeFromTheLogin() throws SQLException
	{
		assertEquals("DB2 for OS/400", md.getDatabaseProductName());
		assertEquals("V5R4M0", md.getDatabaseProductVersion());
		assertEquals(5, md.getDatabaseMajorVersion());
		assertEquals(4, md.getDatabaseMinorVersion());
		assertEquals("TEST", md.getUserName());
		assertEquals("3.11", md.getDriverVersion());
		assertSame(con, md.getConnection());
		assertTrue(md.supportsSavepoints());
		// NULL sorts above every value, as nullsAreSortedHigh says
		con.createStatement().executeUpdate("INSERT INTO ORDERS VALUES (1, 'A', NULL), (2, 'B', 5)");
		assertEquals(Arrays.asList("5.00", null), column(con.createStatement().executeQuery("SELECT AMOUNT FROM ORDERS ORDER BY AMOUNT"), "AMOUNT"));
		assertEquals(List.of("STANDIN"), column(md.getCatalogs(), "TABLE_CAT"));
		assertThrows(java.sql.SQLFeatureNotSupportedException.class, () -> md.getProcedures(null, null, "%"));
	}

	@Test
	void schemasAndTables() throws SQLException
	{
		ResultSet rs = md.getSchemas();
		assertEquals(List.of("TABLE_SCHEM", "TABLE_CATALOG"), labels(rs));
		assertTrue(column(rs, "TABLE_SCHEM").containsAll(List.of("J12", "INFORMATION_SCHEMA")));

		// a null library is the first of the libraries property; the rows are ordered by type
		rs = md.getTables(null, null, "%", null);
		assertEquals(List.of("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
			"TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"), labels(rs));
		List<String> types = new ArrayList<>();
		List<String> names = new ArrayList<>();
		while (rs.next())
		{
			assertEquals("J12", rs.getString("TABLE_SCHEM"));
			names.add(rs.getString("TABLE_NAME"));
			types.add(rs.getString("TABLE_TYPE"));
		}
		assertEquals(List.of("ORDERS", "BIG_ORDERS"), names);
		assertEquals(List.of("TABLE", "VIEW"), types);
		assertEquals(List.of("BIG_ORDERS"), column(md.getTables(null, "J1_", "%", new String[] { "VIEW" }), "TABLE_NAME"));
		assertEquals(List.of("TABLES"), column(md.getTables(null, "INFORMATION_SCHEMA", "TABLES", new String[] { "SYSTEM TABLE" }), "TABLE_NAME"));
		assertEquals(List.of(), column(md.getTables(null, "J12", "NO_SUCH%", null), "TABLE_NAME"));

		// with no libraries property, unqualified tables and a null library are the user's
		try (As400Connection plain = TestHost.connect(""))
		{
			plain.createStatement().executeUpdate("CREATE TABLE J12_PLAIN (N INT)");
			assertEquals(List.of("TEST"), column(plain.getMetaData().getTables(null, null, "J12_PLAIN", null), "TABLE_SCHEM"));
		}
	}

	@Test
	void columnsKeysIndexesAndBestRow() throws SQLException
	{
		ResultSet rs = md.getColumns(null, null, "ORDERS", "%");
		assertEquals(24, rs.getMetaData().getColumnCount());
		int[][] expected = { { Types.INTEGER, 10, 1 }, { Types.VARCHAR, 30, 0 }, { Types.DECIMAL, 9, 2 } };
		for (int i = 0; i < 3; i++)
		{
			assertTrue(rs.next());
			assertEquals(List.of("ID", "CUSTOMER", "AMOUNT").get(i), rs.getString("COLUMN_NAME"));
			assertEquals("STANDIN", rs.getString("TABLE_CAT"));
			assertEquals(expected[i][0], rs.getInt("DATA_TYPE"));
			assertEquals(JDBCType.valueOf(expected[i][0]).getName(), rs.getString("TYPE_NAME"));
			assertEquals(expected[i][1], rs.getInt("COLUMN_SIZE"));
			assertEquals(i == 1 ? "30" : null, rs.getString("CHAR_OCTET_LENGTH"));
			assertEquals(i + 1, rs.getInt("ORDINAL_POSITION"));
			assertEquals(i == 2 ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
		}
		assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
		assertFalse(rs.next());
		rs.close();
		assertEquals(List.of(), column(md.getColumns(null, null, "ORDERS", "NO_SUCH%"), "COLUMN_NAME"));

		rs = md.getPrimaryKeys(null, null, "ORDERS");
		assertTrue(rs.next());
		assertEquals("ID", rs.getString("COLUMN_NAME"));
		assertEquals(1, rs.getShort("KEY_SEQ"));
		assertFalse(rs.next());
		rs.close();

		rs = md.getIndexInfo(null, "J12", "ORDERS", true, false);
		List<String> indexed = new ArrayList<>();
		while (rs.next())
		{
			assertFalse(rs.getBoolean("NON_UNIQUE"));
			indexed.add(rs.getString("INDEX_NAME") + "(" + rs.getString("COLUMN_NAME") + ")");
		}
		rs.close();
		assertTrue(indexed.contains("ORDERS_CUSTOMER(CUSTOMER)"), indexed.toString());

		rs = md.getBestRowIdentifier(null, null, "ORDERS", DatabaseMetaData.bestRowSession, false);
		assertTrue(rs.next());
		assertEquals("ID", rs.getString("COLUMN_NAME"));
		assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
		assertEquals(10, rs.getInt("COLUMN_SIZE"));
		assertFalse(rs.next());
		rs.close();
	}

	@Test
	void closingACatalogResultFreesItsCursorId() throws SQLException
	{
		ResultSet rs = md.getPrimaryKeys(null, null, "ORDERS");
		int id = ((As400Statement)rs.getStatement()).cursorId;
		rs.close();
		rs = md.getPrimaryKeys(null, null, "ORDERS");
		assertEquals(id, ((As400Statement)rs.getStatement()).cursorId);
		rs.close();
	}

	@Test
	void listAllLibrariesAndCatalogQualifier() throws SQLException
	{
		As400Connection other = TestHost.connect("libraries=J12B;list_all_libraries=yes;catalog_qualifier=SALES;use_unqualified_tablename=yes");
		DatabaseMetaData omd = other.getMetaData();
		assertEquals(List.of("SALES"), column(omd.getCatalogs(), "TABLE_CAT"));
		assertTrue(column(omd.getIndexInfo(null, null, "ORDERS", true, false), "TABLE_SCHEM").contains("J12"));
		assertFalse(omd.supportsSchemasInDataManipulation());
		other.close();
	}
}
