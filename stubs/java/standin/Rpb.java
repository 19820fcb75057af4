// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Part of the stand-in for the AS/400 database host server: one request parameter block (RPB) of
 * a client statement, with its statement and cursor names, its prepared statement and its open
 * cursor, held on H2.
 */
public class Rpb
{
	public String statementName;
	public String cursorName;
	public boolean scrollable;

	public String sql;                          // the prepared text, as H2 runs it
	public PreparedStatement prepared;
	public List<DataFormats.Field> columns;     // data format of a prepared query
	public List<DataFormats.Field> markers;     // parameter-marker format

	public Statement statement;                 // the statement that produced the cursor
	public ResultSet cursor;
	public List<DataFormats.Field> cursorColumns;
	public final Deque<ResultSet> pending = new ArrayDeque<>(); // CALL result sets not yet opened
	public boolean hold;                        // opened with hold (3830 E8): stays open at commit
	public String positioned;                   // the cursor of WHERE CURRENT OF (Cursors)
	public List<Integer> keys;                  // its columns that hold the primary key

	public void openCursor(ResultSet rs, int ccsid) throws SQLException
	{
		closeCursor();
		cursor = rs;
		hold = false;
		cursorColumns = DataFormats.describe(rs.getMetaData(), ccsid);
	}

	public void closeCursor()
	{
		try
		{
			if (cursor != null)
				cursor.close();
		}
		catch (SQLException e)
		{
			// closed either way
		}
		cursor = null;
		cursorColumns = null;
	}

	/** Closes the cursor and the CALL result sets not yet opened. */
	public void closeResults()
	{
		closeCursor();
		for (ResultSet rs : pending)
		{
			try
			{
				rs.close();
			}
			catch (SQLException e)
			{
				// closed either way
			}
		}
		pending.clear();
	}

	public void close()
	{
		closeResults();
		try
		{
			if (prepared != null)
				prepared.close();
			if (statement != null)
				statement.close();
		}
		catch (SQLException e)
		{
			// closed either way
		}
		prepared = null;
		statement = null;
	}
}
