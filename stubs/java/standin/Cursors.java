package standin;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Part of the stand-in for the AS/400 database host server: what the server does with open
 * cursors beyond fetching. Fetch orientation 6 reads the current row again; commit and rollback
 * close the cursors that their hold flag does not keep.
 */
public class Cursors
{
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
}
