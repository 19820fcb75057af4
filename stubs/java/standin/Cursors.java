package standin;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Part of the stand-in for the AS/400 database host server: what the server does with open
 * cursors beyond fetching. Fetch orientation 6 reads the current row again.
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
}
