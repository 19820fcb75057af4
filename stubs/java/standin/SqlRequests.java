// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the AS/400 database host server: the SQL requests on server E004.
 * Create and delete RPB (1D00, 1D02, 1F01), descriptors (1E00, 1E01), prepare-describe (1803),
 * execute immediate (1806), execute (1805), open-describe-fetch (180E), open-describe (1804),
 * fetch in every scroll orientation (180B), close cursor (180A) and last error (1F00).
 */
public class SqlRequests
{
	public static void register()
	{
		HostSession.register(0xE004, 0x1D00, SqlRequests::createRpb);
		HostSession.register(0xE004, 0x1D02, SqlRequests::deleteRpb);
		HostSession.register(0xE004, 0x1F01, SqlRequests::deleteRpb);
		HostSession.register(0xE004, 0x1E00, (s, r) -> new Reply());
		HostSession.register(0xE004, 0x1E01, (s, r) -> new Reply());
		HostSession.register(0xE004, 0x180A, SqlRequests::closeCursor);
		HostSession.register(0xE004, 0x1803, SqlRequests::prepareDescribe);
		HostSession.register(0xE004, 0x1806, SqlRequests::executeImmediate);
		HostSession.register(0xE004, 0x1805, SqlRequests::execute);
		HostSession.register(0xE004, 0x180E, SqlRequests::openDescribeFetch);
		HostSession.register(0xE004, 0x1804, SqlRequests::openDescribe);
		HostSession.register(0xE004, 0x180B, SqlRequests::fetch);
		HostSession.register(0xE004, 0x1F00, (s, r) -> s.lastError != null ? s.lastError : new Reply());
	}

	/** 1D00: 3806 statement name, 380B cursor name, 380D 1 = scrollable. */
	static Reply createRpb(HostSession s, Request r)
	{
		Rpb old = s.rpbs.remove(r.rpbId());
		if (old != null)
			old.close();
		Rpb rpb = s.rpb(r.rpbId());
		rpb.statementName = r.text(0x3806);
		rpb.cursorName = r.text(0x380B);
		rpb.scrollable = r.intParameter(0x380D, 0) == 1;
		return null;
	}

	static Reply deleteRpb(HostSession s, Request r)
	{
		Rpb rpb = s.rpbs.remove(r.rpbId());
		if (rpb != null)
			rpb.close();
		return new Reply();
	}

	/** 180A: 3810 F1 closes the cursor, F2 keeps the CALL result sets that are still pending. */
	static Reply closeCursor(HostSession s, Request r)
	{
		Rpb rpb = s.rpb(r.rpbId());
		if (r.intParameter(0x3810, 0xF1) == 0xF2)
			rpb.closeCursor();
		else
			rpb.closeResults();
		return new Reply();
	}

	/** 1803: prepares 3807 and answers with the data format (queries) and the parameter-marker format. */
	static Reply prepareDescribe(HostSession s, Request r) throws SQLException
	{
		Rpb rpb = s.rpb(r.rpbId());
		rpb.close();
		rpb.columns = null;
		rpb.markers = null;
		rpb.sql = SqlText.rewrite(r.text(0x3807), s.systemNaming);
		Cursors.strip(rpb);
		Reply called = Procedures.prepare(s, rpb, r);
		if (called != null)
			return called;
		rpb.prepared = statement(s, rpb);
		if (rpb.prepared.getMetaData() != null)
			rpb.columns = DataFormats.describe(rpb.prepared.getMetaData(), s.ccsid);
		if (rpb.prepared.getParameterMetaData().getParameterCount() > 0)
			rpb.markers = DataFormats.describe(rpb.prepared.getParameterMetaData(), s.ccsid);
		Cursors.prepare(s, rpb);
		Reply reply = new Reply();
		if (rpb.columns != null && r.wants(Request.DATA_FORMAT))
			reply.add(0x380C, DataFormats.format(rpb.columns));
		if (rpb.markers != null && r.wants(Request.PARAMETER_FORMAT))
			reply.add(0x380D, DataFormats.format(rpb.markers));
		return reply;
	}

