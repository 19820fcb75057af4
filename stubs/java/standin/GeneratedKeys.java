// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Part of the stand-in for the AS/400 database host server: the generated key that the SQLCA of
 * an execute reply carries (bytes 72..87). The client's request has no flag for it, so every
 * INSERT runs on H2 with generated keys asked for, and the reply carries the key that H2 generated
 * for the last row when it is a number of an identity column (H2 gives the primary key of a table
 * without one, which the host does not).
 */
public class GeneratedKeys
{
	static boolean generates(String sql)
	{
		return sql.trim().toUpperCase().startsWith("INSERT");
	}

	static boolean execute(Statement st, String sql) throws SQLException
	{
		return generates(sql) ? st.execute(sql, Statement.RETURN_GENERATED_KEYS) : st.execute(sql);
	}

	static PreparedStatement prepare(Connection db, String sql) throws SQLException
	{
		return db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	static BigDecimal key(Statement st) throws SQLException
	{
		BigDecimal key = null;
		try (ResultSet keys = st.getGeneratedKeys())
		{
			while (keys.getMetaData().getColumnCount() > 0 && keys.getMetaData().isAutoIncrement(1) && keys.next())
				key = keys.getObject(1) instanceof Number ? keys.getBigDecimal(1) : null;
		}
		return key;
	}
}
