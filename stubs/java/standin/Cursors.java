// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the AS/400 database host server: what the server does with open
 * cursors beyond fetching. Fetch orientation 6 reads the current row again; commit and rollback
 * close the cursors that their hold flag does not keep; and UPDATE or DELETE ... WHERE CURRENT OF
 * CURSn acts on the row under the cursor of that name. H2 has no positioned statements, so the
 * clause becomes a search on the primary key of the table, with the key values of the cursor's
 * current row.
 */
public class Cursors
{
	private static final Pattern CURRENT_OF = Pattern.compile("(?is)(.*\\S)\\s+WHERE\\s+CURRENT\\s+OF\\s+(\\S+)\\s*");
	private static final Pattern TARGET = Pattern.compile("(?is)\\s*(?:UPDATE|DELETE\\s+FROM)\\s+(\\S+)\\s.*");

	/**
	 * Orientation 6: the current row with its values as the table holds them now. A cursor over a
	 * query that H2 cannot update (no key, several tables) keeps the values it read.
	 */
	static boolean refresh(ResultSet rs) throws SQLException
	{
		if (rs.getRow() == 0)
			return false;
		try
		{
			rs.refreshRow();
		}
		catch (SQLException e)
		{
			if (e.getErrorCode() != 90127)     // H2: the result set is not updatable
				throw e;
		}
		return true;
	}

	/**
	 * Commit and rollback with the hold flag 380F = 1 keep every cursor open. Without it a
	 * commit closes the cursors not opened with hold (3830 E8), a rollback all of them.
	 */
	static void endOfUnit(HostSession s, boolean commit, boolean hold)
	{
		if (!hold)
			for (Rpb rpb : s.rpbs.values())
				if (!commit || !rpb.hold)
					rpb.closeCursor();
	}

	/** Takes a WHERE CURRENT OF clause off the prepared or immediate text and remembers the cursor it names. */
	static void strip(Rpb rpb)
	{
		Matcher m = CURRENT_OF.matcher(rpb.sql);
		rpb.positioned = null;
		if (m.matches())
		{
			rpb.sql = m.group(1);
			rpb.positioned = m.group(2);
		}
	}

	/**
	 * Prepares a positioned statement, already described without its clause, as a search on the
	 * primary key of its table. Every key column must be a column of the named cursor.
	 */
	static void prepare(HostSession s, Rpb rpb) throws SQLException
	{
		if (rpb.positioned == null)
			return;
		ResultSet cursor = cursor(s, rpb.positioned);
		Matcher m = TARGET.matcher(rpb.sql + " ");
		if (!m.matches())
			throw new SQLException("WHERE CURRENT OF needs UPDATE or DELETE", "42601", -104);
		String table = m.group(1).substring(m.group(1).lastIndexOf('.') + 1).replace("\"", "");
		ResultSetMetaData md = cursor.getMetaData();
		int shown = columnOf(md, table, null);
		List<Integer> keys = new ArrayList<>();
		StringBuilder where = new StringBuilder();
		if (shown > 0)
			try (ResultSet pk = s.db.getMetaData().getPrimaryKeys(null, md.getSchemaName(shown), md.getTableName(shown)))
			{
				while (pk.next())
				{
					String column = pk.getString("COLUMN_NAME");
					keys.add(columnOf(md, table, column));
					where.append(where.length() == 0 ? " WHERE " : " AND ").append(SessionRequests.quote(column)).append(" = ?");
				}
			}
		if (keys.isEmpty() || keys.contains(0))
			throw new SQLException("Cursor " + rpb.positioned + " does not show the primary key of " + table, "42828", -510);
		rpb.keys = keys;
		rpb.prepared.close();
		rpb.prepared = s.db.prepareStatement(rpb.sql + where);
	}

	/** Before a positioned statement runs: the key values of the cursor's current row. */
	static void bind(HostSession s, Rpb rpb) throws SQLException
	{
		if (rpb.positioned == null)
			return;
		ResultSet cursor = cursor(s, rpb.positioned);
		if (cursor.getRow() == 0)
			throw new SQLException("Cursor " + rpb.positioned + " is not on a row", "24504", -508);
		int first = rpb.markers == null ? 0 : rpb.markers.size();
		for (int k = 0; k < rpb.keys.size(); k++)
			rpb.prepared.setObject(first + k + 1, cursor.getObject(rpb.keys.get(k)));
	}

	/** The first cursor column of the table (with the given name, if not null), or 0. */
	private static int columnOf(ResultSetMetaData md, String table, String column) throws SQLException
	{
		for (int i = 1; i <= md.getColumnCount(); i++)
			if (md.getTableName(i).equalsIgnoreCase(table) && (column == null || column.equals(md.getColumnName(i))))
				return i;
		return 0;
	}

	private static ResultSet cursor(HostSession s, String name) throws SQLException
	{
		for (Rpb rpb : s.rpbs.values())
			if (name.equalsIgnoreCase(rpb.cursorName) && rpb.cursor != null)
				return rpb.cursor;
		throw new SQLException("Cursor " + name + " is not open", "24501", -501);
	}
}
