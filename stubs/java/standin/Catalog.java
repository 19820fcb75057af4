// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in for the AS/400 database host server: the catalog requests on server E006
 * (the same request ids mean other things on E004). Schemas (1800), tables and primary keys
 * (1804), columns (1807), index info (1808) and best row identifier (180B) come from H2's own
 * DatabaseMetaData, with the columns that the JDBC interface names, and are answered at once: the
 * data format and all rows. Library and table names are patterns. Catalog names are the relational
 * database name; the columns' types are named as the host names them (VARCHAR, not H2's CHARACTER
 * VARYING), integer types sized in digits (in the best row identifier too) and an octet length
 * given for character types only.
 */
public class Catalog
{
	/** The table types that the 3809 filter codes 4 to 9 let through; 1 (or any other) lets all through. */
	private static final String[][] FILTERS = { { "TABLE" }, { "VIEW" }, { "SYSTEM TABLE" }, { "TABLE", "VIEW" },
		{ "TABLE", "SYSTEM TABLE" }, { "VIEW", "SYSTEM TABLE" } };

	/** A catalog query of H2 for one table, given by its exact names. */
	interface TableQuery
	{
		ResultSet run(DatabaseMetaData md, String schema, String table) throws SQLException;
	}

	public static void register()
	{
		HostSession.register(0xE006, 0x1800, Catalog::schemas);
		HostSession.register(0xE006, 0x1804, Catalog::tables);
		HostSession.register(0xE006, 0x1807, Catalog::columns);
		HostSession.register(0xE006, 0x1808, (s, r) -> perTable(s, r, (md, schema, table) ->
			md.getIndexInfo(null, schema, table, r.intParameter(0x380D, 0xF0) == 0xF1, true)));
		HostSession.register(0xE006, 0x180B, (s, r) -> perTable(s, r, (md, schema, table) ->
			md.getBestRowIdentifier(null, schema, table, DatabaseMetaData.bestRowSession, r.intParameter(0x3814, 1) == 4)));
	}

	/** 1800: 3801 library pattern. */
	static Reply schemas(HostSession s, Request r) throws SQLException
	{
		try (ResultSet rs = s.db.getMetaData().getSchemas(null, r.text(0x3801)))
		{
			List<DataFormats.Field> fields = DataFormats.describe(rs.getMetaData(), s.ccsid);
			return answer(s, fields, read(rs, fields));
		}
	}

	/**
	 * 1804: 3801 library, 3802 table, 3809 type filter; with 3821 A1000000 the primary keys of those
	 * tables instead. H2's tables are typed as the driver names them: SYSTEM TABLE (all of
	 * INFORMATION_SCHEMA), TABLE, VIEW.
	 */
	static Reply tables(HostSession s, Request r) throws SQLException
	{
		if (r.intParameter(0x3821, 0) == 0xA1000000)
			return perTable(s, r, (md, schema, table) -> md.getPrimaryKeys(null, schema, table));
		int filter = r.intParameter(0x3809, 1);
		List<String> types = filter >= 4 && filter <= 9 ? Arrays.asList(FILTERS[filter - 4]) : null;
		try (ResultSet rs = s.db.getMetaData().getTables(null, r.text(0x3801), r.text(0x3802), null))
		{
			List<DataFormats.Field> fields = DataFormats.describe(rs.getMetaData(), s.ccsid);
			List<Object[]> rows = new ArrayList<>();
			for (Object[] row : read(rs, fields))
			{
				if ("INFORMATION_SCHEMA".equals(row[1]))
					row[3] = "SYSTEM TABLE";
				else if (!"VIEW".equals(row[3]) && !"SYNONYM".equals(row[3]))
					row[3] = "TABLE";
				if (types == null || types.contains(row[3]))
					rows.add(row);
			}
			rows.sort(Comparator.comparing(row -> (String)row[3]));
			return answer(s, fields, rows);
		}
	}

	/** 1807: 3801 library, 3802 table, 380C column pattern. */
	static Reply columns(HostSession s, Request r) throws SQLException
	{
		try (ResultSet rs = s.db.getMetaData().getColumns(null, r.text(0x3801), r.text(0x3802), r.text(0x380C)))
		{
			List<DataFormats.Field> fields = DataFormats.describe(rs.getMetaData(), s.ccsid);
			List<Object[]> rows = read(rs, fields);
			for (Object[] row : rows)
			{
				row[5] = JDBCType.valueOf((Integer)row[4]).getName();
				if (row[5].toString().contains("INT"))   // the integer types, which H2 sizes in bits
				{
					row[6] = DataFormats.field("", (Integer)row[4], 0, 0, true, s.ccsid).precision;
					row[9] = 10;
				}
				if (!row[5].toString().matches(".*(CHAR|CLOB)"))   // an octet length is for character types only
					row[15] = null;
			}
			return answer(s, fields, rows);
		}
	}

	/**
	 * The primary keys (1804), index info (1808) and best row identifier (180B) of every table that
	 * 3801 and 3802 match (an empty library matches all); H2 takes exact names for these.
	 */
	static Reply perTable(HostSession s, Request r, TableQuery query) throws SQLException
	{
		DatabaseMetaData md = s.db.getMetaData();
		String library = r.text(0x3801);
		List<String[]> tables = new ArrayList<>();
		try (ResultSet rs = md.getTables(null, library.isEmpty() ? null : library, r.text(0x3802), null))
		{
			while (rs.next())
				tables.add(new String[] { rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") });
		}
		List<DataFormats.Field> fields;
		// no table has an empty name: this gives the columns alone
		try (ResultSet rs = query.run(md, null, ""))
		{
			fields = DataFormats.describe(rs.getMetaData(), s.ccsid);
		}
		List<Object[]> rows = new ArrayList<>();
		for (String[] table : tables)
		{
			try (ResultSet rs = query.run(md, table[0], table[1]))
			{
				rows.addAll(read(rs, fields));
			}
		}
		for (Object[] row : rows)   // best row: the integer types, which H2 sizes in bits, as columns sizes them
			if (fields.get(4).name.equals("COLUMN_SIZE") && JDBCType.valueOf((Integer)row[2]).getName().contains("INT"))
				row[4] = DataFormats.field("", (Integer)row[2], 0, 0, true, s.ccsid).precision;
		return answer(s, fields, rows);
	}

	private static List<Object[]> read(ResultSet rs, List<DataFormats.Field> fields) throws SQLException
	{
		List<Object[]> rows = new ArrayList<>();
		while (rs.next())
			rows.add(DataFormats.read(rs, fields));
		return rows;
	}

	/**
	 * The data format and all rows. H2 declares its catalog texts without a length, so each
	 * character column is made as wide as its longest value.
	 */
	private static Reply answer(HostSession s, List<DataFormats.Field> fields, List<Object[]> rows) throws SQLException
	{
		for (int i = 0; i < fields.size(); i++)
		{
			DataFormats.Field f = fields.get(i);
			if (f.baseType() != 448)
				continue;
			for (Object[] row : rows)
				if (row[i] != null && f.name.matches(".*_CAT(ALOG)?|INDEX_QUALIFIER"))
					row[i] = s.server.rdb;
			int width = 1;
			for (Object[] row : rows)
				if (row[i] != null)
					width = Math.max(width, Ccsid.encode(f.ccsid, row[i].toString()).length);
			f.precision = Math.min(width, DataFormats.MAX_VARCHAR);
			f.length = f.precision + 2;
		}
		return new Reply().add(0x380C, DataFormats.format(fields)).add(0x380E, DataFormats.rows(fields, rows));
	}
}