	/** 1806: runs 3807 at once. The SQLCA carries the update count, or the result sets of a CALL. */
	static Reply executeImmediate(HostSession s, Request r) throws SQLException
	{
		Rpb rpb = s.rpb(r.rpbId());
		rpb.close();
		rpb.sql = SqlText.rewrite(r.text(0x3807), s.systemNaming);
		Cursors.strip(rpb);
		if (rpb.positioned != null)
			rpb.prepared = s.db.prepareStatement(rpb.sql);
		Cursors.prepare(s, rpb);
		Cursors.bind(s, rpb);
		SessionRequests.savepoints(s, rpb.sql);
		Statement st = rpb.positioned != null || Procedures.prepare(s, rpb, r) != null ? rpb.prepared : s.db.createStatement();
		Reply reply = new Reply();
		try
		{
			run(rpb, st, st == rpb.prepared ? rpb.prepared.execute() : GeneratedKeys.execute(st, rpb.sql), reply);
		}
		finally
		{
			if (rpb.pending.isEmpty())
				st.close();
			else
				rpb.statement = st;
		}
		return reply;
	}

	/** 1805: runs the prepared statement of the RPB. */
	static Reply execute(HostSession s, Request r) throws SQLException
	{
		Rpb rpb = prepared(s, r);
		rpb.closeCursor();
		Parameters.bind(rpb, r);
		Cursors.bind(s, rpb);
		if (Procedures.hasOutput(rpb))
			return Procedures.execute(rpb);
		Reply reply = new Reply();
		boolean query = rpb.prepared.execute();
		if (query && rpb.columns != null && !rpb.sql.trim().toUpperCase().startsWith("CALL"))
		{
			rpb.openCursor(rpb.prepared.getResultSet(), s.ccsid);
			if (r.wants(Request.DATA_FORMAT))
				reply.add(0x380C, DataFormats.format(rpb.cursorColumns));
		}
		else
			run(rpb, rpb.prepared, query, reply);
		return reply;
	}

	/** Records the outcome of an executed statement: result sets of a CALL, or the update count. */
	private static void run(Rpb rpb, Statement st, boolean results, Reply reply) throws SQLException
	{
		if (results)
		{
			rpb.pending.add(st.getResultSet());
			reply.resultSets = rpb.pending.size();
		}
		else
		{
			reply.rowCount = Math.max(0, st.getUpdateCount());
			reply.key = GeneratedKeys.key(st);
		}
	}

	/**
	 * 180E: opens the prepared query and answers with its first block of 380C rows. A scrollable
	 * RPB is only opened; its rows come with 180B.
	 */
	static Reply openDescribeFetch(HostSession s, Request r) throws SQLException
	{
		Rpb rpb = prepared(s, r);
		Parameters.bind(rpb, r);
		rpb.openCursor(rpb.prepared.executeQuery(), s.ccsid);
		rpb.hold = r.intParameter(0x3830, 0) == 0xE8;
		Reply reply = new Reply();
		if (r.wants(Request.DATA_FORMAT))
			reply.add(0x380C, DataFormats.format(rpb.cursorColumns));
		if (rpb.scrollable)
			return reply;
		return block(rpb, r.intParameter(0x380C, 1), reply);
	}

	/** 1804: opens the next result set of a CALL, or the prepared query, and describes it. */
	static Reply openDescribe(HostSession s, Request r) throws SQLException
	{
		Rpb rpb = s.rpb(r.rpbId());
		if (!rpb.pending.isEmpty())
			rpb.openCursor(rpb.pending.poll(), s.ccsid);
		else if (rpb.prepared != null && rpb.columns != null)
			rpb.openCursor(rpb.prepared.executeQuery(), s.ccsid);
		else
			throw new SQLException("Cursor " + rpb.cursorName + " has no result set to open", "24501", 501);
		Reply reply = new Reply();
		if (r.wants(Request.DATA_FORMAT))
			reply.add(0x380C, DataFormats.format(rpb.cursorColumns));
		return reply;
	}

