package hit.as400;

import static org.junit.jupiter.api.Assertions.*;

import hit.as400sql.As400Connection;
import hit.as400sql.PooledPreparedConnection;
import hit.as400sql.PooledPreparedStatement;
import hit.as400sql.TestHost;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

/** J19: pooled connections with their statement cache, and the pool data source. */
class PoolingTest
{
	static final List<String> events = new ArrayList<>();

	static PooledPreparedConnection pooled(int maxStmt) throws SQLException
	{
		PooledPreparedConnection pc = new PooledPreparedConnection(TestHost.connect("libraries=J19"));
		pc.setMaxStmt(maxStmt);
		pc.addConnectionEventListener(new ConnectionEventListener()
		{
			public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
			public void connectionErrorOccurred(ConnectionEvent e) { events.add("error"); }
		});
		return pc;
	}

	@Test
	void logicalConnectionRunsStatementsAndGoesBackOnClose() throws SQLException
	{
		PooledPreparedConnection pc = pooled(2);
		Connection c = pc.getConnection();
		c.createStatement().executeUpdate("CREATE TABLE POOLED (N INT)");
		PreparedStatement ps = c.prepareStatement("INSERT INTO POOLED VALUES (7)");
		assertEquals(1, ps.executeUpdate());
		assertSame(c, ps.getConnection());
		assertSame(c, c.createStatement().getConnection());
		Statement st = c.createStatement();
		events.clear();
		c.close();
		assertEquals(List.of("closed"), events);
		assertTrue(c.isClosed());
		assertThrows(SQLException.class, () -> ps.executeUpdate());
		assertEquals("08003", assertThrows(SQLException.class, () -> st.executeQuery("SELECT N FROM POOLED")).getSQLState());
		assertFalse(pc.getUnderlyingConnection().isClosed());
		PreparedStatement held = pc.getConnection().prepareStatement("SELECT N FROM POOLED");
		ResultSet rs = pc.getConnection().createStatement().executeQuery("SELECT N FROM POOLED");
		assertThrows(SQLException.class, () -> held.executeQuery());   // a new handle closes the last one's statements
		assertTrue(rs.next());
		assertEquals(7, rs.getInt(1));
		pc.close();
		assertTrue(pc.isBad());
	}

	@Test
	void statementCacheReusesBySqlAndHoldsAtMostMaxStmt() throws SQLException
	{
		PooledPreparedConnection pc = pooled(2);
		Connection c = pc.getConnection();
		PooledPreparedStatement a = (PooledPreparedStatement)c.prepareStatement("VALUES 1");
		PreparedStatement physicalA = a.getPhysicalPreStm();
		PooledPreparedStatement busy = (PooledPreparedStatement)c.prepareStatement("VALUES 1");
		assertNotSame(physicalA, busy.getPhysicalPreStm());
		a.setMaxRows(1);
		a.close();
		busy.close();
		a.close();
		PooledPreparedStatement again = (PooledPreparedStatement)c.prepareStatement("VALUES 1");
		assertSame(physicalA, again.getPhysicalPreStm());
		assertEquals(0, again.getMaxRows());     // the next user gets none of the last one's settings
		assertEquals(ResultSet.TYPE_FORWARD_ONLY, again.getResultSetType());
		again.close();
		assertFalse(physicalA.isClosed());
		PooledPreparedStatement b = (PooledPreparedStatement)c.prepareStatement("VALUES 2");
		PreparedStatement physicalB = b.getPhysicalPreStm();
		b.close();
		assertNotSame(physicalB, ((PooledPreparedStatement)c.prepareStatement("VALUES 1", ResultSet.TYPE_SCROLL_INSENSITIVE,
			ResultSet.CONCUR_READ_ONLY)).getPhysicalPreStm());
		assertTrue(physicalB.isClosed());
		assertFalse(physicalA.isClosed());
		PreparedStatement last = c.prepareStatement("SELECT 1 FROM SYSIBM.SYSDUMMY1");
		last.setMaxFieldSize(3);
		ResultSet rs = last.executeQuery();
		last.close();
		assertTrue(rs.isClosed());
		PreparedStatement next = pc.getConnection().prepareStatement("SELECT 1 FROM SYSIBM.SYSDUMMY1");
		assertEquals(0, next.getMaxFieldSize());
		pc.close();
	}

	@Test
	void statementFailingOnABrokenLinkFiresConnectionError() throws SQLException, IOException
	{
		PooledPreparedConnection pc = pooled(1);
		Connection c = pc.getConnection();
		Statement s = c.createStatement();
		PreparedStatement ps = c.prepareStatement("VALUES 1");
		events.clear();
		assertThrows(SQLException.class, () -> s.executeQuery("SELECT NOPE FROM SYSIBM.SYSDUMMY1"));
		assertEquals(List.of(), events);
		assertFalse(pc.isBad());
		pc.getUnderlyingConnection().network.getSocket().close();
		assertEquals("58030", assertThrows(SQLException.class, () -> ps.executeQuery()).getSQLState());
		assertThrows(SQLException.class, () -> s.execute("VALUES 1"));
		assertEquals(List.of("error", "error"), events);
		assertTrue(pc.isBad());
	}

