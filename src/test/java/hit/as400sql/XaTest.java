package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.as400.As400XADataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J20: XA transactions through XAPooledConnection and XAResourceImpl against the stand-in. */
class XaTest
{
	record TestXid(int getFormatId, byte[] getGlobalTransactionId, byte[] getBranchQualifier) implements Xid {}

	static XAPooledConnection xa;
	static XAResource resource;
	static Connection con;
	static Connection other;
	static int next;

	@BeforeAll
	static void connect() throws SQLException
	{
		xa = new XAPooledConnection(TestHost.connect("libraries=J20;XA=YES"));
		resource = xa.getXAResource();
		con = xa.getConnection();
		other = TestHost.connect("libraries=J20");
		other.createStatement().executeUpdate("CREATE TABLE XAROWS (N INT)");
	}

	@AfterAll
	static void close() throws SQLException
	{
		xa.close();
		other.close();
	}

	/** Starts a branch, inserts n in it and ends it. */
	static Xid work(int n) throws Exception
	{
		Xid xid = new TestXid(0x4A3230, new byte[] { 1, (byte)++next }, new byte[] { 2 });
		resource.start(xid, XAResource.TMNOFLAGS);
		PreparedStatement insert = con.prepareStatement("INSERT INTO XAROWS VALUES (?)");
		insert.setInt(1, n);
		insert.executeUpdate();
		resource.end(xid, XAResource.TMSUCCESS);
		return xid;
	}

	static int rows(int n) throws SQLException
	{
		PreparedStatement count = other.prepareStatement("SELECT COUNT(*) FROM XAROWS WHERE N = ?");
		count.setInt(1, n);
		ResultSet rs = count.executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	static boolean recovered(Xid xid) throws XAException
	{
		for (Xid x : resource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
			if (XAResourceImpl.compareXid(x, xid))
				return true;
		return false;
	}

	@Test
	void twoPhaseCommitMakesTheRowVisibleOnlyAtCommit() throws Exception
	{
		Xid xid = work(1);
		assertEquals(XAResource.XA_OK, resource.prepare(xid));
		assertEquals(0, rows(1));
		resource.commit(xid, false);
		assertEquals(1, rows(1));
	}

	@Test
	void rollbackAfterPrepareAndOnePhaseCommit() throws Exception
	{
		Xid xid = work(2);
		resource.prepare(xid);
		assertEquals(XAException.XAER_DUPID, assertThrows(XAException.class, () -> resource.start(xid, XAResource.TMNOFLAGS)).errorCode);
		resource.rollback(xid);
		assertEquals(0, rows(2));
		resource.commit(work(3), true);
		assertEquals(1, rows(3));
	}

	@Test
	void recoverListsPreparedBranchesUntilForgetOrRollback() throws Exception
	{
		Xid first = work(4);
		Xid second = work(5);
		resource.prepare(first);
		resource.prepare(second);
		assertTrue(recovered(first));
		assertTrue(recovered(second));
		resource.forget(first);
		resource.rollback(second);
		assertFalse(recovered(first));
		assertFalse(recovered(second));
		assertEquals(0, rows(4) + rows(5));
	}

	@Test
	void unknownXidAndXaConnectionRules() throws Exception
	{
		Xid unknown = new TestXid(1, new byte[] { 9 }, new byte[] { 9 });
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> resource.commit(unknown, false)).errorCode);
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> resource.prepare(unknown)).errorCode);
		con.setAutoCommit(false);
		assertEquals("No savepoints on XA transactions", assertThrows(SQLException.class, () -> con.setSavepoint()).getMessage());
		con.setAutoCommit(true);
	}

	@Test
	void aReadOnlyBranchPreparesReadOnlyAndEnds() throws Exception
	{
		Xid xid = new TestXid(0x4A3230, new byte[] { 1, (byte)++next }, new byte[] { 2 });
		resource.start(xid, XAResource.TMNOFLAGS);
		con.createStatement().executeQuery("SELECT COUNT(*) FROM XAROWS").close();
		resource.end(xid, XAResource.TMSUCCESS);
		assertEquals(XAResource.XA_RDONLY, resource.prepare(xid));
		assertFalse(recovered(xid));
	}

	@Test
	void aBrokenConnectionGivesRmfail() throws Exception
	{
		As400Connection phys = TestHost.connect("libraries=J20;XA=YES");
		XAResource broken = new XAPooledConnection(phys).getXAResource();
		phys.network.getSocket().close();
		assertEquals(XAException.XAER_RMFAIL, assertThrows(XAException.class, () -> broken.recover(XAResource.TMSTARTRSCAN)).errorCode);
	}

	@Test
	void aStatementPreparedBeforeTheBranchRunsInIt() throws Exception
	{
		PreparedStatement insert = con.prepareStatement("INSERT INTO XAROWS VALUES (?)");
		Xid xid = new TestXid(0x4A3230, new byte[] { 1, (byte)++next }, new byte[] { 2 });
		resource.start(xid, XAResource.TMNOFLAGS);
		insert.setInt(1, 60);
		insert.executeUpdate();
		resource.end(xid, XAResource.TMSUCCESS);
		resource.rollback(xid);
		assertEquals(0, rows(60));
	}

	@Test
	void xaDataSourceReachesTheLicenceCheck()
	{
		As400XADataSource ds = new As400XADataSource();
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(TestHost.server().port);
		assertEquals("42968", assertThrows(SQLException.class, () -> ds.getXAConnection("test", "test")).getSQLState());
	}
}
