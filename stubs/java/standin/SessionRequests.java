// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Part of the stand-in for the AS/400 database host server: the session requests. Login (7002 on
 * server id 0000, user and password checked against the server's settings), set attributes
 * (1F80), library list (E005/180C), package (180F, accepted), commit and rollback (1807/1808) and
 * end of session (1FFF). It keeps the session's savepoints in order, as H2 does not drop those set
 * after the one rolled back to.
 */
public class SessionRequests
{
	/** CCSIDs that a login may be written in; the set attributes request then names the real one. */
	private static final int[] LOGIN_CCSIDS = { 37, 500, 285, 273, 277, 278, 280, 284, 297, 871, 290, 1027, 819, 850, 1252, 1208 };

	public static void register()
	{
		HostSession.register(0x0000, 0x7002, SessionRequests::login);
		HostSession.register(0xE004, 0x1F80, SessionRequests::setAttributes);
		HostSession.register(0xE005, 0x180C, SessionRequests::libraryList);
		HostSession.register(0xE004, 0x180F, (s, r) -> null);
		HostSession.register(0xE004, 0x1807, (s, r) -> finish(s, r, true));
		HostSession.register(0xE004, 0x1808, (s, r) -> finish(s, r, false));
		HostSession.register(0xE004, 0x1FFF, SessionRequests::end);
	}

	/**
	 * The login carries the user (1104) and the upper-cased password (1105) as bare text. The reply
	 * is the 24-byte frame that the driver checks: id 4 at 16, return code at 20 (0 = accepted).
	 */
	static Reply login(HostSession s, Request r) throws SQLException, IOException
	{
		byte[] user = r.data(0x1104);
		byte[] password = r.data(0x1105);
		int ccsid = 0;
		for (int c : LOGIN_CCSIDS)
			if (user != null && password != null && Arrays.equals(user, Ccsid.encode(c, s.server.user.toUpperCase()))
				&& Arrays.equals(password, Ccsid.encode(c, s.server.password.toUpperCase())))
			{
				ccsid = c;
				break;
			}
		byte[] reply = new byte[24];
		Reply.putInt(reply, 0, 24);
		Reply.putShort(reply, 6, 0xE004);
		Reply.putShort(reply, 16, 4);
		Reply.putShort(reply, 18, 0xF002);
		if (ccsid == 0)
		{
			Reply.putShort(reply, 20, 1);
			s.send(reply);
			s.ended = true;
			return null;
		}
		s.ccsid = ccsid;
		s.db = s.server.h2();
		Db2Functions.install(s.db);
		try (Statement st = s.db.createStatement())
		{
			st.execute("SET DEFAULT_NULL_ORDERING HIGH");   // the AS/400 sorts NULL above every value (database-wide, so XA branches too)
		}
		useLibraries(s, new String[0]);
		s.loggedOn = true;
		s.send(reply);
		return null;
	}

	/**
	 * Honours 3802 (the client CCSID, in the CCSID field), 380C (1 = system naming), 380E (0 =
	 * autocommit, 1 read committed, 2 read uncommitted, 3 serializable) and 380F (one library).
	 * Answers with the server attributes 3804 when asked.
	 */
	static Reply setAttributes(HostSession s, Request r) throws SQLException
	{
		if (r.has(0x3802))
			s.ccsid = r.ccsidOf(0x3802);
		if (r.has(0x380C))
			s.systemNaming = r.intParameter(0x380C, 0) == 1;
		if (r.has(0x380E))
		{
			int mode = r.intParameter(0x380E, 0);
			s.db.setAutoCommit(mode == 0);
			if (mode != 0)
				s.db.setTransactionIsolation(mode == 2 ? Connection.TRANSACTION_READ_UNCOMMITTED
					: mode == 3 ? Connection.TRANSACTION_SERIALIZABLE : Connection.TRANSACTION_READ_COMMITTED);
		}
		if (r.has(0x380F))
			useLibraries(s, new String[] { r.text(0x380F).trim().toUpperCase() });
		Reply reply = new Reply();
		if (r.wants(0x01000000))
			reply.add(0x3804, serverAttributes(s));
		return reply;
	}