	/** A pool data source found by name whose pooled connections the test makes behind the check. */
	static As400PooledDataSource pool(As400ConnectionPoolDataSource source) throws Exception
	{
		As400PooledDataSource ds = new As400PooledDataSource();
		ds.namingContext = (Context)Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
			(proxy, method, args) -> method.getName().equals("lookup") && "jdbc/pool".equals(args[0]) ? source : null);
		ds.setMaxStatements(3);
		ds.setDataSourceName("jdbc/pool");
		ds.setInitialPoolSize(1);
		ds.setMinPoolSize(2);
		ds.setMaxPoolSize(2);
		return ds;
	}

	@Test
	void pooledDataSourceReachesThePoolDataSourceAndTheLicenceCheck() throws Exception
	{
		As400ConnectionPoolDataSource source = new As400ConnectionPoolDataSource();
		source.setServerName("127.0.0.1");
		source.setPortNumber(TestHost.server().port);
		As400PooledDataSource ds = pool(source);
		assertEquals(3, source.getMaxStmt());
		As400PooledDataSource unset = new As400PooledDataSource();
		unset.namingContext = ds.namingContext;
		unset.setDataSourceName("jdbc/pool");
		assertEquals(3, source.getMaxStmt());   // no limit of its own leaves the source's
		As400PooledDataSource back = (As400PooledDataSource)ds.getObjectInstance(ds.getReference(), null, ds.namingContext, null);
		assertSame(source, back.getPoolDataSource());
		assertEquals(1, back.getInitialPoolSize());
		SQLException refused = assertThrows(SQLException.class, () -> ds.getConnection("test", "test"));
		assertEquals("42968", refused.getSQLState());
	}

	@Test
	void poolReusesClosedConnectionsKeepsItsLimitAndDropsBadOnes() throws Exception
	{
		As400PooledDataSource ds = pool(new As400ConnectionPoolDataSource()
		{
			public PooledConnection getPooledConnection() throws SQLException
			{
				return pooled(0);
			}
		});
		Connection c1 = ds.getConnection();
		As400Connection first = c1.unwrap(As400Connection.class);
		PreparedStatement uncached = c1.prepareStatement("SELECT 1 FROM SYSIBM.SYSDUMMY1");
		c1.close();
		Connection c2 = ds.getConnection();
		assertSame(first, c2.unwrap(As400Connection.class));
		assertEquals("08003", assertThrows(SQLException.class, () -> uncached.executeQuery()).getSQLState());
		assertTrue(uncached.isClosed());
		Connection c3 = ds.getConnection();
		As400Connection second = c3.unwrap(As400Connection.class);
		assertEquals("Pooled connection limit reached", assertThrows(SQLException.class, () -> ds.getConnection()).getMessage());
		second.close();
		c3.close();
		As400Connection third = ds.getConnection().unwrap(As400Connection.class);
		assertNotSame(second, third);
		assertFalse(third.isClosed());
		c2.close();
	}

	@Test
	void poolHandsAnAvailableConnectionOnlyToItsOwnUserAndPassword() throws Exception
	{
		As400PooledDataSource ds = pool(new As400ConnectionPoolDataSource()
		{
			public PooledConnection getPooledConnection(String user, String password) throws SQLException
			{
				return new PooledPreparedConnection(TestHost.connect(TestHost.url("libraries=J19"), password));
			}
		});
		Connection c1 = ds.getConnection("test", "test");
		As400Connection first = c1.unwrap(As400Connection.class);
		c1.close();
		assertThrows(SQLException.class, () -> ds.getConnection("test", "wrong"));   // logs in, and fails
		assertSame(first, ds.getConnection("test", "test").unwrap(As400Connection.class));
	}

	@Test
	void concurrentFirstCallsBuildOneInitialPool() throws Exception
	{
		AtomicInteger opened = new AtomicInteger();
		CountDownLatch both = new CountDownLatch(2);
		As400PooledDataSource ds = pool(new As400ConnectionPoolDataSource()
		{
			public PooledConnection getPooledConnection() throws SQLException
			{
				opened.incrementAndGet();
				both.countDown();
				try { both.await(500, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { }
				return pooled(0);
			}
		});
		ds.setInitialPoolSize(2);
		ExecutorService threads = Executors.newFixedThreadPool(2);
		Future<Connection> a = threads.submit(() -> ds.getConnection());
		Future<Connection> b = threads.submit(() -> ds.getConnection());
		assertNotSame(a.get().unwrap(As400Connection.class), b.get().unwrap(As400Connection.class));
		threads.shutdown();
		assertEquals(2, opened.get());   // no more than the maximum of 2
	}
}
