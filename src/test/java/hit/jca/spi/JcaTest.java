package hit.jca.spi;

import static org.junit.jupiter.api.Assertions.*;

import hit.as400.As400Driver;
import hit.as400sql.As400Connection;
import hit.as400sql.ConnectionInfo;
import hit.as400sql.TestHost;
import hit.as400sql.XAPooledConnection;
import hit.as400sql.XAResourceImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.LocalTransaction;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** J21: the resource adapter's managed connections over connections to the stand-in. */
class JcaTest
{
	static SPIManagedConnection managed(SPIManagedConnectionFactory mcf) throws SQLException
	{
		SPIManagedConnection mc = new SPIManagedConnection(mcf, TestHost.connect("libraries=J21"), null, true, false);
		mc.setUserName("test");
		mc.setPassword("test");
		return mc;
	}

	static int count(Connection c) throws SQLException
	{
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM JCA");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void handlesRunStatementsInLocalTransactionsAndSendCloseEvents() throws Exception
	{
		SPIManagedConnectionFactory mcf = new SPIManagedConnectionFactory();
		SPIManagedConnection mc = managed(mcf);
		List<ConnectionEvent> events = new ArrayList<>();
		mc.addConnectionEventListener(new ConnectionEventListener()
		{
			public void connectionClosed(ConnectionEvent e) { events.add(e); }
			public void localTransactionStarted(ConnectionEvent e) { }
			public void localTransactionCommitted(ConnectionEvent e) { }
			public void localTransactionRolledback(ConnectionEvent e) { }
			public void connectionErrorOccurred(ConnectionEvent e) { events.add(e); }
		});
		SPIConnectionRequestInfo info = new SPIConnectionRequestInfo("test", "test");
		Connection handle = (Connection)mc.getConnection(null, info);
		handle.createStatement().executeUpdate("CREATE TABLE JCA (N INT)");
		LocalTransaction tx = mc.getLocalTransaction();
		tx.begin();
		handle.createStatement().executeUpdate("INSERT INTO JCA VALUES (1)");
		tx.rollback();
		assertEquals(0, count(handle));
		tx.begin();
		handle.createStatement().executeUpdate("INSERT INTO JCA VALUES (2)");
		tx.commit();
		assertTrue(handle.getAutoCommit());
		assertEquals(1, count(handle));
		assertEquals("DB2 for OS/400", mc.getMetaData().getEISProductName());
		assertEquals("TEST", mc.getMetaData().getUserName());
		assertSame(mc, mcf.matchManagedConnections(Set.of(mc), null, info));
		assertNull(mcf.matchManagedConnections(Set.of(mc), null, new SPIConnectionRequestInfo("other", "test")));
		SPIManagedConnectionFactory elsewhere = new SPIManagedConnectionFactory();
		elsewhere.setServerName("otherhost");
		assertNull(elsewhere.matchManagedConnections(Set.of(mc), null, info));
		handle.close();
		assertTrue(handle.isClosed());
		assertEquals(1, events.size());
		assertEquals(ConnectionEvent.CONNECTION_CLOSED, events.get(0).getId());
		assertSame(handle, events.get(0).getConnectionHandle());
		assertThrows(SQLException.class, () -> handle.createStatement());
		Connection moved = (Connection)mc.getConnection(null, info);
		SPIManagedConnection other = managed(mcf);
		other.associateConnection(moved);
		mc.cleanup();
		assertEquals(1, count(moved));
		other.destroy();
		mc.destroy();
	}

	@Test
	void factoryConnectionReachesTheLicenceCheckAndGoesWithItsHandle() throws Exception
	{
		SPIManagedConnectionFactory mcf = new SPIManagedConnectionFactory();
		mcf.setServerName("127.0.0.1");
		mcf.setPortNumber(String.valueOf(TestHost.server().port));
		mcf.setUserName("test");
		mcf.setPassword("test");
		DataSource ds = (DataSource)mcf.createConnectionFactory(new SPIConnectionManager());
		String refusal = assertThrows(SQLException.class, () -> ds.getConnection()).getMessage();
		assertTrue(refusal.contains("Couldn't find a valid software license."), refusal);
		As400Driver behind = new As400Driver() {
			public Connection newConnection(ConnectionInfo ci) throws SQLException { return new As400Connection(this, ci) { public void checkLicense() {} }; }
		};
		try {
			Connection handle = ds.getConnection();
			Connection physical = handle.unwrap(As400Connection.class);
			handle.close();
			assertTrue(physical.isClosed());
		} finally {
			DriverManager.deregisterDriver(behind);
		}
	}

	@Test
	void xaManagedConnectionGivesTheXaResource() throws Exception
	{
		XAPooledConnection xa = new XAPooledConnection(TestHost.connect("XA=YES"));
		SPIXAManagedConnectionFactory mcf = new SPIXAManagedConnectionFactory();
		SPIManagedConnection mc = new SPIManagedConnection(mcf, xa.getConnection(), xa, true, true);
		assertSame(mc, mcf.matchManagedConnections(Set.of(mc), null, null));
		assertInstanceOf(XAResourceImpl.class, mc.getXAResource());
		mcf.setXADataSourceName("jdbc/xa");
		String noJndi = assertThrows(ResourceException.class, () -> mcf.createManagedConnection(null, null)).getMessage();
		assertTrue(noJndi.contains("java.naming.factory.initial"), noJndi);
		DataSource ds = (DataSource)mcf.createConnectionFactory((ConnectionManager)(f, info) -> { throw new ResourceException("by the server"); });
		assertEquals("by the server", assertThrows(SQLException.class, () -> ds.getConnection()).getMessage());
		assertSame(xa.getXAResource(), mc.getXAResource());
		mc.destroy();
		assertTrue(xa.getUnderlyingConnection().isClosed());
	}
}