	private static byte[] serverAttributes(HostSession s)
	{
		byte[] b = new byte[90];
		Reply.putShort(b, 21, 37);
		String library = s.libraries.isEmpty() ? "" : s.libraries.get(0);
		String text = pad("ENU", 3) + pad("", 10) + pad("QSYS", 10) + pad("", 4) + pad(s.server.level, 10)
			+ pad(s.server.rdb, 18) + pad(library, 10);
		System.arraycopy(Ccsid.encode(37, text), 0, b, 25, 65);
		return b;
	}

	private static String pad(String s, int n)
	{
		StringBuilder b = new StringBuilder(s.length() > n ? s.substring(0, n) : s);
		while (b.length() < n)
			b.append(' ');
		return b.toString();
	}

	/** 3813: CCSID, count, then per library a type character, a length and the name. */
	static Reply libraryList(HostSession s, Request r) throws SQLException
	{
		int[] p = r.parameter(0x3813);
		if (p == null)
			return new Reply();
		int ccsid = r.u2(p[1]);
		int count = r.u2(p[1] + 2);
		String[] names = new String[count];
		int at = p[1] + 4;
		for (int i = 0; i < count; i++)
		{
			int len = r.u2(at + 1);
			names[i] = Ccsid.decode(ccsid, r.bytes, at + 3, len).trim().toUpperCase();
			at += 3 + len;
		}
		useLibraries(s, names);
		return new Reply();
	}

	/** The first library is the default schema, with none the user's; all of them make the search path. */
	static void useLibraries(HostSession s, String[] names) throws SQLException
	{
		s.libraries.clear();
		s.libraries.addAll(Arrays.asList(names));
		if (names.length == 0)
			names = new String[] { s.server.user.toUpperCase() };
		StringBuilder path = new StringBuilder();
		try (Statement st = s.db.createStatement())
		{
			for (String name : names)
			{
				st.execute("CREATE SCHEMA IF NOT EXISTS " + quote(name));
				path.append(quote(name)).append(", ");
			}
			st.execute("SET SCHEMA " + quote(names[0]));
			st.execute("SET SCHEMA_SEARCH_PATH " + path + "PUBLIC");
		}
	}

	static String quote(String identifier)
	{
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * SAVEPOINT X sets X last; ROLLBACK TO SAVEPOINT X drops the savepoints set after X, RELEASE
	 * SAVEPOINT X drops X too, and either fails with SQLCODE -880 when X is not set.
	 */
	static void savepoints(HostSession s, String sql) throws SQLException
	{
		String[] words = sql.trim().split("\\s+");
		String name = words[words.length - 1];
		name = name.startsWith("\"") ? name : name.toUpperCase();
		String verb = words[0].toUpperCase();
		if (verb.equals("SAVEPOINT"))
		{
			s.savepoints.remove(name);
			s.savepoints.add(name);
		}
		else if ((verb.equals("ROLLBACK") || verb.equals("RELEASE")) && words.length > 2 && words[words.length - 2].equalsIgnoreCase("SAVEPOINT"))
		{
			int at = s.savepoints.indexOf(name);
			if (at < 0)
				throw new SQLException("Savepoint " + name + " does not exist", "3B001", 880);
			s.savepoints.subList(verb.equals("ROLLBACK") ? at + 1 : at, s.savepoints.size()).clear();
		}
	}

	/** Commit or rollback; the hold flag 380F (1 = hold) decides which cursors stay open. */
	static Reply finish(HostSession s, Request r, boolean commit) throws SQLException
	{
		s.savepoints.clear();
		if (!s.db.getAutoCommit())
		{
			if (commit)
				s.db.commit();
			else
				s.db.rollback();
		}
		Cursors.endOfUnit(s, commit, r.intParameter(0x380F, 1) == 1);
		return new Reply();
	}

	static Reply end(HostSession s, Request r)
	{
		s.ended = true;
		return null;
	}
}
