// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;

/**
 * Part of the stand-in for the AS/400 database host server: DB2 scalar functions that the driver's
 * escape translations use and H2 does not have, installed into H2 as Java functions.
 */
public class Db2Functions
{
	private static final String[] FUNCTIONS = { "DAYS", "DIGITS", "STRIP", "ABSVAL", "INTEGER" };

	public static void install(Connection db) throws SQLException
	{
		try (Statement st = db.createStatement())
		{
			for (String f : FUNCTIONS)
			{
				try
				{
					st.execute("CREATE ALIAS IF NOT EXISTS PUBLIC." + f + " FOR '" + Db2Functions.class.getName() + "." + f.toLowerCase() + "'");
				}
				catch (SQLException e)
				{
					// another session created it at the same moment
				}
			}
		}
	}

	/** Days since 0001-01-01 plus one, of a date, a timestamp or a 'yyyyddd' string. */
	public static Long days(String value)
	{
		if (value == null)
			return null;
		String v = value.trim();
		LocalDate date = v.length() == 7 && v.chars().allMatch(Character::isDigit)
			? LocalDate.ofYearDay(Integer.parseInt(v.substring(0, 4)), Integer.parseInt(v.substring(4)))
			: LocalDate.parse(v.substring(0, 10));
		return date.toEpochDay() - LocalDate.of(1, 1, 1).toEpochDay() + 1;
	}

	/** The absolute digits of a number, at least ten of them (the width of an INTEGER). */
	public static String digits(BigDecimal value)
	{
		if (value == null)
			return null;
		StringBuilder s = new StringBuilder(value.unscaledValue().abs().toString());
		while (s.length() < 10)
			s.insert(0, '0');
		return s.toString();
	}

	public static String strip(String value, String how)
	{
		return strip(value, how, " ");
	}

	/** Removes the character c (a blank by default) from the L(eading), T(railing) or B(oth) ends. */
	public static String strip(String value, String how, String c)
	{
		if (value == null)
			return null;
		char ch = c == null || c.isEmpty() ? ' ' : c.charAt(0);
		char side = how == null || how.isEmpty() ? 'B' : Character.toUpperCase(how.charAt(0));
		int from = 0;
		int to = value.length();
		if (side != 'T')
			while (from < to && value.charAt(from) == ch)
				from++;
		if (side != 'L')
			while (to > from && value.charAt(to - 1) == ch)
				to--;
		return value.substring(from, to);
	}

	public static BigDecimal absval(BigDecimal value)
	{
		return value == null ? null : value.abs();
	}

	/** The integer part of a number. */
	public static Integer integer(BigDecimal value)
	{
		return value == null ? null : value.setScale(0, RoundingMode.DOWN).intValueExact();
	}
}
