// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import static javax.transaction.xa.XAException.XAER_DUPID;
import static javax.transaction.xa.XAException.XAER_NOTA;
import static javax.transaction.xa.XAException.XAER_PROTO;
import static javax.transaction.xa.XAException.XA_RBROLLBACK;
import static javax.transaction.xa.XAResource.TMFAIL;
import static javax.transaction.xa.XAResource.TMONEPHASE;
import static javax.transaction.xa.XAResource.TMSTARTRSCAN;
import static javax.transaction.xa.XAResource.XA_OK;
import static javax.transaction.xa.XAResource.XA_RDONLY;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the AS/400 database host server: the XA requests (server id E00A) of
 * the driver's XAProtocol, on H2's own two-phase commit. Each request carries the resource manager
 * id (38A0), the 140-byte XID (38A2) and the flags (38A5); recover carries the most XIDs to return
 * (38A6). The reply has class 0 and the XA code as its return code; recover's lists the prepared
 * branches (38A1).
 *
 * A branch runs on an H2 connection of its own: start puts it in place of the session's connection
 * until end, prepare ends a branch that changed nothing with XA_RDONLY or else runs PREPARE COMMIT
 * on it, and the prepared transaction stays there, whatever becomes of the session, until COMMIT
 * TRANSACTION or ROLLBACK TRANSACTION from any session.
 */
public class Xa
{
	/** One transaction branch. */
	static class Branch
	{
		byte[] xid;
		String name;
		Connection db;
		Connection sessionDb;   // the session's own connection while the branch is active
		boolean prepared;
		boolean rollbackOnly;
	}

	private static final Map<ByteBuffer, Branch> branches = new LinkedHashMap<>();
	private static final Map<HostSession, Branch> active = new HashMap<>();
	private static final Map<HostSession, Integer> scans = new HashMap<>();
	private static int names;

	static void register()
	{
		HostSession.register(0xE00A, 0x18A9, Xa::start);
		HostSession.register(0xE00A, 0x18A3, Xa::end);
		HostSession.register(0xE00A, 0x18A6, Xa::prepare);
		HostSession.register(0xE00A, 0x18A1, Xa::commit);
		HostSession.register(0xE00A, 0x18A8, Xa::rollback);
		HostSession.register(0xE00A, 0x18A4, Xa::rollback);
		HostSession.register(0xE00A, 0x18A7, Xa::recover);
	}

	private static ByteBuffer key(Request r)
	{
		byte[] xid = r.data(0x38A2);
		return ByteBuffer.wrap(xid == null ? new byte[0] : xid);
	}

	static synchronized Reply start(HostSession s, Request r) throws SQLException
	{
		if (active.containsKey(s))
			return new Reply(0, XAER_PROTO);
		if (branches.containsKey(key(r)))
			return new Reply(0, XAER_DUPID);
		Branch b = new Branch();
		b.xid = r.data(0x38A2);
		b.name = "XA_BRANCH_" + ++names;
		b.db = s.server.h2();
		b.db.setAutoCommit(false);
		b.db.setTransactionIsolation(s.db.getTransactionIsolation());
		b.sessionDb = s.db;
		s.db = b.db;
		SessionRequests.useLibraries(s, s.libraries.toArray(new String[0]));
		branches.put(key(r), b);
		active.put(s, b);
		return new Reply(0, XA_OK);
	}

	static synchronized Reply end(HostSession s, Request r) throws SQLException
	{
		Branch b = active.get(s);
		if (b == null || b != branches.get(key(r)))
			return new Reply(0, b == null ? XAER_PROTO : XAER_NOTA);
		active.remove(s);
		s.db = b.sessionDb;
		if ((r.intParameter(0x38A5, 0) & TMFAIL) != 0)
			b.rollbackOnly = true;
		return new Reply(0, XA_OK);
	}

	static synchronized Reply prepare(HostSession s, Request r) throws SQLException
	{
		Branch b = branches.get(key(r));
		if (b == null || active.containsValue(b) || b.prepared)
			return new Reply(0, b == null ? XAER_NOTA : XAER_PROTO);
		if (b.rollbackOnly)
			return finish(r, b, false, XA_RBROLLBACK);
		try (Statement st = b.db.createStatement())
		{
			ResultSet rs = st.executeQuery("SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()");
			if (rs.next() && !rs.getBoolean(1))
				return finish(r, b, true, XA_RDONLY);
			st.execute("PREPARE COMMIT " + b.name);
		}
		b.prepared = true;
		return new Reply(0, XA_OK);
	}

	/** Two-phase (a prepared branch) or one-phase (TMONEPHASE, a branch not prepared). */
	static synchronized Reply commit(HostSession s, Request r) throws SQLException
	{
		Branch b = branches.get(key(r));
		boolean onePhase = (r.intParameter(0x38A5, 0) & TMONEPHASE) != 0;
		if (b == null || active.containsValue(b) || b.prepared == onePhase)
			return new Reply(0, b == null ? XAER_NOTA : XAER_PROTO);
		return finish(r, b, !b.rollbackOnly, b.rollbackOnly ? XA_RBROLLBACK : XA_OK);
	}

	/** Rollback, and forget: the branch, prepared or not, is rolled back and dropped. */
	static synchronized Reply rollback(HostSession s, Request r) throws SQLException
	{
		Branch b = branches.get(key(r));
		if (b == null || active.containsValue(b))
			return new Reply(0, b == null ? XAER_NOTA : XAER_PROTO);
		return finish(r, b, false, XA_OK);
	}

	private static Reply finish(Request r, Branch b, boolean commit, int code) throws SQLException
	{
		branches.remove(key(r));
		try (Statement st = b.db.createStatement())
		{
			if (b.prepared)
				st.execute((commit ? "COMMIT" : "ROLLBACK") + " TRANSACTION " + b.name);
			else if (commit)
				b.db.commit();
			else
				b.db.rollback();
		}
		finally
		{
			b.db.close();
		}
		return new Reply(0, code);
	}

	/** TMSTARTRSCAN starts a scan over the prepared branches; each call returns the next ones. */
	static synchronized Reply recover(HostSession s, Request r)
	{
		List<byte[]> prepared = new ArrayList<>();
		for (Branch b : branches.values())
			if (b.prepared)
				prepared.add(b.xid);
		int from = (r.intParameter(0x38A5, 0) & TMSTARTRSCAN) != 0 ? 0 : scans.getOrDefault(s, 0);
		int to = Math.min(prepared.size(), from + r.intParameter(0x38A6, 64));
		scans.put(s, Math.max(from, to));
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		Reply.putInt(list, Math.max(0, to - from));
		Reply.putInt(list, 140);
		for (int i = from; i < to; i++)
			list.write(prepared.get(i), 0, 140);
		return new Reply(0, XA_OK).add(0x38A1, list.toByteArray());
	}
}
