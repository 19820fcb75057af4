// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the AS/400 database host server: the stored procedures that the
 * stand-in defines in library STANDIN, with the declared mode of each parameter. H2 has no OUT
 * parameters, so a CALL of one of them is prepared as an H2 query over P, a one-row table of the
 * CALL's arguments cast to the declared types. A procedure with OUT or INOUT parameters answers
 * execute (1805) with one row that holds every marker after the call: an IN marker as it was
 * passed, an OUT or INOUT marker as H2 computed its declared expression from P. A procedure with
 * a result set runs its query over P, and the result set waits for the client's open (1804).
 */
public class Procedures
{
	private static final Pattern CALL = Pattern.compile("\\s*CALL\\s+STANDIN\\s*\\.\\s*(\\w+)\\s*\\((.*)\\)\\s*",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAMETER = Pattern.compile("(IN|OUT|INOUT) (\\w+) (\\S+)(?: = (.+))?");

	/** Each procedure: its parameters, "mode name type [= value after the call]", and its "RESULT query" if any. */
	private static final Map<String, String[]> DEFINED = Map.of(
		"ADJUST", new String[] { "IN N INTEGER", "IN PRICE DECIMAL(7,2)", "OUT TOTAL DECIMAL(9,2) = N * PRICE",
			"INOUT TEXT VARCHAR(20) = UPPER(TEXT)", "OUT RATIO REAL = N / 4.0",
			"OUT LATER TIMESTAMP = DATEADD(MINUTE, N, TIMESTAMP '2001-02-03 04:05:06')" },
		"SQUARES", new String[] { "IN N INTEGER",
			"RESULT SELECT CAST(X AS INTEGER) AS N, CAST(X * X AS INTEGER) AS SQUARE FROM SYSTEM_RANGE(1, 1000), P WHERE X <= P.N ORDER BY X" });

	/**
	 * Prepares a CALL of a stand-in procedure (null for any other text) and answers with the
	 * parameter-marker format, modes included.
	 */
	static Reply prepare(HostSession s, Rpb rpb, Request r) throws SQLException
	{
		Matcher call = CALL.matcher(rpb.sql);
		if (!call.matches() || !DEFINED.containsKey(call.group(1).toUpperCase()))
			return null;
		String name = call.group(1).toUpperCase();
		List<String> args = SqlText.arguments(call.group(2));
		StringBuilder row = new StringBuilder();
		StringBuilder after = new StringBuilder();
		List<Integer> modes = new ArrayList<>();
		String result = null;
		int n = 0;
		for (String declared : DEFINED.get(name))
		{
			if (declared.startsWith("RESULT "))
			{
				result = declared.substring(7);
				continue;
			}
			Matcher p = PARAMETER.matcher(declared);
			p.matches();
			if (n == args.size())
				throw new SQLException("STANDIN." + name + " has more parameters than arguments", "42884", 440);
			String arg = args.get(n++).trim();
			row.append(row.length() == 0 ? "" : ", ").append("CAST(" + arg + " AS " + p.group(3) + ") AS " + p.group(2));
			if (!arg.equals("?"))
				continue;
			after.append(after.length() == 0 ? "" : ", ")
				.append(p.group(4) == null ? "P." + p.group(2) : "CAST(" + p.group(4) + " AS " + p.group(3) + ") AS " + p.group(2));
			modes.add(p.group(1).equals("IN") ? 0xF0 : p.group(1).equals("OUT") ? 0xF1 : 0xF2);
		}
		if (n != args.size())
			throw new SQLException("STANDIN." + name + " has fewer parameters than arguments", "42884", 440);
		String with = "WITH P AS (SELECT " + row + ") ";
		String values = with + "SELECT " + (after.length() == 0 ? "1" : after) + " FROM P";
		rpb.prepared = s.db.prepareStatement(result == null ? values : with + result,
			rpb.scrollable ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
			rpb.scrollable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);   // as SqlRequests.statement
		Reply reply = new Reply();
		if (modes.isEmpty())
			return reply;
		try (PreparedStatement described = s.db.prepareStatement(values))
		{
			rpb.markers = DataFormats.describe(described.getMetaData(), s.ccsid);
		}
		for (int i = 0; i < modes.size(); i++)
			rpb.markers.get(i).mode = modes.get(i);
		if (r.wants(Request.PARAMETER_FORMAT))
			reply.add(0x380D, DataFormats.format(rpb.markers));
		return reply;
	}

	static boolean hasOutput(Rpb rpb)
	{
		if (rpb.markers != null)
			for (DataFormats.Field f : rpb.markers)
				if (f.mode != 0xF0)
					return true;
		return false;
	}

	/** Runs the call; the reply's result data is the one row of all markers after it. */
	static Reply execute(Rpb rpb) throws SQLException
	{
		List<Object[]> rows = new ArrayList<>();
		try (ResultSet rs = rpb.prepared.executeQuery())
		{
			rs.next();
			rows.add(DataFormats.read(rs, rpb.markers));
		}
		return new Reply().add(0x380E, DataFormats.rows(rpb.markers, rows));
	}
}