	/**
	 * 180B: 380C rows forward, or with 380E one row at an orientation: 0 next, 1 prior, 2 first,
	 * 3 last, 4 before first, 5 after last, 6 current, 7 relative (distance after the orientation).
	 */
	static Reply fetch(HostSession s, Request r) throws SQLException
	{
		Rpb rpb = s.rpb(r.rpbId());
		if (rpb.cursor == null)
			throw new SQLException("Cursor " + rpb.cursorName + " is not open", "24501", 501);
		int[] p = r.parameter(0x380E);
		if (p == null)
			return block(rpb, r.intParameter(0x380C, 1), new Reply());
		ResultSet rs = rpb.cursor;
		boolean onRow;
		switch (r.u2(p[1]))
		{
			case 0: onRow = rs.next(); break;
			case 1: onRow = rs.previous(); break;
			case 2: onRow = rs.first(); break;
			case 3: onRow = rs.last(); break;
			case 4: rs.beforeFirst(); onRow = false; break;
			case 5: rs.afterLast(); onRow = false; break;
			case 6: onRow = Cursors.refresh(rs); break;
			case 7: onRow = rs.relative(p[2] >= 6 ? r.s4(p[1] + 2) : 0); break;
			default: throw new SQLException("Fetch orientation " + r.u2(p[1]) + " is not known", "HY106", 1);
		}
		if (!onRow)
			return endOfData(new Reply(), 1, 100);
		List<Object[]> rows = new ArrayList<>();
		rows.add(DataFormats.read(rs, rpb.cursorColumns));
		return new Reply().add(0x380E, DataFormats.rows(rpb.cursorColumns, rows));
	}

	/** Up to max rows: class 0 while more may follow, 2/701 for the last block, 1/100 for none. */
	private static Reply block(Rpb rpb, int max, Reply reply) throws SQLException
	{
		List<Object[]> rows = new ArrayList<>();
		while (rows.size() < Math.max(1, max) && rpb.cursor.next())
			rows.add(DataFormats.read(rpb.cursor, rpb.cursorColumns));
		if (rows.isEmpty())
			return endOfData(reply, 1, 100);
		if (rows.size() < Math.max(1, max))
			endOfData(reply, 2, 701);
		return reply.add(0x380E, DataFormats.rows(rpb.cursorColumns, rows));
	}

	/** No more rows: SQLCODE 100, SQLSTATE 02000, with the class and return code given. */
	private static Reply endOfData(Reply reply, int errorClass, int returnCode)
	{
		reply.errorClass = errorClass;
		reply.returnCode = returnCode;
		reply.sqlCode = 100;
		reply.sqlState = "02000";
		return reply;
	}

	private static Rpb prepared(HostSession s, Request r) throws SQLException
	{
		Rpb rpb = s.rpb(r.rpbId());
		if (rpb.prepared == null)
			throw new SQLException("Statement " + rpb.statementName + " is not prepared", "26501", 514);
		if (rpb.prepared.getConnection() != s.db)     // prepared before an XA branch started or ended (Xa)
		{
			rpb.prepared.close();
			if (Procedures.prepare(s, rpb, r) == null)
				rpb.prepared = statement(s, rpb);
			Cursors.prepare(s, rpb);
		}
		return rpb;
	}

	/** The RPB's text prepared on the session's connection, an INSERT with generated keys asked for. */
	private static PreparedStatement statement(HostSession s, Rpb rpb) throws SQLException
	{
		return GeneratedKeys.generates(rpb.sql) ? GeneratedKeys.prepare(s.db, rpb.sql)
			: s.db.prepareStatement(rpb.sql, rpb.scrollable ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
			rpb.scrollable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);   // updatable: H2 can refresh a row
	}
}
